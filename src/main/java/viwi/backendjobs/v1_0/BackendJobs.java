package viwi.backendjobs.v1_0;

import viwi.ViwiServiceDefinition;

/**
 * The ViWi service "backendjobs" version 1.0.
 */
public final class BackendJobs extends ViwiServiceDefinition {
    private static final BackendJobs sInstance = new BackendJobs();

    /** The resources of the service. */
    public enum Resources {
        RESOURCE_JOBS("jobs"),
        RESOURCE_JOB_ENTRIES("jobentries"),
        RESOURCE_OPERATION_ENTRIES("operationentries");

        private final String mResourceId;

        Resources(String resourceId) {
            mResourceId = resourceId;
        }

        public String getResourceId() {
            return mResourceId;
        }
    }

    private BackendJobs() {
        super("backendjobs", "1.0");
    }

    public static BackendJobs getInstance() {
        return sInstance;
    }
}
