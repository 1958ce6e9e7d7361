package com.garbero.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.garbero.android.instrumentations.ScreenshotInstrumentation;
import com.garbero.android.util.LibLog;

import java.util.List;

/**
 * Auxiliary class -- must be declared in the manifest.
 */
public final class GarberoInstrumentation extends ScreenshotInstrumentation {

	private static final String TAG = GarberoInstrumentation.class
			.getSimpleName();

	@Override
	public void onCreate(Bundle args) {
		super.onCreate(args);

		// The instance is published before the app is launched, so Garbero.init sees a non-null
		// instrumentation and does not start another one.
		Garbero.instrumentation = this;

		invokeOriginalEntryPoint(getTargetContext());
	}

	public Activity getCurrentActivity() {
		return currentActivity.get();
	}

	/**
	 * An auxiliary method that invokes the original entry point, whatever that
	 * is.
	 */
	public static void invokeOriginalEntryPoint(Context context) {
		final PackageManager pm = context.getPackageManager();
		final String packageName = context.getPackageName();

		// check for activities first
		final Intent resolveIntent = new Intent("com.garbero.android.LAUNCH");
		List<ResolveInfo> candidateActivities = pm.queryIntentActivities(
				resolveIntent, PackageManager.MATCH_DEFAULT_ONLY);

		for (ResolveInfo ri : candidateActivities) {
			if (ri.activityInfo != null
					&& ri.activityInfo.packageName.equals(packageName)) {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(
						context, ri.activityInfo.name));
				// NEW_TASK is needed because the context may not be an Activity, for example the
				// instrumentation's target context.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				LibLog.d(TAG, "Invoking original activity ("
						+ ri.activityInfo.name + ")");
				context.startActivity(intent);
				return;
			}
		}

		List<ResolveInfo> candidateServices = pm.queryIntentServices(
				resolveIntent, 0);

		for (ResolveInfo ri : candidateServices) {
			if (ri.serviceInfo != null
					&& ri.serviceInfo.packageName.equals(packageName)) {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(
						context, ri.serviceInfo.name));
				LibLog.d(TAG, "Invoking original service ("
						+ ri.serviceInfo.name + ")");
				context.startService(intent);
				return;
			}
		}

		// If we got here, fail.
		throw new RuntimeException(
				"Garbero could not find original entry point -- "
						+ "is the manifest file correct?");
	}
}
