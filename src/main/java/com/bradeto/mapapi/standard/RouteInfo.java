package com.bradeto.mapapi.standard;

import com.bradeto.mapapi.data.GeomReference;
import com.bradeto.mapapi.data.MLatLonPoint;
import com.bradeto.mapapi.data.MapObjectInfo;
import com.bradeto.mapapi.data.MapPoint;
import com.bradeto.mapapi.data.PointReference;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The <code>RouteInfo</code> class contains the information the client must supply 
 * to the route web service to receive a route.
 */
public class RouteInfo {
	/**
	 * Order matters only for the first entry: getStart and getEnd return index 0, while the
	 * request body sends every entry in list order.
	 */
	private static final String ROUTE_REQUEST_STRING = "/v4/resources/route/json";
	private ArrayList<RouteLocation> starts = new ArrayList<RouteLocation>();
	private ArrayList<RouteLocation> ends = new ArrayList<RouteLocation>();
	
	
	/**
	 * Removes all starting points for this route
	 */
	public void clearStart(){
		starts.clear();
	}
	
	/**
	 * Adds a starting point for this route (may have multiple starting points)
	 * 
	 * @param routeStart	the starting point
	 */
	public void addStart(RouteLocation routeStart){
		starts.add(routeStart);
	}
	
	/**
	 * Gets the starting point for the route
	 * @return	A RouteLocation
	 */
	public RouteLocation getStart(){
		// Returns only the first start, or null when none has been added.
		return starts.isEmpty() ? null : starts.get(0);
	}
	
	/**
	 * Removes all ending points for this route
	 */
	public void clearEnd(){
		ends.clear();
	}
	
	/**
	 * Adds an ending point for this route (may have multiple ending points)
	 * 
	 * @param routeEnd	the ending point
	 */
	public void addEnd(RouteLocation routeEnd){
		ends.add(routeEnd);
	}
	
	/**
	 * Gets the ending point for the route
	 * @return	A RouteLocation
	 */
	public RouteLocation getEnd(){
		return ends.isEmpty() ? null : ends.get(0);
	}
	
	/**
	 * True once there is at least one start and one end; it does not check that the points can be
	 * encoded.
	 */
	public boolean getRouteReady(){
		return (!starts.isEmpty() && !ends.isEmpty());
	}
	
	/**
	 * Returns the body of the HTTP route request
	 * @return	the JSON request body, or null if it could not be built
	 */
	public HttpEntity getBody(){
		// Stays null when building fails: getJsonBody returns null for an invalid point, its
		// toString then throws, and the empty catch leaves se unset.
		StringEntity se = null;
		try {
			JSONObject jbody = getJsonBody();
			String sbody = jbody.toString();
			se = new StringEntity(sbody, "UTF-8");
		} catch (Exception e) { }
		
		return se;
	}
	
	public String getMimeType(){
		return "application/json";
	}
	
	public String getRouteUrl(String host, int cid, int mapVersion, String lang){
		// Example: host "h", cid 12, mapVersion 3, lang "en" give
		// "h/v4/resources/route/json/cid/12/lang/en/version/3". Lang comes before version whatever
		// the parameter order, and a null host becomes the text "null".
		StringBuilder url = new StringBuilder(String.valueOf(host));
		url.append(ROUTE_REQUEST_STRING);
		url.append("/cid/");
		url.append(cid);
		url.append("/lang/");
		url.append(lang);
		url.append("/version/");
		url.append(mapVersion);
		
		return url.toString();
	}
	
	private JSONObject getJsonBody(){
		JSONObject json = null;
		
		try{
			json = new JSONObject();
			json.put("type", "route");

			json.put("form", "v4");
			
			// Any invalid start or end makes the whole body null rather than skipping that point.
			json.put("start", getPointList(starts));
			json.put("end", getPointList(ends));

			
		} catch(Exception e){ json = null; }
		
		return json;
	}
	
	private JSONArray getPointList(ArrayList<RouteLocation> points) throws Exception{
		JSONArray pointList = new JSONArray();
		for(RouteLocation point : points){
			pointList.put(getRoutePoint(point));
		}
		
		return pointList;
	}
	
	private JSONObject getRoutePoint(RouteLocation loc) throws Exception{
		JSONObject json;
		// A nonzero gid means a geometry target; lid is sent only for a nonzero isoLevel, and
		// urlPoint, when present, goes along as the alternate point.
		if(loc.gid != 0){
			json = new JSONObject();
			json.put("t", "gid");
			json.put("gid", loc.gid);
			if(loc.isoLevel != 0){
				json.put("lid", loc.isoLevel);
			}
			if(loc.urlPoint != null){
				json.put("alt", getPointRoutePoint(loc.urlPoint));
			}
		}else if(loc.urlPoint != null){
			json = getPointRoutePoint(loc.urlPoint);
		}else throw new Exception("Invalid route point");
		return json;
	}
	
	private JSONObject getPointRoutePoint(PointReference pointReference) throws Exception{
		JSONObject json = new JSONObject();
		
		if(pointReference instanceof MLatLonPoint){
			MLatLonPoint point = (MLatLonPoint) pointReference;
			// The array is longitude first, so index 1 is the latitude.
			double[] lonLat = point.getLonLat();
			
			json.put("lat", lonLat[1]);
			json.put("lon", lonLat[0]);
			
			// Level id 0 selects the "llc" form with z context and z level; any other value
			// selects "lll" with the level id.
			if(point.getLevelId() == 0){
				json.put("t", "llc");
				json.put("zc", point.getZcontext());
				json.put("zl", point.getZlevel());
			}else{
				json.put("t", "lll");
				json.put("lid", point.getLevelId());
			}
		}
		else if(pointReference instanceof MapPoint){
			MapPoint point = (MapPoint) pointReference;
			float[] xy = point.getXY();
			
			json.put("t", "mc");
			json.put("mx", xy[0]);
			json.put("my", xy[1]);
			json.put("lid", point.getLevelId());
		}
		
		else{
			// Only MLatLonPoint and MapPoint can be encoded; any other reference type rejects the
			// route point.
			throw new Exception("Invalid point type");
		}
		
		return json;
	}
	
	/**
	 * Contains the information about a specific point included in the route
	 */
	public static class RouteLocation {
		/**
		 * The point at which the route marker is shown.
		 */
		public PointReference markerPoint;
		/**
		 * The title of the route point.
		 */
		public String title;
		/**
		 * The reference point to include in the URL Request.
		 */
		public PointReference urlPoint;
		/**
		 * The GID of a specific geometry.
		 */
		public int gid;
		/**
		 * The level ID of a geometry or isometric filter.
		 */
		public int isoLevel;
		
		/**
		 * A gid and isoLevel of 0 mean not set, so getRoutePoint falls back to urlPoint.
		 */
		public RouteLocation(){
			gid = 0;
			isoLevel = 0;
		}
		
		/**
		 * Sets gid and isoLevel only for geometry objects and never resets them, so call it on a
		 * new or cleared location. For a GeomReference the request point is the object's XY on its
		 * level; without XY urlPoint is null and the route depends on gid.
		 */
		public void setMOI(MapObjectInfo moi){
			if(moi.getType() == MapObjectInfo.Type.GEOMETRY){
				gid = moi.getId();
				if(moi.getIsoLevel()){
					isoLevel = moi.getLevelId();
				}
			}
			title = moi.getName();
			markerPoint = moi.getReference();
			if(markerPoint instanceof GeomReference){
				float[] xy = moi.getXY();
				int levelId = moi.getLevelId();
				if(xy != null){
					urlPoint = new MapPoint(xy[0], xy[1], levelId);
				}else{
					urlPoint = null;
				}
			}else{
				urlPoint = markerPoint;
			}
		}
		
		public void setTitle(String title){
			this.title = title;
		}
		
		public void setPoint(MapPoint point){
			// The marker and the request use the same point.
			urlPoint = markerPoint = point;
		}
		
		public void setPoint(MLatLonPoint point){
			urlPoint = markerPoint = point;
		}
		
		public void clear(){
			title = null;
			gid = 0;
			isoLevel = 0;
			urlPoint = null;
			markerPoint = null;
		}

	}


	
}
