package com.lanvevel.tellenia.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tellenia.android.snapp.R;
import com.lanvevel.tellenia.activities.map.MapOverlay;
import com.lanvevel.tellenia.activities.map.MapOverlayMarker;
import com.lanvevel.tellenia.lib.ServerRequest;
import com.lanvevel.tellenia.lib.ServerRequest.ServerRequestListener;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * User Tracking Activity
 * 
 * Displays a mapview and pulls down the tracked points and displays them on a map view
 */
public class UserTrackingActivity extends BaseMapActivity {
	private String userid;
	
	private MapController map_controller;
	private MapOverlay overlay = null;
	
	private UserTrackingActivity context = this;
	
	private Timer trackingTimer;
	
	private TextView tracking_update_label;
	
	private Drawable marker_you;
	private Drawable marker_small;
	
	private String network;
	private String networkid;
	
	private int since = -1;
	
	private boolean first = true;
	
	private JsonArray tracks = null;
	
	/*
	 * Create the view
	 * Fetches the user network and id by variables passed to page
	 * Finds the tracking label and sets up the map markers
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_tracking);
		
		userid = getIntent().getStringExtra("userid");
		network = getIntent().getStringExtra("network");
		networkid = getIntent().getStringExtra("networkid");
		
		if (userid == null && networkid == null) {
			finish();
		}
		
		map_controller = map.getController();
		overlay = new MapOverlay(context, map);

		marker_you = overlay.getMarker(R.drawable.map_user_you);
		marker_small = overlay.getMarker(R.drawable.map_track_small);
		
		tracking_update_label = (TextView)findViewById(R.id.tracking_update_label);
		
		map.setBuiltInZoomControls(true);
		showLoading("Loading latest locations...");
	}
	
	/*
	 * Sets up the view
	 * Triggers the fetchLocation method  on a timer
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		trackingTimer = new Timer();
		
		int interval = preferences.getInt("trackingInterval", 1 * 60 * 1000);
		
		Log.d("xd", "interval: " + interval);
		
		// The first fetch runs at once (delay 0), then repeats every interval on the Timer's own
		// thread. The default is 1 * 60 * 1000 = 60000 ms, one minute.
		trackingTimer.scheduleAtFixedRate(new TimerTask() {
			
			public void run() {
				fetchLocation();
			}
		}, 0, interval);
	}
	
	/*
	 * Cancels the timer if the app goes to background
	 */
	public void onPause() {
		super.onPause();
		
		// A new Timer is made on each resume. The since value is kept, so fetching after a pause
		// stays incremental.
		if (trackingTimer != null) {
			trackingTimer.cancel();
			trackingTimer = null;
		}
	}
	
	/*
	 * Updates the label margins when the window focus changes
	 */
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// A top margin of -90 pulls the label up over the map.
		llp.setMargins(BaseActivity.spToPixels(20), BaseActivity.spToPixels(-90), BaseActivity.spToPixels(20), 0);
		
		Log.d("xd", "marginTop: " + llp.topMargin + " - " + tracking_update_label.getHeight());
		
		tracking_update_label.setLayoutParams(llp);
	}
	
	/*
	 * Fetches the stored locations of a specified user from the server
	 * then sends the tracks off to the updateMap method for parsing
	 */
	private void fetchLocation() {
		Log.d("xd", "timer fire");
		
		ServerRequest request = new ServerRequest()
			.path("user/track.json");
		
		if (userid != null) {
			request.param("userid", userid);
		} else if (networkid != null) {
			request.param("networkid", networkid);
			request.param("network", network);
		}
		
		// -1 means nothing has been received yet. After any response or 304, since is set to the
		// device's current epoch seconds, so later requests ask only for newer tracks.
		if (since > -1) {
			request.param("since", since+"");
		}
		
		request.listener(new ServerRequestListener() {
			
			// Failures are ignored; the next timer tick retries.
			public void serverRequestDidFail() {
			}
			
			public void serverRequestDidReceiveError(ServerRequest request, int status, JsonElement response) {
				// 304 means nothing new. Loading is hidden here only when no fetch had yet
				// succeeded.
				if (status == 304) {
					if (since == -1) {
						hideLoading();
					}
					since = (int)(System.currentTimeMillis()/1000);
				} else if (status == 404){
					new AlertDialog.Builder(context)
			    	.setTitle("Tracking")
			    	.setMessage("Seems we couldn't find the user you were trying to track, something must of gone wrong. Please go back and try again.")
			    	.setNegativeButton("Back", new OnClickListener() {
		    			public void onClick(DialogInterface arg0, int arg1) {
		    				context.finish();
		    			}
		    		}).show();
				}
			}

			public void serverRequestDidReceiveResponse(ServerRequest request, JsonElement response) {
				// The overlay is rebuilt from this response alone, not merged with earlier tracks.
				tracks = response.getAsJsonArray();
				updateMap();
				since = (int)(System.currentTimeMillis()/1000);
			}
		}).execute();
	}
	
	/*
	 * Iterates through the returned tracks data and parses then into a mapoverlay
	 * All previous track locations are displayed as small markers on the map
	 * Also displays a users last updated date
	 */
	private void updateMap() {
		if (tracks.size() == 0) {
			hideLoading();
			
			new AlertDialog.Builder(context)
	    	.setTitle("Tracking")
	    	.setMessage("This user has no tracking information.")
	    	.setNegativeButton("Back", new OnClickListener() {
    			public void onClick(DialogInterface arg0, int arg1) {
    				context.finish();
    			}
    		}).show();
		} else {
			
			/*
			 * Iterate through JSONArray here to build up earlier locations
			 * Clear MapOverlay and add all again
			 */
			Iterator<JsonElement> tracks_iterator = tracks.iterator();
			
			MapOverlay new_overlay = new MapOverlay(context, map);
			
			GeoPoint location_point, current_point = null;
			long stamp;
			
			int i = 0, removed = 0;
			
			Calendar latest_date = null;
			
			while (tracks_iterator.hasNext()) {
				JsonElement _track = tracks_iterator.next();
				
				// Non-object entries are skipped and counted. When every entry is skipped, an
				// error is shown and the previous overlay stays on the map.
				if (!_track.isJsonObject()) {
					removed++;
					continue;
				}
				
				JsonObject track = _track.getAsJsonObject();
				
				// GeoPoint takes microdegrees, so 55.9533 becomes 55953300.
				location_point = new GeoPoint((int)(track.get("latitude").getAsDouble() * 1E6), (int)(track.get("longitude").getAsDouble() * 1E6));
				
				// The first object entry is treated as the latest: it gets the "you" marker, the
				// center and the date. Later entries get small markers.
				new_overlay.addOverlayItem(new MapOverlayMarker(location_point, "you", "you", ((i > 0) ? marker_small : marker_you), null, context, null, null));
				// The time arrives in seconds and is multiplied by 1000 below for Calendar.
				stamp = Long.parseLong(track.get("time").getAsString());
				
				if (i == 0) {
					latest_date = Calendar.getInstance();
					latest_date.setTimeInMillis(stamp * 1000);
					
					current_point = location_point;
				}
				
				i++;
			}
			
			new_overlay.populateNow();
			
			if (removed == tracks.size()) {
				hideLoading();
				new AlertDialog.Builder(context)
		    	.setTitle("Tracking")
		    	.setMessage("There was a problem loading the user, something must of gone wrong. Please go back and try again.")
		    	.setNegativeButton("Back", new OnClickListener() {
	    			public void onClick(DialogInterface arg0, int arg1) {
	    				context.finish();
	    			}
	    		}).show();
				return;
			}
			
			// The old overlay is removed before the new one is added, so only one set of tracks is
			// drawn.
			if (overlay != null) {
				map.getOverlays().remove(overlay);
			}
			
			overlay = new_overlay;
			map.getOverlays().add(overlay);
			
			// Zooming happens only on the first load, so the user's own zoom survives refreshes.
			if (first) {
				map_controller.zoomToSpan(overlay.getLatSpanE6(), overlay.getLonSpanE6());
				first = false;
			}
			
			/*
			 * Center on the latest location; the zoom span is only set on the first load
			 */
			
			if (current_point != null) {
				map_controller.setCenter(current_point);
			}
			
			if (latest_date != null) {
				// Hour and minute are zero-padded (9:05 becomes "09:05"). MONTH is zero-based,
				// hence the +1, and day and month are not padded.
				String minute = ((latest_date.get(Calendar.MINUTE) < 10) ? "0" : "") + latest_date.get(Calendar.MINUTE);
				String hour = ((latest_date.get(Calendar.HOUR_OF_DAY) < 10) ? "0" : "") + latest_date.get(Calendar.HOUR_OF_DAY);
				
				tracking_update_label.setText("Last Updated - " + latest_date.get(Calendar.DAY_OF_MONTH) + "/" + (latest_date.get(Calendar.MONTH)+1) + "/" + latest_date.get(Calendar.YEAR) + " " + hour + ":" + minute);
			}
			
			Log.d("xd", "done");
			hideLoading();
		}
	}
}
