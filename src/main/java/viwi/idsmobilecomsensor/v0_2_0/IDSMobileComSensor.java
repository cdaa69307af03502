package viwi.idsmobilecomsensor.v0_2_0;

import viwi.ViwiServiceDefinition;

/**
 * The ViWi service "idsmobilecomsensor" version 0.2.0.
 */
public final class IDSMobileComSensor extends ViwiServiceDefinition {
    private static final IDSMobileComSensor sInstance = new IDSMobileComSensor();

    /** The resources of the service. */
    public enum Resources {
        RESOURCE_APN_CONFIGURATION_CHANGE_REPORTS("apnconfigurationchangereports"),
        RESOURCE_FIREWALL_FILTER_REPORTS("firewallfilterreports"),
        RESOURCE_NAT_UPDATE_REPORTS("natupdatereports"),
        RESOURCE_OS_LOG_REPORTS("oslogreports"),
        RESOURCE_SMACK_AUDIT_REPORTS("smackauditreports"),
        RESOURCE_SMS_LOG_REPORTS("smslogreports"),
        RESOURCE_VM_PROCESS_PERFORMANCE_REPORTS("vmprocessperformancereports"),
        RESOURCE_VM_PROCESS_REPORTS("vmprocessreports"),
        RESOURCE_VTTL_REPORTS("vttlreports");

        private final String mResourceId;

        Resources(String resourceId) {
            mResourceId = resourceId;
        }

        public String getResourceId() {
            return mResourceId;
        }
    }

    private IDSMobileComSensor() {
        super("idsmobilecomsensor", "0.2.0");
    }

    public static IDSMobileComSensor getInstance() {
        return sInstance;
    }
}
