package viwi.chargingmanagement.core.v0_1_0.models;

import viwi.common.v1_0.models.ViwiObject;
import viwi.common.v1_0.models.ViwiReference;

/**
 * ViWi ImmediateChargingOptionObject (JSON model).
 */
public class ImmediateChargingOptionObject extends ViwiObject {
    private ViwiReference<SwitchControlObject> mChargeModeSelection;
    private ViwiReference<SwitchControlObject> mAutounlockAc;
    private ViwiReference<SwitchControlObject> mMaxChargeCurrentAc;
    private ViwiReference<ValueControlObject> mTargetRange;
    private ViwiReference<ValueControlObject> mTargetSoc;

    public ViwiReference<SwitchControlObject> getChargeModeSelection() {
        return mChargeModeSelection;
    }

    public void setChargeModeSelection(ViwiReference<SwitchControlObject> chargeModeSelection) {
        mChargeModeSelection = chargeModeSelection;
    }

    public ViwiReference<SwitchControlObject> getAutounlockAc() {
        return mAutounlockAc;
    }

    public void setAutounlockAc(ViwiReference<SwitchControlObject> autounlockAc) {
        mAutounlockAc = autounlockAc;
    }

    public ViwiReference<SwitchControlObject> getMaxChargeCurrentAc() {
        return mMaxChargeCurrentAc;
    }

    public void setMaxChargeCurrentAc(ViwiReference<SwitchControlObject> maxChargeCurrentAc) {
        mMaxChargeCurrentAc = maxChargeCurrentAc;
    }

    public ViwiReference<ValueControlObject> getTargetRange() {
        return mTargetRange;
    }

    public void setTargetRange(ViwiReference<ValueControlObject> targetRange) {
        mTargetRange = targetRange;
    }

    public ViwiReference<ValueControlObject> getTargetSoc() {
        return mTargetSoc;
    }

    public void setTargetSoc(ViwiReference<ValueControlObject> targetSoc) {
        mTargetSoc = targetSoc;
    }
}
