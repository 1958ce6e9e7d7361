/*
 * Implemented by whatever PellerenCrashReporter hands crashes to; the call runs on the thread that
 * died.
 */
package com.pelleren.interfaces;

/**
 * Receives an uncaught exception together with the handler that was installed before pelleren's.
 */
public interface PellerenCallback {
    /**
     * exceptionHandler is never null here, since PellerenCrashReporter.init always supplies one.
     */
    void submitLogs(Thread.UncaughtExceptionHandler exceptionHandler, Thread t, Throwable e);
}
