package domain.vehicle.v1.models;

public class StatefulUInt8 {

    private short mValue;
    private short mState;

    public StatefulUInt8() {
    }

    public StatefulUInt8(short value, short state) {
        mValue = value;
        mState = state;
    }

    public short getValue() {
        return mValue;
    }

    public short getState() {
        return mState;
    }
}
