package domain.javasystem.v1.models;

public class CaimanCertData {

    private int mSize;
    private short[] mData;

    public CaimanCertData() {
    }

    public CaimanCertData(int size, short[] data) {
        mSize = size;
        mData = data;
    }

    public short[] getData() {
        return mData;
    }
}
