package viwi.servicemanagement.v1_0;

import viwi.ViwiServiceDefinition;

/**
 * The ViWi service "servicemanagement" version 1.0.
 */
public final class ServiceManagement extends ViwiServiceDefinition {
    private static final ServiceManagement sInstance = new ServiceManagement();

    /** The resources of the service. */
    public enum Resources {
        RESOURCE_SERVICES("services"),
        RESOURCE_SERVICE_CHANGES("servicechanges"),
        RESOURCE_OPERATIONS("operations"),
        RESOURCE_LICENSES("licenses"),
        RESOURCE_SERVICELIST_SYNC_STATES("servicelistsyncstates");

        private final String mResourceId;

        Resources(String resourceId) {
            mResourceId = resourceId;
        }

        public String getResourceId() {
            return mResourceId;
        }
    }

    private ServiceManagement() {
        super("servicemanagement", "1.0");
    }

    public static ServiceManagement getInstance() {
        return sInstance;
    }
}
