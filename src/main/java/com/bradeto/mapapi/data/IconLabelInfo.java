/*
 * An icon label fitted into a rotated rectangle. createIconLabel looks the icon up by name and
 * stores the area's center, its angle and a uniform scale. renderLabel replays these as canvas
 * transforms.
 */
package com.bradeto.mapapi.data;

import android.graphics.Canvas;

import com.bradeto.mapapi.shape.RotRect;

class IconLabelInfo implements LabelInfo
{

	private float angleDegrees;

	/**
	 * Half of the range the biased angle is kept within; each turn in renderLabel is twice this,
	 * 90 degrees.
	 */
	private float halfSymAngleDeg = 45f;
	private MIcon icon;

	private float transX;
	private float transY;
	private float iconScale;
	
	private float transX2;
	private float transY2;

	public static IconLabelInfo createIconLabel(String name, RotRect labelArea, MapTheme mapThemes)
	{
		IconLabelInfo tla = null;
		if (name != null)
		{
			tla = new IconLabelInfo();
			tla.icon = mapThemes.getIcon(name);
			// Returns null when the theme has no icon of that name; a zero width or height also
			// gives null below.
			if (tla.icon == null) return null;

			tla.transX = labelArea.getCenterX();
			tla.transY = labelArea.getCenterY();

			tla.angleDegrees = (float) Math.toDegrees(labelArea.getAngleRad());

			float width = tla.icon.getWidth();
			float height = tla.icon.getHeight();
			if (height == 0 || width == 0)
				return null;

			float scaleX = labelArea.getWidth()/width;
			float scaleY = labelArea.getHeight()/height;

			// The smaller ratio keeps the aspect ratio. Example: area 40x20, icon 10x10 gives
			// scaleX 4 and scaleY 2, so scale 2 makes the icon 20x20.
			float scale = (scaleX > scaleY) ? scaleY : scaleX;
			tla.iconScale = scale;
			
		    // Shifts the icon so its center, not its top-left corner, sits at the origin of the
		    // scaled and rotated frame.
		    tla.transX2 = -width/2F;
		    tla.transY2 = -height/2F;
		    	
		}
		return tla;
	}

	@Override
	public void renderLabel(Canvas canvas, float zoomScale, float biasAngleDeg)
	{
		canvas.save();

		float renderAngle = angleDegrees;
		// Turns the icon in 90 degree steps until angle plus bias falls within ±45. Example: angle
		// 80, bias 30 gives 110, one step lowers it to 20, so the icon is drawn at -10.
		if (biasAngleDeg != 0)
		{
			// keep the biased angle within the symmetry range by turning the icon
			float effectiveAngle = renderAngle + biasAngleDeg;
			while(effectiveAngle > halfSymAngleDeg)
			{
				effectiveAngle -= (2*halfSymAngleDeg);
				renderAngle -= (2*halfSymAngleDeg);
			}
			while(effectiveAngle < -halfSymAngleDeg)
			{
				effectiveAngle += (2*halfSymAngleDeg);
				renderAngle += (2*halfSymAngleDeg);
			}
		}			

		// Canvas transforms apply to the icon in reverse order: it is centered, rotated, scaled,
		// then moved to the area's center.
		canvas.translate(transX, transY);  // center label at icon
		canvas.scale(iconScale, iconScale);
		canvas.rotate(renderAngle);
		canvas.translate(transX2, transY2);

		icon.render(canvas, zoomScale);

		canvas.restore();
	}


}
