package domain.vehicle.v2.models.remotebatterycharging.chargingmanagementcore;

import domain.vehicle.v2.models.PubSubMsgModel;

public class ImmediateChargingOptions extends PubSubMsgModel {

    private Boolean mAutoUnlockAc;
    private Boolean mChargeModeSelection;
    private Boolean mMaxChargeCurrentAc;
    private Double mTargetRangeKm;
    private Double mTargetSoc;

    public ImmediateChargingOptions() {
    }

    public ImmediateChargingOptions(Boolean autoUnlockAc, Boolean chargeModeSelection, Boolean maxChargeCurrentAc, Double targetRangeKm, Double targetSoc) {
        mAutoUnlockAc = autoUnlockAc;
        mChargeModeSelection = chargeModeSelection;
        mMaxChargeCurrentAc = maxChargeCurrentAc;
        mTargetRangeKm = targetRangeKm;
        mTargetSoc = targetSoc;
    }

    public Boolean getAutoUnlockAc() {
        return mAutoUnlockAc;
    }

    public Boolean getChargeModeSelection() {
        return mChargeModeSelection;
    }

    public Boolean getMaxChargeCurrentAc() {
        return mMaxChargeCurrentAc;
    }

    public Double getTargetRangeKm() {
        return mTargetRangeKm;
    }

    public Double getTargetSoc() {
        return mTargetSoc;
    }
}
