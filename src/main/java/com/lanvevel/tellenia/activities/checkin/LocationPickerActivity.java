/*
 * Lets the user pick the place for a check-in. It centers a map on coordinates from the launching
 * Intent, lists places found near that point, and starts CheckinActivity with the tapped place's
 * details. onCreate reads the extras; onResume registers keyboard callbacks, wires the search
 * field in initUI and runs a nearby search with detectLocation(null). Each later search, from the
 * Go button or the keyboard's Done action, goes through detectLocation and then loadPlaces, whose
 * callbacks rebuild the results table. The main layout is pulled upward by a negative top margin
 * whose size depends on whether the soft keyboard is showing.
 */
package com.lanvevel.tellenia.activities.checkin;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tellenia.android.snapp.R;
import com.lanvevel.tellenia.KeyboardListener;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.activities.BaseMapActivity;
import com.lanvevel.tellenia.activities.map.MapOverlay;
import com.lanvevel.tellenia.activities.map.MapOverlayMarker;
import com.lanvevel.tellenia.lib.PlaceSearch;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class LocationPickerActivity extends BaseMapActivity {

  /**
   * Check-in type. It stays CHECKIN unless the Intent carries a valid ordinal, and it is passed on
   * by ordinal to CheckinActivity when a place is tapped.
   */
  private CheckinActivity.Type type;
  /**
   * These coordinates center both the marker and every place search. A missing extra leaves 0.
   */
  private double checkin_latitude;
  private double checkin_longitude;
  /**
   * Inside the TimerTask and Runnable classes, this names the anonymous object, so the timers use
   * this field to reach runOnUiThread.
   */
  private LocationPickerActivity context;
  private KeyboardListener keyboardListener;
  /**
   * The layout whose top margin is changed by onWindowFocusChanged and by the keyboard callbacks.
   */
  private LinearLayout main;
  private int mainHeight;
  /**
   * Latest search text, or null when the field was empty. Both submit paths write it before
   * calling detectLocation.
   */
  private String query = null;
  
  public LocationPickerActivity() {
    super();
    type = CheckinActivity.Type.CHECKIN;
    checkin_latitude = 0;
    checkin_longitude = 0;
    // Used as a negative top margin, run through BaseActivity.spToPixels, whenever the keyboard is
    // not showing.
    mainHeight = 270;
    context = this;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // The KeyboardListener is built from the locationpicker layout and set as the content view, so
    // findViewById below finds views inside it. Keyboard callbacks are added to it in onResume.
    keyboardListener = new KeyboardListener(this, null, R.layout.locationpicker);
    setContentView(keyboardListener);
    main = (LinearLayout) findViewById(R.id.main);

    // extract arguments
    Intent intent = getIntent();
    // The type arrives as an enum ordinal. If the extra is missing, the default is CHECKIN's
    // ordinal.
    int typeOrdinal = intent.getIntExtra("checkinType", CheckinActivity.Type.CHECKIN.ordinal());
    checkin_latitude = intent.getDoubleExtra("checkinLatitude", 0);
    checkin_longitude = intent.getDoubleExtra("checkinLongitude", 0);

    // check type
    if (typeOrdinal >= 0 && typeOrdinal < CheckinActivity.Type.values().length) {
      // An out-of-range ordinal such as -1 or values().length is ignored, so type keeps the
      // CHECKIN set in the constructor.
      type = CheckinActivity.Type.values()[typeOrdinal];
    }

  }
  
  /**
   * Runs whenever the window gains or loses focus and resets main to the keyboard-hidden offset:
   * minus mainHeight sp, converted to pixels.
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
	super.onWindowFocusChanged(hasFocus);
	LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	main_params.setMargins(0, 0 - BaseActivity.spToPixels(this.mainHeight), 0, 0);
	this.main.setLayoutParams(main_params);
  }

  @Override
  public void onResume() {
    super.onResume();

    // With the mapType preference at 1 (also the default when unset), the map shows satellite
    // view; any other value turns it off.
    map.setSatellite((preferences.getInt("mapType", 1) == 1));
    
    // When the keyboard shows, main's top margin becomes minus the map's height, so main is drawn
    // over the map area. When the keyboard hides, the offset goes back to mainHeight.
    keyboardListener.addKeyboardStateChangedListener(new KeyboardListener.IKeyboardChanged() {
      @Override
      public void onKeyboardShown() {
    	
    	// The layout change runs after 10 ms on a Timer thread. It is then posted to the UI thread
    	// with runOnUiThread, because views may only be changed on that thread.
    	new Timer().schedule(new TimerTask() {
    		@Override
    		public void run() {
    			context.runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    					// map.getHeight() is read when the task runs, so the offset uses the map's
    					// laid-out height at that moment.
    					main_params.setMargins(0, 0 - map.getHeight(), 0, 0);
    					main.setLayoutParams(main_params);
    				}
    			});
    		}
    	}, 10);
    }

      @Override
      public void onKeyboardHidden() {
    	  
      	new Timer().schedule(new TimerTask() {
    		@Override
    		public void run() {
    			context.runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    					// Same offset as onWindowFocusChanged applies.
    					main_params.setMargins(0, 0 - BaseActivity.spToPixels(mainHeight), 0, 0);
    					main.setLayoutParams(main_params);
    				}
    			});
    		}
    	}, 10);
    	  
      }
    });

    // initUI needs the views inflated in onCreate. detectLocation(null) then lists nearby places
    // with no text filter.
    initUI();
    detectLocation(null);
  }

  /**
   * Setup the basic user interface elements, e.g. button listeners
   */
  private void initUI() {

    // register listeners
    final CheckinCommentEditText field_search = (CheckinCommentEditText) findViewById(R.id.field_search);
    // The Go button and the keyboard's Done action follow the same steps: store the query, hide
    // the keyboard, search, then clear focus.
    final Button btn_go = (Button) findViewById(R.id.btn_go);
    btn_go.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // submit user's search
    	if (field_search.getText().toString().equals("")) {
    		// Empty text becomes null, so detectLocation skips the loading indicator and the
    		// search lists nearby places instead of matching text.
    		query = null;
    	} else {
    		query = field_search.getText().toString();
    	}
    	InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
    	mgr.hideSoftInputFromWindow(field_search.getWindowToken(), 0);
        // The instance field query is passed, so the search uses the text just read.
        detectLocation(query);
        field_search.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(field_search.getWindowToken(), 0);
      }
    });

    // register listener for search keypad "Done" option
    field_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any action other than Done returns false, so the field handles it as usual.
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          if (v.getText().toString().equals("")) {
    		  query = null;
    	  } else {
    		  query = v.getText().toString();
    	  }
          InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
          mgr.hideSoftInputFromWindow(field_search.getWindowToken(), 0);
    	  detectLocation(query);
          field_search.clearFocus();
          InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(field_search.getWindowToken(), 0);
          // Returning true marks Done as consumed.
          handled = true;
        }
        return handled;
      }
    });

  }

  /**
   * Set the map location to the check-in coordinate and perform a search of that area
   * to determine a list of possible places.
   * 
   * @param query  Search text, or null to list nearby places
   */
  private void detectLocation(String query) {

	// The loading indicator is shown only for text searches. hideLoading runs when the search
	// ends, with or without results.
	if (query != null) showLoading();
	  
    // position map
    final MapController map_controller = map.getController();
    // Degrees are scaled to microdegrees and cut to int, as GeoPoint requires; for example,
    // 52.520008 becomes 52520008.
    final GeoPoint map_center = new GeoPoint((int) (checkin_latitude  * 1E6), (int) (checkin_longitude * 1E6));
    // The map centers 2400 microdegrees (0.0024 degrees) south of the marker, so the marker shows
    // above the middle of the view.
    final GeoPoint map_center_off = new GeoPoint(map_center.getLatitudeE6() - 2400, map_center.getLongitudeE6());

    // overlays
    final MapOverlay overlay = new MapOverlay(this, map, true);
    Drawable marker = overlay.getMarker(R.drawable.map_user);
    overlay.addOverlayItem(new MapOverlayMarker(map_center, "title", "", marker, null,
        this, null, null));
    overlay.populateNow();

    // zoom
    map_controller.animateTo(map_center_off);
    // Zoom is fixed at 17 whatever the query.
    map_controller.setZoom(17);
    map.getOverlays().add(overlay);
    
    // list places
    loadPlaces(checkin_latitude, checkin_longitude, query);

  }
  
  /**
   * Perform an asynchronous search and update the results.
   * @param latitude   Center of search
   * @param longitude  Center of search
   * @param query      Search text, or null to list nearby places
   */
  private void loadPlaces(double latitude, double longitude, final String query) {
    // Inside the listeners, this names the listener, so the row click Intent uses this field
    // instead.
    final LocationPickerActivity activity = this;
    // The place network is chosen by ordinal from the placeNetwork preference, default 0. The
    // builder sets the center and the optional query; execute then runs the search, which ends in
    // didFindPlaces or failedToFindPlaces.
    new PlaceSearch()
    .network(PlaceSearch.PlaceSearchNetwork.values()[preferences.getInt("placeNetwork", 0)])
    .latitude(latitude)
    .longitude(longitude)
    .query(query)
    .listener(new PlaceSearch.PlaceSearchListener() {
      
      @Override
      public void didFindPlaces(JsonArray places) {
        // retrieve resources
        LayoutInflater inflater = getLayoutInflater();
        Iterator<JsonElement> places_iterator = places.iterator();
        TableLayout table = (TableLayout) findViewById(R.id.results_table);
        LinearLayout location_load = (LinearLayout) findViewById(R.id.location_load);
        ScrollView location_scroll = (ScrollView) findViewById(R.id.location_scroll);
        LinearLayout noresults = (LinearLayout) findViewById(R.id.noresults);
        TextView noresults_label = (TextView) findViewById(R.id.noresults_label);
        
        // add place entries
        if (places.size() == 0) {
      	  // With no results, the loader is hidden and the no-results panel is shown. Its message
      	  // depends on whether a text query was used.
      	  location_load.setVisibility(View.GONE);
      	  noresults.setVisibility(View.VISIBLE);
      	  if (query == null) {
      		  noresults_label.setText("Unable to find any nearby places");
      	  } else {
      		  noresults_label.setText("Your place search returned no results");
      	  }
        } else {
      	  // Hides a no-results panel left by an earlier empty search.
      	  noresults.setVisibility(View.GONE);
        }
        
        // Removes the rows of any earlier search before the new ones are added.
        table.removeAllViews();
        while (places_iterator.hasNext()) {
          JsonObject place = places_iterator.next().getAsJsonObject();
          // The row is inflated against the table for layout params but not attached; addView
          // attaches it below.
          TableRow row = (TableRow) inflater.inflate(R.layout.locationpicker_row, table, false);
          TextView label_name = (TextView) row.findViewById(R.id.label_name);
          TextView label_address = (TextView) row.findViewById(R.id.label_address);
          // If name is missing or JSON null, the label keeps its layout text.
          if (place.get("name") != null && !place.get("name").isJsonNull())
            label_name.setText(place.get("name").getAsString());
          if (place.get("location") != null && !place.get("location").isJsonNull()) {
            JsonObject location = place.get("location").getAsJsonObject();
            // The address line is address, or else street, followed by ", city". For example,
            // address "Main St 1" and city "Berlin" give "Main St 1, Berlin"; city alone gives
            // "Berlin", because the separator stays empty.
            String location_display = "";
            String seperator = "";
            if (location.get("address") != null && !location.get("address").isJsonNull()) {
        		location_display += location.get("address").getAsString();
        		seperator = ", ";
        	} else if (location.get("street") != null && !location.get("street").isJsonNull()) {
            	location_display += location.get("street").getAsString();
            	seperator = ", ";
            }
            if (location.get("city") != null && !location.get("city").isJsonNull()) {
            	location_display += (seperator + location.get("city").getAsString());
            }
            label_address.setText(location_display);
          }
          // The place JSON is stored as the tag, so the shared click code reads the tapped row's
          // own place.
          row.setTag(place);
          row.setOnClickListener(new View.OnClickListener() {
        	  	
                @Override
                public void onClick(View v) {
                  Log.d("xd", "row onclick");
                  JsonObject place = (JsonObject) v.getTag();
                  final Intent checkin_intent = new Intent(activity, CheckinActivity.class);
                  // Fields left unset stay null or 0 in the extras. The street uses the same
                  // address-then-street fallback as the row label.
                  String name = null, street = null, city = null;
                  double latitude = 0;
                  double longitude = 0;
                  if (place.get("name") != null && !place.get("name").isJsonNull())
                	  name = place.get("name").getAsString();
                  if (place.get("location") != null && !place.get("location").isJsonNull()) {
                	  
                	  JsonObject location = place.get("location").getAsJsonObject();
                      if (location.get("address") != null && !location.get("address").isJsonNull()) {
                  		street = location.get("address").getAsString();
                  	  } else if (location.get("street") != null && !location.get("street").isJsonNull()) {
                      	street = location.get("street").getAsString();
                      }
                      if (location.get("city") != null && !location.get("city").isJsonNull()) {
                      	city = location.get("city").getAsString();
                      }
                      
                      // try a latitude/longitude key combination
                      if (location.get("lat") != null && !location.get("lat").isJsonNull()) {
                    	  // Coordinates are accepted under lat or latitude and under lng or
                    	  // longitude. The first key present wins, and a missing value stays 0.
                    	  latitude = location.get("lat").getAsDouble();
                      } else if (location.get("latitude") != null && !location.get("latitude").isJsonNull()) {
	                	  latitude = location.get("latitude").getAsDouble();
                      }
                      
                      if (location.get("lng") != null && !location.get("lng").isJsonNull()) {
                	  	longitude = location.get("lng").getAsDouble();
                      } else if (location.get("longitude") != null && !location.get("longitude").isJsonNull()) {
                    	longitude = location.get("longitude").getAsDouble();
                      }
                      
                  }
                  
                  // The type is sent as an ordinal, matching how onCreate reads it.
                  checkin_intent.putExtra("checkinType", type.ordinal());
                  checkin_intent.putExtra("place_name", name);
                  checkin_intent.putExtra("place_street", street);
                  checkin_intent.putExtra("place_city", city);
                  checkin_intent.putExtra("place_latitude", latitude);
                  checkin_intent.putExtra("place_longitude", longitude);
                  checkin_intent.putExtra("place_id", place.get("id").getAsString());
                  // Starts CheckinActivity for a result with request code 0.
                  startActivityForResult(checkin_intent, 0);
                  
                }
              });
          table.addView(row);
        }
        
        // finish
        location_load.setVisibility(View.GONE);
        location_scroll.setVisibility(View.VISIBLE);
        // Pairs with showLoading in detectLocation, which runs only for text queries.
        hideLoading();
        
      } // end didFindPlaces(final JsonArray places)

      @Override
      public void failedToFindPlaces() {
        // On failure, the loader is hidden and the nearby-search message is shown, even for a text
        // query. The results list is not made visible.
        LinearLayout location_load = (LinearLayout) findViewById(R.id.location_load);
        LinearLayout noresults = (LinearLayout) findViewById(R.id.noresults);
        TextView noresults_label = (TextView) findViewById(R.id.noresults_label);
        location_load.setVisibility(View.GONE);
        noresults.setVisibility(View.VISIBLE);
        noresults_label.setText("Unable to find any nearby places");
        hideLoading();
      }

    }).execute();
  }



}
