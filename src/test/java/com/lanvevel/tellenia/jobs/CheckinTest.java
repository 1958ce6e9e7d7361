/*
 * Robolectric job tests for check-ins from the map screen, built on the JobsBase helpers and its
 * server's api.checkins and api.photos. One test walks the place picker, the check-in form and a
 * camera photo through a failed send and a retry; two cover shout-outs, with and without
 * coordinates passed in. The nested Media provider answers the media store call the photo step
 * makes.
 */
package com.lanvevel.tellenia.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

public class CheckinTest extends JobsBase {
	/** The device's media provider, as far as the camera intent needs it: a scanned file keeps its own file:// address. */
	public static class Media extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Any call returns a Bundle whose EXTRA_STREAM is a file Uri of the path argument,
		 * whatever the method name; every other operation returns null or 0.
		 */
		public Bundle call(String method, String path, Bundle extras) {
			Bundle found = new Bundle();
			found.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return found;
		}
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String where, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	/** Check in from the map: the place picker lists nearby places nearest first, searches by text, and the form sends the check-in with the camera's photo. */
	@Test
	public void checkInAtAPickedPlace() throws Exception {
		// The picker searches around the device, so the test waits for a location before pressing
		// check-in.
		MapActivity map = signIn("facebook", 1001);
		until("the fix", () -> BaseActivity.latestLocation != null);
		click(map, R.id.button_checkin);
		LocationPickerActivity picker = next(map, LocationPickerActivity.class);
		final TableLayout results = (TableLayout) picker.findViewById(R.id.results_table);
		// Three nearby places come back, nearest first; the search text then narrows them to one,
		// which opens the form.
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
		// Registers Media under the media store authority so the photo step finds a provider, with
		// external storage reported as mounted.
		ProviderInfo media = new ProviderInfo();
		media.authority = MediaStore.AUTHORITY;
		Robolectric.buildContentProvider(Media.class).create(media);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(form, R.id.btn_photo);
		// the camera writes its picture into the file the form named, then returns
		Intent camera = shadowOf(form).getNextStartedActivity();
		// EXTRA_OUTPUT holds a file Uri, so its path is written directly with a 60×40 JPEG before
		// the result is delivered.
		try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK, new Intent());
		// the first try finds no network; the second sends the same photo
		System.setProperty("tellenia.api", "http://127.0.0.1:1/api/");
		click(form, R.id.btn_checkin);
		until("the failure", () -> "Unfortunatley, your checkin failed. Please try again.".equals(dialogMessage()));
		server.pointProperties();
		click(form, R.id.btn_checkin);
		until("the check-in", () -> form.isFinishing());
		assertTrue(shadowOf(form).getResultIntent().getBooleanExtra("backToMapProcess", false));
		JsonObject row = api.checkins.get(api.checkins.size() - 1);
		// Type 0 is a place check-in carrying placeid; the shout-outs below have type 1 and no
		// placeid.
		assertEquals(1, row.get("userid").getAsInt());
		assertEquals(0, row.get("type").getAsInt());
		assertEquals("110002", row.get("placeid").getAsString());
		assertEquals("Facebook", row.get("idnetwork").getAsString());
		assertEquals("Looking for maps", row.get("comment").getAsString());
		// the picture, sent at a sixth of its 60 px width
		byte[] photo = api.photos.get("checkin/" + row.get("id").getAsString());
		assertEquals(10, BitmapFactory.decodeByteArray(photo, 0, photo.length).getWidth());
	}

	/** A shout-out from the map needs a comment; with one it is sent at the device's place. */
	@Test
	public void shoutOutNeedsAComment() throws Exception {
		MapActivity map = signIn("facebook", 1001);
		until("the fix", () -> BaseActivity.latestLocation != null);
		click(map, R.id.button_shoutout);
		final CheckinActivity form = next(map, CheckinActivity.class);
		int before = api.checkins.size();
		// With an empty comment the form refuses with a dialog, and the count taken before shows
		// nothing was sent.
		click(form, R.id.btn_checkin);
		assertEquals("A Comment is required for Shout Outs", dialogMessage());
		// The pause gives any stray send time to arrive before the count is compared, as no event
		// marks its absence.
		Thread.sleep(300);
		assertEquals(before, api.checkins.size());

		((EditText) form.findViewById(R.id.field_comment)).setText("Who is around?");
		click(form, R.id.btn_checkin);
		until("the shout-out", () -> form.isFinishing());
		JsonObject row = api.checkins.get(api.checkins.size() - 1);
		assertEquals(1, row.get("type").getAsInt());
		assertEquals("Who is around?", row.get("comment").getAsString());
		// The shout-out carries the device's latitude LAT from JobsBase, to within 1e-6.
		assertEquals(LAT, row.get("latitude").getAsDouble(), 1e-6);
		assertFalse(row.has("placeid"));
	}

	/** Opened without coordinates, the shout-out form locates the device first. */
	@Test
	public void shoutOutWithoutCoordinatesLocatesFirst() throws Exception {
		signIn("facebook", 1001);
		moveTo(55.9510, -3.1880);
		// checkinType 1 opens the form as a shout-out with no coordinates in the intent, so it
		// must find the position moveTo set.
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
