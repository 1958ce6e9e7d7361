package com.bradeto.mapapi.standard;

import com.bradeto.mapapi.data.AnnotationLayer;
import com.bradeto.mapapi.data.ListEntry;

import java.util.List;

//simply an AnnotationLayer with a reference to fulltext string so we can determine if
//a searched phrase is still the active search, like when we move through a list
class SearchLayer extends AnnotationLayer {
	
	private List<ListEntry> resultList;
	private String searchTerm;
	
	public SearchLayer(String searchTerm){
		// The term also names the layer; getSearchTerm keeps it for comparing with a newer search.
		super(SearchManager.SEARCH_LAYER_NAME, searchTerm);
		this.searchTerm = searchTerm;
	}
	
	public void setResultList(List<ListEntry> resultList){
		this.resultList = resultList;
	}
	
	public List<ListEntry> getResultList(){
		return resultList;
	}
	
	public String getSearchTerm(){
		return searchTerm;
	}

}
