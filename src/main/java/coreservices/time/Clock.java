package coreservices.time;

import mitetec.os.ServiceManager;

/**
 * Client side access to one clock of the clock service ("clockService").
 */
public class Clock {
    private static final int SYSTEM_CLOCK_ID = 0;
    private static final int REALTIME_CLOCK_ID = 1;

    private static final Clock sSystemClock = new Clock(SYSTEM_CLOCK_ID);
    private static final Clock sRealtimeClock = new Clock(REALTIME_CLOCK_ID);

    private static IClock sService;

    private final int mClockId;

    private Clock(int clockId) {
        mClockId = clockId;
    }

    /**
     * @return the monotonic system clock (milliseconds).
     */
    public static Clock getSystemClock() {
        return sSystemClock;
    }

    /**
     * @return the real time clock (UTC milliseconds), valid once the vehicle time is known.
     */
    public static Clock getRealtimeClock() {
        return sRealtimeClock;
    }

    // looked up once and kept, so that the clients still reach the clock while the services shut down
    private static synchronized IClock getService() {
        if (sService == null) {
            sService = (IClock) ServiceManager.getSystemServiceInterfaceEx("clockService");
        }
        return sService;
    }

    // the system clock is read here, as the clock service's own system clock does, so that it serves before that starts
    public long getTime() {
        return mClockId == SYSTEM_CLOCK_ID ? System.nanoTime() / 1000000L : getService().getTime(mClockId);
    }

    public boolean isValid() {
        return mClockId == SYSTEM_CLOCK_ID || getService().isValid(mClockId);
    }

    public void addListener(ClockListener listener) {
        getService().addListener(mClockId, listener.getInterface());
    }

    public void removeListener(ClockListener listener) {
        getService().removeListener(mClockId, listener.getInterface());
    }
}
