package viwi.chargingmanagement.extended.v0_2_0.models;

import java.util.List;

import viwi.common.v1_0.models.ViwiObject;
import viwi.common.v1_0.models.ViwiReference;

/**
 * ViWi ChargingProfileObject (JSON model).
 */
public class ChargingProfileObject extends ViwiObject {
    private List<ViwiReference<ChargingTimerObject>> mChargingTimer;
    private List<ViwiReference<PreferredChargingTimeObject>> mPreferredChargingTime;

    public List<ViwiReference<ChargingTimerObject>> getChargingTimer() {
        return mChargingTimer;
    }

    public void setChargingTimer(List<ViwiReference<ChargingTimerObject>> chargingTimer) {
        mChargingTimer = chargingTimer;
    }

    public List<ViwiReference<PreferredChargingTimeObject>> getPreferredChargingTime() {
        return mPreferredChargingTime;
    }

    public void setPreferredChargingTime(List<ViwiReference<PreferredChargingTimeObject>> preferredChargingTime) {
        mPreferredChargingTime = preferredChargingTime;
    }
}
