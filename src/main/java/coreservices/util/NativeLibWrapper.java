/*
 * Static facade over the native library, which is fetched once when the class loads. Each method
 * forwards to the library when it is present. Without it, the boolean timer calls return false,
 * createTimer throws NativeCallException and getUpTime falls back to System.nanoTime.
 */
package coreservices.util;

import coreservices.vehicle.OSALIPC;

public class NativeLibWrapper {

    private static final String LIB_NOT_AVAIL_ERR = "Native Library Not Initialized";

    /**
     * A null here sends every method down its fallback branch for the life of the process, because
     * the field never changes.
     */
    private static final OSALIPC NATIVE_LIB = OSALIPC.getNativeLib();

    public static boolean startTimer(long timer, int duration, Runnable cb, boolean repeating) {
        return NATIVE_LIB != null ? NATIVE_LIB.osTimerStart(timer, duration, cb, repeating) : false;
    }

    public static boolean isNativeLibAvailable() {
        return NATIVE_LIB != null;
    }

    /**
     * Callers such as SystemTimer check isNativeLibAvailable first, so in practice this exception
     * only reaches code that skips that check.
     */
    public static long createTimer() throws NativeCallException {
        if (NATIVE_LIB != null) {
            return NATIVE_LIB.osTimerCreate();
        } else {
            throw new NativeCallException(LIB_NOT_AVAIL_ERR);
        }
    }

    public static boolean stopTimer(long timer) {
        return NATIVE_LIB != null ? NATIVE_LIB.osTimerStop(timer) : false;
    }

    public static boolean destroyTimer(long timer) {
        return NATIVE_LIB != null ? NATIVE_LIB.osTimerDestroy(timer) : false;
    }

    /**
     * Since the library reference is fixed at class load, every call in one process reads the same
     * time source, so differences between readings stay consistent.
     */
    public static long getUpTime() throws NativeCallException {
        if (NATIVE_LIB != null) {
            return NATIVE_LIB.osTimeNow();
        } else {
            return System.nanoTime();
        }
    }

    public static boolean setWakeLockForAp() {
        return NATIVE_LIB != null ? NATIVE_LIB.setTimedWakeLock() : false;
    }

    public static class NativeCallException extends Exception {
        public NativeCallException(String errorMessage) {
            super(errorMessage);
        }
    }
}
