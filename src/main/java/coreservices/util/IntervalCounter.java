package coreservices.util;

public class IntervalCounter {
    private int mCounter = 0;
    private int mInterval = 0;

    public IntervalCounter(int interval) {
        mInterval = interval;
    }

    // true on every mInterval-th call, never if the interval is 0
    public boolean checkAndIncreaseInterval() {
        if (mInterval == 0)
            return false;

        // Incrementing first makes the first true come on call number interval, e.g. the third
        // call for 3.
        ++mCounter;
        if (mCounter % mInterval == 0) {
            return true;
        } else {
            return false;
        }
    }
}
