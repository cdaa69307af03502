package domain.javasystem.v1.models;

public class AuthdSfsUnsealLargeDataRespds {

    private long mDataID;
    private int mStatus;
    private int mDataSize;
    private byte[] mUnsealedData;

    public long getDataID() {
        return mDataID;
    }

    public int getDataSize() {
        return mDataSize;
    }

    public byte[] getUnsealedData() {
        return mUnsealedData;
    }
}
