package domain.javasystem.v1.models;

public class CaimanCsrReqds {

    private CaimanString mRegistrationUrl;
    private byte[] mVin;
    private boolean mSelfSigned;

    public CaimanCsrReqds() {
    }

    public CaimanCsrReqds(CaimanString registrationUrl, byte[] vin, boolean selfSigned) {
        mRegistrationUrl = registrationUrl;
        mVin = vin;
        mSelfSigned = selfSigned;
    }
}
