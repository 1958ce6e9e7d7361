/*
 * Holds the user list that IdentifyHandler built for one identify call, keeping the list it was
 * given.
 */
package com.garbero.android.logic;

import com.garbero.android.common.User;

import java.util.List;

/**
 * The server's answer to identify: the testers of the application, an empty list when it knows none
 * or could not be asked.
 */
public class IdentifyResponse {

	private final List<User> users;

	public IdentifyResponse(List<User> users) {
		this.users = users;
	}

	public List<User> getUsers() {
		return this.users;
	}
}
