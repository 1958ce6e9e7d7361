/*
 * Optional address of a geometry, read from keys "ak", "av" and the optional "ap", and formatted
 * either for display or as a lookup key.
 */
package com.bradeto.mapapi.data;

import org.json.JSONObject;

public class GeometryAddress {
	private String key;
	private String value;
	private String parentString = null;
	
	public static final String DISPLAY_DELIMITER = " ";
	public static final String INTERNAL_DELIMITER = "~";
	public static final String PARENT_DELIMITER = "|";
	
	public String getKey() {
		return this.key;
	}
	
	public String getValue() {
		return this.value;
	}
	
	public String getDisplayString() {
		return key + DISPLAY_DELIMITER + value;
	}
	
	/**
	 * Example: parent "P", key "K", value "V" gives "P|K~V"; with no parent it gives "K~V".
	 */
	public String getLookupKey() {
		String retString = key + INTERNAL_DELIMITER + value;
		if(parentString != null) {
			retString = parentString + PARENT_DELIMITER + retString;
		}
		
		return retString;
	}
	
	/**
	 * Returns null unless both "ak" and "av" are present.
	 */
	public static GeometryAddress load(JSONObject jadd) throws Exception {
		GeometryAddress geomAddress =null;
		if(jadd.has("ak") && jadd.has("av")) {
			geomAddress = new GeometryAddress();
			geomAddress.key = jadd.getString("ak");
			geomAddress.value = jadd.getString("av");
			geomAddress.parentString = jadd.optString("ap", null);
		}
		return geomAddress;
	}
}
