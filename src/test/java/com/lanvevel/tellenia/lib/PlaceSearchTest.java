/*
 * Runs PlaceSearch and Place against a StandInServer and collects what their listeners report in
 * the shared found list. start() issues a Facebook token from the server's Networks part and
 * stores it as a connected network for id 1001, so Facebook searches and loads can authenticate.
 * search() clears found, starts one request and then calls waitFor(). waitFor() sleeps and drains
 * the main looper until the expected number of callbacks arrive or about six seconds pass.
 */
package com.lanvevel.tellenia.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvevel.tellenia.activities.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Networks;
import standin.StandInServer;

/** Place searches and place loads on the network that the "placeNetwork" index picks (0 Foursquare, 1 Facebook). */
@RunWith(RobolectricTestRunner.class)
public class PlaceSearchTest {
	private StandInServer server;
	/**
	 * Filled by listener callbacks and read by waitFor(). It is cleared before each request, so
	 * found.get(0) is that request's answer.
	 */
	private final List<String> found = new ArrayList<String>();

	@Before
	public void start() throws Exception {
		server = StandInServer.start(0);
		server.pointProperties();
		BaseActivity.facebook = null;
		Robolectric.buildActivity(BaseActivity.class).setup();
		String token = server.part(Networks.class).issue("facebook", 1001);
		BaseActivity.db.storeNetwork("facebook", "{\"accessToken\":\"" + token + "\"}", 1001, null, true);
	}

	@After
	public void stop() {
		server.stop();
		BaseActivity.current = null;
	}

	/**
	 * Waits up to 300 rounds of 20 ms, about 6 s. Each round idles the main looper so callbacks
	 * posted to it can run; without that, found would not grow. The final assert fails if too few
	 * arrived, or if more than count arrived by then.
	 */
	private void waitFor(int count) throws InterruptedException {
		for (int i = 0; i < 300 && found.size() < count; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, found.size());
	}

	/** The names found around the device (55.95,-3.19), in order, "failed" on failure. */
	private String search(int placeNetwork) throws InterruptedException {
		found.clear();
		// values()[placeNetwork] ties the index to the enum's declaration order, so reordering
		// PlaceSearchNetwork changes which network each index picks.
		new PlaceSearch().network(PlaceSearch.PlaceSearchNetwork.values()[placeNetwork]).latitude(55.95).longitude(-3.19)
			.listener(new PlaceSearch.PlaceSearchListener() {
				public void didFindPlaces(JsonArray places) {
					// Results must be delivered on the main thread, not on the thread that did the
					// fetch.
					assertSame(Looper.getMainLooper(), Looper.myLooper());
					List<String> names = new ArrayList<String>();
					for (JsonElement place : places)
						names.add(place.getAsJsonObject().get("name").getAsString());
					// Adds one entry per callback: the place names joined with commas, for example
					// "Cafe Lumen,Grange Books,Castle View Bar".
					found.add(String.join(",", names));
				}

				public void failedToFindPlaces() {
					found.add("failed");
				}
			}).execute();
		waitFor(1);
		return found.get(0);
	}

	/** The index picks the network; the places come nearest first (limit and text search run in SettingsTest.autoCheckin and CheckinTest). */
	@Test
	public void searchFindsNearestFirstOnTheChosenNetwork() throws Exception {
		// Both networks return Cafe Lumen and Grange Books first but differ after that, which
		// shows that the index really switched networks.
		assertEquals("Cafe Lumen,Grange Books,North Station,Park Gym", search(0));
		assertEquals("Cafe Lumen,Grange Books,Castle View Bar", search(1));
	}

	/** Index 1 loads a Facebook place, flat (Foursquare's {"venue"} load runs in PeopleAndPlacesTest.placeInfoScreen). */
	@Test
	public void placeLoadsInTheShapeOfItsNetwork() throws Exception {
		found.clear();
		// Only didLoadPlace is implemented, so a failed load shows up only as waitFor(1) failing
		// after its 6 s wait.
		new Place().network(Place.PlaceNetwork.values()[1]).id("110003").listener(new Place.PlaceListener() {
			public void didLoadPlace(JsonObject place) {
				found.add(place.get("name").getAsString());
			}
		}).execute();
		waitFor(1);
		assertEquals("Castle View Bar", found.get(0));
	}
}
