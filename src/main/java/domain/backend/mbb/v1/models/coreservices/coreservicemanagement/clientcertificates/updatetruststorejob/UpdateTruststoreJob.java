package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.updatetruststorejob;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class UpdateTruststoreJob extends AbstractJob {
    private String mRegisterAndPairingURI;
    private String mTruststoreURLServiceID;
    private String mTruststoreURLRelativeURL;
    private String mCaCertSignature;

    public String getRegisterAndPairingURI() {
        return mRegisterAndPairingURI;
    }

    public boolean hasRegisterAndPairingURI() {
        return null != mRegisterAndPairingURI;
    }

    public boolean hasTruststoreURLServiceID() {
        return null != mTruststoreURLServiceID;
    }

    public String getTruststoreURLRelativeURL() {
        return mTruststoreURLRelativeURL;
    }

    public boolean hasTruststoreURLRelativeURL() {
        return null != mTruststoreURLRelativeURL;
    }

    public String getCaCertSignature() {
        return mCaCertSignature;
    }

    public boolean hasCaCertSignature() {
        return null != mCaCertSignature;
    }
}
