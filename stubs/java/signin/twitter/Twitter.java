// Stand-in for a Twitter sign-in client (a sign-in service), of the same shape as the Foursquare one: no login pages;
// authorize takes a token from the stand-in server at once, request() asks its API. Base URL: system property
// twitter.url.
//   POST {twitter.url}oauth/token  consumer_key, consumer_secret   -> {"access_token": "..."}
//   {method} {twitter.url}{path}  access_token=..., params         -> JSON object
package signin.twitter;

import android.app.Activity;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import signin.StandInHttp;

public class Twitter {
	private final String consumerKey;
	private final String consumerSecret;
	private String accessToken;

	public Twitter(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	/** Completes on the calling thread: onComplete with "access_token", or onError when the server can't be had. */
	public void authorize(Activity activity, DialogListener listener) {
		Bundle params = new Bundle();
		params.putString("consumer_key", consumerKey);
		params.putString("consumer_secret", consumerSecret);
		String token;
		try {
			token = StandInHttp.token(url() + "oauth/token", params);
		} catch (Exception e) {
			listener.onError(new TwitterError(e.toString()));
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
		params.putString("access_token", accessToken);
		return JsonParser.parseString(StandInHttp.call(method, url() + path, params)).getAsJsonObject();
	}

	private static String url() {
		return StandInHttp.base("twitter.url", "twitter");
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onError(TwitterError e);
	}
}
