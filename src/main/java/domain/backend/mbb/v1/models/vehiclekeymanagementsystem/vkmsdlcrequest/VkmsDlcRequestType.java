package domain.backend.mbb.v1.models.vehiclekeymanagementsystem.vkmsdlcrequest;

import domain.backend.mbb.v1.models.ModelObject;
import domain.backend.mbb.v1.models.vehiclekeymanagementsystem.vkmscommontypes.EcuCapabilityType;
import domain.backend.mbb.v1.models.vehiclekeymanagementsystem.vkmscommontypes.VkmsCommonType;

public class VkmsDlcRequestType extends ModelObject {
    private String mAction;
    private String mFazitChallenge;
    private EcuCapabilityType mEcuCapability;
    private VkmsCommonType mVkmsCommon;

    public void setAction(String action) {
        mAction = action;
    }

    public void setFazitChallenge(String fazitChallenge) {
        mFazitChallenge = fazitChallenge;
    }

    public void setEcuCapability(EcuCapabilityType ecuCapability) {
        mEcuCapability = ecuCapability;
    }

    public void setVkmsCommon(VkmsCommonType vkmsCommon) {
        mVkmsCommon = vkmsCommon;
    }
}
