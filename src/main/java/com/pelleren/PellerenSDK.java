/*
 * Android SDK, kept as one shared instance, that reads a secret key from the manifest meta-data,
 * registers the app with a server, installs a crash handler, and sends crash reports and user
 * feedback as JSON. Building the instance runs initsdk, which compares the manifest key with the
 * stored one. A new key goes through background registration in initConfig; a known key is adopted
 * at once and sendOfflineCrash runs. Both paths then install the crash handler, measure the screen
 * and upload any crash saved in the private file pelleren.trace. Uncaught exceptions go through
 * callback to reportLogs, which posts the crash JSON or, if that fails, saves it to the file for
 * the next launch. pellerenSecretKey, customDevId, the screen size and the reporting mode are
 * shared by every request builder.
 */
package com.pelleren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelleren.interfaces.PellerenCallback;
import com.pelleren.interfaces.PellerenListener;
import com.pelleren.utils.PellerenCrashReporter;
import com.pelleren.utils.PellerenError;
import com.pelleren.utils.PellerenId;
import com.pelleren.utils.PellerenNetworkUtils;
import com.pelleren.utils.PellerenUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PellerenSDK {

	/**
	 * Set once by the first successful getPellerenSDKInstance call and never reset in this class,
	 * so later calls return the same object whatever context they pass.
	 */
	public static PellerenSDK sInstance = null;

    /*
     * PELLEREN HEADER & PARAMS
     */
    static final String DEVICEINFO = "device_info";
    /**
     * DEVICEINFO and NETWORKINFO are the keys under which getDeviceState nests device details and
     * network status inside "device_state".
     */
    static final String NETWORKINFO = "network_state";
    static final String APP_ID_NOT_FOUND_DESC = "Pelleren id not found in manifest file";
    /**
     * Used both as the preference key for the accepted secret key and as the JSON field that
     * carries that key in every request body.
     */
    static final String PELLEREN_APP_ID = "secret_key";
    static final String PELLEREN_VERSION_CODE = "version_code";
    private Context context;
    PellerenCrashReporter exceptionHandler;
    /**
     * Stays unset until initConfig accepts a key, and goes back to "" when registration fails. The
     * crash callback and openFeedbackDialog check it before they do anything.
     */
    private String pellerenSecretKey;
    /**
     * Empty means requests carry no "devuuid" field; set from the constructor or addIndentifer.
     */
    private String customDevId = "";
    /**
     * Read only inside the background step that installs the crash handler, so a false value takes
     * effect only if it is set before that step runs.
     */
    private boolean enableCrash = true;
    /**
     * -1 in either dimension means not yet measured; initWindow fills both once and getDeviceState
     * reports whatever value is here.
     */
    private int screenWidth = -1;
    private int screenHeight = -1;
    /**
     * Overwritten by each OK click in the feedback dialog from the selected radio button; it stays
     * BUG if the dialog has no option group.
     */
    PellerenFeedbackCategory defaultfeedbackCategory = PellerenFeedbackCategory.BUG;
    /**
     * Preference key under which the generated device id is stored and later read into each "uuid"
     * field.
     */
    private String PELLEREN_DEVICE_ID = "uuid";
    /**
     * Checked by reportLogs at crash time, so changing it later still affects the next crash.
     */
    private CrashReportingMode defaultReportingMode = CrashReportingMode.DEFAULT;

    /**
     * Enum which provides how crashes can be reported by pelleren sdk.
     * Modes DEFAULT & SILENT
     * DEFAULT : whenever the app crashes, the force close dialog is displayed to the user and the crash is also reported
     * SILENT : no popup is displayed to the user, the crash is just reported
     */
    public enum CrashReportingMode {
        DEFAULT, SILENT
    }

    /**
     * Handed to PellerenCrashReporter, which passes in the handler that was active before it.
     * Without a secret key the crash goes straight to that handler and is not reported.
     */
    PellerenCallback callback = new PellerenCallback() {

        @Override
        public void submitLogs(Thread.UncaughtExceptionHandler exceptionHandler,
                               Thread t, Throwable e) {
            if (!TextUtils.isEmpty(pellerenSecretKey)) {
                reportLogs(exceptionHandler, t, e);
            } else {
                PellerenUtils.writelog("Failed to report crash, due to invalid secret key.");
                exceptionHandler.uncaughtException(t, e);
            }

        }

    };


    /**
     * Types of feedback categories.
     * BUG :Describe issues which you faced while using an app.
     * FEATURE : Provide suggestions to improve an app
     * OTHER : Other types of feedback
     */
    public enum PellerenFeedbackCategory {
        BUG, FEATURE, OTHER
    }

    /**
     * Create PellerenSDK instance to report crashes & feedback to pelleren.
     * The secret key is read from the manifest meta data key PELLEREN_ID.
     *
     * @param ctx        {@link Context}
     * @param identifier custom device identifier, may be empty
     */
    PellerenSDK(Context ctx, String identifier) {
        // With a null context the instance is still created and cached by the getters, but it
        // never configures itself.
        if (ctx != null) {
            this.context = ctx;
            if (!TextUtils.isEmpty(identifier)) {
                customDevId = identifier;
            }
            PellerenUtils.writelog("init:initializing sdk");
            // Returns quickly; registration or offline-crash upload runs on a background AsyncTask
            // started from here.
            initsdk();
        } else {
            PellerenUtils.writelog("init:invalid parameters, failed to confiure sdk");
        }

    }

    /**
     * return Pelleren SDK instance with Pelleren id in manifest file.
     *
     * @param context
     * @return PellerenSDK instance.
     */
    public static synchronized PellerenSDK getPellerenSDKInstance(Context context) {
        // Only the first call builds the instance, so the context given first is the one kept for
        // the life of the process.
        if (sInstance == null) {
            sInstance = new PellerenSDK(context, "");
        }
        return sInstance;
    }

    /**
     * return Pelleren SDK instance with Pelleren id & identifier.
     *
     * @param context
     * @param identifier
     * @return PellerenSDK instance.
     */
    public static synchronized PellerenSDK getPellerenSDKInstance(Context context, String identifier) {
        // With no instance yet and an empty identifier this returns null. Once an instance exists,
        // the identifier argument is ignored; addIndentifer changes it afterwards.
        if (sInstance == null) {
            if (!TextUtils.isEmpty(identifier)) {
                sInstance = new PellerenSDK(context, identifier);
            } else {
                PellerenUtils.writelog("Invalid identifier, failed to get instance");
            }
        }
        return sInstance;
    }

    /**
     * enable/disable pelleren crash reporter.
     *
     * @param enable/disable crash reporting
     */
    public void enableCrashReporting(boolean enable) {
        this.enableCrash = enable;
    }

    private void enableCrashReporting() {
        if (enableCrash) {
            PellerenUtils.writelog("init:configuring crash reporting");
            // Each call builds and initialises a fresh reporter with the shared context and
            // callback.
            exceptionHandler = new PellerenCrashReporter();
            exceptionHandler.init(context, callback);
        }
    }

    private void initDeviceId() {
        // A stored id is reused across launches. Otherwise one is generated and saved; an empty
        // result is not saved, so the next call tries again.
        String deviceId = PellerenUtils.readPreference(context, PELLEREN_DEVICE_ID);
        if (TextUtils.isEmpty(deviceId)) {
            PellerenId zId = new PellerenId(context);
            if (zId != null) {
                String id = zId.get();
                if (!TextUtils.isEmpty(id)) {
                    PellerenUtils.writePreference(context, PELLEREN_DEVICE_ID, id);
                }
            }
        }
    }

    /*
     * Initialize configuration for pelleren sdk
     */
    private void initsdk() {
        if (context != null) {
            // A missing or empty PELLEREN_ID leaves the SDK unconfigured: no registration, no
            // crash handler and no offline upload.
            String newSecretKey = getPellerenID(context);
            if (!TextUtils.isEmpty(newSecretKey)) {
                String currentSecretKey = PellerenUtils.readPreference(context,
                        PELLEREN_APP_ID);
                boolean new_install = false;
                // No stored key means the app has never registered, which is sent to the server as
                // "new_install".
                if (TextUtils.isEmpty(currentSecretKey)) {
                    new_install = true;
                }
                PellerenUtils.writelog("init:configuring SDK");
                // The comparison ignores case, so a stored "abc" and a manifest "ABC" count as the
                // same key and skip registration.
                if (currentSecretKey.equalsIgnoreCase(newSecretKey)) {
                    initConfig(false, new_install, currentSecretKey);
                } else {
                    // The old key is cleared before registration. If registration then fails, the
                    // next launch finds no stored key, reports new_install again and retries.
                    PellerenUtils.clearPreference(context, PELLEREN_APP_ID);
                    initConfig(true, new_install, newSecretKey);
                }
            }

        } else {
            PellerenUtils
                    .writelog("init:invalid parameters, failed to confiure sdk");
        }
    }

    /**
     * Returns null when the PELLEREN_ID meta-data entry is missing or the package lookup fails.
     */
    private String getPellerenID(Context context) {
        String secret_key = null;
        if (context != null) {
            Context ctx = context;
            try {
                // GET_META_DATA is needed, or ApplicationInfo.metaData is not filled in and the
                // key lookup finds nothing.
                ApplicationInfo ai = ctx.getPackageManager()
                        .getApplicationInfo(ctx.getPackageName(),
                                PackageManager.GET_META_DATA);
                Bundle aBundle = ai.metaData;
                if (aBundle != null) {
                    secret_key = aBundle.getString("PELLEREN_ID");
                }
                if (TextUtils.isEmpty(secret_key)) {

                    PellerenUtils
                            .writelog("init:pelleren id not found, failed to confiure pelleren sdk");
                }
            } catch (PackageManager.NameNotFoundException e) {
                PellerenUtils
                        .writelog("init:please add pelleren id in your manifest file");
            }
        }
        return secret_key;
    }

    /**
     * Runs the steps that follow successful registration, minus the server call, on a background
     * thread because submitCrashes does network I/O.
     */
    private synchronized void sendOfflineCrash() {
        if (context != null) {
            new AsyncTask<String, Void, String>() {

                @Override
                protected String doInBackground(String... params) {
                    enableCrashReporting();
                    initDeviceId();
                    initWindow();
                    return submitCrashes();
                }

            }.execute();
        } else {
            PellerenUtils.writelog("crashreport:please check network connection");
        }
    }

    /**
     * Returns "" in every path. The trace file is deleted only when the server call gives back a
     * non-null JSON result. On PellerenError the file is kept, so the upload is retried on the
     * next launch.
     */
    protected String submitCrashes() {
        try {
            String oldStackTrace = checkOfflineCrash(this.context);
            if (!TextUtils.isEmpty(oldStackTrace)) {
                clearCrashReports(PellerenNetworkUtils.submitLogs(oldStackTrace));
                PellerenUtils.writelog("crashreport:offline crash report submitted successfully");
            }
        } catch (PellerenError e) {
            PellerenUtils.writelog("crashreport:" + e.getMessage());
        }
        return "";
    }

    /**
     * A null result keeps pelleren.trace on disk for a later attempt.
     */
    private void clearCrashReports(JSONObject result) {
        if (result != null) {
            if (context != null) {
                context.deleteFile("pelleren.trace");
            }
        }
    }

    // Registers the app with the server in the background when the secret key has changed.
    private synchronized void initConfig(boolean init, boolean new_install, String secret_key) {
        if (context != null) {
            if (init) {
                new AsyncTask<String, Void, String>() {

                    @Override
                    protected String doInBackground(String... params) {
                        String result = "";
                        try {
                            initDeviceId();
                            // The device id must exist before building the body, because "uuid" is
                            // read from preferences a few steps below.
                            JSONObject object = getDevicePostData("init");

                            // This overwrite is required because getDevicePostData copies
                            // pellerenSecretKey, which at this point still holds the old or empty
                            // key rather than the new one.
                            object.put(PELLEREN_APP_ID, secret_key);
                            object.put("new_install", new_install);

                            JSONObject initObject = new JSONObject();

                            JSONObject device_state = getDeviceState();
                            initObject.put("device_state", device_state);
                            initObject.put("locale", Locale.getDefault());
                            initObject.put("uuid",
                                    PellerenUtils.readPreference(context, PELLEREN_DEVICE_ID));
                            if (!TextUtils.isEmpty(customDevId)) {
                                initObject.put("devuuid", customDevId);
                            }
                            object.put("init", initObject);
                            // Throws PellerenError when the server call fails. Control then skips
                            // the key save, the crash-handler install and the crash upload, and
                            // jumps to the catch.
                            PellerenNetworkUtils.initConfig(object.toString());
                            // The key is set and stored only after the server accepts it, so crash
                            // reporting and the feedback dialog stay disabled until this point.
                            pellerenSecretKey = secret_key;
                            PellerenUtils.writePreference(context,
                                    PELLEREN_APP_ID, pellerenSecretKey);
                            PellerenUtils.writelog("init:confiured sdk successfully");
                            // Crash reporting is installed only after a successful registration,
                            // on this background thread. The screen size is filled in before any
                            // stored crash is submitted.
                            enableCrashReporting();
                            initWindow();
                            result = submitCrashes();
                        } catch (PellerenError e) {
                            // Failure clears the in-memory key and stores "init" as false; the
                            // stored secret key was already cleared by initsdk.
                            pellerenSecretKey = "";
                            PellerenUtils.writePreference(context, "init",
                                    false);
                            PellerenUtils.writelog("init:failed to configure sdk " + e.getMessage());
                        } catch (JSONException e) {
                            pellerenSecretKey = "";
                            PellerenUtils.writePreference(context, "init",
                                    false);
                            PellerenUtils.writelog("init:" + e.getMessage());
                        }
                        return result;
                    }

                }.execute();
            } else {

                // A known key is adopted without asking the server, then any saved crash is
                // uploaded in the background.
                pellerenSecretKey = secret_key;
                PellerenUtils.writelog("init:confiured sdk successfully");
                sendOfflineCrash();
            }

        }

    }

    private void initWindow() {
        // Measures only while a dimension is still -1, so later calls cost nothing. It runs on
        // background threads from both init paths.
        if (screenWidth == -1 || screenHeight == -1) {
            WindowManager wm = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            Display d = wm.getDefaultDisplay();
            if (d != null) {
                screenWidth = d.getWidth();
                screenHeight = d.getHeight();
            }
        }
    }

    // Get common post data.
    private JSONObject getDevicePostData(String requestType)
            throws JSONException {
        // Fields shared by init, crash and feedback requests. "date" is milliseconds since the
        // epoch, and the key is whatever pellerenSecretKey holds at call time.
        JSONObject object = new JSONObject();
        object.put("app_version", PellerenUtils.getAppVersion(context));
        object.put("app_version_code", PellerenUtils.getAppVersionCode(context));
        object.put("request_type", requestType);
        object.put("date", System.currentTimeMillis());
        object.put(PELLEREN_APP_ID, pellerenSecretKey);
        return object;
    }

    /*
     * Reports the crash in the background, storing it offline on failure, then
     * either passes it to the original handler or kills the process.
     */
    synchronized void reportLogs(final Thread.UncaughtExceptionHandler ehandler,
                                 final Thread t, final Throwable e) {
        // Sending happens on an AsyncTask thread; the original handler or the process kill is
        // invoked from that thread once the send finishes or fails.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {

                // These defaults are sent when the throwable has no stack frames; otherwise the
                // top frame, where the throw happened, supplies the location.
                String className = "unknown";
                String fileName = "unknown";
                String methodName = "unknown";
                int lineNo = 0;
                if (e != null) {
                    StackTraceElement[] elements = e.getStackTrace();
                    if (elements != null && elements.length > 0) {
                        StackTraceElement element = elements[0];
                        if (element != null) {
                            className = element.getClassName();
                            fileName = element.getFileName();
                            lineNo = element.getLineNumber();
                            methodName = element.getMethodName();
                        }
                    }
                }

                Writer result = null;
                PrintWriter printWriter;
                // printStackTrace into a StringWriter gives the full multi-line trace, including
                // causes, as one string.
                printWriter = new PrintWriter((result = new StringWriter()));
                e.printStackTrace(printWriter);
                String stacktrace = result.toString();
                // The raw text is kept separately because stacktrace is replaced by the JSON body
                // just below and SILENT mode logs the raw form.
                final String consoleStacktrace = stacktrace;
                printWriter.close();
                try {
                    PellerenUtils.writelog("crashreport:found new problem");
                    stacktrace = getCrashReportJSON(stacktrace, fileName,
                            className, methodName, lineNo);
                    // If building the JSON throws, stacktrace still holds the raw trace text, and
                    // that raw text is what the catch saves offline rather than a JSON body.
                    PellerenNetworkUtils.submitLogs(stacktrace);
                    PellerenUtils.writelog("crashreport:crash report submitted successfully");
                } catch (PellerenError e1) {
                    writeToOfflineCrash(stacktrace);
                    PellerenUtils.writelog("crashreport:" + e1.getMessage());
                } catch (JSONException e1) {
                    writeToOfflineCrash(stacktrace);
                    PellerenUtils.writelog("crashreport:" + e1.getMessage());
                }
                // DEFAULT hands the crash to the previous handler, giving the platform's usual
                // crash behaviour. SILENT logs the trace and ends the process itself, first with
                // killProcess and then with System.exit(10).
                if (PellerenSDK.this.defaultReportingMode == CrashReportingMode.DEFAULT) {
                    ehandler.uncaughtException(t, e);
                } else {
                    PellerenUtils.writelog("Error occured : " + consoleStacktrace);
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(10);
                }

                return true;
            }

        }.execute();
    }

    /**
     * Empty crash text or a null context stores nothing. Text equal to what is already stored,
     * ignoring case, is skipped; otherwise the new text plus a line separator is written.
     */
    synchronized void writeToOfflineCrash(String newCrash) {
        if (context != null && !TextUtils.isEmpty(newCrash)) {
            try {
                StringBuilder builder = new StringBuilder();
                String oldCrash = checkOfflineCrash(context);
                PellerenUtils.writelog("crashreport:analysing new problem");
                if (TextUtils.isEmpty(oldCrash)) {
                    // this is new problem
                } else {
                    if (oldCrash.equalsIgnoreCase(newCrash)) {
                        PellerenUtils
                                .writelog("crashreport:analysed as old problem");
                        return;
                    } else {
                        String separator = System.getProperty("line.separator");
                        builder.append(newCrash + separator);
                        newCrash = builder.toString();
                        PellerenUtils
                                .writelog("crashreport:analysed as new problem");
                    }
                }
                // MODE_PRIVATE opens the file for overwrite, so the file holds only the latest
                // saved crash, not a list.
                FileOutputStream trace = context.openFileOutput(
                        "pelleren.trace",
                        Context.MODE_PRIVATE);
                trace.write(newCrash.getBytes());
                trace.close();
            } catch (IOException e) {
                PellerenUtils.writelog("crashreport:failed to save new problem");
            }
        } else {
            PellerenUtils.writelog("crashreport:failed to analyse new problem");
        }
    }

    /**
     * Returns "" when there is no context, no file or a read error. Each line read is followed by
     * the platform line separator, so non-empty content ends with one.
     */
    public static String checkOfflineCrash(Context context) {
        BufferedReader bufferedReader;
        StringBuffer sb = new StringBuffer();
        if (context != null) {
            try {
                String lineSep = System.getProperty("line.separator");
                bufferedReader = new BufferedReader(new InputStreamReader(
                        context.openFileInput("pelleren.trace")));
                String nextLine;
                while ((nextLine = bufferedReader.readLine()) != null) {
                    sb.append(nextLine);
                    sb.append(lineSep);
                }
            } catch (FileNotFoundException e) {
                PellerenUtils.writelog("crashreport:not found any crash");
            } catch (IOException e) {
                // N/A
            }
        }
        return sb.toString();
    }

    /*
     * Get Crash report json data
     */
    private String getCrashReportJSON(String stacktrace, String fileName,
                                      String className, String methodName, int lineNo)
            throws JSONException, PellerenError {
        // The body has the common fields at top level and a nested "crash" object with the trace,
        // top-frame location, device state, uuid and optional devuuid.
        JSONObject values = getDevicePostData("crash");
        JSONObject crashData = new JSONObject();
        crashData.put("full_exception", stacktrace);
        crashData.put("file", fileName);
        crashData.put("class", className);
        crashData.put("method", methodName);
        // The line number is sent as a string, so 42 becomes "42"; 0 is sent when no frame was
        // found.
        crashData.put("lineno", Integer.toString(lineNo));
        JSONObject deviceState = getDeviceState();
        crashData.put("device_state", deviceState);
        crashData.put("uuid", PellerenUtils.readPreference(context, PELLEREN_DEVICE_ID));
        values.put("crash", crashData);

        if (!TextUtils.isEmpty(customDevId)) {
            // Added after crashData was put into values; org.json keeps the reference, so devuuid
            // still appears when values is serialised below.
            crashData.put("devuuid", customDevId);
        }
        return values.toString();
    }


    /**
     * It opens Pelleren default feedback dialog.
     *
     * @param activity       {@link Activity}
     * @param actionListener {@link PellerenListener}
     */

    @SuppressWarnings("unused")
    public void openFeedbackDialog(final Activity activity,
                                   final PellerenListener actionListener) {
        // Requires a configured key, which means registration succeeded or a stored key was
        // adopted; before that, only a log line is written.
        if (activity != null && actionListener != null && !TextUtils.isEmpty(pellerenSecretKey)) {
            View v = new PellerenView(activity);
            if (v != null) {
                AlertDialog.Builder screenDialog = new AlertDialog.Builder(activity);
                screenDialog.setTitle("Submit Feedback");
                // Every child view is looked up by tag on PellerenView, and each lookup may return
                // null, hence the checks before use.
                ImageView appIcon = (ImageView) v.findViewWithTag("pellerenIcon");
                final TextView appName = (TextView) v
                        .findViewWithTag("pellerenHeadline");
                final TextView appVersion = (TextView) v
                        .findViewWithTag("pellerenDescription");
                final EditText appFeedback = (EditText) v.findViewWithTag("pellerenFeedback");
                final RadioGroup pellerenOptionGroup = (RadioGroup) v.findViewWithTag("pellerenOptionsGroup");
                final CheckBox includeSystemDetails = (CheckBox) v.findViewWithTag("pellerenSystemcheckbox");
                final EditText emailEditText = (EditText) v.findViewWithTag("pellerenFeedbackEmail");

                if (appName != null) {
                    appName.setText(PellerenUtils.getAppName(activity));
                }

                if (appVersion != null) {
                    appVersion.setText("version - " + PellerenUtils.getAppVersion(activity));
                }

                if (appIcon != null) {
                    Drawable appIconDrawable = PellerenUtils.getAppIcon(activity);
                    if (appIcon != null) {
                        appIcon.setImageDrawable(appIconDrawable);
                    }
                }
                screenDialog.setView(v);
                screenDialog.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                if (pellerenOptionGroup != null) {
                                    // Radio ids 10 and 11 map to BUG and FEATURE; no selection
                                    // (-1) or any other id maps to OTHER.
                                    int checkedId = pellerenOptionGroup.getCheckedRadioButtonId();
                                    if (checkedId == -1) {
                                        defaultfeedbackCategory = PellerenFeedbackCategory.OTHER;
                                    } else if (checkedId == 10) {
                                        defaultfeedbackCategory = PellerenFeedbackCategory.BUG;
                                    } else if (checkedId == 11) {
                                        defaultfeedbackCategory = PellerenFeedbackCategory.FEATURE;
                                    } else {
                                        defaultfeedbackCategory = PellerenFeedbackCategory.OTHER;
                                    }
                                }
                                String feedback = appFeedback.getText()
                                        .toString();
                                String email = emailEditText.getText().toString();
                                if (TextUtils.isEmpty(email)) {
                                    email = "";
                                }
                                boolean systemLogs = false;
                                if (includeSystemDetails != null && includeSystemDetails.isChecked()) {
                                    systemLogs = true;
                                }
                                // Empty feedback is never sent; the listener gets an error at once
                                // from the click handler on the UI thread.
                                if (!TextUtils.isEmpty(feedback)) {
                                    PellerenUtils.writelog("feedback:submitting feedback");
                                    showToastMessage(activity, "Please wait, submitting feedback.");
                                    submitFeedback(activity,
                                            actionListener, email, feedback, defaultfeedbackCategory, systemLogs);
                                } else {
                                    showToastMessage(activity, "Please enter valid feedback.");
                                    actionListener.onPellerenError(new PellerenError(
                                            "Please enter valid feedback."));
                                }
                            }

                        });

                screenDialog.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface arg0, int arg1) {
                            }

                        });

                screenDialog.show();
            }
        } else {
            PellerenUtils.writelog("feedback:failed to open feedback dialog , sdk not configured properly");
        }
    }

    /**
     * You can make feedback api call with help of this call.
     *
     * @param actionListener
     * @param email
     * @param message
     * @param feedbackCategory
     */
    public void submitFeedback(PellerenListener actionListener, String email, String message, PellerenFeedbackCategory feedbackCategory,
                               boolean includeSystemDetails) {
        // Passes a null activity, so showToastMessage shows no toasts, but the listener is still
        // notified of the outcome.
        submitFeedback(null, actionListener, email, message, feedbackCategory, includeSystemDetails);
    }

    private void submitFeedback(final Activity activity, final PellerenListener actionListener, final String email,
                                final String message, final PellerenFeedbackCategory feedbackCategory, final boolean includeSystemDetails) {
        // Without a listener nothing is sent, since the result could not be reported to anyone.
        if (context != null && actionListener != null) {
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    boolean returnValue = false;
                    try {
                        // Returning false for an empty message lets onPostExecute tell it apart
                        // from a send failure and report INVALID_INPUT_DESC.
                        if (TextUtils.isEmpty(message)) {
                            return false;
                        }
                        JSONObject object = PellerenSDK.this.getDevicePostData("feedback");
                        JSONObject feedbackObject = new JSONObject();

                        feedbackObject.put("text", message);
                        if (TextUtils.isEmpty(email)) {
                            // "unknown" is sent instead of an empty email so the field is never
                            // blank.
                            feedbackObject.put("email", "unknown");
                        } else {
                            feedbackObject.put("email", email);
                        }

                        feedbackObject.put("uuid", PellerenUtils
                                .readPreference(context, PELLEREN_DEVICE_ID));
                        // Maps the enum to the wire tag; OTHER and null both fall through to
                        // "other".
                        String category = "other";
                        if (PellerenFeedbackCategory.BUG == feedbackCategory) {
                            category = "bug";
                        } else if (PellerenFeedbackCategory.FEATURE == feedbackCategory) {
                            category = "feature";
                        }

                        feedbackObject.put("tag", category);

                        // Device and network details are attached only when the user opts in.
                        if (includeSystemDetails) {
                            JSONObject device_state = getDeviceState();
                            feedbackObject.put("device_state", device_state);
                        }

                        if (!TextUtils.isEmpty(customDevId)) {
                            feedbackObject.put("devuuid", customDevId);
                        }

                        object.put("feedback", feedbackObject);
                        PellerenNetworkUtils.submitFeedback(object.toString());
                        returnValue = true;
                    } catch (JSONException e) {
                        PellerenUtils.writelog("feedback-JSONException");
                    } catch (PellerenError e) {
                        PellerenUtils.writelog("feedback:" + e.getMessage());
                    }
                    return returnValue;
                }

                // Runs on the UI thread. A JSON error and a network error both end here as false
                // with a non-empty message, so both are reported as NETWORK_ERROR.
                protected void onPostExecute(Boolean result) {
                    if (result) {
                        PellerenUtils.writelog("Feedback submitted successfully");
                        showToastMessage(activity, "Feedback submitted successfully");
                        actionListener.onPellerenActionCompleted();
                    } else if (TextUtils.isEmpty(message)) {
                        showToastMessage(activity, "Please enter valid feedback");
                        actionListener.onPellerenError(new PellerenError(INVALID_INPUT_DESC));
                    } else {
                        showToastMessage(activity, "Error occured, please check network connection");
                        actionListener.onPellerenError(new PellerenError(NETWORK_ERROR));
                    }
                    super.onPostExecute(result);

                }

                protected void onPreExecute() {
                    super.onPreExecute();
                }

            }.execute();
        } else {
            PellerenUtils.writelog("feedback:SDK not configured properly");
        }
    }

    static final String INVALID_INPUT_DESC = "Missing required filed";
    static final String NETWORK_ERROR = "please check network connection";

    /**
     * Posts to the UI thread because callers include background tasks; a null activity or empty
     * message shows nothing.
     */
    private void showToastMessage(final Activity activity, final String message) {
        if (activity != null && !TextUtils.isEmpty(message)) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }

            });
        }
    }


    /**
     * Screen size comes from the cached fields, so it is -1 by -1 if a request is built before
     * initWindow runs. Network info is omitted when haveInternet returns null.
     */
    private JSONObject getDeviceState() throws JSONException {
        JSONObject device_state = new JSONObject();
        device_state.put(DEVICEINFO,
                PellerenUtils.getDeviceInfo(screenWidth, screenHeight));
        JSONObject network = PellerenUtils.haveInternet(context);
        if (network != null) {
            device_state.put(NETWORKINFO, network);
        }
        return device_state;
    }


    /**
     * Support multiple indentifiers like (workspderid,userid,emailid) for crash,feedbacks.
     *
     * @param identifier
     */
    public void addIndentifer(String identifier) {
        // Replaces any earlier identifier for every later request; an empty value leaves the
        // current one in place.
        if (!TextUtils.isEmpty(identifier)) {
            customDevId = identifier;
        } else {
            PellerenUtils.writelog("Invalid identifier");
        }
    }


    /**
     * Default : whenever the app crashes, the force close dialog is displayed to the user and the crash is reported.
     * SILENT : Setting the mode silent will not display any popup to user but the crash is still reported.
     * Applications may want to save the contents on crash.
     *
     * @param defaultReportingMode
     */
    public void setCrashReportingMode(CrashReportingMode defaultReportingMode) {
        // Null is ignored, so the mode stays at its previous value, DEFAULT unless set before.
        if (defaultReportingMode != null) {
            this.defaultReportingMode = defaultReportingMode;
        }
    }

}
