package com.garbero.android;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.garbero.android.common.DebugInfo;
import com.garbero.android.common.Version;
import com.garbero.android.device.DeviceUtils;
import com.garbero.android.logic.Client;
import com.garbero.android.logic.ClientConfig;
import com.garbero.android.ui.util.ShakeDetector;
import com.garbero.android.util.Common;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The entry point for using Garbero. A final class with static members.
 */
public final class Garbero {

	/**
	 * Listener for login completion.
	 * 
	 * @see addOnLoginFinishedListener
	 * @see removeOnLoginFinishedListener
	 */
	public interface OnLoginFinishedListener {
		void onLoginFinished(boolean success);
	}

	/**
	 * Listener for problem reporting.
	 * 
	 * @see addOnProblemReportedListener
	 * @see removeOnProblemReportedListener
	 */
	public interface OnProblemReportedListener {
		void onProblemReported(String text);
	}

	public static enum Mode {
		QA, Silent, Market
	}

	/**
	 * Stays null until init succeeds. Callers such as log, flush and the shake and screenshot
	 * settings check for null, and do nothing while it is null.
	 */
	public static Client getClient() {
		return client;
	}

	/**
	 * Null until GarberoInstrumentation.onCreate has run, which only happens when the manifest
	 * declares it.
	 */
	public static GarberoInstrumentation getInstrumentation() {
		return instrumentation;
	}

	private static final String TAG = Garbero.class.getSimpleName();
	private static Client client;
	/**
	 * Listeners are held through weak references, so registering one does not keep its owner, such
	 * as an activity, alive. Cleared references are removed when the list is next dispatched.
	 */
	private static List<WeakReference<OnLoginFinishedListener>> loginFinishedListeners = new ArrayList<WeakReference<OnLoginFinishedListener>>();
	private static List<WeakReference<OnProblemReportedListener>> problemReportedListeners = new ArrayList<WeakReference<OnProblemReportedListener>>();
	public static final String ISSUE = "ISSUE";
	public static final String LOG = "LOG";
	public static final String ERROR = "ERROR";
	public static final String CONDITION = "CONDITION";
	public static final String ASSERT = "ASSERT";
	public static final String CRASH = "CRASH";
	public static final String PROBLEM = "PROBLEM";
	public static final String VERBOSE = "VERBOSE";
	public static final String INFO = "INFO";
	public static final String WARNING = "WARNING";
	public static final String FATAL = "FATAL";
	/**
	 * Only ever set to true, so a process can start one session at most.
	 */
	private static boolean started = false;
	private static final String GARBERO_PACKAGE_NAME = "com.garbero.android";

	// set by GarberoInstrumentation when it is created
	static GarberoInstrumentation instrumentation;

	/**
	 * The handler that was installed before init. Crashes are passed on to it after Garbero has
	 * reported them.
	 */
	private static Thread.UncaughtExceptionHandler previousExceptionHandler = null;

	// no creation
	private Garbero() {
	}

	/**
	 * Returns true only when the manifest of this package declares GarberoInstrumentation. A
	 * package that cannot be found gives false.
	 */
	static boolean checkInstrumentation(Context context) {
		final PackageManager pm = context.getPackageManager();
		boolean result = false;
		try {
			final PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_INSTRUMENTATION);
			if (pi.instrumentation != null) {
				for (final InstrumentationInfo ii : pi.instrumentation) {
					if (ii.name.equals(GarberoInstrumentation.class.getName())) {
						result = true;
						break;
					}
				}
			}
		} catch (final PackageManager.NameNotFoundException e) {
		}
		return result;
	}

	/**
	 * Inits the Garbero lib instance. If it's disabled, it won't init.
	 * 
	 * @param context
	 *            Application context (if non-application context is given,
	 *            getApplicationContext() will be called)
	 * @return true if Garbero lib is enabled, false otherwise.
	 */
	public static boolean init(Context context) {

		// A repeated init returns early. It does not reload the config, and it does not wrap the
		// exception handler again, which would make the saved previous handler point at Garbero's
		// own handler.
		if (client != null) {
			return true;
		}

		ClientConfig cfg = ClientConfig.get();
		cfg.load(context);

		if (cfg.isGarberoDisabled()) {
			return false;
		}

		// The instrumentation is launched only if it is declared, is not already running, and is
		// not ignored by the config.
		if (!cfg.ignoresInstrumentation() && instrumentation == null && checkInstrumentation(context)) {
			final ComponentName componentName = new ComponentName(context, GarberoInstrumentation.class);
			context.startInstrumentation(componentName, null, null);
		}

		// The client gets the application context, so an Activity passed in here is not retained.
		final Context appContext = !(context instanceof Application) ? context.getApplicationContext() : context;
		client = new Client(appContext);

		// The current handler must be saved before ours replaces it. Otherwise crashes would never
		// reach it.
		previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new GarberoUncaughtExceptionHandler());

		return true;
	}

	/**
	 * Use to skip login screen by storing the credentials.
	 * 
	 * @param email
	 * @param password
	 */
	public static void setCredentials(Context context, String email, String password) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null");
		}
		// The email must be non-empty, but the password may be null. Both are written to the
		// private "garbero" preferences, and commit writes them synchronously.
		if (email == null || email.length() == 0) {
			throw new IllegalArgumentException("Email must not be null or empty");
		}
		final SharedPreferences sp = context.getSharedPreferences("garbero", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = sp.edit();
		editor.putString("email", email);
		editor.putString("password", password);
		editor.commit();
	}

	/**
	 * Starts a new Garbero session (pass the Application context).
	 * 
	 * @param context
	 *            Application context
	 * @param apiKey
	 *            API key from the dashboard
	 * @return Has the session started succeed?
	 */
	public static boolean startNewSession(Context context, String apiKey) {
		return startNewSession(context, apiKey, null);
	}

	/**
	 * Starts a new Garbero session (pass the Application context).
	 * 
	 * @param context
	 *            Application context
	 * @param apiKeyResId
	 *            Resource ID of the API key, as stored in res/strings.xml
	 * @return Has the session started succeed?
	 */
	public static boolean startNewSession(Context context, int apiKeyResId) {
		return startNewSession(context, apiKeyResId, null);
	}

	/**
	 * Starts a new Garbero session (pass the Application context).
	 * 
	 * @param context
	 *            Application context
	 * @param apiKey
	 *            API key from the dashboard
	 * @return Has the session started succeed?
	 */
	public static boolean startNewSession(Context context, String apiKey, Mode mode) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null");
		}

		// Once a session has started, later calls return false, even if the scheduled login fails.
		if (started) {
			return false;
		}
		if (!init(context)) {
			return false;
		}

		if (mode != null) {
			ClientConfig.get().setMode(mode);
		}
		final Version appVersion = com.garbero.android.util.System.getApplicationVersion(context);
		// The login is scheduled here, whereas startNewSessionNow calls login directly.
		client.scheduleLogin(apiKey, appVersion, 6L);

		started = true;
		return true;
	}

	/**
	 * Starts a new Garbero session (pass the Application context).
	 * 
	 * @param context
	 *            Application context
	 * @param apiKeyResId
	 *            Resource ID of the API key, as stored in res/strings.xml
	 * @return Has the session started succeed?
	 */
	public static boolean startNewSession(Context context, int apiKeyResId, Mode mode) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null");
		}
		// The key string is resolved here. An unknown resource id makes getString throw
		// Resources.NotFoundException.
		return startNewSession(context, context.getString(apiKeyResId), mode);
	}

	/**
	 * Starts a new Garbero session and logs in immediately
	 * (pass the Application context).
	 * 
	 * @param context
	 *            Application context
	 * @param apiKey
	 *            API key from the dashboard
	 * @return Has the session started succeed?
	 */

	public static boolean startNewSessionNow(Context context, String apiKey) {
		return startNewSessionNow(context, apiKey, null);
	}

	/**
	 * Starts a new Garbero session and logs in immediately
	 * (pass the Application context).
	 * 
	 * @param context
	 *            Application context
	 * @param apiKey
	 *            API key from the dashboard
	 * @return Has the session started succeed?
	 */
	public static boolean startNewSessionNow(Context context, String apiKey, Mode mode) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null");
		}

		if (started) {
			return false;
		}
		if (!init(context)) {
			return false;
		}

		if (mode != null) {
			ClientConfig.get().setMode(mode);
		}
		final Version version = com.garbero.android.util.System.getApplicationVersion(context);
		client.login(apiKey, version);

		started = true;
		return true;
	}

	/**
	 * Starts a new Garbero session and logs in immediately
	 * (pass the Application context).
	 * 
	 * @param context
	 *            Application context
	 * @param apiKeyResId
	 *            Resource ID of the API key, as stored in res/strings.xml
	 * @return Has the session started succeed?
	 */
	public static boolean startNewSessionNow(Context context, int apiKeyResId) {
		return startNewSessionNow(context, apiKeyResId, null);
	}

	/**
	 * Starts a new Garbero session and logs in immediately
	 * (pass the Application context).
	 * 
	 * @param context
	 *            Application context
	 * @param apiKeyResId
	 *            Resource ID of the API key, as stored in res/strings.xml
	 * @return Has the session started succeed?
	 */
	public static boolean startNewSessionNow(Context context, int apiKeyResId, Mode mode) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null");
		}
		return startNewSessionNow(context, context.getString(apiKeyResId), mode);
	}

	/**
	 * Schedules the end of the current Garbero session and removes the
	 * status bar notification.
	 */
	private static void end() {
		// Throws if no session was started. Otherwise it ends the active session, if there is one,
		// and always removes the status bar notification.
		if (!started) {
			throw new IllegalStateException("Garbero session not started");
		}

		if (client != null) {
			if (client.getActiveSession() != null) {
				client.getActiveSession().scheduleEnd();
			}

			client.getNotifier().removeStatusBarNotification();
		}
	}

	/**
	 * Does nothing without instrumentation, and isScreenshotCacheEnabled then reports false.
	 */
	public static void setScreenshotCacheEnabled(boolean enabled) {
		if (instrumentation != null) {
			instrumentation.setScreenshotCacheEnabled(enabled);
		}
	}

	public static boolean isScreenshotCacheEnabled() {
		if (instrumentation != null) {
			if (instrumentation.isScreenshotCacheEnabled()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Does nothing before init. isReportOnShakeEnabled reports false in that case.
	 */
	public static void setReportOnShakeEnabled(boolean enabled) {
		if (client != null) {
			final ShakeDetector sd = client.getShakeDetector();
			sd.setEnabled(enabled);
		}
	}

	public static boolean isReportOnShakeEnabled() {
		if (client != null) {
			if (client.getShakeDetector().isEnabled()) {
				return true;
			}
		}

		return false;
	}

	public static void addOnLoginFinishedListener(OnLoginFinishedListener lfl) {
		if (lfl == null) {
			throw new IllegalArgumentException("Listener must not be null");
		}
		// Duplicates are not filtered, so a listener added twice is notified twice.
		loginFinishedListeners.add(new WeakReference<OnLoginFinishedListener>(lfl));
	}

	public static boolean removeOnLoginFinishedListener(OnLoginFinishedListener lfl) {
		if (lfl == null) {
			throw new IllegalArgumentException("Listener must not be null");
		}
		return Common.removeFromReferencesList(loginFinishedListeners, lfl);
	}

	/**
	 * Callbacks are posted to the main looper, so listeners run on the UI thread whatever thread
	 * reported the login.
	 */
	public static void dispatchLoginFinish(final boolean success) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				Iterator<WeakReference<OnLoginFinishedListener>> it = new ArrayList<WeakReference<OnLoginFinishedListener>>(loginFinishedListeners).iterator();
				while (it.hasNext()) {
					final WeakReference<OnLoginFinishedListener> ref = it.next();
					final OnLoginFinishedListener lfl = ref.get();
					if (lfl != null) {
						lfl.onLoginFinished(success);
					} else {
						loginFinishedListeners.remove(ref);
					}
				}
			}
		});
	}

	public static void addOnProblemReportedListener(OnProblemReportedListener prl) {
		if (prl == null) {
			throw new IllegalArgumentException("Listener must not be null");
		}
		problemReportedListeners.add(new WeakReference<OnProblemReportedListener>(prl));
	}

	public static boolean removeOnProblemReportedListener(OnProblemReportedListener prl) {
		if (prl == null) {
			throw new IllegalArgumentException("Listener must not be null");
		}
		return Common.removeFromReferencesList(problemReportedListeners, prl);
	}

	/**
	 * Same dispatch as dispatchLoginFinish: listeners run on the main thread, and cleared
	 * references are pruned.
	 */
	public static void dispatchProblemReport(final String message) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				Iterator<WeakReference<OnProblemReportedListener>> it = problemReportedListeners.iterator();
				while (it.hasNext()) {
					final OnProblemReportedListener prl = it.next().get();
					if (prl != null) {
						prl.onProblemReported(message);
					} else {
						it.remove();
					}
				}
			}
		});
	}

	/**
	 * Leading frames from classes whose names start with com.garbero.android are stripped, so the
	 * debug info points at the caller. For example, [Garbero.log, Log.i, MainActivity.onCreate]
	 * is reduced to [MainActivity.onCreate]. If every frame belongs to that package, an empty
	 * trace remains.
	 */
	public static void log(String level, String tag, String message) {
		List<StackTraceElement> stacktrace = new ArrayList<StackTraceElement>();
		StackTraceElement[] tmpStackTrace = new Throwable().getStackTrace();
		for (StackTraceElement ste : tmpStackTrace) {
			stacktrace.add(ste);
		}
		// skip the library's own frames
		while (!stacktrace.isEmpty() && stacktrace.get(0).getClassName().startsWith(GARBERO_PACKAGE_NAME)) {
			stacktrace.remove(0);
		}
		StackTraceElement[] stackArray = new StackTraceElement[stacktrace.size()];
		log(level, tag, message, DebugInfo.fromStacktrace(stacktrace.toArray(stackArray)));
	}

	/**
	 * Entries are dropped silently before init. The type is always "DEBUG", and the level is
	 * carried separately.
	 */
	public static void log(String level, String tag, String message, DebugInfo debugInfo) {
		if (client != null) {
			client.putLog(Common.getCurrentTimestamp(), "DEBUG", level, message, tag, debugInfo);
		}
	}

	public static void problem() {
		// A report needs both feedback to be allowed in the config and an initialised client.
		if (ClientConfig.get().allowsFeedback() && client != null) {
			client.reportProblem(Common.getCurrentTimestamp(), null);
		}
	}

	public static void flush() {
		if (client != null && client.getActiveSession() != null) {
			client.getActiveSession().flush();
		}
	}

	/**
	 * Order matters here. The current activity is finished and the crash is reported before the
	 * previous handler runs, because that handler may end the process. The instrumentation is
	 * finished last.
	 */
	private static class GarberoUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			final boolean isAssert = ex instanceof AssertionError;
			// Assertion errors keep only their message. Other throwables get a class prefix, e.g.
			// "java.lang.NullPointerException -> null".
			final String message = isAssert ? ex.getMessage() : ex.getClass().getName() + " -> " + ex.getMessage();
			android.util.Log.e(TAG, "Garbero intercepted uncaught exception: " + message);
			ex.printStackTrace();

			if (getInstrumentation() != null) {
				// Finish the current activity manually.
				final Activity activity = getInstrumentation().getCurrentActivity();
				if (activity != null) {
					activity.finish();
					// Disable the exit animation. We're checking the system
					// version first, because the method is only available in
					// API >= 5.
					if (DeviceUtils.supportsApiVersion(5)) {
						activity.overridePendingTransition(0, 0);
					}
				}
			}

			if (client != null) {
				client.reportCrash(ex, message);
			}
			if (previousExceptionHandler != null) {
				previousExceptionHandler.uncaughtException(thread, ex);
			}
			if (getInstrumentation() != null) {
				getInstrumentation().finish();
			}
			return;
		}
	}
}
