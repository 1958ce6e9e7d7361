/*
 * Base for the social network bindings, keyed by a short ref. enable always goes through the
 * subclass's _enable, by default with the server link skipped. disable undoes the link on the
 * server and removes the local row.
 */
package com.lanvevel.tellenia.lib;

import com.google.gson.JsonObject;
import com.lanvevel.tellenia.activities.BaseActivity;

import java.util.EventListener;

/**
 * A social network the account can be linked to (facebook, twitter, foursquare, friendswhere).
 */
public abstract class Network {
	/**
	 * The same key names the server's network param and the local database row.
	 */
	protected String ref;

	/**
	 * supressDialogs is true when a dialog was already shown (account linked to another user).
	 */
	public interface NetworkListener extends EventListener {
		void networkDidEnable(String ref, JsonObject userInfo);
		void networkDidNotEnable(boolean supressDialogs);
	}

	protected Network(String ref) {
		this.ref = ref;
	}

	/**
	 * Sign-in: the network is stored locally only, because user/signup.json links it on the server.
	 */
	public void enable(NetworkListener l) {
		enable(l, true);
	}

	/**
	 * With skipRemote false the network is linked on the server (PUT user/network.json) first.
	 */
	public void enable(NetworkListener l, boolean skipRemote) {
		_enable(l, skipRemote);
	}

	/**
	 * skipRemote is passed on as DB.storeNetwork's skip_remote.
	 */
	protected abstract void _enable(NetworkListener callback, boolean skipRemote);

	/**
	 * Unlinks the network on the server and deletes the local row; returns at once.
	 */
	public void disable() {
		// Sent without a listener, so the server's answer is never seen; the local row below is
		// deleted whatever the server does.
		new ServerRequest()
			.method(ServerRequest.Method.DELETE)
			.path("user/network.json")
			.param("ref", ref)
			.execute();
		BaseActivity.db.deleteNetwork(ref);
	}
}
