package com.bradeto.mapapi.data;

import org.json.JSONArray;

/**
 * Map reference point object for specifying a location in the MapDrawing in map pixels and not lat/lon coords
 *
 */
public class MapPoint implements PointReference {
	private float[] xy = new float[2];
	private int lid;

	public MapPoint(float x, float y, int lid) {
		xy[0] = x;
		xy[1] = y;

		this.lid = lid;
	}

	@Override
	public float[] getXY(final DrawingLevel level) {
		// Already in map pixels, so the level is ignored and the stored array returned.
		return xy;
	}

	@Override
	public boolean isOnLevel(DrawingLevel level) {
		// On a level only when its level id matches exactly.
		boolean isInLevel = lid == level.getLevelId();
		return isInLevel;
	}

    public float[] getXY() {
        return xy;
    }

    public int getLevelId() {
        return lid;
    }

	/**
	 * Expects [x, y, lid]; extra elements are ignored, fewer throw.
	 */
	public static MapPoint load(JSONArray json) throws Exception {
		float x = (float) json.getDouble(0);
		float y = (float) json.getDouble(1);
		int lid = json.getInt(2);

		MapPoint point = new MapPoint(x, y, lid);

		return point;
	}
}
