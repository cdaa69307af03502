package domain.javasystem.v1.models;

public class CaimanTruststoreUpdateJobReqds {

    private int mSize;
    private short[] mData;

    public void setSize(int size) {
        mSize = size;
    }

    public void setData(short[] data) {
        mData = data;
    }
}
