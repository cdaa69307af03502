package coreservices.diagnostics.adaptationConstants;

/**
 * Privacy mode for unknown (anonymous) users: apply the default settings or keep the last settings.
 */
public enum UnknownUsersPrivacyMode {
    Apply_Default_Settings(0),
    Apply_Last_Settings(1);

    private final int mId;

    UnknownUsersPrivacyMode(int id) {
        mId = id;
    }

    public static UnknownUsersPrivacyMode getValueOf(int id) {
        for (UnknownUsersPrivacyMode mode : values()) {
            if (mode.mId == id) {
                return mode;
            }
        }
        return null;
    }
}
