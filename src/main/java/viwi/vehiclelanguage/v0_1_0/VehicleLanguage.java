package viwi.vehiclelanguage.v0_1_0;

import viwi.ViwiServiceDefinition;

/**
 * The ViWi service "vehiclelanguage" version 0.1.0.
 */
public final class VehicleLanguage extends ViwiServiceDefinition {
    private static final VehicleLanguage sInstance = new VehicleLanguage();

    /** The resources of the service. */
    public enum Resources {
        RESOURCE_STATES("states");

        private final String mResourceId;

        Resources(String resourceId) {
            mResourceId = resourceId;
        }

        public String getResourceId() {
            return mResourceId;
        }
    }

    private VehicleLanguage() {
        super("vehiclelanguage", "0.1.0");
    }

    public static VehicleLanguage getInstance() {
        return sInstance;
    }
}
