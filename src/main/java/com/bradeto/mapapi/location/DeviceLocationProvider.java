/*
 * Listens to both the network and GPS Android location providers, keeps the latest fix from each
 * with its accuracy and time, and forwards chosen fixes to the BradetoLocationManager given
 * through setLocationManager. gpsListenerActivated registers this object for updates from both
 * providers and replays the last known fix, and gpsListenerDeactivated unregisters it. Each
 * accepted fix restarts a per-source Timer. When that timer fires, PositionTimeoutTask clears that
 * source and reports the other source's fix or null. GPS fixes are always forwarded, while network
 * fixes are forwarded only when GPS is unavailable or clearly older.
 */
package com.bradeto.mapapi.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import com.bradeto.mapapi.data.MLatLonPoint;
import com.bradeto.mapapi.standard.BradetoLocationManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Determine your device's location using the GPS and Wi-Fi network
 */
public class DeviceLocationProvider implements MLocationProvider, LocationListener {
	
    /**
     * Zero time and zero distance ask the Android LocationManager for every update it delivers.
     */
    private static final long GPS_MIN_TIME = 0L;
    private static final float GPS_MIN_METER = 0.0f;
    /**
     * While GPS is available, a network fix is forwarded only when it is more than this (one
     * minute) newer than the last GPS fix.
     */
    private static final long GPS_ACCURACY_TIMEOUT_MSEC = 1000 * 60 * 1;
    /**
     * A GPS fix expires this long after its own timestamp, not after the moment it arrived.
     */
    private static final long GPS_VALIDITY_TIMEOUT_MSEC = 1000 * 60 * 2;
    private static final long NET_VALIDITY_TIMEOUT_MSEC = 1000 * 60 * 2;
    
    private BradetoLocationManager locationManager;
    /**
     * Set by an accepted GPS fix or a GPS status report, and cleared on activation and by the GPS
     * timeout; it decides whether network fixes are forwarded.
     */
    private boolean gpsListenerActive = false;
    private boolean gpsAvailable = false;
    private MLatLonPoint gpsPoint = null;
    private float gpsError = 0.0f;
    private long gpsTimestamp = 0L;
    private Timer gpsTimer = null;
    private MLatLonPoint netPoint = null;
    private float netError = 0.0f;
    private long netTimestamp = 0L;
    private Timer netTimer = null;
    private Context context;
	
	public DeviceLocationProvider(Context context) {
		// Keeps the application context, which is used on every call to fetch the system
		// LocationManager.
		this.context = context.getApplicationContext();
	}
	
	public void setLocationManager(BradetoLocationManager locationManager) {
		this.locationManager = locationManager;
	}
	
	public void gpsListenerActivated() {
		if (!gpsListenerActive) {
			gpsListenerActive = true;
			gpsAvailable = false;
			LocationManager lm = getLocationManager();
			// Both providers report to this same listener, and onLocationChanged tells them apart
			// by provider name.
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, GPS_MIN_TIME, GPS_MIN_METER, this);
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_MIN_TIME, GPS_MIN_METER, this);
			// Replaying the cached fix gives the manager a position at once instead of waiting for
			// the first update, and onLocationChanged still rejects it if it is too old.
			Location currentLocation = getLastKnownAndroidLocation();
			if (currentLocation != null) {
				onLocationChanged(currentLocation);
			}
		}
	}

	/**
	 * Only a registered listener is removed, so repeated calls are harmless.
	 */
	public void gpsListenerDeactivated(boolean disabled) {
		if (gpsListenerActive) {
			gpsListenerActive = false;
			getLocationManager().removeUpdates(this);
		}
	}
	
	/**
	 * Only the coordinates are carried over, and the fix's accuracy is dropped.
	 */
	public MLatLonPoint getLastKnownLocation() {
		MLatLonPoint result = null;
		Location location = getLastKnownAndroidLocation();
		if (location != null) {
			result = new MLatLonPoint(location.getLatitude(), location.getLongitude(), 0, 0);
		}
		return result;
	}
	
	/**
	 * Prefers the cached GPS fix and falls back to the network one, returning null when neither
	 * provider has a cached fix.
	 */
	private Location getLastKnownAndroidLocation() {
		LocationManager lm = getLocationManager();
		Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return location;
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		if (location != null) {
			Log.d("GPS", location.toString());
			MLatLonPoint latLonPoint = new MLatLonPoint(location.getLatitude(), location.getLongitude(), 0, 0);
			float errorMeters = location.getAccuracy();
			long timestamp = location.getTime();
			// A fix stamped later than the device clock is treated as brand new by clamping its
			// age to zero.
			long age = System.currentTimeMillis() - timestamp;
			if (age < 0L) {
				age = 0L;
			}
			
			boolean gpsLocation = isGpsLocation(location);
			
			if (gpsLocation) {
				if (age > NET_VALIDITY_TIMEOUT_MSEC) {
					// gps information older than net timeout is not valid
					return;
				}
				gpsAvailable = true;
				
				if (gpsTimer != null) {
					gpsTimer.cancel();
				}
				gpsTimer = new Timer();
				// Any earlier GPS timer is cancelled first, so only the newest fix can expire the
				// GPS state. For example, a fix 30 s old schedules the timeout 120000 - 30000 =
				// 90000 ms ahead.
				gpsTimer.schedule(new PositionTimeoutTask(true), GPS_VALIDITY_TIMEOUT_MSEC - age);
				
				gpsPoint = latLonPoint;
				gpsError = errorMeters;
				gpsTimestamp = timestamp;
				
			} else {
				if (age > NET_VALIDITY_TIMEOUT_MSEC) {
					// net information older than net timeout is not valid
					return;
				}
				
				if (netTimer != null) {
					netTimer.cancel();
				}
				netTimer = new Timer();
				// Network fixes use the same expiry rule on a separate timer, so each source times
				// out on its own.
				netTimer.schedule(new PositionTimeoutTask(false), NET_VALIDITY_TIMEOUT_MSEC - age);
				
				netPoint = latLonPoint;
				netError = errorMeters;
				netTimestamp = timestamp;
			}

			
			// Only use network position if a gps position is not currently available,
			// or if the gps position is more than 1 minute older than the network position.
			boolean sendLocation = gpsLocation || !gpsAvailable || (gpsAvailable && netTimestamp - gpsTimestamp > GPS_ACCURACY_TIMEOUT_MSEC);
			// Worked case with GPS available and its last fix at t=0: a network fix at t=90 s
			// gives 90000 > 60000 and is forwarded, while one at t=40 s is not.
			if (sendLocation) {
				// setLocationManager must have been called before the first fix arrives, because
				// the manager is used here without a null check.
				locationManager.onLocationChanged(latLonPoint, errorMeters);
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.d("GPS", "Provider Disabled: " + provider);
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.d("GPS", "Provider Enabled: " + provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d("GPS", "Status changed");
		// This is only useful for the gps provider.  The "network" provider is fairly 
		// uninformative.
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			// A GPS status other than AVAILABLE makes network fixes forwardable again right away.
			gpsAvailable = (status == LocationProvider.AVAILABLE);
		}
	}

	private boolean isGpsLocation(Location location) {
		// Provider names are compared by value with equals, so interning does not change the
		// result.
		return location.getProvider().equals(LocationManager.GPS_PROVIDER.intern());
	}

	private boolean isNetworkLocation(Location location) {
		return location.getProvider().equals(LocationManager.NETWORK_PROVIDER.intern());
	}
	
	protected LocationManager getLocationManager() {
		// The service is looked up from the context on each call rather than cached.
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
	
	/**
	 * Run when the time for the location is up, revert back to the alternate location, if available, or withdraw any location.
	 */
	private class PositionTimeoutTask extends TimerTask {
		private boolean isGps;
		public PositionTimeoutTask(boolean isGps) {
			this.isGps = isGps;
		}
		@Override
		public void run() {
			// Runs on the Timer's own thread. When GPS expires, the held network fix is reported
			// if there is one; otherwise null with zero error is reported.
			if (isGps) {
				gpsPoint = null;
				gpsError = 0.0f;
				gpsTimestamp = 0L;
				gpsAvailable = false;
				MLatLonPoint newPoint = null;
				float newError = 0.0f;
				if (netPoint != null) {
					newPoint = netPoint;
					newError = netError;
				}
				locationManager.onLocationChanged(newPoint, newError);
			} else {
				netPoint = null;
				netError = 0.0f;
				netTimestamp = 0L;
				// A network timeout is reported only when no GPS fix is held, because a held GPS
				// fix takes priority.
				if (gpsPoint == null) {
					locationManager.onLocationChanged(null, 0.0f);
				}
			}
		}
	}
}
