/*
 * Drives the settings screens from a signed-in map and checks what each screen writes to
 * preferences, the local db and the server's api records. Each test signs in through JobsBase and
 * opens the settings hub through the map's menu. It follows each new screen with next, which reads
 * the activity its predecessor started. List dialogs are answered with pick, and finished screens
 * hand their results down with back. Server effects arrive later, so they are awaited with until
 * rather than asserted straight after a click.
 */
package com.lanvevel.tellenia.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.activities.MapActivity;
import com.lanvevel.tellenia.activities.settings.SettingsActivity;
import com.lanvevel.tellenia.activities.settings.SettingsAutoCheckinActivity;
import com.lanvevel.tellenia.activities.settings.SettingsManageLocationActivity;
import com.lanvevel.tellenia.activities.settings.SettingsProfileActivity;
import com.lanvevel.tellenia.activities.settings.SettingsTrackingActivity;
import com.tellenia.android.snapp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends JobsBase {
	private SettingsActivity settings(MapActivity map) {
		// The settings screen is reached through the map's options menu, so the map must already
		// be shown.
		shadowOf(map).clickMenuItem(R.id.settings);
		return next(map, SettingsActivity.class);
	}

	/** Picks a row of the list dialog on top. */
	private static void pick(int position) {
		// Takes the list as the first child of the dialog's content frame, so it works only when a
		// list dialog is the latest dialog shown. Positions count from 0 at the top.
		ListView list = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(list).performItemClick(position);
	}

	/** Hands a finished screen's result to the screen below it. */
	private static void back(Activity from, Activity to) {
		// The request passed is the finished screen's own intent, and the code and data are the
		// ones that screen set before finishing.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** The settings hub sets the map refresh interval, the map type and the place network, and shows the about dialog. */
	@Test
	public void settingsHub() throws Exception {
		SettingsActivity settings = settings(signIn("facebook", 1001));
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(settings);
		// Row 1 of the interval list stores 30000 ms, and the read's default of 0 makes an
		// unwritten key fail.
		click(settings, R.id.opt_checkin_reload_interval);
		pick(1);
		assertEquals(30000, preferences.getInt("checkinReloadInterval", 0));
		click(settings, R.id.opt_maptype);
		pick(0);
		// The default of 1 differs from the expected 0, so only a written value passes; 0 is the
		// map type labelled "Map".
		assertEquals(0, preferences.getInt("mapType", 1));
		assertEquals("Map", text(settings, R.id.lbl_maptype));
		// Before any pick, the place network reads Facebook. Picking row 0 stores 0, which the
		// label then shows as Foursquare.
		assertEquals("Facebook", text(settings, R.id.lbl_placenetwork));
		click(settings, R.id.opt_placenetwork);
		pick(0);
		assertEquals(0, preferences.getInt("placeNetwork", 1));
		assertEquals("Foursquare", text(settings, R.id.lbl_placenetwork));
		click(settings, R.id.opt_about);
		// The about dialog is recognised by its privacy policy label.
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.label_privacypolicy));
	}

	/** Turning auto check-in on starts the map's timer; a place enabled in "manage places" is where the run checks in, with a notice. */
	@Test
	public void autoCheckin() throws Exception {
		final MapActivity map = signIn("facebook", 1001);
		// The auto check-in interval is written before the toggle is switched on, which keeps the
		// run it starts within the waits below.
		PreferenceManager.getDefaultSharedPreferences(map).edit().putInt("autocheckinInterval", 5000).commit();
		SettingsActivity settings = settings(map);
		// places from Foursquare, where the auto check-in places are
		click(settings, R.id.opt_placenetwork);
		// Row 0 is Foursquare, as settingsHub shows.
		pick(0);
		click(settings, R.id.opt_autocheckin);
		SettingsAutoCheckinActivity auto = next(settings, SettingsAutoCheckinActivity.class);
		((ToggleButton) auto.findViewById(R.id.autocheckin_toggle)).setChecked(true);
		// The toggle keeps its state as the string "yes" rather than a boolean.
		assertEquals("yes", PreferenceManager.getDefaultSharedPreferences(map).getString("enableAutoCheckinStr", null));
		click(auto, R.id.opt_manage_locations);
		final SettingsManageLocationActivity places = next(auto, SettingsManageLocationActivity.class);
		final TableLayout table = (TableLayout) places.findViewById(R.id.location_table);
		// Two rows are awaited. Row 0 matches the first entry of api.autocheckins.
		until("the places", () -> table.getChildCount() == 2);
		assertEquals("North Station", ((TextView) table.getChildAt(1).findViewById(R.id.lbl_name)).getText().toString());
		// Each click on row 0 flips the first place's enabled flag on the server, from 1 to 0 and
		// then back to 1, so the run below can check in there.
		table.getChildAt(0).performClick();
		until("Cafe Lumen off", () -> api.autocheckins.get(0).get("enabled").getAsString().equals("0"));
		table.getChildAt(0).performClick();
		until("Cafe Lumen on", () -> api.autocheckins.get(0).get("enabled").getAsString().equals("1"));
		// leaving the screen and coming back lists each place once
		final View lastRow = table.getChildAt(1);
		new Instrumentation().callActivityOnPause(places);
		new Instrumentation().callActivityOnResume(places);
		until("the places again", () -> table.getChildAt(table.getChildCount() - 1) != lastRow);
		// Still two rows after the reload means the old rows were replaced; appending them would
		// give four.
		assertEquals(2, table.getChildCount());

		// the device is at Cafe Lumen, Foursquare's nearest place
		until("the auto check-in", () -> {
			JsonObject last = api.checkins.get(api.checkins.size() - 1);
			// Only a check-in by user 1 from the last 30 seconds counts. Server times are in
			// seconds, so current milliseconds are divided by 1000. Entries without a userid are
			// passed over.
			return last.has("userid") && last.get("userid").getAsInt() == 1 && last.get("time").getAsLong() > System.currentTimeMillis() / 1000 - 30;
		});
		// The run's place id is compared with the id the server holds for the nearest place.
		assertEquals("4b05a1f964a520", api.checkins.get(api.checkins.size() - 1).get("placeid").getAsString());
		NotificationManager notifications = (NotificationManager) map.getSystemService(Context.NOTIFICATION_SERVICE);
		// The check-in notice is posted with id 1000.
		assertNotNull(shadowOf(notifications).getNotification(1000));
	}

	/** The tracking switch tells the server, and the map then reports the device's place as track points. */
	@Test
	public void trackingSettings() throws Exception {
		// Signs in as Facebook user 1004, whose server account is user 4.
		final MapActivity map = signIn("facebook", 1004);
		SettingsActivity settings = settings(map);
		click(settings, R.id.opt_tracking);
		SettingsTrackingActivity tracking = next(settings, SettingsTrackingActivity.class);
		((ToggleButton) tracking.findViewById(R.id.tracking_toggle)).setChecked(true);
		// The first wait also checks that the key exists, since the account's data may not carry
		// enable_tracking until the switch is used.
		until("tracking on", () -> api.user(4).getAsJsonObject("data").has("enable_tracking")
				&& api.user(4).getAsJsonObject("data").get("enable_tracking").getAsString().equals("1"));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(map).getBoolean("enableTracking", false));
		((ToggleButton) tracking.findViewById(R.id.tracking_toggle)).setChecked(false);
		until("tracking off", () -> "0".equals(api.user(4).getAsJsonObject("data").get("enable_tracking").getAsString()));
		// Turning tracking off removes the preference instead of storing false, so contains is
		// what the test checks.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(map).contains("enableTracking"));
	}

	/** The profile screen saves the name, links and unlinks a network, and logs out through the map. */
	@Test
	public void profileSettings() throws Exception {
		MapActivity map = signIn("facebook", 1001);
		SettingsActivity settings = settings(map);
		click(settings, R.id.opt_profile);
		final SettingsProfileActivity profile = next(settings, SettingsProfileActivity.class);
		((EditText) profile.findViewById(R.id.field_name)).setText("Ann Smith");
		// The last word of the typed name ends up as lastname, both on the server and in the local
		// db profile.
		click(profile, R.id.btn_save_changes);
		until("the name saved", () -> api.user(1).get("lastname").getAsString().equals("Smith"));
		// The local profile is checked on its own because it is a second copy of the name.
		until("the name kept", () -> "Smith".equals(BaseActivity.db.getProfile().get("lastname").getAsString()));

		// The next Twitter sign-in answers as remote user 3008, which the linked entry must then
		// carry as remote_userid.
		networks.signingIn.put("twitter", 3008L);
		click(profile, R.id.opt_network_twitter);
		// Linked means both the server entry and the tick on the profile screen; clicking the same
		// option again unlinks it.
		until("Twitter linked", () -> api.user(1).getAsJsonObject("networks").has("twitter") && shown(profile, R.id.tick_twitter));
		assertEquals(3008, api.user(1).getAsJsonObject("networks").getAsJsonObject("twitter").get("remote_userid").getAsInt());
		click(profile, R.id.opt_network_twitter);
		until("Twitter unlinked", () -> !api.user(1).getAsJsonObject("networks").has("twitter"));
		// Unlinking also clears the network in the local db.
		assertFalse(BaseActivity.db.networkEnabled("twitter"));

		// The token is read before logout because logout removes it from preferences; the server's
		// token table is then checked for it.
		final String token = PreferenceManager.getDefaultSharedPreferences(map).getString("apiToken", null);
		click(profile, R.id.btn_logout);
		// Results pass down in the order the screens were stacked, profile to settings and then
		// settings to map, and the map is the screen expected to finish.
		back(profile, settings);
		back(settings, map);
		until("logged out", () -> !api.tokens.containsKey(token));
		assertTrue(map.isFinishing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(map).contains("apiToken"));
	}

	/** Linking a network account that another user has is refused (409); deleting the account removes it on the server. */
	@Test
	public void linkedElsewhereIsRefusedAndAccountDeleted() throws Exception {
		MapActivity map = signIn("facebook", 1001);
		SettingsActivity settings = settings(map);
		click(settings, R.id.opt_profile);
		final SettingsProfileActivity profile = next(settings, SettingsProfileActivity.class);
		networks.signingIn.put("twitter", 3002L); // Ben's
		click(profile, R.id.opt_network_twitter);
		// The refusal reaches the user as a dialog message, and afterwards nothing is linked and
		// the tick stays off.
		until("the refusal", () -> "This Twitter account is linked to another snapp! account".equals(dialogMessage()));
		assertFalse(api.user(1).getAsJsonObject("networks").has("twitter"));
		assertFalse(shown(profile, R.id.tick_twitter));

		// The confirmation's negative button is the one that goes on with the deletion. The
		// account then disappears from api.user and the profile screen finishes.
		click(profile, R.id.btn_delete_account);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		until("the account deleted", () -> api.user(1) == null);
		until("the logout", () -> profile.isFinishing());
	}
}
