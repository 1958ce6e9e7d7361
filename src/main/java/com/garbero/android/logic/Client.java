package com.garbero.android.logic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Debug;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.garbero.android.common.AppInfo;
import com.garbero.android.common.Configuration;
import com.garbero.android.common.DebugInfo;
import com.garbero.android.common.Tree;
import com.garbero.android.common.Version;
import com.garbero.android.device.DeviceUtils;
import com.garbero.android.messages.ConditionMessage;
import com.garbero.android.messages.IssueMessage;
import com.garbero.android.messages.LogMessage;
import com.garbero.android.session.LoginHandler;
import com.garbero.android.session.Session;
import com.garbero.android.session.Storage;
import com.garbero.android.ui.LoginActivity;
import com.garbero.android.ui.ProblemActivity;
import com.garbero.android.ui.resources.ResourceManager;
import com.garbero.android.ui.util.Notifier;
import com.garbero.android.ui.util.ShakeDetector;
import com.garbero.android.util.Common;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Screenshots;
import com.garbero.android.util.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class Client {

	private static final String TAG = "GarberoClient";

	private Context context;
	private AppInfo appInfo; // information about the app using Garbero
	private ResourceManager resourceManager;
	private LoginHandler loginHandler;
	private IdentifyHandler identifyHandler;
	private AtomicReference<IdentifyResponse> identifyResponse;
	private CountDownLatch identifyRequestLatch;
	private ConditionWatcher conditionWatcher;
	private SessionCleaner sessionCleaner;
	private ShakeDetector shakeDetector;
	private Notifier notifier;
	private boolean shouldLogin = true; // whether we should login when scheduled (cleared by cancelLogin)
	private boolean emulatorOrDebug = false; // whether Garbero determined that it's running on emulator or under a debugger
	private List<Session> sessions;
	private Session activeSession;

	public Client(Context context) {
		this.identifyResponse = new AtomicReference<IdentifyResponse>();
		this.identifyRequestLatch = new CountDownLatch(1);
		this.context = context;
		this.resourceManager = new ResourceManager(context);
		this.resourceManager.loadValues("ui");
		this.sessions = new ArrayList<Session>();
		// Evaluated once at construction, so a debugger attached later does not change it. It is
		// always false when checkForEmulator is off.
		this.emulatorOrDebug = ClientConfig.get().checkForEmulator() &&
			(DeviceUtils.isEmulator(context) || Debug.isDebuggerConnected());

		this.identifyHandler = new IdentifyHandler(context);
		this.identifyHandler.addOnIdentifyFinishedListener(this.identifyFinishedListener);
		this.loginHandler = new LoginHandler(context);
		this.conditionWatcher = new ConditionWatcher(this);
		this.sessionCleaner = new SessionCleaner(this);
		this.shakeDetector = new ShakeDetector(context);
		// Feedback is checked only here, so a ClientConfig.load after construction neither adds
		// nor removes the shake listener.
		if (ClientConfig.get().allowsFeedback()) {
			this.shakeDetector.addOnDeviceShakenListener(this.deviceShakenListener);
		}

		// Create the initial session and make it the active one
		final Session session = new Session(this);
		this.sessions.add(session);
		this.activeSession = session;
	}

	public Context getContext() {
		return this.context;
	}

	public AppInfo getAppInfo() {
		return this.appInfo;
	}

	public ShakeDetector getShakeDetector() {
		return this.shakeDetector;
	}

	public Notifier getNotifier() {
		return this.notifier;
	}

	public LoginHandler getLoginHandler() {
		return this.loginHandler;
	}

	public ConditionWatcher getConditionWatcher() {
		return this.conditionWatcher;
	}

	public SessionCleaner getSessionCleaner() {
		return this.sessionCleaner;
	}

	public boolean isOnEmulatorOrDebugged() {
		return this.emulatorOrDebug;
	}

	public Collection<Session> getSessions() {
		return this.sessions;
	}

	public Session getActiveSession() {
		return this.activeSession;
	}

	private IdentifyHandler.OnIdentifyFinishedListener identifyFinishedListener =
		new IdentifyHandler.OnIdentifyFinishedListener() {

			@Override
			public void onIdentifyFinished(IdentifyResponse response) {
				// The response is stored before the latch is released, so a thread woken in
				// retrieveIdentifyResponse always finds it set. Only the first call releases the
				// latch; later responses just replace the stored value.
				Client.this.identifyResponse.set(response);
				Client.this.identifyRequestLatch.countDown();

				if (isFirstLogin()) {
					addLoginNotification();
					displayLoginActivity();
				}
			}

			private void displayLoginActivity() {
				final String email = uncacheValue("email", "");
				final String password = uncacheValue("password", "");
				Intent i = LoginActivity.compose(context, email, password, appInfo.getApiKey(),
						appInfo.getVersion());
				context.startActivity(i);
			}

			private void addLoginNotification() {
				notifier.addStatusBarNotification();
				notifier.setText(resourceManager.getString("notification_text_login"));
				notifier.setAction(notifier.getNullAction());
			}
		};

	/**
	 * When the device gets shaken, open the "report problem" window.
	 */
	private ShakeDetector.OnDeviceShakenListener deviceShakenListener =
		new ShakeDetector.OnDeviceShakenListener() {

			@Override
			public void onDeviceShaken(float speed) {
				if (activeSession == null || !activeSession.canLog()) {
					return;
				}
				LibLog.v(TAG, "Device shake detected -- opening window for reporting problems");
				double timestamp = Common.getCurrentTimestamp();
				reportProblem(timestamp, null);
			}
		};

	private void saveAppInfo(String apiKey, Version appVersion) {
		final String appName = com.garbero.android.util.System.getApplicationName(this.context, this.context.getPackageName());
		this.appInfo = new AppInfo(appName, appVersion, apiKey);
		// The notifier is built only on the first call, with that call's AppInfo. Later calls
		// replace appInfo but keep the same notifier.
		if (this.notifier == null) {
			this.notifier = new Notifier(this, this.context, this.appInfo);
		}
	}

	private boolean isFirstLogin() {
		// This sentinel is only the lookup default. Any stored email, even an empty one, makes
		// this return false.
		final String uninitializedEmail = "0bscureStr!ngWh!ch_is_tot4llyUnli-kely-t0$be#entered_AsAnE^mail";
		return this.uncacheValue("email", uninitializedEmail).equals(uninitializedEmail);
	}

	/**
	 * Schedule login of the user: display "you will be logged in" notification on the todo bar,
	 * remind the user every second, and log in after the given period of time.
	 *
	 * @param apiKey apiKey of the app using Garbero
	 * @param appVersion version of the app using the Garbero
	 * @param delay delay before the user will be actually logged in (in seconds)
	 */
	public void scheduleLogin(final String apiKey, final Version appVersion, final long delay/*in seconds*/) {
		if (apiKey == null || apiKey.length() == 0) {
			throw new IllegalArgumentException("API key must not be empty");
		}
		if (appVersion == null) {
			throw new IllegalArgumentException("App version must be supplied");
		}

		this.saveAppInfo(apiKey, appVersion);

		// identify the app; on first run the listener then shows the login screen
		this.identifyHandler.identify(apiKey);


		// On first run nothing is scheduled here. The identify listener shows the login screen
		// once the response arrives.
		if (this.isFirstLogin()) {
			String toastText = this.resourceManager.getString("toast_first_run");
			Toast.makeText(this.context, toastText, Toast.LENGTH_LONG).show();
		} else {
			final String email = uncacheValue("email", "anonymous@users.example");
			final String userName = Strings.getNameFromEmail(email);

			if (ClientConfig.get().allowsFeedback()) {
				// Schedule listening for login in 1 second -- display the "notification"
				this.notifier.addStatusBarNotification();
				final String text = this.resourceManager.getString("notification_text_prelogin", userName, delay);
				this.notifier.setText(text);
			}

			// Taken at scheduling time, so the eventual login carries the time the countdown
			// started, not the time it ended.
			final double timestamp = Common.getCurrentTimestamp();
			// The handler is bound to the calling thread's Looper, so this must run on a thread
			// that has one, such as the main thread.
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				// Counts down by pre-decrement, one tick per second starting 1 s after scheduling.
				// With delay = 3 the ticks show 2, then 1, and login runs on the third tick, about
				// 3 s in. With delay 0, 1 or a negative value, login runs on the first tick.
				private long secsRemaining = delay;

				@Override
				public void run() {
					// Once cancelled, the tick stops reposting itself and leaves the plain login
					// text. Nothing in this class sets shouldLogin back to true, so a later
					// scheduleLogin countdown also stops on its first tick.
					if (!Client.this.shouldLogin) {
						Client.this.notifier.setText(Client.this.resourceManager.getString("notification_text_login"));
						Client.this.notifier.setAction(Client.this.notifier.getNullAction());
					} else if (--this.secsRemaining > 0L) {
						String notificationText = Client.this.resourceManager.getString("notification_text_prelogin",
								userName, this.secsRemaining);
						Client.this.notifier.setText(notificationText);
						handler.postDelayed(this, 1000);
					} else {
						Client.this.login(timestamp, apiKey, appVersion);
					}
				}
			}, 1000);

			if (ClientConfig.get().allowsFeedback()) {
				// Display information about logging in after 'delay' seconds
				String toastText = this.resourceManager.getString("toast_impending_login", userName, delay);
				Toast.makeText(this.context, toastText, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Only the scheduled countdown checks this flag. Direct calls to login proceed regardless.
	 */
	public void cancelLogin() {
		this.shouldLogin = false;
	}

	/**
	 * Returns at once if a response has already arrived; otherwise it blocks the caller until the
	 * first one does.
	 */
	public IdentifyResponse retrieveIdentifyResponse() {
		IdentifyResponse resp = this.identifyResponse.get();
		if (resp == null) {
			// possible deadlock if the thread function fails to finish
			LibLog.d(TAG, "Waiting for identify response to arrive...");
			Common.waitOnLatch(this.identifyRequestLatch);
			LibLog.d(TAG, "Identify response arrived");
			resp = this.identifyResponse.get();
		}
		return resp;
	}

	/**
	 * Log in to the Garbero server with the given apiKey and version of the app.
	 * Email and password will be taken from application cache if they have been
	 * previously stored there.
	 *
	 * @param apiKey unique identification of the app
	 * @param appVersion version of the app using Garbero
	 */
	public void login(final String apiKey, final Version appVersion) {
		this.saveAppInfo(apiKey, appVersion);
		// the login screen, when shown, waits for an identify response
		this.identifyHandler.identify(apiKey);
		if (ClientConfig.get().allowsFeedback()) {
			this.notifier.addStatusBarNotification();
			String text = this.resourceManager.getString("notification_text_login");
			this.notifier.setText(text);
		}
		this.login(Common.getCurrentTimestamp(), apiKey, appVersion);
	}

	void login(double timestamp, final String apiKey, final Version appVersion) {
		if (apiKey == null || apiKey.length() == 0) {
			throw new IllegalArgumentException("API key must not be empty");
		}
		if (appVersion == null) {
			throw new IllegalArgumentException("App version must be supplied");
		}
		this.saveAppInfo(apiKey, appVersion);
		// The notifier is guaranteed non-null here because saveAppInfo just ran.
		this.notifier.setText(this.resourceManager.getString("notification_text_login"));
		this.notifier.setAction(this.notifier.getNullAction());

		// Anonymous mode ignores any cached email and password.
		if (ClientConfig.get().isInAnonymousMode()) {
			this.loginHandler.login(this.activeSession, "anonymous@users.example", "", apiKey, appVersion);
		} else {
			final String email = uncacheValue("email", "anonymous@users.example");
			final String password = uncacheValue("password", "");
			this.loginHandler.login(this.activeSession, email, password, apiKey, appVersion);
		}
	}

	/**
	 * Completes login of the active session. Pending offline sessions are now uploaded,
	 * and completed sessions are cleaned up.
	 */
	public void finalizeLogin() {
		if (this.activeSession == null || !this.activeSession.canLog()) {
			return;
		}
		// initialize condition watcher with a list of conditions to watch
		if (this.conditionWatcher != null && this.activeSession.getConfiguration() != null
				&& this.activeSession.getConfiguration().getConditionFilter() != null) {
			for (Configuration.Filter f : this.activeSession.getConfiguration().getConditionFilter()) {
				this.conditionWatcher.hook(f);
			}
		}
		// Stored sessions are uploaded only when the active session is online. Completed sessions
		// are cleaned either way.
		if (!this.activeSession.isOffline()) {
			// if the session is online, upload older offline sessions
			this.uploadStoredSessions();
		}
		// delete completed sessions other than the active one
		this.cleanCompletedSessions();
	}

	/**
	 * Keys of registered sessions and the active session's key are skipped, so each stored
	 * directory gets at most one Session object. Synchronized with finish and with the
	 * crashed-session scan.
	 */
	public synchronized void uploadStoredSessions() {
		Map<String, Session> ss = new HashMap<String, Session>();
		// Initialize the map with the sessions already known to this client
		for (Session s : this.sessions) {
			ss.put(s.getSessionKey(), s);
		}
		// Walk through session keys (directory names) and find these that aren't present in the map,
		// and make sessions for them.
		for (String d : Storage.listCurrentSessions(this)) {
			if ((this.activeSession == null || !d.equals(this.activeSession.getSessionKey())) && !ss.containsKey(d)) {
				// session 'd' does not belong to a session currently registered
				this.sessions.add(new Session(this, d));
				LibLog.d(TAG, "Starting upload of offline session " + d);
			}
		}
	}

	private synchronized void uploadCrashedSessions() {
		Map<String, Session> ss = new HashMap<String, Session>();
		// Initialize the map with the sessions already known to this client
		for (Session s : this.sessions) {
			ss.put(s.getSessionKey(), s);
		}
		// Walk through session keys (directory names) and find these that aren't present in the map,
		// and make sessions for them.
		for (String d : Storage.listCrashedSessions(this)) {
			if ((this.activeSession == null || !d.equals(this.activeSession.getSessionKey())) && !ss.containsKey(d)) {
				// session 'd' does not belong to a session currently registered
				Session s = new Session(this, d);
				this.sessions.add(s);
				LibLog.d(TAG, "Starting upload of crashed session " + d);
			}
		}
	}

	/**
	 * Joins the upload thread of every crashed session. An interrupt only restarts the join, so
	 * this returns only after each such thread ends.
	 */
	public void waitForCrashedSessions() {
		for (Session s : this.sessions) {
			if (s.getStorage().hasCrashed()) {
				while (true) {
					try {
						LibLog.v(TAG, "Waiting for crashed session " + s.getSessionKey() + " to upload...");
						s.getUploadThread().join();
						LibLog.d(TAG, "Crashed session " + s.getSessionKey() + " uploaded successfully");
						break;
					} catch (InterruptedException ie) {
						// try again
					}
				}
			}
		}
	}

	/**
	 * Finishes work of the client: drops the active session and stops uploads of the other sessions.
	 */
	public synchronized void finish() {
		LibLog.v(TAG, "Finishing work for Garbero client");
		if (this.notifier.isUsed()) {
			this.notifier.removeStatusBarNotification();
		}
		// Hooks are only added when a configuration exists, so unhooking is tied to the same
		// condition.
		if (this.activeSession != null && this.activeSession.getConfiguration() != null && this.conditionWatcher != null) {
			this.conditionWatcher.unhookAll();
		}
		// The active session is removed before the loop, so its upload thread is not interrupted.
		// Afterwards the put methods throw IllegalStateException and shakes are ignored.
		this.sessions.remove(this.activeSession);
		this.activeSession = null;
		for (Session s : this.sessions) {
			s.getUploadThread().interrupt();
		}
		this.sessions.clear();
		LibLog.d(TAG, "Finished work for Garbero client");
	}

	void cleanCompletedSessions() {
		for (String dir : Storage.listCompletedSessions(this)) {
			if (this.activeSession == null || !dir.equals(this.activeSession.getSessionKey())) {
				this.sessionCleaner.clean(dir);
			}
		}
	}

	public void reportConditionChange(Tree data, Configuration.Filter filter) {
		// Conditions are dropped until the active session is initialized. A null filter bypasses
		// the filter check.
		if (this.activeSession == null || !this.activeSession.isInitialized()) {
			return;
		}
		if (filter == null || this.activeSession.getConfiguration().getConditionFilter().contains(filter)) {
			final double timestamp = Common.getCurrentTimestamp();
			this.putCondition(timestamp, data);
		}
	}

	public void onNetworkConnection() {
		LibLog.i(TAG, "garbero detected network connection.");
		// Only an initialized, offline active session switches mode, but stored sessions are
		// uploaded in every case.
		if (this.activeSession != null && this.activeSession.isInitialized() && this.activeSession.isOffline()) {
			LibLog.d(TAG, "Active session switching to online mode");
			this.activeSession.switchToOnlineMode();
			if (!this.activeSession.canLog()) {
				LibLog.v(TAG, "Active session found out to be unable to log");
				// the active session cannot log -- remove "notification".
				this.notifier.removeStatusBarNotification();
			}
		}
		this.uploadStoredSessions();
	}

	/**
	 * Report a problem: take a screenshot of the app and open the window
	 * where the user describes the problem.
	 *
	 * @param timestamp time when the problem occurred
	 * @param debugInfo debug information; may be null
	 */
	public void reportProblem(double timestamp, final DebugInfo debugInfo) {
		String screenshotPath = Screenshots.takeScreenshot(this.context);
		// Requires a non-null active session. The screenshot path may be null and is passed on as
		// is.
		Intent i = ProblemActivity.compose(this.context, this.activeSession.isAnonymous(), screenshotPath);
		this.context.startActivity(i);
	}

	/**
	 * Report a crash: remove the notification, store an ASSERT or CRASH issue
	 * with a screenshot in the active session, and end the session.
	 *
	 * @param ex thrown exception that caused the crash
	 * @param message message attached to the issue
	 */
	public void reportCrash(Throwable ex, String message) {
		if (ex == null) {
			throw new IllegalArgumentException("Exception object must not be null");
		}
		// The notification is removed even when there is no active session.
		if (this.notifier != null) {
			this.notifier.removeStatusBarNotification();
		}

		// An uninitialized session stores no issue but is still ended below.
		if (this.activeSession != null) {
			if (this.activeSession.isInitialized()) {
				// passed the point of client initialization
				Log.i(TAG, "Reporting crash to Garbero.");

				// AssertionError is reported as ASSERT; every other throwable as CRASH.
				final boolean isAssert = (ex instanceof AssertionError);
				String s = isAssert ? "ASSERT" : "CRASH";
				IssueMessage crash = new IssueMessage(s);
				crash.setMessage(message);
				crash.setDebugInfo(DebugInfo.fromThrowable(ex));

				// Add screenshot attachment
				String screenshotPath = Screenshots.takeScreenshot(this.context);
				if (screenshotPath != null) {
					crash.addAttachment("screenshot", new File(screenshotPath));
				}

				this.activeSession.getStorage().setCrashFlag(true);
				this.activeSession.putMessage(crash);
			}
			// End is always scheduled, but only an online session is ended immediately.
			this.activeSession.scheduleEnd();
			if (!this.activeSession.isOffline()) {
				// session is online -- end it now
				this.activeSession.end();
			}
		}
	}

	public void putIssue(double timestamp, String type, String message, DebugInfo debugInfo) {
		if (this.activeSession == null) {
			throw new IllegalStateException("No active session.");
		}

		IssueMessage issueMessage = new IssueMessage(type);
		issueMessage.setTimestamp(timestamp);
		issueMessage.setMessage(message);
		issueMessage.setDebugInfo(debugInfo);

		this.activeSession.putMessage(issueMessage);

		// The comparison is case-sensitive and runs after the message is stored, so type must be
		// non-null.
		if (type.equals("CRASH")) {
			this.activeSession.scheduleEnd();
			this.notifier.removeStatusBarNotification();
		}
	}

	public void putLog(double timestamp, String type, String level, String message, String tag, DebugInfo debugInfo) {
		if (this.activeSession == null) {
			throw new IllegalStateException("No active session.");
		}

		LogMessage logMessage = new LogMessage(type);
		logMessage.setTimestamp(timestamp);
		logMessage.setLevel(level);
		logMessage.setMessage(message);
		logMessage.setTag(tag);
		if (debugInfo != null) {
			// below WARNING, keep only file, line and function of the debug info
			DebugInfo di = debugInfo;
			// For example, an INFO log keeps only the file, line and function; WARNING and above
			// keep the full debug info.
			if (!Configuration.isLevelAtLeast(level, "WARNING")) {
				di = new DebugInfo(di.getFile(), di.getLine(), di.getFunction());
			}
			logMessage.setDebugInfo(di);
		}

		this.activeSession.putMessage(logMessage);
	}

	public void putCondition(double timestamp, final Tree data) {
		if (this.activeSession == null) {
			throw new IllegalStateException("No active session.");
		}
		if (data == null) {
			throw new IllegalArgumentException("Condition data cannot be null.");
		}

		ConditionMessage conditionMessage = new ConditionMessage(data);
		conditionMessage.setTimestamp(timestamp);

		this.activeSession.putMessage(conditionMessage);
	}

	public void cacheValue(String key, String value) {
		// All cached values live in the private "garbero" preferences file. commit writes
		// synchronously, and its result is ignored.
		SharedPreferences sp = this.context.getSharedPreferences("garbero", Context.MODE_PRIVATE);
		final SharedPreferences.Editor spe = sp.edit();
		spe.putString(key, value);
		spe.commit();
	}

	/**
	 * Returns def when the key has never been stored or was deleted.
	 */
	public String uncacheValue(String key, String def) {
		SharedPreferences sp = this.context.getSharedPreferences("garbero", Context.MODE_PRIVATE);
		return sp.getString(key, def);
	}

	public void deleteCachedValue(String key) {
		SharedPreferences sp = this.context.getSharedPreferences("garbero", Context.MODE_PRIVATE);
		final SharedPreferences.Editor spe = sp.edit();
		spe.remove(key);
		spe.commit();
	}

	public Version getClientVersion() {
		String verNum = null, verName = null;
		try {
			Properties manifestProps = new Properties();
			InputStream is = this.getClass().getResourceAsStream("/manifest.properties");
			if (is != null) {
				manifestProps.load(is);
				verNum = manifestProps.getProperty("implementation.version");
				verName = manifestProps.getProperty("implementation.title");
			}
		} catch (IOException e) {
			// no big deal, we'll use some generic version
		}
		// With title "1.2" the name becomes "Garbero client library for Android v1.2"; without a
		// title there is no suffix. A missing version number gives 0, and a non-numeric one throws
		// NumberFormatException.
		verName = "Garbero client library for Android" + (verName == null ? "" : " v" + verName);
		return new Version(verNum == null ? 0 : Integer.parseInt(verNum), verName);
	}

}
