package com.lanvevel.tellenia.jobs;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.ViewGroup;

import com.lanvevel.tellenia.activities.*;
import com.lanvevel.tellenia.activities.checkin.*;
import com.lanvevel.tellenia.activities.invite.*;
import com.lanvevel.tellenia.activities.settings.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ScreensTest extends JobsBase {
	/** The device's address book, empty. */
	public static class NoContacts extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return new MatrixCursor(new String[] {"_id"}); }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String where, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	private static Intent screen(Class<? extends Activity> type) {
		Context context = RuntimeEnvironment.getApplication();
		return new Intent(context, type).putExtra("currentLatitude", LAT).putExtra("currentLongitude", LNG);
	}

	/** Every screen of the app inflates its layout, with the views, art and strings that its code looks up. */
	@Test
	public void everyScreenBuildsFromItsResources() throws Exception {
		ProviderInfo contacts = new ProviderInfo();
		contacts.authority = ContactsContract.AUTHORITY;
		Robolectric.buildContentProvider(NoContacts.class).create(contacts);
		Intent[] screens = {
			screen(LoginActivity.class), screen(MapActivity.class),
			screen(LocationActivity.class).putExtra("place_id", "1").putExtra("place_network", "Foursquare"),
			screen(DirectionsActivity.class).putExtra("from_lat", LAT).putExtra("from_lon", LNG).putExtra("to_lat", LAT + 0.01).putExtra("to_lon", LNG + 0.01),
			screen(PhotoViewActivity.class).putExtra("checkinid", "1"), screen(UserProfileActivity.class),
			screen(UserTrackingActivity.class).putExtra("userid", "1"),
			screen(CheckinActivity.class).putExtra("checkinType", 1).putExtra("checkinLatitude", LAT).putExtra("checkinLongitude", LNG),
			screen(LocationPickerActivity.class).putExtra("checkinLatitude", LAT).putExtra("checkinLongitude", LNG),
			screen(PhotoView.class), screen(InviteActivity.class), screen(InviteEmailActivity.class), screen(InviteSMSActivity.class),
			screen(InviteNetworksActivity.class), screen(SettingsActivity.class), screen(SettingsAbout.class), screen(SettingsHelp.class),
			screen(SettingsAutoCheckinActivity.class), screen(SettingsManageLocationActivity.class), screen(SettingsNetworksActivity.class),
			screen(SettingsProfileActivity.class), screen(SettingsTrackingActivity.class) };
		for (Intent intent : screens) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ViewGroup content = (ViewGroup) build(type, intent).findViewById(android.R.id.content);
			assertTrue(type.getSimpleName(), content.getChildCount() > 0);
		}
	}
}
