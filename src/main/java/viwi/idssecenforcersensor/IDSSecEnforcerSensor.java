package viwi.idssecenforcersensor;

import viwi.ViwiServiceDefinition;

/**
 * The ViWi service "idssecenforcersensor" version 1.0.
 */
public final class IDSSecEnforcerSensor extends ViwiServiceDefinition {
    private static final IDSSecEnforcerSensor sInstance = new IDSSecEnforcerSensor();

    /** The resources of the service. */
    public enum Resources {
        RESOURCE_AUTHENTICATION_ERROR_REPORTS("authenticationerrorreports"),
        RESOURCE_AUTHORIZATION_ERROR_REPORTS("authorizationerrorreports"),
        RESOURCE_INSTANCE_META_DATA("instancemetadata"),
        RESOURCE_TRANSPORT_SECURITY_FAILURE_REPORTS("transportsecurityfailurereports"),
        RESOURCE_VTTL_CHECK_ERRORS_REPORT("vttlcheckerrorsreports");

        private final String mResourceId;

        Resources(String resourceId) {
            mResourceId = resourceId;
        }

        public String getResourceId() {
            return mResourceId;
        }
    }

    private IDSSecEnforcerSensor() {
        super("idssecenforcersensor", "1.0");
    }

    public static IDSSecEnforcerSensor getInstance() {
        return sInstance;
    }
}
