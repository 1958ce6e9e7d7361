/*
 * Holds a geographic point and turns it into map drawing coordinates, caching the result for one
 * drawing id at a time. Points load from JSON arrays of three values (with a level id) or four
 * (with a z-level and z-context). isOnLevel picks its level rule from whichever of those values is
 * nonzero. getXY and isOnLevel both fill the shared xy array through calculateXY.
 */
package com.bradeto.mapapi.data;

import org.json.JSONArray;

public class MLatLonPoint implements PointReference {
	/**
	 * Longitude comes first, then latitude, even though the constructors and load take latitude
	 * first; latLonToMapXY receives the array in this order.
	 */
	private double[] lonlat = new double[2];
	private float[] xy = new float[2];
	/**
	 * Id of the drawing that xy was last computed for; getXY recomputes only when the current
	 * drawing's id differs.
	 */
	private int xyDid = 0;

	private int zcontext;
	private int zlevel;
	private int lid;

	public MLatLonPoint(double lat, double lon) {
		lonlat[0] = lon;
		lonlat[1] = lat;

		this.zcontext = 0;
		this.zlevel = 0;
		this.lid = 0;
	}

	public MLatLonPoint(double lat, double lon, int lid) {
		lonlat[0] = lon;
		lonlat[1] = lat;

		this.lid = lid;
		this.zcontext = 0;
		this.zlevel = 0;
	}

	public MLatLonPoint(double lat, double lon, int zlevel, int zcontext) {
		lonlat[0] = lon;
		lonlat[1] = lat;

		this.zcontext = zcontext;
		this.zlevel = zlevel;

		this.lid = 0;
	}

	public static MLatLonPoint load(JSONArray json) throws Exception {
		double lat = json.getDouble(0);
		double lon = json.getDouble(1);

		MLatLonPoint point;
		// Lengths other than 3 or 4, including a bare [lat, lon], reach the exception after the
		// first two values have been read.
		if (json.length() == 3) {
			int lid = json.getInt(2);
			point = new MLatLonPoint(lat, lon, lid);
		}
		else if (json.length() == 4) {
			int zlevel = json.getInt(2);
			int zcontext = json.getInt(3);
			point = new MLatLonPoint(lat, lon, zlevel, zcontext);
		}
		else {
			throw new Exception("Invalid point formation");
		}

		return point;
	}

	public double[] getLonLat() {
		return lonlat;
	}

	public int getZcontext() {
		return zcontext;
	}

	public int getZlevel() {
		return zlevel;
	}

	public int getLevelId() {
		return lid;
	}

	@Override
	public float[] getXY(final DrawingLevel level) {
		Drawing drawing = level.getDrawing();
        if (drawing.getDrawingId() != this.xyDid)
        	calculateXY(drawing);

		// Returns the shared array itself, so its contents change when a later call recomputes xy
		// for another drawing.
		return xy;
	}

	@Override
	public boolean isOnLevel(DrawingLevel level) {
		boolean isInLevel = false;
		Drawing drawing = level.getDrawing();

		// A level id takes precedence over z-context: lid 5 is on level 5 and not on level 6,
		// whatever zcontext holds.
		if (this.lid != 0) {
			if (this.lid == level.getLevelId()) {
				isInLevel = true;
			}
			else {
				isInLevel = false;
			}
		}
		else if (this.zcontext != 0) {
			// A drawing z-context of 0 accepts the point outright; otherwise only a matching
			// z-context with an equal z-level does, and no match leaves the result false.
			for (int zc: drawing.getZcontexts()) {
				if (zc == 0) {
					isInLevel = true;
					break;
				}
				else if (zcontext == zc) {
					if (zlevel == level.getZlevel()) {
						isInLevel = true;
					}
					else {
						isInLevel = false;
					}
					if (isInLevel) break;
				}
			}
		}
		else {
			isInLevel = true;
		}

		// Recomputed on every call, so after a level test xy always matches this drawing.
		this.calculateXY(drawing);
		return isInLevel;
	}

	private void calculateXY(Drawing drawing) {
		this.xyDid = drawing.getDrawingId();

		drawing.latLonToMapXY(xy, lonlat);
	}
}
