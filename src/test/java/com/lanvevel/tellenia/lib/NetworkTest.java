/*
 * Checks that the profile settings refuse to turn off the only connected network: a signed-in user
 * with just a Foursquare network taps its option, a dialog explains why, and the network stays
 * enabled. start() brings up a StandInServer and a BaseActivity so BaseActivity.current and
 * BaseActivity.db exist before the test writes to them. stop() clears current so the next test
 * starts without it.
 */
package com.lanvevel.tellenia.lib;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.widget.TextView;

import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.activities.settings.SettingsProfileActivity;
import com.tellenia.android.snapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;
import standin.TelleniaApi;

/** The network rule that linking and unlinking rest on: one network must stay (the link, 409 and unlink paths run in SignInTest and SettingsTest). */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	private StandInServer server;

	@Before
	public void start() throws Exception {
		server = StandInServer.start(0);
		server.pointProperties();
		// BaseActivity.facebook is static, so it is reset here to keep a value from an earlier
		// test out of this one.
		BaseActivity.facebook = null;
		Robolectric.buildActivity(BaseActivity.class).setup();
	}

	@After
	public void stop() {
		server.stop();
		BaseActivity.current = null;
	}

	@Test
	public void oneNetworkMustStay() throws Exception {
		// Maps token t1 to user 1 on the server and saves t1 as the app's apiToken, so the
		// settings screen is signed in with a token the server accepts.
		server.part(TelleniaApi.class).tokens.put("t1", 1L);
		PreferenceManager.getDefaultSharedPreferences(BaseActivity.current).edit().putString("apiToken", "t1").commit();
		// Foursquare is the only stored network, so disabling it would leave none.
		BaseActivity.db.storeNetwork("foursquare", "{\"accessToken\":\"x\"}", 2001, null, true);
		SettingsProfileActivity settings = Robolectric.buildActivity(SettingsProfileActivity.class).setup().get();
		settings.findViewById(R.id.opt_network_foursquare).performClick();
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals("You need atleast one network connected to your account", message.getText().toString());
		// The refusal must leave the stored network enabled, not just show the message.
		assertTrue(BaseActivity.db.networkEnabled("foursquare"));
	}
}
