/*
 * Checks sign-in from the launcher and from the login screen against the test server: which snapp
 * account each network identity reaches, which friends it gains, and what the app keeps in
 * preferences and the local db afterwards. Most tests use JobsBase's signIn, which returns the
 * shown map. The Friendswhere test fills the login form dialog itself through logIn.
 */
package com.lanvevel.tellenia.jobs;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.garbero.android.Garbero;
import com.garbero.android.LauncherActivity;
import com.google.gson.JsonObject;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.activities.LoginActivity;
import com.lanvevel.tellenia.activities.MapActivity;
import com.pelleren.PellerenSDK;
import com.tellenia.android.snapp.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.GarberoApi;
import standin.PellerenApi;

public class SignInTest extends JobsBase {
	/** The launcher opens the login screen, and the beta and feedback SDK sessions start with it (as in a new process). */
	@Test
	public void launcherOpensLoginAndStartsTheSdkSessions() throws Exception {
		// The beta SDK's static client and started fields are cleared by reflection, and the
		// feedback SDK's instance is nulled below, so both start their sessions again as in a
		// fresh process.
		for (String name : new String[] {"client", "started"}) {
			Field field = Garbero.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, name.equals("started") ? Boolean.FALSE : null);
		}
		PellerenSDK.sInstance = null;
		Context app = RuntimeEnvironment.getApplication();
		Garbero.setCredentials(app, "tester@snapp.example", "snapp123");

		// Uses the launch intent the package manager gives for the app. The launcher finishes at
		// once after starting login.
		LauncherActivity launcher = build(LauncherActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		assertTrue(launcher.isFinishing());
		LoginActivity login = next(launcher, LoginActivity.class);
		assertTrue(shown(login, R.id.signin_facebook));
		final GarberoApi garbero = server.part(GarberoApi.class);
		final PellerenApi pelleren = PellerenApi.of(server);
		// Exactly one session on each SDK's server side shows that each SDK started once.
		until("the SDK sessions", () -> garbero.sessions.size() == 1 && pelleren.inits.size() == 1);
	}

	/** Sign-in with a network makes or finds the snapp account, keeps its token, profile and networks, and opens the map. */
	@Test
	public void facebookSignInMakesAnAccountAndOpensTheMap() throws Exception {
		MapActivity map = signIn("facebook", 1005);

		// linked finds the account that holds Facebook user 1005, which the sign-in created.
		JsonObject eve = api.linked("facebook", 1005);
		assertEquals("Eve", eve.get("firstname").getAsString());
		// found her Facebook friend Ann (user 1) on snapp
		assertTrue(eve.getAsJsonArray("friends").contains(api.user(1).get("id")));
		String token = PreferenceManager.getDefaultSharedPreferences(map).getString("apiToken", null);
		// The kept token maps to the new account's id in the server's token table.
		assertEquals(eve.get("id").getAsLong(), (long) api.tokens.get(token));
		assertEquals("Eve", BaseActivity.db.getProfile().get("firstname").getAsString());
		assertTrue(BaseActivity.db.networkEnabled("facebook"));
		// The -1 default proves the value was written; 1 is the value the settings screen labels
		// Facebook.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(map).getInt("placeNetwork", -1));
	}

	/** The place network follows the account's networks: Ann signs in with Foursquare, and her linked Facebook decides it. */
	@Test
	public void placeNetworkFollowsTheAccountsNetworks() throws Exception {
		MapActivity map = signIn("foursquare", 2001);
		// A Foursquare sign-in still gives 1, because the account behind it has Facebook linked.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(map).getInt("placeNetwork", -1));
	}

	/** Twitter finds Ben's account (user 2); Foursquare makes one for Hal, a Foursquare friend of Ben's. */
	@Test
	public void twitterAndFoursquareSignIn() throws Exception {
		MapActivity map = signIn("twitter", 3002);
		// Twitter user 3002's token maps to account 2, and that account's Foursquare link is kept
		// locally too.
		assertEquals(2L, (long) api.tokens.get(PreferenceManager.getDefaultSharedPreferences(map).getString("apiToken", null)));
		assertTrue(BaseActivity.db.networkEnabled("foursquare"));

		// A second sign-in in the same test replaces the map. The new account for Foursquare user
		// 2007 lists user 2 as a friend.
		map = signIn("foursquare", 2007);
		JsonObject hal = api.linked("foursquare", 2007);
		assertEquals(hal.get("id").getAsLong(), (long) api.tokens.get(PreferenceManager.getDefaultSharedPreferences(map).getString("apiToken", null)));
		assertTrue(hal.getAsJsonArray("friends").contains(api.user(2).get("id")));
	}

	/** The Friendswhere form: a wrong password is refused; the right one signs in as Cara (user 3). */
	@Test
	public void friendswhereLoginFormRefusesAWrongPassword() throws Exception {
		final LoginActivity login = build(LoginActivity.class, null);
		// performClick opens the form dialog without a touch; logIn then fills whichever dialog is
		// latest.
		login.findViewById(R.id.signin_friendswhere).performClick();
		logIn("cara@example.com", "wrong");
		until("the refusal", () -> "There was a problem logging you in with Friendswhere. Please try again.".equals(dialogMessage()));
		// A refused login leaves no token behind.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(login).contains("apiToken"));

		// The form is opened afresh for the second try.
		login.findViewById(R.id.signin_friendswhere).performClick();
		logIn("cara@example.com", "cara-pass");
		until("the map", () -> started(login, MapActivity.class));
		String token = PreferenceManager.getDefaultSharedPreferences(login).getString("apiToken", null);
		assertEquals(3L, (long) api.tokens.get(token));
	}

	/**
	 * Fills and submits the latest dialog, so that dialog must be the login form. The caller
	 * awaits the outcome.
	 */
	private void logIn(String email, String password) {
		Dialog form = ShadowDialog.getLatestDialog();
		((EditText) form.findViewById(R.id.field_email)).setText(email);
		((EditText) form.findViewById(R.id.field_password)).setText(password);
		form.findViewById(R.id.btn_login).performClick();
	}
}
