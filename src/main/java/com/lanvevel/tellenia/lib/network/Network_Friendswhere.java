/*
 * Links the app to the Friendswhere service by collecting credentials in a dialog and posting
 * them. _enable shows the login dialog, whose Sign Up button opens the signup dialog instead. Both
 * dialogs end in request, which posts to the service and, on an answer, stores the returned token
 * through BaseActivity.db before reporting to the NetworkListener. Cancelling either dialog, an
 * error status and a failed request each report networkDidNotEnable(false); only an account
 * already linked elsewhere reports true. The network field holds the link, read in the constructor
 * and replaced after each answer.
 */
package com.lanvevel.tellenia.lib.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.lib.DB;
import com.lanvevel.tellenia.lib.Network;
import com.lanvevel.tellenia.lib.ServerRequest;
import com.tellenia.android.snapp.R;

/**
 * Friendswhere binding: e-mail and password in the friendswhere_login dialog (or a new account
 * from the friendswhere_signup dialog), sent to the Friendswhere service at the system property
 * friendswhere.url, which answers with an access token.
 */
public class Network_Friendswhere extends Network {
	/**
	 * Constants
	 */
	protected static final String _ref = "friendswhere";

	/**
	 * Default service address, used only when the system property friendswhere.url is unset;
	 * setting that property redirects every request without touching this constant.
	 */
	private static final String BASE_URL = "https://api.friendswhere.example/";

	/**
	 * Null when BaseActivity.db was null at construction, otherwise what db.getNetwork returned;
	 * after each successful answer it becomes {"auth_data":{"accessToken":...}}, set before
	 * storeNetwork reports its outcome.
	 */
	public JsonObject network = null;

	/**
	 * Constructor.
	 */
	public Network_Friendswhere() {
		// The same key _ref names this network in the database lookup below and in storeNetwork
		// after sign-in.
		super(_ref);

		/* get authorisation token from database */
		if ( null != BaseActivity.db )
			network = BaseActivity.db.getNetwork(_ref);
	}

	/**
	 * Enable a Network object
	 */
	protected void _enable(final NetworkListener callback, final boolean skipRemote) {
		// The dialogs need an activity, so BaseActivity.current must be set before enabling;
		// preferences come from that activity's default store.
		final Activity activity = BaseActivity.current;
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		View view = activity.getLayoutInflater().inflate(R.layout.friendswhere_login, null);
		final EditText field_email = (EditText) view.findViewById(R.id.field_email);
		final EditText field_password = (EditText) view.findViewById(R.id.field_password);
		final CheckBox remember_check = (CheckBox) view.findViewById(R.id.remember_check);
		// An absent key gives an empty field, and the box is ticked exactly when an address was
		// remembered, so unticking it at the next login forgets the address.
		field_email.setText(preferences.getString("friendswhereEmail", ""));
		remember_check.setChecked(preferences.contains("friendswhereEmail"));

		// A click on Sign Up dismisses this dialog without firing onCancel, so the callback hears
		// nothing until the signup dialog ends; only cancelling, for example with back, reports
		// networkDidNotEnable(false).
		final AlertDialog dialog = new AlertDialog.Builder(activity)
			.setTitle("Friendswhere")
			.setView(view)
			.setNegativeButton("Sign Up", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					signup(callback, skipRemote);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface d) {
					if ( null != callback )
						callback.networkDidNotEnable(false);
				}
			})
			.create();

		// Login is a button inside the custom view, not a dialog button, so the dialog is
		// dismissed by hand; the e-mail preference is written first, so the choice holds even if
		// the request fails.
		view.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String email = field_email.getText().toString();
				if (remember_check.isChecked())
					preferences.edit().putString("friendswhereEmail", email).commit();
				else
					preferences.edit().remove("friendswhereEmail").commit();
				dialog.dismiss();
				// Only e-mail and password go to the login path; the password is never written to
				// preferences.
				request(new ServerRequest().path("login")
					.param("email", email)
					.param("password", field_password.getText().toString()), callback, skipRemote);
			}
		});
		dialog.show();
	}

	/**
	 * Posts five fields to the signup path through the same request as login, so a new account is
	 * linked exactly as a signed-in one.
	 */
	private void signup(final NetworkListener callback, final boolean skipRemote) {
		View view = BaseActivity.current.getLayoutInflater().inflate(R.layout.friendswhere_signup, null);
		final EditText[] fields = {
			(EditText) view.findViewById(R.id.field_email),
			(EditText) view.findViewById(R.id.field_password),
			(EditText) view.findViewById(R.id.field_phone),
			(EditText) view.findViewById(R.id.field_firstname),
			(EditText) view.findViewById(R.id.field_lastname) };
		// names[i] is the parameter key for fields[i]; the arrays must keep the same length and
		// order, e.g. the third field is sent as phone.
		final String[] names = { "email", "password", "phone", "firstname", "lastname" };

		final AlertDialog dialog = new AlertDialog.Builder(BaseActivity.current)
			.setTitle("Friendswhere Sign Up")
			.setView(view)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface d) {
					if ( null != callback )
						callback.networkDidNotEnable(false);
				}
			})
			.create();

		view.findViewById(R.id.btn_signup).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ServerRequest request = new ServerRequest().path("signup");
				for (int i = 0; i < fields.length; i++)
					request.param(names[i], fields[i].getText().toString());
				dialog.dismiss();
				request(request, callback, skipRemote);
			}
		});
		dialog.show();
	}

	/**
	 * Posts to the Friendswhere service; its answer {"token":...,"user":{...}} links the network.
	 * Callbacks come on the UI thread, as ServerRequest delivers them there.
	 */
	private void request(ServerRequest request, final NetworkListener callback, final boolean skipRemote) {
		// The base URL is read at each request, so a changed friendswhere.url property applies to
		// the next login or signup.
		request
			.base_url(System.getProperty("friendswhere.url", BASE_URL))
			.ignoreToken(true)
			.method(ServerRequest.Method.POST)
			.listener(new ServerRequest.ServerRequestListener() {
				@Override
				public void serverRequestDidReceiveResponse(ServerRequest server_request, JsonElement response) {
					// The token is wrapped as auth_data {"accessToken": token}, the shape both
					// stored in the database and kept in network; user is passed on unchanged to
					// the callback.
					JsonObject answer = response.getAsJsonObject();
					JsonObject auth_data = new JsonObject();
					auth_data.add("accessToken", new JsonPrimitive(answer.get("token").getAsString()));
					network = new JsonObject();
					network.add("auth_data", auth_data);
					final JsonObject user = answer.getAsJsonObject("user");

					// Friendswhere has no numeric user id for the link; 0 is stored, as at sign-in.
					BaseActivity.db.storeNetwork(_ref, new Gson().toJson(auth_data), 0, new DB.NetworkEnableListener() {
							public void networkDidEnable() {
								if ( null != callback )
									callback.networkDidEnable(_ref, user);
							}

							public void networkDidNotEnable() {
								if ( null != callback )
									callback.networkDidNotEnable(false);
							}

							// Another account already owns this link: the user is told by dialog
							// and the callback gets true, the one outcome set apart from plain
							// failure.
							public void networkAlreadyLinked() {
								new AlertDialog.Builder(BaseActivity.current)
									.setTitle("Network - Friendswhere")
									.setMessage("This Friendswhere account is linked to another snapp! account")
									.setPositiveButton("OK", null)
									.show();
								if ( null != callback )
									callback.networkDidNotEnable(true);
							}
						},
						skipRemote
					);
				}

				// An HTTP error status and a transport failure below are both reported as an
				// ordinary failure, with no message shown.
				@Override
				public void serverRequestDidReceiveError(ServerRequest server_request, int status_code, JsonElement response) {
					if ( null != callback )
						callback.networkDidNotEnable(false);
				}

				@Override
				public void serverRequestDidFail() {
					if ( null != callback )
						callback.networkDidNotEnable(false);
				}
			})
			.execute();
	}
}
