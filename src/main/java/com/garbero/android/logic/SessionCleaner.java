/*
 * Deletes session directories on a background thread. The constructor starts a dedicated worker
 * thread that runs run(), and clean() puts files/garbero_sessions/<sessionKey> paths on a queue.
 * The worker polls that queue with a timeout, so it rechecks the running flag at least every ten
 * seconds. For each directory it deletes the files first, unless one of them looks like a stored
 * message buffer, and then tries to remove the directory. scheduleEnd only clears the flag, while
 * end also blocks until the worker has exited.
 */
package com.garbero.android.logic;

import com.garbero.android.util.LibLog;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class SessionCleaner implements Runnable {
    private static final String TAG = SessionCleaner.class.getSimpleName();
    /**
     * Bounds how long the worker blocks on an empty queue, so a cleared running flag is noticed
     * within about ten seconds.
     */
    private static final int GARBAGE_POLL_TIMEOUT = 10; // (seconds)

    private final Client client;
    private final BlockingQueue<File> directories = new LinkedBlockingQueue<File>();
    private final Thread thread;
    /**
     * Volatile so the write made by scheduleEnd on a caller's thread is seen by the worker's loop
     * condition.
     */
    private volatile boolean running = false;

    public SessionCleaner(final Client client) {
        if (client == null) {
            throw new IllegalArgumentException("Client must not be null");
        }
        this.client = client;
        // Set before the thread starts so the worker's first loop check passes.
        this.running = true;
        this.thread = new Thread(this);
        this.thread.setPriority(Thread.NORM_PRIORITY - 1);
        this.thread.setName("GarberoSessionCleaner");
        this.thread.start();
    }

    public Client getClient() {
        return this.client;
    }

    public boolean isRunning() {
        return this.running;
    }

    public void scheduleEnd() {
        this.running = false;
    }

    /**
     * Only queues files/garbero_sessions/<sessionKey>; existence is not checked. The queue has no
     * capacity bound, so offer normally returns true.
     */
    public boolean clean(final String sessionKey) {
        if (!(sessionKey != null && sessionKey.length() > 0)) {
            throw new IllegalArgumentException("Session key must not be null or empty");
        }
        // The path is resolved from the client's context when the key is queued, not when it is
        // deleted.
        final File sessionsDir = new File(this.client.getContext().getFilesDir(), "garbero_sessions");
        final File dir = new File(sessionsDir, sessionKey);
        LibLog.v(TAG, "Enqueuing " + sessionKey + " for deletion");
        return this.directories.offer(dir);
    }

    public void run() {
        // The loop ends only when running is false; directories still queued at that point are not
        // processed.
        while (this.running) {
            File dir = pollNextSessionDirectory();
            if (dir != null) {
                cleanSession(dir);
            }
        }
    }

    private File pollNextSessionDirectory() {
        File dir = null;
        try {
            // Returns null when the timeout elapses with nothing queued.
            dir = this.directories.poll(GARBAGE_POLL_TIMEOUT, TimeUnit.SECONDS);
        } catch (final InterruptedException e) {
            // interrupted while waiting; treated as an empty poll
        }
        return dir;
    }

    private void cleanSession(final File dir) {
        LibLog.v(TAG, "Attempting to clean session " + dir.getName());
        deleteSessionFiles(dir);
        deleteSessionDirectory(dir);
    }

    private void deleteSessionFiles(final File dir) {
        // list() returns null when the path is not a readable directory, for example when it was
        // already removed; no files are deleted then, and the directory delete that follows just
        // logs its failure.
        final String[] files = dir.list();
        if (files != null) {
            // A single buffer-like name keeps every file: for {"has_crash", "bufferentry3"},
            // nothing is deleted, so the directory delete that follows fails.
            if (areMessagesPacketsAmong(files)) {
                LibLog.w(TAG, "Attempted to clean up non-empty session directory " + dir.getAbsolutePath());
            } else {
                for (final String file : files) {
                    if (!new File(dir, file).delete()) {
                        LibLog.w(TAG, "Could not delete file " + file + " inside " + dir.getAbsolutePath());
                    }
                }
            }
        }
    }

    private boolean areMessagesPacketsAmong(final String[] files) {
        boolean foundPackets = false;
        for (final String file : files) {
            // Matches by prefix only, so "bufferentry_0" counts as a packet file and "has_crash"
            // does not.
            if ((file.startsWith("constrainedbuffer") || file.startsWith("bufferentry"))
                    && !file.equals("has_crash")) {
                foundPackets = true;
                break;
            }
        }
        return foundPackets;
    }

    private void deleteSessionDirectory(final File dir) {
        // File.delete removes a directory only when it is empty, so this fails whenever a file was
        // kept or could not be deleted.
        if (dir.delete()) {
            LibLog.d(TAG, dir.getAbsolutePath() + " removed by cleaner");
        } else {
            LibLog.w(TAG, dir.getAbsolutePath() + " could not be removed by cleaner");
        }
    }

    public void end() {
        scheduleEnd();
        LibLog.v(TAG, "Joining Cleaner worker thread...");
        // Interrupts of the calling thread are swallowed and the join is retried, so end returns
        // only after the worker has exited.
        while (true) {
            try {
                this.thread.join();
                LibLog.d(TAG, "Cleaner finished");
                break;
            } catch (final InterruptedException e) {
            }
        }
    }
}
