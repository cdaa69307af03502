package viwi.privacysetup.v1_0;

import viwi.ViwiServiceDefinition;

/**
 * The ViWi service "privacysetup" version 1.0.
 */
public final class PrivacySetup extends ViwiServiceDefinition {
    private static final PrivacySetup sInstance = new PrivacySetup();

    /** The resources of the service. */
    public enum Resources {
        RESOURCE_PRIVACY_GROUPS("privacygroups");

        private final String mResourceId;

        Resources(String resourceId) {
            mResourceId = resourceId;
        }

        public String getResourceId() {
            return mResourceId;
        }
    }

    private PrivacySetup() {
        super("privacysetup", "1.0");
    }

    public static PrivacySetup getInstance() {
        return sInstance;
    }
}
