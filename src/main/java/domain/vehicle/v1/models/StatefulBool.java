package domain.vehicle.v1.models;

public class StatefulBool {

    private int mState;
    private boolean mValue;

    public int getState() {
        return mState;
    }

    public boolean getValue() {
        return mValue;
    }
}
