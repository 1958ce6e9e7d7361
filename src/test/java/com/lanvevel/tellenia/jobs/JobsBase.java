/*
 * Shared setup and screen steps for the Robolectric job tests. Before each test it starts the
 * server, takes its TelleniaApi and Networks parts, resets the app's statics and sets a GPS fix.
 * After each test it tears down every screen it built, newest first, and then stops the server.
 * Tests move between screens with build, next and started, which read the intents a screen has
 * started, and they wait on the app's background threads with until, which keeps advancing the
 * main looper and reporting the fix again. pins and tap read and touch the map's itemized overlays
 * the way a user would.
 */
package com.lanvevel.tellenia.jobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.activities.LoginActivity;
import com.lanvevel.tellenia.activities.MapActivity;
import com.lanvevel.tellenia.lib.AutoCheckin;
import com.lanvevel.tellenia.lib.LocationManager;
import com.tellenia.android.snapp.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

import standin.Networks;
import standin.StandInServer;
import standin.TelleniaApi;

/** The job tests' base: the stand-in server, the device's fix, waiting on the app's threads, sign-in and screen steps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {JobsBase.RealTabHost.class, JobsBase.RealTabSpec.class})
public abstract class JobsBase {
	/** Robolectric's own TabHost shadow keeps the tabs out of the TabWidget; these let the platform's TabHost run, as on a device. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	// Empty, like RealTabHost. Listing it in @Config takes the place of Robolectric's own TabSpec
	// shadow, so the platform's TabSpec code runs.
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** Where the device is: beside Cafe Lumen, among the seeded friends' check-ins (stubs/server/standin/data). */
	static final double LAT = 55.95, LNG = -3.19;

	// The server and its two parts are made afresh in startServer for every test. Tests read the
	// records kept by api and set the account each network signs in with through networks.
	protected StandInServer server;
	protected TelleniaApi api;
	protected Networks networks;
	/** The login screen of the last sign-in, below its map. */
	protected LoginActivity login;
	// The position until reports on every turn. moveTo replaces it, and because setup calls moveTo
	// it is set before any test body runs.
	private Location fix;
	// Every controller that build made, in build order, so that stopServer can take them down
	// newest first.
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(0);
		server.pointProperties();
		api = server.part(TelleniaApi.class);
		networks = server.part(Networks.class);
		// the app's statics outlive a test in the same sandbox
		BaseActivity.current = null;
		BaseActivity.db = null;
		BaseActivity.latestLocation = null;
		BaseActivity.facebook = null;
		BaseActivity.autocheckins = null;
		BaseActivity.location_manager_store = null;
		AutoCheckin.current_placeId = null;
		LocationManager.first = true;
		LocationManager.gpsNotificationDisplayed = false;
		// Wi-Fi on but no scan list yet (the host gives null): the fix comes from GPS
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		// Sets the fix before any screen exists, so a test's first until already reports LAT, LNG.
		moveTo(LAT, LNG);
	}

	/** Closes the screens, so that no timer of theirs reaches into a later test, then the server. */
	@After
	public void stopServer() {
		// Newest first, so a screen is torn down before the screen that started it.
		for (int i = screens.size() - 1; i >= 0; i--) {
			try {
				// Pause, stop, destroy is the lifecycle order. An exception at any step ends that
				// screen's teardown only, and the loop goes on to the rest.
				screens.get(i).pause().stop().destroy();
			} catch (RuntimeException e) {
				// a screen that finished or failed already
			}
		}
		server.stop();
	}

	/** Starts a screen as the system would (create, start, resume). */
	protected <T extends Activity> T build(Class<T> type, Intent intent) {
		// The controller is recorded before setup runs, so the screen is still torn down after the
		// test even if setup throws.
		ActivityController<T> screen = Robolectric.buildActivity(type, intent);
		screens.add(screen);
		return screen.setup().get();
	}

	/** The device's GPS reports this place from now on. */
	protected void moveTo(double lat, double lng) {
		// A new Location every time, stamped with the wall-clock time of the move.
		fix = new Location(android.location.LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
	}

	/** Runs the main looper (and the app's clock) until the condition holds; the app's own threads go on meanwhile. */
	protected void until(String what, BooleanSupplier done) throws InterruptedException {
		// The 20000 ms limit is wall time, so it includes time the app's own threads take. Each
		// turn reports the fix, advances the looper by 500 ms, checks the condition and then
		// sleeps 30 ms of real time. For example, a condition that holds after the third turn
		// returns after 1500 ms of looper time.
		android.location.LocationManager gps = (android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			// Reporting the fix on every turn means a listener that registers late still gets a
			// position.
			shadowOf(gps).simulateLocation(fix);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			if (done.getAsBoolean())
				return;
			Thread.sleep(30);
		}
		// After 20 seconds the test fails, naming what it was waiting for.
		fail("timed out waiting for " + what);
	}

	/** Signs in on the login screen with the network's button, as that network's account; returns the map it opens. */
	protected MapActivity signIn(String network, long account) throws Exception {
		// The network is told which account its next sign-in returns, before the login screen
		// exists.
		networks.signingIn.put(network, account);
		// The login screen is also kept in the login field, for tests that later hand it the map's
		// result.
		final LoginActivity login = this.login = build(LoginActivity.class, null);
		// Any network other than facebook or twitter uses the foursquare button.
		int button = network.equals("facebook") ? R.id.signin_facebook : network.equals("twitter") ? R.id.signin_twitter : R.id.signin_foursquare;
		login.findViewById(button).performClick();
		// Waits until the login screen has started a MapActivity, and started discards any other
		// intents queued ahead of it.
		until("the map", () -> started(login, MapActivity.class));
		MapActivity map = next(login, MapActivity.class);
		// The map is returned only after the signed-in network is stored in BaseActivity.db, which
		// tests read afterwards.
		until("the networks stored", () -> BaseActivity.db.networkEnabled(network));
		return map;
	}

	/** Builds the screen of that class that the given one started (passing over others, e.g. the beta SDK's). */
	protected <T extends Activity> T next(Activity from, Class<T> type) {
		// Takes started intents in order until one names the wanted type. Intents passed over are
		// consumed and cannot be seen by later calls.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Every intent passed over must name a component, because getComponent is read without a
		// null check.
		while (intent != null && !type.getName().equals(intent.getComponent().getClassName()))
			intent = shadowOf(from).getNextStartedActivity();
		// Fails if the queue runs out before a match is found.
		assertNotNull(type.getSimpleName() + " not started", intent);
		return build(type, intent);
	}

	/** Whether the screen has started one of that class (not yet built); others started before it are passed over. */
	protected static boolean started(Activity from, Class<? extends Activity> type) {
		// Peeking leaves a matching intent queued for next to build, and only the non-matching
		// intents ahead of it are removed.
		Intent intent = shadowOf(from).peekNextStartedActivity();
		while (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
			shadowOf(from).getNextStartedActivity();
			intent = shadowOf(from).peekNextStartedActivity();
		}
		return intent != null;
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static boolean shown(Activity activity, int id) {
		// Only VISIBLE counts, so INVISIBLE and GONE both give false.
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The message of the dialog on top, or null. */
	protected static String dialogMessage() {
		// Only the newest dialog is looked at, and only while it is showing, so a dialog that was
		// already dismissed gives null.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing())
			return null;
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		// A dialog without the platform's message view also gives null.
		return message == null ? null : message.getText().toString();
	}

	/** The snippets of the map's pins with that title ("title": friends' check-ins, "you", "bradeto"), as the map draws them. */
	protected static List<String> pins(MapView map, String title) {
		List<String> pins = new ArrayList<String>();
		// Loops over a copy of the overlay list, so that changes the map makes to the list during
		// drawing do not disturb the loop.
		for (Overlay overlay : new ArrayList<Overlay>(map.getOverlays())) {
			if (overlay instanceof ItemizedOverlay) {
				ItemizedOverlay<?> items = (ItemizedOverlay<?>) overlay;
				// Each itemized overlay is drawn once on a blank Canvas before its size and items
				// are read.
				items.draw(new Canvas(), map, false);
				for (int i = 0; i < items.size(); i++) {
					if (items.getItem(i).getTitle().equals(title))
						pins.add(items.getItem(i).getSnippet());
				}
			}
		}
		return pins;
	}

	/** A finger tap on the pin with that snippet, just above its point (markers stand on their point). */
	protected static void tap(MapView map, String snippet) {
		for (Overlay overlay : new ArrayList<Overlay>(map.getOverlays())) {
			if (overlay instanceof ItemizedOverlay) {
				ItemizedOverlay<?> items = (ItemizedOverlay<?>) overlay;
				for (int i = 0; i < items.size(); i++) {
					// The first pin with that snippet, in overlay order, is the one tapped, so a
					// later pin with the same snippet is never reached.
					if (items.getItem(i).getSnippet().equals(snippet)) {
						tap(map, items.getItem(i));
						return;
					}
				}
			}
		}
		fail("no pin " + snippet);
	}

	/** A finger tap on the map just above the pin's point (markers stand on their point). */
	protected static void tap(MapView map, OverlayItem pin) {
		// The map's current projection turns the pin's point into screen pixels.
		Point p = map.getProjection().toPixels(pin.getPoint(), null);
		long now = SystemClock.uptimeMillis();
		// Both events share one down time, and the up event comes 50 ms later at the same spot, 4
		// px above the point, so the pair reads as a single tap rather than a drag.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y - 4, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y - 4, 0));
	}
}
