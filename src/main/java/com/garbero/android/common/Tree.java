/*
 * Stores named values in insertion order, and nested Trees form the hierarchy. toJSONObject and
 * fromJSONObject convert recursively to and from org.json objects, toMinifiedJSON and fromJSON do
 * the same through text, and toFlat lifts every leaf to one level.
 */
package com.garbero.android.common;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ordered tree of named values (strings, numbers, booleans and nested trees), written as JSON.
 */
public class Tree
{
	private final Map<String,Object> values = new LinkedHashMap<String,Object> ();

	public void setValue (String key, Object value)
	{
		values.put (key, value);
	}

	public Object getValue (String key)
	{
		return values.get (key);
	}

	/**
	 * Leaf values by their own keys; the leaves of nested trees are lifted to the top.
	 */
	public Map<String,Object> toFlat ()
	{
		Map<String,Object> flat = new LinkedHashMap<String,Object> ();
		for (Map.Entry<String,Object> e : values.entrySet ())
		{
			if (e.getValue () instanceof Tree)
			{
				// Leaves keep their own keys, so on a clash the last one reached wins: {a:1,
				// b:{a:2}} flattens to {a:2}.
				flat.putAll (((Tree) e.getValue ()).toFlat ());
			}
			else
			{
				flat.put (e.getKey (), e.getValue ());
			}
		}
		return flat;
	}

	/**
	 * Null values are left out.
	 */
	private JSONObject toJSONObject ()
	{
		JSONObject o = new JSONObject ();
		try
		{
			for (Map.Entry<String,Object> e : values.entrySet ())
			{
				Object v = e.getValue ();
				// Nested Trees are converted recursively and other values go to JSONObject.put
				// unchanged; a value it cannot write raises the JSONException that is turned into
				// an IllegalStateException below.
				o.put (e.getKey (), v instanceof Tree ? ((Tree) v).toJSONObject () : v);
			}
		}
		catch (JSONException e)
		{
			throw new IllegalStateException ("Value cannot be written as JSON", e);
		}
		return o;
	}

	public String toMinifiedJSON ()
	{
		return toJSONObject ().toString ();
	}

	@Override
	public String toString ()
	{
		return toMinifiedJSON ();
	}

	public static Tree fromJSONObject (JSONObject o) throws JSONException
	{
		Tree tree = new Tree ();
		Iterator<String> keys = o.keys ();
		while (keys.hasNext ())
		{
			String key = keys.next ();
			Object v = o.get (key);
			if (v instanceof JSONObject)
			{
				v = fromJSONObject ((JSONObject) v);
			}
			// JSON null becomes a Java null, and JSON arrays stay JSONArray objects.
			tree.setValue (key, v == JSONObject.NULL ? null : v);
		}
		return tree;
	}

	/**
	 * Null for text that is not a JSON object.
	 */
	public static Tree fromJSON (String s)
	{
		try
		{
			return fromJSONObject (new JSONObject (s));
		}
		catch (JSONException e)
		{
			return null;
		}
	}
}
