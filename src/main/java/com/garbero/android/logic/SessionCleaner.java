package com.garbero.android.logic;

import com.garbero.android.util.LibLog;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * Module responsible for deleting session directories
 * that contain no communication (messages or packets)
 * from the device.
 * </p>
 * 
 */
public final class SessionCleaner implements Runnable {
    private static final String TAG = SessionCleaner.class.getSimpleName();

    // cleaner will poll queue every n seconds for garbage directories
    private static final int GARBAGE_POLL_TIMEOUT = 10;

    private final Thread thread;
    private final BlockingQueue<File> directories = new LinkedBlockingQueue<File>();

    private volatile boolean running = false;

    private final Client client;

    /**
     * <p>
     * Constructs a new Cleaner object for a given client.
     * </p>
     * 
     * @param client
     *            The client object that this Cleaner will be servicing.
     */
    public SessionCleaner(final Client client) {
        if (client == null) {
            throw new IllegalArgumentException("Client must not be null");
        }

        this.client = client;
        // running is set before the thread starts; otherwise run() could see false and return at
        // once.
        running = true;
        thread = new Thread(this);
        // One step below normal priority, so directory cleanup yields to the app's own threads.
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        thread.setName("GarberoSessionCleaner");
        thread.start();
    }

    /**
     * <p>
     * Obtains the {@link Client} that the receiver services.
     * </p>
     * 
     * @return The Client that the receiver services.
     */
    public Client getClient() {
        return client;
    }

    /**
     * <p>
     * Determines whether the receiver is in working state.
     * </p>
     * 
     * <p>
     * When the Cleaner is about to be discarded,
     * the {@link #scheduleEnd()} method is called.
     * It signals the Cleaner that all of its tasks must
     * be finished. The current state can be obtained
     * using this method.
     * </p>
     * 
     * @return <b>true</b> when the receiver is still working,
     *         <b>false</b> otherwise.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * <p>
     * Requests the receiver to finish working, irrespective
     * of whether it has done its job.
     * </p>
     * 
     * <p>
     * The request will be effective at the beginning of the next
     * cleaning cycle. Currently running cycle will work on
     * assumption that it has work to do.
     * </p>
     */
    public void scheduleEnd() {
        // running is volatile, so the worker sees this write on its next loop check without
        // further locking.
        running = false;
    }

    /**
     * <p>
     * Schedules a session identified by a <tt>sessionKey</tt>
     * for cleaning.
     * </p>
     * 
     * <p>
     * This method can be called when it is deemed that a session
     * might have not been deleted properly.
     * </p>
     * 
     * @param sessionKey
     *            Non-empty and non-<tt>null</tt> session key
     *            associated with a session that might need to be deleted.
     *            
     * @return <tt>true</tt> if cleaning schedule has succeeded, <tt>false</tt>
     *         otherwise.
     */
    public boolean clean(final String sessionKey) {
        // A null or empty key is rejected; an empty key would resolve to the sessions root
        // directory itself.
        if (sessionKey == null || sessionKey.length() == 0) {
            throw new IllegalArgumentException("Session key must not be null or empty");
        }

        File sessionsDir = new File(client.getContext().getFilesDir(), "garbero_sessions");
        File dir = new File(sessionsDir, sessionKey);
        LibLog.v(TAG, "Enqueuing " + sessionKey + " for deletion");

        // The queue is an unbounded LinkedBlockingQueue, so offer never fails for capacity. The
        // same key queued twice is processed twice; the second pass finds no directory and only
        // logs warnings.
        return directories.offer(dir);
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        // The loop re-checks running only between polls, so a stop request takes effect after the
        // current poll times out (up to 10 seconds) or the current directory has been handled.
        while (running) {
            File dir = pollNextSessionDirectory();

            if (dir != null) {
                cleanSession(dir);
            }
        }
    }

    /**
     * <p>
     * Attempts to retrieve a {@link File} object representing
     * a directory that needs cleaning from the queue.
     * </p>
     * 
     * @return An instance of {@link File} representing
     *         session directory that needs cleaning or <b>null</b>
     *         if the queue is empty.
     */
    private File pollNextSessionDirectory() {
        File file = null;

        try {
            // Blocks for up to GARBAGE_POLL_TIMEOUT seconds. An interrupt is swallowed and yields
            // null, so run() treats it as an empty poll and re-checks running.
            file = directories.poll(GARBAGE_POLL_TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException ex) { }

        return file;
    }

    /**
     * <p>
     * Performs the session directory cleaning job.
     * </p>
     * 
     * <p>
     * This method will remove the provided session cache
     * directory only if it doesn't contain any data packets
     * or messages still pending to be sent to the server.
     * </p>
     * 
     * @param directory
     *            An instance of {@link File} pointing to the session
     *            directory that must be removed (assuming it contains
     *            no relevant data).
     *            
     * @see #clean(String)
     */
    private void cleanSession(final File directory) {
        LibLog.v(TAG, "Attempting to clean session " + directory.getName());

        // Files go first because File.delete() fails on a non-empty directory. If message packets
        // are kept, the directory delete below fails and only logs a warning, so the packets stay
        // on disk.
        deleteSessionFiles(directory);
        deleteSessionDirectory(directory);
    }

    /**
     * <p>
     * Deletes all files in the provided directory,
     * assuming it doesn't contain session logs.
     * </p>
     * 
     * @param directory
     *            Directory to be cleaned.
     */
    private void deleteSessionFiles(final File directory) {
        // list() returns null when the path is missing or is not a directory, for example one
        // already removed by an earlier request. In that case nothing is deleted here.
        String[] files = directory.list();

        if (files != null) {
            if (areMessagesPacketsAmong(files)) {
                LibLog.w(TAG, "Attempted to clean up non-empty session directory " +
                             directory.getAbsolutePath());
            } else {
                // messages not found, safe to clean up
                for (String file : files) {
                    // A subdirectory that still has contents cannot be deleted this way; the
                    // failure is only logged.
                    if (!new File(directory, file).delete()) {
                        LibLog.w(TAG, "Could not delete file " + file +
                                      " inside " + directory.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * <p>
     * Checks whether a list of file names obtained from a certain
     * session directory contains message packets - which we wouldn't
     * like to delete unless we are sure they have been successfully
     * sent to the server.
     * </p>
     * 
     * @param files
     *            An array of file names to be investigated.
     *            
     * @return <tt>true</tt> if the provided array of file names
     *         contains the messages file list, <tt>false</tt>
     *         otherwise.
     */
    private boolean areMessagesPacketsAmong(final String[] files) {
        for (String file : files) {
            // Any name starting with "messages" blocks deletion of the whole directory.
            if (file.startsWith("messages") &&
                !file.equals("has_crash")) {
                return true;
            }
        }

        return false;
    }

    /**
     * <p>
     * Deletes a session cache directory, assuming that it
     * has been emptied already.
     * </p>
     * 
     * @param directory
     *            An instance of a {@link File} object pointing
     *            to the directory that should be deleted.
     *            
     * @see #deleteSessionFiles(File)
     */
    private void deleteSessionDirectory(final File directory) {
        if (directory.delete()) {
            LibLog.d(TAG, directory.getAbsolutePath() + " removed by cleaner");
        } else {
            LibLog.w(TAG, directory.getAbsolutePath() + " could not be removed by cleaner");
        }
    }

    /**
     * <p>
     * Finishes the receiver, waiting for the cleaning thread
     * to finish its job.
     * </p>
     *
     */
    public void end() {
        scheduleEnd();

        LibLog.v(TAG, "Joining Cleaner worker thread...");
        // Interrupts are ignored and the join is retried, so end() returns only after the worker
        // has exited. That can take up to one poll timeout plus one cleaning pass.
        for (;;) {
            try {
                this.thread.join();
                break;
            }
            catch (InterruptedException e) { }
        }

        LibLog.d(TAG, "Cleaner finished");
    }
}
