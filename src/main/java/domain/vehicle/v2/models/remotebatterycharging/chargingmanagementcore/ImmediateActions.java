package domain.vehicle.v2.models.remotebatterycharging.chargingmanagementcore;

import domain.vehicle.v2.models.PubSubMsgModel;

public class ImmediateActions extends PubSubMsgModel {

    private Double mImmediateActionTimeMin;
    private Double mImmediateActionRangeKm;
    private Double mImmediateActionSoc;
    private Boolean mStartStopCharging;
    private String mRestrictionReason;

    public ImmediateActions() {
    }

    public ImmediateActions(Double immediateActionTimeMin, Double immediateActionRangeKm, Double immediateActionSoc, Boolean startStopCharging, String restrictionReason) {
        mImmediateActionTimeMin = immediateActionTimeMin;
        mImmediateActionRangeKm = immediateActionRangeKm;
        mImmediateActionSoc = immediateActionSoc;
        mStartStopCharging = startStopCharging;
        mRestrictionReason = restrictionReason;
    }

    public Double getImmediateActionTimeMin() {
        return mImmediateActionTimeMin;
    }

    public Double getImmediateActionRangeKm() {
        return mImmediateActionRangeKm;
    }

    public Double getImmediateActionSoc() {
        return mImmediateActionSoc;
    }

    public Boolean getStartStopCharging() {
        return mStartStopCharging;
    }

    public String getRestrictionReason() {
        return mRestrictionReason;
    }
}
