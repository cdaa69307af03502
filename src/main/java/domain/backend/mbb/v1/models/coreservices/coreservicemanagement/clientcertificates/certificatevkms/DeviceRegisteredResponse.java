package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.certificatevkms;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousResponse;

public class DeviceRegisteredResponse extends SynchronousResponse {
    private CertificateVkmsType mCertificateVkms;

    public CertificateVkmsType getCertificateVkms() {
        return mCertificateVkms;
    }

    public boolean hasCertificateVkms() {
        return null != mCertificateVkms;
    }
}
