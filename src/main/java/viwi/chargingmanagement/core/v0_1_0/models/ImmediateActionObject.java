package viwi.chargingmanagement.core.v0_1_0.models;

import viwi.common.v1_0.models.ViwiObject;
import viwi.common.v1_0.models.ViwiReference;

/**
 * ViWi ImmediateActionObject (JSON model).
 */
public class ImmediateActionObject extends ViwiObject {
    private ViwiReference<SwitchControlObject> mStartStopCharging;
    private ViwiReference<ValueControlObject> mImmediateActionTime;
    private ViwiReference<ValueControlObject> mImmediateActionRange;
    private ViwiReference<ValueControlObject> mImmediateActionSoc;

    public ViwiReference<SwitchControlObject> getStartStopCharging() {
        return mStartStopCharging;
    }

    public void setStartStopCharging(ViwiReference<SwitchControlObject> startStopCharging) {
        mStartStopCharging = startStopCharging;
    }

    public ViwiReference<ValueControlObject> getImmediateActionTime() {
        return mImmediateActionTime;
    }

    public void setImmediateActionTime(ViwiReference<ValueControlObject> immediateActionTime) {
        mImmediateActionTime = immediateActionTime;
    }

    public ViwiReference<ValueControlObject> getImmediateActionRange() {
        return mImmediateActionRange;
    }

    public void setImmediateActionRange(ViwiReference<ValueControlObject> immediateActionRange) {
        mImmediateActionRange = immediateActionRange;
    }

    public ViwiReference<ValueControlObject> getImmediateActionSoc() {
        return mImmediateActionSoc;
    }

    public void setImmediateActionSoc(ViwiReference<ValueControlObject> immediateActionSoc) {
        mImmediateActionSoc = immediateActionSoc;
    }
}
