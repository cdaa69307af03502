package coreservices.diagnostics.adaptationConstants;

/**
 * Privacy mode of the data collector as stored by the diagnosis adaptation.
 */
public enum DataCollectorPrivacyMode {
    No_Data_Collection(0),
    Only_Interest_Consideration(1),
    Only_Data_Collection_Consent(2),
    Data_Collection_Full_Activated(3);

    private final int mId;

    DataCollectorPrivacyMode(int id) {
        mId = id;
    }

    public int id() {
        return mId;
    }

    public static DataCollectorPrivacyMode getValueOf(int id) {
        for (DataCollectorPrivacyMode mode : values()) {
            if (mode.mId == id) {
                return mode;
            }
        }
        return null;
    }
}
