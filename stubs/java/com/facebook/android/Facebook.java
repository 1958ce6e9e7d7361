// Stand-in for the Facebook sign-in client (com.facebook.android, a sign-in service): no login pages; authorize
// takes a token from the stand-in server at once, request() asks its graph. Base URL: system property facebook.url.
//   POST {facebook.url}oauth/token  client_id, scope          -> {"access_token": "..."}
//   GET  {facebook.url}{path}?access_token=...&params          -> JSON
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;

import signin.StandInHttp;

public class Facebook {
	private final String appId;
	private String accessToken;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/** Completes on the calling thread: onComplete with "access_token", or onError when the server can't be had. */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		Bundle params = new Bundle();
		params.putString("client_id", appId);
		params.putString("scope", String.join(",", permissions));
		String token;
		try {
			token = StandInHttp.token(url() + "oauth/token", params);
		} catch (Exception e) {
			listener.onError(new DialogError(e.toString()));
			return;
		}
		setAccessToken(token);
		Bundle values = new Bundle();
		values.putString("access_token", token);
		listener.onComplete(values);
	}

	/** No login activity is started, so there is no result to take. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	/**
	 * Returns parsed JSON here, whereas the real client's request returns the response body as a
	 * String.
	 */
	public JsonElement request(String graphPath) throws IOException {
		return request(graphPath, new Bundle());
	}

	public JsonElement request(String graphPath, Bundle parameters) throws IOException {
		Bundle params = new Bundle(parameters);
		params.putString("access_token", accessToken);
		return JsonParser.parseString(StandInHttp.call("GET", url() + graphPath, params));
	}

	private static String url() {
		return StandInHttp.base("facebook.url", "facebook");
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
