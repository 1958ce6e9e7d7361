// Stand-in for the Facebook sign-in client (com.facebook.android): the service refused the sign-in.
package com.facebook.android;

/**
 * Carries no message, type or code, unlike the real FacebookError.
 */
public class FacebookError extends Exception {
}
