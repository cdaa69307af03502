package domain.vehicle.v1.models;

public class EcuSerialNumber {

    private short mState;
    private int mValueLength;
    private byte[] mValue;

    public short getState() {
        return mState;
    }

    public int getValueLength() {
        return mValueLength;
    }

    public byte[] getValue() {
        return mValue;
    }
}
