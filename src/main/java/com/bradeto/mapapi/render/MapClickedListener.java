package com.bradeto.mapapi.render;

import com.bradeto.mapapi.data.MapObjectInfo;

/**
 * The MapView UI does handle movement and zoom, however some
 * applications will require button programmability and additional features.
 * This interface provides a way to take this step.
 *
 */
public interface MapClickedListener {
	
	/**
	 * Notification that the map was clicked.  The MapObjectInfo value will be non-null
	 * if the click was on a map geometry or a clickable MarkerOverlay.  Non-clickable
	 * MarkerOverlays will not return any information.
	 * @param mapX The X position in the map that was clicked
	 * @param mapY The Y position in the map that was clicked
	 * @param mapObjectInfo The optional MapObjectInfo (null if not over a geometry)
	 */
	public void onMapClicked(float mapX, float mapY, MapObjectInfo mapObjectInfo);
}
