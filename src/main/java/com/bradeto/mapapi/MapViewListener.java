package com.bradeto.mapapi;

import com.bradeto.mapapi.render.BradetoMapView;

/**
 * This interface defines objects that are notified when a BradetoMapView changes
 * 
 * Intended to be used where a class has a reference to BradetoManager, but needs to
 * run on the UI thread and needs a reference to MapView.  Allows this class to update the UI related
 * state and then the UI thread to make use of it.
 */

public interface MapViewListener {
	
	/**
	 * This method is called when a new map view is set 
	 */
	public void setMapView(BradetoMapView _mapView);

}
