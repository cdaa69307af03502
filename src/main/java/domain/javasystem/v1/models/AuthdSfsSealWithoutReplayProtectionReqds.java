package domain.javasystem.v1.models;

public class AuthdSfsSealWithoutReplayProtectionReqds {

    private int mDataSize;
    private long mDataID;
    private byte[] mData;

    public AuthdSfsSealWithoutReplayProtectionReqds() {
    }

    public AuthdSfsSealWithoutReplayProtectionReqds(int dataSize, long dataID, byte[] data) {
        mDataSize = dataSize;
        mDataID = dataID;
        mData = data;
    }
}
