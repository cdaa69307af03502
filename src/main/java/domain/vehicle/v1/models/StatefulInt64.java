package domain.vehicle.v1.models;

public class StatefulInt64 {

    private long mValue;
    private short mState;

    public StatefulInt64() {
    }

    public StatefulInt64(long value, short state) {
        mValue = value;
        mState = state;
    }

    public long getValue() {
        return mValue;
    }
}
