/*
 * Follows the screens reached from a friend's info panel on the map: the place screen, the user's
 * profile with its photo, paging and tabs, and live tracking. bensPanel signs in and taps the
 * friend's pin, which is where the place and profile tests begin, while the tracking test builds
 * its screen directly. Server data is changed while holding the api lock as the screen keeps
 * polling.
 */
package com.lanvevel.tellenia.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.maps.Overlay;
import com.google.gson.JsonObject;
import com.lanvevel.tellenia.activities.LocationActivity;
import com.lanvevel.tellenia.activities.MapActivity;
import com.lanvevel.tellenia.activities.PhotoViewActivity;
import com.lanvevel.tellenia.activities.UserProfileActivity;
import com.lanvevel.tellenia.activities.UserTrackingActivity;
import com.lanvevel.tellenia.activities.checkin.CheckinActivity;
import com.lanvevel.tellenia.activities.map.MyMap;
import com.tellenia.android.snapp.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PeopleAndPlacesTest extends JobsBase {
	/** Signs in as Ann and opens the info panel of Ben's latest check-in (Grange Books). */
	private MapActivity bensPanel() throws Exception {
		MapActivity map = signIn("facebook", 1001);
		final MyMap view = (MyMap) map.findViewById(R.id.mapview);
		// The pin is waited on first, because tap fails the test when no pin has the snippet.
		until("Ben's pin", () -> pins(view, "title").contains("2"));
		tap(view, "2");
		return map;
	}

	/** The panel's place button opens the place's totals and recent check-ins, from where one checks in there. */
	@Test
	public void placeInfoScreen() throws Exception {
		MapActivity map = bensPanel();
		click(map, R.id.btn_locationinfo);
		final LocationActivity place = next(map, LocationActivity.class);
		// The screen loads from the server. The name is waited on, and the totals and the table
		// are then read without waiting.
		until("the place", () -> text(place, R.id.lbl_placename).equals("Grange Books"));
		assertEquals("1", text(place, R.id.lbl_total_people));
		assertEquals("1", text(place, R.id.lbl_total_checkins));
		TableLayout recent = (TableLayout) place.findViewById(R.id.checkin_table);
		assertEquals("Ben", ((TextView) recent.getChildAt(0).findViewById(R.id.lbl_firstname)).getText().toString());

		click(place, R.id.btn_checkin);
		// The check-in form gets the place's id and name as extras, so it can open without a
		// picker.
		Intent checkin = shadowOf(place).getNextStartedActivity();
		assertEquals(CheckinActivity.class.getName(), checkin.getComponent().getClassName());
		assertEquals("4b05a2f964a521", checkin.getStringExtra("place_id"));
		assertEquals("Grange Books", checkin.getStringExtra("place_name"));
	}

	/** The profile shows name, totals and check-ins newest first, opens a full photo, pages, switches to shout-outs and leads to tracking. */
	@Test
	public void userProfileScreen() throws Exception {
		MapActivity map = bensPanel();
		click(map, R.id.btn_viewprofile);
		final UserProfileActivity profile = next(map, UserProfileActivity.class);
		// The name is shown with a trailing space, so the wait compares against that exact text.
		until("the profile", () -> text(profile, R.id.lbl_name).equals("Ben Ross "));
		assertEquals("2", text(profile, R.id.lbl_total_checkins));
		final TableLayout table = (TableLayout) profile.findViewById(R.id.checkin_table);
		// Newest first, so the row at index 0 is the later of the two check-ins.
		assertEquals("Grange Books", ((TextView) table.getChildAt(0).findViewById(R.id.lbl_place)).getText().toString());
		assertEquals("Cafe Lumen", ((TextView) table.getChildAt(1).findViewById(R.id.lbl_place)).getText().toString());

		// The row's photo opens a separate PhotoViewActivity, which loads the image after it has
		// been built.
		table.getChildAt(0).findViewById(R.id.checkin_photo).performClick();
		final PhotoViewActivity photo = next(profile, PhotoViewActivity.class);
		until("the full photo", () -> ((ImageView) photo.findViewById(R.id.photo)).getDrawable() != null);

		// the next page is empty: the load more button goes, the rows stay
		click(profile, R.id.load_more);
		// until returns at once if the count is already 2, so this wait only confirms that no rows
		// were added.
		until("the next page", () -> table.getChildCount() == 2);
		// coming back to the screen shows the first page again, with its load more button
		final View first = table.getChildAt(0);
		new Instrumentation().callActivityOnPause(profile);
		new Instrumentation().callActivityOnResume(profile);
		// The wait ends when the table changes, either in count or in its first row, which shows
		// that the reload rebuilt the views instead of keeping the old ones.
		until("the reload", () -> table.getChildCount() != 2 || table.getChildAt(0) != first);
		// 3 children: the two rows plus the load more row.
		assertEquals(3, table.getChildCount());

		((TabHost) profile.findViewById(R.id.my_tabhost)).getTabWidget().getChildAt(1).performClick();
		until("the shout-outs", () -> table.getChildCount() == 0);

		click(profile, R.id.btn_tracking);
		// Tracking gets the user id under userid, whereas the profile itself was given user_id.
		assertEquals("2", shadowOf(profile).getNextStartedActivity().getStringExtra("userid"));
	}

	/** Tracking draws the polled points; nothing new (304) leaves them, a new point redraws; an unknown user (404) is told. */
	@Test
	public void trackingPollsPoints() throws Exception {
		MapActivity map = signIn("facebook", 1001);
		// A 1000 ms interval lets several polls happen during the test's waits.
		PreferenceManager.getDefaultSharedPreferences(map).edit().putInt("trackingInterval", 1000).commit();
		Intent ben = new Intent(map, UserTrackingActivity.class).putExtra("userid", "2");
		final UserTrackingActivity tracking = build(UserTrackingActivity.class, ben);
		final MyMap view = (MyMap) tracking.findViewById(R.id.mapview);
		// The tracked points are pinned with the title you, and three are expected from the
		// server's stored track.
		until("the points", () -> pins(view, "you").size() == 3);
		assertTrue(text(tracking, R.id.tracking_update_label).startsWith("Last Updated - "));
		// polls with nothing new (304) keep the drawn points
		Overlay drawn = view.getOverlays().get(view.getOverlays().size() - 1);
		final long later = System.currentTimeMillis() + 2500;
		// 2500 ms of wall time at a 1000 ms interval leaves room for at least two polls.
		until("two more polls", () -> System.currentTimeMillis() > later);
		assertSame(drawn, view.getOverlays().get(view.getOverlays().size() - 1));

		JsonObject point = new JsonObject();
		point.addProperty("userid", 2);
		point.addProperty("latitude", 55.9512);
		point.addProperty("longitude", -3.1885);
		// The point's time is one second past now, newer than every stored point, so the next poll
		// has new data.
		point.addProperty("time", System.currentTimeMillis() / 1000 + 1);
		synchronized (api) {
			api.tracks.add(point);
		}
		until("the new point", () -> pins(view, "you").size() == 4);
		// The map recentres on the newest point: 55.9512 is 55951200 in microdegrees.
		assertEquals(55951200, view.getMapCenter().getLatitudeE6());

		Intent nobody = new Intent(RuntimeEnvironment.getApplication(), UserTrackingActivity.class).putExtra("userid", "99");
		// The id 99 belongs to no user, so the screen shows a dialog instead of points.
		build(UserTrackingActivity.class, nobody);
		// String.valueOf turns a null message into "null", so the wait keeps going until a dialog
		// appears instead of throwing.
		until("the unknown user", () -> String.valueOf(dialogMessage()).startsWith("Seems we couldn't find the user"));
	}
}
