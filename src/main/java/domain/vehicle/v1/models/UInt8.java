package domain.vehicle.v1.models;

public class UInt8 {

    private short mValue;

    public UInt8() {
    }

    public UInt8(short value) {
        mValue = value;
    }

    public short getValue() {
        return mValue;
    }
}
