package viwi.capabilitiesmanagement.v1_0;

import viwi.ViwiServiceDefinition;

/**
 * The ViWi service "capabilitiesmanagement" version 1.0.
 */
public final class CapabilitiesManagement extends ViwiServiceDefinition {
    private static final CapabilitiesManagement sInstance = new CapabilitiesManagement();

    /** The resources of the service. */
    public enum Resources {
        RESOURCE_CAPABILITIES("capabilities");

        private final String mResourceId;

        Resources(String resourceId) {
            mResourceId = resourceId;
        }

        public String getResourceId() {
            return mResourceId;
        }
    }

    private CapabilitiesManagement() {
        super("capabilitiesmanagement", "1.0");
    }

    public static CapabilitiesManagement getInstance() {
        return sInstance;
    }
}
