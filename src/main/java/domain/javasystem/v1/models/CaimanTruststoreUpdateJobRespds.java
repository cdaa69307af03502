package domain.javasystem.v1.models;

public class CaimanTruststoreUpdateJobRespds {

    private int mStatus;
    private CaimanString mContainerId;

    public int getStatus() {
        return mStatus;
    }

    public CaimanString getContainerId() {
        return mContainerId;
    }
}
