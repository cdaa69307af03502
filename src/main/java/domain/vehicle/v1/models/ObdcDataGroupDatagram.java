package domain.vehicle.v1.models;

public class ObdcDataGroupDatagram {

    private short mServiceId;
    private int mDataGroup;
    private int mOffset;
    private int mLength;
    private int mTotalLength;
    private byte[] mData;

    public short getServiceId() {
        return mServiceId;
    }

    public int getDataGroup() {
        return mDataGroup;
    }

    public int getOffset() {
        return mOffset;
    }

    public int getLength() {
        return mLength;
    }

    public int getTotalLength() {
        return mTotalLength;
    }

    public byte[] getData() {
        return mData;
    }
}
