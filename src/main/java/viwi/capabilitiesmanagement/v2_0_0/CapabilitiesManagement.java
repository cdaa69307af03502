package viwi.capabilitiesmanagement.v2_0_0;

import viwi.ViwiServiceDefinition;

/**
 * The ViWi service "capabilitiesmanagement" version 2.0.0.
 */
public final class CapabilitiesManagement extends ViwiServiceDefinition {
    private static final CapabilitiesManagement sInstance = new CapabilitiesManagement();

    /** The resources of the service. */
    public enum Resources {
        RESOURCE_ECU_CAPABILITIES("ecucapabilities");

        private final String mResourceId;

        Resources(String resourceId) {
            mResourceId = resourceId;
        }

        public String getResourceId() {
            return mResourceId;
        }
    }

    private CapabilitiesManagement() {
        super("capabilitiesmanagement", "2.0.0");
    }

    public static CapabilitiesManagement getInstance() {
        return sInstance;
    }
}
