package viwi.servicemanagement.v1_0.models;

/**
 * ViWi Requires; toString() is the JSON value.
 */
public enum Requires {
    LICENSE_REQUIRED("licenseRequired"),
    TERMS_AND_CONDITIONS_REQUIRED("termsAndConditionsRequired"),
    PRIMARY_USER_REQUIRED("primaryUserRequired");

    private final String mValue;

    Requires(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
