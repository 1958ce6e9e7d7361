// Stand-in for the Facebook sign-in client (com.facebook.android): the sign-in could not reach the service.
package com.facebook.android;

/**
 * Takes only a message; the real DialogError also takes an error code and a failing URL.
 */
public class DialogError extends Exception {
	public DialogError(String message) {
		super(message);
	}
}
