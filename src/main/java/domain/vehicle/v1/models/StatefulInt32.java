package domain.vehicle.v1.models;

public class StatefulInt32 {

    private int mState;
    private int mValue;

    public int getState() {
        return mState;
    }

    public int getValue() {
        return mValue;
    }
}
