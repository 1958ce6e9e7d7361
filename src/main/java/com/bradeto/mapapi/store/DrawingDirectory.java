/*
 * Parsed directory of one drawing. load copies the drawing id, entity and map versions, language
 * and community id from JSON, then loads each element of the "e" array as a ListEntry in array
 * order. The two versions are kept separate here, and DrawingDirectoryRequestInfo sums them when
 * comparing versions.
 */
package com.bradeto.mapapi.store;

import com.bradeto.mapapi.data.ListEntry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class DrawingDirectory {
	private int drawingId;
	private int communityId;
	private int entityVersion;
	private int mapVersion;
	private String language;
	private List<ListEntry> entryList;
	
	public int getDrawingId() {
		return drawingId;
	}


	public int getCommunityId() {
		return communityId;
	}


	public int getEntityVersion() {
		return entityVersion;
	}


	public int getMapVersion() {
		return mapVersion;
	}


	public String getLanguage() {
		return language;
	}


	public List<ListEntry> getEntries() {
		return entryList;
	}


	public static DrawingDirectory load(JSONObject json) throws Exception {
		DrawingDirectory drawingDir = new DrawingDirectory();
		drawingDir.drawingId = json.getInt("id");
		drawingDir.entityVersion = json.getInt("ev");
		drawingDir.mapVersion = json.getInt("mv");
		drawingDir.language = json.getString("l");		
		drawingDir.communityId = json.getInt("cid");
		
		drawingDir.entryList = new ArrayList<ListEntry>();		
		// An empty array yields an empty list, while a missing array or a non-object element makes
		// org.json throw.
		JSONArray entries = json.getJSONArray("e");
		int count = entries.length();
		for (int i = 0; i < count; i++) {
			JSONObject entryJSON = entries.getJSONObject(i);			
			ListEntry entry = ListEntry.load(entryJSON);
			drawingDir.entryList.add(entry);
		}
		
		return drawingDir;
	}	
}
