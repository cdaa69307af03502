package coreservices.time;

import mitetec.os.IInterface;

/**
 * Interface of the clock service ("clockService"). Clock ids: 0 = system clock, 1 = real time clock.
 */
public interface IClock extends IInterface<IClock> {
    String DESCRIPTOR = "coreservices.time.IClock";

    void addListener(int clockId, IClockListener listener);

    void removeListener(int clockId, IClockListener listener);

    long getTime(int clockId);

    boolean isValid(int clockId);
}
