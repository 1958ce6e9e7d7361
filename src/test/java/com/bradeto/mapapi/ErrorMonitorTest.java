/*
 * Checks that opening a venue without a request key fails with INVALID_SESSION_KEY_ERROR after the
 * server answers 401. The error must be reported twice: as one notification and as an alert dialog
 * on the registered activity.
 */
package com.bradeto.mapapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ErrorMonitorTest {

	@Test
	public void failedVenueLoadIsNotifiedAndShownAsAlert() throws Exception {
		Venue venue = new Venue();
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			// no request key: the server refuses the session
			BradetoManager manager = Venue.manager(null);
			manager.getErrorMonitor().setActivityContext(activity);
			assertEquals(BradetoErrors.INVALID_SESSION_KEY_ERROR, Venue.open(manager, Venue.CID));
			// The first recorded answer shows the session POST was refused with 401.
			assertEquals("POST msession 401", venue.api.answers.get(0));

			NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			assertEquals(1, shadowOf(nm).size());

			// The alert is posted to the main looper, so it exists only after the looper runs its
			// queue.
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertNotNull(alert);
			assertEquals(activity.getString(R.string.mic_lib_name), shadowOf(alert).getTitle().toString());
			assertEquals(activity.getString(R.string.invalid_session_key_error),
					((TextView) alert.findViewById(android.R.id.message)).getText().toString());
		} finally {
			venue.stop();
		}
	}
}
