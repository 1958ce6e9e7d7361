/*
 * Shows one place on a map with its address, totals and recent check-ins, and offers a button that
 * starts a check-in there. The place id and network arrive as intent extras in onCreate. Each
 * onResume calls loadInfo, which first fetches place statistics from the server and then loads the
 * place record through Place. initUI fills the views only after both have arrived. Place records
 * come in two shapes: one nests the data in a "venue" object with lat/lng keys, the other keeps it
 * at top level with latitude/longitude keys, and initUI branches on which is present.
 */
package com.lanvevel.tellenia.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tellenia.android.snapp.R;
import com.lanvevel.tellenia.TelleNia;
import com.lanvevel.tellenia.activities.checkin.CheckinActivity;
import com.lanvevel.tellenia.activities.map.MapOverlay;
import com.lanvevel.tellenia.activities.map.MapOverlayMarker;
import com.lanvevel.tellenia.lib.DrawableManager;
import com.lanvevel.tellenia.lib.Place;
import com.lanvevel.tellenia.lib.ServerRequest;

import java.util.ArrayList;
import java.util.Iterator;

public class LocationActivity extends BaseMapActivity {
	/**
	 * Holds the activity for anonymous listeners and dialog builders, where a bare this would
	 * refer to the listener object.
	 */
	final LocationActivity context = this;
	/**
	 * Set once from the launching intent in onCreate, then reused by every onResume, so the same
	 * place is reloaded each time.
	 */
	private String placeId;
	private String placeNetwork;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location);
    
        placeId = getIntent().getStringExtra("place_id");
        placeNetwork = getIntent().getStringExtra("place_network");
    }

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume rather than once in onCreate, so totals and recent check-ins are
		// fetched again whenever the user returns, for instance from a check-in started by this
		// screen.
		loadInfo(placeId, placeNetwork);
	}

	// load place info from server
	private void loadInfo(final String place_id, final String place_network) {
		// The indicator stays up until the end of initUI; the error paths below instead close the
		// screen from their dialog.
		showLoading();

		// The two loads run in sequence: the Place lookup starts only inside this request's
		// success callback, and both results are then handed to initUI together.
		new ServerRequest()
			.path("place/" + place_id + "/info.json")
			.method(ServerRequest.Method.GET)
			.listener(new ServerRequest.ServerRequestListener() {
				@Override
				public void serverRequestDidReceiveResponse(ServerRequest request, final JsonElement response) {
					// Only the exact string "Facebook" picks index 1 of PlaceNetwork.values(); any
					// other value picks index 0, so this depends on the declaration order of that
					// enum.
					new Place()
						.network(Place.PlaceNetwork.values()[(place_network.equals("Facebook") ? 1 : 0)])
						.id(place_id)
						.listener(new Place.PlaceListener() {
							@Override
							public void didLoadPlace(JsonObject place_db) {
								// response carries the server statistics (totals and
								// recent_checkins) and place_db the place record itself.
								initUI(response.getAsJsonObject(), place_db);
							}
						})
						.execute();
				}

				@Override
				public void serverRequestDidReceiveError(ServerRequest request, int http_response, JsonElement response) {
					// The only button closes this screen, since nothing has been loaded to show.
					new AlertDialog.Builder(context).setTitle("Location Info").setMessage("The request for the location info failed. Please try again.").setNegativeButton("Back", new AlertDialog.OnClickListener() {
			            public void onClick(DialogInterface arg0, int arg1) {
			                context.finish();
			            }
					}).show();
				}

				@Override
				public void serverRequestDidFail() {
					// Same dialog as for an error status, here for a request that failed outright.
					new AlertDialog.Builder(context).setTitle("Location Info").setMessage("The request for the location info failed. Please try again.").setNegativeButton("Back", new AlertDialog.OnClickListener() {
			            public void onClick(DialogInterface arg0, int arg1) {
			                context.finish();
			            }
					}).show();
				}
			})
			.execute();
	}
	
	/**
	 * Keys read without a null check here (location, name, id, lat/lng or latitude/longitude,
	 * total_people, total_checkins, recent_checkins) must be present in the JSON, or the getAs
	 * calls throw.
	 */
	private void initUI(final JsonObject info, final JsonObject place_db) {
		final LocationActivity activity = this;
		
		TextView lbl_placename = (TextView) findViewById(R.id.lbl_placename);
		TextView lbl_placeaddress = (TextView) findViewById(R.id.lbl_placeaddress);
		Button btn_checkin = (Button) findViewById(R.id.btn_checkin);
		TextView lbl_total_people = (TextView) findViewById(R.id.lbl_total_people);
		TextView lbl_total_checkins = (TextView) findViewById(R.id.lbl_total_checkins);

		// A venue object marks the nested record shape; without it the place record itself holds
		// name, id and location.
		final JsonObject venue = (place_db.get("venue") != null ? place_db.get("venue").getAsJsonObject() : null);
		final JsonObject location = (venue != null ? venue.get("location").getAsJsonObject() : place_db.get("location").getAsJsonObject());
		 
		// init map and map overlay
		MapController map_controller = map.getController();
		// GeoPoint takes microdegrees, so degrees are scaled by one million and truncated: a
		// latitude of 52.520008 becomes 52520008.
		GeoPoint map_center = (venue == null ? new GeoPoint((int) (location.get("latitude").getAsDouble() * 1000000), (int) (location.get("longitude").getAsDouble() * 1000000)) : new GeoPoint((int) (location.get("lat").getAsDouble() * 1000000), (int) (location.get("lng").getAsDouble() * 1000000)));
		MapOverlay overlay = new MapOverlay(this, this.map, true);
		Drawable marker = overlay.getMarker(R.drawable.map_user);
		// The marker carries the place id from whichever record shape is present.
		MapOverlayMarker mapitem = new MapOverlayMarker(map_center, "title", (venue == null ? place_db.get("id").getAsString() : venue.get("id").getAsString()), marker, null, this, null, null);
		overlay.addOverlayItem(mapitem);
		overlay.populateNow();
		map_controller.animateTo(map_center);
		map_controller.setZoom(18);
		map.getOverlays().add(overlay);

		String address_string = "";
		String address_sep = "";
		ArrayList<String> address = new ArrayList<String>();
		// Parts are collected in the order street, cross street, city, postal code; address wins
		// over street and postalCode over postcode, so each pair adds at most one part, and
		// missing or JSON-null keys are skipped.
		if (location.get("address") != null && !location.get("address").isJsonNull()) {
			address.add(location.get("address").getAsString());
		} else if (location.get("street") != null && !location.get("street").isJsonNull()) {
			address.add(location.get("street").getAsString());
		}
		if (location.get("crossStreet") != null && !location.get("crossStreet").isJsonNull()) {
			address.add(location.get("crossStreet").getAsString());
		}
		if (location.get("city") != null && !location.get("city").isJsonNull()) {
			address.add(location.get("city").getAsString());
		}
		if (location.get("postalCode") != null && !location.get("postalCode").isJsonNull()) {
			address.add(location.get("postalCode").getAsString());
		} else if (location.get("postcode") != null && !location.get("postcode").isJsonNull()) {
			address.add(location.get("postcode").getAsString());
		}
		
		// The separator is set only after the first part, so the parts "1 Main St" and
		// "Springfield" give "1 Main St, Springfield", and no parts give an empty string.
		for (Iterator<String> address_iterator = address.iterator(); address_iterator.hasNext(); ) {
			address_string += address_sep + address_iterator.next();
			address_sep = ", ";
		}
		
		lbl_placename.setText(venue == null ? place_db.get("name").getAsString() : venue.get("name").getAsString());
		lbl_placeaddress.setText(address_string);
		
		// set checkin handler
		btn_checkin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// setup activity intent
				Intent checkin_intent = new Intent(activity, CheckinActivity.class);
				// Unlike the marker code above, this falls back to the top-level id when the venue
				// has no id.
				String placeid = (venue != null && venue.get("id") != null ? venue.get("id").getAsString() : place_db.get("id").getAsString());
				String name = null;
				String street = null;
				String city = null;
				// Coordinates stay 0 when neither key is present and are passed on as 0.
				double latitude = 0, longitude = 0;
				
				if (venue != null && venue.get("name") != null && !venue.get("name").isJsonNull()) {
					name = venue.get("name").getAsString();
				} else if (place_db.get("name") != null && !place_db.get("name").isJsonNull()) {
					name = place_db.get("name").getAsString();
				}
				if (location.get("address") != null && !location.get("address").isJsonNull()) {
					street = location.get("address").getAsString();
				} else if (location.get("street") != null && !location.get("street").isJsonNull()) {
					street = location.get("street").getAsString();
				}
				if (location.get("city") != null && !location.get("city").isJsonNull()) {
					city = location.get("city").getAsString();
				}
				// lat/lng are tried first, then latitude/longitude, so either record shape works
				// without checking venue.
				if (location.get("lat") != null && !location.get("lat").isJsonNull()) {
					latitude = location.get("lat").getAsDouble();
				} else if (location.get("latitude") != null && !location.get("latitude").isJsonNull()) {
					latitude = location.get("latitude").getAsDouble();
				}
				if (location.get("lng") != null && !location.get("lng").isJsonNull()) {
					longitude = location.get("lng").getAsDouble();
				} else if (location.get("longitude") != null && !location.get("longitude").isJsonNull()) {
					longitude = location.get("longitude").getAsDouble();
				}
				
				// Name, street and city go out as null extras when their keys are missing.
				checkin_intent.putExtra("place_name", name);
				checkin_intent.putExtra("place_street", street);
				checkin_intent.putExtra("place_city", city);
				checkin_intent.putExtra("place_latitude", latitude);
				checkin_intent.putExtra("place_longitude", longitude);
				checkin_intent.putExtra("place_id", placeid);
				
				// When the check-in screen returns, onResume reloads this screen.
				startActivityForResult(checkin_intent, 0);
			}
		});

		// Totals are shown as the server's raw strings.
		lbl_total_people.setText(info.get("total_people").getAsString());
		lbl_total_checkins.setText(info.get("total_checkins").getAsString());
		
		Iterator<JsonElement> recent_checkin_iterator = info.get("recent_checkins").getAsJsonArray().iterator();
		TableLayout table = (TableLayout)findViewById(R.id.checkin_table);

		LayoutInflater inflater = getLayoutInflater();

		// Removes rows left from the previous load, since initUI runs again on every resume.
		table.removeAllViews();
		
		while (recent_checkin_iterator.hasNext()) {
			Log.d("xd", "CHECKIN");
			JsonObject recent_checkin = recent_checkin_iterator.next().getAsJsonObject();
			JsonObject user = null;
			JsonObject profile = null;
			// user and profile are optional; a check-in without them shows an empty first name.
			if (recent_checkin.get("user") != null && !recent_checkin.get("user").isJsonNull()) {
				user = recent_checkin.get("user").getAsJsonObject();
			}
			if (user != null && user.get("profile") != null && !user.get("profile").isJsonNull()) {
				profile = user.get("profile").getAsJsonObject();
			}
			
			// The table is passed for layout parameters but not attached to, so the row joins the
			// table only through addView at the end of the loop.
			TableRow row = (TableRow) inflater.inflate(R.layout.location_row, table, false);
			
			TextView lbl_name = (TextView)row.findViewById(R.id.lbl_firstname);
			TextView lbl_place = (TextView)row.findViewById(R.id.lbl_place);
			TextView lbl_comment = (TextView)row.findViewById(R.id.lbl_checkin_comment);
			TextView lbl_stamp = (TextView)row.findViewById(R.id.lbl_stamp);
			ImageView checkin_photo = (ImageView) row.findViewById(R.id.checkin_photo);
			
			String _firstname = "";
			String _place = "";
			String _comment = "";
			int stamp = 0;

			if (profile != null && profile.get("firstname") != null && !profile.get("firstname").isJsonNull()) {
				_firstname = profile.get("firstname").getAsString();
			}
			if (recent_checkin.get("name") != null && !recent_checkin.get("name").isJsonNull()) {
				_place = recent_checkin.get("name").getAsString();
			}
			if (recent_checkin.get("time") != null && !recent_checkin.get("time").isJsonNull()) {
				stamp = recent_checkin.get("time").getAsInt();
			}
			// The comment label is hidden when the value is missing, not a primitive, or an empty
			// string; otherwise it shows the text.
			if (recent_checkin.get("comment") != null && recent_checkin.get("comment").isJsonPrimitive()) {
				if (!recent_checkin.get("comment").getAsString().equals("")) {
					_comment = recent_checkin.get("comment").getAsString();
				} else {
					lbl_comment.setVisibility(TextView.GONE);
				}
			} else {
				lbl_comment.setVisibility(TextView.GONE);
			}
			
			lbl_name.setText(_firstname);
			lbl_place.setText(_place);
			lbl_comment.setText(_comment);
			
			// stamp stays 0 when the check-in has no time, and 0 is still passed to
			// TelleNia.timesince.
			lbl_stamp.setText(TelleNia.timesince(stamp));
			
			// Any non-null photos value shows a thumbnail; the check-in id is stored as the view
			// tag, so the click handler reads it back from the clicked view rather than from the
			// loop variables.
			if (recent_checkin.get("photos") != null && !recent_checkin.get("photos").isJsonNull()) {
				checkin_photo.setTag(recent_checkin.get("id").getAsString());
				DrawableManager checkin_photo_manager = new DrawableManager();
				// The thumbnail loads in the background into checkin_photo, with the stored
				// apiToken passed as a query parameter.
				checkin_photo_manager.fetchDrawableOnThread(ServerRequest.base_url() + "checkin/" + recent_checkin.get("id").getAsString() + "/photo.json?size=thumbnail&token=" + preferences.getString("apiToken", null), checkin_photo);
				checkin_photo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent photo_intent = new Intent(activity, PhotoViewActivity.class);
						photo_intent.putExtra("checkinid", (String) arg0.getTag());
						startActivityForResult(photo_intent, 0);
					}
				});
			} else {
				checkin_photo.setVisibility(ImageView.GONE);
			}
			
			table.addView(row);
		}
		
		// Reached only when every read above succeeded; the indicator shown by loadInfo is hidden
		// last.
		hideLoading();
	}
}
