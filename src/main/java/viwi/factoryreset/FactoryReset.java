package viwi.factoryreset;

import viwi.ViwiServiceDefinition;

/**
 * The ViWi service "factoryreset" version 1.3.0.
 */
public final class FactoryReset extends ViwiServiceDefinition {
    private static final FactoryReset sInstance = new FactoryReset();

    /** The resources of the service. */
    public enum Resources {
        RESOURCE_RESETS("resets");

        private final String mResourceId;

        Resources(String resourceId) {
            mResourceId = resourceId;
        }

        public String getResourceId() {
            return mResourceId;
        }
    }

    private FactoryReset() {
        super("factoryreset", "1.3.0");
    }

    public static FactoryReset getInstance() {
        return sInstance;
    }
}
