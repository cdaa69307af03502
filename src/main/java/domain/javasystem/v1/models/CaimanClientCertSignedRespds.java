package domain.javasystem.v1.models;

public class CaimanClientCertSignedRespds {

    private int mStatus;

    public int getStatus() {
        return mStatus;
    }
}
