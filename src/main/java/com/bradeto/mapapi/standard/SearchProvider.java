/*
 * Supplies search tags and runs queries on behalf of SearchManager, which calls both methods only
 * when a provider is set.
 */
package com.bradeto.mapapi.standard;

public interface SearchProvider {
	public void getSearchTags(final SearchManager.SearchTagListener listener);
	public void doSearch(SearchManager searchManager, String queryString); 
}
