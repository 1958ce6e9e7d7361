package com.lanvevel.tellenia.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.activities.settings.SettingsProfileActivity;
import com.lanvevel.tellenia.lib.network.Network_Friendswhere;
import com.tellenia.android.snapp.R;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Networks;
import standin.StandInServer;
import standin.TelleniaApi;

/** Linking and unlinking networks: sign-in stores locally, settings link on the server, one network must stay. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	private StandInServer server;
	private TelleniaApi api;
	private final StringBuilder calls = new StringBuilder();
	private final Network.NetworkListener listener = new Network.NetworkListener() {
		public void networkDidEnable(String ref, JsonObject userInfo) {
			calls.append("enabled ").append(ref);
		}

		public void networkDidNotEnable(boolean supressDialogs) {
			calls.append("not ").append(supressDialogs);
		}
	};

	@Before
	public void start() throws Exception {
		server = StandInServer.start(0);
		server.pointProperties();
		api = server.part(TelleniaApi.class);
		BaseActivity.facebook = null;
		Robolectric.buildActivity(BaseActivity.class).setup();
	}

	@After
	public void stop() {
		server.stop();
		BaseActivity.current = null;
	}

	private static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Fills the Friendswhere login dialog and waits for the listener. */
	private String friendswhere(Network_Friendswhere network, boolean skipRemote, String email, String password) throws Exception {
		calls.setLength(0);
		network.enable(listener, skipRemote);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.field_email)).setText(email);
		((EditText) dialog.findViewById(R.id.field_password)).setText(password);
		dialog.findViewById(R.id.btn_login).performClick();
		until(() -> calls.length() > 0);
		return calls.toString();
	}

	private void signedInAs(long userid) {
		api.tokens.put("t" + userid, userid);
		PreferenceManager.getDefaultSharedPreferences(BaseActivity.current).edit().putString("apiToken", "t" + userid).commit();
	}

	private boolean linkedOnServer(long userid, String ref) {
		return api.user(userid).getAsJsonObject("networks").has(ref);
	}

	@Test
	public void signInStoresTheNetworkLocallyOnly() throws Exception {
		Network_Friendswhere network = new Network_Friendswhere();
		// no API token yet: a server link would be refused
		assertEquals("enabled friendswhere", friendswhere(network, true, "joy@example.com", "joy-pass"));
		assertTrue(BaseActivity.db.networkEnabled("friendswhere"));
		assertEquals(4009, server.part(Networks.class).account("friendswhere", network.network.getAsJsonObject("auth_data")).get("id").getAsLong());

		assertEquals("not false", friendswhere(new Network_Friendswhere(), true, "joy@example.com", "wrong"));
	}

	@Test
	public void settingsLinkOnTheServerUnlessLinkedElsewhere() throws Exception {
		signedInAs(1);
		assertEquals("enabled friendswhere", friendswhere(new Network_Friendswhere(), false, "joy@example.com", "joy-pass"));
		assertTrue(linkedOnServer(1, "friendswhere"));

		// cara's account belongs to user 3
		assertEquals("not true", friendswhere(new Network_Friendswhere(), false, "cara@example.com", "cara-pass"));
	}

	@Test
	public void oneNetworkMustStayAndUnlinkReachesTheServer() throws Exception {
		signedInAs(1);
		BaseActivity.db.storeNetwork("foursquare", "{\"accessToken\":\"x\"}", 2001, null, true);
		SettingsProfileActivity settings = Robolectric.buildActivity(SettingsProfileActivity.class).setup().get();
		settings.findViewById(R.id.opt_network_foursquare).performClick();
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals("You need atleast one network connected to your account", message.getText().toString());
		assertTrue(BaseActivity.db.networkEnabled("foursquare"));

		BaseActivity.db.storeNetwork("twitter", "{\"accessToken\":\"y\"}", 3008, null, true);
		settings = Robolectric.buildActivity(SettingsProfileActivity.class).setup().get();
		settings.findViewById(R.id.opt_network_foursquare).performClick();
		assertFalse(BaseActivity.db.networkEnabled("foursquare"));
		until(() -> !linkedOnServer(1, "foursquare"));
	}
}
