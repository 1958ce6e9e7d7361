/*
 * A MapView that logs each invalidate and tells an optional listener whenever a touch gesture
 * ends, so callers can react once the user lets go of the map.
 */
package com.lanvevel.tellenia.activities.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

public class MyMap extends MapView
{
	/**
	 * The listener is set directly on this field; null means no one is notified.
	 */
	public MyMapMovedListener listener = null;
	private boolean moved=false;
	
	public MyMap(Context context, String apiKey)
	{
		super(context, apiKey);
	}
	public MyMap(Context context, AttributeSet apiKey)
	{
		super(context, apiKey);
	}
	
	
	@SuppressLint("WrongCall")
	public void invalidate(){
    		super.invalidate();
    		Log.d("XD","Invalidate");
    	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
        // notify the listener once a touch gesture ends
        if(event.getAction()==MotionEvent.ACTION_UP){
        	// This fires on every finger lift, including plain taps, and runs before the base
        	// class handles the event.
        	if(listener!=null)listener.mapDidMove();
        }
        
		return super.onTouchEvent(event);
    }
	
	public interface MyMapMovedListener
	{
	    public void mapDidMove();
	}
}
