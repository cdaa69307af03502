package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.registerandpairingvkmstype;

import domain.backend.mbb.v1.models.ModelObject;
import domain.backend.mbb.v1.models.vehiclekeymanagementsystem.vkmscommontypes.EcuCapabilityType;

public class RegisterAndPairingVkmsType extends ModelObject {
    private Integer mActivationReason;
    private String mCSRContainer;
    private EcuCapabilityType mEcuCapability;

    public int getActivationReason() {
        return null != mActivationReason ? mActivationReason : 0;
    }

    public void setActivationReason(int activationReason) {
        mActivationReason = activationReason;
    }

    public String getCSRContainer() {
        return mCSRContainer;
    }

    public void setCSRContainer(String csrContainer) {
        mCSRContainer = csrContainer;
    }

    public EcuCapabilityType getEcuCapability() {
        return mEcuCapability;
    }

    public void setEcuCapability(EcuCapabilityType ecuCapability) {
        mEcuCapability = ecuCapability;
    }
}
