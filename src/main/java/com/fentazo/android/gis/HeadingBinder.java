/*
 * Maps a sensor heading to a heading value; bindHeading returns its input heading as given.
 */
package com.fentazo.android.gis;

import java.util.ArrayList;

public class HeadingBinder 
{
	public static float bindHeading(float sensor_heading, ArrayList<Bound> bounds)
	{
		float real_heading = sensor_heading;
		
		return real_heading;
	}
}
