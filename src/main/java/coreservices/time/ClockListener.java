package coreservices.time;

/**
 * Client side listener for time changes of a {@link Clock}.
 */
public abstract class ClockListener {
    private final IClockListener mInterface = new IClockListener() {
        @Override
        public void onTimeChanged() {
            ClockListener.this.onTimeChanged();
        }
    };

    public abstract void onTimeChanged();

    IClockListener getInterface() {
        return mInterface;
    }
}
