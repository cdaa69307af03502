package coreservices.models;

/**
 * Constant names are lower camel case, and name() and valueOf() use them exactly as written.
 */
public enum ConnectionState {
    //  MQTT is temporary disconnected;
    connectionStateTempDisconnected,
    // MQTT connecting finished and connected
    connectionStateConnected,
    // Stop MQTT connection
    connectionStateDeactivated,
    // MQTT will connect on demand
    connectionStateOnDemand,
    // MQTT is disconnected
    connectionStateDisconnected;
}
