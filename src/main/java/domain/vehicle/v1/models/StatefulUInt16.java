package domain.vehicle.v1.models;

public class StatefulUInt16 {

    private int mState;
    private int mValue;

    public int getState() {
        return mState;
    }

    public int getValue() {
        return mValue;
    }
}
