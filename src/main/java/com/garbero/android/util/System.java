package com.garbero.android.util;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garbero.android.common.Version;

import java.util.ArrayList;
import java.util.List;

/**
 * Common system utilities.
 */
public final class System {
	private System() {}

	/**
	 * Returns the name of the referenced application.
	 * 
	 * @param context Context
	 * @param packageName Reference application package name
	 * @return Name of the referenced application or {@code packageName}
	 *    if name cannot be determined
	 */
	public static String getApplicationName(Context context,
			String packageName) {
		String name = packageName;

		// A null or empty package name is returned unchanged without querying the package manager.
		if (packageName != null && packageName.length() != 0) {
			PackageManager manager = context.getPackageManager();
			ApplicationInfo info = null;
			try {
				info = manager.getApplicationInfo(packageName, 0);
			}
			catch (NameNotFoundException e) { }
			// An unknown package leaves info null, so the name falls back to the package name.
			name = (String) (info != null ? manager.getApplicationLabel(info)
					: packageName);
		}
		return name;
	}

	/**
	 * Returns the identifier of the icon of referenced application.
	 * 
	 * @param context Context
	 * @param packageName Reference application package name
	 * @return ID of the icon of the referenced application or
	 *    {@code 0} if icon cannot be determined
	 */
	public static int getApplicationIconId(Context context, String packageName) {
		// Stays 0 when the package name is null or empty or the package is not installed. An
		// application without an icon also reports 0.
		int id = 0;

		if (packageName != null && packageName.length() != 0) {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo info;
			try {
				info = packageManager.getApplicationInfo(packageName, 0);
				id = info.icon;
			}
			catch (NameNotFoundException e) { }
		}
		return id;
	}

	/**
	 * Returns the version of the application.
	 * 
	 * @param context Application context
	 * @return Version of the application
	 */
	public static Version getApplicationVersion(Context context) {
		Version version;
		
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			// A missing versionName is replaced by "v" plus the code, e.g. versionCode 12 gives
			// "v12".
			version = new Version(pi.versionCode,
					pi.versionName != null
						? pi.versionName
						: "v" + Integer.toString(pi.versionCode));
		} catch (NameNotFoundException e) {
			// Only reached if this application's own package cannot be found.
			version = new Version(0, "(Unknown)");
		}
		return version;
	}

	/**
	 * Safely unregisters the broadcast receiver.
	 * 
	 * @param context Context
	 * @param br Broadcast receiver
	 */
	public static void unregisterReceiverSafely(Context context,
			BroadcastReceiver br) {
		// Null arguments are rejected before unregistering. Only failures from unregisterReceiver
		// itself are swallowed.
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null");
		}
		if (br == null) {
			throw new IllegalArgumentException("Receiver must not be null");
		}
		try {
			context.unregisterReceiver(br);
		}
		catch (Exception ignore) {
			/* Receiver was not registered */
		}
	}

	/**
	 * Creates the return trip to the application identified with
	 * {@code packageName} parameter.
	 * 
	 * @param context Application context
	 * @param packageName Package name of the application
	 * @return Return trip intent
	 *    or {@code null} if history does not contain application's last
	 *    activity
	 */
	public static Intent createSwitchbackIntent(Context context,
			String packageName) {
		if (context == null) {
			throw new IllegalArgumentException(
					"Context must not be null or empty");
		}
		if (packageName == null || packageName.length() == 0) {
			throw new IllegalArgumentException(
					"Package name must not be null or empty");
		}

		Intent i = null;
		// Only the five most recent running tasks are examined, so an application further back
		// yields null.
		List<ActivityManager.RunningTaskInfo> rti
				= ((ActivityManager) context.getSystemService(
						Context.ACTIVITY_SERVICE)).getRunningTasks(5);
		if (rti != null) {
			ComponentName topActivity = null;
			// Tasks come most recent first. The first task whose base activity belongs to the
			// package wins, and its top activity becomes the target.
			for (ActivityManager.RunningTaskInfo t : rti) {
				if (t.baseActivity.getPackageName().equals(packageName)) {
					topActivity = t.topActivity;
					break;
				}
			}
			if (topActivity != null) {
				i = new Intent();
				i.setComponent(topActivity);
				// Reorder-to-front brings an existing instance of the activity forward instead of
				// starting a new one.
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			}
		}

		return i;
	}

	/**
	 * Returns list of views matching the selected class.
	 * 
	 * @param view Search tree
	 * @param viewClass Class to search for
	 * @return List of views matching the selected class
	 */
	public static List<View> findViewsByClass(View view, Class<?> viewClass) {
		if (view == null) {
			throw new IllegalArgumentException("View must not be null");
		}
		if (viewClass == null) {
			throw new IllegalArgumentException("View class must not be null");
		}

		List<View> res = new ArrayList<View>();
		// Depth-first, in child order. View groups are only descended into, never matched
		// themselves. Matching is by exact class, so subclasses of viewClass are not returned.
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for (int i = 0; i < vg.getChildCount(); i++) {
				res.addAll(findViewsByClass(vg.getChildAt(i), viewClass));
			}
		}
		else if (view.getClass().equals(viewClass)) {
			res.add(view);
		}
		return res;
	}

	/**
	 * Makes the {@link ListView ListView} vertical size adjusted according its
	 * contents. Useful in the context of {@link android.widget.ScrollView ScrollView}.
	 * 
	 * @param listView ListView itself
	 */
	public static void adjustListViewHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter != null) {
			int totalHeight = 0;
			// The width is only a hint here because the mode is UNSPECIFIED.
			int desiredWidth = View.MeasureSpec.makeMeasureSpec(
					listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
			for (int i = 0; i < adapter.getCount(); i++) {
				// No convert view is passed, so a fresh item view is built for every position.
				// Null items add nothing.
				View listItem = adapter.getView(i, null, listView);
				if (listItem != null) {
					listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
					totalHeight += listItem.getMeasuredHeight();
				}
			}
				
			ViewGroup.LayoutParams params = listView.getLayoutParams();
				// Item heights plus one divider between each pair. For example, three items of 40
				// px with 2 px dividers give 120 + 2 * 2 = 124.
				params.height = totalHeight
					+ (listView.getDividerHeight() * (adapter.getCount() - 1));
			listView.setLayoutParams(params);
			listView.requestLayout();
		}	
	}
}
