package com.lanvevel.tellenia;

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
import android.widget.TabHost;

import com.lanvevel.tellenia.activities.*;
import com.lanvevel.tellenia.activities.checkin.*;
import com.lanvevel.tellenia.activities.invite.*;
import com.lanvevel.tellenia.activities.settings.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScreensTest.RealTabHost.class, ScreensTest.RealTabSpec.class})
public class ScreensTest {

	/** Robolectric's own TabHost shadow keeps tabs out of the TabWidget; these let the platform's TabHost run, as on a device. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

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
		return new Intent(context, type).putExtra("currentLatitude", 37.7849).putExtra("currentLongitude", -122.4074);
	}

	/** Every screen of the app inflates its layout, with the views, art and strings that its code looks up. */
	@Test
	public void everyScreenBuildsFromItsResources() throws Exception {
		StandInServer server = StandInServer.start(0);
		server.pointProperties();
		ProviderInfo contacts = new ProviderInfo();
		contacts.authority = ContactsContract.AUTHORITY;
		Robolectric.buildContentProvider(NoContacts.class).create(contacts);
		try {
			Intent[] screens = {
				screen(LoginActivity.class), screen(MapActivity.class),
				screen(LocationActivity.class).putExtra("place_id", "1").putExtra("place_network", "Foursquare"),
				screen(DirectionsActivity.class).putExtra("from_lat", 37.78).putExtra("from_lon", -122.41).putExtra("to_lat", 37.79).putExtra("to_lon", -122.40),
				screen(PhotoViewActivity.class).putExtra("checkinid", "1"), screen(UserProfileActivity.class),
				screen(UserTrackingActivity.class).putExtra("userid", "1"),
				screen(CheckinActivity.class).putExtra("checkinType", 1).putExtra("checkinLatitude", 37.7849).putExtra("checkinLongitude", -122.4074),
				screen(LocationPickerActivity.class).putExtra("checkinLatitude", 37.7849).putExtra("checkinLongitude", -122.4074),
				screen(PhotoView.class), screen(InviteActivity.class), screen(InviteEmailActivity.class), screen(InviteSMSActivity.class),
				screen(InviteNetworksActivity.class), screen(SettingsActivity.class), screen(SettingsAbout.class), screen(SettingsHelp.class),
				screen(SettingsAutoCheckinActivity.class), screen(SettingsManageLocationActivity.class), screen(SettingsNetworksActivity.class),
				screen(SettingsProfileActivity.class), screen(SettingsTrackingActivity.class) };
			for (Intent intent : screens) {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
				ViewGroup content = (ViewGroup) screen.get().findViewById(android.R.id.content);
				assertTrue(type.getSimpleName(), content.getChildCount() > 0);
				screen.pause().stop().destroy();
			}
		} finally {
			server.stop();
		}
	}
}
