package coreservices.util;

import java.util.Timer;
import java.util.TimerTask;

import mitetec.util.Log;

/**
 * System wide timer class.
 * <p>
 * If the native library is available in device then its timers are used.
 * <p>
 * If the native library does not load, uses the internal Timer class created from threads.
 */
public class SystemTimer {

    private final static String LOG_TAG = "SystemTimer";

    private final boolean useNativeLib;

    private long mTimerRef;

    private Timer mJavaTimer;

    private boolean isDestroyed;

    private TimerTask mJavaTimerTask;

    public SystemTimer() {
        isDestroyed = false;
        mTimerRef = 0;
        // Decided once per instance. Every later call follows the same path.
        useNativeLib = NativeLibWrapper.isNativeLibAvailable();
        long timerref = 0;
        if (useNativeLib) {
            try {
                timerref = NativeLibWrapper.createTimer();
            } catch (NativeLibWrapper.NativeCallException ex) {
                Log.e(LOG_TAG, "exception on native call", ex);
            }
            // If native creation fails, the reference stays 0, and isTimerRunning then reports
            // false.
            mTimerRef = timerref;
        } else {
            mJavaTimer = new Timer();
            Log.d(LOG_TAG, "Java Internal Timer will be used");
        }
    }

    /**
     * Starts a timer that when expired calls the given runnable.
     *
     * @param duration  timeout.
     * @param cb        task to run which expires.
     * @param repeating timer should be run repeatedly.
     * @return true on success, false otherwise.
     */
    public boolean start(int duration, Runnable cb, boolean repeating) {
        if (isDestroyed) {
            return false;
        }
        if (useNativeLib) {
            return NativeLibWrapper.startTimer(mTimerRef, duration, cb, repeating);
        }
        return startJavaTimer(duration, cb, repeating);
    }

    /**
     * Stops a timer.
     */
    public boolean stop() {
        if (isDestroyed) {
            return false;
        }
        if (useNativeLib) {
            return NativeLibWrapper.stopTimer(mTimerRef);
        } else if (null != mJavaTimerTask) {
            // Cancels only the current task. The Timer thread stays alive, so a later start can
            // reuse it.
            mJavaTimerTask.cancel();
            return true;
        }
        return false;
    }

    /**
     * Destroys a timer.
     */
    public boolean destroy() {
        // Set first, so start and stop return false afterwards even if the destroy call itself
        // fails.
        isDestroyed = true;
        if (useNativeLib) {
            return NativeLibWrapper.destroyTimer(mTimerRef);
        } else if (mJavaTimer != null) {
            mJavaTimer.cancel();
            return true;
        }
        return false;
    }

    private boolean startJavaTimer(long duration, Runnable cb, boolean repeating) {
        if (mJavaTimer == null) {
            mJavaTimer = new Timer();
        }
        // Only one Java task is live at a time. Starting again cancels the previous task, so start
        // also acts as a restart.
        if (null != mJavaTimerTask) {
            mJavaTimerTask.cancel();
        }
        mJavaTimerTask = new TimerTask() {
            @Override
            public void run() {
                cb.run();
            }
        };

        if (repeating) {
            // Durations are milliseconds here. Timer rejects a negative delay, or a zero period
            // for repeating timers, with IllegalArgumentException. A repeating task first runs
            // after duration and then every duration.
            mJavaTimer.schedule(mJavaTimerTask, duration, duration);
        } else {
            mJavaTimer.schedule(mJavaTimerTask, duration);
        }

        return true;
    }

    /**
     * Check if a timer has been created and not destroyed.
     */
    public boolean isTimerRunning() {
        // Checks only the native reference, so an instance that uses the Java timer always reports
        // false.
        return (mTimerRef != 0) && !isDestroyed;
    }

    @Override
    public String toString() {
        return "TimerRef " + mTimerRef;
    }
}
