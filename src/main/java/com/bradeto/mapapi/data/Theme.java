package com.bradeto.mapapi.data;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Theme contains all the data needed to render a map in a Theme.
 * A Theme consists of a collection of MStyles
 * MStyles are referenced by name from MIcons.
 * A Theme contains a collection of MarkerIcons which are used to render an annotation.
 * A Theme is a domain object with no functional behavior.
 *
 */
public class Theme {
	// properties
	private int version;
	private String mapType;
	private int mapTypeVersion;
	private String family;
	/**
	 * Keyed by the names used in the theme JSON; the getters return null for unknown names.
	 */
	private HashMap<String, MStyle> styles;
	private HashMap<String, MIcon> icons;
	private HashMap<String, MarkerIcon> markers;
 
	/**
	 * Returns the theme version number
	 */
	public int getThemeVersion() {
		return this.version;
	}
	/**
	 * Provides the Theme family name
	 */
	public String getFamily() { 
		return this.family;
	}
	/**
	 * Provides the MapType this given theme has been generated for
	 */
	public String getMapType() {
		return this.mapType;
	}
	/**
	 * Provides the version of the map type this theme has been generated for
	 */
	public int getMapTypeVersion() {
		return this.mapTypeVersion;
	}
	/**
	 * Returns the style information for the specified style name id
	 * @param styleName the name id of the MStyle to be returned to the caller
	 * @return a MStyle object that describes how a map style should be rendered
	 */
	public MStyle getStyle(String styleName) { 
		return this.styles.get(styleName);
	}
	/**
	 * Returns the icon information for the specified icon name id
	 * @param iconName the name id of the MIcon to be returned to the caller
	 * @return a MIcon object that describes how a map icon should be rendered 
	 */
	public MIcon getIcon(String iconName) { 
		return this.icons.get(iconName);
	}
	/**
	 * Returns the marker information for the specified marker name id
	 * @param markerName the name id of the MarkerIcon to be returned to the caller
	 * @return a MarkerIcon object that describes how a map annotation marker should be rendered 
	 */
	public MarkerIcon getMarkerIcon(String markerName) { 
		return this.markers.get(markerName);
	}

	/**
	 * Default Constructor for a newly created Theme object
	 */
	public Theme() {
    	// Maps exist even when "ic" or "m" is absent, so lookups return null instead of throwing.
    	this.styles = new HashMap<String, MStyle>();
    	this.icons = new HashMap<String, MIcon>();
    	this.markers = new HashMap<String, MarkerIcon>();
	}
	/**
	 * A static function that assembles a Theme object based on the passed in data in the JSON format. 
	 * @param themeJSON the full theme specification in JSON used to create the specific Theme object.  
	 * @return the fully loaded Theme object
	 * @throws Exception if the formatting of the JSON data for the Theme is not correct.
	 */
	public static Theme load(JSONObject themeJSON) throws Exception {
		Theme theme = new Theme();
        // "v", "mt", "mv", "f" and "s" are required and throw if missing; "ic" and "m" are
        // optional.
        theme.version = themeJSON.getInt("v");
        theme.mapType = themeJSON.getString("mt");
        theme.mapTypeVersion = themeJSON.getInt("mv");
        theme.family = themeJSON.getString("f");

		Iterator<String> sit;
		String sid;
        JSONObject stylesJSON = themeJSON.getJSONObject("s");
		sit = stylesJSON.keys();
		while ( sit.hasNext() ) {
			sid = sit.next();
			JSONObject styleJSON = stylesJSON.getJSONObject(sid);
			MStyle style = MStyle.load(styleJSON);
			// A style that loads as null is skipped, so getStyle returns null for its name.
			if (style != null) theme.styles.put(sid, style);
		}
		
        if ( themeJSON.has("ic") ) {
			JSONObject iconsJSON = themeJSON.getJSONObject("ic");
			sit = iconsJSON.keys();
            while ( sit.hasNext() ) {
                sid = sit.next();
                JSONObject iconJSON = iconsJSON.getJSONObject(sid);
                // Icons are loaded after styles because MIcon.load receives the style map; loading
                // them first would give it an empty map.
                MIcon icon = MIcon.load(iconJSON, theme.styles);
                if ( icon != null ) theme.icons.put(sid, icon);
            }
        }

        if ( themeJSON.has("m") )  {
			JSONObject markersJSON = themeJSON.getJSONObject("m");
			sit = markersJSON.keys();
			while ( sit.hasNext() ) {
				sid = sit.next();
				JSONObject markerJSON = markersJSON.getJSONObject(sid);
				// MarkerIcon.load returns an icon or throws, so one malformed marker entry aborts
				// the whole theme load.
				MarkerIcon marker = MarkerIcon.load(markerJSON);
				if ( marker != null ) theme.markers.put(sid, marker);
			}
        }

        return theme;
	}
}
