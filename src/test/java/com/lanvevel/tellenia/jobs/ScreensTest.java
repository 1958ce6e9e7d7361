/*
 * Opens the settings and photo screens that the journey tests never reach, each with the same
 * location extras, and checks one piece of content on each: the photo screen's fullscreen window
 * flag, the networks screen's ticks, and texts on the about and help screens.
 */
package com.lanvevel.tellenia.jobs;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanvevel.tellenia.activities.checkin.PhotoView;
import com.lanvevel.tellenia.activities.settings.*;
import com.tellenia.android.snapp.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ScreensTest extends JobsBase {
	private static Intent screen(Class<? extends Activity> type) {
		Context context = RuntimeEnvironment.getApplication();
		// Every screen receives JobsBase's LAT and LNG as its current latitude and longitude
		// extras.
		return new Intent(context, type).putExtra("currentLatitude", LAT).putExtra("currentLongitude", LNG);
	}

	/** The screens that no job test opens show what their code and layouts give them. */
	@Test
	public void screensNoJobOpensShowTheirContent() {
		PhotoView camera = build(PhotoView.class, screen(PhotoView.class));
		// A nonzero result after masking means the FLAG_FULLSCREEN bit is set on the window.
		assertNotEquals(0, camera.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// no network connected yet: no row is ticked
		assertFalse(shown(build(SettingsNetworksActivity.class, screen(SettingsNetworksActivity.class)), R.id.tick_facebook));
		assertEquals("Your check-ins are shared only with your friends.", text(build(SettingsAbout.class, screen(SettingsAbout.class)), R.id.label_privacypolicy));
		ViewGroup help = (ViewGroup) build(SettingsHelp.class, screen(SettingsHelp.class)).findViewById(R.id.main);
		assertTrue(((TextView) help.getChildAt(0)).getText().toString().startsWith("Tap a pin"));
	}
}
