package domain.javasystem.v1.models;

public class CaimanKey {

    private int mSize;
    private short[] mData;

    public CaimanKey() {
    }

    public CaimanKey(int size, short[] data) {
        mSize = size;
        mData = data;
    }
}
