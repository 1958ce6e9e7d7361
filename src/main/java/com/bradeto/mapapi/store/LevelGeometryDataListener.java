/*
 * Receives either a loaded LevelGeometry or an error code for a drawing id.
 */
package com.bradeto.mapapi.store;

import com.bradeto.mapapi.data.LevelGeometry;

public interface LevelGeometryDataListener {
	void levelGeometryLoaded(LevelGeometry lg);
	void onLevelGeometryError(int did, int error);		
}
