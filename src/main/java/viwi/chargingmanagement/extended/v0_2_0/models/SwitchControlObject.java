package viwi.chargingmanagement.extended.v0_2_0.models;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi SwitchControlObject (JSON model).
 */
public class SwitchControlObject extends ViwiObject {
    private Boolean mSwitchValue;
    private String mRestrictionReason;

    public Boolean getSwitchValue() {
        return mSwitchValue;
    }

    public void setSwitchValue(Boolean switchValue) {
        mSwitchValue = switchValue;
    }

    public String getRestrictionReason() {
        return mRestrictionReason;
    }

    public void setRestrictionReason(String restrictionReason) {
        mRestrictionReason = restrictionReason;
    }
}
