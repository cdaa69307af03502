package domain.javasystem.v1.models;

public class DiagmgrAdaptationIndds {

    private long mAdaptationID;
    private long mStatus;

    public DiagmgrAdaptationIndds() {
    }

    public DiagmgrAdaptationIndds(long adaptationID, long status) {
        mAdaptationID = adaptationID;
        mStatus = status;
    }

    public long getAdaptationID() {
        return mAdaptationID;
    }

    public long getStatus() {
        return mStatus;
    }
}
