package viwi.servicemanagement.v1_0.models;

/**
 * ViWi State; toString() is the JSON value.
 */
public enum State {
    NOT_LICENSED("notLicensed"),
    NOT_ACTIVATED("notActivated"),
    ACTIVATED("activated"),
    OFFERED("offered"),
    EXPIRED("expired");

    private final String mValue;

    State(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
