/*
 * Receives heading updates as floats and level changes as ints.
 */
package com.fentazo.android.loc8rengine;

public interface MotionSensorListener 
{
	public void onOrientationUpdate(float heading);
	public void onLevelUpdate(int level);
}
