/*
 * Wraps the fentazo location engine behind one process-wide manager: init creates and starts an
 * engine, registers this object for its error callbacks and makes it the running instance, and
 * close shuts the engine down and clears that slot again. locate hands one request to the engine
 * and passes the outcome to a LocationManagerListener. When there is no engine it reports failure
 * instead. Engine Wi-Fi and GPS errors lead to checkRequirements, which warns the user at most
 * once while the static flag stays set.
 */
package com.lanvevel.tellenia.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import com.fentazo.android.loc8rengine.ErrorHandlingCallback;
import com.fentazo.android.loc8rengine.Loc8rEngine;
import com.fentazo.android.loc8rengine.Loc8rLocation;
import com.fentazo.android.loc8rengine.Loc8rSettings;

/**
 * Locates the user through the fentazo engine (Wi-Fi, then GPS or network). Results arrive on the UI thread;
 * a failure never hands on a null location. Tells the user once when Wi-Fi or location is off.
 */
public class LocationManager implements ErrorHandlingCallback {
	public interface LocationManagerListener {
		public void didDetectLocation(Loc8rLocation location);
		public void failedToDetectLocation();
	}

	// true until the first fix
	public static boolean first = true;
	// the user has been told that Wi-Fi or location is off
	public static boolean gpsNotificationDisplayed = false;
	/**
	 * Set by init and cleared by close only while it still points at the closing manager, so
	 * closing an older manager never drops a newer running one.
	 */
	private static LocationManager running;

	public Context context;
	public Dialog wifidialog;
	private Loc8rEngine engine;

	/**
	 * The running manager (the last one initialised and not closed), else a new one.
	 */
	public static LocationManager instance() {
		// A manager made here has no engine until init is called; locate on it reports failure and
		// isRunning returns false.
		if (running == null) running = new LocationManager();
		return running;
	}

	/**
	 * Must run before locate. The engine is started before this manager becomes the running one,
	 * and engine errors come back through the handle methods below.
	 */
	public void init(Context context) {
		this.context = context;
		engine = new Loc8rEngine(context, new Loc8rSettings());
		engine.setErrorHandlingCallback(this);
		engine.start();
		running = this;
	}

	public boolean isRunning() {
		return engine != null && engine.isRunning();
	}

	public void close() {
		if (engine != null) engine.close();
		if (running == this) running = null;
	}

	public void locate(final LocationManagerListener listener) {
		// Without an engine the failure is posted to the main looper, so the listener hears of it
		// on the UI thread after locate has returned, never inside the call.
		if (engine == null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.failedToDetectLocation();
				}
			});
			return;
		}
		engine.locate(new Loc8rEngine.Loc8rListener() {
			public void onLocationFound(Loc8rLocation location) {
				// Cleared before the listener runs, so the listener already sees first as false.
				first = false;
				listener.didDetectLocation(location);
			}

			public void onLocationFailed() {
				listener.failedToDetectLocation();
			}
		});
	}

	/**
	 * On a screen, tells the user once (until gpsNotificationDisplayed is reset) that Wi-Fi or location is off.
	 */
	public void checkRequirements() {
		// An AlertDialog needs an Activity window, so a non-Activity context returns without a
		// message. A set flag means a message was already given.
		if (gpsNotificationDisplayed || !(context instanceof Activity)) return;
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		android.location.LocationManager location = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Wi-Fi is checked first. When it is off, the location providers are not looked at, so one
		// call shows at most one message.
		if (!wifi.isWifiEnabled()) {
			// Set before the dialog is shown, so repeated engine errors while it is open show
			// nothing more.
			gpsNotificationDisplayed = true;
			wifidialog = new AlertDialog.Builder(context)
				.setTitle("Wi-Fi is off")
				.setMessage("Turn on Wi-Fi to find your location faster and more precisely.")
				.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The context is known to be an Activity here, so the settings screen can
						// be started from it directly.
						context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
					}
				})
				.setNegativeButton("Cancel", null)
				.create();
			// Clearing the field on dismiss keeps wifidialog non-null only while a dialog is on
			// screen.
			wifidialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					wifidialog = null;
				}
			});
			wifidialog.show();
		} else if (!location.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
				&& !location.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {
			gpsNotificationDisplayed = true;
			Toast.makeText(context, "Location is off: turn on GPS or wireless networks in the settings.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Engine Wi-Fi and GPS errors both lead to the same check; once the flag is set they do
	 * nothing until it is reset.
	 */
	public void handleWifiError() {
		checkRequirements();
	}

	public void handleGpsError() {
		checkRequirements();
	}

	public void handleBluetoothError() {
	}

	public void handleConnectionError() {
	}

	public void handleAuthenticationError() {
	}

	public void handleDataError() {
	}
}
