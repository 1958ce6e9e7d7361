/*
 * Base type for map shapes that holds a shape type, a geometry type and a width, and turns a style
 * into the paints a subclass draws with. renderShape draws only path shapes, and the geometry type
 * decides whether the shape gets a fill, an outline, or a single stroke made with the style's body
 * paint. loadShape reads the type codes from JSON, defaults to a path with area geometry, and
 * passes the rest to MPath.loadShape.
 */
package com.bradeto.mapapi.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bradeto.mapapi.data.MStyle;

import org.json.JSONObject;

public abstract class MShape
{

    public static final int SHAPE_NONE  = 0;
    public static final int SHAPE_POINT = 1;
    public static final int SHAPE_PATH  = 2;

    public static final int GEOM_NONE        = 0;
    public static final int GEOM_LINE        = 1;
    public static final int GEOM_AREA        = 2;    //  fixed fill and outline
    public static final int GEOM_LINEAR_AREA = 3;    //  area with linear width

    private int shapeType;
    private int geomType;
    /**
     * Set only by loadShape for linear areas, from "gw"; otherwise it stays 0.
     */
    private float width;

    public MShape(int shapeType, int geomType)
    {
        this.shapeType = shapeType;
        this.geomType = geomType;
    }

    public int getShapeType()
    {   return this.shapeType;
    }

    public int getCoordGeomType()
    {   return this.geomType;
    }

    public float getWidth()
    {   return width;
    }
    
    abstract public RectF computeBounds();

    abstract protected void draw(Canvas canvas, Paint bodyPaint, Paint outlinePaint);

    public void renderShape (Canvas canvas, float zoomScale, MStyle style)
    {   if (getShapeType() == MShape.SHAPE_PATH)
        {
            Paint bodyPaint = null, outlinePaint = null;

            // The style is configured for the geometry before any paint is fetched from it in the
            // branches below.
            style.configGeomCoordType(geomType);
            if (geomType == MShape.GEOM_LINE)
            {   if (style.hasWidth())
                {   style.configLineWidth(zoomScale);
                    // A line is drawn as an outline-only stroke using the body paint. When the
                    // style has no width, both paints stay null and nothing is drawn.
                    outlinePaint = style.getBodyPaint();
                }
            }
            else
            {   if (geomType == MShape.GEOM_LINEAR_AREA)
                {   // use our width for linear width
                    // The stroke width comes from the shape's own width, not from the zoom scale.
                    style.configPhysicalWidth(width);
                    outlinePaint = style.getBodyPaint();
                }
                else    // GEOM_AREA
                {   bodyPaint = style.getBodyPaint();
                    if (style.hasWidth())
                    {   style.configStrokeWidth(zoomScale);
                        outlinePaint = style.getOutlinePaint();
                    }
                }
            }

            draw(canvas, bodyPaint, outlinePaint);
        }
    }

    public static MShape loadShape(JSONObject json) throws Exception
    {
        MShape shape = null;

        int shapeType = MShape.SHAPE_PATH;
        if (json.has("st"))
        {   shapeType = json.getInt("st");
        }
        int geomType = MShape.GEOM_AREA;
        if (json.has("gt"))
        {   geomType = json.getInt("gt");
        }

        switch (shapeType)
        {   case MShape.SHAPE_PATH:

                shape = MPath.loadShape(json, geomType);
                // The width is read only when a path was built; a missing "gw" key throws here.
                if (geomType == MShape.GEOM_LINEAR_AREA && shape != null)
                {   shape.width = (float) json.getDouble("gw");
                }
                break;
            default:
                throw new Exception("Unknown shape type");
        }

        return shape;
    }

    abstract public boolean hitCheck(float x, float y);

}
