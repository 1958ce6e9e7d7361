package com.garbero.android.instrumentations;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;

import com.garbero.android.Garbero;
import com.garbero.android.device.DeviceUtils;
import com.garbero.android.logic.Client;
import com.garbero.android.ui.util.ShakeDetector;
import com.garbero.android.util.Common;
import com.garbero.android.util.LibLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base instrumentation class for application monitoring.
 * 
 */
public abstract class BaseInstrumentation extends Instrumentation {

    private static final String TAG = BaseInstrumentation.class.getSimpleName();

    /**
     * How often (in milliseconds) should we check whether the application is
     * still active.
     */
    private static final int APPLICATION_CHECK_INTERVAL = 1500;

    /**
     * Both flags come from the manifest in parseApplicationManifest and pick which checks
     * isApplicationRunning runs. If neither is set, the application counts as not running.
     */
    protected boolean appHasActivities;
    protected boolean appHasServices;
    private String appPackageName;
    private PackageManager packageManager;

    protected AtomicReference<Activity> currentActivity = new AtomicReference<Activity>();

    /**
     * Checks whether the monitored application is still running.
     * 
     * @return Whether the application is still running.
     */
    /* package_local */
    boolean isApplicationRunning() {
        // Runs on the watchdog thread about every APPLICATION_CHECK_INTERVAL ms. If it returns
        // false, the instrumentation finishes.
        LibLog.v(TAG, "Checking whether application is running...");
        ActivityManager actMgr = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        String testedPackage = getTargetContext().getPackageName();

        // Activities are checked before services, so a running activity skips the service query.
        if (appHasActivities && isApplicationActivityRunning(actMgr, testedPackage)) {
            return true;
        }

        if (appHasServices && isApplicationServiceRunning(actMgr, testedPackage)) {
            return true;
        }

        return false;
    }

    /**
     * Returns true if at least a single activity of the given application is
     * currently running, false otherwise.
     * 
     * @param actMgr
     *            Activity manager.
     * @param testedPackage
     *            Name of the package to check.
     * @return True if there is at least one running activity of the specified
     *         application, false otherwise.
     */
    private boolean isApplicationActivityRunning(ActivityManager actMgr, String testedPackage) {
        ComponentName topActivity;
        // Doubled before the first query, so the requests are 4, 8, 16, ... tasks.
        int numTasks = 2;
        int numTasksFetched;
        while (true) {
            numTasks *= 2;
            List<RunningTaskInfo> tasks = actMgr.getRunningTasks(numTasks);
            if (tasks == null) {
                return false;
            }
            numTasksFetched = tasks.size();
            for (RunningTaskInfo task : tasks) {
                // A task without a top activity is judged by its base activity. A task with
                // neither is ignored.
                topActivity = (task.topActivity == null) ? task.baseActivity : task.topActivity;
                if (topActivity != null) {
                    // A task of this package counts only if it has running activities.
                    if (topActivity.getPackageName().equals(testedPackage) && task.numRunning > 0) {
                        LibLog.d(TAG, "Activity " + topActivity.getClassName() + " found running.");
                        return true;
                    }
                }
            }
            // A list shorter than requested holds every task, so the search is over. An exactly
            // full list may have been cut off, so the query repeats with twice the size.
            if (numTasksFetched != numTasks) {
                break;
            }
        }

        return false;
    }

    /**
     * Returns true if at least a single service of the given application is
     * currently running, false otherwise.
     * 
     * @param actMgr
     *            Activity manager.
     * @param testedPackage
     *            Name of the package to check.
     * @return True if there is at least one running service of the specified
     *         application, false otherwise.
     */
    private boolean isApplicationServiceRunning(ActivityManager actMgr, String testedPackage) {
        // Doubled before the first query, so the requests are 8, 16, 32, ... services.
        int numServices = 4;
        int numServicesFetched;
        while (true) {
            numServices *= 2;
            List<RunningServiceInfo> services = actMgr.getRunningServices(numServices);
            if (services == null) {
                return false;
            }
            numServicesFetched = services.size();
            for (RunningServiceInfo service : services) {
                if (shouldOmitService(service)) {
                    continue;
                }
                if (service.service.getPackageName().equals(testedPackage)) {
                    LibLog.d(TAG, "Service " + service.service.getClassName() + " found running.");
                    return true;
                }
            }
            // As with tasks, a shorter list is complete, while a full one is fetched again with
            // twice the size.
            if (numServicesFetched != numServices) {
                break;
            }
        }

        return false;
    }

    /**
     * Omits services that should not be taken into consideration when checking
     * application activity status.
     * 
     * @param service
     *            Service to check.
     * @return True if the service should be omitted, false otherwise.
     */
    private boolean shouldOmitService(RunningServiceInfo service) {
        // An entry without a component name cannot be matched to a package.
        if (service.service == null) {
            return true;
        }
        // The process flags are only read on API level 5 and above. On older levels such services
        // still count.
        if (DeviceUtils.supportsApiVersion(5)) {
            if ((service.flags & RunningServiceInfo.FLAG_SYSTEM_PROCESS) != 0
                    || (service.flags & RunningServiceInfo.FLAG_PERSISTENT_PROCESS) != 0) {
                // Services in system or persistent processes are not counted
                return true;
            }
        }

        return false;
    }

    @Override
    public void onCreate(Bundle arguments) {
        super.onCreate(arguments);
        // These two fields must be set before the manifest is parsed and the permission is
        // checked, since both read them.
        packageManager = getContext().getPackageManager();
        appPackageName = getTargetContext().getPackageName();
        // Parsed before the watchdog starts, so the first check already sees the activity and
        // service flags.
        parseApplicationManifest();
        tryToStartMonitoringThread();
    }

    private void parseApplicationManifest() {
        LibLog.v(TAG, "Analyzing application's manifest...");
        try {
            PackageInfo appPkgInfo = packageManager.getPackageInfo(appPackageName, PackageManager.GET_ACTIVITIES
                    | PackageManager.GET_SERVICES);
            appHasActivities = appPkgInfo.activities != null && appPkgInfo.activities.length > 0;
            appHasServices = appPkgInfo.services != null && appPkgInfo.services.length > 0;
            if (!appHasActivities && !appHasServices) {
                LibLog.w(TAG, "Application has neither activities nor services");
            } else {
                String activitiesLogPart = appHasActivities ? " activities" : "";
                String servicesLogPart = appHasServices ? " services" : "";
                LibLog.d(TAG, "Application has" + activitiesLogPart + servicesLogPart);
            }
        } catch (NameNotFoundException e) {
            // Both flags stay false, so the first watchdog check finds the application not running
            // and finishes.
            LibLog.e(TAG, "Could not find package info for application");
        }
    }

    private void tryToStartMonitoringThread() {
        // Start watchdog thread, ensuring that we have the required privileges
        // for this application
        int getTasksPerm = packageManager.checkPermission(Manifest.permission.GET_TASKS, appPackageName);
        // Without GET_TASKS the watchdog is never started, so onStart never runs and the
        // instrumentation never finishes on its own.
        if (getTasksPerm == PackageManager.PERMISSION_GRANTED) {
            LibLog.d(TAG, "GET_TASKS permission found - starting watchdog thread");
            // Instrumentation.start() runs onStart on a new thread.
            start();
        }
    }

    @Override
    public void onStart() {
        Thread.currentThread().setName("GarberoWatchdog");
        while (true) {
            try {
                // The first check happens one interval after start, not at once.
                Thread.sleep(APPLICATION_CHECK_INTERVAL);
            } catch (InterruptedException ex) {
                /* Interruptions are ignored; keep polling. */
                continue;
            }
            if (!isApplicationRunning()) {
                LibLog.i(TAG, "Instrumentation found that application is not running");
                // The status bar notification is removed and the active session ended before
                // finishing. Either one may be missing.
                Client client = Garbero.getClient();
                if (client != null) {
                    if (client.getNotifier() != null) {
                        client.getNotifier().removeStatusBarNotification();
                    }
                    if (client.getActiveSession() != null) {
                        client.getActiveSession().end();
                    }
                }
                finish();
                return;
            }
        }
    }

    @Override
    public boolean onException(Object obj, Throwable e) {
        // Under the Instrumentation contract, true means the exception was handled. Here no
        // exception is reported as handled.
        return false;
    }

    public void finish() {
        // Result code 0 with an empty result bundle.
        finish(0, new Bundle());
    }

    @Override
    public void callActivityOnResume(Activity activity) {
        super.callActivityOnResume(activity);

        // The library's own activities are never remembered, so currentActivity keeps the
        // application activity shown beneath them.
        if (!isGarberoActivity(activity)) {
            rememberCurrentActivity(activity);
        }

        // Shake detection resumes on every resumed activity, the library's own included.
        resumeShakeDetecting();
    }

    private boolean isGarberoActivity(Activity activity) {
        Class<?> cls = activity.getClass();
        // Any class whose package name contains ".garbero." counts, for example
        // com.garbero.android.ui.
        return cls.getPackage().getName().contains(".garbero.");
    }

    private void rememberCurrentActivity(Activity activity) {
        // The swap is atomic because the watchdog thread and the screenshot code may read it.
        // Listeners are told only when the instance actually changes, so resuming the same
        // activity again dispatches nothing.
        Activity previousActivity = currentActivity.getAndSet(activity);
        if (activity != previousActivity) {
            String oldName = previousActivity == null ? "<none>" : previousActivity.getLocalClassName();
            String newName = activity == null ? "<none>" : activity.getLocalClassName();
            LibLog.d(TAG, "Current activity changed from " + oldName + " to " + newName);
            dispatchOnActivityChanged(activity, previousActivity);
        }
    }

    private void resumeShakeDetecting() {
        ShakeDetector shakeDetector = (Garbero.getClient() == null ? null : Garbero.getClient().getShakeDetector());
        if (shakeDetector != null && shakeDetector.isEnabled()) {
            shakeDetector.resume();
        }
    }

    @Override
    public void callActivityOnPause(Activity activity) {
        // Detection is paused before the activity's own onPause runs.
        pauseShakeDetecting();
        super.callActivityOnPause(activity);
    }

    private void pauseShakeDetecting() {
        ShakeDetector shakeDetector = (Garbero.getClient() == null ? null : Garbero.getClient().getShakeDetector());
        if (shakeDetector != null && shakeDetector.isEnabled()) {
            shakeDetector.pause();
        }
    }

    /**
     * Held weakly, so registering does not keep a listener alive. Collected entries are pruned
     * during the next dispatch.
     */
    private List<WeakReference<OnActivityChangedListener>> activityChangedListeners = new ArrayList<WeakReference<OnActivityChangedListener>>();

    public interface OnActivityChangedListener {
        void onActivityChanged(Activity activity, Activity oldActivity);
    }

    /**
     * Registers a listener that will receive a notification when a foreground
     * activity changes within the application.
     * 
     * @param acl
     *            Listener to register.
     */
    public void addOnActivityChangedListener(OnActivityChangedListener acl) {
        if (acl == null) {
            throw new IllegalArgumentException("Listener must not be null");
        }
        // Adding the same listener twice creates two entries, and it is then notified twice.
        activityChangedListeners.add(new WeakReference<OnActivityChangedListener>(acl));
    }

    /**
     * @param acl
     *            Listener to remove.
     * @return Whether the listener was removed.
     */
    public boolean removeOnActivityChangedListener(OnActivityChangedListener acl) {
        if (acl == null) {
            throw new IllegalArgumentException("Listener must not be null");
        }
        return Common.removeFromReferencesList(activityChangedListeners, acl);
    }

    /**
     * Dispatches activity changed event.
     */
    /* package_local */
    void dispatchOnActivityChanged(Activity activity, Activity oldActivity) {
        // Runs on the thread that delivered onResume. Adding or removing listeners from a callback
        // would break this iterator.
        Iterator<WeakReference<OnActivityChangedListener>> acls = activityChangedListeners.iterator();
        while (acls.hasNext()) {
            WeakReference<OnActivityChangedListener> wacl = acls.next();
            OnActivityChangedListener acl = wacl.get();
            if (acl == null) {
                // Clean up old references
                acls.remove();
            } else {
                acl.onActivityChanged(activity, oldActivity);
            }
        }
    }

}
