package com.bradeto.mapapi.standard;

import com.bradeto.mapapi.data.MapObjectInfo;

/**
 * <p>Implement the <code>ObjectSelectedListener</code> interface to receive notification when an object in the 
 * map associated with the MapView that the listener is registered on is selected or selection is cleared.</p>
 * 
 * <p>To register or unregister for notification:
 * <ul>
 * <li><code> {link com.bradeto.mapapi.MapView#addObjectSelectedListener(ObjectSelectedListener)}</code></li>
 * <li><code> {link com.bradeto.mapapi.MapView#removeObjectSelectedListener(ObjectSelectedListener)}</code></li>
 * </ul> 
 * </p>
 *
 */
public interface ObjectSelectedListener {	

	/**
	 * <p>Called when a map object is selected for the listener's associated MapView.</p>
	 * <p>A unique identifier for the map object along with other information is passed.</p>
	 * 
	 * @param mapObjectInfo <code> {link com.bradeto.mapapi.data.MapObjectInfo#MapObjectInfo()}</code>
	 * @see com.bradeto.mapapi.data.MapObjectInfo
	 */
	void onMapObjectSelected(MapObjectInfo mapObjectInfo);
	/**
	 * <p>Called when a the current map object selection is cleared for the listener's associated MapView.</p>
	 * <p> This might occur through user action or when a new map is loaded.</p>
	 */
	void onSelectionCleared();

}
