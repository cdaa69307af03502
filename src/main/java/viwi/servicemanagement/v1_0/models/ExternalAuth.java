package viwi.servicemanagement.v1_0.models;

/**
 * ViWi ExternalAuth; toString() is the JSON value.
 */
public enum ExternalAuth {
    SPIN_V2("spinV2"),
    VTAN_V1("vtanV1");

    private final String mValue;

    ExternalAuth(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
