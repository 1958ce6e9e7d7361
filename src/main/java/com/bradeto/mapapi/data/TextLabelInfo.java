/*
 * Fits one line of text into a rotated rectangle. createTextLabel measures the text at a
 * density-scaled base size and keeps the scale that fits both sides. renderLabel hides the label
 * when it would be too small, caps its size when it would be too large, and turns it by half turns
 * so it stays upright as the view rotates.
 */
package com.bradeto.mapapi.data;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.bradeto.mapapi.render.BradetoMapView;
import com.bradeto.mapapi.shape.RotRect;

class TextLabelInfo implements LabelInfo {
	
	private String labelText;
	private float angleDegrees;
	/**
	 * Half the span at which turned text reads the same way: the rotation is adjusted in steps of
	 * twice this value.
	 */
	private float halfSymAngleDeg = 90.0f; // For text, this is 90 deg so flipped text still reads along the same line.
    public static int BASE_TEXT_SIZE_160DPI = 10;
	public static float TEXT_SCALE_MIN = .8f;
	public static float TEXT_SCALE_MAX = 2.0f;
	private float transX;
	private float transY;
	private float textScale;
	private float textX;
	private float textY;
	private Paint textPaint;
	private float textSize;

	/**
	 * Returns null for null or empty text or for text with zero measured size. It also sets the
	 * text size on the paint passed in.
	 */
	public static TextLabelInfo createTextLabel(String labelText, RotRect textRect, Paint textPaint) {
		TextLabelInfo tla = null;
		if ( labelText != null && labelText.length() != 0 ) {
		    tla = new TextLabelInfo();
		    tla.labelText = labelText;
		    tla.transX = textRect.getCenterX();
		    tla.transY = textRect.getCenterY();
		    tla.angleDegrees = (float) Math.toDegrees(textRect.getAngleRad());

		    tla.textPaint = textPaint;
		    tla.textSize = BASE_TEXT_SIZE_160DPI*BradetoMapView.DENSITY_SCALE;
		    textPaint.setTextSize(tla.textSize);
		    Rect tsizeRect = new Rect();
		    
		    textPaint.getTextBounds(tla.labelText,0,tla.labelText.length(), tsizeRect);
		    if (tsizeRect.height() == 0 || tsizeRect.width() == 0)
		    	return null;
	    	// Text is shown on a single line only.
	    	float scaleX = textRect.getWidth()/tsizeRect.width();
	    	float scaleY = textRect.getHeight()/tsizeRect.height();
	        // For example, a 120x30 rectangle with 60x10 text gives scales 2 and 3, and the
	        // smaller one, 2, keeps the text inside.
	        tla.textScale = scaleX <= scaleY ? scaleX : scaleY; //Use the smaller of the two scales;
		    tla.textX = 0;
		    // The baseline sits half the measured text height below the rectangle centre.
		    tla.textY = tsizeRect.height()/2.0f;
		}
		
		return tla;
	}

	@Override
	public void renderLabel(Canvas canvas, float zoomFactor, float currentViewAngleDeg) {
		
		float tstx = textScale;
		// For example, textScale 0.5 at zoom 1.5 gives 0.75, below 0.8, so nothing is drawn.
		// textScale 2 at zoom 1.5 is capped at 2/1.5 ≈ 1.33, so the on-screen scale is 2.
		if(tstx*zoomFactor < TEXT_SCALE_MIN){//Zoomed too far out
			return; //draw nothing
	    }else if(tstx*zoomFactor > TEXT_SCALE_MAX){//Zoomed too far in
	    	tstx = TEXT_SCALE_MAX/zoomFactor; // Keep scale at maximum.
	    }
		
		canvas.save();
		float totalRotation = angleDegrees;
		if ( currentViewAngleDeg != 0 ) {
			// For example, a 60° label in a 90° view gives 150, which is over 90, so it becomes
			// -120 and the sum is -30, keeping the text readable.
			float offsetRotation = totalRotation + currentViewAngleDeg;
			while ( offsetRotation > halfSymAngleDeg ) {
				totalRotation -= 2 * halfSymAngleDeg;
				offsetRotation = totalRotation + currentViewAngleDeg;
			}
			while ( offsetRotation < -halfSymAngleDeg ) {
				totalRotation += 2 * halfSymAngleDeg;
				offsetRotation = totalRotation + currentViewAngleDeg;
			}
		}
		// Translate, then scale, then rotate, so the text scales and turns about the rectangle
		// centre.
		canvas.translate(transX, transY);
		canvas.scale(tstx,tstx);
		canvas.rotate(totalRotation);
		canvas.drawText(labelText, textX, textY, textPaint);
		canvas.restore();
	}

}
