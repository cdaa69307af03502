package viwi.onlinestate.v1_0;

import viwi.ViwiServiceDefinition;

/**
 * The ViWi service "onlinestate" version 1.0.
 */
public final class OnlineState extends ViwiServiceDefinition {
    private static final OnlineState sInstance = new OnlineState();

    /** The resources of the service. */
    public enum Resources {
        RESOURCE_NETWORK_PROVIDERS("networkproviders"),
        RESOURCE_MODEM_DEVICES("modemdevices"),
        RESOURCE_SIM_DATA("simdata"),
        RESOURCE_DNS_CONFIGURATION("dnsconfigurations");

        private final String mResourceId;

        Resources(String resourceId) {
            mResourceId = resourceId;
        }

        public String getResourceId() {
            return mResourceId;
        }
    }

    private OnlineState() {
        super("onlinestate", "1.0");
    }

    public static OnlineState getInstance() {
        return sInstance;
    }
}
