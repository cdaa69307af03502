package viwi.apnmanagement.v1_0;

import viwi.ViwiServiceDefinition;

/**
 * The ViWi service "apnmanagement" version 1.0.
 */
public final class ApnManagement extends ViwiServiceDefinition {
    private static final ApnManagement sInstance = new ApnManagement();

    /** The resources of the service. */
    public enum Resources {
        RESOURCE_APNS("apns");

        private final String mResourceId;

        Resources(String resourceId) {
            mResourceId = resourceId;
        }

        public String getResourceId() {
            return mResourceId;
        }
    }

    private ApnManagement() {
        super("apnmanagement", "1.0");
    }

    public static ApnManagement getInstance() {
        return sInstance;
    }
}
