/*
 * Runs each identify request on a new worker thread, then posts one IdentifyResponse back through
 * this Handler's looper, where every registered listener receives the same object. requestUsers
 * builds the request Tree and parses the user list from an OK reply. Any exception gives an empty
 * list.
 */
package com.garbero.android.logic;

import android.content.Context;
import android.os.Handler;

import com.garbero.android.common.Tree;
import com.garbero.android.common.User;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Network;
import com.garbero.android.util.Protocol;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the server which testers the application has (device/identify) on a worker thread, and
 * hands the answer to the listeners on the thread this handler was made on (the main thread).
 * Every identify gives exactly one non-null response; any failure gives an empty user list.
 */
public class IdentifyHandler extends Handler {

	private static final String TAG = IdentifyHandler.class.getSimpleName();

	public interface OnIdentifyFinishedListener {
		void onIdentifyFinished(IdentifyResponse response);
	}

	private final List<OnIdentifyFinishedListener> listeners = new ArrayList<OnIdentifyFinishedListener>();

	/**
	 * Made on the main thread, which the listeners then run on.
	 */
	public IdentifyHandler(Context context) {
	}

	public void addOnIdentifyFinishedListener(OnIdentifyFinishedListener listener) {
		this.listeners.add(listener);
	}

	public void identify(final String apiKey) {
		Thread identifyThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The blocking network call runs here, off the handler's thread; the response is
				// complete before it is posted, so the listeners only read it.
				final IdentifyResponse response = new IdentifyResponse(requestUsers(apiKey));
				post(new Runnable() {
					@Override
					public void run() {
						for (OnIdentifyFinishedListener l : listeners) {
							l.onIdentifyFinished(response);
						}
					}
				});
			}
		});
		identifyThread.setName("GarberoIdentify");
		identifyThread.start();
	}

	private List<User> requestUsers(String apiKey) {
		List<User> users = new ArrayList<User>();
		Tree request = new Tree();
		request.setValue(Protocol.IC.APP_KEY, apiKey);
		try {
			JSONObject response = Network.sendRequest("device/identify", request);
			// A null reply, or any status but OK, leaves the list empty without an error.
			if (response != null && Protocol.SC.OK.equals(response.optString(Protocol.CC.STATUS))) {
				JSONArray list = response.getJSONArray(Protocol.IC.USERS);
				for (int i = 0; i < list.length(); i++) {
					JSONObject u = list.getJSONObject(i);
					// The name falls back to the email and the avatar to null; a user without an
					// email throws JSONException, which empties the whole list below.
					users.add(new User(u.getString(Protocol.IC.EMAIL), u.optString(Protocol.IC.NAME, u.getString(Protocol.IC.EMAIL)),
							u.optString(Protocol.IC.AVATAR, null)));
				}
			}
		} catch (Exception e) {
			LibLog.w(TAG, "Identify failed: " + e);
			// Cleared so users parsed before the failure are not returned as a partial list.
			users.clear();
		}
		return users;
	}
}
