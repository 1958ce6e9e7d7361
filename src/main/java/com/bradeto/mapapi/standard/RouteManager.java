package com.bradeto.mapapi.standard;

import com.bradeto.mapapi.BradetoManager;
import com.bradeto.mapapi.data.AnnotationLayer;
import com.bradeto.mapapi.data.Community;
import com.bradeto.mapapi.data.MLatLonPoint;
import com.bradeto.mapapi.data.MapData;
import com.bradeto.mapapi.data.MapObjectInfo;
import com.bradeto.mapapi.data.MarkerOverlay;
import com.bradeto.mapapi.data.PointReference;
import com.bradeto.mapapi.standard.RouteInfo.RouteLocation;
import com.bradeto.mapapi.store.AnnotationResponseDataListener;
import com.bradeto.mapapi.store.DataStore;

/**
 * Keeps one RouteInfo, shows its first start and first end as markers on a dedicated layer, and
 * sends route requests through the manager's DataStore.
 */
public class RouteManager implements AnnotationResponseDataListener {

	/** Name for AnnotationLayer used internally to display start/end route markers */
	public final static String ROUTE_LAYER_NAME = "MIC_ROUTE";
	/** Name for imageName used internally for start route markers */ 
	public final static String START_ICON_NAME = "RouteStart";
	/** Name for imageName used internally for end route markers */
	public final static String END_ICON_NAME = "RouteEnd";

	private MapData mapData;
	private RouteCallback callback = null;
	private BradetoLocationManager locationManager;
	
	//
	// Route Variables
	//
	private RouteInfo routeInfo;
	/**
	 * Created once and reused; connect adds it to the map data, and the marker updates re-add it
	 * whenever it is not showing.
	 */
	private AnnotationLayer tempRouteLayer = new AnnotationLayer(ROUTE_LAYER_NAME, "", true, true);
	private MarkerOverlay startMarker;
	private MarkerOverlay endMarker;
	private BradetoManager bradetoManager;
	
	public RouteManager(){
		startMarker = new MarkerOverlay();
		startMarker.setImageNamed(START_ICON_NAME);
		
		endMarker = new MarkerOverlay();
		endMarker.setImageNamed(END_ICON_NAME);
	}

	
	public void setLocationManager(BradetoLocationManager locManager){
		locationManager = locManager;
	}
	
	//Attach to the manager's map data and add the route layer
	public void connect(BradetoManager bradetoManager){
		// Must happen before requestRoute, which reads the DataStore from bradetoManager.
		this.bradetoManager = bradetoManager;
		mapData = bradetoManager.getMapData();
		
		mapData.addLayer(tempRouteLayer);
	}
	
	//Remove the route layer and detach from the map data
	public void disconnect(BradetoManager bradetoManager){
		// Assumes connect was called; mapData is null before it.
		mapData.removeLayer(tempRouteLayer);
		this.bradetoManager = null;
		mapData = null;
	}
	
	public boolean routeReady(){
		return routeInfo != null ? routeInfo.getRouteReady() : false;
	}

	public void requestRoute(RouteCallback callback){
		// The callback is kept even when no request is sent, that is when the route is not ready
		// or the map has no community.
		this.callback = callback;
		if(routeReady()){
			DataStore ds = bradetoManager.getDataStore();
			Community comm = mapData.getCommunity();
			if(comm != null){
				int cid = comm.getId();
				int version = mapData.getMapVersion();
				ds.routeRequest(cid, routeInfo, version, this, ROUTE_LAYER_NAME);
			}
		}
	}
	
	public void clearRoute(){
		clearStart();
		clearEnd();
	}

	public boolean routeInProgress(){
		return false;
	}
	
	/**
	 * Cancels any currently running route. If there is no route running, does nothing.
	 */
	public void cancelRoute(){
		
	}
	
	public String getStartTitle(){
		if(routeInfo!=null){
			RouteLocation rl = routeInfo.getStart();
			if(rl!=null){
				return rl.title;
			}
		}
		return null;
	}
	
	public String getEndTitle(){
		if(routeInfo!=null){
			RouteLocation rl = routeInfo.getEnd();
			if(rl!=null){
				return rl.title;
			}
		}
		return null;
	}
	
	public boolean allowGpsLocation(){
		return (locationManager!=null && locationManager.getCurrentLocation()!=null);
	}
	
	public void clearStart(){
		if(routeInfo!=null){
			routeInfo.clearStart();
			updateStartMarker();
		}
	}
	
	public void setStart(MapObjectInfo routeStart){
		if(routeInfo == null){
			routeInfo = new RouteInfo();
		}
		
		RouteLocation routeLocation = new RouteLocation();
		routeLocation.setMOI(routeStart);
		//we will probably never have multiple beginnings/ends to a route, but let's stay safe
		routeInfo.clearStart();
		routeInfo.addStart(routeLocation);
		updateStartMarker();
	}
	
	/**If there is no position service available, returns false. If the start
	 * was successfully added from there, returns true.
	 */
	public boolean setStartFromCurrentLocation(String startTitle){
		boolean navAvailable = false;
		if(locationManager!=null){
			MLatLonPoint currentLocation = locationManager.getCurrentLocation();
			if(currentLocation!=null){
				navAvailable = true;
				RouteLocation routeLocation = new RouteLocation();
				routeLocation.setPoint(currentLocation);
				routeLocation.setTitle(startTitle);
				if(routeInfo == null){
					routeInfo = new RouteInfo();
				}
				routeInfo.clearStart();
				routeInfo.addStart(routeLocation);
				updateStartMarker();
			}
		}
		return navAvailable;
	}
	
	public void clearEnd(){
		if(routeInfo!=null){
			routeInfo.clearEnd();
			updateEndMarker();
		}
	}
	
	public void setEnd(MapObjectInfo routeEnd){
		if(routeInfo == null){
			routeInfo = new RouteInfo();
		}
		
		RouteLocation routeLocation = new RouteLocation();
		routeLocation.setMOI(routeEnd);
		//we will probably never have multiple beginnings/ends to a route, but let's stay safe
		routeInfo.clearEnd();
		routeInfo.addEnd(routeLocation);
		updateEndMarker();
	}
	
	/**If there is no position service available, returns false. If the end was
	 * successfully added using location, returns true.*/
	public boolean setEndFromCurrentLocation(String endTitle){
		if(locationManager!=null){
			MLatLonPoint currentLocation = locationManager.getCurrentLocation();
			if(currentLocation!=null){
				RouteLocation routeLocation = new RouteLocation();
				routeLocation.setPoint(currentLocation);
				routeLocation.setTitle(endTitle);
				if(routeInfo == null){
					routeInfo = new RouteInfo();
				}
				routeInfo.clearEnd();
				routeInfo.addEnd(routeLocation);
				updateEndMarker();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Appends without clearing; the marker still shows only the first start.
	 */
	public void addStart(RouteLocation start) throws Exception {
		if(routeInfo == null){
			routeInfo = new RouteInfo();
		}
		routeInfo.addStart(start);
		updateStartMarker();
	}
	
	public void addEnd(RouteLocation end) throws Exception {
		if(routeInfo == null){
			routeInfo = new RouteInfo();
		}
		routeInfo.addEnd(end);
		updateEndMarker();
	}
	
	public void layerLoaded(int cid, String lang, int version, AnnotationLayer layer, Object refData){
		// Expects refData to be the RouteInfo of the request with at least one end; the end's
		// title becomes the layer title.
		RouteLocation endLocation = ((RouteInfo)refData).getEnd();
		layer.setTitle(endLocation.title);
		// Drops the markers and routeInfo, so the next setStart or setEnd begins a new route; the
		// callback still gets the completed RouteInfo through refData.
		clearRouteCache();
		
		if(mapData != null){
			mapData.addLayer(layer);
			layer.show();
		}
		
		if(callback != null){
			callback.onRouteCompleted((RouteInfo)refData);
		}
	}
	
	public void onLayerError(int requestId, int error){
		// clearRoute empties the starts and ends but keeps the RouteInfo object, so the callback
		// receives it with no points.
		clearRoute();
		if(callback != null){
			callback.onRouteError(routeInfo, error);
		}
	}
	
	private void clearRouteCache(){
		tempRouteLayer.removeAnnotation(startMarker);
		tempRouteLayer.removeAnnotation(endMarker);
		routeInfo = null;
	}
	
	private void updateStartMarker(){
		// The layer may be hidden or not yet added; it is re-added only when map data is
		// connected.
		if(!tempRouteLayer.isShowing() && mapData!=null){
			mapData.addLayer(tempRouteLayer);
			tempRouteLayer.show();
		}
		
		// Removing first avoids a duplicate marker and leaves none when the start was cleared or
		// has no marker point.
		tempRouteLayer.removeAnnotation(startMarker);
		if(routeInfo!=null){
			RouteLocation rl = routeInfo.getStart();
			if(rl!=null){
				PointReference point = rl.markerPoint;
				if(point != null){
					startMarker.setLocation(point);
					tempRouteLayer.addAnnotation(startMarker);
				}
			}
		}
	}
	

	
	private void updateEndMarker(){		
		if(!tempRouteLayer.isShowing() && mapData != null){
			mapData.addLayer(tempRouteLayer);
			tempRouteLayer.show();
		}
		
		// Same as for the start marker: remove first, then re-add only when an end with a marker
		// point exists.
		tempRouteLayer.removeAnnotation(endMarker);
		if(routeInfo!=null){
			RouteLocation rl = routeInfo.getEnd();
			if(rl!=null){
				PointReference point = rl.markerPoint;
				if(point != null){
					endMarker.setLocation(point);
					tempRouteLayer.addAnnotation(endMarker);
				}
			}
		}
	}
	
	/**
	 * Implement RouteCallback if you want to get info on when routes complete or have errors.
	 */
	public interface RouteCallback{
		/**
		 * Called when route request was completed.
		 * @param routeInfo Contains information about the route request that completed. Will include
		 * the end location, which contains the annotation for the transit route.
		 */
		public void onRouteCompleted(RouteInfo routeInfo);
		/**
		 * Called when a route request error occurs. Clears the current route.
		 * @param routeInfo Contains information about the route request that failed.
		 * @param error The error code of the failed request.
		 */
		public void onRouteError(RouteInfo routeInfo, int error);
	}
}
