/*
 * Parsed geometry of one level. load requires id, version, language and community id, and turns
 * each element of the "g" array into a Geometry, keeping array order.
 */
package com.bradeto.mapapi.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LevelGeometry
{
	private int levelId;
	private int communityId;
	private int version;
	private String language;
	private List<Geometry> geometryList;

	public int getLevelId()
	{
		return levelId;
	}

	public int getCommunityId()
	{
		return communityId;
	}

	public int  getVersion()
	{
		return version;
	}

	public String getLanguage()
	{
		return language;
	}

	/**
	 * Returns the stored list itself, so changes made by a caller change this object.
	 */
	List<Geometry> getGeometry()
	{
		return geometryList;
	}


	public static LevelGeometry load(JSONObject json) throws Exception
	{
		LevelGeometry levelGeometry = new LevelGeometry();
		levelGeometry.levelId = json.getInt("id");
		levelGeometry.version = json.getInt("v");
		levelGeometry.language = json.getString("l");
		levelGeometry.communityId = json.getInt("cid");
		levelGeometry.geometryList = new ArrayList<Geometry>();

		JSONArray geometries = json.getJSONArray("g");
		int count = geometries.length();
		for (int i = 0; i < count; i++)
		{
			JSONObject geomJSON = geometries.getJSONObject(i);
			// An exception on any element aborts the whole load; no partial list is returned.
			Geometry geom = Geometry.load(geomJSON);

			levelGeometry.geometryList.add(geom);
		}

		return levelGeometry;
	}

}
