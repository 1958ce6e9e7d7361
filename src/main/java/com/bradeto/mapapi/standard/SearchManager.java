package com.bradeto.mapapi.standard;

import com.bradeto.mapapi.BradetoManager;
import com.bradeto.mapapi.data.Annotation;
import com.bradeto.mapapi.data.AnnotationLayer;
import com.bradeto.mapapi.data.AnnotationListener;
import com.bradeto.mapapi.data.GeomReference;
import com.bradeto.mapapi.data.GeometryInlay;
import com.bradeto.mapapi.data.ListEntry;
import com.bradeto.mapapi.data.MapData;

import java.util.ArrayList;
import java.util.List;

public class SearchManager implements AnnotationListener {

	/** Name for AnnotationLayer used by default internally as search layer's name */
	public final static String SEARCH_LAYER_NAME = "MIC_SEARCH";
	
	private MapData mapData;
	/**
	 * At most one search layer is active; it is set on show and nulled on any hide notification.
	 */
	private SearchLayer activeSearchLayer = null;
	private SearchProvider searchProvider;
	
	public void connect(BradetoManager bradetoManager){
		mapData = bradetoManager.getMapData();
	}
	
	public void disconnect(BradetoManager bradetoManager){
		mapData = null;
	}
	
	public void setSearchProvider(SearchProvider searchProvider){
		this.searchProvider = searchProvider;
	}
	
	public void getSearchTags(SearchTagListener listener){
		if(searchProvider != null){
			searchProvider.getSearchTags(listener);
		}
	}
	
	/**
	 * Passes the search to the SearchProvider attached to the SearchManager.
	 * If no SearchProvider is attached, this does nothing.
	 */
	public void doSearch(String searchString){
		if(searchProvider != null){
			searchProvider.doSearch(this, searchString);
		}
	}
	
	public boolean isSearchActive(){
		return activeSearchLayer != null;
	}
	
	public void clearSearch(){
		// Only hides the layer; activeSearchLayer is cleared when onHideAnnotation is received.
		if(activeSearchLayer != null){
			activeSearchLayer.hide();
		}
	}
	
	/**Returns null if no search is active, else returns the fulltext search string*/
	public String getSearchString(){
		return activeSearchLayer != null ? activeSearchLayer.toString() : null;
	}

	/**Returns the most recent list of search results, or null if no search is active.*/
	public List<ListEntry> getSearchResults(){
		return activeSearchLayer != null ? activeSearchLayer.getResultList() : null;
	}
	
	@Override
	public void onShowAnnotation(AnnotationLayer annotationLayer) {
		SearchLayer oldSearchLayer = activeSearchLayer;
		//handles a new search layer becoming active
		if((annotationLayer instanceof SearchLayer) && (annotationLayer != oldSearchLayer)){
			if(oldSearchLayer != null){
				oldSearchLayer.hide();
			}
			activeSearchLayer = (SearchLayer)annotationLayer;
		}

	}
	
	@Override
	public void onHideAnnotation(AnnotationLayer annotationLayer) {
		// Clears the active layer whichever layer was hidden.
		activeSearchLayer = null;
	}
	
	public void setSearchResults(String searchString, List<ListEntry> results){
		//add a search marker
		SearchLayer searchLayer = new SearchLayer(searchString);
		// Registered before show so this manager receives the show and hide events of the new
		// layer.
		searchLayer.setAnnotationListener(this);
		
		ArrayList<ListEntry> resultList = new ArrayList<ListEntry>();
		for(int i = 0, n = results.size(); i < n; i++){
			ListEntry entry = results.get(i);
			
			Object o = entry.getObject();
			// Only geometry references and annotations are shown; other entries are dropped from
			// the result list too, so it can be shorter than results.
			if(o instanceof GeomReference){
				GeometryInlay point = new GeometryInlay();
				point.setGeomReference((GeomReference)o);
				point.setStyle("Search Result");
				searchLayer.addAnnotation(point);
				resultList.add(entry);
				
			}else if(o instanceof Annotation){
				Annotation annot = (Annotation)o;
				searchLayer.addAnnotation(annot);
				resultList.add(entry);
			}
		}
		searchLayer.setResultList(resultList);
		
		if(mapData != null){
			mapData.addLayer(searchLayer);
		}
		
		//remove the older one while we add the new one
		if(activeSearchLayer != null){
			activeSearchLayer.hide();
		}
		
		activeSearchLayer = searchLayer;
		activeSearchLayer.show();
	}
	
	public interface SearchTagListener{
		public void tagsLoaded(List<String> tags);
	}
	
}
