package viwi.maintenance.v1_0_0.models;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi ValueIndicationObject (JSON model).
 */
public class ValueIndicationObject extends ViwiObject {
    private Double mCurrentValue;
    private String mRestrictionReason;

    public Double getCurrentValue() {
        return mCurrentValue;
    }

    public void setCurrentValue(Double currentValue) {
        mCurrentValue = currentValue;
    }

    public String getRestrictionReason() {
        return mRestrictionReason;
    }

    public void setRestrictionReason(String restrictionReason) {
        mRestrictionReason = restrictionReason;
    }
}
