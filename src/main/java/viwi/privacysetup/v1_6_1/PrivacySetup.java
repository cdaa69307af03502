package viwi.privacysetup.v1_6_1;

import viwi.ViwiServiceDefinition;

/**
 * The ViWi service "privacysetup" version 1.6.1.
 */
public final class PrivacySetup extends ViwiServiceDefinition {
    private static final PrivacySetup sInstance = new PrivacySetup();

    /** The resources of the service. */
    public enum Resources {
        RESOURCE_PRIVACY_GROUPS("privacygroups"),
        RESOURCE_PRIVACY_MODES("privacymodes");

        private final String mResourceId;

        Resources(String resourceId) {
            mResourceId = resourceId;
        }

        public String getResourceId() {
            return mResourceId;
        }
    }

    private PrivacySetup() {
        super("privacysetup", "1.6.1");
    }

    public static PrivacySetup getInstance() {
        return sInstance;
    }
}
