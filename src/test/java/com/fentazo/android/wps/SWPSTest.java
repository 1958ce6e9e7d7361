/*
 * Checks that SWPS.getPosition returns null, rather than a position, when the access points give
 * it nothing to work from.
 */
package com.fentazo.android.wps;

import static org.junit.Assert.*;

import com.fentazo.android.loc8rengine.Loc8rEngine;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SWPSTest {

	private static Wap wap(String mac, double lat, double lng, int rssi) {
		// setRSSI returns the same Wap, so the helper can build a scan entry and set its signal
		// strength in one expression.
		return new Wap(Loc8rEngine.macToInteger(mac), lat, lng, 2, 15, 1, 2).setRSSI(rssi);
	}

	@Test
	public void noAccessPointsGiveNoPosition() {
		assertNull(SWPS.getPosition(new ArrayList<Wap>(), 1));
		// rows without coordinates (0,0) are skipped by the centroid
		assertNull(SWPS.getPosition(new ArrayList<Wap>(Arrays.asList(wap("00:11:22:33:44:09", 0, 0, -60))), 1));
	}
}
