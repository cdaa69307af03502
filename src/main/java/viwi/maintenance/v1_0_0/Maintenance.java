package viwi.maintenance.v1_0_0;

import viwi.ViwiServiceDefinition;

/**
 * The ViWi service "maintenance" version 1.0.0.
 */
public final class Maintenance extends ViwiServiceDefinition {
    private static final Maintenance sInstance = new Maintenance();

    /** The resources of the service. */
    public enum Resources {
        RESOURCE_SERVICES("services"),
        RESOURCE_VALUE_INDICATIONS("valueindications");

        private final String mResourceId;

        Resources(String resourceId) {
            mResourceId = resourceId;
        }

        public String getResourceId() {
            return mResourceId;
        }
    }

    private Maintenance() {
        super("maintenance", "1.0.0");
    }

    public static Maintenance getInstance() {
        return sInstance;
    }
}
