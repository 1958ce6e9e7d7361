package com.lanvevel.tellenia.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.bradeto.mapapi.BradetoErrors;
import com.google.gson.JsonParser;
import com.google.android.maps.Overlay;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.activities.DirectionsActivity;
import com.lanvevel.tellenia.activities.MapActivity;
import com.lanvevel.tellenia.activities.UserProfileActivity;
import com.lanvevel.tellenia.activities.directions.DirectionsOverlayNew;
import com.lanvevel.tellenia.activities.invite.InviteActivity;
import com.lanvevel.tellenia.activities.map.BradetoMapHolder;
import com.lanvevel.tellenia.activities.map.MyMap;
import com.lanvevel.tellenia.activities.settings.SettingsActivity;
import com.tellenia.android.snapp.R;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MapTest extends JobsBase {
	/** The map finds the device, pins "you" and the friends' latest check-ins (Facebook's pulled apart), filters them by source, and locates. */
	@Test
	public void mapPinsFriendsLatestCheckins() throws Exception {
		final MapActivity map = signIn("facebook", 1001);
		final MyMap view = (MyMap) map.findViewById(R.id.mapview);
		// Ben's latest (2, not 1), Cara's shout-out (3), Dan's (4) and Eve's from Facebook (7)
		until("friends' pins", () -> pins(view, "title").containsAll(Arrays.asList("2", "3", "4", "7")));
		assertEquals(4, pins(view, "title").size());
		assertEquals(Arrays.asList("you"), pins(view, "you"));

		// another screen over the map and back: the reload goes on and brings Cara's new shout-out
		PreferenceManager.getDefaultSharedPreferences(map).edit().putInt("checkinReloadInterval", 6000).commit();
		new Instrumentation().callActivityOnPause(map);
		new Instrumentation().callActivityOnResume(map);
		synchronized (api) {
			api.checkins.add(JsonParser.parseString("{\"id\":99,\"userid\":3,\"type\":1,\"latitude\":55.9496,\"longitude\":-3.19,"
					+ "\"comment\":\"Back again\",\"time\":" + System.currentTimeMillis() / 1000 + "}").getAsJsonObject());
		}
		until("Cara's new pin", () -> pins(view, "title").contains("99"));

		click(map, R.id.btn_filter_tellenia);
		until("the snapp check-ins hidden", () -> pins(view, "title").equals(Arrays.asList("7")));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(map).getBoolean("loadTelleniaCheckins", true));

		view.getController().setZoom(12);
		click(map, R.id.btn_locate_container);
		assertEquals(18, view.getZoomLevel());
		assertEquals(55950000, view.getMapCenter().getLatitudeE6(), 10);

		// once the map is gone, the indoor map's news no longer reaches it
		new Instrumentation().callActivityOnDestroy(map);
		int toasts = ShadowToast.shownToastCount();
		BradetoMapHolder.getBradetoManager().getMapData().onCommunityError(1, BradetoErrors.UNKNOWN_ERROR);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	/** A tap on a friend's pin opens the info panel with the latest check-in, its photo, and the way to the profile. */
	@Test
	public void pinOpensInfoPanel() throws Exception {
		final MapActivity map = signIn("facebook", 1001);
		final MyMap view = (MyMap) map.findViewById(R.id.mapview);
		until("Ben's pin", () -> pins(view, "title").contains("2"));
		tap(view, "2");
		assertTrue(shown(map, R.id.info));
		assertEquals("Ben Ross", text(map, R.id.lbl_name));
		assertEquals("Grange Books", text(map, R.id.lbl_latestcheckin_place));
		assertEquals("New arrivals", text(map, R.id.lbl_lastcheckin_coment));
		final ImageView thumbnail = (ImageView) map.findViewById(R.id.lastcheckin_photo);
		until("the thumbnail", () -> thumbnail.getDrawable() != null);

		thumbnail.performClick();
		assertTrue(shown(map, R.id.photo_view));

		click(map, R.id.btn_viewprofile);
		Intent profile = shadowOf(map).getNextStartedActivity();
		assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("2", profile.getStringExtra("user_id"));
	}

	/** The panel hands the fix and the check-in to the Maps app; DirectionsActivity with two points draws the route from KML. */
	@Test
	public void directionsGoToTheMapsAppAndDrawTheRoute() throws Exception {
		final MapActivity map = signIn("facebook", 1001);
		final MyMap view = (MyMap) map.findViewById(R.id.mapview);
		until("Ben's pin", () -> pins(view, "title").contains("2"));
		tap(view, "2");
		click(map, R.id.btn_getdirections);
		Intent maps = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		assertEquals("http://maps.google.com/maps?saddr=55.95,-3.19&daddr=55.9508,-3.189", maps.getDataString());

		Intent route = new Intent(RuntimeEnvironment.getApplication(), DirectionsActivity.class)
				.putExtra("from_lat", 55.95).putExtra("from_lon", -3.19).putExtra("to_lat", 55.9508).putExtra("to_lon", -3.189);
		final DirectionsActivity directions = build(DirectionsActivity.class, route);
		final MyMap routeMap = (MyMap) directions.findViewById(R.id.mapview);
		until("the route", () -> {
			for (Overlay overlay : routeMap.getOverlays())
				if (overlay instanceof DirectionsOverlayNew)
					return true;
			return false;
		});
		// the map is centred on the route, between the two points, and shows both ends
		int lat = routeMap.getMapCenter().getLatitudeE6(), lng = routeMap.getMapCenter().getLongitudeE6();
		assertTrue(lat > 55950000 && lat < 55950800 && lng > -3190000 && lng < -3189000);
		for (int[] end : new int[][] {{55950000, -3190000}, {55950800, -3189000}})
			assertTrue(Math.abs(end[0] - lat) * 2 <= routeMap.getLatitudeSpan() && Math.abs(end[1] - lng) * 2 <= routeMap.getLongitudeSpan());
	}

	/** The options menu opens settings and find friends, and logout closes the map back to the login screen, signed out. */
	@Test
	public void optionsMenu() throws Exception {
		MapActivity map = signIn("facebook", 1001);
		final MyMap view = (MyMap) map.findViewById(R.id.mapview);
		until("friends' pins", () -> !pins(view, "title").isEmpty());
		assertTrue(shadowOf(map).clickMenuItem(R.id.settings));
		assertEquals(SettingsActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(map).clickMenuItem(R.id.find_friends));
		assertEquals(InviteActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(map).clickMenuItem(R.id.logout));
		assertTrue(map.isFinishing());
		String token = PreferenceManager.getDefaultSharedPreferences(map).getString("apiToken", null);
		shadowOf(login).receiveResult(map.getIntent(), shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		assertFalse(login.isFinishing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(login).contains("apiToken"));
		assertFalse(BaseActivity.db.networkEnabled("facebook"));
		until("the server logout", () -> !api.tokens.containsKey(token));
	}
}
