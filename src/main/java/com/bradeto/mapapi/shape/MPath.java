/*
 * Builds a drawable path for one map shape, either from direct moveTo, lineTo, quadTo, cubeTo and
 * close calls or from a JSON command list in loadShape, and draws it with an optional fill paint
 * and an optional outline paint. Each builder call appends to the Android Path. For area shapes
 * only, it also records the command as a float array whose first element is the opcode, so
 * MathUtil.pathHit can test points later. finishPath must run after the last command, because it
 * sets the bounds that computeBounds copies.
 */
package com.bradeto.mapapi.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MPath extends MShape
{   public static final int MOVE_TO = 0;
    public static final int LINE_TO = 1;
    public static final int QUAD_TO = 2;
    public static final int CUBE_TO = 3;
    public static final int CLOSE = 4;

    private Path path;
    /**
     * Recorded commands for hit testing. This is null unless the geometry type is GEOM_AREA, which
     * makes every record step below a no-op and makes hitCheck return false.
     */
    private ArrayList<float[]> instr;
    /**
     * Null until finishPath runs.
     */
    private RectF bounds;

    public MPath(int geomType)
    {
        super(MShape.SHAPE_PATH, geomType);
        path = new Path();
        if (geomType == MShape.GEOM_AREA)
        {   instr = new ArrayList<float[]>();
        }
    }

    public Path getPath()
    {   return path;
    }

    @Override
    public RectF computeBounds()
    {   // return a copy for safety
        RectF copy = new RectF(bounds);
        return copy;
    }

    @Override
    public void draw(Canvas canvas, Paint bodyPaint, Paint outlinePaint)
    {   if (bodyPaint != null)
        {   canvas.drawPath(path, bodyPaint);
        }
        // The outline is drawn after the fill so that it paints on top of it.
        if (outlinePaint != null)
        {   canvas.drawPath(path, outlinePaint);
        }
    }

    /**
     * Returns null when the JSON has no "shp" key. Each entry of "shp" is an array: [0, x, y]
     * moves, [1, x, y] draws a line, [2, cx, cy, x, y] a quadratic, [3, cx1, cy1, cx2, cy2, x, y]
     * a cubic, and [4] closes. Any other opcode throws, as does a missing or non-numeric value.
     */
    public static MPath loadShape(JSONObject json, int geomType) throws Exception
    {
        MPath mPath = null;
        if (json.has("shp"))
        {   mPath = new MPath(geomType);
            JSONArray cmdArray = json.getJSONArray("shp");
            int cmdCount = cmdArray.length();
            for (int i = 0; i < cmdCount; i ++)
            {   JSONArray cmd = cmdArray.getJSONArray(i);
                float x, y, cx1, cy1, cx2, cy2;
                switch (cmd.getInt(0))
                {   case MPath.MOVE_TO:
                        x = (float) cmd.getDouble(1);
                        y = (float) cmd.getDouble(2);
                        mPath.moveTo(x, y);
                        break;
                    case MPath.LINE_TO:
                        x = (float) cmd.getDouble(1);
                        y = (float) cmd.getDouble(2);
                        mPath.lineTo(x, y);
                        break;
                    case MPath.QUAD_TO:
                        cx1 = (float) cmd.getDouble(1);
                        cy1 = (float) cmd.getDouble(2);
                        x =   (float) cmd.getDouble(3);
                        y =   (float) cmd.getDouble(4);
                        mPath.quadTo(cx1, cy1, x, y);
                        break;
                    case MPath.CUBE_TO:
                        cx1 = (float) cmd.getDouble(1);
                        cy1 = (float) cmd.getDouble(2);
                        cx2 = (float) cmd.getDouble(3);
                        cy2 = (float) cmd.getDouble(4);
                        x =   (float) cmd.getDouble(5);
                        y =   (float) cmd.getDouble(6);
                        mPath.cubeTo(cx1, cy1, cx2, cy2, x, y);
                        break;
                    case MPath.CLOSE:
                        mPath.close();
                        break;
                    default:
                        throw new Exception("Unknown path command");
                }
            }
            // Bounds are computed once, after all commands, so builder calls made later do not
            // update them.
            mPath.finishPath();
        }

        return mPath;
    }

    @Override
    public boolean hitCheck(float x, float y)
    {   boolean hit = false;
        // Only area shapes are hit-tested; lines and linear areas always report a miss.
        if (getCoordGeomType() == MShape.GEOM_AREA && instr != null)
        {   hit = MathUtil.pathHit(instr, x, y);
        }
        return hit;
    }

    public void moveTo(float x, float y)
    {   path.moveTo(x, y);
        if (instr != null) {
            // Each record keeps the opcode first and the coordinates in call order, which is the
            // layout pathHit reads by index.
            instr.add(new float[]{MPath.MOVE_TO, x, y});
        }
    }

    public void lineTo(float x, float y)
    {   path.lineTo(x, y);
        if (instr != null) {
            instr.add(new float[]{MPath.LINE_TO, x, y});
        }
    }

    public void quadTo(float cx1, float cy1, float x, float y)
    {   path.quadTo(cx1, cy1, x, y);
        if (instr != null) {
            instr.add(new float[]{MPath.QUAD_TO, cx1, cy1, x, y});
        }
    }

    public void cubeTo(float cx1, float cy1, float cx2, float cy2, float x, float y)
    {   path.cubicTo(cx1, cy1, cx2, cy2, x, y);
        if (instr != null) {
            instr.add(new float[]{MPath.CUBE_TO, cx1, cy1, cx2, cy2, x, y});
        }
    }

    public void close()
    {   path.close();
        if (instr != null) {
            instr.add(new float[]{MPath.CLOSE});
        }
    }

    public void finishPath()
    {   bounds = new RectF();
        path.computeBounds(bounds, true);
    }
}
