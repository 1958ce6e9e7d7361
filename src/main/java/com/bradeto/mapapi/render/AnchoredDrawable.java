package com.bradeto.mapapi.render;

import android.graphics.Canvas;

import com.bradeto.mapapi.BradetoManager;
import com.bradeto.mapapi.data.MapTheme;

/**
 * An interface that represents any drawable object where the
 * MarkerOverlay anchor might not be in the center of the drawable.  An
 * example is a marker with an arrow pointing to a location.  The location
 * exists at the tip of the arrow, in this case, so it needs to be known
 * how far off the center of the actual image the tip of the arrow is.
 */
public interface AnchoredDrawable {
	/**
	 * Called to actually draw the image on the screen.
	 * @param canvas The Canvas to draw the image onto.
	 * @param x The X pixel to draw the image onto, based on the MarkerOverlays anchor position.
	 * @param y The Y pixel to draw the image onto, based on the MarkerOverlays anchor position.
	 */
	public void draw(Canvas canvas, float x, float y);
	
	/**
	 * Perform a hit check against this AnchoredDrawable.
	 * @param pixelX The X pixel to check against.
	 * @param pixelY The Y pixel to check against.
	 * @param x The X pixel to draw the image onto, based on the MarkerOverlays anchor position.
	 * @param y The Y pixel to draw the image onto, based on the MarkerOverlays anchor position.
	 * @param executeHit Whether the hit should be executed when this marker is hit.
	 * @return true if this marker was successfully hit.
	 */
	public boolean hitCheck(float pixelX, float pixelY, float x, float y, boolean executeHit);
	
	/**
	 * Whether or not this AnchoredDrawable's image has been loaded.
	 * @return true if loaded
	 */
	public boolean isLoaded();
	
	/**
	 * Attempt to load the marker's image based off of the given MapTheme
	 * @param bradetoManager The BradetoManager used while loading
	 * @param mapTheme The theme to use in rendering the image
	 * @return true on success.
	 */
	public boolean loadImage(BradetoManager bradetoManager, MapTheme mapTheme);
	
	/**
	 * Get where this AnchoredDrawables horizontal anchor position is.
	 * @return The pixel offset required to get from the image's left edge to the anchor location
	 */
	public float getMarkerOffsetX();
	
	/**
	 * Get where this AnchoredDrawables vertical anchor position is.
	 * @return The pixel offset required to get from the image's top edge to the anchor location
	 */
	public float getMarkerOffsetY();
}
