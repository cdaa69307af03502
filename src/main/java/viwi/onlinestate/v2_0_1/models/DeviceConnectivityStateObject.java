package viwi.onlinestate.v2_0_1.models;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi DeviceConnectivityStateObject (JSON model).
 */
public class DeviceConnectivityStateObject extends ViwiObject {
    private ConnectivityState mConnectivityState;
    private Boolean mLowOnDataWarning;
    private Boolean mTimeExpiringWarning;

    public ConnectivityState getConnectivityState() {
        return mConnectivityState;
    }

    public void setConnectivityState(ConnectivityState connectivityState) {
        mConnectivityState = connectivityState;
    }

    public Boolean getLowOnDataWarning() {
        return mLowOnDataWarning;
    }

    public void setLowOnDataWarning(Boolean lowOnDataWarning) {
        mLowOnDataWarning = lowOnDataWarning;
    }

    public Boolean getTimeExpiringWarning() {
        return mTimeExpiringWarning;
    }

    public void setTimeExpiringWarning(Boolean timeExpiringWarning) {
        mTimeExpiringWarning = timeExpiringWarning;
    }
}
