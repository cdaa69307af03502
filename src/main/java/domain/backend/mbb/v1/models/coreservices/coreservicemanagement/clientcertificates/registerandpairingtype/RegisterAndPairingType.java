package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.registerandpairingtype;

import domain.backend.mbb.v1.models.ModelObject;
import domain.backend.mbb.v1.models.sharedservices.library.commontypes.Vin;

public class RegisterAndPairingType extends ModelObject {
    private Vin mVin;
    private String mIMEI;
    private String mIMSI;
    private CAIRequest mCAIRequest;
    private EcuCapabilityType mEcuCapability;

    public void setVin(Vin vin) {
        mVin = vin;
    }

    public void setIMEI(String imei) {
        mIMEI = imei;
    }

    public void setIMSI(String imsi) {
        mIMSI = imsi;
    }

    public void setCAIRequest(CAIRequest caiRequest) {
        mCAIRequest = caiRequest;
    }

    public void setEcuCapability(EcuCapabilityType ecuCapability) {
        mEcuCapability = ecuCapability;
    }
}
