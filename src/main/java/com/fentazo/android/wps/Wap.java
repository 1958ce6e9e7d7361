/*
 * Holds one scanned access point, with its identifier, known position, accuracy, level, seq and
 * signal strength, as read by SWPS.
 */
package com.fentazo.android.wps;

public class Wap{
	public long mac;
	public int rssi;
	public int distance;
	public double lat,lng;
	public double acc,qua;
	public int lvl;
	public int seq;
    public Wap( long mac, double lat, double lng, int lvl, double acc, double qua, int seq){
    	super();
    	this.mac=mac;
    	this.lat=lat;
    	this.lng=lng;
    	this.lvl=lvl;
    	this.acc=acc;
    	this.qua=qua;
    	this.seq=seq;
    } 
    public Wap setRSSI(int rssi){
    	// Stores the magnitude, so -62 becomes 62 and a smaller value means a stronger signal;
    	// returns this for chaining.
    	this.rssi=Math.abs(rssi);
    	return this;
    }
}
