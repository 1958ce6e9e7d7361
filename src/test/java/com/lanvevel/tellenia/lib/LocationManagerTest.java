/*
 * Exercises LocationManager's wifi, GPS and failure paths with Robolectric's wifi and location
 * shadows. setUp resets the manager's static flags and initialises a fresh manager on a plain
 * activity. Each test then calls locate from a separate thread and reads what the listener stored
 * in the fields. tearDown closes the manager.
 */
package com.lanvevel.tellenia.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.fentazo.android.loc8rengine.Loc8rEngine;
import com.fentazo.android.loc8rengine.Loc8rLocation;
import com.fentazo.android.wps.database.WapDataSource;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {
	private Activity activity;
	private WifiManager wifi;
	private android.location.LocationManager system;
	private LocationManager manager;
	private Loc8rLocation found;
	private Thread deliveredOn;
	private int failures;

	/**
	 * Stores the last fix and the thread it arrived on, and counts failures, for the tests to
	 * assert.
	 */
	private final LocationManager.LocationManagerListener listener = new LocationManager.LocationManagerListener() {
		public void didDetectLocation(Loc8rLocation location) {
			found = location;
			deliveredOn = Thread.currentThread();
		}

		public void failedToDetectLocation() {
			failures++;
		}
	};

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		system = (android.location.LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// These flags are static and carry over between tests, so they are reset before each new
		// manager is made.
		LocationManager.first = true;
		LocationManager.gpsNotificationDisplayed = false;
		manager = new LocationManager();
		manager.init(activity);
	}

	@After
	public void tearDown() {
		manager.close();
	}

	private void locateFromTimerThread() throws InterruptedException {
		// locate runs off the main thread and is joined; idling afterwards delivers anything it
		// posted to the main looper.
		Thread timer = new Thread(() -> manager.locate(listener));
		timer.start();
		timer.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void wifiScanGivesTheFixOnTheUiThread() throws Exception {
		WapDataSource table = new WapDataSource(activity);
		table.open();
		// Two known access points go into the wap table, keyed by the engine's integer form of
		// their MAC addresses, at latitudes 51.5000 and 51.5004.
		table.execSQL("INSERT INTO wap VALUES(" + Loc8rEngine.macToInteger("00:11:22:33:44:01") + ",51.5000,-0.1200,1,15,1,2)");
		table.execSQL("INSERT INTO wap VALUES(" + Loc8rEngine.macToInteger("00:11:22:33:44:02") + ",51.5004,-0.1200,1,15,1,2)");
		table.close();
		wifi.setWifiEnabled(true);
		// Three scan results are seen, but only the first two are in the table.
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("a", "00:11:22:33:44:01", "[WPA2]", -50, 2412),
				ShadowScanResult.newInstance("b", "00:11:22:33:44:02", "[WPA2]", -50, 2437),
				ShadowScanResult.newInstance("c", "00:11:22:33:44:03", "[IBSS]", -40, 2462)));
		assertTrue(LocationManager.first);
		locateFromTimerThread();
		assertEquals(Loc8rLocation.PROVIDER_FENTAZO_WIFI, found.getProvider());
		// 51.5002 is the midpoint of the two known points, both heard at -50.
		assertEquals(51.5002, found.getLatitude(), 1e-6);
		assertEquals(-0.12, found.getLongitude(), 1e-6);
		// two of the three scanned access points are known: accuracy 15 / (2/3)
		assertEquals(22.5f, found.getAccuracy(), 0.01);
		// The fix is delivered on the main thread even though locate ran on another.
		assertSame(Looper.getMainLooper().getThread(), deliveredOn);
		assertFalse(LocationManager.first);
		assertSame(manager, LocationManager.instance());
	}

	@Test
	public void withoutWifiTheUserIsToldOnceAndTheGpsFixIsUsed() throws Exception {
		wifi.setWifiEnabled(false);
		shadowOf(system).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		locateFromTimerThread();
		// With wifi off, a dialog is shown and the static flag records that the notice was given.
		assertTrue(manager.wifidialog.isShowing());
		assertTrue(LocationManager.gpsNotificationDisplayed);
		manager.wifidialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		// Once the looper runs, dismissing the dialog clears the manager's dialog field.
		assertNull(manager.wifidialog);
		// the next screen's check (BaseMapActivity.onResume) tells nothing more
		LocationManager next = new LocationManager();
		// A second manager with only a context set stands for another screen, and the static flag
		// keeps it from showing a second dialog.
		next.context = activity;
		next.checkRequirements();
		assertNull(next.wifidialog);
		Location gps = new Location(android.location.LocationManager.GPS_PROVIDER);
		gps.setLatitude(48.85);
		gps.setLongitude(2.35);
		// The simulated GPS fix reaches the first manager's listener.
		shadowOf(system).simulateLocation(gps);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Loc8rLocation.PROVIDER_GPS, found.getProvider());
		assertEquals(48.85, found.getLatitude(), 1e-9);
		// One dialog shown across the whole test confirms the notice was given only once.
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
	}

	@Test
	public void noFixFailsAndAClosedManagerFails() throws Exception {
		wifi.setWifiEnabled(true);
		// The only scanned access point is unknown and location is off, so neither wifi nor GPS
		// can give a fix.
		shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("x", "00:11:22:33:44:09", "", -60, 2412)));
		shadowOf(system).setLocationEnabled(false);
		locateFromTimerThread();
		assertNull(found);
		assertEquals(1, failures);
		// After close, the manager is no longer running and no longer returned by instance, and a
		// further locate counts another failure.
		manager.close();
		assertFalse(manager.isRunning());
		assertNotSame(manager, LocationManager.instance());
		locateFromTimerThread();
		assertEquals(2, failures);
	}
}
