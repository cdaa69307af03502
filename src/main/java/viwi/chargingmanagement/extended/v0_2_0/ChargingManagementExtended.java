package viwi.chargingmanagement.extended.v0_2_0;

import viwi.ViwiServiceDefinition;

/**
 * The ViWi service "chargingmanagementextended" version 0.2.0.
 */
public final class ChargingManagementExtended extends ViwiServiceDefinition {
    private static final ChargingManagementExtended sInstance = new ChargingManagementExtended();

    /** The resources of the service. */
    public enum Resources {
        RESOURCE_CHARGING_PROFILES("chargingprofiles"),
        RESOURCE_CHARGING_TIMERS("chargingtimers"),
        RESOURCE_NEXT_CHARGING_TIMERS("nextchargingtimers"),
        RESOURCE_PREFERRED_CHARGING_TIMES("preferredchargingtimes"),
        RESOURCE_SETTINGS("settings"),
        RESOURCE_SWITCH_CONTROLS("switchcontrols"),
        RESOURCE_VALUE_CONTROLS("valuecontrols"),
        RESOURCE_VALUE_INDICATIONS("valueindications");

        private final String mResourceId;

        Resources(String resourceId) {
            mResourceId = resourceId;
        }

        public String getResourceId() {
            return mResourceId;
        }
    }

    private ChargingManagementExtended() {
        super("chargingmanagementextended", "0.2.0");
    }

    public static ChargingManagementExtended getInstance() {
        return sInstance;
    }
}
