/*
 * Runs Session.login on a new background thread and posts the LoginResult back through this
 * Handler as a string under "result". handleMessage, running on the handler's looper thread,
 * rebuilds the enum and branches to failure or success handling. It then notifies the registered
 * listeners and Garbero. login must be called before run, since run reads the session and
 * credential fields that login stores. The interactive flag only changes how WRONG_CREDENTIALS is
 * treated.
 */
package com.garbero.android.session;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.garbero.android.Garbero;
import com.garbero.android.common.Bootstrap;
import com.garbero.android.common.Version;
import com.garbero.android.logic.ClientConfig;
import com.garbero.android.ui.resources.ResourceManager;
import com.garbero.android.ui.util.Notifier;
import com.garbero.android.util.Common;
import com.garbero.android.util.LibLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
 * Class performing asynchronous handling of login
 */
public class LoginHandler extends Handler implements Runnable {
	private static final String TAG = LoginHandler.class.getSimpleName();

	private final Context context;
	/**
	 * When true, WRONG_CREDENTIALS shows no toast and leaves the client and session running, so
	 * the credentials can be asked for again.
	 */
	private boolean interactiveLogin = false;
	/**
	 * Listeners are held weakly so this handler does not keep them alive; cleared references are
	 * pruned during dispatch.
	 */
	private List<WeakReference<OnLoginFinishedListener>> loginFinishedListeners = new ArrayList<WeakReference<OnLoginFinishedListener>>();

	/**
	 * These fields are written by login() before the thread starts and read by run() on that
	 * thread, so Thread.start makes the values visible to it.
	 */
	private String email;
	private String password;
	private String appKey;
	private Version appVersion;

	private Session session;
	private ResourceManager resourceManager;

	public boolean isInteractive() {
		return interactiveLogin;
	}

	public void setInteractive(boolean interactive) {
		interactiveLogin = interactive;
	}

	public interface OnLoginFinishedListener {
		void onLoginFinished(LoginResult loginResult);
	}

	public void addOnLoginFinishedListener(OnLoginFinishedListener lfl) {
		loginFinishedListeners.add(new WeakReference<OnLoginFinishedListener>(lfl));
	}

	public boolean removeOnLoginFinishedListener(LoginHandler.OnLoginFinishedListener lfl) {
		return Common.removeFromReferencesList(loginFinishedListeners, lfl);
	}

	public LoginHandler(Context context) {
		this.context = context;
		resourceManager = new ResourceManager(context);
		resourceManager.loadValues("ui");
	}

	/**
	 * Email and password are not checked and may be null. Each call starts another thread, and a
	 * second call overwrites the fields the earlier thread may still read.
	 */
	public void login(Session session, String email, String password, String appKey, Version appVersion) {
		if (session == null) {
			throw new IllegalArgumentException("Session must not be null");
		}
		if (appKey == null || appKey.length() == 0) {
			throw new IllegalArgumentException("App key must not be empty");
		}
		if (appVersion == null) {
			throw new IllegalArgumentException("App version must be supplied");
		}

		LibLog.v(TAG, "Logging in as " + email);

		this.session = session;
		this.email = email;
		this.password = password;
		this.appKey = appKey;
		this.appVersion = appVersion;

		Thread loginThread = new Thread(this);
		loginThread.setName("GarberoLogin");
		loginThread.setPriority(Thread.MIN_PRIORITY);
		loginThread.start();
	}

	@Override
	public void run() {
		// This call blocks, which is why it runs off the caller's thread. The message comes from
		// this handler, so sendMessage delivers it to handleMessage on the handler's looper.
		LoginResult res = session.login(email, password, Common.getCurrentTimestamp(), appKey, appVersion);
		Message msg = obtainMessage();

		Bundle b = new Bundle();
		// The result crosses threads as text, and handleMessage depends on LoginResult.valueOf
		// accepting whatever toString produced here.
		b.putString("result", res.toString());
		msg.setData(b);

		sendMessage(msg);
	}

	@Override
	public final void handleMessage(Message msg) {
		String resultString = msg.getData().getString("result");
		LoginResult res = LoginResult.valueOf(resultString);
		handleLoginResult(res);
	}

	private void handleLoginResult(LoginResult loginResult) {
		if (loginResult.isFailure()) {
			handleLoginFailure(loginResult);
		} else {
			handleLoginSuccess(loginResult);
		}

		// Listeners run only after the failure or success handling, so on a non-cancelable failure
		// the client has already been finished.
		dispatchLoginFinished(loginResult);
		Garbero.dispatchLoginFinish(!loginResult.isFailure());
	}

	/**
	 * This method is responsible for calling all listeners' methods indicating
	 * that the login process has finished
	 * 
	 * @param loginResult
	 *            Result of the login process
	 */
	private void dispatchLoginFinished(LoginResult loginResult) {
		// The loop iterates over a copy so that removing cleared references from the real list
		// cannot break the iteration.
		Iterator<WeakReference<OnLoginFinishedListener>> it = new ArrayList<WeakReference<OnLoginFinishedListener>>(loginFinishedListeners).iterator();
		while (it.hasNext()) {
			WeakReference<OnLoginFinishedListener> ref = it.next();
			OnLoginFinishedListener lfl = ref.get();
			if (lfl != null) {
				lfl.onLoginFinished(loginResult);
			} else {
				loginFinishedListeners.remove(ref);
			}
		}
	}

	private void handleLoginFailure(LoginResult loginResult) {
		// WRONG_CREDENTIALS also drops the cached email and password, even in interactive mode
		// where the toast is skipped.
		switch (loginResult) {
		case WRONG_CREDENTIALS:
			if (!interactiveLogin) {
				Toast.makeText(context, resourceManager.getString("toast_wrong_credentials"), Toast.LENGTH_LONG).show();
			}
			forgetStoredCredentials();
			break;
		case WRONG_APPLICATION:
			Toast.makeText(context, resourceManager.getString("toast_wrong_application"), Toast.LENGTH_LONG).show();
			break;

		case TOO_MANY_DEVICES:
			Toast.makeText(context, resourceManager.getString("toast_too_many_devices"), Toast.LENGTH_LONG).show();
			break;

		case APPLICATION_INACTIVE:
			Toast.makeText(context, resourceManager.getString("toast_application_inactive"), Toast.LENGTH_LONG).show();
			break;

		default:
			break;
		}

		// In case of wrong credentials, we still can ask for them if we're in
		// interactive mode
		boolean isCancelable = interactiveLogin && (loginResult == LoginResult.WRONG_CREDENTIALS);

		if (!isCancelable) {
			session.getClient().finish();
			session.scheduleEnd();
		}
	}

	
	/**
	 * This method deletes cached e-mail and password values
	 */
	private void forgetStoredCredentials() {
		session.getClient().deleteCachedValue("email");
		session.getClient().deleteCachedValue("password");
	}

	private void handleLoginSuccess(LoginResult loginResult) {
		session.getClient().finalizeLogin();
		adjustRegularNotification(loginResult);
		if (!ClientConfig.get().ignoresUpdates()) {
			handlePossibleUpdates(loginResult);
		}
	}

	private void handlePossibleUpdates(LoginResult loginResult) {
		Bootstrap bs = session.getBootstrap();

		// With CANT_RUN and an update link, the toast is mandatory. CANT_RUN without a bootstrap
		// or link gives the unknown mandatory toast. An update without CANT_RUN gives the
		// recommended or unknown recommended toast. Otherwise no toast is shown.
		boolean cantRun = loginResult == LoginResult.CANT_RUN;
		boolean update = bs != null && bs.hasUpdate();
		boolean knownUpdate = update && bs.getUpdateLink() != null;
		boolean recommendedUpdate = update && !cantRun;

		if (knownUpdate) {
			Version updateTarget = bs.getCurrentVersion();
			String updateUrl = bs.getUpdateLink();

			addUpdateNotification(updateTarget, updateUrl);
		}

		String toast = null;
		// This is the running app's version, which goes into the toast text, not the update target
		// version.
		Version applicationVersion = Garbero.getClient().getAppInfo().getVersion();

		if (cantRun) {
			if (knownUpdate) {
				toast = "toast_mandatory_update";
			} else {
				toast = "toast_unknown_mandatory_update";
			}
		} else if (recommendedUpdate) {
			if (knownUpdate) {
				toast = "toast_recommended_update";
			} else {
				toast = "toast_unknown_recommended_update";
			}
		}

		if (toast != null) {
			String toastText = resourceManager.getString(toast, applicationVersion.toString());
			Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
		}
	}

	private void addUpdateNotification(Version updateTarget, String updateUrl) {
		Notifier notifier = Garbero.getClient().getNotifier();
		notifier.createUpdateNotification(updateTarget, updateUrl);
	}

	private void adjustRegularNotification(LoginResult loginResult) {
		Notifier notifier = Garbero.getClient().getNotifier();

		// A restricted result removes the status bar notification; otherwise the notification is
		// turned into a report-problem action with report text.
		if (loginResult.isRestricted()) {
			notifier.removeStatusBarNotification();
		} else {
			notifier.setAction(notifier.getReportProblemAction());
			notifier.setText(resourceManager.getString("notification_text_report"));
		}
	}

}
