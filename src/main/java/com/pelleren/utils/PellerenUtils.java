/*
 * Static helpers used across the SDK. writelog logs under one tag, and the preference helpers all
 * open the same private file named by PREFERENCES and commit each change. The remaining methods
 * read the app's package info and label, the device build and screen size, and the active network,
 * returning plain values or org.json objects.
 */
package com.pelleren.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logging, the SDK's preferences (one private file), and facts about the app, the device and its network.
 */
public class PellerenUtils {
    /**
     * Every writelog message is logged at debug level under this tag.
     */
    static final String TAG = "PellerenAndroidSDK";
    /**
     * The name of the one preference file shared by all helpers below.
     */
    static final String PREFERENCES = "pelleren";

    public static void writelog(String message) {
        Log.d(TAG, message);
    }

    /**
     * Every read and write opens the same private file, so keys from different helpers share one
     * namespace.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The stored text, or "" for a missing key.
     */
    public static String readPreference(Context context, String key) {
        // Only string values can be read back here; a key written by the boolean overload makes
        // getString throw ClassCastException.
        return preferences(context).getString(key, "");
    }

    public static void writePreference(Context context, String key, String value) {
        // commit writes synchronously, so the value is on disk when the method returns.
        preferences(context).edit().putString(key, value).commit();
    }

    public static void writePreference(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).commit();
    }

    public static void clearPreference(Context context, String key) {
        preferences(context).edit().remove(key).commit();
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns "" when the package lookup fails.
            return "";
        }
    }

    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns 0 when the package lookup fails.
            return 0;
        }
    }

    public static CharSequence getAppName(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
    }

    public static Drawable getAppIcon(Context context) {
        return context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
    }

    /**
     * Builds a JSON object from the build's model, manufacturer, release and SDK level; screen
     * size is not measured here but taken from the caller.
     */
    public static JSONObject getDeviceInfo(int screenWidth, int screenHeight) throws JSONException {
        JSONObject info = new JSONObject();
        info.put("model", Build.MODEL);
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("os_version", Build.VERSION.RELEASE);
        info.put("sdk", Build.VERSION.SDK_INT);
        info.put("screen_width", screenWidth);
        info.put("screen_height", screenHeight);
        return info;
    }

    /**
     * The active network (type, connected), or null when there is none.
     */
    public static JSONObject haveInternet(Context context) throws JSONException {
        // Returns null when no network is active. A network that exists but is not yet connected
        // gives "connected": false, so callers must check both.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null) {
            return null;
        }
        JSONObject network = new JSONObject();
        network.put("type", info.getTypeName());
        network.put("connected", info.isConnected());
        return network;
    }
}
