/*
 * A managed overlay whose tap handler passes the tapped item to showInfo when the host activity is
 * exactly MapActivity, and consumes every tap.
 */
package com.lanvevel.tellenia.activities.map;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.lanvevel.tellenia.activities.MapActivity;

import de.android1.overlaymanager.ManagedOverlay;
import de.android1.overlaymanager.OverlayManager;

public class MyManagedOverlay extends ManagedOverlay
{
	
	private Activity context;
	public MyManagedOverlay(OverlayManager overlayManager, String name, Drawable defaultMarker, Activity _context) 
	{
		super(overlayManager, name, defaultMarker);
		this.context=_context;

	}
	
	@Override
	protected boolean onTap(int index) {
		
		// Every item in this overlay must be a ManagedOverlayMarker, or this cast throws on tap.
		ManagedOverlayMarker marker = (ManagedOverlayMarker) getItem(index);
		
		if(context.getClass().equals(MapActivity.class)){
			((MapActivity) context).showInfo(marker);
		}
		return true;
		
	}
}
