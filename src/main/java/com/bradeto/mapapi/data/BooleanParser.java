/*
 * Reads a JSON field as a boolean, accepting booleans, integers and strings.
 */
package com.bradeto.mapapi.data;

import org.json.JSONObject;

class BooleanParser {	
	public static boolean getBoolean(JSONObject json, String tag) {
		boolean result = false;
		
		if (json.has(tag)) {
			Object object = null;
			try {
				object = json.get(tag);
			} catch (Exception ex) {
				throw new RuntimeException("Error parsing JSON: " + ex.getMessage(), ex);
			}
			
			// A missing tag or JSON null gives false; integers are true when nonzero, strings go
			// through Boolean.parseBoolean, and any other type, such as a double, throws.
			if (object != JSONObject.NULL) {
				if (object instanceof Boolean) {
					result = (Boolean)object;
				} else if (object instanceof Integer) {
					result = ((Integer)object) != 0;
					
				} else if (object instanceof String) {
					result = Boolean.parseBoolean((String)object);
				} else {
					throw new RuntimeException("Unsupported boolean format in json");
				}
			}			
		}
		return result;		
	}
}
