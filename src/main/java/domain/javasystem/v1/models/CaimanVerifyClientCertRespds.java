package domain.javasystem.v1.models;

public class CaimanVerifyClientCertRespds {

    private int mStatus;
    private CaimanCertData mCert;

    public int getStatus() {
        return mStatus;
    }

    public CaimanCertData getCert() {
        return mCert;
    }
}
