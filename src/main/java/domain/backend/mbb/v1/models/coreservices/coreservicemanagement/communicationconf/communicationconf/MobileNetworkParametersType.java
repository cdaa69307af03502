package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconf;

import domain.backend.mbb.v1.models.ModelObject;

public class MobileNetworkParametersType extends ModelObject {
    private String mAPN;
    private String mAPN2;
    private String mAPNUser;
    private String mAPNPassword;
    private APNAuthTypeType mAPNAuthType;
    private PDPTypeType mPDPType;
    private GSMOperatorListType mGSMOperatorList;

    public String getAPN() {
        return mAPN;
    }

    public boolean hasAPN() {
        return null != mAPN;
    }

    public String getAPN2() {
        return mAPN2;
    }

    public boolean hasAPN2() {
        return null != mAPN2;
    }

    public String getAPNUser() {
        return mAPNUser;
    }

    public boolean hasAPNUser() {
        return null != mAPNUser;
    }

    public String getAPNPassword() {
        return mAPNPassword;
    }

    public boolean hasAPNPassword() {
        return null != mAPNPassword;
    }

    public APNAuthTypeType getAPNAuthType() {
        return mAPNAuthType;
    }

    public PDPTypeType getPDPType() {
        return mPDPType;
    }

    public GSMOperatorListType getGSMOperatorList() {
        return mGSMOperatorList;
    }
}
