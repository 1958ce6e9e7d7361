/*
 * An image label fitted into a rotated rectangle, taken from a Drawable or from an image fetched
 * by URL. Creation stores the center, angle, uniform scale and centering offset, and renderLabel
 * applies them to the canvas.
 */
package com.bradeto.mapapi.data;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.bradeto.mapapi.shape.RotRect;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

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

	/**
	 * Fetches the image at urlString once and fits it like the Drawable form; null when it cannot be
	 * read.
	 */
	public static ImageLabelInfo createImageLabel(String urlString, RotRect labelArea)
	{
		ImageLabelInfo tla = null;
		try {
			// Opens the stream on the calling thread and blocks until the image is read.
			InputStream in = new URL(urlString).openStream();
			try {
				tla = createImageLabel(Drawable.createFromStream(in, urlString), labelArea);
			} finally {
				// Runs even when decoding throws. An IOException from close reaches the catch
				// below, so a label that was already built is then dropped and null returned.
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
		// The URL is kept only for a label that was created.
		if (tla != null)
			tla.urlString = urlString;
		return tla;
	}

		
		public static ImageLabelInfo createImageLabel(Drawable image, RotRect labelArea)
		{
			ImageLabelInfo tla = null;
			if (image != null)
			{
				tla = new ImageLabelInfo();
				tla.image = image;

				tla.transX = labelArea.getCenterX();
				tla.transY = labelArea.getCenterY();

				tla.angleDegrees = (float) Math.toDegrees(labelArea.getAngleRad());

				int width = image.getIntrinsicWidth();
				int height = image.getIntrinsicHeight();
				// Drawable reports -1 for a missing intrinsic size, so both non-positive sizes and
				// zero are rejected.
				if (height <= 0 || width <= 0)
					return null;

				float scaleX = labelArea.getWidth()/width;
				float scaleY = labelArea.getHeight()/height;
				// the smaller ratio keeps the aspect ratio and fits the area
				tla.imageScale = (scaleX > scaleY) ? scaleY : scaleX;

				tla.transX2 = -width/2F;
				tla.transY2 = -height/2F;
				// Gives the drawable its natural size at the origin, which transX2 and transY2
				// then center.
				image.setBounds(0, 0, width, height);
			}
			return tla;
		}

	@Override
	public void renderLabel(Canvas canvas, float zoomScale, float biasAngleDeg)
	{
		canvas.save();
		canvas.translate(transX, transY);  // center label at icon
		// Rotates before scaling; because the scale is the same on both axes, this gives the same
		// result as the order used for icons.
		canvas.rotate(angleDegrees);
	    canvas.scale(imageScale, imageScale);
	    canvas.translate(transX2, transY2);
		image.draw(canvas);
		canvas.restore();
	}


}
