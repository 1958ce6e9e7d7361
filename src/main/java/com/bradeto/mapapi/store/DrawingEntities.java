/*
 * Parsed entity list of one drawing. load reads the drawing id, version, language and community
 * id, then loads each object of the "e" array through Entity.load and appends it in array order.
 * Unlike the directory, a single version value is kept.
 */
package com.bradeto.mapapi.store;

import com.bradeto.mapapi.data.Entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class DrawingEntities {
	private int drawingId;
	private int communityId;
	private int version;
	private String language;
	private List<Entity> entityList;

	public int getDrawingId() {
		return drawingId;
	}

	public int getCommunityId() {
		return communityId;
	}

	public int getVersion() {
		return version;
	}

	public String getLanguage() {
		return language;
	}

	public List<Entity> getEntities() {
		return entityList;
	}

	public static DrawingEntities load(JSONObject json) throws Exception {
		DrawingEntities drawingEntities = new DrawingEntities();
		drawingEntities.drawingId = json.getInt("id");
		drawingEntities.version = json.getInt("v");
		drawingEntities.language = json.getString("l");	
		drawingEntities.communityId = json.getInt("cid");
		
		drawingEntities.entityList = new ArrayList<Entity>();		
		// An empty array leaves the list empty; a missing key or a malformed element throws and
		// the whole load fails.
		JSONArray entities = json.getJSONArray("e");
		int count = entities.length();
		for (int i = 0; i < count; i++) {
			JSONObject entityJSON = entities.getJSONObject(i);			
			Entity entity = Entity.load(entityJSON);
			drawingEntities.entityList.add(entity);
		}
		
		return drawingEntities;
	}
}
