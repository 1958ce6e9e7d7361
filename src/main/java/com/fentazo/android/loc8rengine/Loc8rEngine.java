/*
 * Locates the device in a chain of steps run on the main thread. A Wi-Fi scan is started and ended
 * by its results or a timeout, and the matched access points go to SWPS. When that gives no
 * position, fallback asks the GPS and network providers for one fix, with its own timeout, and the
 * last step is the newest last known location. Listeners that arrive during a step wait in
 * pending, and each one gets the single result from deliver or fail. start must come before
 * locate.
 */
package com.fentazo.android.loc8rengine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.fentazo.android.wps.SWPS;
import com.fentazo.android.wps.Wap;
import com.fentazo.android.wps.database.WapDataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The positioning engine: a Wi-Fi scan is matched against the access-point table and positioned by SWPS. When that
 * gives nothing, Android's GPS or network location is used, and at last the last known location. Results and
 * errors arrive on the main thread.
 */
public class Loc8rEngine 
{
	/**
	 * Result of one locate: a fix, or none.
	 */
	public interface Loc8rListener
	{
		public void onLocationFound(Loc8rLocation location);
		public void onLocationFailed();
	}
	
	private static final long SCAN_TIMEOUT 	= 5000;		// ms to wait for scan results before the cached ones are used
	private static final long FIX_TIMEOUT 	= 20000;	// ms to wait for a GPS or network fix
	
	private final Context context;
	/**
	 * Every state change runs through this main-thread handler, and so do the scan receiver and
	 * the location listener, which is registered with the main looper, so the flags and pending
	 * are touched from one thread only.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final WifiManager wifi;
	private final LocationManager locationManager;
	private final WapDataSource dataSource;
	private final ArrayList<Loc8rListener> pending = new ArrayList<Loc8rListener>();
	private ErrorHandlingCallback errorCallback;
	/**
	 * running lasts from start to close; scanning lasts from startScan until results or the
	 * timeout; fixing lasts while provider updates are requested. At most one of scanning and
	 * fixing is set at a time.
	 */
	private boolean running = false;
	private boolean scanning = false;
	private boolean fixing = false;
	
	private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			// Broadcasts from scans started elsewhere arrive here too, and onScanResults ignores
			// them unless this engine is scanning.
			onScanResults();
		}
	};
	
	private final Runnable scanTimeout = new Runnable() {
		public void run() {
			// When no broadcast comes within SCAN_TIMEOUT, the same path reads whatever results
			// the Wi-Fi manager has cached.
			onScanResults();
		}
	};
	
	private final Runnable fixTimeout = new Runnable() {
		public void run() {
			locationManager.removeUpdates(fixListener);
			lastKnownLocation();
		}
	};
	
	private final LocationListener fixListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			// Both providers may report; the first fix wins, and removing the listener stops both,
			// so a later callback finds fixing cleared by deliver.
			if(!fixing)
				return;
			locationManager.removeUpdates(this);
			handler.removeCallbacks(fixTimeout);
			deliver(toLoc8rLocation(location, LocationManager.GPS_PROVIDER.equals(location.getProvider()) 
					? Loc8rLocation.PROVIDER_GPS : Loc8rLocation.PROVIDER_GOOGLE));
		}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		public void onProviderEnabled(String provider) {}
		public void onProviderDisabled(String provider) {}
	};
	
	public Loc8rEngine(Context context, Loc8rSettings settings)
	{
		this.context = context.getApplicationContext();
		this.wifi = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
		this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
		this.dataSource = new WapDataSource(this.context);
	}
	
	public void setErrorHandlingCallback(ErrorHandlingCallback callback)
	{
		this.errorCallback = callback;
	}
	
	/**
	 * Opens the access-point table and listens for scan results.
	 */
	public void start()
	{
		// A second start is ignored, so the receiver is never registered twice.
		if(running)
			return;
		dataSource.open();
		context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		running = true;
	}
	
	public boolean isRunning()
	{
		return running;
	}
	
	/**
	 * Stops listening; a locate still out is dropped without a result.
	 */
	public void close()
	{
		if(!running)
			return;
		running = false;
		context.unregisterReceiver(scanReceiver);
		locationManager.removeUpdates(fixListener);
		handler.removeCallbacks(scanTimeout);
		handler.removeCallbacks(fixTimeout);
		dataSource.close();
		pending.clear();
		scanning = false;
		fixing = false;
	}
	
	/**
	 * One fix for the listener, on the main thread. Locates asked for while one is under way share its result.
	 */
	public void locate(final Loc8rListener listener)
	{
		// Posting lets locate be called from any thread; after close the listener fails at once
		// without joining pending.
		handler.post(new Runnable() {
			public void run() {
				if(!running) {
					listener.onLocationFailed();
					return;
				}
				pending.add(listener);
				// A round already under way will answer this listener too, so nothing new is
				// started.
				if(scanning || fixing)
					return;
				// Without Wi-Fi the scan is skipped: the error callback, if set, is told, and the
				// providers are tried directly.
				if(!wifi.isWifiEnabled()) {
					if(errorCallback != null)
						errorCallback.handleWifiError();
					fallback();
					return;
				}
				scanning = true;
				wifi.startScan();
				handler.postDelayed(scanTimeout, SCAN_TIMEOUT);
			}
		});
	}
	
	private void onScanResults()
	{
		if(!scanning)
			return;
		scanning = false;
		// Cancels the timeout so a broadcast and the timeout cannot both finish one scan; the
		// scanning guard above covers the opposite order.
		handler.removeCallbacks(scanTimeout);
		List<ScanResult> results = wifi.getScanResults();
		ArrayList<Wap> matched = dataSource.fetch_scaned_macs(results);
		// the share of scanned access points that the table knows
		double matchRate = results == null || results.isEmpty() ? 1 : (double) matched.size() / results.size();
		Loc8rLocation location = SWPS.getPosition(matched, matchRate);
		if(location != null)
			deliver(location);
		else
			fallback();
	}
	
	private void fallback()
	{
		boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// With both providers off the fix step is skipped: the GPS error callback, if set, is
		// told, and the last known location is tried.
		if(!gps && !network) {
			if(errorCallback != null)
				errorCallback.handleGpsError();
			lastKnownLocation();
			return;
		}
		fixing = true;
		if(gps)
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, fixListener, Looper.getMainLooper());
		if(network)
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, fixListener, Looper.getMainLooper());
		handler.postDelayed(fixTimeout, FIX_TIMEOUT);
	}
	
	private void lastKnownLocation()
	{
		Location best = null;
		// The newest of all providers' last known fixes wins; with none at all, the listeners
		// fail.
		for(String provider : locationManager.getAllProviders()) {
			Location last = locationManager.getLastKnownLocation(provider);
			if(last != null && (best == null || last.getTime() > best.getTime()))
				best = last;
		}
		if(best != null)
			deliver(toLoc8rLocation(best, Loc8rLocation.PROVIDER_LAST_KNOWN_LOCATION));
		else
			fail();
	}
	
	private static Loc8rLocation toLoc8rLocation(Location location, String provider)
	{
		Loc8rLocation fix = new Loc8rLocation();
		fix.setLatitude(location.getLatitude());
		fix.setLongitude(location.getLongitude());
		fix.setAltitude(location.getAltitude());
		fix.setAccuracy(location.getAccuracy());
		fix.setSpeed(location.getSpeed());
		fix.setProvider(provider);
		fix.setTime(location.getTime());
		return fix;
	}
	
	private void deliver(Loc8rLocation location)
	{
		fixing = false;
		// The listeners are copied and pending is cleared before the calls, so a listener that
		// calls close, which also clears pending, does not disturb this loop.
		ArrayList<Loc8rListener> listeners = new ArrayList<Loc8rListener>(pending);
		pending.clear();
		for(Loc8rListener listener : listeners)
			listener.onLocationFound(location);
	}
	
	private void fail()
	{
		fixing = false;
		ArrayList<Loc8rListener> listeners = new ArrayList<Loc8rListener>(pending);
		pending.clear();
		for(Loc8rListener listener : listeners)
			listener.onLocationFailed();
	}
	
	/**
	 * The 48-bit value of a MAC address "aa:bb:cc:dd:ee:ff", the encoding of the wap table's mac column.
	 */
	public static long macToInteger(String mac)
	{
		if(mac == null)
			return 0;
		// E.g. "00:00:00:00:01:00" becomes "000000000100" and then 256; twelve hex digits always
		// fit in a long, and text that is not hex throws NumberFormatException.
		return Long.parseLong(mac.replace(":", ""), 16);
	}
	
	/**
	 * The current time in milliseconds since the epoch (UTC).
	 */
	public static long getCurrentTimeStampGMT()
	{
		return System.currentTimeMillis();
	}
}
