package viwi.tokenmanagement.v1_0;

import viwi.ViwiServiceDefinition;

/**
 * The ViWi service "tokenmanagement" version 1.0.
 */
public final class TokenManagement extends ViwiServiceDefinition {
    private static final TokenManagement sInstance = new TokenManagement();

    /** The resources of the service. */
    public enum Resources {
        RESOURCE_ACCESS_TOKENS("accesstokens");

        private final String mResourceId;

        Resources(String resourceId) {
            mResourceId = resourceId;
        }

        public String getResourceId() {
            return mResourceId;
        }
    }

    private TokenManagement() {
        super("tokenmanagement", "1.0");
    }

    public static TokenManagement getInstance() {
        return sInstance;
    }
}
