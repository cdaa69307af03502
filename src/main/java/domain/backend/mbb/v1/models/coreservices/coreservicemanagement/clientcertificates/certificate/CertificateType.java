package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.certificate;

import domain.backend.mbb.v1.models.ModelObject;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.ServiceType;

import java.util.ArrayList;
import java.util.List;

public class CertificateType extends ModelObject {
    private List<Byte> mChallenge = new ArrayList<>();
    private List<Byte> mCertificate = new ArrayList<>();
    private List<ServiceType> mService = new ArrayList<>();

    public List<Byte> getChallenge() {
        return mChallenge;
    }

    public boolean hasChallenge() {
        return null != mChallenge && !mChallenge.isEmpty();
    }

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
