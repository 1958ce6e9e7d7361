/*
 * Base class for the app's screens, keeping shared state in static fields that each screen points
 * back at itself in onResume and onActivityResult. Results travel down the stack through finish().
 * Result 4982 and the logoutProcess extra move down until they reach the login screen, which
 * clears local data. onResume also stops the background AutoCheckinService while a signed-in user
 * with auto check-in has a screen open.
 */
package com.lanvevel.tellenia.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.facebook.android.Facebook;
import com.fentazo.android.loc8rengine.Loc8rLocation;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tellenia.android.snapp.R;
import com.lanvevel.tellenia.AutoCheckinService;
import com.lanvevel.tellenia.activities.invite.InviteActivity;
import com.lanvevel.tellenia.activities.map.MyMap;
import com.lanvevel.tellenia.activities.settings.SettingsActivity;
import com.lanvevel.tellenia.lib.Auth;
import com.lanvevel.tellenia.lib.DB;
import com.lanvevel.tellenia.lib.DrawableManager;
import com.lanvevel.tellenia.lib.LocationManager;
import com.lanvevel.tellenia.lib.ServerRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * The map-less twin of BaseMapActivity, and the holder of the state the screens share.
 * LoginActivity is the bottom of the stack: results that other screens pass down stop there.
 */
public class BaseActivity extends Activity {
	private static final String FACEBOOK_APP_ID = "FACEBOOK_APP_ID";

	/**
	 * These fields are shared by the screens and the service without locking. current and db
	 * belong to whichever screen resumed or got a result last, and AutoCheckinService sets db and
	 * current_service as well.
	 */
	public static Activity current;
	public static Service current_service;
	public static DB db;
	public static Loc8rLocation latestLocation;
	public static Messenger autocheckinMessenger;
	public static Facebook facebook;
	public static JsonObject profile;
	public static LocationManager location_manager_store;
	/** Place ids enabled for auto check-in; null until synced. */
	public static List<String> autocheckins;
	public static DrawableManager drawableManager = new DrawableManager();

	/** Stored as the "mapType" preference by ordinal; 1 turns satellite on. */
	public enum MapType { Map, Satellite }

	public SharedPreferences preferences;
	public boolean loggingOut = false;
	private ProgressDialog dialog;

	public static DrawableManager drawableManager() {
		return drawableManager;
	}

	/**
	 * Uses the system-wide scaled density, so the user's font scale counts; e.g. 14 sp at 1.5
	 * rounds to 21 pixels.
	 */
	public static int spToPixels(int units) {
		return Math.round(units * Resources.getSystem().getDisplayMetrics().scaledDensity);
	}

	public static void initFacebook() {
		if (facebook == null) facebook = new Facebook(FACEBOOK_APP_ID);
	}

	public static void loadProfile() {
		profile = db.getProfile();
	}

	public static void syncAutocheckins() {
		// Replaces the whole list only on success, so an error or failure keeps the previous list,
		// which is null if no sync has ever succeeded.
		new ServerRequest().path("user/autocheckins.json").method(ServerRequest.Method.GET).listener(new ServerRequest.ServerRequestListener() {
			public void serverRequestDidReceiveResponse(ServerRequest request, JsonElement response) {
				List<String> places = new ArrayList<String>();
				for (JsonElement autocheckin : response.getAsJsonArray()) {
					// Keeps only entries whose enabled field is the string "1"; e.g.
					// [{placeid:"7",enabled:"1"},{placeid:"8",enabled:"0"}] gives ["7"].
					if (autocheckin.getAsJsonObject().get("enabled").getAsString().equals("1")) {
						places.add(autocheckin.getAsJsonObject().get("placeid").getAsString());
					}
				}
				autocheckins = places;
			}
			public void serverRequestDidReceiveError(ServerRequest request, int response_code, JsonElement response) {}
			public void serverRequestDidFail() {}
		}).execute();
	}

	public static void menu(Activity a, Menu menu) {
		a.getMenuInflater().inflate(R.menu.menu, menu);
	}

	public MyMap setupMap(Activity a) {
		return (MyMap) a.findViewById(R.id.mapview);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		//Getting current location if passed
		double _currentLatitude = getIntent().getDoubleExtra("currentLatitude", 0);
		double _currentLongitude = getIntent().getDoubleExtra("currentLongitude", 0);
		// Missing extras default to 0, so a coordinate of exactly 0 counts as absent and
		// latestLocation keeps its previous value.
		if (!(_currentLatitude == 0 || _currentLongitude == 0)) {
			latestLocation = new Loc8rLocation();
			latestLocation.setLatitude(_currentLatitude);
			latestLocation.setLongitude(_currentLongitude);
		}
	}

	public void onResume() {
		super.onResume();

		LocationManager tmp_location = new LocationManager();
		tmp_location.context = this;
		tmp_location.checkRequirements();

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		//Stopping service as we are now logged in
		if (!loggingOut && preferences.contains("apiToken") && preferences.getString("enableAutoCheckinStr", "no").equals("yes")) {
			ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			// Scans the running services by class name and stops AutoCheckinService if it is
			// found. The scan is skipped while loggingOut is set.
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if ("com.lanvevel.tellenia.AutoCheckinService".equals(service.service.getClassName())) {
					stopService(new Intent(this, AutoCheckinService.class));
				}
			}
		}

		// A new DB bound to this screen is made on every resume, before loadProfile reads from it.
		db = new DB(this);
		current = this;
		loadProfile();

		if (getIntent().hasExtra("autocheckinMessenger")) {
			autocheckinMessenger = (Messenger) getIntent().getParcelableExtra("autocheckinMessenger");
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// bottom is true only for LoginActivity itself and not its subclasses, because getClass is
		// compared exactly.
		boolean bottom = this.getClass().equals(LoginActivity.class);

		// A screen above the login screen passes result 4982 one level further down by finishing
		// with the same code; the login screen ends the chain by logging out.
		if (resultCode == 4982 && !bottom) {
			this.setResult(4982);
			this.finish();
		} else if (resultCode == 4982) {
			logout();
		}

		//Logout!
		if (data != null && data.getBooleanExtra("logoutProcess", false)) {
			// loggingOut makes the next onResume leave the auto check-in service alone; the login
			// screen's logout resets it.
			loggingOut = true;
			logout(data.getBooleanExtra("skipApiLogout", false));
		}

		//Back to the map after a check-in
		if (data != null && data.getBooleanExtra("backToMapProcess", false) && !bottom) {
			Intent map_intent = new Intent();
			if (data.getStringExtra("newLastPlaceId") != null) {
				map_intent.putExtra("newLastPlaceId", data.getStringExtra("newLastPlaceId"));
			}
			map_intent.putExtra("backToMapProcess", true);
			this.setResult(RESULT_OK, map_intent);
			this.finish();
		}

		//Redirecting Facebook back to the application
		if (data != null && facebook != null)
			facebook.authorizeCallback(requestCode, resultCode, data);

		//Re-linking data on return to the activity
		db = new DB(this);
		current = this;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu(this, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// Clears LocationManager.gpsNotificationDisplayed, then starts the 4982 chain down to the
		// login screen.
		case R.id.logout:
			LocationManager.gpsNotificationDisplayed = false;
			this.setResult(4982);
			this.finish();

			return true;

		// The invite and settings screens get the last known location as extras, which their
		// onCreate reads back into latestLocation; settings also gets the messenger.
		case R.id.find_friends:
			Intent invite_intent = new Intent(this, InviteActivity.class);
			if (latestLocation != null) {
				invite_intent.putExtra("currentLatitude", latestLocation.getLatitude());
				invite_intent.putExtra("currentLongitude", latestLocation.getLongitude());
			}
			// Both screens use request code 0, because onActivityResult acts on result codes and
			// extras; the request code is only passed on to Facebook.
			startActivityForResult(invite_intent, 0);

			return true;

		case R.id.settings:
			Intent settings_intent = new Intent(this, SettingsActivity.class);
			if (latestLocation != null) {
				settings_intent.putExtra("currentLatitude", latestLocation.getLatitude());
				settings_intent.putExtra("currentLongitude", latestLocation.getLongitude());
			}
			if (autocheckinMessenger != null) {
				settings_intent.putExtra("autocheckinMessenger", autocheckinMessenger);
			}
			startActivityForResult(settings_intent, 0);

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void showLoading() {
		showLoading("Loading...");
	}

	protected void showLoading(String message) {
		// Allows at most one dialog per screen, and none while this screen is finishing or before
		// any screen has resumed.
		if (current != null && dialog == null && !isFinishing()) {
			dialog = new ProgressDialog(this);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			dialog.setMessage(message);
			dialog.show();
		}
	}

	protected void hideLoading() {
		if (dialog != null) {
			// Any exception from cancel is ignored so that dialog is still cleared and a later
			// showLoading can open a new one.
			try {
				dialog.cancel();
			} catch (java.lang.Exception e) {
			}
			dialog = null;
		}
	}

	/** Absent or null keys are stored as "", as DB.getProfile gives them back when there is no row. */
	public void setProfile(JsonObject _profile) {
		profile = _profile;
		db.storeProfile(profileValue(_profile, "profile_photo_url"), profileValue(_profile, "firstname"), profileValue(_profile, "lastname"));
	}

	private static String profileValue(JsonObject o, String key) {
		// A missing key or a JSON null gives ""; e.g. {"firstname":null} stores firstname as
		// empty.
		return (o.get(key) != null && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "");
	}

	public void logout() {
		logout(false);
	}

	/**
	 * Above the login screen the request goes down the stack to MapActivity, which logs out. On the
	 * login screen itself (nothing below it) the local logout is done here and the screen stays.
	 */
	public void logout(boolean skipApiLogout) {
		// Uses the same exact-class test as onActivityResult: every other screen finishes with a
		// logoutProcess result for the screen below it.
		if (!this.getClass().equals(LoginActivity.class)) {
			Intent map_intent = new Intent();
			map_intent.putExtra("logoutProcess", true);
			map_intent.putExtra("skipApiLogout", skipApiLogout);
			this.setResult(RESULT_OK, map_intent);
			this.finish();
		} else {
			// Local logout removes the four stored networks, logs out through Auth (passing on
			// whether to skip the API call) and stops the background service.
			db.deleteNetwork("facebook");
			db.deleteNetwork("twitter");
			db.deleteNetwork("foursquare");
			db.deleteNetwork("friendswhere");
			Auth.instance().logout(skipApiLogout);
			stopService(new Intent(this, AutoCheckinService.class));
			loggingOut = false;
		}
	}
}
