package com.lanvevel.tellenia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garbero.android.LauncherActivity;
import com.tellenia.android.snapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/** A1: the launcher hands over to LoginActivity, which comes up with its sign-in buttons and becomes the current screen. */
	@Test
	public void launcherReachesLoginScreen() throws Exception {
		StandInServer server = StandInServer.start(0);
		server.pointProperties();
		try {
			LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
			Intent next = shadowOf(launcher).getNextStartedActivity();
			assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
			assertTrue(launcher.isFinishing());

			LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
			assertNotNull(login.findViewById(R.id.signin_facebook));
			assertNotNull(login.findViewById(R.id.signin_friendswhere));
			assertSame(login, BaseActivity.current);
		} finally {
			server.stop();
		}
	}
}
