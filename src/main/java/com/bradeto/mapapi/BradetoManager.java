package com.bradeto.mapapi;

import android.content.Context;

import com.bradeto.mapapi.data.MapData;
import com.bradeto.mapapi.data.MapThemeManager;
import com.bradeto.mapapi.render.MapViewRegion;
import com.bradeto.mapapi.render.BradetoMapView;
import com.bradeto.mapapi.render.TileManager;
import com.bradeto.mapapi.store.DataStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class acts as the main interface to the Bradeto library.
 * It stores references to the unique singletons in the library.
 */
public class BradetoManager {
	private MapData mapData;
	private BradetoMapView mapView;
	private DataStore dataStore;
	private ErrorMonitor netMonitor;
	private MapViewRegion viewRegion;
	private MapThemeManager themeManager;
	private TileManager tileManager;
	private List<MapViewListener> mapViewListeners = new ArrayList<MapViewListener>();

	private String lang;

	/**
	 * Held while mapView is replaced and listeners are told. The lock order is mapViewLock, then
	 * mapViewListeners.
	 */
	private Object mapViewLock=new Object();//this object is used to disallow changes to mapView while used;
	
	/**
	 * Static, so every manager shares it and the last call to setApplicationContext wins. Notifier
	 * and BradetoErrors read it.
	 */
	private static Context appContext;

	
	public void setApplicationContext(Context context) {
		appContext = context;
	}

	public static Context getApplicationContext() {
		return appContext;
	}
	
	/**
	 * Sets the request key.
	 * @param key the request key passed to the data store.
	 */

	public void setRequestKey(String key) {
		DataStore ds = getDataStore();
		ds.setRequestKey(key);
	}
	
	/**
	 * Returns a reference to the ErrorMonitor object. If it does not exist it is created automatically.
	 * @return ErrorMonitor object.
	 * @see com.bradeto.mapapi.ErrorMonitor
	 */
	public synchronized ErrorMonitor getErrorMonitor(){
		if ( netMonitor == null ) {
			netMonitor = new ErrorMonitor();
		}
		return netMonitor;
	}
	
	/**
	 * Returns a reference to the MapData object. If it does not exist it is created automatically.
	 * @return MapData object.
	 * @see com.bradeto.mapapi.data.MapData
	 */
	public synchronized MapData getMapData(){
		if ( mapData == null ) {
			// The field is assigned before getTileManager runs, so the tile manager's call back
			// into getMapData returns this instance instead of recursing. The lock is reentrant,
			// so the nested synchronized calls do not block.
			mapData = new MapData(this);
			mapData.setTileManager(getTileManager());
			ErrorMonitor netMonitor = getErrorMonitor();
			// The theme manager shares this same ErrorMonitor instance.
			mapData.addCommunityChangedListener( netMonitor );
		}
		return mapData;
	}
	
	/**
	 * Returns a reference to the MapViewRegion object. If it does not exist it is created automatically.
	 * @return MapViewRegion object.
	 * @see com.bradeto.mapapi.render.MapViewRegion
	 */

	public synchronized MapViewRegion getViewRegion(){
		if ( viewRegion == null ) {
			viewRegion = new MapViewRegion(this);
			MapData lmapData = getMapData();
			lmapData.addCommunityChangedListener( viewRegion );
		}
		return viewRegion;
	}

	/**
	 * Returns a reference to the TileManager object. If it does not exist it is created automatically.
	 * @return TileManager object.
	 * @see com.bradeto.mapapi.render.TileManager
	 */

	public synchronized TileManager getTileManager(){
		if ( tileManager == null ) {
			tileManager = new TileManager(this);
			tileManager.setMapData(getMapData());
		}
		return tileManager;
	}

	/**
	 * Returns a reference to the MapThemeManager object. If it does not exist it is created automatically.
	 * @return MapThemeManager object.
	 * @see com.bradeto.mapapi.data.MapThemeManager
	 */
	public synchronized MapThemeManager getMapThemeManager(){
		if ( themeManager == null ) {
			themeManager = new MapThemeManager(this);
			ErrorMonitor netMonitor = getErrorMonitor();
			themeManager.addThemeListener( netMonitor );
		}
		return themeManager;
	}
	/**
	 * Returns a reference to the DataStore object. If it does not exist it is created automatically.
	 * @return DataStore object.
	 * @see com.bradeto.mapapi.store.DataStore
	 */
	public synchronized DataStore getDataStore() {
		if ( dataStore == null ) {
			dataStore = new DataStore();
			// The language is copied only when the store is created; later changes go through
			// setLang.
			dataStore.setLang( getLang() );
		}
		return dataStore;
	}
	
	/**
	 * Returns the current language setting
	 */
	public String getLang(){
		// Lazily falls back to the default locale's language, e.g. "en".
		if(lang == null) {
			lang = Locale.getDefault().getLanguage();
		}
		return lang;
	}
	
	/**
	 * Sets the language for the map. The default for this is the system default
	 * @param _lang is a two-character language code (for example, "en") passed to the data store.
	 */
	public void setLang(String _lang){
		lang = _lang;
		DataStore ds=getDataStore();
		ds.setLang(lang);
	}

	/**
	 * Releases the objects held by the manager and stops the tile manager.
	 */
	public void close() {
		clearMapViewListeners();
		dataStore = null;
		mapData = null;
		viewRegion = null;
		themeManager = null;
		// Only a tile manager that was created is stopped; close reads the field rather than calling
		// getTileManager.
		if (tileManager != null) {
			tileManager.stop();
		}
		tileManager = null;
	}
	
	/**
	 * Sets the current BradetoMapView object and passes it on to all registered MapViewListener objects.
	 * @param _mapView is a reference to the BradetoMapView object.
	 * @see com.bradeto.mapapi.render.BradetoMapView
	 */

	public void setMapView(BradetoMapView _mapView){

		synchronized(mapViewLock) {
			mapView = _mapView;
			if (mapView !=null) {
				// Reads the field directly, so a tile manager must have been created before a
				// non-null view is set.
				tileManager.notifyNewMapView();
			}
		    synchronized(mapViewListeners){
		    	for(MapViewListener mvl:mapViewListeners){
		    		// Listeners receive the new view even when it is null.
		    		mvl.setMapView(_mapView);
		    	}
		    }
		}
	}
	
	/**
	 * Adds a MapViewListener to a list of notification objects.
	 * @param mapViewListener is the mapViewListener object.
	 */

	public void addMapViewListener(MapViewListener mapViewListener){
		synchronized(mapViewListeners){
			// Duplicates, as judged by equals, are ignored.
			if(!mapViewListeners.contains(mapViewListener)){
				mapViewListeners.add(mapViewListener);
			}
		}
	}

	/**
	 * Removes a MapViewListener from a list of notification objects.
	 * @param mapViewListener is the mapViewListener object.
	 */
	public void removeMapViewListener(MapViewListener mapViewListener){
		// The listener is cleared even if it was never registered, and before the lock is taken.
		mapViewListener.setMapView(null);
		synchronized(mapViewListeners){
			mapViewListeners.remove(mapViewListener);
		}
	}
	
	/**
	 * Clears all MapViewListener objects.
	 */
	public void clearMapViewListeners(){
		synchronized(mapViewListeners){
		  for(MapViewListener l:mapViewListeners){
			  l.setMapView(null);
		  }
		  mapViewListeners.clear();
		}
	}
	
	/**
	 * Redraws the map if a map view is set.
	 * @return true if a map view was set
	 */
	public boolean redrawMap(){
		// A local copy, so a concurrent setMapView(null) cannot clear it between the check and the
		// call.
		BradetoMapView mmv = mapView;
		boolean ret = false;
		if( mmv != null){
			mmv.redrawMap();
			ret = true;
		}
		return ret;
	}
	
	
	/**
	 * Releases the map data; it is recreated at once if a tile manager or view region exists,
	 * otherwise on the next call to getMapData.
	 */
	public void blank( ) {
		// The next getMapData builds a fresh instance and registers the error monitor on it. An
		// existing tile manager or view region is re-linked to it here.
		MapData oldData = mapData;
		mapData = null;
		if (oldData != null && viewRegion != null) {
			oldData.removeCommunityChangedListener( viewRegion );
		}
		if (tileManager != null) {
			tileManager.setMapData(getMapData());
		}
		if (viewRegion != null) {
			getMapData().addCommunityChangedListener( viewRegion );
		}
	}
}
