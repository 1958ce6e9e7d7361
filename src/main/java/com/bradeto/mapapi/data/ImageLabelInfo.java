package com.bradeto.mapapi.data;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.bradeto.mapapi.shape.RotRect;

class ImageLabelInfo implements LabelInfo
{

	private float angleDegrees;

	private Drawable image;

	private float transX;
	private float transY;
	private float imageScale;

	private String urlString = null;
	
	private float transX2;
	private float transY2;

	public static ImageLabelInfo createImageLabel(String urlString, RotRect labelArea)
	{
		return null;
	}

		
		public static ImageLabelInfo createImageLabel(Drawable image, RotRect labelArea)
		{
				
				return null;
			    	
			}

	@Override
	public void renderLabel(Canvas canvas, float zoomScale, float biasAngleDeg)
	{
		canvas.save();
		canvas.translate(transX, transY);  // center label at icon
		// Rotating before scaling gives the same result as IconLabelInfo's order because the scale
		// is uniform.
		canvas.rotate(angleDegrees);
	    canvas.scale(imageScale, imageScale);
	    // This shift is applied first, so the image is placed relative to the area centre before
	    // it is rotated.
	    canvas.translate(transX2, transY2);
		image.draw(canvas);
		canvas.restore();
	}


}
