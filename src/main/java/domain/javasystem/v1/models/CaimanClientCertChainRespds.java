package domain.javasystem.v1.models;

public class CaimanClientCertChainRespds {

    private int mStatus;

    public int getStatus() {
        return mStatus;
    }
}
