package coreservices.diagnostics.adaptationConstants;

/**
 * Privacy mode of the online services as stored by the diagnosis adaptation (privacymode values).
 */
public enum PrivacyMode {
    Tracking_Data_Active(0),
    Location_Data_Active(1),
    User_Data_Active(2),
    Full_Privacy_Shape2(3);

    private final int mId;

    PrivacyMode(int id) {
        mId = id;
    }

    public int id() {
        return mId;
    }

    public static PrivacyMode getValueOf(int id) {
        for (PrivacyMode mode : values()) {
            if (mode.mId == id) {
                return mode;
            }
        }
        return null;
    }
}
