package domain.backend.mbb.v1.models.vehiclekeymanagementsystem.vkmsdlcstatusfeedbackrequest;

import domain.backend.mbb.v1.models.ModelObject;
import domain.backend.mbb.v1.models.vehiclekeymanagementsystem.vkmscommontypes.EcuCapabilityType;
import domain.backend.mbb.v1.models.vehiclekeymanagementsystem.vkmscommontypes.VkmsCommonType;

public class VkmsDlcStatusFeedbackRequestType extends ModelObject {
    private String mFazitChallenge;
    private Integer mEcuCount;
    private String mEcuReturnCode;
    private Long mEcuReturnCodeClass;
    private EcuCapabilityType mEcuCapability;
    private VkmsCommonType mVkmsCommon;

    public void setFazitChallenge(String fazitChallenge) {
        mFazitChallenge = fazitChallenge;
    }

    public void setEcuCount(int ecuCount) {
        mEcuCount = ecuCount;
    }

    public void setEcuReturnCode(String ecuReturnCode) {
        mEcuReturnCode = ecuReturnCode;
    }

    public void setEcuReturnCodeClass(long ecuReturnCodeClass) {
        mEcuReturnCodeClass = ecuReturnCodeClass;
    }

    public void setEcuCapability(EcuCapabilityType ecuCapability) {
        mEcuCapability = ecuCapability;
    }

    public void setVkmsCommon(VkmsCommonType vkmsCommon) {
        mVkmsCommon = vkmsCommon;
    }
}
