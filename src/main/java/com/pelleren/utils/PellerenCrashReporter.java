/*
 * init saves the current default handler, or a process-ending stand-by, before installing this
 * one. Each crash then goes to the callback, which chooses whether to pass it on.
 */
package com.pelleren.utils;

import android.content.Context;

import com.pelleren.interfaces.PellerenCallback;

/**
 * Installs itself as the default uncaught exception handler and hands every crash, with the handler it replaced,
 * to the callback. Without an earlier handler, the one handed on ends the process.
 */
public class PellerenCrashReporter implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler previousHandler;
    private PellerenCallback callback;

    public void init(Context context, PellerenCallback callback) {
        this.callback = callback;
        // Read before this object is installed; otherwise the saved handler would be this
        // reporter.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (previousHandler == null) {
            // With no earlier handler, the one handed on kills the process itself and then exits
            // the VM.
            previousHandler = new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread t, Throwable e) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(10);
                }
            };
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public void uncaughtException(Thread t, Throwable e) {
        // The callback must have been set by init; a crash before init would fail here.
        callback.submitLogs(previousHandler, t, e);
    }
}
