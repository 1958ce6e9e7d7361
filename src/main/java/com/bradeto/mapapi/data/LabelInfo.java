/*
 * Draws a prepared label on a canvas; the constants are the type codes that
 * GeometryInlay.getLabelInfo switches on.
 */
package com.bradeto.mapapi.data;

import android.graphics.Canvas;

public interface LabelInfo
{
	static final int LABEL_TYPE_NONE = 0;
	static final int LABEL_TYPE_TEXT = 1;
	static final int LABEL_TYPE_ICON = 2;
	static final int LABEL_TYPE_IMAGE = 3;

	void renderLabel(Canvas canvas, float zoomScale, float biasAngleDeg);
}
