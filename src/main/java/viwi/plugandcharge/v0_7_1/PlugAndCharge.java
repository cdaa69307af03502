package viwi.plugandcharge.v0_7_1;

import viwi.ViwiServiceDefinition;

/**
 * The ViWi service "plugandcharge" version 0.7.1.
 */
public final class PlugAndCharge extends ViwiServiceDefinition {
    private static final PlugAndCharge sInstance = new PlugAndCharge();

    /** The resources of the service. */
    public enum Resources {
        RESOURCE_CERTIFICATES("certificates");

        private final String mResourceId;

        Resources(String resourceId) {
            mResourceId = resourceId;
        }

        public String getResourceId() {
            return mResourceId;
        }
    }

    private PlugAndCharge() {
        super("plugandcharge", "0.7.1");
    }

    public static PlugAndCharge getInstance() {
        return sInstance;
    }
}
