// Stand-in for the Foursquare sign-in client (com.jiramot.foursquare.android, a sign-in service): no login pages;
// authorize takes a token from the stand-in server at once, request() asks its v2 API. Base URL: system property
// foursquare.url.
//   POST {foursquare.url}oauth2/token  client_id, client_secret, redirect_uri   -> {"access_token": "..."}
//   {method} {foursquare.url}v2/{path}  oauth_token=..., params                 -> JSON object
package com.jiramot.foursquare.android;

import android.app.Activity;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import signin.StandInHttp;

public class Foursquare {
	private final String clientId;
	private final String clientSecret;
	private final String redirectUrl;
	private String accessToken;

	public Foursquare(String clientId, String clientSecret, String redirectUrl) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.redirectUrl = redirectUrl;
	}

	/** Completes on the calling thread: onComplete with "access_token", or onError when the server can't be had. */
	public void authorize(Activity activity, DialogListener listener) {
		Bundle params = new Bundle();
		params.putString("client_id", clientId);
		params.putString("client_secret", clientSecret);
		params.putString("redirect_uri", redirectUrl);
		String token;
		try {
			token = StandInHttp.token(url() + "oauth2/token", params);
		} catch (Exception e) {
			listener.onError(new DialogError(e.toString()));
			return;
		}
		setAccessToken(token);
		Bundle values = new Bundle();
		values.putString("access_token", token);
		listener.onComplete(values);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public JsonObject request(String path, Bundle parameters, String method) throws IOException {
		Bundle params = new Bundle(parameters);
		params.putString("oauth_token", accessToken);
		return JsonParser.parseString(StandInHttp.call(method, url() + "v2/" + path, params)).getAsJsonObject();
	}

	private static String url() {
		return StandInHttp.base("foursquare.url", "foursquare");
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFoursquareError(FoursquareError e);

		void onError(DialogError e);

		void onCancel();
	}
}
