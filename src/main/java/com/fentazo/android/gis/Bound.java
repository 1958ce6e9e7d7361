/*
 * Holds one boundary segment as a mutable record. Its public fields mirror the bound table's
 * columns in the same order, and the constructor fills them in one step. Each segment joins two
 * node ids and carries both end coordinates, a level, a building id and a length.
 */
package com.fentazo.android.gis;

public class Bound 
{
	/*****************************************************************
	 *  VARIABLES DECLARATION
	 *****************************************************************/
	public int id;
	public int building_id;
	public int level;
	public int node_1;
	public int node_2;
	public double lat_1;
	public double lng_1;
	public double lat_2;
	public double lng_2;
	public int length;
	
	/*****************************************************************
	 *  CONSTRUCTOR
	 *****************************************************************/
	public Bound(int id,
			int building_id,
			int level,
			int node_1,
			int node_2,
			double lat_1,
			double lng_1,
			double lat_2,
			double lng_2,
			int length) 
	{
		super();
		
		this.id 		= id;
		this.building_id= building_id;
		this.level 		= level;
		this.node_1		= node_1;
		this.node_2		= node_2;
		this.lat_1		= lat_1;
		this.lng_1		= lng_1;
		this.lat_2		= lat_2;
		this.lng_2		= lng_2;
		this.length		= length;
	}
}
