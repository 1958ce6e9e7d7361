/*
 * Declares what a clickable map object must supply: its id, its marker position on a level, and
 * its links. The nested enum names two kinds of object.
 */
package com.bradeto.mapapi.data;

import java.util.List;

public interface MapObject extends InfoObject
{
    public int getId();
    public float[] getMarkerXY(final DrawingLevel level);
    public List<MapLink> getLinks();
	public boolean isClickHandler();
    public boolean isClickable();

	public enum MapObjectType {
		GEOMETRY,
		MARKER_OVERLAY
	}
}
