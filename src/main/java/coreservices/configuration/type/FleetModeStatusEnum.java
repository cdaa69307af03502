/*
 * Wraps FleetModeStatusType as a two-constant enum and resolves a constant from an MBB value by
 * comparing toString() results.
 */
package coreservices.configuration.type;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.FleetModeStatusType;

public enum FleetModeStatusEnum {
    DISABLED(FleetModeStatusType.Disabled),
    ENABLED(FleetModeStatusType.Enabled);

    private FleetModeStatusType mbbValue;

    FleetModeStatusEnum(FleetModeStatusType mbbValue) {
        this.mbbValue = mbbValue;
    }

    public FleetModeStatusType getMbbValue() {
        return mbbValue;
    }

    /**
     * The constants are shared singletons, so this setter changes the mapping for every caller.
     */
    public void setMbbValue(FleetModeStatusType mbbValue) {
        this.mbbValue = mbbValue;
    }

    public static FleetModeStatusEnum fromMbbValue(FleetModeStatusType mbbValue) {
        if (mbbValue != null) {
            for (FleetModeStatusEnum fleetModeStatusEnum : values()) {
                if (fleetModeStatusEnum.getMbbValue().toString().equals(mbbValue.toString())) {
                    return fleetModeStatusEnum;
                }
            }
        }
        // A null value or one that matches nothing returns DISABLED, so fromMbbValue never returns
        // null.
        return DISABLED;
    }
}
