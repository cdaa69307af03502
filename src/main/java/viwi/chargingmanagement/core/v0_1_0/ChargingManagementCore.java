package viwi.chargingmanagement.core.v0_1_0;

import viwi.ViwiServiceDefinition;

/**
 * The ViWi service "chargingmanagementcore" version 0.1.0.
 */
public final class ChargingManagementCore extends ViwiServiceDefinition {
    private static final ChargingManagementCore sInstance = new ChargingManagementCore();

    /** The resources of the service. */
    public enum Resources {
        RESOURCE_CHARGING_PLUGS("chargingplugs"),
        RESOURCE_CHARGING_PROCESS_INFORMATIONS("chargingprocessinformations"),
        RESOURCE_IMMEDIATE_ACTIONS("immediateactions"),
        RESOURCE_IMMEDIATE_CHARGING_OPTIONS("immediatechargingoptions"),
        RESOURCE_NOTIFICATIONS("notifications"),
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

    private ChargingManagementCore() {
        super("chargingmanagementcore", "0.1.0");
    }

    public static ChargingManagementCore getInstance() {
        return sInstance;
    }
}
