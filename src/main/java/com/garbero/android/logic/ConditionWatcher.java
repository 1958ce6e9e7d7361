/*
 * For each device-condition filter, registers one broadcast receiver for the matching system
 * actions on the client's context and keeps it in receivers under that filter. Each broadcast
 * becomes a Tree that names the condition and the action and adds readings for that filter.
 * conditionChanged hands the Tree to client.reportConditionChange, and a connected network also
 * triggers client.onNetworkConnection. unhookAll unregisters every receiver.
 */
package com.garbero.android.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import com.garbero.android.common.Configuration;
import com.garbero.android.common.Tree;
import com.garbero.android.device.conditions.ScreenCondition;
import com.garbero.android.util.LibLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Watches the device conditions the server's filter names (one broadcast receiver per filter) and
 * reports each change to the client. When the network connects, the client is told so that
 * offline sessions go back online.
 */
public class ConditionWatcher {

	private static final String TAG = ConditionWatcher.class.getSimpleName();

	private final Client client;
	/**
	 * One receiver per filter; hook and unhookAll change it only under this object's lock.
	 */
	private final Map<Configuration.Filter, BroadcastReceiver> receivers = new HashMap<Configuration.Filter, BroadcastReceiver>();

	public ConditionWatcher(Client client) {
		this.client = client;
	}

	public synchronized void hook(final Configuration.Filter filter) {
		// Hooking the same filter twice does nothing, so no broadcast is reported twice.
		if (this.receivers.containsKey(filter)) {
			return;
		}
		IntentFilter actions = new IntentFilter();
		switch (filter) {
		case Screen:
			actions.addAction(Intent.ACTION_SCREEN_ON);
			actions.addAction(Intent.ACTION_SCREEN_OFF);
			actions.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
			break;
		case Power:
			// Battery-changed is a sticky broadcast, so registering for it delivers the current
			// battery state at once and the Power hook reports right away.
			actions.addAction(Intent.ACTION_BATTERY_CHANGED);
			break;
		case Location:
			actions.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
			break;
		case Network:
			actions.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			break;
		case Telephony:
			actions.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
			break;
		case System:
			actions.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
			actions.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
			break;
		default:
			// custom conditions are the application's own; no receiver watches them
			return;
		}
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The receiver is registered without a handler, so onReceive and therefore
				// conditionChanged run on the main thread.
				conditionChanged(filter, intent);
			}
		};
		this.receivers.put(filter, receiver);
		this.client.getContext().registerReceiver(receiver, actions);
		LibLog.v(TAG, "Watching condition " + filter.getKey());
	}

	public synchronized void unhookAll() {
		// Every receiver is unregistered and the map emptied, so a later hook of any filter
		// registers afresh.
		for (BroadcastReceiver receiver : this.receivers.values()) {
			com.garbero.android.util.System.unregisterReceiverSafely(this.client.getContext(), receiver);
		}
		this.receivers.clear();
	}

	private void conditionChanged(Configuration.Filter filter, Intent intent) {
		Context context = this.client.getContext();
		Tree data = new Tree();
		data.setValue("condition", filter.getKey());
		data.setValue("event", intent.getAction());
		boolean connected = false;
		switch (filter) {
		case Screen:
			data.setValue("screen", new ScreenCondition(context).toTree());
			break;
		case Power:
			// Missing extras read as -1 for level and scale and 0 for plugged; e.g. level 45 of
			// scale 100 means 45 %.
			data.setValue("level", intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
			data.setValue("scale", intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1));
			data.setValue("plugged", intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0));
			break;
		case Location:
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// The current on/off state of both providers is read from the location manager.
			data.setValue("gps", lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
			data.setValue("network", lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
			break;
		case Network:
			NetworkInfo ni = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			// No active network counts as disconnected, and its type is null, which Tree leaves
			// out of the JSON.
			connected = ni != null && ni.isConnected();
			data.setValue("connected", connected);
			data.setValue("type", ni == null ? null : ni.getTypeName());
			break;
		case Telephony:
			data.setValue("state", intent.getStringExtra(TelephonyManager.EXTRA_STATE));
			break;
		default:
			break;
		}
		this.client.reportConditionChange(data, filter);
		// The report is sent first and onNetworkConnection follows, so the client sees the
		// connected condition before it acts on the connection.
		if (connected) {
			this.client.onNetworkConnection();
		}
	}
}
