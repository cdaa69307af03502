package domain.vehicle.v1.models;

public class UInt32 {

    private long mValue;

    public UInt32() {
    }

    public UInt32(long value) {
        mValue = value;
    }
}
