package domain.javasystem.v1.models;

public class AuthdSfsUnsealWithoutReplayProtectionReqds {

    private long mDataID;

    public AuthdSfsUnsealWithoutReplayProtectionReqds() {
    }

    public AuthdSfsUnsealWithoutReplayProtectionReqds(long dataID) {
        mDataID = dataID;
    }
}
