/*
 * Settings screen for turning location tracking on or off and choosing how often it runs, drawn
 * over the inherited map. initUI runs on every onResume, so the toggle and the interval label are
 * rebuilt from the shared preferences each time the screen returns. Flipping the toggle posts the
 * new value to the server and stores it locally. Tapping the interval row opens a list dialog
 * whose choice is saved in milliseconds and shown in the label.
 */
package com.lanvevel.tellenia.activities.settings;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.tellenia.android.snapp.R;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.activities.BaseMapActivity;
import com.lanvevel.tellenia.lib.ServerRequest;

import java.util.Arrays;

/**
 * Class to deal with TelleNia Tracking
 */
public class SettingsTrackingActivity extends BaseMapActivity {
    private SettingsTrackingActivity context = this;
    /**
     * This array and intervals_display are parallel: the same index gives a duration in
     * milliseconds and its label, so 5000 ms is "5 secs". intervals must stay sorted ascending
     * because initUI looks values up with Arrays.binarySearch.
     */
    private int[] intervals = new int[] {5000, 30000, 60000, 300000, 900000, 1800000, 3600000};
    private String[] intervals_display = new String[] {"5 secs", "30 secs", "1 min", "5 mins", "15 mins", "30 mins", "1 hour"};

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Setup UI */
        setContentView(R.layout.settings_tracking);
    }

    public void onResume() {
        super.onResume();

        /* Init UI */
        initUI();
    }

    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        /* Set map view in background */
        LinearLayout main = (LinearLayout) findViewById(R.id.main);
        LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        main_params.setMargins(0, 0-mapview.getHeight(), 0, 0);
        main.setLayoutParams(main_params);

        /* Init Map center */
        if(BaseActivity.latestLocation != null) {
            MapController map_controller = mapview.getController();
            GeoPoint center = new GeoPoint((int) (BaseActivity.latestLocation.getLatitude() * 1E6), (int) (BaseActivity.latestLocation.getLongitude() * 1E6));
            map_controller.setCenter(center);
            map_controller.setZoom(18);
        }
    }

    private void initUI() {
        final ToggleButton tracking_toggle = (ToggleButton) findViewById(R.id.tracking_toggle);

        // Tracking counts as on when the enableTracking key exists at all. Turning it off removes
        // the key rather than storing false.
        if(preferences.contains("enableTracking"))
            tracking_toggle.setChecked(true);
        else
            tracking_toggle.setChecked(false);

        /* Init tracking toggle */
        tracking_toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Each change posts enable_tracking as "1" or "0" to user/data.json and then writes
            // the local preference. The request's outcome is not checked, so the local setting
            // changes either way.
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    new ServerRequest().method(ServerRequest.Method.POST).path("user/data.json").param("key", "enable_tracking").param("value", "1").execute();
                    preferences.edit().putBoolean("enableTracking", true).commit();
                } else {
                    new ServerRequest().method(ServerRequest.Method.POST).path("user/data.json").param("key", "enable_tracking").param("value", "0").execute();
                    preferences.edit().remove("enableTracking").commit();
                }
            }
        }); 

        /* Get current tracking interval */
        final TextView lbl_trackinginterval = (TextView) findViewById(R.id.lbl_trackinginterval);
        final LinearLayout opt_tracking_interval = (LinearLayout) findViewById(R.id.opt_tracking_interval);
        int tracking_interval = preferences.getInt("trackingInterval", 60000); // Default to 1 minute
        // The picker below only stores values taken from intervals, so a stored value is found by
        // the search. The default 60000 is found at index 2, which shows "1 min".
        lbl_trackinginterval.setText(intervals_display[Arrays.binarySearch(intervals, tracking_interval)]);

        /* Tracking interval pop-up */
        opt_tracking_interval.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                // A fresh ListView and Dialog are built on every tap, listing all seven labels.
                ListView category_menu     = new ListView(context);
                final Dialog dialog        = new Dialog(context);
                dialog.setContentView(category_menu);
                dialog.setTitle(R.string.tracking_interval);

                /* Setup interval names */
                ArrayAdapter<String> category_menu_adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, intervals_display);
                category_menu.setAdapter(category_menu_adapter);

                category_menu.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        SharedPreferences.Editor edit = preferences.edit();
                        // position indexes both arrays. Tapping the fourth row, for example,
                        // stores 300000 and sets the label to "5 mins".
                        edit.putInt("trackingInterval", intervals[position]);
                        edit.commit();

                        lbl_trackinginterval.setText(intervals_display[position]);

                        // The dialog is closed once the choice has been saved and shown in the
                        // label.
                        dialog.cancel();
                    }
                });

                dialog.show();
            }
        });
    }
}
