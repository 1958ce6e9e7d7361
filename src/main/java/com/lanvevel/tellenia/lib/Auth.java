/*
 * Keeps the API token as a lazily created singleton and stores it in the default shared
 * preferences under "apiToken", using BaseActivity.current as the context. ServerRequest login
 * responses passed to this listener store the token. logout clears it locally and can also tell
 * the server. logged_in checks only the in-memory value, while token() reads preferences again
 * first.
 */
package com.lanvevel.tellenia.lib;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.JsonElement;
import com.lanvevel.tellenia.activities.BaseActivity;

public class Auth implements ServerRequest.ServerRequestListener {
	private static final String TAG = "XD Auth";
	
	/**
	 * Created on the first call to instance() and reused after that.
	 */
	private static Auth instance = null;
	
	private String token = null;
	
	private SharedPreferences settings;
	
	public static Auth instance() {
		if (Auth.instance == null)
			Auth.instance = new Auth();
		
		return Auth.instance;
	}	
	
	/**
	 * Reads the saved token at once, so BaseActivity.current must already be set, because it
	 * supplies the preferences context.
	 */
	public Auth() {
		Log.d(TAG,"Auth Current Activity: " + BaseActivity.current);
		loadToken();
	}
	
	private void loadToken() {
		settings = PreferenceManager.getDefaultSharedPreferences(BaseActivity.current);
		
		this.token = settings.getString("apiToken", null);
		// The preferences handle is kept only during the read and then set back to null.
		settings   = null;
	}
	
	/**
	 * Checks the cached field without reading preferences, so it can differ from token() if the
	 * stored value changed after the last load.
	 */
	public boolean logged_in() {
		return (this.token != null);
	}
	
	/**
	 * Reads preferences on every call, so it returns whatever is stored now, or null when nothing
	 * is stored.
	 */
	public String token() {
		loadToken();
		return this.token;
	}
	
	/**
	 * When skip_remote is false, the logout request sends the current token, and the field is
	 * cleared only after a successful response. The stored preference is removed right away in
	 * both branches.
	 */
	public void logout(boolean skip_remote) {
		if (!skip_remote) {
			new ServerRequest()
				.path("user/logout.json")
				.param("token",this.token)
				.method(ServerRequest.Method.POST)
				.listener(new ServerRequest.ServerRequestListener() {
					@Override
					public void serverRequestDidFail() {
					}
					
					@Override
					public void serverRequestDidReceiveResponse(ServerRequest server_request, JsonElement response) {
						Auth.this.token = null;
					}
					
					@Override
					public void serverRequestDidReceiveError(ServerRequest server_request, int status_code, JsonElement response) {
					}
				})
				.execute();
		} else {
			this.token = null;
		}
		
		settings = PreferenceManager.getDefaultSharedPreferences(BaseActivity.current);
		settings.edit().remove("apiToken").commit();
		settings = null;
	}
	
	/**
	 * Writes the current field value and is called right after a login response sets it.
	 */
	private void saveToken() {
		settings = PreferenceManager.getDefaultSharedPreferences(BaseActivity.current);
		settings.edit().putString("apiToken", this.token).commit();
		settings = null;
	}
	
	@Override
	public void serverRequestDidFail() {
	}

	@Override
	public void serverRequestDidReceiveResponse(ServerRequest server_request, JsonElement response) {
		// Only login responses with a non-null "token" member are saved; all other responses leave
		// the token unchanged.
		if (server_request.path().equals("user/login.json") && !response.getAsJsonObject().get("token").isJsonNull()) {
			this.token = response.getAsJsonObject().get("token").getAsString();
			this.saveToken();
		}
	}
	
	/**
	 * Error responses do not change the cached or stored token.
	 */
	@Override
	public void serverRequestDidReceiveError(ServerRequest server_request, int status, JsonElement response) {
		boolean incorrect_login = false;
		
		if (server_request.path().equals("user/login.json") && status == 401) {
			if (!response.getAsJsonObject().get("error").isJsonNull()) {
				incorrect_login = (response.getAsJsonObject().get("error").getAsString().equals("incorrect_login"));
			}
		}
	}
}
