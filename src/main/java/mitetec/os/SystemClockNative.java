/*
 * Supplies elapsed time in nanoseconds from the native library's osTimeNow, or from
 * System.nanoTime when no library was obtained; setAsSystemClock installs an instance.
 */
package mitetec.os;

import coreservices.vehicle.OSALIPC;

public class SystemClockNative implements SystemClock.ISystemClockProvider {

    private final static OSALIPC NATIVE_LIB = OSALIPC.getNativeLib();

    public static void setAsSystemClock() {
        SystemClock.setSystemClockProvider(new SystemClockNative());
    }

    public long elapsedRealtimeNanos() {
        return (null != NATIVE_LIB) ? NATIVE_LIB.osTimeNow() : System.nanoTime();
    }
}
