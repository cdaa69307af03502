package viwi.servicemanagement.v3_0_0.models;

/**
 * ViWi ConnectionState; toString() is the JSON value.
 */
public enum ConnectionState {
    connectionStateConnected,
    connectionStateOnDemand,
    connectionStateTempDisconnected,
    connectionStateDeactivated;
}
