/*
 * Runs one background location check per run() call and, depending on saved settings, ignores the
 * found place, offers a check-in through a notification, or checks in automatically. run() starts
 * a thread that loads settings from the default shared preferences, asks a LocationManager for a
 * fix, and then searches PlaceSearch for one nearby place. current_placeId, preferences and
 * networks are static, so they are shared across instances. The location manager comes from
 * BaseActivity when present; otherwise it is one held on AutoCheckinService, which is closed
 * whenever the BaseActivity one exists. notify_placeId belongs to each instance and suppresses
 * repeat prompts for the same place.
 */
package com.lanvevel.tellenia.lib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fentazo.android.loc8rengine.Loc8rLocation;
import com.tellenia.android.snapp.R;
import com.lanvevel.tellenia.AutoCheckinService;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.activities.checkin.CheckinActivity;

import java.util.Arrays;
import java.util.LinkedList;

public class AutoCheckin {
	private static final String TAG         = "XD - AutoCheckin";
	/**
	 * Id of the place last checked in to automatically. It is filled from the "last_placeId"
	 * preference when null and updated after each automatic check-in.
	 */
	public  static String current_placeId   = null;
	
	private static LocationManager _location_manager;
	
	private boolean fb_enabled;
	
	/**
	 * Default preferences, created lazily on the first run that gets past the autocheckins check.
	 */
	private static SharedPreferences preferences;
	
	private Context context;
	
	private static final int AutoCheckinNotificationRef = 7464;

	/**
	 * Network names parsed from the "autocheckinNetworks" preference and sent, comma-joined, as
	 * the "share" parameter.
	 */
	private static LinkedList<String> networks              = null;
		
	/**
	 * A value of 0 checks in automatically only at places listed in BaseActivity.autocheckins. A
	 * value of 1 asks through a notification at any place. Any other value checks in automatically
	 * at any place.
	 */
	private int    autocheckin_type = 0;
	/**
	 * Index into PlaceSearch.PlaceSearchNetwork.values(). A value of 1 also selects "Facebook" as
	 * idnetwork when Facebook is enabled.
	 */
	private int    place_network    = 0;
	/**
	 * Place this instance last notified about or checked in to. It stops the same prompt from
	 * being posted twice.
	 */
	private String notify_placeId   = null;
	
	/**
	 * Uses the activity's manager when present and closes the service's own, so only one is kept.
	 * Otherwise it creates and initialises the service's manager when it is missing.
	 */
	private LocationManager location_manager() {
		Log.d("xd","AutoCheckin global location manager: " + BaseActivity.location_manager_store);
		
		if (BaseActivity.location_manager_store != null) {
			this.closeInternalLocationManager();
			
			return BaseActivity.location_manager_store;
		} else {
			if (AutoCheckinService.location_manager == null) {
				Log.d("xd","AutoCheckin re-create local location manager");
				AutoCheckinService.location_manager = new LocationManager();
				AutoCheckinService.location_manager.init(this.context);
			}
			
			Log.d("xd","AutoCheckin local manager: " + AutoCheckinService.location_manager);
			
			return AutoCheckinService.location_manager;
		}
	}
	
	/**
	 * Chooses or creates the location manager before run() needs it.
	 */
	public void preInit() {
		this.location_manager();	
	}
	
	/**
	 * Does nothing when the service holds no manager.
	 */
	public void closeInternalLocationManager() {
		if (AutoCheckinService.location_manager != null) {
			AutoCheckinService.location_manager.close();
			AutoCheckinService.location_manager = null;
		}
	}
	
	public AutoCheckin(final Context _context) {
		context = _context;
	}
	
	/**
	 * Returns at once; all work happens on the new thread and in the location and place-search
	 * callbacks.
	 */
	public void run() {
		new Thread(new Runnable() {
			public void run() {
				// Ensure there are auto checkins
				if (BaseActivity.autocheckins == null) {
					// Without the list, this run asks for a sync and ends without locating.
					Log.d("Xd","AutoCheckin cancel: no auto check locations");
					BaseActivity.syncAutocheckins();
					return;
				}
				
				// Init preferences
				if (preferences == null) {
					Log.d("xd","AutoCheckin recreate preferences");
					preferences = PreferenceManager.getDefaultSharedPreferences(context);
				}
				
				Log.d(AutoCheckin.TAG,"NEW AUTO CHECKIN - " + current_placeId);
				
				// Load auto check-in settings
				networks         = new LinkedList<String>(Arrays.asList(preferences.getString("autocheckinNetworks", "").split(",")));
				networks.removeAll(Arrays.asList(""));
				autocheckin_type = preferences.getInt("autocheckinType",0);
				// Keeps the in-memory id when it is set, so the saved value is used only while the
				// static field is null.
				current_placeId  = ((current_placeId == null) ? preferences.getString("last_placeId",null) : current_placeId);
				place_network    = preferences.getInt("placeNetwork",0);
				
				// Determine if Facebook is enabled by peeking at the DB
				fb_enabled = BaseActivity.db.networkEnabled("facebook");
	
				// Kick off location request
				Log.d("xd","AutoCheckin: begin");		
				location_manager().locate(new LocationManager.LocationManagerListener() {					
					public void didDetectLocation(Loc8rLocation location) {
						Log.d("Xd","AutoCheckin: location request finished");
						
						// A null fix ends the run without any check-in.
						if (location == null)
							return;
						
						Log.d("xd","AutoCheckin: has location");
						
						// Only one place is requested, and the first result is the one compared
						// and checked in to.
						new PlaceSearch()
							.network(PlaceSearch.PlaceSearchNetwork.values()[place_network])
							.latitude(location.getLatitude())
							.longitude(location.getLongitude())
							.limit(1)
							.listener(new PlaceSearch.PlaceSearchListener() {
								@Override
								public void didFindPlaces(JsonArray places) {
									Log.d("xd","AutoCheckin places request done");
									
									if (places.size() > 0) {
										Log.d("xd","AutoCheckin has place");
										
										// Peek at result to see if we're already checked in
										JsonObject place = places.get(0).getAsJsonObject();
										Log.d("Xd","AutoCheckin current place: " + AutoCheckin.current_placeId);
										Log.d("xd","AutoCheckin found place: " + place.get("id").getAsString());
										
										// If place is the same then ignore
										if (current_placeId != null && current_placeId.equals(place.get("id").getAsString())) {
											Log.d("xd","AutoCheckin already here");
											return;
										}
										
										// If not autocheckin then quit early
										if (autocheckin_type == 0 && !BaseActivity.autocheckins.contains(place.get("id").getAsString())) {
											Log.d("xd","AutoCheckin not autocheckin place");
											return;
										}
										
										// Ask, send notification
										if (autocheckin_type == 1) {
											Log.d("xd","AutoCheckin auto checkin ask first - " + this + " - " + notify_placeId + " - " + place.get("id").getAsString());
											
											// Check if we've already notified
											if (notify_placeId == null || !notify_placeId.equals(place.get("id").getAsString())) {
												Log.d("xd","AutoCheckin not already notified");
												
												Intent notificationIntent = new Intent(context, CheckinActivity.class);
												notificationIntent.putExtra("checkinType",CheckinActivity.Type.CHECKIN.ordinal());
												notificationIntent.putExtra("checkinLatitude",location.getLatitude());
												notificationIntent.putExtra("checkinLongitude",location.getLongitude());
												notificationIntent.putExtra("place_id",place.get("id").getAsString());
												
												// FLAG_UPDATE_CURRENT replaces the extras of a
												// matching pending intent, so tapping opens
												// CheckinActivity for the latest place.
												PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
												
												NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
												Notification notification = new Notification(R.drawable.icon, "Found you at " + place.get("name").getAsString(), System.currentTimeMillis());
												notification.setLatestEventInfo(context,	"snapp!", "We've found you at " + place.get("name").getAsString() + ". Check In?",contentIntent);
												
												mNotificationManager.cancel(1000);
												mNotificationManager.notify(1000,	notification);
												
												notify_placeId = place.get("id").getAsString();									
											}
										
										// Auto
										} else {
											Log.d("xd","AutoCheckin process auto checkin");
											
											// Set before the request so that later runs at this
											// place stop at the same-place check.
											current_placeId = place.get("id").getAsString();
											
											// Get check in location
											JsonObject placeLocation = place.get("location").getAsJsonObject();
											String share     = "";
											String share_sep = "";
											
											if (BaseActivity.db.networkCheckinEnabled("facebook")) {
												share = share + share_sep + "facebook";
												share_sep = ",";
											}
											
											if (BaseActivity.db.networkCheckinEnabled("twitter")) {
												share = share + share_sep + "twitter";
												share_sep = ",";
											}
											
											if (BaseActivity.db.networkCheckinEnabled("foursquare")) {
												share = share + share_sep + "foursquare";
												share_sep = ",";
											}
											
											if (BaseActivity.db.networkCheckinEnabled("trackpoint")) {
												share = share + share_sep + "trackpoint";
											}
											
											// Accepts either "latitude"/"longitude" or "lat"/"lng"
											// keys in the place's location object.
											double latitude  = (placeLocation.get("latitude") != null)  ? placeLocation.get("latitude").getAsDouble()  : placeLocation.get("lat").getAsDouble();
											double longitude = (placeLocation.get("longitude") != null) ? placeLocation.get("longitude").getAsDouble() : placeLocation.get("lng").getAsDouble();
											
											Intent notificationIntent = new Intent(context, CheckinActivity.class);
											notificationIntent.putExtra("checkinType",CheckinActivity.Type.CHECKIN.ordinal());
											notificationIntent.putExtra("checkinLatitude",latitude);
											notificationIntent.putExtra("checkinLongitude",longitude);
											notificationIntent.putExtra("place_id",place.get("id").getAsString());
											
											PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
											
											NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
											Notification notification = new Notification(R.drawable.icon, "Checked you in at " + place.get("name").getAsString(), System.currentTimeMillis());
											notification.setLatestEventInfo(context,	"snapp!", "Checked you in you at " + place.get("name").getAsString(),contentIntent);
											
											mNotificationManager.cancel(1000);
											mNotificationManager.notify(1000,	notification);
											
											notify_placeId = place.get("id").getAsString();
											
											// No listener is attached, and last_placeId below is
											// saved whatever the request's outcome.
											ServerRequest checkin_request = new ServerRequest()
												.path("checkin.json")
												.method(ServerRequest.Method.PUT)
												.param("type","0")
												.param("placeid",place.get("id").getAsString())
												.param("latitude",latitude + "")
												.param("longitude",longitude + "")
												.param("name",place.get("name").getAsString())
												.param("share",TextUtils.join(",", networks))
												.param("idnetwork", (fb_enabled ? ((place_network == 1) ? "Facebook" : "Foursquare") : "Foursquare"));
											
											checkin_request.execute();
											
											// Persisted so that current_placeId can be filled
											// again when the static field is null.
											preferences.edit().putString("last_placeId",current_placeId).commit();
										}
									}
								}
								
								@Override
								public void failedToFindPlaces() {
									Log.d("xd","AutoCheckin Places request failed, ignore");
								}
							}).execute();
					}
					
					@Override
					public void failedToDetectLocation() {
						Log.d("xd","AutoCheckin failed to detect location");			
					}
				});
			}
		}).start();		
	}	
}
