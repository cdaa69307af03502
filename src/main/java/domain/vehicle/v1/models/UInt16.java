package domain.vehicle.v1.models;

public class UInt16 {

    private int mValue;

    public UInt16() {
    }

    public UInt16(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
