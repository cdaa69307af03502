package viwi.common.v1_0;

import viwi.ViwiServiceDefinition;

/**
 * The ViWi service "serviceregistry" version 1.0.
 */
public final class ViwiServiceRegistry extends ViwiServiceDefinition {
    private static final ViwiServiceRegistry sInstance = new ViwiServiceRegistry();

    /** The resources of the service. */
    public enum Resources {
        RESOURCE_SERVICES("services");

        private final String mResourceId;

        Resources(String resourceId) {
            mResourceId = resourceId;
        }

        public String getResourceId() {
            return mResourceId;
        }
    }

    private ViwiServiceRegistry() {
        super("serviceregistry", "1.0");
    }

    public static ViwiServiceRegistry getInstance() {
        return sInstance;
    }
}
