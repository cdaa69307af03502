package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.registerandpairingtype;

import domain.backend.mbb.v1.models.ModelObject;

import java.util.ArrayList;
import java.util.List;

public class CAIRequest extends ModelObject {
    private List<Byte> mChallenge = new ArrayList<>();
    private List<Byte> mECFP = new ArrayList<>();
    private List<Byte> mCertificate = new ArrayList<>();

    public void setChallenge(List<Byte> challenge) {
        mChallenge = challenge;
    }

    public void setECFP(List<Byte> ecfp) {
        mECFP = ecfp;
    }

    public void setCertificate(List<Byte> certificate) {
        mCertificate = certificate;
    }
}
