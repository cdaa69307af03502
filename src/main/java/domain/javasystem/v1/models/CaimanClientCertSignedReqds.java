package domain.javasystem.v1.models;

public class CaimanClientCertSignedReqds {

    private CaimanCertData mCert;
    private CaimanString mUrl;

    public CaimanClientCertSignedReqds() {
    }

    public CaimanClientCertSignedReqds(CaimanCertData cert, CaimanString url) {
        mCert = cert;
        mUrl = url;
    }
}
