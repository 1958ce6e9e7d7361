// Stand-in for the Foursquare sign-in client (com.jiramot.foursquare.android): the sign-in could not reach the service.
package com.jiramot.foursquare.android;

public class DialogError extends Exception {
	public DialogError(String message) {
		super(message);
	}
}
