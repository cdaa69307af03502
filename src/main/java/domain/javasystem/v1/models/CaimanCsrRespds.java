package domain.javasystem.v1.models;

public class CaimanCsrRespds {

    private int mStatus;
    private CaimanCertData mCsrMose;

    public int getStatus() {
        return mStatus;
    }

    public CaimanCertData getCsrMose() {
        return mCsrMose;
    }
}
