// Stand-in for the Foursquare sign-in client (com.jiramot.foursquare.android): the service refused the sign-in.
package com.jiramot.foursquare.android;

public class FoursquareError extends Exception {
}
