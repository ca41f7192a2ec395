/*
 * Holds one process-wide pair of executors, built on first use under a lock. Every disk task goes
 * to a single background thread, so those tasks run one at a time in the order they were
 * submitted. Main-thread tasks are posted to a Handler on the main looper.
 */
package edu.duke.alumni.dukealumni;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Shared executors: disk work (Room) on one background thread, UI work posted to the main looper.
 */
public class AppExecutors {
    private static final Object LOCK = new Object();
    private static AppExecutors sInstance;
    private final Executor diskIO;
    private final Executor mainThread;

    private AppExecutors(Executor diskIO, Executor mainThread) {
        this.diskIO = diskIO;
        this.mainThread = mainThread;
    }

    public static AppExecutors getInstance() {
        if (sInstance == null) {
            synchronized (LOCK) {
                if (sInstance == null) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    // A single thread means a later disk task never overlaps an earlier one, for
                    // example a write and the read that follows it.
                    sInstance = new AppExecutors(Executors.newSingleThreadExecutor(), mainHandler::post);
                }
            }
        }
        return sInstance;
    }

    public Executor diskIO() {
        return diskIO;
    }

    public Executor mainThread() {
        return mainThread;
    }
}
