package domain.vehicle.v1.models;

public class ByteArray {

    private int mLength;
    private byte[] mData;

    public ByteArray() {
    }

    public ByteArray(int length, byte[] data) {
        mLength = length;
        mData = data;
    }

    public byte[] getData() {
        return mData;
    }
}
