package viwi.servicemanagement.v1_0.models;

/**
 * ViWi ApnType; toString() is the JSON value.
 */
public enum ApnType {
    OEM_PAID_APN1("oemPaidApn1"),
    CUSTOMER_PAID_APN2("customerPaidApn2"),
    PERSONALIZED_USER_PAID_APN3("personalizedUserPaidApn3");

    private final String mValue;

    ApnType(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
