package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.authenticationmethods;

import domain.backend.mbb.v1.models.ModelObject;

public class MethodsType extends ModelObject {
    private BASIC mBASIC;
    private BEARER mBEARER;
    private CERTIFICATE mCERTIFICATE;
    private DIGEST mDIGEST;

    public BASIC getBASIC() {
        return mBASIC;
    }

    public boolean hasBASIC() {
        return null != mBASIC;
    }

    public void setBASIC(BASIC basic) {
        mBASIC = basic;
    }

    public BEARER getBEARER() {
        return mBEARER;
    }

    public boolean hasBEARER() {
        return null != mBEARER;
    }

    public void setBEARER(BEARER bearer) {
        mBEARER = bearer;
    }

    public CERTIFICATE getCERTIFICATE() {
        return mCERTIFICATE;
    }

    public boolean hasCERTIFICATE() {
        return null != mCERTIFICATE;
    }

    public void setCERTIFICATE(CERTIFICATE certificate) {
        mCERTIFICATE = certificate;
    }

    public DIGEST getDIGEST() {
        return mDIGEST;
    }

    public boolean hasDIGEST() {
        return null != mDIGEST;
    }

    public void setDIGEST(DIGEST digest) {
        mDIGEST = digest;
    }
}
