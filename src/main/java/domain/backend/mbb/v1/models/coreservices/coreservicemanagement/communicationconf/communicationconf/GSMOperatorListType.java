package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconf;

import domain.backend.mbb.v1.models.ModelObject;

public class GSMOperatorListType extends ModelObject {
    private String mMCCMNC1;
    private String mMCCMNC2;
    private String mMCCMNC3;
    private String mMCCMNC4;
    private String mOperator1;
    private String mOperator2;
    private String mOperator3;

    public String getMCCMNC1() {
        return mMCCMNC1;
    }

    public String getMCCMNC2() {
        return mMCCMNC2;
    }

    public String getMCCMNC3() {
        return mMCCMNC3;
    }

    public String getMCCMNC4() {
        return mMCCMNC4;
    }

    public String getOperator1() {
        return mOperator1;
    }

    public boolean hasOperator1() {
        return null != mOperator1;
    }

    public String getOperator2() {
        return mOperator2;
    }

    public boolean hasOperator2() {
        return null != mOperator2;
    }

    public String getOperator3() {
        return mOperator3;
    }

    public boolean hasOperator3() {
        return null != mOperator3;
    }
}
