/*
 * Holds a label's centre, size and turn angle in radians, and computeBounds turns them into the
 * axis-aligned box that encloses the rotated rectangle.
 */
package com.bradeto.mapapi.shape;

import android.graphics.RectF;

/**
 * A label rectangle of the given width and height, centred on (x, y) and turned by angleRad.
 */
public class RotRect
{
    private float x;
    private float y;
    private float width;
    private float height;
    private float angleRad;

    public RotRect(float x, float y, float width, float height, float angleRad)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.angleRad = angleRad;
    }

    public float getCenterX()
    {   return x;
    }

    public float getCenterY()
    {   return y;
    }

    public float getWidth()
    {   return width;
    }

    public float getHeight()
    {   return height;
    }

    public float getAngleRad()
    {   return angleRad;
    }

    /** A new axis-aligned rectangle around the four turned corners. */
    public RectF computeBounds()
    {
        double cos = Math.cos(angleRad);
        double sin = Math.sin(angleRad);
        // Each half-extent adds the width and height projected onto that axis; e.g. width 4,
        // height 2, angle π/2: cos 0 and sin 1, so halfX = (0·4 + 1·2)/2 = 1 and halfY = (1·4 +
        // 0·2)/2 = 2.
        float halfX = (float) (Math.abs(cos) * width + Math.abs(sin) * height) / 2f;
        float halfY = (float) (Math.abs(sin) * width + Math.abs(cos) * height) / 2f;
        return new RectF(x - halfX, y - halfY, x + halfX, y + halfY);
    }
}
