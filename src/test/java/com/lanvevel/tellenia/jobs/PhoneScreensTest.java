/*
 * Walks every screen reachable from sign-in by synthetic touches on a 360 by 740 dp phone, and at
 * each stop checks that the app's visible views have a size and stay inside their window. touch
 * runs the layout check on the touched view's window, fires a down and an up at the view's centre,
 * then drains the main looper. focused and until wait for what the touch started. Every fits
 * overload leads into the recursive View check, so dialogs and activities are judged the same way.
 */
package com.lanvevel.tellenia.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.time.Duration;

import com.lanvevel.tellenia.activities.LocationActivity;
import com.lanvevel.tellenia.activities.LoginActivity;
import com.lanvevel.tellenia.activities.MapActivity;
import com.lanvevel.tellenia.activities.UserProfileActivity;
import com.lanvevel.tellenia.activities.checkin.CheckinActivity;
import com.lanvevel.tellenia.activities.checkin.LocationPickerActivity;
import com.lanvevel.tellenia.activities.invite.InviteActivity;
import com.lanvevel.tellenia.activities.invite.InviteNetworksActivity;
import com.lanvevel.tellenia.activities.map.MyMap;
import com.lanvevel.tellenia.activities.settings.SettingsActivity;
import com.lanvevel.tellenia.activities.settings.SettingsAutoCheckinActivity;
import com.lanvevel.tellenia.activities.settings.SettingsManageLocationActivity;
import com.tellenia.android.snapp.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The ways in from the sign-in screen, by finger, on a phone of 360 by 740 dp, drawn as on a device. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class PhoneScreensTest extends JobsBase {
	@Test
	public void everyWayInByTouchFitsAPhone() throws Exception {
		// The next Facebook sign-in answers as remote user 1001, so this must be set before the
		// Facebook button is touched further down.
		networks.signingIn.put("facebook", 1001L);
		final LoginActivity login = build(LoginActivity.class, null);
		touch(fits(login).findViewById(R.id.signin_friendswhere));
		// Touching the Friendswhere button leaves its login form as the latest dialog.
		Dialog form = ShadowDialog.getLatestDialog();
		assertTrue(form.isShowing());
		// The form's negative button opens a second dialog, which the next assertion tells apart
		// from the form by identity.
		touch(fits(form).findViewById(android.R.id.button2));
		assertNotSame(form, ShadowDialog.getLatestDialog());
		// Both dialogs are cancelled, so nothing stays over the login screen when its Facebook
		// button is touched.
		fits(ShadowDialog.getLatestDialog()).cancel();
		form.cancel();
		touch(login.findViewById(R.id.signin_facebook));
		until("the map", () -> started(login, MapActivity.class));
		// next reads the screen that login started, and focused lets the map place its panels
		// before anything on it is measured.
		final MapActivity map = focused(next(login, MapActivity.class));
		final MyMap view = (MyMap) map.findViewById(R.id.mapview);
		// Pins are matched by title, and the pin titled 2 must be present for the tap below.
		until("Ben's pin", () -> pins(view, "title").contains("2"));

		touch(fits(map).findViewById(R.id.button_checkin));
		LocationPickerActivity picker = focused(next(map, LocationPickerActivity.class));
		final TableLayout places = (TableLayout) picker.findViewById(R.id.results_table);
		// Three rows are awaited, because touching before they arrive would find no label to
		// touch.
		until("the places nearby", () -> places.getChildCount() == 3);
		// findViewById returns the first label_name in the table's tree, so this touches the first
		// place listed.
		touch(fits(picker).findViewById(R.id.results_table).findViewById(R.id.label_name));
		fits(focused(next(picker, CheckinActivity.class)));

		// Taps the pin titled 2, then waits until the panel shows that user's name before its
		// profile button is touched.
		tap(view, "2");
		until("Ben's panel", () -> "Ben Ross".equals(text(map, R.id.lbl_name)));
		touch(fits(map).findViewById(R.id.btn_viewprofile));
		final UserProfileActivity profile = focused(next(map, UserProfileActivity.class));
		until("Ben's check-ins", () -> ((TableLayout) profile.findViewById(R.id.checkin_table)).getChildCount() > 2);
		// fits runs only after the rows are in, so the filled table is what gets measured.
		fits(profile);
		touch(map.findViewById(R.id.btn_locationinfo));
		final LocationActivity place = focused(next(map, LocationActivity.class));
		until("the place's check-ins", () -> ((TableLayout) place.findViewById(R.id.checkin_table)).getChildCount() == 1);
		fits(place);

		// The options menu is not among the window's views, so its items are chosen through
		// Robolectric's shadow rather than by touch.
		shadowOf(map).clickMenuItem(R.id.find_friends);
		InviteActivity invite = fits(focused(next(map, InviteActivity.class)));
		touch(invite.findViewById(R.id.opt_networkfriends));
		final InviteNetworksActivity friends = focused(next(invite, InviteNetworksActivity.class));
		until("the Facebook friends", () -> ((TableLayout) friends.findViewById(R.id.friends_table)).getChildCount() == 1);
		touch(fits(friends).findViewById(R.id.btn_invite));
		// One entry in api.invites shows that the touch on the invite button reached the server.
		until("the invite", () -> api.invites.size() == 1);

		shadowOf(map).clickMenuItem(R.id.settings);
		SettingsActivity settings = fits(focused(next(map, SettingsActivity.class)));
		touch(settings.findViewById(R.id.opt_autocheckin));
		SettingsAutoCheckinActivity auto = fits(focused(next(settings, SettingsAutoCheckinActivity.class)));
		touch(auto.findViewById(R.id.opt_manage_locations));
		final SettingsManageLocationActivity mine = focused(next(auto, SettingsManageLocationActivity.class));
		until("my places", () -> ((TableLayout) mine.findViewById(R.id.location_table)).getChildCount() == 2);
		// Touching the first place's name toggles its auto check-in, and the first entry in
		// api.autocheckins turning to "0" shows that it was switched off.
		touch(fits(mine).findViewById(R.id.location_table).findViewById(R.id.lbl_name));
		until("Cafe Lumen off", () -> api.autocheckins.get(0).get("enabled").getAsString().equals("0"));
	}

	/** The window takes focus once the screen shows, as on a device (several screens place their panels then). */
	private <T extends Activity> T focused(T screen) {
		// The idle runs what the focus change posted before the screen is handed back for
		// measuring.
		screen.onWindowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	/**
	 * Measures against the dialog's own window, whose decor view becomes the root for the bounds
	 * checks.
	 */
	private static Dialog fits(Dialog dialog) {
		fits(dialog.getWindow().getDecorView());
		return dialog;
	}

	private static <T extends Activity> T fits(T screen) {
		fits(screen.getWindow().getDecorView());
		return screen;
	}

	/** Each shown view of the app's that has something to show has a size and lies on the window (or in its scroll view), and each cell in its row. */
	private static void fits(View view) {
		// Advancing the main looper's clock by 50 ms first runs delayed and posted layout work, so
		// sizes and positions are final when they are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		fits(view, view.getRootView());
	}

	private static void fits(View view, View root) {
		// A hidden view ends the walk for its whole subtree, so the children of a hidden panel are
		// never measured.
		if (!view.isShown())
			return;
		// An id whose top byte is 0x7f comes from the app's own resources, which leaves out
		// framework views such as those with android.R.id ids; getResourceEntryName then has a
		// name to report.
		if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f && shows(view)) {
			String name = view.getResources().getResourceEntryName(view.getId());
			assertTrue(name + " has no size", view.getWidth() > 0 && view.getHeight() > 0);
			Rect at = place(view);
			boolean scrolled = false;
			// Walks up to the root. A ScrollView anywhere on the way frees the view from the
			// vertical bound, because its content may lie below the fold. The horizontal bound
			// still applies.
			for (View p = (View) view.getParent(); p != root; p = (View) p.getParent())
				scrolled |= p instanceof ScrollView;
			// For example, with a root 720 pixels wide, a view from left 650 to right 730 fails,
			// whatever its top and bottom are.
			assertTrue(name + " off the window: " + at, at.left >= 0 && at.right <= root.getWidth()
					&& (scrolled || at.top >= 0 && at.bottom <= root.getHeight()));
		}
		// Applies to every shown child of a TableRow, whether or not it has an app id or content,
		// and compares the window positions of cell and row.
		if (view.getParent() instanceof TableRow) {
			Rect row = place((View) view.getParent()), cell = place(view);
			assertTrue("a cell past its row: " + cell + " in " + row, cell.left >= row.left && cell.right <= row.right);
		}
		// The same root is passed down, so every bound refers to one window.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				fits(((ViewGroup) view).getChildAt(i), root);
	}

	/**
	 * Sets which id-carrying views must have a size: text views with text, image views with a
	 * drawable, clickable views of any kind, and scroll views. Empty containers are skipped, but
	 * their children are still walked.
	 */
	private static boolean shows(View view) {
		if (view instanceof TextView)
			return view.isClickable() || ((TextView) view).getText().length() > 0;
		if (view instanceof ImageView)
			return view.isClickable() || ((ImageView) view).getDrawable() != null;
		return view.isClickable() || view instanceof ScrollView;
	}

	/**
	 * Builds the rectangle in window coordinates, the same frame as the root's width and height,
	 * so the bounds checks compare like with like.
	 */
	private static Rect place(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
	}

	/** A finger on the middle of the view, through its window; the caller then waits for what the touch does. */
	private static void touch(View view) {
		// The touched view's window passes the layout check first, so every stop on the path is
		// measured.
		fits(view);
		assertTrue(view.isShown());
		Rect at = place(view);
		long now = SystemClock.uptimeMillis();
		// Both events go to the root, so the window's own dispatch picks the target under the
		// centre point, as it would for a finger.
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.exactCenterX(), at.exactCenterY(), 0));
		// The up event is stamped 50 ms after the down, which makes a short press rather than a
		// long one.
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.exactCenterX(), at.exactCenterY(), 0));
		// Idling runs the work the click handler posted; slower results are left to the caller's
		// until.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
