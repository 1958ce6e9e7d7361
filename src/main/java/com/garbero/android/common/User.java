/*
 * Holds one tester's email, display name and avatar URL, set once at construction; IdentifyHandler
 * builds these from the server's identify reply.
 */
package com.garbero.android.common;

/**
 * A tester the server knows for this application (from the identify reply).
 */
public class User
{
	private String email;
	public String getEmail ()
	{
		return email;
	}

	private String name;
	public String getName ()
	{
		return name;
	}

	private String avatarUrl;
	public String getAvatarUrl ()
	{
		return avatarUrl;
	}

	public User (String email, String name, String avatarUrl)
	{
		this.email = email;
		this.name = name;
		this.avatarUrl = avatarUrl;
	}
}
