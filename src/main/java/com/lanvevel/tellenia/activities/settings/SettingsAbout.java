/*
 * Shows the about layout over the inherited map view, lifting the content by the map's height each
 * time window focus changes and centring the map at zoom 18 on the latest known location, if there
 * is one.
 */
package com.lanvevel.tellenia.activities.settings;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.tellenia.android.snapp.R;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.activities.BaseMapActivity;

/**
 * About screen shown over the map, centred on the latest known location.
 */
public class SettingsAbout extends BaseMapActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setup layout
		setContentView(R.layout.settings_about);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		LinearLayout main = (LinearLayout)findViewById(R.id.main);

		LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		// The negative top margin, equal to the map height, lifts the content onto the map; it is
		// set here rather than in onCreate because view heights are only known after layout.
		main_params.setMargins( 0, (0 - mapview.getHeight()), 0, 0 );
		main.setLayoutParams( main_params );

		if (BaseActivity.latestLocation != null) {

			// Grab this so we can set its center later.
			MapController map_controller = mapview.getController();
			GeoPoint center = new GeoPoint(
					(int)(BaseActivity.latestLocation.getLatitude()*1E6),
					(int)(BaseActivity.latestLocation.getLongitude()*1E6));

			map_controller.setCenter(center);
			map_controller.setZoom(18);
		}
	}
}
