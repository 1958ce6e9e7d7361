/*
 * Static checks of the running device: whether its API level reaches a given one, and whether its
 * build properties mark it as an emulator.
 */
package com.garbero.android.device;

import android.content.Context;
import android.os.Build;

public final class DeviceUtils {

	private DeviceUtils() {
	}

	public static boolean supportsApiVersion(int level) {
		// E.g. on API 21, supportsApiVersion(19) is true and supportsApiVersion(23) is false.
		return Build.VERSION.SDK_INT >= level;
	}

	/**
	 * True for the SDK's emulator images, told by their build fingerprint, product and model.
	 */
	public static boolean isEmulator(Context context) {
		return Build.FINGERPRINT.startsWith("generic") || Build.PRODUCT.contains("sdk")
				|| Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for");
	}
}
