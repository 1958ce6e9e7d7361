/*
 * Contract a location source meets so a BradetoLocationManager can start and stop its updates and
 * ask for a last known position.
 */
package com.bradeto.mapapi.location;

import com.bradeto.mapapi.data.MLatLonPoint;
import com.bradeto.mapapi.standard.BradetoLocationManager;

public interface MLocationProvider {
	public void setLocationManager(BradetoLocationManager locationManager);
	
	public void gpsListenerActivated();

	public void gpsListenerDeactivated(boolean disabled);
	
	public MLatLonPoint getLastKnownLocation();
}
