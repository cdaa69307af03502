package viwi.servicemanagement.v1_0.models;

/**
 * ViWi DisableReasons; toString() is the JSON value.
 */
public enum DisableReasons {
    TERMS_AND_CONDITIONS_NOT_ACCEPTED("termsAndConditionsNotAccepted"),
    PRIMARY_USER_NOT_VERIFIED("primaryUserNotVerified"),
    NO_ACTIVE_LICENSE("noActiveLicense"),
    INITIALLY_DISABLED("initiallyDisabled"),
    SWITCHED_OFF("switchedOff"),
    DEACTIVATED("deactivated"),
    LOCAL_VEHICLE_DISABLED("localVehicleDisabled"),
    PRIVACY_CONFLICT("privacyConflict");

    private final String mValue;

    DisableReasons(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
