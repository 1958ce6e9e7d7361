/*
 * Shows the help screen as a panel laid over a map, centring the map on the latest known location
 * whenever window focus changes.
 */
package com.lanvevel.tellenia.activities.settings;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.tellenia.android.snapp.R;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.activities.BaseMapActivity;

public class SettingsHelp extends BaseMapActivity {
	
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_help);
    }
	
    public void onResume() {
    	super.onResume();
    }
    
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
        LinearLayout main = (LinearLayout) this.findViewById(R.id.main);
        LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A negative top margin equal to the map height slides the panel up over the map; it is
        // recomputed on every focus change, after layout has given the map its height.
        main_params.setMargins(0, (0 - mapview.getHeight()), 0, 0);
        main.setLayoutParams(main_params);
        
        if (BaseActivity.latestLocation != null) {
	        MapController map_controller = mapview.getController();
	        // Coordinates are scaled to integer microdegrees for GeoPoint, e.g. 48.2 becomes
	        // 48200000.
	        GeoPoint center = new GeoPoint((int) (BaseActivity.latestLocation.getLatitude() * 1E6), (int) (BaseActivity.latestLocation.getLongitude() * 1E6));
	        map_controller.setCenter(center);
	        map_controller.setZoom(18);
        }
	}
}
