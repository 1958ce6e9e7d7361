package com.lanvevel.tellenia.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.gson.JsonObject;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.activities.MapActivity;
import com.lanvevel.tellenia.activities.checkin.CheckinActivity;
import com.lanvevel.tellenia.activities.checkin.LocationPickerActivity;
import com.tellenia.android.snapp.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CheckinTest extends JobsBase {
	/** A5: check in from the map: the place picker lists nearby places nearest first, searches by text, and the form sends the check-in. */
	@Test
	public void checkInAtAPickedPlace() throws Exception {
		MapActivity map = signIn("facebook", 1001);
		until("the fix", () -> BaseActivity.latestLocation != null);
		click(map, R.id.button_checkin);
		LocationPickerActivity picker = next(map, LocationPickerActivity.class);
		final TableLayout results = (TableLayout) picker.findViewById(R.id.results_table);
		until("nearby places", () -> results.getChildCount() == 3);
		assertEquals("Cafe Lumen", ((TextView) results.getChildAt(0).findViewById(R.id.label_name)).getText().toString());
		((EditText) picker.findViewById(R.id.field_search)).setText("books");
		click(picker, R.id.btn_go);
		until("the search", () -> results.getChildCount() == 1);
		results.getChildAt(0).performClick();

		final CheckinActivity form = next(picker, CheckinActivity.class);
		assertEquals("Grange Books", text(form, R.id.label_name));
		assertEquals("22 High Street, Edinburgh", text(form, R.id.label_address));
		((EditText) form.findViewById(R.id.field_comment)).setText("Looking for maps");
		click(form, R.id.btn_checkin);
		until("the check-in", () -> form.isFinishing());
		assertTrue(shadowOf(form).getResultIntent().getBooleanExtra("backToMapProcess", false));
		JsonObject row = api.checkins.get(api.checkins.size() - 1);
		assertEquals(1, row.get("userid").getAsInt());
		assertEquals(0, row.get("type").getAsInt());
		assertEquals("110002", row.get("placeid").getAsString());
		assertEquals("Facebook", row.get("idnetwork").getAsString());
		assertEquals("Looking for maps", row.get("comment").getAsString());
	}

	/** A6: a shout-out from the map needs a comment; with one it is sent at the device's place. */
	@Test
	public void shoutOutNeedsAComment() throws Exception {
		MapActivity map = signIn("facebook", 1001);
		until("the fix", () -> BaseActivity.latestLocation != null);
		click(map, R.id.button_shoutout);
		final CheckinActivity form = next(map, CheckinActivity.class);
		int before = api.checkins.size();
		click(form, R.id.btn_checkin);
		assertEquals("A Comment is required for Shout Outs", dialogMessage());
		Thread.sleep(300);
		assertEquals(before, api.checkins.size());

		((EditText) form.findViewById(R.id.field_comment)).setText("Who is around?");
		click(form, R.id.btn_checkin);
		until("the shout-out", () -> form.isFinishing());
		JsonObject row = api.checkins.get(api.checkins.size() - 1);
		assertEquals(1, row.get("type").getAsInt());
		assertEquals("Who is around?", row.get("comment").getAsString());
		assertEquals(LAT, row.get("latitude").getAsDouble(), 1e-6);
		assertFalse(row.has("placeid"));
	}

	/** A6: opened without coordinates, the shout-out form locates the device first. */
	@Test
	public void shoutOutWithoutCoordinatesLocatesFirst() throws Exception {
		signIn("facebook", 1001);
		moveTo(55.9510, -3.1880);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckinActivity.class).putExtra("checkinType", 1);
		final CheckinActivity form = build(CheckinActivity.class, intent);
		// the form's map marks the place once it is known
		until("the fix", () -> !((MapView) form.findViewById(R.id.mapview)).getOverlays().isEmpty());
		((EditText) form.findViewById(R.id.field_comment)).setText("Over here");
		click(form, R.id.btn_checkin);
		until("the shout-out", () -> form.isFinishing());
		JsonObject row = api.checkins.get(api.checkins.size() - 1);
		assertEquals(55.9510, row.get("latitude").getAsDouble(), 1e-6);
		assertEquals(-3.1880, row.get("longitude").getAsDouble(), 1e-6);
	}
}
