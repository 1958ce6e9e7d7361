/*
 * Describes a marker image by a draw offset, the pixel in the image placed on the map point, and a
 * marker point inside the image, and it either wraps a given Drawable or fetches one by URL.
 * loadImage asks the manager's DataStore for the image once and reports false until onImageLoaded
 * stores the bitmap and asks the map to redraw; draw shows nothing before then. Marker coordinates
 * left unset by load are set to the image centre once the size is known.
 */
package com.bradeto.mapapi.data;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bradeto.mapapi.ErrorMonitor;
import com.bradeto.mapapi.BradetoManager;
import com.bradeto.mapapi.render.AnchoredDrawable;
import com.bradeto.mapapi.store.DataStore;
import com.bradeto.mapapi.store.ImageDataListener;

import org.json.JSONObject;

public class MarkerIcon implements AnchoredDrawable, ImageDataListener {

	/**
	 * Marks "mx" or "my" as absent in load; setImage and onImageLoaded then replace it with half
	 * the image width or height.
	 */
	private static final float INVALID_OFFSET = Float.MAX_VALUE;
	
	private Drawable image;
	private String url;
	private boolean loading = false;
	private float offsetX;
	private float offsetY;
	private int width;
	private int height;
	private float markerX;
	private float markerY;

	private MarkerIcon() {
	}

	public MarkerIcon(Drawable image, float offsetX, float offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.image = image;
		this.width = image.getIntrinsicWidth();
		this.height = image.getIntrinsicHeight();

		// Integer division, so a 25x41 image gets a marker point of (12, 20).
		this.markerX = width / 2;
		this.markerY = height / 2;
	}
	
	public MarkerIcon(Drawable image, float offsetX, float offsetY, float markerX, float markerY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.image = image;
		this.width = image.getIntrinsicWidth();
		this.height = image.getIntrinsicHeight();

		this.markerX = markerX;
		this.markerY = markerY;
	}
	
	/**
	 * No image yet, so width and height stay 0 until the image arrives; hitCheck cannot match
	 * before then.
	 */
	public MarkerIcon(String url, float offsetX, float offsetY, float markerX, float markerY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.url = url;
		this.markerX = markerX;
		this.markerY = markerY;
	}

	/**
	 * "ox", "oy" and "src" must be present or the getter throws; "mx" and "my" are optional.
	 */
	public static MarkerIcon load(JSONObject markerJSON) throws Exception {
		MarkerIcon mi = new MarkerIcon();
		mi.offsetX = (float)markerJSON.getDouble("ox");
		mi.offsetY = (float)markerJSON.getDouble("oy");
		mi.url = markerJSON.getString("src");
		mi.markerX = (float)markerJSON.optDouble("mx", INVALID_OFFSET);
		mi.markerY = (float)markerJSON.optDouble("my", INVALID_OFFSET);
		return mi;
	}

	public String getUrl() {
		return url;
	}
	
	public void setImage(Drawable image) {
		this.image = image;
		this.width = image.getIntrinsicWidth();
		this.height = image.getIntrinsicHeight();
		
		if(markerX == INVALID_OFFSET) markerX = width/2;
		if(markerY == INVALID_OFFSET) markerY = height/2;
	}

	@Override
	public boolean isLoaded() {
		return (image != null);
	}

	@Override
	public boolean loadImage(BradetoManager mm, MapTheme mapTheme) {
		boolean result = true;
		if (image == null) {
			// start the load only once, while no load is pending
			if (url != null && loading == false) {
				DataStore ds = mm.getDataStore();
				ds.loadImage(url, null, this, mm);
				loading = true;
			}
			result = false;
		}
		return result;
	}

	@Override
	public void draw(Canvas canvas, float pixX, float pixY) {
		if (image != null) {
			image.setBounds(0, 0, width, height);
			canvas.save();
			// Puts the offset pixel on the anchor: offset (12, 41) drawn at (100, 200) puts the
			// image's top-left corner at (88, 159).
			canvas.translate(pixX - offsetX, pixY - offsetY);
			image.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public float getMarkerOffsetX() {
		// Marker point relative to the anchor: markerX 12 with offsetX 12 gives 0.
		return markerX - offsetX;
	}

	@Override
	public float getMarkerOffsetY() {
		return markerY - offsetY;
	}
	
	@Override
	public boolean hitCheck(float sx, float sy, float ax, float ay, boolean adjustForOffset) {
		boolean ret = false;
		// Uses the same top-left corner as draw, with strict comparisons, so a touch on the exact
		// edge misses.
		if ((sx > (ax - offsetX)) && (sx < ((ax - offsetX) + width)) && (sy > (ay - offsetY))
				&& (sy < ((ay - offsetY) + height))) {
			ret = true;
		}
		return ret;
	}

	@Override
	public void onImageLoaded(Bitmap bitmap, String ref, BradetoManager mm) {
		loading = false;
		image = new BitmapDrawable(bitmap);
		width = image.getIntrinsicWidth();
		height = image.getIntrinsicHeight();

		if(markerX == INVALID_OFFSET) markerX = width/2;
		if(markerY == INVALID_OFFSET) markerY = height/2;
		
		if (mm != null) {
			mm.redrawMap();
		}
	}

	@Override
	public void onImageError(int errorCode, String ref, BradetoManager mm) {
		// The error code goes to the manager's ErrorMonitor queue, and only when a manager is
		// passed.
		if (mm != null) {
			ErrorMonitor em = mm.getErrorMonitor();
			em.addMessageToQueue(errorCode);
		}
	}

}
