package viwi.onlinekvs.v1_0;

import viwi.ViwiServiceDefinition;

/**
 * The ViWi service "onlinekvs" version 1.0.
 */
public final class OnlineKvs extends ViwiServiceDefinition {
    private static final OnlineKvs sInstance = new OnlineKvs();

    /** The resources of the service. */
    public enum Resources {
        RESOURCE_ITEMS("items");

        private final String mResourceId;

        Resources(String resourceId) {
            mResourceId = resourceId;
        }

        public String getResourceId() {
            return mResourceId;
        }
    }

    private OnlineKvs() {
        super("onlinekvs", "1.0");
    }

    public static OnlineKvs getInstance() {
        return sInstance;
    }
}
