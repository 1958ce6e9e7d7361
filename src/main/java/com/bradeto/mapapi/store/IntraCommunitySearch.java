/*
 * Parsed search result within one community. load reads the community id from the "id" key, the
 * entity and map versions and the language, then loads each element of the "e" array as a
 * ListEntry in array order. The search query is not stored here, and the request object supplies
 * it when reporting.
 */
package com.bradeto.mapapi.store;

import com.bradeto.mapapi.data.ListEntry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class IntraCommunitySearch {
	private int communityId;
	private int entityVersion;
	private int mapVersion;
	private String language;
	private List<ListEntry> entryList;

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



	public List<ListEntry> getEntryList() {
		return entryList;
	}



	public static IntraCommunitySearch load(JSONObject json) throws Exception {
		IntraCommunitySearch searchResult = new IntraCommunitySearch();
		searchResult.communityId = json.getInt("id");
		searchResult.entityVersion = json.getInt("ev");
		searchResult.mapVersion = json.getInt("mv");
		searchResult.language = json.getString("l");
		
		searchResult.entryList = new ArrayList<ListEntry>();
		// An empty array gives an empty result list, not an error.
		JSONArray entries = json.getJSONArray("e");	
		int countE = entries.length();
		for (int j = 0; j < countE; j++) {
			JSONObject entryJSON = entries.getJSONObject(j);		
			ListEntry entry = ListEntry.load(entryJSON);
			searchResult.entryList.add(entry);
		}
		return searchResult;
	}	
}
