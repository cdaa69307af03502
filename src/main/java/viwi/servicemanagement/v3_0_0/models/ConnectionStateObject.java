package viwi.servicemanagement.v3_0_0.models;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi ConnectionStateObject (JSON model).
 */
public class ConnectionStateObject extends ViwiObject {
    private ConnectionState mConnectionState;

    public ConnectionState getConnectionState() {
        return mConnectionState;
    }

    public void setConnectionState(ConnectionState connectionState) {
        mConnectionState = connectionState;
    }
}
