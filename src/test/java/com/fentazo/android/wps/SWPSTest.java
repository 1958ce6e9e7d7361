package com.fentazo.android.wps;

import static org.junit.Assert.*;

import com.fentazo.android.loc8rengine.Loc8rEngine;
import com.fentazo.android.loc8rengine.Loc8rLocation;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SWPSTest {

	private static Wap wap(String mac, double lat, double lng, int rssi) {
		return new Wap(Loc8rEngine.macToInteger(mac), lat, lng, 2, 15, 1, 2).setRSSI(rssi);
	}

	@Test
	public void positionIsWeightedCentreOfNearbyAccessPoints() {
		ArrayList<Wap> aps = new ArrayList<Wap>(Arrays.asList(
				wap("00:11:22:33:44:01", 51.5000, -0.1200, -55),
				wap("00:11:22:33:44:02", 51.5004, -0.1200, -70),
				wap("00:11:22:33:44:03", 51.5000, -0.1206, -85)));
		Loc8rLocation fix = SWPS.getPosition(aps, 1);
		assertNotNull(fix);
		assertTrue(fix.getLatitude() > 51.5000 && fix.getLatitude() < 51.5002);
		assertTrue(fix.getLongitude() < -0.1200 && fix.getLongitude() > -0.1203);
		assertEquals(15f, fix.getAccuracy(), 0.01);
		assertEquals(2, fix.getLevel());
		assertEquals(55, fix.getSatNumber());
		assertEquals(Loc8rLocation.PROVIDER_FENTAZO_WIFI, fix.getProvider());
	}

	@Test
	public void noAccessPointsGiveNoPosition() {
		assertNull(SWPS.getPosition(new ArrayList<Wap>(), 1));
		// rows without coordinates (0,0) are skipped by the centroid
		assertNull(SWPS.getPosition(new ArrayList<Wap>(Arrays.asList(wap("00:11:22:33:44:09", 0, 0, -60))), 1));
	}
}
