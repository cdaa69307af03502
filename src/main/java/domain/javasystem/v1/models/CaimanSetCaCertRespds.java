package domain.javasystem.v1.models;

public class CaimanSetCaCertRespds {

    private int mStatus;

    public int getStatus() {
        return mStatus;
    }
}
