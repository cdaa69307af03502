package domain.backend.mbb.v1.models.vehiclekeymanagementsystem.vkmscommontypes;

import domain.backend.mbb.v1.models.ModelObject;
import domain.backend.mbb.v1.models.sharedservices.library.commontypes.Vin;

public class VkmsCommonType extends ModelObject {
    private String mDiagnosticID;
    private Integer mEcuTrainingCounter;
    private String mFazitIdString;
    private String mIdentityHash;
    private String mPssHash;
    private Vin mVin;
    private Vin mVkmsVin;

    public void setDiagnosticID(String diagnosticID) {
        mDiagnosticID = diagnosticID;
    }

    public void setEcuTrainingCounter(int ecuTrainingCounter) {
        mEcuTrainingCounter = ecuTrainingCounter;
    }

    public void setFazitIdString(String fazitIdString) {
        mFazitIdString = fazitIdString;
    }

    public void setIdentityHash(String identityHash) {
        mIdentityHash = identityHash;
    }

    public void setPssHash(String pssHash) {
        mPssHash = pssHash;
    }

    public void setVin(Vin vin) {
        mVin = vin;
    }

    public void setVkmsVin(Vin vkmsVin) {
        mVkmsVin = vkmsVin;
    }
}
