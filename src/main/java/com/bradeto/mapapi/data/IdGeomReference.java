/*
 * Locates a geometry by id, optionally limited to one level, where level id 0 matches any level.
 * The geometry's marker position is cached together with the id of the level it came from.
 */
package com.bradeto.mapapi.data;

import org.json.JSONArray;

public class IdGeomReference implements GeomReference
{

	/**
	 * Marker position from the last successful isOnLevel; xyLid is the level it belongs to.
	 */
	private float[] xy = null;
	private int xyLid = 0;

	private int lid = 0;
	private int geomId;

	public IdGeomReference() {

	}
	public IdGeomReference(int geomId)
	{
		this.geomId = geomId;
	}

	public int getGeomId()
	{
		return geomId;
	}

	@Override
	public void setLevelId(int levelId)
	{
		lid = levelId;
	}
	
	@Override
	public int getLevelId()
	{
		return lid;
	}

	/**
	 * Accepts only GEOMETRY objects and returns whether geomId was replaced.
	 */
	public boolean setExpicitly(MapObjectInfo mapObjectInfo)
	{
		if (mapObjectInfo.getType() == MapObjectInfo.Type.GEOMETRY)
		{
			geomId = mapObjectInfo.getId();
			return true;
		}
		else
			return false;

	}

	@Override
	public float[] getXY(DrawingLevel level)
	{
		// Refreshes only when the level differs from the cached one; if the geometry is not found,
		// xy and xyLid stay as they were.
		if (level.getLevelId() != xyLid)
			isOnLevel(level);
		return xy;
	}

	@Override
	public boolean isOnLevel(DrawingLevel level)
	{
		Geometry geom = getGeometry(level);
		if (geom != null)
		{
			xyLid = level.getLevelId();
			xy = geom.getMarkerXY(level);
			return true;
		}
		else
			return false;
	}

	public Geometry getGeometry(DrawingLevel level)
	{
        // geom references without level ids are allowed
		if (lid != 0 && level.getLevelId() != lid)
			return null;

		return level.getGeometry(geomId);
	}



	/**
	 * Expects [geomId] or [geomId, levelId]; the level is read only when the length is exactly 2,
	 * otherwise it stays 0.
	 */
	public static IdGeomReference load(JSONArray json) throws Exception
	{
		int gid = json.getInt(0);
		IdGeomReference gr = new IdGeomReference(gid);
		if (json.length() == 2)
		{
			int lid = json.getInt(1);
			gr.setLevelId(lid);
		}
		return gr;
	}

}
