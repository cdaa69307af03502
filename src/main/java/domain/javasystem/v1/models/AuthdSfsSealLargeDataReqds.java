package domain.javasystem.v1.models;

public class AuthdSfsSealLargeDataReqds {

    private int mDataSize;
    private long mDataID;
    private byte[] mData;

    public AuthdSfsSealLargeDataReqds() {
    }

    public AuthdSfsSealLargeDataReqds(int dataSize, long dataID, byte[] data) {
        mDataSize = dataSize;
        mDataID = dataID;
        mData = data;
    }
}
