/*
 * Holds one MapRenderer, built for the given manager and view, and reuses it for every draw, so
 * successive calls render consecutive frames onto whatever canvas is passed in.
 */
package com.bradeto.mapapi.render;

import android.graphics.Canvas;

import com.bradeto.mapapi.BradetoManager;

/** A renderer of the manager's map whose frames a test draws; MapRenderer and its draw are not public outside this package. */
public class Frames {
	private final MapRenderer renderer;

	public Frames(BradetoManager manager, BradetoMapView view) {
		renderer = new MapRenderer(manager, view);
	}

	public void draw(Canvas canvas) {
		renderer.draw(canvas);
	}
}
