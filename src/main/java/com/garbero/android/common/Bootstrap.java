/*
 * Turns a server bootstrap JSON object into a permissions bitmask plus optional update details,
 * and carries the result between Android components as a Parcelable. fromJSONObject picks the
 * constructor: with an "update" record it uses the four-argument form, which sets the update flag,
 * otherwise the permissions-only form. The update getters read that flag, and the parcel methods
 * write and read fields in one fixed order that both sides must keep.
 */
package com.garbero.android.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.garbero.android.util.LibLog;

import org.json.JSONException;
import org.json.JSONObject;

public class Bootstrap implements Parcelable
{
	private static final String TAG = Bootstrap.class.getSimpleName ();
	/**
	 * Presets are combinations of FLAG_RUN and FLAG_LOG: FULL = 0x3 sets both, DONT_LOG = 0x1
	 * keeps only FLAG_RUN, and NONE clears both.
	 */
	public static final int FULL     = 0x3;
	public static final int DONT_LOG = 0x1;
	public static final int NONE     = 0x0;
	public static final int FLAG_RUN = 0x1;
	public static final int FLAG_LOG = 0x2;
	public static final Parcelable.Creator<Bootstrap> CREATOR = new Parcelable.Creator<Bootstrap> ()
	{
		@Override
		public Bootstrap[] newArray (int size)
		{
			return new Bootstrap[size];
		}
		@Override
		public Bootstrap createFromParcel (Parcel source)
		{
			return new Bootstrap (source);
		}
	};

	private int permissions;
	public int getPermissions ()
	{
		return permissions;
	}

	public boolean allowsRunning ()
	{
		return (permissions & FLAG_RUN) != 0;
	}

	public boolean allowsLogging ()
	{
		return (permissions & FLAG_LOG) != 0;
	}

	private Version currentVersion = null;
	private String updateLink = null;
	private String changelog = null;
	private boolean update = false;

	public boolean hasUpdate ()
	{
		return this.update;
	}

	public Version getCurrentVersion ()
	{
		// Returns null whenever no update was recorded, even if a version was stored, so callers
		// see update fields only together with hasUpdate().
		return hasUpdate() ? currentVersion : null;
	}

	public String getUpdateLink ()
	{
		return hasUpdate() ? updateLink : null;
	}

	public String getChangeLog ()
	{
		return hasUpdate() ? changelog : null;
	}

	public static Bootstrap fromJSONObject (JSONObject jsonBootstrap)
	{
		Bootstrap bootstrap = null;

		try
		{
			String jsonPerms = jsonBootstrap.getString ("permissions");
			int perms;
			// Any permissions string other than FULL or DONT_LOG, including an unexpected
			// spelling, falls through to NONE rather than failing.
			if (jsonPerms.equals ("FULL"))
			{
				perms = FULL;
			}
			else if (jsonPerms.equals ("DONT_LOG"))
			{
				perms = DONT_LOG;
			}
			else
			{
				perms = NONE;
			}
			LibLog.v (TAG, "Permissions: " + Boolean.toString ((perms & FLAG_LOG) != 0) + ", " + Boolean.toString ((perms & FLAG_RUN) != 0));

			if (jsonBootstrap.has ("update"))
			{
				LibLog.v (TAG, "Update record found in bootstrap");
				JSONObject jsonUpdate = jsonBootstrap.getJSONObject ("update");

				JSONObject jsonVersion = jsonUpdate.getJSONObject ("current_version");
				// A missing current_version or number throws and makes the whole result null,
				// while a missing name becomes the empty string that optString returns.
				Version currVersion = new Version (jsonVersion.getInt ("number"), jsonVersion.optString ("name"));
				// The null fallback leaves link and changelog null when absent, instead of the
				// empty string that optString would otherwise give.
				String updateLink = jsonUpdate.optString ("link", null);
				String changelog = jsonUpdate.optString ("changelog", null);

				LibLog.v (TAG, "Update version=" + currVersion.getName () + " from " + updateLink);
				bootstrap = new Bootstrap (perms, currVersion, updateLink, changelog);
			}
			else
			{
				bootstrap = new Bootstrap (perms);
			}
		}
		catch (JSONException e)
		{
			// malformed bootstrap yields null
		}
		return bootstrap;
	}

	public Bootstrap ()
	{
		permissions = 0;
		update = false;
		currentVersion = null;
		updateLink = null;
		changelog = null;
	}

	public Bootstrap (int permissions)
	{
		this.permissions = permissions;
		this.update = false;
		this.currentVersion = null;
		this.updateLink = null;
		this.changelog = null;
	}

	public Bootstrap (int permissions, Version currentVersion)
	{
		// Passing a version, even with no link or changelog, still marks the bootstrap as carrying
		// an update.
		this (permissions, currentVersion, null, null);
	}

	public Bootstrap (int permissions, Version currentVersion, String updateLink, String changeLog)
	{
		this.permissions = permissions;

		this.update = true;
		this.currentVersion = currentVersion;
		this.updateLink = updateLink;
		this.changelog = changeLog;
	}

	public Bootstrap (Parcel src)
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
		dest.writeInt (permissions);

		// The flag is written as a boxed value so readFromParcel can read it with readValue; the
		// three update fields follow only when it is true, so the reader must branch the same way.
		dest.writeValue (update);
		if (update)
		{
			dest.writeValue (currentVersion);
			dest.writeString (updateLink);
			dest.writeString (changelog);
		}
	}
	public final void readFromParcel (Parcel src)
	{
		permissions = src.readInt ();

		// When the flag reads false, the update fields keep their initial null values.
		update = (Boolean) src.readValue (null);
		if (update)
		{
			currentVersion = (Version) src.readValue (null);
			updateLink = src.readString ();
			changelog = src.readString ();
		}
	}
}
