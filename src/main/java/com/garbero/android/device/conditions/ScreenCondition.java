/*
 * Reads the default display of the context's window manager each time it is asked. It turns the
 * display's rotation, pixel size and density into a Tree, which login and condition reports send.
 */
package com.garbero.android.device.conditions;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.garbero.android.common.Tree;

/**
 * The screen's condition: rotation and size.
 */
public class ScreenCondition {

	private final Context context;

	public ScreenCondition(Context context) {
		this.context = context;
	}

	private Display getDisplay() {
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	/**
	 * @return rotation of the screen in degrees: 0, 90, 180 or 270
	 */
	public int getScreenRotation() {
		switch (getDisplay().getRotation()) {
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			// ROTATION_0 and any value not matched above map to 0.
			return 0;
		}
	}

	public Tree toTree() {
		DisplayMetrics dm = new DisplayMetrics();
		// The metrics are read again on every call, so the tree shows the display at that moment.
		getDisplay().getMetrics(dm);
		Tree screen = new Tree();
		screen.setValue("rotation", getScreenRotation());
		screen.setValue("width", dm.widthPixels);
		screen.setValue("height", dm.heightPixels);
		screen.setValue("density", dm.densityDpi);
		return screen;
	}
}
