/*
 * Locates a geometry on a drawing level by a composite address key built from key/value pairs,
 * optionally pinned to one level id. getGeometry checks the pin and then asks the level for the
 * key; isOnLevel and getXY reuse that lookup to cache the marker point together with the id of the
 * level it came from.
 */
package com.bradeto.mapapi.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AddressGeomReference implements GeomReference {

	private String addressKey;
	private float[] xy = null;
	private int xyLid = DataGlobals.INVALID_ID;
	/**
	 * INVALID_ID means not pinned, so getGeometry then searches whichever level it is given.
	 */
	private int lid = DataGlobals.INVALID_ID;
	
	public AddressGeomReference(String addressKey) {
		this.addressKey = addressKey;
	}

	public AddressGeomReference(List<AddressPair> addressList) {
		addressKey = getAddressKey(addressList);
	}

	public String getAddressKey() {
		return addressKey;
	}
	
	@Override
	public void setLevelId(int levelId) {
		lid = levelId;
	}
	
	@Override
	public int getLevelId() {
		return lid;
	}

	@Override
	public float[] getXY(DrawingLevel level) {
		// Recomputes only when asked for a level other than the one xy was cached for; isOnLevel
		// refreshes both xy and xyLid when a geometry is found.
		if (level.getLevelId() != xyLid) {
			isOnLevel(level);
		}
		return xy;
	}
	
	@Override
	public boolean isOnLevel(DrawingLevel level) {
		Geometry g = getGeometry(level);
		if (g != null) {
			xyLid = level.getLevelId();
			xy = g.getMarkerXY(level);
			return true;
		}
		return false;
	}

	@Override
	public Geometry getGeometry(DrawingLevel level) {
		if (lid != DataGlobals.INVALID_ID) {
			if (level.getLevelId() != lid) {
				return null;
			}
		}
		return level.getGeometryByAddress(addressKey);
	}
	
	public static class AddressPair {
		public String key;
		public String value;
	}
	
	/**
	 * Joins pairs as key~value separated by |, so (a,1),(b,2) gives a~1|b~2; a null or empty list
	 * gives an empty string.
	 */
	public static String getAddressKey(List<AddressPair> addressList) {
		if (addressList != null) {
			StringBuilder sb = new StringBuilder();
			for (AddressPair ap : addressList) {
				if (sb.length() > 0) {
					sb.append("|");
				}
				sb.append(ap.key);
				sb.append("~");
				sb.append(ap.value);
			}
			return sb.toString();
		}
		return "";
	}
	
	/**
	 * Each element is either a [key, value] array or a plain value read as a level id; if several
	 * plain values appear the last one wins, and 0 or a non-number leaves the reference unpinned.
	 */
	public static AddressGeomReference load(JSONArray json) throws Exception {
		int count = json.length();
		ArrayList<AddressPair> addressList = new ArrayList<AddressPair>(count);
		int lid = DataGlobals.INVALID_ID;
		for (int i = 0; i < count; i++) {
			JSONArray temp = json.optJSONArray(i);
			if (temp != null) {
				AddressPair ap = new AddressPair();
				ap.key = temp.getString(0);
				ap.value = temp.getString(1);
				addressList.add(ap);
			} else {
				lid = json.optInt(i, DataGlobals.INVALID_ID);
			}
		}
		AddressGeomReference gr = new AddressGeomReference(addressList);
		if (lid != DataGlobals.INVALID_ID) {
			gr.setLevelId(lid);
		}
		return gr;
	}
}
