/*
 * Background service that repeatedly runs AutoCheckin on a timer while auto check-in is enabled
 * and an API token is stored. It puts itself and a fresh DB into BaseActivity's static fields,
 * which screens overwrite on resume, and onDestroy tears down the timer and the location manager.
 */
package com.lanvevel.tellenia;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.lib.AutoCheckin;
import com.lanvevel.tellenia.lib.DB;
import com.lanvevel.tellenia.lib.LocationManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Auto check-in while no screen is up: runs an AutoCheckin pass every "autocheckinInterval" ms
 * while auto check-in is on and the user is signed in.
 */
public class AutoCheckinService extends Service {
	/**
	 * The service's own location manager, made and closed by AutoCheckin.
	 */
	public static LocationManager location_manager = null;

	private Timer autoCheckinTimer = null;

	private AutoCheckin autoCheckin = null;

	@Override
	public void onCreate() {
		super.onCreate();
		BaseActivity.current_service = this;
		BaseActivity.db = new DB(this);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Without both settings the service stops at once, leaving the timer and autoCheckin null,
		// which onDestroy checks for.
		if (!preferences.getString("enableAutoCheckinStr", "no").equals("yes") || !preferences.contains("apiToken")) {
			stopSelf();
			return;
		}

		autoCheckin = new AutoCheckin(this);
		autoCheckin.preInit();
		int interval = preferences.getInt("autocheckinInterval", 60000);
		autoCheckinTimer = new Timer();
		// Fixed-rate scheduling: the first pass runs one interval after start (60000 ms by
		// default), and every pass runs on the Timer's single background thread, not the main
		// thread.
		autoCheckinTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				autoCheckin.run();
			}
		}, interval, interval);
	}

	@Override
	public void onDestroy() {
		if (autoCheckinTimer != null)
			autoCheckinTimer.cancel();
		if (autoCheckin != null)
			autoCheckin.closeInternalLocationManager();
		BaseActivity.current_service = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
