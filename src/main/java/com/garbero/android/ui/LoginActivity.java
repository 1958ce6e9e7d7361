/*
 * Shows the sign-in screen and sends the chosen credentials to a LoginHandler bound to the
 * client's active session. onCreate builds the UI and starts a background thread that waits for
 * the identify response. That thread's result reaches the UI thread through
 * identifyFinishedHandler, which may switch the ViewFlipper from the manual form (child 1) to the
 * list of known users (child 0). Manual, anonymous and quick login all go through
 * performLoginWithData. The activity finishes on any login result except WRONG_CREDENTIALS, which
 * shows an alert and keeps the form open.
 */
package com.garbero.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.garbero.android.Garbero;
import com.garbero.android.common.User;
import com.garbero.android.common.Version;
import com.garbero.android.logic.IdentifyResponse;
import com.garbero.android.session.LoginHandler;
import com.garbero.android.session.LoginResult;
import com.garbero.android.session.Session;
import com.garbero.android.util.LibLog;

import java.util.List;

public class LoginActivity extends BaseActivity {

	/**
	 * Ids passed to showDialog and removeDialog, and mapped to builders in onCreateDialog.
	 */
	private static final int IDENTIFY_PROGRESS_DIALOG = 1;
	private static final int LOGIN_PROGRESS_DIALOG = 2;
	private static final int WRONG_CREDENTIALS_DIALOG = 3;

	public static final String LOGIN_RESULT_ACTION = "com.garbero.android.LOGIN_RESULT_ACTION";

	private static final String STATE_EMAIL = "email";
	private static final String STATE_PASSWORD = "password";

	public static final String EXTRA_EMAIL = "email";
	public static final String EXTRA_PASSWORD = "pass";
	public static final String EXTRA_APP_KEY = "app_key";
	public static final String EXTRA_APP_VERSION = "app_version";
	public static final String EXTRA_SKIPPED = "login_skipped";

	private static final String TAG = LoginActivity.class.getSimpleName();

	private EditText etxEmail;
	private EditText etxPassword;
	private TextView txvAppVersion;
	private Button loginButton;
	private Button anonLoginButton;
	private ViewFlipper flipper;
	private ListView usersList;

	/**
	 * Stays null until the waiter thread assigns it. setupUsersList reads it only after that
	 * thread has posted its message.
	 */
	private IdentifyResponse identifyResponse = null;

	private String appKey;
	private Version appVersion;

	/**
	 * True when the identify response lists at least one user. It chooses which ViewFlipper child
	 * is shown.
	 */
	private boolean quickLogin;

	/**
	 * Composes intent for launching {@link LoginActivity}.
	 */
	public static Intent compose(Context context, String email, String password, String appId,
			Version version) {
		// NEW_TASK lets a non-activity context start this screen. The Version goes in as a
		// Parcelable and is read back with getParcelableExtra in retrieveApplicationInfo.
		return new Intent(context, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra(EXTRA_EMAIL, email)
				.putExtra(EXTRA_PASSWORD, password).putExtra(EXTRA_APP_KEY, appId)
				.putExtra(EXTRA_APP_VERSION, version);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content is set, so this call has to come
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView("login");
		// Order matters here: appVersion must be loaded before setupControls formats it, and the
		// views must be fetched from the inflated layout before they are set up or bound.
		retrieveApplicationInfo();
		fetchControls();
		setupControls();
		bindEvents();
		retrieveIdentifyResponse();
		// Runs after setupCredentials, so text saved from the previous instance overrides the
		// email and password in the intent.
		if (savedInstanceState != null) {
			restoreInstanceState(savedInstanceState);
		}
	}

	/**
	 * Checks whether identify response was received and if not, starts a
	 * background thread waiting for it and shows popup dialog. If it was
	 * received, displays login interface (either quick unfolding list or manual
	 * one).
	 */
	private void retrieveIdentifyResponse() {
		// A freshly created instance still has the field's null initializer, so the call from
		// onCreate starts the waiter. Until the response arrives, the manual form stays visible
		// behind the progress dialog.
		if (identifyResponse == null) {
			startIdentifyWaitingThread();
			flipper.setDisplayedChild(1);
			showDialog(IDENTIFY_PROGRESS_DIALOG);
		} else {
			// Child 0 is the user list and child 1 is the manual email and password form.
			flipper.setDisplayedChild(quickLogin ? 0 : 1);
		}
	}

	/**
	 * Starts a background thread meant to wait for identify request to finish.
	 */
	private void startIdentifyWaitingThread() {
		Thread waitForIdentifyResponse = new Thread(new Runnable() {
			@Override
			public void run() {
				LibLog.v(TAG, "Waiting for identify request to complete...");
				// Blocks this worker thread, not the UI thread, until the client returns the
				// identify response.
				identifyResponse = Garbero.getClient().retrieveIdentifyResponse();
				quickLogin = identifyResponse.getUsers().size() > 0;
				// Hands control back to the UI thread. handleMessage never reads the message's
				// what value.
				identifyFinishedHandler.sendEmptyMessage(42);
				LibLog.i(TAG, "Identify request completed " + (quickLogin ? "(quick login)" : "(manual login)"));
			}
		});
		waitForIdentifyResponse.setName("Garbero IdentifyWaiter");
		waitForIdentifyResponse.start();
	}

	private void retrieveApplicationInfo() {
		appKey = getIntent().getStringExtra(EXTRA_APP_KEY);
		appVersion = (Version) getIntent().getParcelableExtra(EXTRA_APP_VERSION);
	}

	private void fetchControls() {
		flipper = (ViewFlipper) findViewByName("layouts_flipper");
		loginButton = (Button) findViewByName("btn_login");
		anonLoginButton = (Button) findViewByName("btn_anon_login");
		usersList = (ListView) findViewByName("users_list");
		txvAppVersion = (TextView) findViewByName("app_version");
		etxEmail = (EditText) findViewByName("email_edit");
		etxPassword = (EditText) findViewByName("password_edit");
	}

	private void setupControls() {
		setupContentHeader();
		setupCredentials();
		setupAppVersionText();
	}

	private void setupContentHeader() {
		// These header buttons are in the login layout but have no use here, so they are hidden.
		findViewByName("btn_back").setVisibility(View.GONE);
		findViewByName("btn_next").setVisibility(View.GONE);
	}

	private void setupCredentials() {
		etxEmail.setText(getIntent().getStringExtra(EXTRA_EMAIL));
		etxPassword.setText(getIntent().getStringExtra(EXTRA_PASSWORD));
	}

	private void setupAppVersionText() {
		// Fills the "login_app_version" string's format arguments with the version name and
		// number.
		String appVersionString = getString("login_app_version", appVersion.getName(), appVersion
				.getNumber());
		txvAppVersion.setText(appVersionString);
	}

	private void bindEvents() {
		loginButton.setOnClickListener(loginButtonListener);
		anonLoginButton.setOnClickListener(anonymousLoginButtonListener);
	}

	private void restoreInstanceState(Bundle icicle) {
		etxEmail.setText(icicle.getString(STATE_EMAIL));
		etxPassword.setText(icicle.getString(STATE_PASSWORD));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(STATE_EMAIL, etxEmail.getText().toString());
		outState.putString(STATE_PASSWORD, etxPassword.getText().toString());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;

		// Back does not close the screen. It starts an anonymous login, and returning true stops
		// the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			performAnonymousLogin();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	private final AdapterView.OnItemClickListener usersListItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Adapter items are the User objects that setupUsersList passes to UsersListAdapter.
			User clickedUser = (User) parent.getAdapter().getItem(position);
			if (clickedUser != null) {
				performQuickLogin(clickedUser);
			}
		}
	};

	private final View.OnClickListener loginButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			LibLog.i(TAG, "Login button tapped");
			performManualLogin();
		}
	};

	private final View.OnClickListener anonymousLoginButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			LibLog.i(TAG, "Anonymous login button tapped");
			performAnonymousLogin();
		}
	};

	private void performManualLogin() {
		String email = etxEmail.getText().toString();
		String password = etxPassword.getText().toString();
		performLoginWithData(email, password);
	}

	private void performAnonymousLogin() {
		// The anonymous login always sends this fixed email and an empty password.
		String email = "anonymous@users.example";
		String password = "";
		performLoginWithData(email, password);
	}

	private void performQuickLogin(User user) {
		String email = user.getEmail();
		// Quick login sends a null password, unlike the manual and anonymous paths, which always
		// pass a string. LoginHandler decides what null means.
		performLoginWithData(email, null);
	}

	private void performLoginWithData(String email, String password) {
		Session activeSession = Garbero.getClient().getActiveSession();
		// With no active session nothing happens: no login starts and no dialog is shown.
		if (activeSession != null) {
			LoginHandler loginHandler = new LoginHandler(this);
			loginHandler.setInteractive(true);
			// The listener is attached before login starts, so the finish callback has a listener
			// to reach.
			loginHandler.addOnLoginFinishedListener(loginFinishedListener);
			loginHandler.login(activeSession, email, password, this.appKey, this.appVersion);
			showDialog(LOGIN_PROGRESS_DIALOG);
		}
	}

	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// showDialog caches each dialog it creates by id. An unknown id yields null.
		switch (id) {
			case IDENTIFY_PROGRESS_DIALOG:
				dialog = createIdentifyProgressDialog();
				break;
			case LOGIN_PROGRESS_DIALOG:
				dialog = createLoginProgressDialog();
				break;
			case WRONG_CREDENTIALS_DIALOG:
				dialog = createWrongCredentialsDialog();
				break;
		}
		return dialog;
	}

	private Dialog createIdentifyProgressDialog() {
		return createUncancelableProgressDialog(getString("login_identifyProgress"));
	}

	private Dialog createLoginProgressDialog() {
		return createUncancelableProgressDialog(getString("login_progress"));
	}
	
	private Dialog createUncancelableProgressDialog(String message) {
		// Swallowing Back stops the user from dismissing the spinner while the identify or login
		// step is still running.
		ProgressDialog pd = new ProgressDialog(this) {
			@Override
			public void onBackPressed() {
				// do nothing
			}
		};
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage(message);
		return pd;
	}

	private Dialog createWrongCredentialsDialog() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setMessage(getString("login_wrong_credentials"));
		adb.setTitle(getString("login_failed"));
		// The user can close this alert only with the OK button. It is never removed, so a later
		// wrong-credentials result reuses the cached instance.
		adb.setCancelable(false);
		adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		Dialog alert = adb.create();
		return alert;
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread and
	 * may change views that the waiter thread must not touch.
	 */
	private Handler identifyFinishedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (quickLogin) {
				setupUsersList();
				flipper.setDisplayedChild(0);
			}
			// removeDialog, unlike dismissDialog, also discards the cached dialog, so a later
			// showDialog builds a fresh one.
			removeDialog(IDENTIFY_PROGRESS_DIALOG);
		}

		private void setupUsersList() {
			List<User> users = identifyResponse.getUsers();
			UsersListAdapter adapter = new UsersListAdapter(getResourceManager(), users
					.toArray(new User[users.size()]));
			usersList.setAdapter(adapter);
			usersList.setOnItemClickListener(usersListItemClickListener);
		}
	};

	private LoginHandler.OnLoginFinishedListener loginFinishedListener = new LoginHandler.OnLoginFinishedListener() {
		@Override
		public void onLoginFinished(LoginResult result) {
			removeDialog(LOGIN_PROGRESS_DIALOG);
			// On wrong credentials the form stays up for another try. Any other result closes the
			// activity.
			if (result == LoginResult.WRONG_CREDENTIALS) {
				showDialog(WRONG_CREDENTIALS_DIALOG);
				return;
			}
			finish();
		}
	};
}
