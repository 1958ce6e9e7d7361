/*
 * Shared base for map screens. On create it can seed BaseActivity's static latest location from
 * intent extras. On every resume it checks location requirements, may stop the auto check-in
 * service, and points BaseActivity's static db, current activity and profile at this screen.
 * Logout and back-to-map requests travel as result intents: a screen that is not MapActivity
 * finishes with the flags set, and each BaseMapActivity parent repeats this in onActivityResult
 * until MapActivity does the real work. It also holds the options menu handlers and the one
 * progress dialog used by showLoading and hideLoading.
 */
package com.lanvevel.tellenia.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.fentazo.android.loc8rengine.Loc8rLocation;
import com.tellenia.android.snapp.R;
import com.lanvevel.tellenia.AutoCheckinService;
import com.lanvevel.tellenia.activities.invite.InviteActivity;
import com.lanvevel.tellenia.activities.map.MyMap;
import com.lanvevel.tellenia.activities.settings.SettingsActivity;
import com.lanvevel.tellenia.lib.Auth;
import com.lanvevel.tellenia.lib.AutoCheckin;
import com.lanvevel.tellenia.lib.DB;
import com.lanvevel.tellenia.lib.LocationManager;

public class BaseMapActivity extends com.google.android.maps.MapActivity {
	// This class handles some of the basic tasks involved with map-related activities

	public static Activity current;

	/**
	 * map and mapview always refer to the same MyMap, assigned together in setContentView, and
	 * stay null until a layout is set.
	 */
	protected MyMap map;
	protected MyMap mapview;
	public SharedPreferences preferences;
	public boolean loggingOut = false;
	/**
	 * Set when a back-to-map result arrives so the next onResume skips stopping the service;
	 * onResume clears it at its end.
	 */
	private boolean backtoMap = false;
	private boolean skipApiLogout = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Getting current location if passed
		double _currentLatitude = getIntent().getDoubleExtra("currentLatitude", 0);
		double _currentLongitude = getIntent().getDoubleExtra("currentLongitude", 0);
		// getDoubleExtra defaults to 0, so a zero in either coordinate counts as not passed, and
		// MapActivity itself never takes the passed location.
		if (!(_currentLatitude == 0 || _currentLongitude == 0)
				&& !this.getClass().equals(MapActivity.class)) {
			BaseActivity.latestLocation = new Loc8rLocation();
			BaseActivity.latestLocation.setLatitude(_currentLatitude);
			BaseActivity.latestLocation.setLongitude(_currentLongitude);
		}
	}

	public void setContentView(View view) {
		super.setContentView(view);
		// Overriding both setContentView forms builds the map right after any layout is set, so
		// subclasses must call setContentView before using map, as DirectionsActivity does in
		// onCreate.
		map = mapview = new BaseActivity().setupMap(this);
	}

	public void setContentView(int id) {
		super.setContentView(id);
		map = mapview = new BaseActivity().setupMap(this);
	}

	public void onResume() {
		super.onResume();

		LocationManager tmp_location = new LocationManager();
		tmp_location.context = this;
		tmp_location.checkRequirements();

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		//Stopping service as we are now logged in
		if (!loggingOut && !backtoMap && preferences.contains("apiToken")) {
			if (preferences.getString("enableAutoCheckinStr", "no").equals("yes")) {
				ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				boolean running = false;
				for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
					if ("com.lanvevel.tellenia.AutoCheckinService".equals(service.service.getClassName())) {
						running = true;
					}
				}
				if (running) {
					stopService(new android.content.Intent(this, AutoCheckinService.class));
				}
			}
		}

		// A new DB and the current activity are set on every resume so BaseActivity's static
		// helpers work against the screen in front.
		BaseActivity.db = new DB(this);
		BaseActivity.current = this;
		BaseActivity.loadProfile();

		//Getting GPS handler if not on the map
		if (!this.getClass().equals(MapActivity.class)) {
			// Non-map screens replace the static messenger with the one from their launching
			// intent, which is null when the extra is absent.
			BaseActivity.autocheckinMessenger = (Messenger) this.getIntent().getParcelableExtra("autocheckinMessenger");
		}
		// Cleared here so only the one resume after a back-to-map result is skipped.
		backtoMap = false;

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A child returning 4982 makes this activity return 4982 and finish as well, so a chain of
		// screens closes one after another; the logout menu item starts such a chain.
		if (resultCode == 4982) {
			this.setResult(4982);
			this.finish();
		}

		//Logout!
		if (data != null && data.getBooleanExtra("logoutProcess", false)) {
			// Marks the logout so onResume does not touch the service, then calls logout again
			// here, which either passes it one screen further back or, on MapActivity, performs
			// it.
			loggingOut = true;
			skipApiLogout = data.getBooleanExtra("skipApiLogout", false);
			logout(skipApiLogout);
		}

		//Auto checkin from settings
		if (data != null && data.getBooleanExtra("backToMapProcess", false)) {
			// Non-map screens forward the flag and the optional place id to their own parent and
			// finish; MapActivity instead stores the place id in AutoCheckin.current_placeId.
			backtoMap = true;
			if (!this.getClass().equals(MapActivity.class)) {
				Intent map_intent = new Intent();
				if (data.getStringExtra("newLastPlaceId") != null) {
					map_intent.putExtra("newLastPlaceId", data.getStringExtra("newLastPlaceId"));
				}
				map_intent.putExtra("backToMapProcess", true);
				this.setResult(RESULT_OK, map_intent);
				this.finish();
			} else {
				if (data.getStringExtra("newLastPlaceId") != null) {
					AutoCheckin.current_placeId = data.getStringExtra("newLastPlaceId");
				}
			}
		}

		//Redirecting Facebook back to the application
		if (data != null && BaseActivity.facebook != null)
			BaseActivity.facebook.authorizeCallback(requestCode, resultCode, data);

		//Re-linking data on return to the activity
		BaseActivity.db = new DB(this);
		// Refreshed after any result so the static state points at this screen again.
		BaseActivity.current = this;

	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		BaseActivity.menu(this, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.logout:
			LocationManager.gpsNotificationDisplayed = false;
			// Returns 4982 rather than calling logout(); parents handle it in onActivityResult.
			this.setResult(4982);
			this.finish();

			return true;

		case R.id.find_friends:
			Intent invite_intent = new Intent(this, InviteActivity.class);
			if (BaseActivity.latestLocation != null) {
				invite_intent.putExtra("currentLatitude", BaseActivity.latestLocation.getLatitude());
				invite_intent.putExtra("currentLongitude", BaseActivity.latestLocation.getLongitude());
			}
			// Every child is started with request code 0; onActivityResult does not branch on it.
			startActivityForResult(invite_intent, 0);

			return true;

		case R.id.settings:
			Intent settings_intent = new Intent(this, SettingsActivity.class);
			if (BaseActivity.latestLocation != null) {
				settings_intent.putExtra("currentLatitude", BaseActivity.latestLocation.getLatitude());
				settings_intent.putExtra("currentLongitude", BaseActivity.latestLocation.getLongitude());
			}
			if (BaseActivity.autocheckinMessenger != null) {
				// The settings screen receives the same messenger this screen holds.
				settings_intent.putExtra("autocheckinMessenger", BaseActivity.autocheckinMessenger);
			}
			startActivityForResult(settings_intent, 0);

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private ProgressDialog dialog;

	protected void showLoading() {
		showLoading("Loading...");
	}

	protected void showLoading(String message) {
		// Only one dialog exists at a time: a call while one is shown is ignored, and nothing is
		// shown once finishing.
		if (BaseActivity.current != null && dialog == null && !isFinishing()) {
			dialog = new ProgressDialog(this);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			dialog.setMessage(message);
			dialog.show();
		}
	}
	protected void hideLoading() {
		if (dialog != null) {
			try {
				// Any exception from cancel is swallowed; the field is still cleared so a later
				// showLoading can create a new dialog.
				dialog.cancel();
			} catch (java.lang.Exception e) {
			}
			dialog = null;
		}
	}

	public void logout() {
		logout(false);
	}

	public void logout(boolean _skipApiLogout) {
		// Stored so the flag can be passed on in the result intent to the previous screen.
		skipApiLogout = _skipApiLogout;
		//Log out action when on other activity
		if (!this.getClass().equals(MapActivity.class)) {
			Intent map_intent = new Intent();
			map_intent.putExtra("logoutProcess", true);
			map_intent.putExtra("skipApiLogout", skipApiLogout);
			this.setResult(RESULT_OK, map_intent);
			this.finish();
		} else {
			//Log out action when on the map

			BaseActivity.db.deleteNetwork("facebook");
			// On MapActivity, the stored networks are deleted before Auth logout, which receives
			// the skip flag.
			BaseActivity.db.deleteNetwork("twitter");
			BaseActivity.db.deleteNetwork("foursquare");
			BaseActivity.db.deleteNetwork("friendswhere");
			Auth.instance().logout(skipApiLogout);

			if (this.getClass().equals(MapActivity.class)) {
				((MapActivity) this).close();
			}
			//Stopping service as we are now logged off
			stopService(new android.content.Intent(this, AutoCheckinService.class));

			Log.d("xd", "LOGGED OUT");
			// Ends with RESULT_OK and no extras.
			this.setResult(Activity.RESULT_OK);
			this.finish();
		}
	}

}
