/*
 * Fetches one place on a background thread, from Facebook's graph by id or from Foursquare's
 * venues endpoint. The listener is handed the raw JSON as that network returns it.
 */
package com.lanvevel.tellenia.lib;

import com.google.gson.JsonObject;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.lib.network.Network_Facebook;
import com.lanvevel.tellenia.lib.network.Network_Foursquare;

import java.util.EventListener;

/**
 * Loads one place by id: FOURSQUARE answers {"venue":{...}}, FACEBOOK the flat place object.
 */
public class Place {
	/**
	 * The ordinal is the "placeNetwork" preference.
	 */
	public enum PlaceNetwork { FOURSQUARE, FACEBOOK }

	public interface PlaceListener extends EventListener {
		void didLoadPlace(JsonObject place);
	}

	/**
	 * Foursquare is used unless network() picks Facebook. id must be set before execute, as it
	 * goes straight into the request.
	 */
	private PlaceNetwork network = PlaceNetwork.FOURSQUARE;
	private String id = null;
	private PlaceListener listener = null;

	public Place network(PlaceNetwork network) {
		this.network = network;
		return this;
	}

	public Place id(String id) {
		this.id = id;
		return this;
	}

	public Place listener(PlaceListener listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * Loads on a new thread. The listener is called on the UI thread when an activity is current;
	 * a failure is only logged.
	 */
	public void execute() {
		new Thread(new Runnable() {
			public void run() {
				final JsonObject place;
				try {
					if (network == PlaceNetwork.FACEBOOK) {
						// the shared client gets the stored token from the Network_Facebook constructor
						BaseActivity.initFacebook();
						new Network_Facebook();
						place = BaseActivity.facebook.request(id).getAsJsonObject();
					} else {
						// The Foursquare answer is passed on whole, so the listener receives the
						// wrapper holding "venue", not the venue itself.
						place = new Network_Foursquare().request("venues/" + id);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// On any failure the listener is never called; callers get no failure signal.
					return;
				}
				Runnable deliver = new Runnable() {
					public void run() {
						// The listener is read when delivery runs, not when execute is called.
						if (listener != null)
							listener.didLoadPlace(place);
					}
				};
				// With no current activity, the listener runs on this worker thread instead.
				if (BaseActivity.current != null)
					BaseActivity.current.runOnUiThread(deliver);
				else
					deliver.run();
			}
		}).start();
	}
}
