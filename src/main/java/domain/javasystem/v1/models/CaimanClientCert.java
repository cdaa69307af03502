package domain.javasystem.v1.models;

public class CaimanClientCert {

    private CaimanCertData mCert;
    private CaimanKey mKey;
    private CaimanChallenge mChallenge;

    public CaimanClientCert() {
    }

    public CaimanClientCert(CaimanCertData cert, CaimanKey key, CaimanChallenge challenge) {
        mCert = cert;
        mKey = key;
        mChallenge = challenge;
    }
}
