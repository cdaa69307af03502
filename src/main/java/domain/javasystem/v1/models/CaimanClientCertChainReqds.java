package domain.javasystem.v1.models;

public class CaimanClientCertChainReqds {

    private CaimanCertData mCertChain;
    private CaimanString mUrl;

    public CaimanClientCertChainReqds() {
    }

    public CaimanClientCertChainReqds(CaimanCertData certChain, CaimanString url) {
        mCertChain = certChain;
        mUrl = url;
    }
}
