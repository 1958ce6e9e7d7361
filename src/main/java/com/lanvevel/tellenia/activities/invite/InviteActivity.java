/*
 * Shows a map of the user's last known position behind a scrollable menu of three invite options:
 * network friends, email and SMS. Each option starts its own invite activity for a result. The
 * last known latitude and longitude are passed as extras only when a location is available.
 */
package com.lanvevel.tellenia.activities.invite;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.tellenia.android.snapp.R;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.activities.BaseMapActivity;

public class InviteActivity extends BaseMapActivity {
	/**
	 * Kept so the anonymous click listeners can reach the activity, because inside them this
	 * refers to the listener.
	 */
	private InviteActivity context = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite);

		initUI();
	}
	
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		ScrollView main = (ScrollView)findViewById(R.id.main);
		LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		(main_params).setMargins(0, 0-mapview.getHeight(), 0, 0);
		main.setLayoutParams(main_params);
		
		// set google map location to latest user location
		if (BaseActivity.latestLocation != null) {
			MapController map_controller = mapview.getController();
			// GeoPoint takes integer microdegrees, so degrees are scaled by one million and
			// truncated; for example, latitude 51.5012345 becomes 51501234.
			GeoPoint center = new GeoPoint(
					(int) (BaseActivity.latestLocation.getLatitude() * 1000000),
					(int) (BaseActivity.latestLocation.getLongitude() * 1000000));
			map_controller.setCenter(center);
			map_controller.setZoom(18);
		}
	}
	
	private void initUI() {
		LinearLayout opt_network = (LinearLayout)findViewById(R.id.opt_networkfriends);
		LinearLayout opt_email = (LinearLayout)findViewById(R.id.opt_email);
		LinearLayout opt_sms = (LinearLayout)findViewById(R.id.opt_sms);
		
		opt_network.setOnClickListener(new View.OnClickListener() {	public void onClick(View v) {
			Intent invite_intent = new Intent(context,InviteNetworksActivity.class);
			if (BaseActivity.latestLocation != null) {
				invite_intent.putExtra("currentLatitude", BaseActivity.latestLocation.getLatitude());
				invite_intent.putExtra("currentLongitude", BaseActivity.latestLocation.getLongitude());
			}
			// All three options use request code 0, so a result cannot tell them apart by code.
			context.startActivityForResult(invite_intent,0);
		}});
		
		opt_email.setOnClickListener(new View.OnClickListener() {	public void onClick(View v) {
			Intent invite_intent = new Intent(context,InviteEmailActivity.class);
			if (BaseActivity.latestLocation != null) {
				invite_intent.putExtra("currentLatitude", BaseActivity.latestLocation.getLatitude());
				invite_intent.putExtra("currentLongitude", BaseActivity.latestLocation.getLongitude());
			}
			context.startActivityForResult(invite_intent,0);
		}});
		
		opt_sms.setOnClickListener(new View.OnClickListener() {	public void onClick(View v) {
			Intent invite_intent = new Intent(context,InviteSMSActivity.class);
			if (BaseActivity.latestLocation != null) {
				invite_intent.putExtra("currentLatitude", BaseActivity.latestLocation.getLatitude());
				invite_intent.putExtra("currentLongitude", BaseActivity.latestLocation.getLongitude());
			}
			context.startActivityForResult(invite_intent,0);
		}});
	}
}
