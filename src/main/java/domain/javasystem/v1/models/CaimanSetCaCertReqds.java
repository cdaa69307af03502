package domain.javasystem.v1.models;

public class CaimanSetCaCertReqds {

    private long mCaId;
    private CaimanCertData mCaCert;

    public CaimanSetCaCertReqds() {
    }

    public CaimanSetCaCertReqds(long caId, CaimanCertData caCert) {
        mCaId = caId;
        mCaCert = caCert;
    }
}
