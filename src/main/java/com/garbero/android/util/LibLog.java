/*
 * Mirrors android.util.Log's v, d, i, w and e calls, forwarding each one only while client logging
 * is enabled in ClientConfig.
 */
package com.garbero.android.util;

import com.garbero.android.logic.ClientConfig;

/**
 * The library's own logcat logger. It writes only when CLIENT_LOGGING is set, and never into a
 * Garbero session (that is com.garbero.android.Log).
 */
public final class LibLog {

    private LibLog() {}

    private static boolean enabled() {
        // Asked on every call rather than cached here, so each message follows the setting at that
        // moment; callers still build the message string, e.g. "x" + y, even when nothing is
        // written.
        return ClientConfig.get().isClientLoggingEnabled();
    }

    public static void v(String tag, String msg) {
        if (enabled()) { android.util.Log.v(tag, msg); }
    }

    public static void d(String tag, String msg) {
        if (enabled()) { android.util.Log.d(tag, msg); }
    }

    public static void d(String tag, String msg, Throwable t) {
        if (enabled()) { android.util.Log.d(tag, msg, t); }
    }

    public static void i(String tag, String msg) {
        if (enabled()) { android.util.Log.i(tag, msg); }
    }

    public static void w(String tag, String msg) {
        if (enabled()) { android.util.Log.w(tag, msg); }
    }

    public static void e(String tag, String msg) {
        if (enabled()) { android.util.Log.e(tag, msg); }
    }

    public static void e(String tag, String msg, Throwable t) {
        if (enabled()) { android.util.Log.e(tag, msg, t); }
    }
}
