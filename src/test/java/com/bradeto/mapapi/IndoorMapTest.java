/*
 * Drives the signed-in map screen: it waits for the single venue pin, taps it, and checks that the
 * indoor map replaces the street map with the venue, its levels and friend pins. It then steps the
 * level buttons up and down and presses back to return. The two helpers read the map's overlays
 * and the pending level.
 */
package com.bradeto.mapapi;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.lanvevel.tellenia.activities.MapActivity;
import com.lanvevel.tellenia.activities.map.BradetoMapHolder;
import com.lanvevel.tellenia.activities.map.MyMap;
import com.lanvevel.tellenia.jobs.JobsBase;
import com.tellenia.android.snapp.R;

import com.bradeto.mapapi.data.AnnotationLayer;
import com.bradeto.mapapi.data.DrawingLevel;
import com.bradeto.mapapi.data.MapData;

import java.util.ArrayList;

import org.junit.Test;

import standin.BradetoApi;

public class IndoorMapTest extends JobsBase {

	/**
	 * The overlay list is copied because the map may change it while the test walks it. Returns
	 * the first item titled "bradeto", or null when none exists.
	 */
	private static OverlayItem venuePin(MyMap view) {
		for (Overlay overlay : new ArrayList<Overlay>(view.getOverlays())) {
			if (overlay instanceof ItemizedOverlay) {
				ItemizedOverlay<?> items = (ItemizedOverlay<?>) overlay;
				for (int i = 0; i < items.size(); i++) {
					if (items.getItem(i).getTitle().equals("bradeto")) return items.getItem(i);
				}
			}
		}
		return null;
	}

	/**
	 * A level counts as shown only when it is the pending one with the given id and both its
	 * geometry and its drawing's entities have loaded.
	 */
	private static boolean shownLevel(MapData mapData, int lid) {
		DrawingLevel level = mapData.getPendingLevel();
		return level != null && level.getLevelId() == lid && level.geometryLoaded() && level.getDrawing().entitiesLoaded();
	}

	/** The venue's pin on the street map opens its indoor map; the level buttons go up and down; back returns. */
	@Test
	public void venuePinOpensIndoorMapWithLevels() throws Exception {
		final MapActivity map = signIn("facebook", 1001);
		final MyMap view = (MyMap) map.findViewById(R.id.mapview);
		// Waits until the pins titled "bradeto" are exactly one, labelled "1".
		until("the venue's pin", () -> pins(view, "bradeto").equals(java.util.List.of("1")));
		tap(view, venuePin(view));
		assertTrue(shown(map, R.id.bradeto_mapview));
		assertFalse(shown(map, R.id.mapview));

		final MapData mapData = BradetoMapHolder.getBradetoManager().getMapData();
		// Waits for both the level controls and a loaded ground level, since either can appear
		// first.
		until("the indoor map", () -> shown(map, R.id.bradetoLevelControls) && shownLevel(mapData, Venue.GROUND));
		assertEquals("Grange Mall", mapData.getCommunity().getName());
		assertTrue(server.part(BradetoApi.class).answers.contains("GET communitymap 200"));
		boolean friendPins = false;
		// True when any layer named BradetoFriendPinLayer has at least one annotation; the list is
		// copied, since it can change while the loop runs.
		for (AnnotationLayer layer : new ArrayList<AnnotationLayer>(mapData.getLayerList()))
			friendPins |= layer.getName().equals("BradetoFriendPinLayer") && !layer.getAnnotationList().isEmpty();
		assertTrue(friendPins);

		click(map, R.id.bradetoLevelUpBtn);
		until("the upper level", () -> shownLevel(mapData, Venue.UPPER));
		// UPPER is the top of the two levels, so a second press must leave the pending level at
		// UPPER.
		click(map, R.id.bradetoLevelUpBtn);
		assertEquals(Venue.UPPER, mapData.getPendingLevel().getLevelId());
		click(map, R.id.bradetoLevelDownBtn);
		until("the ground level", () -> shownLevel(mapData, Venue.GROUND));

		// Back from the indoor map restores the street map, hides the level controls and closes
		// the community.
		map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shown(map, R.id.mapview));
		assertFalse(shown(map, R.id.bradeto_mapview));
		assertFalse(shown(map, R.id.bradetoLevelControls));
		assertNull(mapData.getCommunity());
	}
}
