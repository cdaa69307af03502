package domain.javasystem.v1.models;

public class CaimanString {

    private int mLength;
    private byte[] mData;

    public CaimanString() {
    }

    public CaimanString(int length, byte[] data) {
        mLength = length;
        mData = data;
    }

    public byte[] getData() {
        return mData;
    }
}
