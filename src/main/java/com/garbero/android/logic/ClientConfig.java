package com.garbero.android.logic;

import android.content.Context;

import com.garbero.android.Garbero;
import com.garbero.android.Log;
import com.garbero.android.util.LibLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * ClientConfig is a singleton class with Garbero configuration.
 * The configuration can be loaded from a static file
 * (bundled with app as a raw resource).
 */
public final class ClientConfig {

	/**
	 * Fields start at the flag constants below and change only through load or setMode.
	 */
	private static final String TAG = ClientConfig.class.getSimpleName();

	// feature flags
	private static final boolean USE_ANDROID_RESOURCES = false; // use Android resources to fetch the string resources
	private static final boolean GARBERO_DISABLED = false; // disable all Garbero activity
	private static final boolean ANONYMOUS_MODE = false;
	private static final boolean ALLOW_FEEDBACK = true;
	private static final boolean IGNORE_UPDATES = false;
	private static final boolean IGNORE_INSTRUMENTATION = false;
	private static final boolean CLIENT_LOGGING = false;
	private static final boolean CHECK_EMULATOR = true; // is garbero client checking for debugger/emulator

	// end feature flags

	private static final String STATIC_CONFIG_FILE = "garbero";

	private static ClientConfig instance = null;

	// fields for storing configuration data
	private boolean garberoDisabled = GARBERO_DISABLED;
	private boolean clientLogging = CLIENT_LOGGING;
	private boolean checkEmulator = CHECK_EMULATOR;
	private boolean ignoreInstrumentation = IGNORE_INSTRUMENTATION;
	private boolean anonymousMode = ANONYMOUS_MODE;
	private boolean allowFeedback = ALLOW_FEEDBACK;
	private boolean ignoreUpdates = IGNORE_UPDATES;
	private boolean useAndroidResources = USE_ANDROID_RESOURCES;
	private Garbero.Mode mode = Garbero.Mode.QA;

	private boolean configLoaded = false; // whether the config has been loaded at least once

	private ClientConfig() {}

	public boolean isGarberoDisabled() {
		return this.garberoDisabled;
	}

	public boolean isClientLoggingEnabled() {
		return this.clientLogging;
	}

	public boolean checkForEmulator() {
		return this.checkEmulator;
	}

	public boolean ignoresInstrumentation() {
		return this.ignoreInstrumentation;
	}

	public boolean isInAnonymousMode() {
		return this.anonymousMode;
	}

	public boolean allowsFeedback() {
		return this.allowFeedback;
	}

	public boolean ignoresUpdates() {
		return this.ignoreUpdates;
	}

	public boolean usesAndroidResources() {
		return this.useAndroidResources;
	}

	public Garbero.Mode getMode() {
		return this.mode;
	}

	public boolean isConfigLoaded() {
		return this.configLoaded;
	}

	/**
	 * Lazily creates the single shared instance on first use.
	 */
	public static ClientConfig get() {
		if (instance == null) {
			instance = new ClientConfig();
		}
		return instance;
	}

	/**
	 * Without an "garbero" raw resource the current values stay as they are. On an IOException,
	 * fields assigned before the failure keep their new values.
	 */
	public void load(Context context) {
		LibLog.d(TAG, "Loading configuration");

		final int configResId = context.getResources().getIdentifier(STATIC_CONFIG_FILE, "raw", context.getPackageName());
		if (configResId > 0) {
			LibLog.d(TAG, "Reading configuration from raw resources using res id = " + configResId);
			try {
				InputStream is = context.getResources().openRawResource(configResId);
				try {
					Properties props = new Properties();
					props.load(is);
					LibLog.d(TAG, "Properties read: " + props);

					// MODE is applied first because ANONYMOUS_MODE, ALLOW_FEEDBACK and
					// IGNORE_UPDATES below default to what the mode set. For example, MODE=Silent
					// with ALLOW_FEEDBACK=true gives anonymous, feedback allowed and updates
					// ignored. valueOf is case-sensitive, and an unknown name throws
					// IllegalArgumentException, which the IOException handler does not catch.
					String mode = props.getProperty("MODE", "QA");
					final Garbero.Mode aphMode = Garbero.Mode.valueOf(mode);
					this.setMode(aphMode);

					// These keys fall back to fixed defaults, not to the current field values as
					// the three mode-driven keys below do.
					this.garberoDisabled = Boolean.parseBoolean(props.getProperty("GARBERO_DISABLED", "false"));

					this.ignoreInstrumentation = Boolean.parseBoolean(props.getProperty("IGNORE_INSTRUMENTATION", "false"));
					this.useAndroidResources = Boolean.parseBoolean(props.getProperty("ANDROID_RESOURCES", "false"));

					// The following settings default to the values set by the mode above
					this.anonymousMode = Boolean.parseBoolean(props.getProperty("ANONYMOUS_MODE", Boolean.toString(this.anonymousMode)));
					// parseBoolean treats anything other than "true", ignoring case, as false.
					this.allowFeedback = Boolean.parseBoolean(props.getProperty("ALLOW_FEEDBACK", Boolean.toString(this.allowFeedback)));
					this.ignoreUpdates = Boolean.parseBoolean(props.getProperty("IGNORE_UPDATES", Boolean.toString(this.ignoreUpdates)));
					// never set clientLogging = true for production app
					this.clientLogging = Boolean.parseBoolean(props.getProperty("CLIENT_LOGGING", "false"));
					// Client reads this only in its constructor, so load must run before the
					// Client is created for it to apply.
					this.checkEmulator = Boolean.parseBoolean(props.getProperty("CHECK_EMULATOR", "true"));
					this.configLoaded = true;
				} finally {
					is.close();
				}
			} catch (IOException e) {
				LibLog.d(TAG, "Exception while reading configuration." + e, e);
			}
		} else {
			LibLog.d(TAG, "Cannot read properties from raw resources: " + configResId);
		}

		LibLog.d(TAG, "Loaded configuration");
	}

	public void setMode(Garbero.Mode mode) {
		this.mode = mode;
		switch (mode) {
		case QA:
			setQaMode();
			break;
		case Silent:
			setSilentMode();
			break;
		case Market:
			Log.w(TAG, "Market mode is not yet implemented");
			// Market mode leaves the current flags unchanged.
			break;
		default:
			break;
		}
	}

	private void setQaMode() {
		this.anonymousMode = false;
		this.allowFeedback = true;
		this.ignoreUpdates = false;
	}

	private void setSilentMode() {
		this.anonymousMode = true;
		this.allowFeedback = false;
		this.ignoreUpdates = true;
	}


}
