/*
 * Builds a place search with chained setters, then execute runs search on a background thread and
 * hands the result to the listener. search builds one Bundle of parameters and sends it to either
 * Facebook's graph search or Foursquare's venues/search. It returns the array under "data" or
 * "venues". Any exception, including a missing array, becomes failedToFindPlaces.
 */
package com.lanvevel.tellenia.lib;

import android.os.Bundle;

import com.google.gson.JsonArray;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.lib.network.Network_Facebook;
import com.lanvevel.tellenia.lib.network.Network_Foursquare;

import java.util.EventListener;

/**
 * Searches places around a point (nearest first), optionally by text, on the network chosen by the
 * "placeNetwork" preference. Results come as Foursquare venues or Facebook places.
 */
public class PlaceSearch {
	/**
	 * The ordinal is the "placeNetwork" preference.
	 */
	public enum PlaceSearchNetwork { FOURSQUARE, FACEBOOK }

	public interface PlaceSearchListener extends EventListener {
		void didFindPlaces(JsonArray places);
		void failedToFindPlaces();
	}

	private PlaceSearchNetwork network = PlaceSearchNetwork.FOURSQUARE;
	/**
	 * Left at 0 unless set, so an unset point searches around 0,0.
	 */
	private double latitude = 0;
	private double longitude = 0;
	private String query = null;
	/**
	 * 0 or below means no limit parameter is sent.
	 */
	private int limit = 0;
	private PlaceSearchListener listener = null;

	public PlaceSearch network(PlaceSearchNetwork network) {
		this.network = network;
		return this;
	}

	public PlaceSearch latitude(double latitude) {
		this.latitude = latitude;
		return this;
	}

	public PlaceSearch longitude(double longitude) {
		this.longitude = longitude;
		return this;
	}

	/**
	 * null lists the nearby places.
	 */
	public PlaceSearch query(String query) {
		this.query = query;
		return this;
	}

	public PlaceSearch limit(int limit) {
		this.limit = limit;
		return this;
	}

	public PlaceSearch listener(PlaceSearchListener listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * Searches on a new thread. The listener is called on the UI thread when an activity is current.
	 */
	public void execute() {
		new Thread(new Runnable() {
			public void run() {
				// Stays null when search throws, which is what selects failedToFindPlaces below.
				JsonArray places = null;
				try {
					places = search();
				} catch (Exception e) {
					e.printStackTrace();
				}
				final JsonArray result = places;
				Runnable deliver = new Runnable() {
					public void run() {
						// Without a listener the result is dropped.
						if (listener == null)
							return;
						if (result != null)
							listener.didFindPlaces(result);
						else
							listener.failedToFindPlaces();
					}
				};
				// With no current activity, the listener is called on this worker thread.
				if (BaseActivity.current != null)
					BaseActivity.current.runOnUiThread(deliver);
				else
					deliver.run();
			}
		}).start();
	}

	private JsonArray search() throws Exception {
		Bundle params = new Bundle();
		// For example, limit 10 sends "10", while limit 0 or -1 sends nothing and leaves the count
		// to the network.
		if (limit > 0)
			params.putString("limit", Integer.toString(limit));

		if (network == PlaceSearchNetwork.FACEBOOK) {
			params.putString("type", "place");
			// The doubles are joined as text. For example, 48.1 and 11.5 become "48.1,11.5".
			params.putString("center", latitude + "," + longitude);
			if (query != null)
				params.putString("q", query);
			// the shared client gets the stored token from the Network_Facebook constructor
			BaseActivity.initFacebook();
			new Network_Facebook();
			// A response without "data" makes get return null, and the call throws. execute turns
			// that into failedToFindPlaces.
			return BaseActivity.facebook.request("search", params).getAsJsonObject().get("data").getAsJsonArray();
		}

		// Foursquare takes the same "lat,lng" text as "ll", and the text search as "query" rather
		// than "q".
		params.putString("ll", latitude + "," + longitude);
		if (query != null)
			params.putString("query", query);
		// The array under "venues" is returned; a missing key throws and counts as a failed
		// search.
		return new Network_Foursquare().request("venues/search", params).get("venues").getAsJsonArray();
	}
}
