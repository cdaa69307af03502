package viwi.onlinestate.v2_0_1.models;

/**
 * ViWi ConnectivityState; toString() is the JSON value.
 */
public enum ConnectivityState {
    CONNECTED("connected"),
    NOT_CONFIGURED("notConfigured"),
    OUT_OF_DATA("outOfData"),
    OUT_OF_TIME("outOfTime"),
    OUT_OF_REGION("outOfRegion"),
    DEACTIVATED_SW("deactivatedSw"),
    DEACTIVATED_HW("deactivatedHw"),
    NO_NETWORK_REACHABLE("noNetworkReachable"),
    BAD_NETWORK_QUALITY("badNetworkQuality");

    private final String mValue;

    ConnectivityState(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
