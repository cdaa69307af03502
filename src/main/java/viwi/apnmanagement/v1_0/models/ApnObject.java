package viwi.apnmanagement.v1_0.models;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi ApnObject (JSON model).
 */
public class ApnObject extends ViwiObject {
    private ApnState mApnState;
    private Boolean mLowOnDataWarning;

    public ApnState getApnState() {
        return mApnState;
    }

    public void setApnState(ApnState apnState) {
        mApnState = apnState;
    }

    public Boolean getLowOnDataWarning() {
        return mLowOnDataWarning;
    }

    public void setLowOnDataWarning(Boolean lowOnDataWarning) {
        mLowOnDataWarning = lowOnDataWarning;
    }
}
