/*
 * Round-trips one row through each of two SQLite-backed tables, wap for access points and bound
 * for boundaries, using their data sources. Each test opens its source, writes with raw SQL, reads
 * the row back by key and as a full list, then clears the table and closes the source.
 */
package com.fentazo.android.gis;

import static org.junit.Assert.*;

import android.content.Context;

import com.fentazo.android.gis.database.BoundaryDataSource;
import com.fentazo.android.loc8rengine.Loc8rEngine;
import com.fentazo.android.wps.Wap;
import com.fentazo.android.wps.database.WapDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TablesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void accessPointTableStoresReadsAndClears() {
		long mac = Loc8rEngine.macToInteger("aa:bb:cc:dd:ee:ff");
		WapDataSource waps = new WapDataSource(context);
		waps.open();
		// This positional INSERT depends on the wap table's column order: the assertions tie the
		// 1st, 2nd, 4th, 5th and 7th values to mac, lat, lvl, acc and seq.
		waps.execSQL("INSERT INTO wap VALUES(" + mac + ",51.5,-0.12,3,12.5,0.8,4)");
		Wap wap = waps.getWap(mac);
		assertEquals(mac, wap.mac);
		assertEquals(51.5, wap.lat, 0);
		assertEquals(3, wap.lvl);
		assertEquals(12.5, wap.acc, 0);
		assertEquals(4, wap.seq);
		assertNull(waps.getWap(mac + 1));
		assertEquals(1, waps.getAllWap().size());
		waps.clearDatabase();
		assertTrue(waps.getAllWap().isEmpty());
		waps.close();
	}

	@Test
	public void boundaryTableStoresReadsAndClears() {
		BoundaryDataSource bounds = new BoundaryDataSource(context);
		bounds.open();
		bounds.execSQL("INSERT INTO bound(building_id,level,node_1,node_2,latitude_1,longitude_1,latitude_2,longitude_2,length)"
				+ " VALUES(7,1,1,2,51.5,-0.12,51.5001,-0.12,11)");
		Bound bound = bounds.getAllBound().get(0);
		assertEquals(7, bound.building_id);
		assertEquals(51.5001, bound.lat_2, 0);
		assertEquals(11, bound.length);
		// The insert names no id, so the table assigns one; with only one row stored, id + 1 finds
		// nothing.
		assertEquals(bound.id, bounds.getBound(bound.id).id);
		assertNull(bounds.getBound(bound.id + 1));
		bounds.clearDatabase();
		assertTrue(bounds.getAllBound().isEmpty());
		bounds.close();
	}
}
