package com.garbero.android;

import com.garbero.android.common.Configuration;
import com.garbero.android.common.DebugInfo;
import com.garbero.android.logic.Client;
import com.garbero.android.logic.ClientConfig;
import com.garbero.android.session.Session;
import com.garbero.android.util.Strings;

/**
 * Wrappers for logging into Garbero. It uses android.util.Log to generate
 * Log Cat entries and also writes Garbero logs.
 */
public final class Log {
	
	/**
	 * Priority constant for {@link #println(int, String, String)}
	 */
	public static final int VERBOSE = 2;

	/**
	 * Priority constant for {@link #println(int, String, String)}
	 */
	public static final int DEBUG = 3;

	/**
	 * Priority constant for {@link #println(int, String, String)}
	 */
	public static final int INFO = 4;

	/**
	 * Priority constant for {@link #println(int, String, String)}
	 */
	public static final int WARN = 5;

	/**
	 * Priority constant for {@link #println(int, String, String)}
	 */
	public static final int ERROR = 6;

	/**
	 * Priority constant for {@link #println(int, String, String)}
	 */
	public static final int ASSERT = 7;
	
	// no creation
	private Log() {
	}

	/**
	 * Logs the message to garbero log as well as additional exception data (stacktrace, reason and so on)
	 * and writes the log to the android log as well.
	 * 
	 * @param tag - to filter logs and identify the source of the log 
	 * @param msg - the message you would like logged
	 * @param tr exception
	 */
	public static void v(String tag, String msg, Throwable tr){
		// The Garbero entry is written before the logcat line. Overloads that take a Throwable
		// need it to be non-null, because log dereferences it.
		log(Garbero.VERBOSE, tag, msg, tr);
		android.util.Log.v(tag, msg, tr);
	}

	/**
	 * Logs the message to garbero log and writes the log to the android log as well.
	 * 
	 * @param tag - to filter logs and identify the source of the log 
	 * @param msg the message you would like logged
	 */
	public static void v(String tag, String msg){
		log(Garbero.VERBOSE, tag, msg);
		android.util.Log.v(tag, msg);
	}

	/**
	 * Logs the debug type message to garbero log as well as additional exception data (stacktrace, reason and so on)
	 * and writes the log to the android log as well.
	 * 
	 * @param tag - to filter logs and identify the source of the log 
	 * @param msg - the message you would like logged
	 * @param tr exception
	 */
	public static void d(String tag, String msg, Throwable tr){
		// Debug messages are stored at the VERBOSE level, the same mapping that
		// mapLogLevelToString uses.
		log(Garbero.VERBOSE, tag, msg, tr);
		android.util.Log.d(tag, msg, tr);
	}


	/**
	 * Logs the message to garbero log and writes the log to the android log as well.
	 * 
	 * @param tag - to filter logs and identify the source of the log 
	 * @param msg the message you would like logged
	 */
	public static void d(String tag, String msg){
		log(Garbero.VERBOSE, tag, msg);
		android.util.Log.d(tag, msg);
	}

	/**
	 * Logs info type message to garbero log as well as additional exception data (stacktrace, reason and so on)
	 * and writes the log to the android log as well.
	 * 
	 * @param tag - to filter logs and identify the source of the log 
	 * @param msg - the message you would like logged
	 * @param tr exception
	 */
	public static void i(String tag, String msg, Throwable tr){
		log(Garbero.INFO, tag, msg, tr);
		android.util.Log.i(tag, msg, tr);
	}
	
	/**
	 * Logs the message to garbero log and writes the log to the android log as well.
	 * 
	 * @param tag - to filter logs and identify the source of the log 
	 * @param msg the message you would like logged
	 */
	public static void i(String tag, String msg){
		log(Garbero.INFO, tag, msg);
		android.util.Log.i(tag, msg);
	}


	/**
	 * Logs warning type message to garbero log together with the exception's debug info
	 * and writes the log to the android log as well.
	 * 
	 * @param tag - to filter logs and identify the source of the log 
	 * @param msg - warning type message 
	 * @param tr exception
	 */
	public static void w(String tag, String msg, Throwable tr){
		// Unlike the other Throwable overloads, this writes the message and the throwable's debug
		// info as a single entry rather than two.
		log(Garbero.WARNING, tag, msg, DebugInfo.fromThrowable(tr));
		android.util.Log.w(tag, msg, tr);
	}

	/**
	 * Logs the message to garbero log and writes the log to the android log as well.
	 * 
	 * @param tag - to filter logs and identify the source of the log 
	 * @param msg the message you would like logged
	 */
	public static void w(String tag, String msg){
		log(Garbero.WARNING, tag, msg);
		android.util.Log.w(tag, msg);
	}

	/**
	 * Logs the warning type exception message to garbero log as well as additional exception data (stacktrace, reason and so on)
	 * and writes the log to the android log as well.
	 * 
	 * @param tag - to filter logs and identify the source of the log 
	 * @param tr exception
	 */
	public static void w(String tag, Throwable tr){
		// The message is null, so only the throwable entry is written.
		log(Garbero.WARNING, tag, null, tr);
		android.util.Log.w(tag, tr);
	}
	
	/**
	 * Logs error type message to garbero log as well as additional exception data (stacktrace, reason and so on)
	 * and writes the log to the android log as well.
	 * 
	 * @param tag - to filter logs and identify the source of the log 
	 * @param msg - exception type message 
	 * @param tr exception
	 */
	public static void e(String tag, String msg, Throwable tr){
		log(Garbero.ERROR, tag, msg, tr);
		android.util.Log.e(tag, msg, tr);
	}
	
	/**
	 * Logs error type message to garbero log and writes the log to the android log as well.
	 * 
	 * @param tag - to filter logs and identify the source of the log 
	 * @param msg - error type message 
	 */
	public static void e(String tag, String msg){
		log(Garbero.ERROR, tag, msg);
		android.util.Log.e(tag, msg);
	}

	/**
	 * Logs the error type exception message to garbero log as well as additional exception data (stacktrace, reason and so on)
	 * and writes the log to the android log as well.
	 * 
	 * @param tag - to filter logs and identify the source of the log 
	 * @param tr exception
	 */
	public static void e(String tag, Throwable tr){
		log(Garbero.ERROR, tag, null, tr);
		android.util.Log.e(tag, tr.getMessage(), tr);
	}

	/**
	 * Logs fatal type message to garbero log as well as additional exception data (stacktrace, reason and so on)
	 * and writes the log to the android log as well.
	 * 
	 * @param tag - to filter logs and identify the source of the log 
	 * @param msg - exception type message 
	 * @param tr exception
	 */
	public static void wtf(String tag, String msg, Throwable tr){
		log(Garbero.FATAL, tag, msg, tr);
		// A NoSuchMethodError from the logcat call is swallowed, and the Garbero entry already
		// written stays.
		try {
			android.util.Log.e(tag, msg, tr);
		} catch (NoSuchMethodError e) {
		}
	}

	/**
	 * Logs the message to garbero log and writes the log to the android log as well.
	 * 
	 * @param tag - to filter logs and identify the source of the log 
	 * @param msg the message you would like logged
	 */
	public static void wtf(String tag, String msg){
		log(Garbero.FATAL, tag, msg);
		try {
			android.util.Log.e(tag, msg);
		} catch (NoSuchMethodError e) {
		}
	}

	/**
	 * Logs the fatal type exception message to garbero log as well as additional exception data (stacktrace, reason and so on)
	 * and writes the log to the android log as well.
	 * 
	 * @param tag - to filter logs and identify the source of the log 
	 * @param tr exception
	 */
	public static void wtf(String tag, Throwable tr){
		log(Garbero.FATAL, tag, null, tr);
		try {
			android.util.Log.e(tag, tr.getMessage(), tr);
		} catch (NoSuchMethodError e) {
		}
	}

    /**
     * Low-level logging call.
     * 
     * Writes the log to the android log as well.
     * 
     * @param priority The priority/type of this log message
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @return The number of bytes written.
     */
	public static int println(int priority, String tag, String msg) {
		// Returns 0 when Garbero is disabled or the priority has no mapping, e.g. 1 or 8.
		// Otherwise it returns the byte count of tag plus msg as computed by Strings.countBytes,
		// not a figure from logcat.
		int result = 0;
		android.util.Log.println(priority, tag, msg);
		if (ClientConfig.get().isGarberoDisabled()) {
			return result;
		}
		final String levelString = mapLogLevelToString(priority);
		if (levelString == null) {
			return result;
		}
		// If Garbero.log throws IllegalStateException, 0 is returned.
		try {
			Garbero.log(levelString, tag, msg);
	        
	        int size = Strings.countBytes(tag);
	        size += Strings.countBytes(msg);
	        
	        result = size;
		} catch (IllegalStateException e) {
		}
		return result;
	}

	/**
     * Checks to see whether or not a log for the specified tag is loggable at the specified level.
     * 
     * @param tag The tag to check.
     * @param level The level to check.
     * @return Whether or not that this is allowed to be logged.
     */
	public static boolean isLoggable(String tag, int level) {
		// False unless Garbero is enabled, the client is initialised, the active session has a
		// configuration, and the level maps. Only then is the level compared with the session's
		// minimum.
		boolean result = false;
		if (ClientConfig.get().isGarberoDisabled()) {
			return result;
		}
		final Client client = Garbero.getClient();
		if (client == null) {
			return result;
		}
		final Session activeSession = client.getActiveSession();
		if (activeSession == null) {
			return result;
		}
		final String levelString = mapLogLevelToString(level);
		if (levelString == null) {
			return result;
		}
		final Configuration config = activeSession.getConfiguration();
		if (config == null) {
			return result;
		}

		result = Configuration.isLevelAtLeast(levelString, config.getMinLogLevel());
		
		return result;
	}
	
	/**
	 * Handy function to get a loggable stack trace from a Throwable
	 * @param tr - An exception to log
	 * @return Stacktrace string
	 */
	public static String getStackTraceString(Throwable tr) {
		String result;

		// A null throwable gives a null trace.
		if (tr == null) {
			result = null;
		} else {
			final DebugInfo debugInfo = DebugInfo.fromThrowable(tr);
			result = debugInfo.getStacktrace();
		}

		return result;
	}

	/**
	 * DEBUG folds into VERBOSE and ASSERT into FATAL. Any other value gives null, which callers
	 * treat as "do not log".
	 */
	private static String mapLogLevelToString(int level) {
		String result;
		switch (level) {
			case VERBOSE:
				result = Garbero.VERBOSE;
				break;
			case DEBUG:
				result = Garbero.VERBOSE;
				break;
			case INFO:
				result = Garbero.INFO;
				break;
			case WARN:
				result = Garbero.WARNING;
				break;
			case ERROR:
				result = Garbero.ERROR;
				break;
			case ASSERT:
				result = Garbero.FATAL;
				break;
			default:
				result = null;
		}
		return result;
	}
	
	private static boolean log(String level, String tag, String message) {
		boolean result = false;
		if (ClientConfig.get().isGarberoDisabled()) {
			return result;
		}
		// An IllegalStateException is caught and reported as false rather than thrown to the
		// caller.
		try {
			Garbero.log(level, tag, message);
			result = true;
		} catch (IllegalStateException e) {
		}
		
		return result;
	}

	/**
	 * The message entry is written first, and only when the message is non-empty. Then a throwable
	 * entry such as "java.io.IOException: timeout" follows. Returns true even if either write
	 * failed.
	 */
	private static boolean log(String level, String tag, String message, Throwable tr) {
		boolean result;
		if (ClientConfig.get().isGarberoDisabled()) {
			result = false;
			return result;
		}
		if (message != null && message.length() > 0) {
			log(level, tag, message);
		}
		final String throwableMsg = tr.getClass().getName() + ": " + tr.getMessage();
		log(level, tag, throwableMsg, DebugInfo.fromThrowable(tr));
		
		result = true;
		
		return result;
	}
	
	private static boolean log(String level, String tag, String message, DebugInfo debugInfo) {
		boolean result = false;
		if (ClientConfig.get().isGarberoDisabled()) {
			return result;
		}
		try {
			Garbero.log(level, tag, message, debugInfo);
			result = true;
		} catch (IllegalStateException e) {
		}
		
		return result;
	}
}
