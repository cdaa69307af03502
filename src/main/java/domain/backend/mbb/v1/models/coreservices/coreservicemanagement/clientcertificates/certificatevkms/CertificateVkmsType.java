package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.certificatevkms;

import domain.backend.mbb.v1.models.ModelObject;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.ServiceType;

import java.util.ArrayList;
import java.util.List;

public class CertificateVkmsType extends ModelObject {
    private List<Byte> mCertificate = new ArrayList<>();
    private List<ServiceType> mService = new ArrayList<>();

    public List<Byte> getCertificate() {
        return mCertificate;
    }

    public boolean hasCertificate() {
        return null != mCertificate && !mCertificate.isEmpty();
    }

    public List<ServiceType> getService() {
        return mService;
    }

    public boolean hasService() {
        return null != mService && !mService.isEmpty();
    }
}
