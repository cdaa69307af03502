package domain.javasystem.v1.models;

public class CaimanClientCertSelfsignedRespds {

    private int mStatus;

    public int getStatus() {
        return mStatus;
    }
}
