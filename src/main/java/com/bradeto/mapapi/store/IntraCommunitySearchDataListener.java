/*
 * Receives a search request's outcome: the entries with the query, language and both versions, or
 * an error code for the community.
 */
package com.bradeto.mapapi.store;

import com.bradeto.mapapi.data.ListEntry;

import java.util.List;

public interface IntraCommunitySearchDataListener {
	void searchResultLoaded(int cid, String query, String l, int ev, int mv, 
			List<ListEntry> entryList);
	void onSearchResultError(int cid, int error);		
}
