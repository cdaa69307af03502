package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.certificate;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousResponse;

public class RegisterAndPairingResponse extends SynchronousResponse {
    private CertificateType mCertificate;

    public CertificateType getCertificate() {
        return mCertificate;
    }

    public boolean hasCertificate() {
        return null != mCertificate;
    }
}
