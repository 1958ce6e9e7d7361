/*
 * Draws a popup for one map object, anchored to a point on the map: an arrow below a background
 * that holds an optional left icon, the object's name and an optional right icon. Every draw first
 * runs configure, which reads the object's name, detail type and map links, then prepare, which
 * lays out bounds and offsets in popup-local pixels. hitCheck maps a touch back into that local
 * space and calls the PopupListener when an icon is hit. One initResources overload must run
 * before drawing, and setMapObject before the first draw, because configure reads mapObjectInfo
 * without a null check.
 */
package com.bradeto.mapapi.standard;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bradeto.mapapi.ErrorMonitor;
import com.bradeto.mapapi.BradetoManager;
import com.bradeto.mapapi.data.Drawing;
import com.bradeto.mapapi.data.DrawingLevel;
import com.bradeto.mapapi.data.MapData;
import com.bradeto.mapapi.data.MapLink;
import com.bradeto.mapapi.data.MapObjectInfo;
import com.bradeto.mapapi.data.MapTheme;
import com.bradeto.mapapi.render.AnchoredDrawable;
import com.bradeto.mapapi.store.ImageDataListener;

import java.lang.reflect.Field;
import java.util.List;

public class StandardPopup implements AnchoredDrawable, ImageDataListener {

	/**
	 * The callbacks receive whichever map object was last passed to setMapObject when the touch
	 * arrives.
	 */
	public interface PopupListener {
		public void onLeftPressed(MapObjectInfo mapObjectInfo);
		public void onRightPressed(MapObjectInfo mapObjectInfo);
	}
	
	private Drawable background = null;
	private Drawable arrow = null;
	private Drawable leftIcon = null;
	private Drawable rightIcon = null;
	/**
	 * Both stay null until prepare first completes, and draw returns early while arrowBounds is
	 * null.
	 */
	private Rect backgroundBounds = null;
	private Rect arrowBounds = null;
	
	private String label = null;
	private int labelX = INVALID_VALUE;
	private int labelY = INVALID_VALUE;
	private Paint labelPaint = null;
	
	/**
	 * initMetrics changes these, and the next draw uses the new values.
	 */
	private int hPadding = 6;
	private int vPadding = 6;
	private int textSize = 25;

	private PopupListener infoListener = null;
	
	private boolean rightIconVisible = false;
	private boolean leftIconVisible = false;
	
	private Rect textBounds = new Rect();
	
	/**
	 * Popup-local distance from the top-left corner to the anchor point; draw translates by the
	 * screen position minus these values so the anchor lands on the marker.
	 */
	private float offsetX = 0;
	private float offsetY = 0;
	
	private MapObjectInfo mapObjectInfo;
	
	private List<MapLink> links = null;
	private MapData mapData;

	static final String BACKGROUND_REF = "background";
	static final String ARROW_REF = "arrow";
	static final String INFO_REF = "info";
	static final String JUMP_REF = "jump";
	private static final int INVALID_VALUE = 0;
	
	public StandardPopup(MapData mapData) {
		this.mapData = mapData;
	}
	
	/**
	 * Looks up the bundled drawables by resource name through getDrawableInt, and builds a white
	 * anti-aliased label paint.
	 */
	public void initResources(Resources res) {
		int id = getDrawableInt("popup_background");
		background = res.getDrawable(id);
		id = getDrawableInt("popup_arrow_bottom_center");
		arrow = res.getDrawable(id);
		
		id = getDrawableInt("jump_icon");
		leftIcon = res.getDrawable(id);
		id = getDrawableInt("more_icon");
		rightIcon = res.getDrawable(id);
		
		labelPaint = new Paint();
		labelPaint.setColor(Color.WHITE);
		labelPaint.setTextSize(textSize);
		labelPaint.setAntiAlias(true);
	}
	
	public void initResources(Resources res, Drawable leftIcon, Drawable rightIcon) {
		int id = getDrawableInt("popup_background");
		background = res.getDrawable(id);
		id = getDrawableInt("popup_arrow_bottom_center");
		arrow = res.getDrawable(id);
		
		this.leftIcon = leftIcon;
		this.rightIcon = rightIcon;
		
		labelPaint = new Paint();
		labelPaint.setColor(Color.WHITE);
		labelPaint.setTextSize(textSize);
		labelPaint.setAntiAlias(true);
	}
	
	/**
	 * The given paint is used as is, except that prepare sets its text size to textSize on every
	 * draw.
	 */
	public void initResources(Drawable background, Paint textPaint, Drawable arrow, Drawable leftIcon, Drawable rightIcon) {
		this.background = background;
		this.arrow = arrow;
		this.leftIcon = leftIcon;
		this.rightIcon = rightIcon;
		
		labelPaint = textPaint;
	}
	
	public void initMetrics(int h_padding, int v_padding, int textSize) {
		hPadding = h_padding;
		vPadding = v_padding;
		this.textSize = textSize;
	}
	
	public void setMapObject(MapObjectInfo mapObjectInfo) {
		this.mapObjectInfo = mapObjectInfo;
	}

	public void setPopupListener(PopupListener infoListener) {
		this.infoListener = infoListener;
	}
	
	/**
	 * The label is updated first, but the early returns skip prepare, so the bounds, offsets and
	 * icon flags from the last completed layout stay in effect.
	 */
	private void configure() {
		label = mapObjectInfo.getName();
		
		DrawingLevel dl = mapData.getCurrentLevel();
		if (dl == null) {
			// Cannot show popup without current level
			return;
		}
		Drawing drawing = dl.getDrawing();
		if (drawing == null) {
			// Cannot show popup without current drawing
			return;
		}
		
		float markerOffsetX = mapObjectInfo.getMarkerOffsetX();
		float markerOffsetY = mapObjectInfo.getMarkerOffsetY();
		
		rightIconVisible = (mapObjectInfo.getDetailType() != -1);
		
		links = mapObjectInfo.getMapLinks();
		// Any non-null link list shows the left icon, even an empty one.
		leftIconVisible = (links == null) ? false : true;
		
		prepare(markerOffsetX, markerOffsetY);
	}
	
	@Override
	public boolean isLoaded() {
		return true;
	}

	@Override
	public boolean loadImage(BradetoManager manager, MapTheme theme) {
		return true;
	}

	@Override
	public void draw(Canvas canvas, float pixX, float pixY) {
		// Layout is redone on every frame, so a new map object or new metrics show up on the next
		// draw.
		configure();
		if (arrowBounds == null)
			return;
		
		float localX = Math.round(pixX);
		float localY = Math.round(pixY);
		
		canvas.save();
		// After this translate, popup-local (offsetX, offsetY) sits at the rounded screen point.
		canvas.translate((localX - offsetX), (localY - offsetY));
			
		arrow.setBounds(arrowBounds);
		background.setBounds(backgroundBounds);
			
		// The arrow's bounds start at height - 1, one row above the background's bottom edge, so
		// drawing the background second covers that shared row.
		arrow.draw(canvas);
		background.draw(canvas);
			
		if (leftIconVisible)
			leftIcon.draw(canvas);
			
		canvas.drawText(label, labelX, labelY, labelPaint);
		
		if (rightIconVisible)
			rightIcon.draw(canvas);
			
		canvas.restore();
	}
	
	@Override
	public boolean hitCheck(float x, float y, float pixX, float pixY, boolean fwdToOverlay) {
		// Inverts the draw translation, without rounding, to put the touch in popup-local
		// coordinates; only the background rectangle counts as a hit, not the arrow.
		float localX = (x - pixX) + offsetX;
		float localY = (y - pixY) + offsetY;
		
		boolean isPopupTouched = background.getBounds().contains((int)localX, (int)localY);
		if (isPopupTouched) {
			// Icon actions fire only when fwdToOverlay is set, but the touch is reported either
			// way.
			if (fwdToOverlay) {
				if (leftIconVisible && leftIcon.getBounds().contains((int)localX, (int)localY)) {
					onLinkPressed();
				}
				if (rightIconVisible && rightIcon.getBounds().contains((int)localX, (int)localY)) {
					onInfoPressed();
				}
			}
		}
		return isPopupTouched;
	}

	@Override
	public float getMarkerOffsetX() {
		return 0;
	}
	
	@Override
	public float getMarkerOffsetY() {
		return -offsetY;
	}
	

	
	/**
	 * Worked example: hPadding 6, vPadding 6, icons 30x30, text 100x20, tail 20x10. That gives
	 * iconL 6, labelX 42, detailL 148, width 184, height 42, offsetX 92 and offsetY 52. With no
	 * right icon the label is followed by two paddings.
	 */
	private void prepare(float markerOffsetX, float markerOffsetY) {
		int TAIL_WIDTH = arrow.getIntrinsicWidth();
		int TAIL_HEIGHT = arrow.getIntrinsicHeight();
		float x = 0;
		float iconL = 0;
		float iconR = 0;
		float detailL = 0;
		float detailR = 0;
		int height = 0;

 		// x is a running left edge: each element starts where the previous one plus its padding
 		// ended.
 		x += hPadding;
		
  		// assign locations before drawing anything
		if (leftIconVisible) {
			iconL = x;
			x += leftIcon.getIntrinsicWidth();
			iconR = x;
			x += hPadding;
			int h = leftIcon.getIntrinsicHeight();
			if (h > height) height = h;
		}

		// Keeps getTextBounds from receiving null when the object has no name.
		if (label == null)
			label = "";
		
		// The text size is reapplied on each layout so initMetrics takes effect, and this also
		// changes a paint supplied through initResources.
		labelPaint.setTextSize(textSize);
		labelPaint.getTextBounds(label, 0, label.length(), textBounds);
		int wDraw = textBounds.width();
		int hDraw = textBounds.height();
		// height tracks the tallest of the icons and the text; vertical padding is added once all
		// are known.
		if (hDraw > height) height = hDraw;

		labelX = (int)x;
		x += wDraw;
	
		if (rightIconVisible) {
			x += hPadding;
			detailL = x;
			x += rightIcon.getIntrinsicWidth();
			detailR = x;
			int h = rightIcon.getIntrinsicHeight();
			if (h > height) height = h;
		} else {
			x += hPadding;
		}
		
		x += hPadding;
		
		int w = (int)x;
		// Keeps the background at least as wide as the arrow, so the arrow never sticks out past
		// its sides.
		if (w < TAIL_WIDTH) w = TAIL_WIDTH;

		height += (2 * vPadding);
		
		// place icon vertically centered
		if (leftIconVisible) {
			int h = leftIcon.getIntrinsicHeight();
			// Integer centering: with height 42 and a 30-pixel icon the top is (42 - 30) / 2 = 6.
			int halfToCenter = (height - h) / 2;
			leftIcon.setBounds((int)iconL, halfToCenter, (int)iconR, halfToCenter + h);
		}

		if (rightIconVisible) {
			int h =rightIcon.getIntrinsicHeight();
			int halfToCenter = (height - h) / 2;
			rightIcon.setBounds((int)detailL, halfToCenter, (int)detailR, halfToCenter + h);
		}

		// Integer division, so an odd width such as 185 gives offsetX 92.
		offsetX = w / 2;
		offsetY = TAIL_HEIGHT + height;
		
		backgroundBounds = new Rect(0, 0, w, height);
		
		int anchorLeft = (int)(offsetX - (TAIL_WIDTH / 2));
		int anchorRight = (int)(offsetX + (TAIL_WIDTH / 2));
		arrowBounds = new Rect(anchorLeft, height - 1, anchorRight, height - 1 + TAIL_HEIGHT);
		
		// textBounds.top is negative, being the rise above the baseline, so subtracting it turns
		// the centred box top into a baseline: height 42, hDraw 20, top -15 gives 11 + 15 = 26.
		labelY = ((height - hDraw) / 2) - textBounds.top;
		
		// Moves the anchor by the object's marker offset, so the arrow points at that offset
		// position rather than at the raw reference point.
		offsetX -= markerOffsetX;
		offsetY -= markerOffsetY;
	}

	
	private void onInfoPressed() {
		if (infoListener != null)
			infoListener.onRightPressed(mapObjectInfo);
	}
	
	private void onLinkPressed() {
		if (infoListener != null)
			infoListener.onLeftPressed(mapObjectInfo);
	}

	@Override
	public void onImageLoaded(Bitmap object, String refName, BradetoManager mManager) {
		// Swaps in a bitmap that finished loading; redrawing the map makes it appear, and prepare
		// sets icon bounds again on the next frame.
		if (refName == BACKGROUND_REF) {
			background = new BitmapDrawable(object);
		} else if (refName == ARROW_REF) {
			arrow = new BitmapDrawable(object);
		} else if (refName == INFO_REF) {
			rightIcon = new BitmapDrawable(object);
		} else if (refName == JUMP_REF) {
			leftIcon = new BitmapDrawable(object);
		}
		mManager.redrawMap();
	}

	@Override
	public void onImageError(int error, String refName, BradetoManager mManager) {
		// On failure the drawable is left unchanged and the error code is queued on the manager's
		// error monitor.
		ErrorMonitor errorMonitor = mManager.getErrorMonitor();
		errorMonitor.addMessageToQueue(error);	
	}
	
	// Looks up a drawable resource id by name via reflection on the library's R class; 0 if not found.
	static private int getDrawableInt(String resourceName) {
		int ret = 0;
		try {
		// Scans the nested classes of the library's R class for R$drawable by binary name and
		// reads the static int field named resourceName; any exception along the way is printed
		// and leaves 0.
		Class<?> packMapClasses = Class.forName("com.bradeto.mapapi.R");
		Class<?>[] factoryClasses = packMapClasses.getClasses();
		Class<?> desiredClass = null;
		for (Class<?> nestedClass : factoryClasses) {
			if (nestedClass.getName().equals("com.bradeto.mapapi.R$drawable")) {
				desiredClass = nestedClass;
				break;
			}
		}
		if (desiredClass != null) {
			Field field = desiredClass.getField(resourceName);
			ret =  field.getInt(null);
		}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
}
