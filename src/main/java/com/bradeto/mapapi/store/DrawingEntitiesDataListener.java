/*
 * Receives a drawing entities request's outcome: the entities with language and version, or an
 * error code for the drawing.
 */
package com.bradeto.mapapi.store;

import com.bradeto.mapapi.data.Entity;

import java.util.List;

public interface DrawingEntitiesDataListener {
	void drawingEntitiesLoaded(int did, String lang, int version, List<Entity> entityList);
	void onDrawingEntitiesError(int did, int error);		
}
