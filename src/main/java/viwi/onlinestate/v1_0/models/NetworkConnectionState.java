package viwi.onlinestate.v1_0.models;

/**
 * ViWi NetworkConnectionState; toString() is the JSON value.
 */
public enum NetworkConnectionState {
    DISCONNECTED("disconnected"),
    AUTHENTICATING("authenticating"),
    CONNECTED("connected"),
    SUSPENDING("suspending");

    private final String mValue;

    NetworkConnectionState(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
