package viwi.servicemanagement.v3_0_0;

import viwi.ViwiServiceDefinition;

/**
 * The ViWi service "servicemanagement" version 3.0.0.
 */
public final class ServiceManagement extends ViwiServiceDefinition {
    private static final ServiceManagement sInstance = new ServiceManagement();

    /** The resources of the service. */
    public enum Resources {
        TRANSACTION_TYPES("transactiontypes"),
        HTTP_OPERATION_TYPES("httpoperationtypes"),
        MQTT_OPERATION_TYPES("mqttoperationtypes"),
        TRANSACTION_ACTIVATION_TYPES("transactionactivationtypes"),
        CONNECTION_STATES("connectionstates");

        private final String mResourceId;

        Resources(String resourceId) {
            mResourceId = resourceId;
        }

        public String getResourceId() {
            return mResourceId;
        }
    }

    private ServiceManagement() {
        super("servicemanagement", "3.0.0");
    }

    public static ServiceManagement getInstance() {
        return sInstance;
    }
}
