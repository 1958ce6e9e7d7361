/*
 * Holds a logging policy (whether to log on an emulator or under a debugger, a minimum log level,
 * and a set of enabled condition filters), built from server JSON or a bundled raw resource and
 * passed between components as a Parcelable. filterMessage applies the policy to each outgoing
 * message and returns null for a dropped one. Condition filters arrive as a Tree whose flattened
 * entries select Filter constants by JSON key when their value is Boolean true.
 */
package com.garbero.android.common;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.garbero.android.Garbero;
import com.garbero.android.ui.resources.ResourceManager;
import com.garbero.android.util.Files;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Protocol;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Configuration implements Parcelable
{
	public static final String TAG = Configuration.class.getSimpleName ();

	private static final String DEFAULT_LOG_LEVEL = "INFO";
	private static final boolean DEFAULT_LOG_EMULATOR = false;

	private static final String DEFAULT_CONDITION_FILTER = "default_condition_filter.json";

	/**
	 * Starts true, so a Configuration from the no-argument constructor never drops messages for
	 * emulator or debugger reasons; a null logLevel likewise disables the level threshold.
	 */
	private boolean logEmulatorOrDebugger = true;
	public boolean canLogOnEmulatorOrDebugger ()
	{
		return logEmulatorOrDebugger;
	}

	private String logLevel = null;
	public String getMinLogLevel ()
	{
		return logLevel;
	}

	/**
	 * Null when no filter tree was given; otherwise an insertion-ordered set with no duplicates.
	 */
	private Set<Filter> conditionFilter;

	public enum Filter
	{
		Screen ("screen"),
		Power ("power"),
		Location ("location"),
		Network ("networking"),
		Telephony ("telephony"),
		System("system"),
		Custom("custom");

		private String jsonKey;

		public String getKey ()
		{
			return jsonKey;
		}

		private Filter (String jsonKey)
		{
			this.jsonKey = jsonKey;
		}

		/**
		 * Matches against each constant's JSON key, not its enum name, so "networking" gives
		 * Network; an unknown key yields null, which the constructor logs and skips, while a null
		 * key throws.
		 */
		public static Filter fromKey (String jsonKey)
		{
			if (jsonKey == null)
			{
				throw new IllegalArgumentException ("No key for condition filter provided.");
			}
			for (Filter e: Filter.values ())
			{
				if (e.getKey ().equals (jsonKey))
				{
					return e;
				}
			}
			return null;
		}
	}

	public Set<Filter> getConditionFilter ()
	{
		return conditionFilter;
	}

	public Configuration ()
	{
	}

	public Configuration (boolean logEmulator, String logLevel, Tree conditionFilter)
	{
		this.logEmulatorOrDebugger = logEmulator;
		this.logLevel = logLevel;

		if (conditionFilter != null)
		{
			this.conditionFilter = new LinkedHashSet<Filter> ();
			Map<String,Object> flatFilter = conditionFilter.toFlat ();

			// An entry adds its filter only when the key is known and the value is Boolean true;
			// for example a flattened entry screen=true adds Screen, while screen=false or
			// screen="yes" adds nothing.
			for (Map.Entry<String,Object> e : flatFilter.entrySet ())
			{
				Filter f = Filter.fromKey (e.getKey ());
				if (f == null)
				{
					LibLog.i (TAG, "Invalid key '" + e.getKey () + "' found in condition filter");
					continue;
				}
				Object val = e.getValue ();
				if ((val instanceof Boolean) && (Boolean)val)
				{
					this.conditionFilter.add (f);
				}
			}
		}
	}

	public static Configuration fromJSONObject (JSONObject jsonConf)
	{
		Configuration conf = null;
		try
		{
			// If any of the three keys is missing or mistyped, JSONException is thrown and the
			// result is null rather than a partial configuration.
			boolean logEmulator = jsonConf.getBoolean ("log_emulator");
			String logLevel = jsonConf.getString ("logging_level");
			Tree condFilter = Tree.fromJSONObject (jsonConf.getJSONObject ("condition_filter"));
			LibLog.v (TAG, "Conf: emulator=" + Boolean.toString (logEmulator) + ", level=" + logLevel);
			LibLog.v (TAG, "Conf: condition_filter=" + condFilter);
			conf = new Configuration (logEmulator, logLevel, condFilter);
		}
		catch (JSONException e)
		{
			// malformed configuration yields null
		}
		return conf;
	}

	public static Configuration getDefault (Context context)
	{
		if (context == null)
		{
			throw new IllegalArgumentException ("Context must not be null");
		}
		// If reading the bundled filter yields null, the configuration has no condition filter;
		// the emulator flag and level still fall back to false and INFO.
		InputStream is = new ResourceManager (context).getRaw (DEFAULT_CONDITION_FILTER);
		String json = Files.readAll (is);
		LibLog.v (TAG, "Default condition filter = " + json);
		Tree tree = (json == null) ? null : Tree.fromJSON (json);
		return new Configuration (DEFAULT_LOG_EMULATOR, DEFAULT_LOG_LEVEL, tree);
	}

	/**
	 * Ranks both names by their index in Protocol.MC.LEVELS and returns true when level is at or
	 * before ref; for example level at index 1 with ref at index 3 gives true, and the reverse
	 * gives false. A name absent from the array throws.
	 */
	public static boolean isLevelAtLeast (String level, String ref)
	{
		int levelNo = -1;
		int refNo = -1;
		for (int i = 0; i < Protocol.MC.LEVELS.length; i++)
		{
			if (Protocol.MC.LEVELS[i].equals (level))
			{
				levelNo = i;
			}
			if (Protocol.MC.LEVELS[i].equals (ref))
			{
				refNo = i;
			}
		}
		if (levelNo < 0 || refNo < 0)
		{
			throw new IllegalArgumentException ("Invalid logging level.");
		}
		return (levelNo <= refNo);
	}

	public Tree filterMessage (String group, Tree data)
	{
		if (data == null)
		{
			throw new IllegalArgumentException ("Message data shall not be null.");
		}

		// The emulator or debugger check is asked only when logging there is disabled; even then
		// ISSUE messages pass through.
		final boolean dontLogDueToEmuOrDebug = !logEmulatorOrDebugger && Garbero.getClient ().isOnEmulatorOrDebugged ();
		if (dontLogDueToEmuOrDebug && (!group.equals ("ISSUE")))
		{
			LibLog.v (TAG, "Message dropped -- running on emulator or with debugger.");
			data = null;
		}
		else if ((logLevel != null) && group.equals ("LOG"))
		{
			// A LOG message without a level passes unchanged, while an unrecognised level string
			// makes isLevelAtLeast throw.
			String level = (String) data.getValue ("level");
			if (level != null && !isLevelAtLeast (level, logLevel))
			{
				LibLog.v (TAG, "Log dropped -- too low level (" + level + " vs " + logLevel + ")");
				data = null;
			}
		}
		return data;
	}

	public static final Parcelable.Creator<Configuration> CREATOR = new Parcelable.Creator<Configuration> ()
	{
		@Override
		public Configuration[] newArray (int size)
		{
			return new Configuration[size];
		}

		@Override
		public Configuration createFromParcel (Parcel source)
		{
			return new Configuration (source);
		}
	};

	public Configuration (Parcel src)
	{
		readFromParcel (src);
	}

	@Override
	public int describeContents ()
	{
		return 0;
	}

	@Override
	public void writeToParcel (Parcel dest, int flags)
	{
		// Filters travel as enum constant names, which readFromParcel maps back with valueOf; a
		// null conditionFilter is written as an empty list and so reads back as an empty set, not
		// null.
		dest.writeValue (logEmulatorOrDebugger);
		dest.writeString (logLevel);
		List<String> filters = new ArrayList<String> ();
		if (conditionFilter != null)
		{
			for (Filter f : conditionFilter)
			{
				filters.add (f.toString ());
			}
		}
		dest.writeStringList (filters);
	}

	public final void readFromParcel (Parcel src)
	{
		// Reads in exactly the order writeToParcel wrote; the cast unboxes the Boolean written
		// with writeValue.
		logEmulatorOrDebugger = (Boolean) src.readValue (null);
		logLevel = src.readString ();
		List<String> filters = new ArrayList<String> ();
		src.readStringList (filters);
		Set<Filter> filterSet = new LinkedHashSet<Filter> ();
		for (String f : filters)
		{
			filterSet.add (Filter.valueOf (f));
		}
		conditionFilter = filterSet;
	}
}
