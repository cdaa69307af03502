package domain.javasystem.v1.models;

public class AuthdSfsSealWithoutReplayProtectionRespds {

    private long mDataID;
    private int mStatus;

    public long getDataID() {
        return mDataID;
    }

    public int getStatus() {
        return mStatus;
    }
}
