package domain.javasystem.v1.models;

public class AuthdSfsUnsealLargeDataReqds {

    private long mDataID;

    public AuthdSfsUnsealLargeDataReqds() {
    }

    public AuthdSfsUnsealLargeDataReqds(long dataID) {
        mDataID = dataID;
    }
}
