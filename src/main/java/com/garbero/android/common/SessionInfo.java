/*
 * Holds what a session stores about itself: the login's timestamp, credentials, application key
 * and version, the initial condition as JSON text, the session key and the server's bootstrap.
 * Only the session key can change after construction, through setSessionKey.
 */
package com.garbero.android.common;

/**
 * What a session stores about itself: login data, application, initial condition, key and bootstrap.
 */
public class SessionInfo
{
	/**
	 * NaN marks a timestamp that was never set, as with the no-argument constructor.
	 */
	private double timestamp = Double.NaN;
	private String email;
	private String password;
	private String appKey;
	private Version appVersion;
	private String initialCondition;
	private String sessionKey;
	private Bootstrap bootstrap;

	public SessionInfo ()
	{
	}

	public SessionInfo (double timestamp, String email, String password, String appKey, Version appVersion,
			Tree initialCondition, String sessionKey, Bootstrap bootstrap)
	{
		// The Tree form is minified to JSON text first, so both constructors keep the condition as
		// a string; a null tree stays null.
		this (timestamp, email, password, appKey, appVersion,
				initialCondition == null ? null : initialCondition.toMinifiedJSON (), sessionKey, bootstrap);
	}

	public SessionInfo (double timestamp, String email, String password, String appKey, Version appVersion,
			String initialCondition, String sessionKey, Bootstrap bootstrap)
	{
		this.timestamp = timestamp;
		this.email = email;
		this.password = password;
		this.appKey = appKey;
		this.appVersion = appVersion;
		this.initialCondition = initialCondition;
		this.sessionKey = sessionKey;
		this.bootstrap = bootstrap;
	}

	public double getTimestamp ()
	{
		return timestamp;
	}

	public String getEmail ()
	{
		return email;
	}

	public String getPassword ()
	{
		return password;
	}

	public String getAppKey ()
	{
		return appKey;
	}

	public Version getAppVersion ()
	{
		return appVersion;
	}

	public String getInitialCondition ()
	{
		return initialCondition;
	}

	public String getSessionKey ()
	{
		return sessionKey;
	}

	public void setSessionKey (String sessionKey)
	{
		this.sessionKey = sessionKey;
	}

	public Bootstrap getBootstrap ()
	{
		return bootstrap;
	}
}
