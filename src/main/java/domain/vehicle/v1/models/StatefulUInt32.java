package domain.vehicle.v1.models;

public class StatefulUInt32 {

    private int mState;
    private long mValue;

    public int getState() {
        return mState;
    }

    public long getValue() {
        return mValue;
    }
}
