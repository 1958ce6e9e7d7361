/*
 * Supplies search for the map library. doSearch forwards a query to the data store as a search
 * within the currently open community. The data store calls back searchResultLoaded, which hands
 * the entries to the SearchManager remembered from the doSearch call. Search tags come from a
 * fixed list, not from stored data.
 */
package com.bradeto.mapapi.standard;

import com.bradeto.mapapi.BradetoManager;
import com.bradeto.mapapi.data.Community;
import com.bradeto.mapapi.data.ListEntry;
import com.bradeto.mapapi.data.MapData;
import com.bradeto.mapapi.store.DataStore;
import com.bradeto.mapapi.store.IntraCommunitySearchDataListener;

import java.util.ArrayList;
import java.util.List;

public class BradetoSearchProvider implements SearchProvider, IntraCommunitySearchDataListener
{
	private BradetoManager bradetoManager;
	private SearchManager searchManager;
	
	public BradetoSearchProvider(BradetoManager bradetoManager)
	{
		this.bradetoManager = bradetoManager;
	}
	
	@Override
	public void getSearchTags(SearchManager.SearchTagListener tagListener)
	{
		// A fixed placeholder list of tags is returned.
		ArrayList<String> tags = new ArrayList<String>();
		tags.add("animal");
		tags.add("animation");
		tags.add("zoom");
		tags.add("zoo");
		tags.add("zoolander");
		tags.add("mask");
		tags.add("temp");
		tags.add("fruit");
		tags.add("apple");
		
		tagListener.tagsLoaded(tags);
	}

	@Override
	public void doSearch(SearchManager searchManager, String query)
	{
		// Stored so the asynchronous callback knows where to deliver results; each new search
		// replaces it.
		this.searchManager = searchManager;
		DataStore dataStore = bradetoManager.getDataStore();
		MapData mapData = bradetoManager.getMapData();
		
		Community community = mapData.getCommunity();
		// With no community open, no search is started and no result callback arrives.
		if (community != null) {
			int cid = community.getId();
			int mapVersion = mapData.getMapVersion();
			int entityVersion = mapData.getEntityVersion();
			
			// The current map and entity versions are sent along with the community id and query.
			dataStore.intraCommunitySearch(cid, query, mapVersion, entityVersion, this);
		}
	}

	@Override
	public void searchResultLoaded(int cid, String query, String language,
			int mapVersion, int entityVersion, List<ListEntry> listEntries)
	{
		searchManager.setSearchResults(query, listEntries);
	}

	@Override
	public void onSearchResultError(int cid, int errorCode) {
	}

}
