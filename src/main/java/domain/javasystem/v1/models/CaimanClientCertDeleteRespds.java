package domain.javasystem.v1.models;

public class CaimanClientCertDeleteRespds {

    private int mStatus;

    public int getStatus() {
        return mStatus;
    }
}
