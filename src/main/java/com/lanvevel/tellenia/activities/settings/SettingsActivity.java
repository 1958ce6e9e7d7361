/*
 * Builds the settings menu over the map and wires each row either to another settings activity or
 * to a pick-list dialog that writes SharedPreferences. initUI runs on every resume, so labels are
 * re-read from preferences and listeners reattached after returning from a child screen. On each
 * focus change the scroll view is lifted over the map and the map is centred on
 * BaseActivity.latestLocation when one is known. The three pick lists store an interval in
 * milliseconds, a MapType ordinal and a position in the place-network list.
 */
package com.lanvevel.tellenia.activities.settings;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.tellenia.android.snapp.R;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.activities.BaseMapActivity;

import java.util.Arrays;

/**
 * User settings screen
 */
public class SettingsActivity extends BaseMapActivity {

	private SettingsActivity context = this;
	/**
	 * Must stay sorted ascending because the stored interval is looked up with
	 * Arrays.binarySearch; each entry pairs by index with intervals_display.
	 */
	private int[] intervals = new int[]{5000, 30000, 60000, 300000, 900000, 1800000, 3600000};
	private String[] intervals_display = new String[]{"5 secs", "30 secs", "1 min", "5 mins", "15 mins", "30 mins", "1 hour"};
	/**
	 * Replaced in initUI before the click listener that reads it is attached, so this initial
	 * order is never offered in the dialog.
	 */
	private String place_networks[] = new String[] {"Facebook", "Foursquare"};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setup layout
		setContentView(R.layout.settings);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding the UI on every resume rather than in onCreate refreshes the labels from
		// preferences after a child settings activity returns.
		initUI();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		ScrollView main = (ScrollView) findViewById(R.id.main);

		LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		// A negative top margin of the map height pulls the scroll view up over the map; it is
		// done on focus change because heights are only measured after layout.
		main_params.setMargins( 0, (0 - mapview.getHeight()), 0, 0 );
		main.setLayoutParams( main_params );

		if (BaseActivity.latestLocation != null) {

			// Grab this so we can set its center later.
			MapController map_controller = mapview.getController();
			// GeoPoint takes integer microdegrees, so a latitude of 51.5 becomes 51500000; the
			// cast truncates any finer fraction.
			GeoPoint center = new GeoPoint(
					(int)(BaseActivity.latestLocation.getLatitude()*1E6),
					(int)(BaseActivity.latestLocation.getLongitude()*1E6));

			map_controller.setCenter(center);
			map_controller.setZoom(18);
		}
	}

	private void initUI() {
		LinearLayout opt_autocheckin = (LinearLayout) this.findViewById(R.id.opt_autocheckin);
		opt_autocheckin.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
			    // Passes the latest position and, when set, the autocheckin messenger as extras;
			    // each is left out when its source is null, so those extras may be absent.
			    Intent settings_intent = new Intent( context, SettingsAutoCheckinActivity.class );
			    if (BaseActivity.latestLocation != null) {
			    	settings_intent.putExtra("currentLatitude", BaseActivity.latestLocation.getLatitude());
			    	settings_intent.putExtra("currentLongitude", BaseActivity.latestLocation.getLongitude());
			    }
			    if (BaseActivity.autocheckinMessenger != null) {
			    	settings_intent.putExtra("autocheckinMessenger", BaseActivity.autocheckinMessenger);
			    }
			    // Request code 0 is used for all three child screens launched from this menu.
			    context.startActivityForResult(settings_intent, 0);
			}

		});

		LinearLayout opt_tracking = (LinearLayout) this.findViewById(R.id.opt_tracking);
		opt_tracking.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
			    Intent settings_intent = new Intent( context, SettingsTrackingActivity.class );
			    if (BaseActivity.latestLocation != null) {
			    	settings_intent.putExtra("currentLatitude", BaseActivity.latestLocation.getLatitude());
			    	settings_intent.putExtra("currentLongitude", BaseActivity.latestLocation.getLongitude());
			    }
			    context.startActivityForResult(settings_intent, 0);
			}

		});

		final TextView lbl_checkin_reload_interval = (TextView) this.findViewById(R.id.lbl_checkin_reload_interval);
		LinearLayout opt_checkin_reload_interval = (LinearLayout) this.findViewById(R.id.opt_checkin_reload_interval);

		int checkin_reload_interval = preferences.getInt("checkinReloadInterval", 60000);
		// The stored value must be one of intervals: the default 60000 is found at index 2 and
		// shows "1 min".
		lbl_checkin_reload_interval.setText(intervals_display[Arrays.binarySearch(intervals, checkin_reload_interval)]);

		opt_checkin_reload_interval.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				ListView category_menu = new ListView(context);
				// Each click builds a fresh list and dialog; cancel in the item handler closes it
				// once the choice is saved.
				final Dialog dialog = new Dialog(context);
				dialog.setContentView(category_menu);
				dialog.setTitle("Map Refresh Interval");

				category_menu.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, intervals_display));
				category_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						SharedPreferences.Editor edit = preferences.edit();
						// The chosen position maps straight to the same index in intervals, so
						// picking "5 mins" stores 300000.
						edit.putInt("checkinReloadInterval", intervals[position]);
						edit.commit();
						lbl_checkin_reload_interval.setText(intervals_display[position]);
						dialog.cancel();
					}
				});
				dialog.show();
			}
		});

		final TextView lbl_maptype = (TextView) this.findViewById(R.id.lbl_maptype);
		LinearLayout opt_maptype = (LinearLayout) this.findViewById(R.id.opt_maptype);

		// Defaults to the Satellite ordinal; maptypes lists the enum names in declaration order,
		// so a list position equals the ordinal and the stored int indexes available_maptypes
		// directly.
		int maptype = preferences.getInt("mapType", BaseActivity.MapType.Satellite.ordinal());
		final BaseActivity.MapType[] available_maptypes = BaseActivity.MapType.values();
		final String[] maptypes = new String[available_maptypes.length];
		for(int i=0; i < available_maptypes.length; i++)
			maptypes[i] = available_maptypes[i].name();

		lbl_maptype.setText(available_maptypes[maptype].name());

		opt_maptype.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				ListView category_menu = new ListView(context);
				final Dialog dialog = new Dialog(context);
				dialog.setContentView(category_menu);
				dialog.setTitle(R.string.map_type);

				category_menu.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, maptypes));
				category_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						SharedPreferences.Editor edit = preferences.edit();				
						edit.putInt("mapType", available_maptypes[position].ordinal());
						edit.commit();
						lbl_maptype.setText(maptypes[position]);
						// Satellite imagery is switched on only when the chosen ordinal is 1;
						// every other type turns it off.
						mapview.setSatellite(available_maptypes[position].ordinal() == 1);
						dialog.cancel();
					}
				});

				dialog.show();
			}
		});

		LinearLayout opt_profile = (LinearLayout) this.findViewById(R.id.opt_profile);
		opt_profile.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
			    Intent profile_intent = new Intent( context, SettingsProfileActivity.class );
			    if (BaseActivity.latestLocation != null) {
			    	profile_intent.putExtra("currentLatitude", BaseActivity.latestLocation.getLatitude());
			    	profile_intent.putExtra("currentLongitude", BaseActivity.latestLocation.getLongitude());
			    }
			    context.startActivityForResult(profile_intent, 0);
			}

		});

		boolean fb_enabled = BaseActivity.db.networkEnabled("facebook");
		LinearLayout opt_placenetwork = (LinearLayout) this.findViewById(R.id.opt_placenetwork);
		final TextView lbl_placenetwork = (TextView) this.findViewById(R.id.lbl_placenetwork);

		// With Facebook enabled the default is 1, which in the list built next is Facebook;
		// otherwise it is 0, Foursquare.
		int placenetwork = preferences.getInt("placeNetwork", fb_enabled ? 1 : 0);
		place_networks = (fb_enabled)?
			new String[] {"Foursquare", "Facebook"} : 
			new String[] {"Foursquare"};
		// A stored index can outrun the list when Facebook was enabled at save time and is not
		// now: a stored 1 against the one-entry list falls back to 0, Foursquare.
		if (placenetwork > place_networks.length - 1)
			placenetwork = 0;
		lbl_placenetwork.setText(place_networks[placenetwork]);

		opt_placenetwork.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
					ListView category_menu = new ListView(context);
					final Dialog dialog = new Dialog(context);
					dialog.setContentView(category_menu);
					dialog.setTitle("Location Search");
	
					// Reads the field at click time, so it uses the list built in the latest
					// initUI.
					category_menu.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, place_networks));
					category_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							SharedPreferences.Editor edit = preferences.edit();				
							// Stores the list position, not the network name, so the meaning of
							// the saved index depends on whether Facebook is enabled when it is
							// read.
							edit.putInt("placeNetwork", position);
							edit.commit();
							lbl_placenetwork.setText(place_networks[position]);
							dialog.cancel();
						}
					});

					dialog.show();
			}

		});

		LinearLayout opt_about = (LinearLayout) this.findViewById(R.id.opt_about);
		opt_about.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				final Dialog dialog = new Dialog(context);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				// Reuses the about layout as an untitled dialog; unlike the SettingsAbout
				// activity, no map margin or centring is applied here.
				dialog.setContentView(R.layout.settings_about);
				dialog.show();
			}

		});

		LinearLayout opt_help = (LinearLayout) this.findViewById(R.id.opt_help);
		opt_help.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				final Dialog dialog = new Dialog(context);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.settings_help);
				dialog.show();
			}

		});
	}

	@Override
	public void onPause() {
		super.onPause();
	}
}
