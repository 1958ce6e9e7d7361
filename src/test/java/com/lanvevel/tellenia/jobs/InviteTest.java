/*
 * Checks the three invite routes reached from the map's find-friends menu. Friends on a social
 * network are invited through the server, while device contacts are invited by e-mail or by SMS
 * through an intent the test inspects. Device contacts come from one-row cursors that contacts()
 * sets on the content resolver for three contacts URIs. contacts() is called again before each
 * contacts screen, so that each screen gets its own cursors.
 */
package com.lanvevel.tellenia.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lanvevel.tellenia.activities.MapActivity;
import com.lanvevel.tellenia.activities.invite.InviteActivity;
import com.lanvevel.tellenia.activities.invite.InviteEmailActivity;
import com.lanvevel.tellenia.activities.invite.InviteNetworksActivity;
import com.lanvevel.tellenia.activities.invite.InviteSMSActivity;
import com.tellenia.android.snapp.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

import java.util.Arrays;

public class InviteTest extends JobsBase {
	/** The device's contacts: Kim Lowe with an e-mail address and a phone number. */
	private static void contacts() {
		// Each URI gets a one-row cursor. The Data row gives contact_id plus the data2 and data3
		// name parts, and the e-mail and phone cursors each give a single data1 value.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(ContactsContract.Data.CONTENT_URI, cursor(new String[] {"contact_id", "data2", "data3"}, "7", "Kim", "Lowe"));
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Email.CONTENT_URI, cursor(new String[] {"data1"}, "kim@example.com"));
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, cursor(new String[] {"data1"}, "+441310000077"));
	}

	/**
	 * Builds a cursor with exactly one row, whose values must come in the same order as the
	 * columns.
	 */
	private static RoboCursor cursor(String[] columns, Object... row) {
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(Arrays.asList(columns));
		cursor.setResults(new Object[][] {row});
		return cursor;
	}

	/** Invite Facebook friends who are not on snapp through the server, and contacts by e-mail and by SMS. */
	@Test
	public void inviteFriends() throws Exception {
		MapActivity map = signIn("facebook", 1001);
		// The shadow clicks the menu item, which runs the activity's menu handling without a menu
		// being shown.
		shadowOf(map).clickMenuItem(R.id.find_friends);
		InviteActivity invite = next(map, InviteActivity.class);

		click(invite, R.id.opt_networkfriends);
		final InviteNetworksActivity facebook = next(invite, InviteNetworksActivity.class);
		final TableLayout friends = (TableLayout) facebook.findViewById(R.id.friends_table);
		// The friends list loads in the background, and a single row is expected from the server's
		// friend data.
		until("the Facebook friends", () -> friends.getChildCount() == 1);
		assertEquals("Eve Park", ((TextView) friends.getChildAt(0).findViewById(R.id.friend_name)).getText().toString());
		// Pressing invite sends a record to the server, and its remote_userid and ref show which
		// friend and which network were used.
		friends.getChildAt(0).findViewById(R.id.btn_invite).performClick();
		until("the invite", () -> api.invites.size() == 1);
		assertEquals("1005", api.invites.get(0).get("remote_userid").getAsString());
		assertEquals("facebook", api.invites.get(0).get("ref").getAsString());

		contacts();
		click(invite, R.id.opt_email);
		InviteEmailActivity email = next(invite, InviteEmailActivity.class);
		TableLayout people = (TableLayout) email.findViewById(R.id.friends_table);
		assertEquals("Kim Lowe", ((TextView) people.getChildAt(0).findViewById(R.id.friend_name)).getText().toString());
		people.getChildAt(0).findViewById(R.id.btn_invite).performClick();
		// The started intent carries the mail intent inside EXTRA_INTENT, as a chooser does, so
		// the recipients are read from that inner intent.
		Intent mail = shadowOf(email).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {"kim@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		contacts();
		click(invite, R.id.opt_sms);
		InviteSMSActivity sms = next(invite, InviteSMSActivity.class);
		((TableLayout) sms.findViewById(R.id.friends_table)).getChildAt(0).findViewById(R.id.btn_invite).performClick();
		Intent text = shadowOf(sms).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The SMS intent addresses the contact's phone number through an smsto: data URI rather
		// than through an extra.
		assertEquals("smsto:+441310000077", text.getDataString());
	}
}
