package domain.javasystem.v1.models;

public class CaimanVerifyClientCertReqds {

    private CaimanString mRegistrationUrl;
    private CaimanCertData mCert;
    private byte[] mVin;

    public CaimanVerifyClientCertReqds() {
    }

    public CaimanVerifyClientCertReqds(CaimanString registrationUrl, CaimanCertData cert, byte[] vin) {
        mRegistrationUrl = registrationUrl;
        mCert = cert;
        mVin = vin;
    }
}
