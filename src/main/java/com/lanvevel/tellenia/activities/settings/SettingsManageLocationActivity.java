/*
 * Lists the user's saved auto checkin places, fetched from the server, and lets each one be
 * switched on or off with a tap, over the same map backdrop as the other settings screens. Each
 * resume requests "user/autocheckins.json", rebuilds the table from the returned array and swaps
 * the loading view for the scroll view. Every row keeps its place JSON as its tag. A tap flips
 * that place's "enabled" value, posts it to "user/autocheckin.json" and restyles the row without
 * waiting for a reply. On destroy, BaseActivity is asked to sync auto checkins.
 */
package com.lanvevel.tellenia.activities.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.tellenia.android.snapp.R;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.activities.BaseMapActivity;
import com.lanvevel.tellenia.lib.ServerRequest;

import java.util.Iterator;

public class SettingsManageLocationActivity extends BaseMapActivity {
	
	/**
	 * Self reference for the anonymous listeners, where this would name the listener.
	 */
	private SettingsManageLocationActivity context = this;
	
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_managelocation);
    }		
    
    public void onResume() {
    	super.onResume();
    	// Reloads the list from the server on every resume.
    	this.initUI();
    }
    
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
        LinearLayout main = (LinearLayout) this.findViewById(R.id.main);
        LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        main_params.setMargins(0, (0 - mapview.getHeight()), 0, 0);
        main.setLayoutParams(main_params);
        
        if (BaseActivity.latestLocation != null) {
	        MapController map_controller = mapview.getController();
	        GeoPoint center = new GeoPoint((int) (BaseActivity.latestLocation.getLatitude() * 1E6), (int) (BaseActivity.latestLocation.getLongitude() * 1E6));
	        map_controller.setCenter(center);
	        map_controller.setZoom(18);
        }
	}
	
	public void onDestroy() {
		super.onDestroy();
		// Triggers BaseActivity's auto checkin sync once the screen is destroyed, after whatever
		// toggles were made here.
		BaseActivity.syncAutocheckins();
	}
    
    private void initUI() {
    	
    	final ScrollView location_scroll = (ScrollView)findViewById(R.id.location_scroll);
    	final TableLayout location_table = (TableLayout)findViewById(R.id.location_table);
    	final LinearLayout location_loading = (LinearLayout)findViewById(R.id.location_loading);
    	
    	new ServerRequest()
    	
    		.path("user/autocheckins.json")
    	
	    	.listener(new ServerRequest.ServerRequestListener() {
	    		
	    		// Neither failure callback acts, so after a failure the loading view stays visible
	    		// and the table keeps whatever it held.
	    		public void serverRequestDidFail() {
	    			
	    		}
	
	    		public void serverRequestDidReceiveResponse(ServerRequest request, JsonElement result) {
	    			LayoutInflater inflater = context.getLayoutInflater();
	    			// Cleared first so a repeated resume does not append a second copy of every
	    			// row.
	    			location_table.removeAllViews();
	    			// The response must be a JSON array of objects, each with "name", "placeid"
	    			// and "enabled".
	    			Iterator<JsonElement> place_iterator = result.getAsJsonArray().iterator();
	    			while (place_iterator.hasNext()) {
	    				JsonObject autocheckin = place_iterator.next().getAsJsonObject();
	    				TableRow row = (TableRow)inflater.inflate(R.layout.managelocation_row, location_table, false);
	    				TextView lbl_name = (TextView)row.findViewById(R.id.lbl_name);
	    				final ImageView tick = (ImageView)row.findViewById(R.id.tick);
	    				lbl_name.setText(autocheckin.get("name").getAsString());
	    				// The click handler reads the place from this tag, so it always sees the
	    				// latest state stored on the view.
	    				row.setTag(autocheckin);
	    				row.setOnClickListener(new View.OnClickListener() {
	    	    			public void onClick(View v) {
	    	    				JsonObject autocheckin = (JsonObject)v.getTag();
	    	    				// Flips the state: "1" becomes "0", and any other value, including
	    	    				// "0", becomes "1".
	    	    				String enabled = (autocheckin.get("enabled").getAsString().equals("1")) ? "0" : "1";
	    	    				
	    	    				// Sent with no listener, so the row is restyled at once whatever
	    	    				// the server answers.
	    	    				new ServerRequest()
	    	    					.method(ServerRequest.Method.POST)
	    	    					.path("user/autocheckin.json")
	    	    					.param("placeid", autocheckin.get("placeid").getAsString())
	    	    					.param("enabled", enabled)
	    	    					.execute();
	    	    				
	    	    				// The local object is updated too, so the next tap on this row
	    	    				// flips from the new value instead of the fetched one.
	    	    				autocheckin.remove("enabled");
	    	    				autocheckin.add("enabled", new JsonPrimitive(enabled));
	    	    				
	    	    				v.setTag(autocheckin);
	    	    				
	    	    				View tick = v.findViewById(R.id.tick);
	    	    				
	    	    				if (enabled.equals("1")) {
	    	    					// blue_gradient_alpha marks an enabled place; blue_gradient_dark
	    	    					// marks a disabled one.
	    	    					v.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_gradient_alpha));
	    	    					tick.setVisibility(View.VISIBLE);
	    	    				} else {
	    	    					v.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_gradient_dark));
	    	    					tick.setVisibility(View.GONE);
	    	    				}
	    	    				// Re-applied after the background is set, since setting a drawable
	    	    				// background can reset the view's padding.
	    	    				v.setPadding(20, 20, 20, 20);
	    	    			}
	    	    		});
	    				// Initial styling follows the same rule as the click handler, keyed on the
	    				// fetched "enabled" value.
	    				if (autocheckin.get("enabled").getAsString().equals("1")) {
	    					row.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_gradient_alpha));
	    					tick.setVisibility(View.VISIBLE);
	    				} else {
	    					row.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_gradient_dark));
	    					tick.setVisibility(View.GONE);
	    				}
	    				row.setPadding(20, 20, 20, 20);
	    				location_table.addView(row);
	    			}
	    			
	    			// Shown only after all rows are added.
	    			location_scroll.setVisibility(View.VISIBLE);
	        		location_loading.setVisibility(View.GONE);
	    		}
	
	    		public void serverRequestDidReceiveError(ServerRequest request, int error_code, JsonElement error) {
	
	    		}
	    		
	    	})
	    	
	    	.execute();
    	

    }
    
}
