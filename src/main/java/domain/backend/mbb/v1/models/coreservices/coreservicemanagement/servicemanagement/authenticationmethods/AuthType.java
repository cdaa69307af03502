package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.authenticationmethods;

import domain.backend.mbb.v1.models.ModelObject;

public class AuthType extends ModelObject {
    private MethodsType mMethods;
    private RealmsType mRealms;

    public MethodsType getMethods() {
        return mMethods;
    }

    public boolean hasMethods() {
        return null != mMethods;
    }

    public void setMethods(MethodsType methods) {
        mMethods = methods;
    }

    public RealmsType getRealms() {
        return mRealms;
    }

    public boolean hasRealms() {
        return null != mRealms;
    }

    public void setRealms(RealmsType realms) {
        mRealms = realms;
    }
}
