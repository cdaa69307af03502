package viwi.onlinestate.v1_0.models;

/**
 * ViWi NetworkRegistrationState; toString() is the JSON value.
 */
public enum NetworkRegistrationState {
    NOT_REGISTERED_AND_NOT_SEARCHING("notRegisteredAndNotSearching", "not_registered_and_not_searching"),
    SEARCHING("searching", "searching"),
    REGISTERED("registered", "registered"),
    REGISTERED_AND_ROAMING("registeredAndRoaming", "registered_and_roaming"),
    DENIED("denied", "denied");

    private static volatile boolean sUseNamesOfV2 = false;

    private final String mValue;
    private final String mValueV2;

    NetworkRegistrationState(String value, String valueV2) {
        mValue = value;
        mValueV2 = valueV2;
    }

    /**
     * Switches the JSON values to those of the service version 2.
     */
    public static void useNamesOfV2() {
        sUseNamesOfV2 = true;
    }

    @Override
    public String toString() {
        return sUseNamesOfV2 ? mValueV2 : mValue;
    }
}
