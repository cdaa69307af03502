/*
 * Callback interface for backend-data and MQTT connection changes; both methods default to no-ops.
 */
package coreservices.net;

public interface DataConnectionListener {
    default void onBackendDataConnectionChange(boolean state) {}

    default void onMqttConnectionChange(boolean state) {}
}
