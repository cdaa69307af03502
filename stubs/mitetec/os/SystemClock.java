// Stand-in for the platform's mitetec.os.SystemClock: monotonic clocks; elapsed realtime comes from a
// replaceable provider (mitetec.os.SystemClockNative sets one).
package mitetec.os;

public final class SystemClock {

    public interface ISystemClockProvider {
        long elapsedRealtimeNanos();
    }

    private static volatile ISystemClockProvider sProvider = () -> System.nanoTime();

    private SystemClock() {
    }

    public static void setSystemClockProvider(ISystemClockProvider provider) {
        sProvider = provider;
    }

    /**
     * Milliseconds of monotonic time; the Looper queues are ordered by it.
     */
    public static long uptimeMillis() {
        return System.nanoTime() / 1000000L;
    }

    public static long elapsedRealtime() {
        return sProvider.elapsedRealtimeNanos() / 1000000L;
    }
}
