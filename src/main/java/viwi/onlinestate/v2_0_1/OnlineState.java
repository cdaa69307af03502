package viwi.onlinestate.v2_0_1;

import viwi.ViwiServiceDefinition;

/**
 * The ViWi service "onlinestate" version 2.0.1.
 */
public final class OnlineState extends ViwiServiceDefinition {
    private static final OnlineState sInstance = new OnlineState();

    /** The resources of the service. */
    public enum Resources {
        RESOURCE_DEVICE_CONNECTIVITY_STATE("deviceconnectivitystates"),
        RESOURCE_EXTERNAL_DNS_CONFIGURATION("externaldnsconfiguration");

        private final String mResourceId;

        Resources(String resourceId) {
            mResourceId = resourceId;
        }

        public String getResourceId() {
            return mResourceId;
        }
    }

    private OnlineState() {
        super("onlinestate", "2.0.1");
    }

    public static OnlineState getInstance() {
        return sInstance;
    }
}
