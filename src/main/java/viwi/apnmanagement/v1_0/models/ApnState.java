package viwi.apnmanagement.v1_0.models;

/**
 * ViWi ApnState; toString() is the JSON value.
 */
public enum ApnState {
    AVAILABLE("available"),
    VOLUMES_EXPIRED("volumesExpired"),
    TIME_EXPIRED("timeExpired"),
    NA("na"),
    NOT_CONFIGURED("notConfigured");

    private final String mValue;

    ApnState(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
