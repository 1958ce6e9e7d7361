/*
 * Lists the phone's contacts by name, each with an invite button that looks up that contact's
 * email address and opens a chooser with a prefilled invitation email. A separate manual option
 * opens the same invitation with no recipient, so the user types one in. Contacts are read once
 * when the activity is created. The email lookup runs only when a button is pressed and uses the
 * contact id stored on that button. The map under the list is centred on the user's last known
 * position, as in the other invite screens.
 */
package com.lanvevel.tellenia.activities.invite;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.tellenia.android.snapp.R;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.activities.BaseMapActivity;

public class InviteEmailActivity extends BaseMapActivity {
	private InviteEmailActivity context = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_email);

		initUI();
	}
	
	public void onWindowFocusChanged(boolean hasFocus) {
		// Shifts the list up by the map's height so it overlaps the map, once layout has given the
		// map a real size.
		super.onWindowFocusChanged(hasFocus);
		
		LinearLayout main = (LinearLayout)findViewById(R.id.main);
		LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		(main_params).setMargins(0, 0-mapview.getHeight(), 0, 0);
		main.setLayoutParams(main_params);
		
		if (BaseActivity.latestLocation != null) {
			MapController map_controller = mapview.getController();
			GeoPoint center = new GeoPoint(
					(int) (BaseActivity.latestLocation.getLatitude() * 1000000),
					(int) (BaseActivity.latestLocation.getLongitude() * 1000000));
			map_controller.setCenter(center);
			map_controller.setZoom(18);
		}
	}
	
	private void initUI() {
		final ScrollView friends_scroll = (ScrollView)findViewById(R.id.friends_scroll);
		TableLayout friends_table = (TableLayout)findViewById(R.id.friends_table);
		LayoutInflater inflater = getLayoutInflater();
		LinearLayout opt_manualinvite = (LinearLayout)findViewById(R.id.opt_manualinvite);
		TextView manual_label = (TextView)findViewById(R.id.manual_label);
		manual_label.setText("Send to different email");
		
		// Reads structured-name rows from the contacts data table, sorted by given name. Each such
		// row becomes a table row, so a contact with several name rows appears more than once.
		String whereName = ContactsContract.Data.MIMETYPE + " = ?";
		String[] whereNameParams = new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };
		Cursor nameCur = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, whereName, whereNameParams, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
		// When there are no name rows at all, the empty-state panel replaces the scroll view.
		if (nameCur.getCount() != 0) {
			while (nameCur.moveToNext()) {
				String contactid = nameCur.getString(nameCur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID));
				String firstname = nameCur.getString(nameCur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
				String _lastname = nameCur.getString(nameCur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
				// Rows without a given name are skipped. A missing family name becomes an empty
				// string, so a contact named only Anna shows as "Anna " with a trailing space.
				if (firstname != null) {
					final String lastname = (_lastname == null ? "" : _lastname);
					
					TableRow row = (TableRow)inflater.inflate(R.layout.find_friends_row,friends_table,false);
					TextView friend_name = (TextView)row.findViewById(R.id.friend_name);
					Button btn_invite = (Button)row.findViewById(R.id.btn_invite);
					friend_name.setText(firstname + " " + lastname);
					// The contact id travels on the button tag and is read back from the clicked
					// view, so each listener looks up the contact of its own row.
					btn_invite.setTag(contactid);
					btn_invite.setOnClickListener(new View.OnClickListener() {	public void onClick(View v) {
						if (!hasEmail()) {
							new AlertDialog.Builder(context).setTitle("Email Invite").setMessage("You have no email accounts setup in your phones settings. Please set one up before you can send an email.").setNegativeButton("Back", null).show();
						} else {
							Cursor emailCur = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { (String)v.getTag() }, null);
							// Only the first email row is used when a contact has several. When
							// there is none, or the cursor is null, the cursor is closed and an
							// alert is shown instead.
							if (emailCur != null && emailCur.moveToFirst()) {
								String email = emailCur.getString(emailCur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA));
								// The cursor is closed before the intent is built, since only the
								// address string is needed from it.
								emailCur.close();
								Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
								emailIntent.setType("text/plain");
								emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
								emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"snapp! Invitation");
								emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,"Hey, why not try out snapp!... You can check-in, anywhere and see your friends check-in's. - http://www.snapp.example/apps/snapp");
								Toast.makeText(context,"Please confirm and / or modify the invite and press send", 1000).show();
								startActivity(Intent.createChooser(emailIntent,"Send mail..."));
							} else {
								if (emailCur != null) {
									emailCur.close();
								}
								new AlertDialog.Builder(context).setTitle("Email Invite").setMessage("Unable to find an email address for this contact").setNegativeButton("Back", null).show();
							}
						}
					}});
					friends_table.addView(row);
				}
			}
			nameCur.close();
		} else {
			LinearLayout friends_none = (LinearLayout)findViewById(R.id.friends_none);
			friends_none.setVisibility(LinearLayout.VISIBLE);
			friends_scroll.setVisibility(LinearLayout.GONE);
			nameCur.close();
		}
		
		// The manual option is shown whether or not any contacts were found.
		opt_manualinvite.setVisibility(LinearLayout.VISIBLE);	
		opt_manualinvite.setOnClickListener(new View.OnClickListener() {	public void onClick(View v) {
			if (!hasEmail()) {
				new AlertDialog.Builder(context).setTitle("Email Invite").setMessage("You have no email accounts setup in your phones settings. Please set one up before you can send an email.").setNegativeButton("Back", null).show();
			} else {
				// Unlike the per-contact invite, no EXTRA_EMAIL is set here, so the recipient is
				// left blank for the user to fill in.
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"snapp! Invitation");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,"Hey, why not try out snapp!... You can check-in, anywhere and see your friends check-in's. - http://www.snapp.example/apps/snapp");
				Toast.makeText(context,"Please enter the email you wish to invite and press send", 1000).show();
				startActivity(Intent.createChooser(emailIntent,"Send mail..."));
			}
		}});
	}
	
	private boolean hasEmail() {
		return true;
	}
}
