/*
 * Builds Android paints for a map style from optional JSON color strings and a base stroke width.
 * The body, outline and text paints each exist only when their color was given, so the getters may
 * return null and the config methods skip any absent paint. Callers then rescale stroke widths by
 * zoom and switch the body paint between fill and stroke for each geometry.
 */
package com.bradeto.mapapi.data;

import android.graphics.Color;
import android.graphics.Paint;

import org.json.JSONObject;

public class MStyle {
	private Paint bodyPaint;
	private Paint outlinePaint;
    private Paint textPaint;
    /**
     * Base width; it stays 0 when the JSON has no "w", and hasWidth then reports false.
     */
    private float standardWidth;
	
	public MStyle(Integer body, Integer outline, float width, Integer text) {
		if (body != null) {
			bodyPaint = new Paint();
            bodyPaint.setColor(body);
   		    bodyPaint.setStyle(Paint.Style.FILL);
   		    bodyPaint.setAntiAlias(true);
		}

		if (outline != null) {
			outlinePaint = new Paint();
			outlinePaint.setColor(outline);
			outlinePaint.setStyle(Paint.Style.STROKE);
			outlinePaint.setAntiAlias(true);
		}

		if (text != null) {
			textPaint = new Paint();
            textPaint.setColor(text);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setAntiAlias(true);
		}

		standardWidth = width;
	}
	
	public Paint getBodyPaint() {
		return bodyPaint;
	}
	
	public Paint getOutlinePaint() {
        return outlinePaint;
    }
	
	public Paint getTextPaint() {
		return textPaint;
	}

    public boolean hasWidth() {
        return (standardWidth > 0);
    }
	
	/**
	 * Sets the body width directly, unlike configLineWidth, which divides by zoom.
	 */
	public void configPhysicalWidth(float width) {
		if (bodyPaint != null) bodyPaint.setStrokeWidth(width);
	}

    public void configStrokeWidth(float zoomScale) {
        // Width shrinks as zoom grows: standardWidth 2 at zoomScale 4 gives 0.5. A zero or
        // negative scale leaves the old width in place.
        if (outlinePaint != null && zoomScale > 0) {
            outlinePaint.setStrokeWidth(standardWidth/zoomScale);
        }
    }

    /**
     * Lines are stroked with the body paint, so its width is scaled the same way.
     */
    public void configLineWidth(float zoomScale) {
        if (bodyPaint != null && zoomScale > 0) {
            bodyPaint.setStrokeWidth(standardWidth/zoomScale);
        }
    }

    /**
     * Type 2 fills, types 1 and 3 stroke, and any other value keeps the current style.
     */
    public void configGeomCoordType(int type){
        if (bodyPaint != null) {
            if (type == 2) bodyPaint.setStyle(Paint.Style.FILL);
            else if (type == 3) bodyPaint.setStyle(Paint.Style.STROKE);
            else if (type == 1) bodyPaint.setStyle(Paint.Style.STROKE);
        }
    }
	
	public static MStyle load(JSONObject json) throws Exception {
		Integer body = null;
		Integer outline = null;
		Integer text = null;
		float width = 0.0f;

        if (json.has("m")) {
            String temp = json.getString("m");
            // Color.parseColor throws IllegalArgumentException for an unrecognised color string,
            // and load passes that on to its caller.
            body = Color.parseColor(temp);
        }

        if (json.has("o")) {
            String temp = json.getString("o");
            outline = Color.parseColor(temp);
        }

        if (json.has("t")) {
            String temp = json.getString("t");
            text = Color.parseColor(temp);
        }

        if (json.has("w")) {
        	width = (float) json.getDouble("w");
        }

		return new MStyle(body, outline, width, text);
	}
}
