package domain.javasystem.v1.models;

public class CaimanActivationRespds {

    private int mStatus;
    private CaimanActivationResponseData mActivationResponse;

    public int getStatus() {
        return mStatus;
    }

    public CaimanActivationResponseData getActivationResponse() {
        return mActivationResponse;
    }
}
