package domain.javasystem.v1.models;

public class CaimanActivationResponseData {

    private int mSize;
    private short[] mData;

    public int getSize() {
        return mSize;
    }

    public short[] getData() {
        return mData;
    }
}
