package coreservices.time;

import mitetec.os.IInterface;

/**
 * Receives changes of a clock of the clock service.
 */
public interface IClockListener extends IInterface<IClockListener> {
    void onTimeChanged();
}
