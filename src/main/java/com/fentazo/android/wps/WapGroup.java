/*
 * Collects the APs that SWPS clusters, with their running mean position and count; only
 * data2groups fills the bounding box, rssi and accuracy.
 */
package com.fentazo.android.wps;

import java.util.ArrayList;

public class WapGroup{
	public double lat,lng;
	public int count;
	public double accuracy;
	public ArrayList<Wap> APs;
	public int rssi;
	public double max_lat,max_lng,min_lat,min_lng; 
	public boolean qualify = false;
	public WapGroup(){
		super();
		this.APs=new ArrayList<Wap>();
	}
}
