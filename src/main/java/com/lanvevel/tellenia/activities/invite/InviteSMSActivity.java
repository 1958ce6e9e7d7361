/*
 * Lists the device's contacts that have a given name as rows, each with an invite button, and
 * sends an invitation by handing a prefilled SMS to a messaging app the user chooses. onCreate
 * inflates the layout and calls initUI, which queries the contacts provider once for
 * structured-name rows and adds one table row per contact. The contact id reaches the click
 * handler through the button's tag, and the phone number is looked up only when the button is
 * clicked. When the query returns rows, a manual option is also shown that opens the composer with
 * no recipient; when it returns none, a placeholder replaces the list.
 */
package com.lanvevel.tellenia.activities.invite;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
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

public class InviteSMSActivity extends BaseMapActivity
{
	private InviteSMSActivity context=this; 
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_sms);
		initUI();
	}
	
	public void onWindowFocusChanged(boolean hasFocus)
	{
	    super.onWindowFocusChanged(hasFocus);
	    // pull the content up over the map so the map sits behind it
	    LinearLayout main=(LinearLayout) findViewById(R.id.main);
	    LinearLayout.LayoutParams main_params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);								    
	    // This runs on every focus change, gain or loss, rather than in onCreate, because the map
	    // has a real height only after layout; for example, a 300 px map gives a top margin of
	    // -300.
	    main_params.setMargins(0, 0-mapview.getHeight(), 0, 0);
	    main.setLayoutParams(main_params);
	    
	    if(BaseActivity.latestLocation!=null){
	    	MapController map_controller=mapview.getController();
	    	// GeoPoint takes integer microdegrees, so degrees are scaled by 1e6 and truncated; for
	    	// example, latitude 51.5074 becomes 51507400.
	    	GeoPoint center=new GeoPoint((int)(BaseActivity.latestLocation.getLatitude()*1e6),(int)(BaseActivity.latestLocation.getLongitude()*1e6));
	    	map_controller.setCenter(center);
	    	map_controller.setZoom(18);
	    }
	    
	}
	
	private void initUI()
	{
		ScrollView friends_scroll=(ScrollView) findViewById(R.id.friends_scroll);
		TableLayout friends_table= (TableLayout) findViewById(R.id.friends_table);
		LayoutInflater inflater=getLayoutInflater();
		LinearLayout opt_manualinvite=(LinearLayout) findViewById(R.id.opt_manualinvite);
		TextView manual_label=(TextView) findViewById(R.id.manual_label);
		manual_label.setText("Send to different number");
		
		String whereName = ContactsContract.Data.MIMETYPE + " = ?";
		String[] whereNameParams = new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };
		// A null projection returns every column, and the rows come back sorted by given name.
		Cursor nameCur = getContentResolver().query(ContactsContract.Data.CONTENT_URI,null, whereName, whereNameParams, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
		
		// The check uses the raw row count, so rows that are later skipped still count as a
		// non-empty result.
		if(nameCur.getCount()!=0){
			
			while (nameCur.moveToNext()) {
				String contactid = nameCur.getString(nameCur.getColumnIndexOrThrow(ContactsContract.Data.CONTACT_ID));
				String firstname = nameCur.getString(nameCur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
				String lastname = nameCur.getString(nameCur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
				
				// A contact with no given name gets no row; if every row is skipped, the table
				// stays empty instead of showing the placeholder.
				if(firstname==null) continue;
				if(lastname==null) lastname="";
				
				TableRow row=(TableRow)inflater.inflate( R.layout.find_friends_row, friends_table,false);
				TextView friend_name=(TextView) row.findViewById(R.id.friend_name);
				Button btn_invite=(Button) row.findViewById(R.id.btn_invite);
				friend_name.setText(firstname+" "+lastname);
				// Each listener reads its contact id back from the clicked view's tag, so the id
				// is taken from the button that was pressed.
				btn_invite.setTag(contactid);
				btn_invite.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						String contactid=(String) v.getTag();
						// Only the first phone row is used when a contact has several numbers.
						Cursor phoneCur = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",new String[] { contactid }, null);
						if(phoneCur!=null && phoneCur.moveToFirst())
						{
							String phone = phoneCur.getString(phoneCur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
							Uri uri = Uri.parse("smsto:"+phone);
							
							// ACTION_SENDTO with an smsto URI targets messaging apps, and the
							// "sms_body" extra prefills the message, which the user can still edit
							// before sending.
							Intent smsIntent = new Intent(Intent.ACTION_SENDTO,uri);
							smsIntent.putExtra("sms_body", "Hey, why not try out snapp!... You can check-in, anywhere and see your friends check-in's. - http://www.app-maker.example/apps/invite");
							
							Toast.makeText(context, "Please confirm and / or modify the invite and press send", 1000).show();
							
							startActivity(Intent.createChooser(smsIntent, "Send SMS..."));
						}else{
							new AlertDialog.Builder(context)
							.setTitle("SMS Invite")
							.setMessage("Unable to find a phone number for this contact")
							.setNegativeButton("Back", null)
							.show();
						}
						// The phone cursor is closed on both the found and the not-found paths.
						if(phoneCur!=null) phoneCur.close();
						
					}
				});
				friends_table.addView(row);
			}
			if(nameCur != null && !nameCur.isClosed()){ Log.d("xd", "close sms"); nameCur.close(); }
			opt_manualinvite.setVisibility(LinearLayout.VISIBLE);
			opt_manualinvite.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// A bare smsto URI leaves the recipient empty for the user to type.
					Uri uri = Uri.parse("smsto:");
					
					Intent smsIntent = new Intent(Intent.ACTION_SENDTO,uri);
					smsIntent.putExtra("sms_body", "Hey, why not try out snapp!... You can check-in, anywhere and see your friends check-in's. - http://www.app-maker.example/apps/invite");
					
					Toast.makeText(context, "Please enter the phone number of the person you wish to invite and press send", 1000).show();
					
					startActivity(Intent.createChooser(smsIntent, "Send SMS..."));			
				}
			});
		}else{
			// With no contacts, the friends_none view is shown and the scrolling list is hidden.
			LinearLayout update_progress=(LinearLayout) findViewById(R.id.friends_none);
			update_progress.setVisibility(View.VISIBLE);
			friends_scroll.setVisibility(View.GONE);
			nameCur.close();
		}
	}
}
