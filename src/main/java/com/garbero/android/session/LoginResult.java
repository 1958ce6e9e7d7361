/*
 * Lists login outcomes: isFailure is true for the server's refusals and ERROR, and isRestricted
 * picks out the two results where the server accepted the login but limits the application.
 */
package com.garbero.android.session;

/**
 * Outcome of Session.login. OK, CANT_LOG (the server allows running but no logging), CANT_RUN
 * (it allows neither) and OFFLINE (the server could not be reached; messages are kept for later)
 * are not failures. The other results come from the server's refusal.
 */
public enum LoginResult {
	OK,
	CANT_LOG,
	CANT_RUN,
	OFFLINE,
	WRONG_CREDENTIALS,
	WRONG_APPLICATION,
	TOO_MANY_DEVICES,
	APPLICATION_INACTIVE,
	ERROR;

	public boolean isFailure() {
		return this != OK && this != CANT_LOG && this != CANT_RUN && this != OFFLINE;
	}

	public boolean isRestricted() {
		return this == CANT_LOG || this == CANT_RUN;
	}
}
