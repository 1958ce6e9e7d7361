/*
 * Registers for accelerometer events only while enabled and not paused, and turns each reading
 * into the change in acceleration magnitude since the first reading. When that value first rises
 * past a threshold, it notifies weakly held listeners. enable and disable set the enabled state,
 * while pause and resume start or stop the sensor without changing it.
 */
package com.garbero.android.ui.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.garbero.android.util.Common;
import com.garbero.android.util.LibLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Detector for the shake gesture. The shake gesture is treated as particular behavior of accelerometer data.
 */
public class ShakeDetector
{
	/**
	 * Listener for the device shaken event.
	 */
	public interface OnDeviceShakenListener
	{
		/**
		 * Called when device was shaken with particular force.
		 * 
		 * @param acceleration - acceleration of the shake in m/s<sup>2</sup>
		 */
		void onDeviceShaken(float acceleration);
	}
	
	private static final String TAG = ShakeDetector.class.getSimpleName();
	
	private static final float SHAKE_THRESHOLD = 7.0f;  // detection threshold in m/s^2
	
	private SensorManager sensorManager;

	private boolean enabled = false;

	private boolean listening = false;
	/**
	 * Listeners are held weakly, so callers must keep their own strong reference. Listeners that
	 * have been collected are dropped during the next dispatch.
	 */
	private List<WeakReference<OnDeviceShakenListener>> deviceShakenListeners = new ArrayList<WeakReference<OnDeviceShakenListener>>();
	
	/**
	 * Starting both magnitudes at Earth gravity makes a device at rest read as zero extra
	 * acceleration.
	 */
	private float lastAcceleration = SensorManager.GRAVITY_EARTH;
	private float currentAcceleration = SensorManager.GRAVITY_EARTH;
	private float acceleration = 0.0f;
	
	public ShakeDetector(Context context)
	{
		if (context == null) throw new IllegalArgumentException("Context must not be null");
		this.sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
	}

	public boolean isEnabled()
	{
		return this.enabled;
	}

	public boolean isListening()
	{
		return this.listening;
	}

	@Override
	protected void finalize()
	{
		// Unregisters the sensor listener if the detector is collected while still listening.
		disable();
		try { super.finalize(); }
		catch (Throwable e) {}
	}

	public void addOnDeviceShakenListener(OnDeviceShakenListener dsl)
	{
		if (dsl == null) throw new IllegalArgumentException("Listener must not be null");
		this.deviceShakenListeners.add(new WeakReference<OnDeviceShakenListener>(dsl));
	}
	
	public boolean removeOnDeviceShakenListener(OnDeviceShakenListener dsl)
	{
		if (dsl == null) throw new IllegalArgumentException("Listener must not be null");
		return Common.removeFromReferencesList(this.deviceShakenListeners, dsl);
	}
	
	public void enable()
	{
		this.enabled = true;
		resume();
	}

	public void disable()
	{
		pause();
		this.enabled = false;
	}
	
	public void setEnabled(boolean enabled)
	{
		if (enabled)
		{
			enable();
		}
		else
		{
			disable();
		}
	}
	
	public void pause()
	{
		if (listening)
		{
			sensorManager.unregisterListener(sensorListener);
			listening = false;
		}
	}

	public void resume()
	{
		// pause leaves enabled set, so resume restores listening only for a detector that is still
		// enabled.
		if (enabled && !listening)
		{
			Sensor accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			this.sensorManager.registerListener(this.sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
			this.listening = true;
		}
	}

	private final SensorEventListener sensorListener = new SensorEventListener()
	{
		public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {}

		public void onSensorChanged(SensorEvent event)
		{
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];

			lastAcceleration = currentAcceleration;
			currentAcceleration = (float)Math.sqrt(x*x + y*y + z*z);
			float delta = currentAcceleration - lastAcceleration;
			// The deltas add up, so acceleration always equals 0.9 times (current magnitude minus
			// gravity). A reading of 18 m/s² gives 0.9 × (18 − 9.81) ≈ 7.37, which reaches the
			// threshold of 7. Firing needs a magnitude of about 17.6 m/s² or more.
			float newAcceleration = acceleration + 0.9f * delta;
			
			// The event fires only when the value crosses the threshold upward. It must drop below
			// 7 before another shake can fire.
			if ((newAcceleration >= SHAKE_THRESHOLD) && (acceleration < SHAKE_THRESHOLD))
			{
				LibLog.d(TAG, "Detected shake (acceleration = " + Float.toString(newAcceleration) + " m/s^2");
				dispatchDeviceShaken(newAcceleration);
			}
			
			acceleration = newAcceleration;
		}

		private void dispatchDeviceShaken(float acceleration)
		{
			for (Iterator<WeakReference<OnDeviceShakenListener>> it = deviceShakenListeners.iterator(); it.hasNext();)
			{
				OnDeviceShakenListener dsl = it.next().get();
				if (dsl != null)
				{
					dsl.onDeviceShaken(acceleration);
				}
				else
				{
					it.remove();
				}
			}
		}
	};
}
