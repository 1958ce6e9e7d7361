/*
 * Slides a given map point to the centre of the surface over 150 ms, optionally zooming to a
 * target scale on the way. MapRenderer calls execute once per frame until isCompleted returns
 * true. The first call captures the starting pixel position and zoom, and later calls interpolate
 * linearly by elapsed time and apply the change through the MapViewRegion. A zooming run takes one
 * extra frame at the end: its last timed frame asks for a tile save, and the following frame sets
 * the exact final view and requests a tile copy.
 */
package com.bradeto.mapapi.render;

public class ChangeViewAnimationOp extends AnimationOp {
	private static final long MIN_STEP_MSEC = 1;
	private static final long DURATION_MSEC = 150;
	
	private MapViewRegion viewRegion;
	
	private float[] initialPixelXY = new float[2];
	private long startTime;
	private long endTime;
	private long prevTime;
	
	private float targetZoomScale;
	private float targetPixelX;
	private float targetPixelY;
	
	private float prevX;
	private float prevY;
	private float initialZoomScale;
	
	private float[] mapXY;
	private boolean doZoom = false;
	
	private boolean initialized = false;
	private boolean almostCompleted = false;
	private boolean isCompleted = false;
	
	public ChangeViewAnimationOp(float zoomScale, float mapX, float mapY, MapViewRegion viewRegion) {
		doZoom = true;
		targetZoomScale = zoomScale;
		mapXY = new float[2];
		mapXY[0] = mapX;
		mapXY[1] = mapY;
		this.viewRegion = viewRegion;
	}
	
	public ChangeViewAnimationOp(float mapX, float mapY, MapViewRegion viewRegion) {
		doZoom = false;
		mapXY = new float[2];
		mapXY[0] = mapX;
		mapXY[1] = mapY;
		this.viewRegion = viewRegion;
	}
	
	@Override
	public int getStepTimeMsec() {
		// The render thread waits this many milliseconds between frames while this animation is
		// active.
		return 10;
	}	

	@Override
	public boolean isCompleted() {
		return isCompleted;
	}

	@Override
	public void execute(MapRenderer mapRenderer) {
		// Setup happens on the first frame, so timing starts when the renderer first runs the op,
		// not when the op is created.
		if (!initialized) {
			startTime = System.currentTimeMillis();
			endTime = startTime + DURATION_MSEC;
			prevTime = startTime;
			targetPixelX = (float) viewRegion.getSurfaceWidth() / 2.0f;
			targetPixelY = (float) viewRegion.getSurfaceHeight() / 2.0f;
			mapRenderer.mapToPixel(initialPixelXY, mapXY);
			prevX = initialPixelXY[0];
			prevY = initialPixelXY[1];
			if (doZoom) {
				initialZoomScale = viewRegion.getTotalZoomScale();
			}
			initialized = true;
		}
		
		// This is the extra frame of a zoom: the previous frame already saved tiles, so this one
		// snaps the view exactly to the target and asks the renderer to copy tiles.
		if (almostCompleted) {
			isCompleted = true;
			viewRegion.clearDynamicZoom();
			viewRegion.setView(targetZoomScale, mapXY[0], mapXY[1]);
			doTileCopy();
		} else {
			long activeTime = System.currentTimeMillis();
			// Clamping to endTime makes the final frame land exactly on alpha 1.
			if (activeTime >= endTime) {
				activeTime = endTime;
				if (doZoom) {
					almostCompleted = true;
					doTileSave();
				} else {
					isCompleted = true;
				}
			}
			
			float timeFromStart = activeTime - startTime;
			float alpha;
			float newX, newY, newZoomScale;
			
			// The update is skipped when no time has passed since the previous step.
			if (activeTime - prevTime >= 1) {
				prevTime = activeTime;
				
				// For example, 75 ms into the 150 ms run gives alpha 0.5.
				alpha = timeFromStart / (float) DURATION_MSEC;
				newX = interpolate(initialPixelXY[0], targetPixelX, alpha);
				newY = interpolate(initialPixelXY[1], targetPixelY, alpha);
				// Pans by the difference from the previous step, so the per-frame moves add up to
				// the full distance from start to target.
				viewRegion.pan(prevX - newX, prevY - newY);
				if (doZoom) {
					newZoomScale = interpolate(initialZoomScale, targetZoomScale, alpha);
					// Dynamic zoom is relative to the static scale: a total of 2.0 over a static
					// 1.0 sets 2.0, centred on the interpolated point.
					float newDynamicZoom = newZoomScale / viewRegion.getStaticZoomScale();
					viewRegion.setDynamicZoom(newDynamicZoom, newX, newY);
				}
				
				prevX = newX;
				prevY = newY;
				prevTime = activeTime;
			}
		}
	}
	
	/**
	 * Linear blend: going from 100 toward 540 at fraction 0.5 gives 320.
	 */
	private float interpolate(float current, float target, float fraction) {
		return current + (target - current) * fraction;
	}
}
