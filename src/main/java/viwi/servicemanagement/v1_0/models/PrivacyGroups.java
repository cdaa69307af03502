package viwi.servicemanagement.v1_0.models;

/**
 * ViWi PrivacyGroups; toString() is the JSON value.
 */
public enum PrivacyGroups {
    PERSONAL_VEHICLE("personalVehicle"),
    PSEUDONYMOUS_GPS("pseudonymousGps"),
    BASED_ON_BALANCED_INTEREST_DATA("basedOnBalancedInterestData"),
    BASED_ON_CONSENT_DATA("basedOnConsentData"),
    PERSONAL_USER("personalUser"),
    PERSONAL_GPS("personalGps"),
    DORMANT_SERVICE("dormantService");

    private final String mValue;

    PrivacyGroups(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
