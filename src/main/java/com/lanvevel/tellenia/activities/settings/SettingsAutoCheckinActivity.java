/*
 * Lets the user switch automatic check-ins on and off, choose which places qualify and how often
 * to check, and pick the social networks to post to. The settings panel is drawn over a map
 * centred on the latest known location. onResume opens a preferences editor and rebuilds every
 * control from stored values through initUI. The on/off toggle commits at once and messages the
 * background service. Type, interval and network choices are only staged in the editor and written
 * when onPause commits. Network filters live in an in-memory list that is flattened to a
 * comma-separated string on pause.
 */
package com.lanvevel.tellenia.activities.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.gson.JsonObject;
import com.tellenia.android.snapp.R;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.activities.BaseMapActivity;
import com.lanvevel.tellenia.lib.Network;
import com.lanvevel.tellenia.lib.network.Network_Facebook;
import com.lanvevel.tellenia.lib.network.Network_Foursquare;
import com.lanvevel.tellenia.lib.network.Network_Friendswhere;
import com.lanvevel.tellenia.lib.network.Network_Twitter;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Auto checkin settings activity
 */
public class SettingsAutoCheckinActivity extends BaseMapActivity {

	/**
	 * Self reference so the anonymous listeners below can reach the activity and its fields;
	 * inside them, this would name the listener itself.
	 */
	private SettingsAutoCheckinActivity context = this;
	/**
	 * Check intervals in milliseconds, kept in ascending order because initUI finds the stored
	 * value with Arrays.binarySearch; each entry pairs by index with intervals_display, e.g. index
	 * 2 is 60000 ms shown as "1 min".
	 */
	private int intervals[] = {(5*1000), (30*1000), (60*1000), (5*60*1000), (15*60*1000), (30*60*1000), (60*60*1000)};
	private String intervals_display[] = {"5 secs", "30 secs", "1 min", "5 mins", "15 mins", "30 mins", "1 hour"};
	/**
	 * The saved "autocheckinType" preference is an index into this array, so reordering it changes
	 * what existing saved values mean.
	 */
	private String types[] = {"My locations", "All locations - Ask me first", "All locations"};
	/**
	 * Opened in onResume and shared by every listener and by onPause; it is null before the first
	 * onResume.
	 */
	private SharedPreferences.Editor editor = null;
	
	/**
	 * Names of networks selected for auto checkin, loaded from the "autocheckinNetworks"
	 * preference in initUI and saved back in onPause.
	 */
	private List<String> autocheckin_networks;
	/**
	 * Whether each network is already enabled for checkins in the database; while false, the
	 * matching filter button logs in before toggling.
	 */
	private boolean facebook_enabled = false;
	private boolean foursquare_enabled = false;
	private boolean twitter_enabled = false;
	private boolean friendswhere_enabled = false;
	
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_autocheckin);
        Log.d("xd", "create");
    }		
    
    public void onResume() {
    	super.onResume();
    	// Opened before initUI because the listeners it wires write through this editor.
    	editor = this.preferences.edit();
    	// Rebuilds every control from preferences on each resume, replacing the listeners set on
    	// the previous pass, e.g. after returning from the manage locations screen.
    	this.initUI();
    }
    
	/**
	 * Runs on every focus gain and loss, so the layout and map centre are recomputed each time,
	 * once the map has a measured height.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
        LinearLayout main = (LinearLayout) this.findViewById(R.id.main);
        LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A negative top margin equal to the map's height pulls the settings panel up over the
        // map, e.g. a 300 px map gives a top margin of -300.
        main_params.setMargins(0, (0 - mapview.getHeight()), 0, 0);
        main.setLayoutParams(main_params);
        
        if (BaseActivity.latestLocation != null) {
	        MapController map_controller = mapview.getController();
	        // GeoPoint takes integer microdegrees, so a latitude of 51.5 becomes 51500000; the
	        // cast drops any fraction below one microdegree.
	        GeoPoint center = new GeoPoint((int) (BaseActivity.latestLocation.getLatitude() * 1E6), (int) (BaseActivity.latestLocation.getLongitude() * 1E6));
	        map_controller.setCenter(center);
	        map_controller.setZoom(18);
        }
	}
    
    private void initUI() {
        final ToggleButton autocheckin_toggle = (ToggleButton)findViewById(R.id.autocheckin_toggle);
        // Toggle enable disable auto checkin
        Log.d("xd", "auto checkin load: " + preferences.getString("enableAutoCheckinStr", "no"));
        // The flag is stored as the string "yes" or "no"; any other value, including a missing
        // key, shows the toggle as off.
        if (preferences.getString("enableAutoCheckinStr", "no").equals("yes")) {
        	autocheckin_toggle.setChecked(true);
        } else {
        	autocheckin_toggle.setChecked(false);
        }
        // Attached after setChecked so that loading the saved state does not fire this listener,
        // commit anything or message the service.
        autocheckin_toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	@Override
        	public void onCheckedChanged(CompoundButton arg0, boolean enabled) {
        		// Turn on
        		if (enabled) {
        			// Committed at once, unlike the type, interval and network choices, which wait
        			// for onPause.
        			editor.putString("enableAutoCheckinStr", "yes").commit();
                	// Send message to service to start auto checkin
                	if (BaseActivity.autocheckinMessenger != null) {
                    	Message startMessage = new Message();
                    	startMessage.what = 1;
                    	try {
    						BaseActivity.autocheckinMessenger.send(startMessage);
    					} 
                    	// fail
                    	catch (RemoteException e) {
    						// A failed send is only logged; the committed preference is not rolled
    						// back.
    						e.printStackTrace();
    					}
                    }
        		} 
        		// Turn off
        		else {
        			
        			// Clears the notification posted under id 1000 before the flag is written as
        			// "no".
        			NotificationManager mgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        			mgr.cancel(1000);
        			
        			editor.putString("enableAutoCheckinStr", "no").commit();
        			
        			// Send message to service to stop auto checkin
        			if (BaseActivity.autocheckinMessenger != null) {
                    	Message startMessage = new Message();
                    	startMessage.what = 2;
                    	try {
    						BaseActivity.autocheckinMessenger.send(startMessage);
    					}
                    	// fail
                    	catch (RemoteException e) {
    						e.printStackTrace();
    					}
                    }
        		}
        		Log.d("XD", "auto checkin: " + preferences.getString("enableAutoCheckinStr", "no"));
        	}
        });
        
        // Setup auto checkin type
        final LinearLayout opt_autocheckin_type = (LinearLayout)findViewById(R.id.opt_autocheckin_type);
        final TextView lbl_autocheckintype = (TextView)findViewById(R.id.lbl_autocheckintype);
        // The stored index must be 0 to 2 to pick a label from types.
        int autocheckin_type = this.preferences.getInt("autocheckinType", 0);
        lbl_autocheckintype.setText(this.types[autocheckin_type]);
        opt_autocheckin_type.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View arg0) {
				// Setup the select dialog
				final ListView category_menu = new ListView(context);
	    		final Dialog dialog = new Dialog(context);
	    		dialog.setContentView(category_menu);
	    		dialog.setTitle(R.string.autocheckin);
	    		category_menu.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, types));
	    		category_menu.setOnItemClickListener(new ListView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long i) {
						// Staged only, while the label updates at once; onPause commits it.
						editor.putInt("autocheckinType", position);
						lbl_autocheckintype.setText(types[position]);
						dialog.cancel();
					}
	    		});
	    		// Show
	    		dialog.show();
			}
        });
        
        // Set auto checkin intervals
        final TextView lbl_autocheckininterval = (TextView)findViewById(R.id.lbl_autocheckininterval);
        LinearLayout opt_autocheckin_interval = (LinearLayout)findViewById(R.id.opt_autocheckin_interval);
        // Defaults to 60000 ms, the "1 min" entry, when no interval has been saved.
        int autocheckin_interval = this.preferences.getInt("autocheckinInterval", 60000);
        
        Log.d("xd", "reload current interval: "+autocheckin_interval);
        
        // The saved interval must be exactly one of the intervals entries: binarySearch then
        // returns its index, e.g. 300000 gives 3 and the label "5 mins", while any other value
        // yields a negative result.
        lbl_autocheckininterval.setText(intervals_display[Arrays.binarySearch(intervals, autocheckin_interval)]);
        opt_autocheckin_interval.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View arg0) {
				// Setup the select dialog
				final ListView category_menu = new ListView(context);
	    		final Dialog dialog = new Dialog(context);
	    		dialog.setContentView(category_menu);
	    		dialog.setTitle(R.string.autocheckin_interval);
	    		category_menu.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, intervals_display));
				category_menu.setOnItemClickListener(new ListView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long i) {
						// Saves the millisecond value rather than the list position; it is staged
						// until onPause commits.
						editor.putInt("autocheckinInterval", intervals[position]);
						Log.d("Xd", "new interval: "+preferences.getInt("autocheckinInterval", 60000));
						lbl_autocheckininterval.setText(intervals_display[position]);
						dialog.cancel();
					}
	    		});
	    		// Show
	    		dialog.show();
			}
        	
        });
        
        LinearLayout opt_manage_locations = (LinearLayout) this.findViewById(R.id.opt_manage_locations);
        opt_manage_locations.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
    			// Adds the latest location as extras only when one is known; otherwise the intent
    			// carries no coordinates.
    			Intent settings_intent = new Intent(context, SettingsManageLocationActivity.class);
    			
    			if (BaseActivity.latestLocation != null) {
    				settings_intent.putExtra("currentLatitude", BaseActivity.latestLocation.getLatitude());
    				settings_intent.putExtra("currentLongitude", BaseActivity.latestLocation.getLongitude());
    			}
    			context.startActivityForResult(settings_intent, 0);
    		}
        });
        
        // Set other filter conditions
        autocheckin_networks = new LinkedList<String>(Arrays.asList(preferences.getString("autocheckinNetworks", "").split(",")));
        // Splitting an empty string yields one empty entry, so "" turns into [""], which is
        // removed here to leave an empty list.
        autocheckin_networks.removeAll(Arrays.asList(""));
        final ImageButton btn_filter_facebook = (ImageButton)findViewById(R.id.btn_filter_facebook);
        final ImageButton btn_filter_twitter = (ImageButton)findViewById(R.id.btn_filter_twitter);
		final ImageButton btn_filter_foursquare = (ImageButton)findViewById(R.id.btn_filter_foursquare);
		final ImageButton btn_filter_friendswhere = (ImageButton)findViewById(R.id.btn_filter_friendswhere);
		
		// Read from the database on every initUI, so a network enabled elsewhere is picked up on
		// the next resume.
		facebook_enabled = BaseActivity.db.networkCheckinEnabled("facebook");
		twitter_enabled = BaseActivity.db.networkCheckinEnabled("twitter");
		foursquare_enabled = BaseActivity.db.networkCheckinEnabled("foursquare");
		friendswhere_enabled = BaseActivity.db.networkCheckinEnabled("friendswhere");
		
        // All buttons start dimmed at alpha 76 of 255, and those whose network is in the saved
        // list are raised to fully opaque 255; brightness is the only sign of selection.
        btn_filter_facebook.setAlpha(76);
        btn_filter_twitter.setAlpha(76);
        btn_filter_foursquare.setAlpha(76);
        btn_filter_friendswhere.setAlpha(76);
        if (autocheckin_networks.contains("facebook"))		btn_filter_facebook.setAlpha(255);
        if (autocheckin_networks.contains("twitter")) 		btn_filter_twitter.setAlpha(255);
        if (autocheckin_networks.contains("foursquare")) 	btn_filter_foursquare.setAlpha(255);
        if (autocheckin_networks.contains("friendswhere")) 	btn_filter_friendswhere.setAlpha(255);
        
        // Each of the four filter buttons follows one pattern: if its network is not yet enabled,
        // log in first and toggle only on success; once enabled, each click just adds or removes
        // the name.
        btn_filter_facebook.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View arg0) {
    			// Network is not enabled so login
    			if (!facebook_enabled) {
    				// Only the Facebook path calls initFacebook before enabling.
    				BaseActivity.initFacebook();
    				new Network_Facebook().enable(new Network.NetworkListener() {
    					public void networkDidEnable(String result, JsonObject user_info) {
    						if (context.autocheckin_networks.contains("facebook"))	{
    							context.autocheckin_networks.remove("facebook");
    							btn_filter_facebook.setAlpha(76);
    						} else 
    						{
    							context.autocheckin_networks.add("facebook");
    							btn_filter_facebook.setAlpha(255);
    						}
    						// Marks the network as enabled so later clicks toggle without another
    						// login; the next initUI resets it from the database.
    						facebook_enabled = true;
    					}
    					public void networkDidNotEnable(boolean canceled) {
    						// A login the user cancels shows nothing; other failures show the
    						// error dialog, and the selection is left unchanged either way.
    						if (!canceled) {
	    						new AlertDialog.Builder(context)
	    				            .setTitle("Facebook Login")
	    				            .setMessage("There was a problem logging you in with Facebook. Please try again.")
	    				            .setNegativeButton("OK", null)
	    				            .show();
    						}
    					}
    				}, false);
    			}
    			// Enabled
    			else {
    				if (context.autocheckin_networks.contains("facebook"))	{
						context.autocheckin_networks.remove("facebook");
						btn_filter_facebook.setAlpha(76);
					} else 
					{
						context.autocheckin_networks.add("facebook");
						btn_filter_facebook.setAlpha(255);
					}
    			}    			
    		}
        });
		
        btn_filter_twitter.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View arg0) {
    			// Network is not enabled so login
    			if (!twitter_enabled) {
    				new Network_Twitter().enable(new Network.NetworkListener() {
    					public void networkDidEnable(String result, JsonObject user_info) {
    						if (context.autocheckin_networks.contains("twitter"))	{
    							context.autocheckin_networks.remove("twitter");
    							btn_filter_twitter.setAlpha(76);
    						} else 
    						{
    							context.autocheckin_networks.add("twitter");
    							btn_filter_twitter.setAlpha(255);
    						}
    						twitter_enabled = true;
    					}
    					public void networkDidNotEnable(boolean canceled) {
    						if (!canceled) {
	    						new AlertDialog.Builder(context)
	    				            .setTitle("Twitter Login")
	    				            .setMessage("There was a problem logging you in with Twitter. Please try again.")
	    				            .setNegativeButton("OK", null)
	    				            .show();
    						}
    					}
    				}, false);
    			}
    			// Enabled
    			else {
    				if (context.autocheckin_networks.contains("twitter"))	{
						context.autocheckin_networks.remove("twitter");
						btn_filter_twitter.setAlpha(76);
					} else 
					{
						context.autocheckin_networks.add("twitter");
						btn_filter_twitter.setAlpha(255);
					}
    			}    			
    		}
        });
        
        btn_filter_foursquare.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View arg0) {
    			// Network is not enabled so login
    			if (!foursquare_enabled) {
    				new Network_Foursquare().enable(new Network.NetworkListener() {
    					public void networkDidEnable(String result, JsonObject user_info) {
    						if (context.autocheckin_networks.contains("foursquare"))	{
    							context.autocheckin_networks.remove("foursquare");
    							btn_filter_foursquare.setAlpha(76);
    						} else 
    						{
    							context.autocheckin_networks.add("foursquare");
    							btn_filter_foursquare.setAlpha(255);
    						}
    						foursquare_enabled = true;
    					}
    					public void networkDidNotEnable(boolean canceled) {
							if (!canceled) {
	    						new AlertDialog.Builder(context)
	    				            .setTitle("Foursquare Login")
	    				            .setMessage("There was a problem logging you in with Foursquare. Please try again.")
	    				            .setNegativeButton("OK", null)
	    				            .show();
							}
    					}
    				}, false);
    			}
    			// Enabled
    			else {
    				if (context.autocheckin_networks.contains("foursquare"))	{
						context.autocheckin_networks.remove("foursquare");
						btn_filter_foursquare.setAlpha(76);
					} else 
					{
						context.autocheckin_networks.add("foursquare");
						btn_filter_foursquare.setAlpha(255);
					}
    			}    			
    		}
        });
        
        btn_filter_friendswhere.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View arg0) {
    			// Network is not enabled so login
    			if (!friendswhere_enabled) {
    				new Network_Friendswhere().enable(new Network.NetworkListener() {
    					public void networkDidEnable(String result, JsonObject user_info) {
    						if (context.autocheckin_networks.contains("friendswhere"))	{
    							context.autocheckin_networks.remove("friendswhere");
    							btn_filter_friendswhere.setAlpha(76);
    						} else 
    						{
    							context.autocheckin_networks.add("friendswhere");
    							btn_filter_friendswhere.setAlpha(255);
    						}
    						friendswhere_enabled = true;
    					}
    					public void networkDidNotEnable(boolean canceled) {
    						if (!canceled) {
	    						new AlertDialog.Builder(context)
	    				            .setTitle("Friendswhere Login")
	    				            .setMessage("There was a problem logging you in with Friendswhere. Please try again.")
	    				            .setNegativeButton("OK", null)
	    				            .show();
    						}
    					}
    				}, false);
    			}
    			// Enabled
    			else {
    				if (context.autocheckin_networks.contains("friendswhere"))	{
						context.autocheckin_networks.remove("friendswhere");
						btn_filter_friendswhere.setAlpha(76);
					} else 
					{
						context.autocheckin_networks.add("friendswhere");
						btn_filter_friendswhere.setAlpha(255);
					}
    			}    			
    		}
        });

    }
    
    /**
     * Writes the network list back as a comma-joined string, e.g. [twitter, foursquare] becomes
     * "twitter,foursquare", and commits it together with any type or interval change staged since
     * onResume.
     */
    public void onPause() {
    	super.onPause();
		editor.putString("autocheckinNetworks", TextUtils.join(",", autocheckin_networks));
		editor.commit();
    }
    
}
