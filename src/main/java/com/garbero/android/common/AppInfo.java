/*
 * Holds an application's name, version and API key; getFullName appends the version name after a
 * space only when that name is non-empty, so "Foo" with version name "1.2" gives "Foo 1.2".
 */
package com.garbero.android.common;

public final class AppInfo
{
	private String name;

	public String getName ()
	{
		return name;
	}

	private Version version;

	public Version getVersion ()
	{
		return version;
	}

	private String apiKey;

	public String getApiKey ()
	{
		return apiKey;
	}

	public AppInfo (String name, Version version, String apiKey)
	{
		this.name = name;
		this.version = version;
		this.apiKey = apiKey;
	}

	public String getFullName ()
	{
		String res = name;
		if (version.getName ().length () > 0)
		{
			res += " " + version.getName ();
		}
		return res;
	}
}
