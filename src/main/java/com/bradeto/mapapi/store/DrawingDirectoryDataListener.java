/*
 * Receives a drawing directory request's outcome: the entries with language and both versions, or
 * an error code for the drawing.
 */
package com.bradeto.mapapi.store;

import com.bradeto.mapapi.data.ListEntry;

import java.util.List;

public interface DrawingDirectoryDataListener {
	void drawingDirectoryLoaded(int did, String lang, int mapVersion, int entityVersion, List<ListEntry> entryList);
	void onDrawingDirectoryError(int did, int error);
}
