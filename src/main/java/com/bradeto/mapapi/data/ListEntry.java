/*
 * One list item: display text plus an object. After load, the object is a geom reference,
 * MarkerOverlay, GeometryOverlay or GeometryInlay. The constructors wrap an inlay or overlay that
 * has already been built, and toString gives the text so list displays show it.
 */
package com.bradeto.mapapi.data;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListEntry
{
	private int lid = 0;
	private int eid = 0;
	private String text;
	private String subText;
	private Object object;

	@Override
	public String toString()
	{
		return getText();
	}

	public ListEntry()
	{

	}

	public ListEntry(GeometryInlay inlay, int lid)
	{
		object = inlay;
		text = inlay.getName();
		this.lid = lid;
	}

	public ListEntry(GeometryOverlay overlay, int lid, String text)
	{
		object = overlay;
		this.text = text;
		this.lid = lid;
	}

	public ListEntry(MarkerOverlay overlay, int lid)
	{
		object = overlay;
		// text is set to the overlay name
		text = overlay.getName();
		this.lid = lid;
	}

	public String getText()
	{
		return text;
	}

	public String getSubText()
	{
		return subText;
	}

	public Object getObject()
	{
		return object;
	}

	public int getEntityId()
	{
		return eid;
	}

	public int getLevelId()
	{
		return lid;
	}

	static public ListEntry load(JSONObject json) throws Exception
	{
		ListEntry entry = new ListEntry();
		entry.lid = json.optInt("lid", 0);
		// Missing text becomes an empty string, but missing sub-text stays null.
		entry.text = json.optString("txt", "");
		entry.subText = json.optString("stxt", null);

		// Keys are tested in this order and the first present wins. The entity id is read only
		// with "gr", and defaults to 0.
		if (json.has("gr"))
		{
		    JSONArray temp = json.getJSONArray("gr");
			entry.object = ParsingHelper.getGeomReference(temp);
			entry.eid = json.optInt("eid");
		}
		else if (json.has("mo"))
		{
			MarkerOverlay mo = MarkerOverlay.load(json.getJSONObject("mo"));
			entry.object = mo;
		}
		else if (json.has("go"))
		{
			GeometryOverlay go = GeometryOverlay.loadOverlay(json.getJSONObject("go"));
			entry.object = go;
		}
		else if (json.has("gi"))
		{
			GeometryInlay gi = GeometryInlay.load(json.getJSONObject("gi"));
			entry.object = gi;
		}
		else
			throw new Exception("Error parsing list entry: no object found");

		return entry;
	}
	


}
