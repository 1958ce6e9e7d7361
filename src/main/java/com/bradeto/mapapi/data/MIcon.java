/*
 * A vector icon made of parallel shape and style arrays, with a nominal width and height. load
 * resolves each shape's "t" type to a style through styleMap, and render draws each pair at the
 * given zoom.
 */
package com.bradeto.mapapi.data;

import android.graphics.Canvas;

import com.bradeto.mapapi.shape.MShape;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MIcon
{
	private MShape[] shapeList;
	private MStyle[] styleList;
	private float height;
	private float width;

	public float getHeight()
	{
		return height;
	}

	public float getWidth()
	{
		return width;
	}

	public static MIcon load(JSONObject json, HashMap<String, MStyle> styleMap) throws Exception
	{
		MIcon icon = new MIcon();

		icon.height = (float)json.getDouble("h");
		icon.width = (float)json.getDouble("w");

		JSONArray list = json.getJSONArray("g");
		int count = list.length();
		// Both arrays share index positions, so shape i is drawn with style i.
		icon.shapeList = new MShape[count];
		icon.styleList = new MStyle[count];

		for(int i=0; i<count; i++)
		{
			JSONObject geom = list.getJSONObject(i);
			String type = geom.getString("t");
			if (type != null)
			{	
				// An unknown type gives a null style; render then skips that shape while the
				// positions stay aligned.
				icon.styleList[i] = styleMap.get(type);
				icon.shapeList[i] = MShape.loadShape(geom);
			}
		}

		return icon;
	}

	public void render(Canvas canvas, float zoomScale)
	{
		for(int i=0; i < shapeList.length; i++)
		{
			MShape shape = shapeList[i];
			MStyle style = styleList[i];
			// A slot missing either its shape or its style is skipped.
			if (style != null && shape != null)
				shape.renderShape(canvas, zoomScale, style);

		}
	}
}
