package viwi.common.v1_0;

import coreservices.util.ViwiJsonConverter;

import viwi.ViwiServiceDefinition;

/**
 * The ViWi resources the program serves or uses: service, resource id, model class and JSON converter.
 */
public enum ViwiResource {
    CSM_SERVICE(viwi.servicemanagement.v1_0.ServiceManagement.getInstance(), "services",
            viwi.servicemanagement.v1_0.models.ServiceObject.class,
            viwi.servicemanagement.v1_0.jsonconverter.ServiceObjectJsonConverter.class),
    CSM_SERVICE_CHANGES(viwi.servicemanagement.v1_0.ServiceManagement.getInstance(), "servicechanges",
            viwi.servicemanagement.v1_0.models.ServiceObject.class,
            viwi.servicemanagement.v1_0.jsonconverter.ServiceObjectJsonConverter.class),
    CSM_OPERATION(viwi.servicemanagement.v1_0.ServiceManagement.getInstance(), "operations",
            viwi.servicemanagement.v1_0.models.OperationObject.class,
            viwi.servicemanagement.v1_0.jsonconverter.OperationObjectJsonConverter.class),
    CSM_LICENSE(viwi.servicemanagement.v1_0.ServiceManagement.getInstance(), "licenses",
            viwi.servicemanagement.v1_0.models.LicenseObject.class,
            viwi.servicemanagement.v1_0.jsonconverter.LicenseObjectJsonConverter.class),
    CSM_SERVICE_LIST_SYNC_STATE(viwi.servicemanagement.v1_0.ServiceManagement.getInstance(), "servicelistsyncstates",
            viwi.servicemanagement.v1_0.models.ServiceListSyncStateObject.class,
            viwi.servicemanagement.v1_0.jsonconverter.ServiceListSyncStateObjectJsonConverter.class),
    CSM_TRANSACTION_TYPE(viwi.servicemanagement.v3_0_0.ServiceManagement.getInstance(), "transactiontypes",
            viwi.servicemanagement.v3_0_0.models.TransactionTypeObject.class,
            viwi.servicemanagement.v3_0_0.jsonconverter.TransactionTypeObjectJsonConverter.class),
    CSM_HTTP_OPERATION_TYPE(viwi.servicemanagement.v3_0_0.ServiceManagement.getInstance(), "httpoperationtypes",
            viwi.servicemanagement.v3_0_0.models.HttpOperationTypeObject.class,
            viwi.servicemanagement.v3_0_0.jsonconverter.HttpOperationTypeObjectJsonConverter.class),
    CSM_MQTT_OPERATION_TYPE(viwi.servicemanagement.v3_0_0.ServiceManagement.getInstance(), "mqttoperationtypes",
            viwi.servicemanagement.v3_0_0.models.MqttOperationTypeObject.class,
            viwi.servicemanagement.v3_0_0.jsonconverter.MqttOperationTypeObjectJsonConverter.class),
    CSM_TRANSACTION_ACTIVATION_TYPE(viwi.servicemanagement.v3_0_0.ServiceManagement.getInstance(), "transactionactivationtypes",
            viwi.servicemanagement.v3_0_0.models.TransactionActivationTypeObject.class,
            viwi.servicemanagement.v3_0_0.jsonconverter.TransactionActivationTypeObjectJsonConverter.class),
    CSM_CONNECTION_STATE(viwi.servicemanagement.v3_0_0.ServiceManagement.getInstance(), "connectionstates",
            viwi.servicemanagement.v3_0_0.models.ConnectionStateObject.class,
            viwi.servicemanagement.v3_0_0.jsonconverter.ConnectionStateObjectJsonConverter.class),
    CSM_ACCESS_TOKEN(viwi.tokenmanagement.v1_0.TokenManagement.getInstance(), "accesstokens",
            viwi.tokenmanagement.v1_0.models.AccessTokenObject.class,
            viwi.tokenmanagement.v1_0.jsonconverter.AccessTokenObjectJsonConverter.class),
    CSM_PRIVACY_GROUP_1_0(viwi.privacysetup.v1_0.PrivacySetup.getInstance(), "privacygroups",
            viwi.privacysetup.v1_0.models.PrivacyGroupObject.class,
            viwi.privacysetup.v1_0.jsonconverter.PrivacyGroupObjectJsonConverter.class),
    CSM_PRIVACY_GROUP_1_6(viwi.privacysetup.v1_6_1.PrivacySetup.getInstance(), "privacygroups",
            viwi.privacysetup.v1_6_1.models.PrivacyGroupObject.class,
            viwi.privacysetup.v1_6_1.jsonconverter.PrivacyGroupObjectJsonConverter.class),
    CSM_PRIVACY_MODE(viwi.privacysetup.v1_6_1.PrivacySetup.getInstance(), "privacymodes",
            viwi.privacysetup.v1_6_1.models.PrivacyModeObject.class,
            viwi.privacysetup.v1_6_1.jsonconverter.PrivacyModeObjectJsonConverter.class),
    CSM_FACTORY_RESET(viwi.factoryreset.FactoryReset.getInstance(), "resets",
            viwi.factoryreset.v1_3_0.models.ResetObject.class,
            viwi.factoryreset.v1_3_0.jsonconverter.ResetObjectJsonConverter.class),
    CSM_ITEM(viwi.onlinekvs.v1_0.OnlineKvs.getInstance(), "items",
            viwi.onlinekvs.v1_0.models.ItemObject.class,
            viwi.onlinekvs.v1_0.jsonconverter.ItemObjectJsonConverter.class),
    CSM_NETWORK_PROVIDER(viwi.onlinestate.v1_0.OnlineState.getInstance(), "networkproviders",
            viwi.onlinestate.v1_0.models.NetworkProviderObject.class,
            viwi.onlinestate.v1_0.jsonconverter.NetworkProviderObjectJsonConverter.class),
    CSM_MODEM_DEVICE(viwi.onlinestate.v1_0.OnlineState.getInstance(), "modemdevices",
            viwi.onlinestate.v1_0.models.ModemDeviceObject.class,
            viwi.onlinestate.v1_0.jsonconverter.ModemDeviceObjectJsonConverter.class),
    CSM_SIM_DATA(viwi.onlinestate.v1_0.OnlineState.getInstance(), "simdata",
            viwi.onlinestate.v1_0.models.SimDataObject.class,
            viwi.onlinestate.v1_0.jsonconverter.SimDataObjectJsonConverter.class),
    CSM_DNS_CONFIGURATION(viwi.onlinestate.v1_0.OnlineState.getInstance(), "dnsconfigurations",
            viwi.onlinestate.v1_0.models.DnsConfigurationObject.class,
            viwi.onlinestate.v1_0.jsonconverter.DnsConfigurationObjectJsonConverter.class),
    CSM_DEVICE_CONNECTIVITY_STATE(viwi.onlinestate.v2_0_1.OnlineState.getInstance(), "deviceconnectivitystates",
            viwi.onlinestate.v2_0_1.models.DeviceConnectivityStateObject.class,
            viwi.onlinestate.v2_0_1.jsonconverter.DeviceConnectivityStateObjectJsonConverter.class),
    CSM_EXTERNAL_DNS_CONFIGURATION(viwi.onlinestate.v2_0_1.OnlineState.getInstance(), "externaldnsconfiguration",
            viwi.onlinestate.v2_0_1.models.ExternalDnsConfigurationObject.class,
            viwi.onlinestate.v2_0_1.jsonconverter.ExternalDnsConfigurationObjectJsonConverter.class),
    CSM_APN(viwi.apnmanagement.v1_0.ApnManagement.getInstance(), "apns",
            viwi.apnmanagement.v1_0.models.ApnObject.class,
            viwi.apnmanagement.v1_0.jsonconverter.ApnObjectJsonConverter.class),
    CSM_JOB(viwi.backendjobs.v1_0.BackendJobs.getInstance(), "jobs",
            viwi.backendjobs.v1_0.models.JobObject.class,
            viwi.backendjobs.v1_0.jsonconverter.JobObjectJsonConverter.class),
    CSM_JOB_ENTRY(viwi.backendjobs.v1_0.BackendJobs.getInstance(), "jobentries",
            viwi.backendjobs.v1_0.models.JobEntryObject.class,
            viwi.backendjobs.v1_0.jsonconverter.JobEntryObjectJsonConverter.class),
    CSM_OPERATION_ENTRY(viwi.backendjobs.v1_0.BackendJobs.getInstance(), "operationentries",
            viwi.backendjobs.v1_0.models.OperationEntryObject.class,
            viwi.backendjobs.v1_0.jsonconverter.OperationEntryObjectJsonConverter.class),
    CSM_CAPABILITY(viwi.capabilitiesmanagement.v1_0.CapabilitiesManagement.getInstance(), "capabilities",
            viwi.capabilitiesmanagement.v1_0.models.CapabilityObject.class,
            viwi.capabilitiesmanagement.v1_0.jsonconverter.CapabilityObjectJsonConverter.class),
    CSM_ECU_CAPABILITY(viwi.capabilitiesmanagement.v2_0_0.CapabilitiesManagement.getInstance(), "ecucapabilities",
            viwi.capabilitiesmanagement.v2_0_0.models.EcuCapabilityObject.class,
            viwi.capabilitiesmanagement.v2_0_0.jsonconverter.EcuCapabilityObjectJsonConverter.class),
    CSM_AUTHENTICATION_ERRORS_REPORTS(viwi.idssecenforcersensor.IDSSecEnforcerSensor.getInstance(), "authenticationerrorreports",
            viwi.idssecenforcersensor.models.AuthenticationErrorsReportsObject.class,
            viwi.idssecenforcersensor.jsonconverter.AuthenticationErrorsReportsObjectJsonConverter.class),
    CSM_AUTHORIZATION_ERRORS_REPORTS(viwi.idssecenforcersensor.IDSSecEnforcerSensor.getInstance(), "authorizationerrorreports",
            viwi.idssecenforcersensor.models.AuthorizationErrorsReportsObject.class,
            viwi.idssecenforcersensor.jsonconverter.AuthorizationErrorsReportsObjectJsonConverter.class),
    CSM_INSTANCE_METADATA(viwi.idssecenforcersensor.IDSSecEnforcerSensor.getInstance(), "instancemetadata",
            viwi.idssecenforcersensor.models.InstanceMetadataObject.class,
            viwi.idssecenforcersensor.jsonconverter.InstanceMetadataObjectJsonConverter.class),
    CSM_TRANSPORT_SECURITY_FAILURE_REPORTS(viwi.idssecenforcersensor.IDSSecEnforcerSensor.getInstance(), "transportsecurityfailurereports",
            viwi.idssecenforcersensor.models.TransportSecurityFailureReportsObject.class,
            viwi.idssecenforcersensor.jsonconverter.TransportSecurityFailureReportsObjectJsonConverter.class),
    CSM_VTTL_CHECK_ERRORS_REPORTS(viwi.idssecenforcersensor.IDSSecEnforcerSensor.getInstance(), "vttlcheckerrorsreports",
            viwi.idssecenforcersensor.models.VttlCheckErrorsReportsObject.class,
            viwi.idssecenforcersensor.jsonconverter.VttlCheckErrorsReportsObjectJsonConverter.class),
    CSM_APN_CONFIGURATION_CHANGE_REPORT(viwi.idsmobilecomsensor.v0_2_0.IDSMobileComSensor.getInstance(), "apnconfigurationchangereports",
            viwi.idsmobilecomsensor.v0_2_0.models.ApnConfigurationChangeReportObject.class,
            viwi.idsmobilecomsensor.v0_2_0.jsonconverter.ApnConfigurationChangeReportObjectJsonConverter.class),
    CSM_FIREWALL_FILTER_REPORT(viwi.idsmobilecomsensor.v0_2_0.IDSMobileComSensor.getInstance(), "firewallfilterreports",
            viwi.idsmobilecomsensor.v0_2_0.models.FirewallFilterReportObject.class,
            viwi.idsmobilecomsensor.v0_2_0.jsonconverter.FirewallFilterReportObjectJsonConverter.class),
    CSM_NAT_UPDATE_REPORT(viwi.idsmobilecomsensor.v0_2_0.IDSMobileComSensor.getInstance(), "natupdatereports",
            viwi.idsmobilecomsensor.v0_2_0.models.NatUpdateReportObject.class,
            viwi.idsmobilecomsensor.v0_2_0.jsonconverter.NatUpdateReportObjectJsonConverter.class),
    CSM_OS_LOG_REPORT(viwi.idsmobilecomsensor.v0_2_0.IDSMobileComSensor.getInstance(), "oslogreports",
            viwi.idsmobilecomsensor.v0_2_0.models.OsLogReportObject.class,
            viwi.idsmobilecomsensor.v0_2_0.jsonconverter.OsLogReportObjectJsonConverter.class),
    CSM_SMACK_AUDIT_REPORT(viwi.idsmobilecomsensor.v0_2_0.IDSMobileComSensor.getInstance(), "smackauditreports",
            viwi.idsmobilecomsensor.v0_2_0.models.SmackAuditReportObject.class,
            viwi.idsmobilecomsensor.v0_2_0.jsonconverter.SmackAuditReportObjectJsonConverter.class),
    CSM_SMS_LOG_REPORT(viwi.idsmobilecomsensor.v0_2_0.IDSMobileComSensor.getInstance(), "smslogreports",
            viwi.idsmobilecomsensor.v0_2_0.models.SmsLogReportObject.class,
            viwi.idsmobilecomsensor.v0_2_0.jsonconverter.SmsLogReportObjectJsonConverter.class),
    CSM_VM_PROCESS_PERFORMANCE_REPORT(viwi.idsmobilecomsensor.v0_2_0.IDSMobileComSensor.getInstance(), "vmprocessperformancereports",
            viwi.idsmobilecomsensor.v0_2_0.models.VmProcessPerformanceReportObject.class,
            viwi.idsmobilecomsensor.v0_2_0.jsonconverter.VmProcessPerformanceReportObjectJsonConverter.class),
    CSM_VM_PROCESS_REPORT(viwi.idsmobilecomsensor.v0_2_0.IDSMobileComSensor.getInstance(), "vmprocessreports",
            viwi.idsmobilecomsensor.v0_2_0.models.VmProcessReportObject.class,
            viwi.idsmobilecomsensor.v0_2_0.jsonconverter.VmProcessReportObjectJsonConverter.class),
    CSM_VTTL_REPORT(viwi.idsmobilecomsensor.v0_2_0.IDSMobileComSensor.getInstance(), "vttlreports",
            viwi.idsmobilecomsensor.v0_2_0.models.VttlReportObject.class,
            viwi.idsmobilecomsensor.v0_2_0.jsonconverter.VttlReportObjectJsonConverter.class),
    CSM_SERVICE_REGISTRY(viwi.common.v1_0.ViwiServiceRegistry.getInstance(), "services",
            viwi.common.v1_0.models.ServiceObject.class,
            viwi.common.v1_0.jsonconverter.ServiceObjectJsonConverter.class),
    CSM_CERTIFICATE(viwi.plugandcharge.v0_7_1.PlugAndCharge.getInstance(), "certificates",
            viwi.cdn.v0_2_0.models.CertificateObject.class,
            viwi.cdn.v0_2_0.jsonconverter.CertificateObjectJsonConverter.class),
    CSM_MAINTENANCE_SERVICES(viwi.maintenance.v1_0_0.Maintenance.getInstance(), "services",
            viwi.maintenance.v1_0_0.models.ServiceObject.class,
            viwi.maintenance.v1_0_0.jsonconverter.ServiceObjectJsonConverter.class),
    CSM_MAINTENANCE_VALUES_INDICATIONS(viwi.maintenance.v1_0_0.Maintenance.getInstance(), "valueindications",
            viwi.maintenance.v1_0_0.models.ValueIndicationObject.class,
            viwi.maintenance.v1_0_0.jsonconverter.ValueIndicationObjectJsonConverter.class),
    CSM_VEHICLE_LANGUAGE(viwi.vehiclelanguage.v0_1_0.VehicleLanguage.getInstance(), "states",
            viwi.vehiclelanguage.v0_1_0.models.StateObject.class,
            viwi.vehiclelanguage.v0_1_0.jsonconverter.StateObjectJsonConverter.class),
    RBC_CHARGING_PLUG(viwi.chargingmanagement.core.v0_1_0.ChargingManagementCore.getInstance(), "chargingplugs",
            viwi.chargingmanagement.core.v0_1_0.models.ChargingPlugObject.class,
            viwi.chargingmanagement.core.v0_1_0.jsonconverter.ChargingPlugObjectJsonConverter.class),
    RBC_CHARGING_PROCESS_INFORMATION(viwi.chargingmanagement.core.v0_1_0.ChargingManagementCore.getInstance(), "chargingprocessinformations",
            viwi.chargingmanagement.core.v0_1_0.models.ChargingProcessInformationObject.class,
            viwi.chargingmanagement.core.v0_1_0.jsonconverter.ChargingProcessInformationObjectJsonConverter.class),
    RBC_IMMEDIATE_ACTION(viwi.chargingmanagement.core.v0_1_0.ChargingManagementCore.getInstance(), "immediateactions",
            viwi.chargingmanagement.core.v0_1_0.models.ImmediateActionObject.class,
            viwi.chargingmanagement.core.v0_1_0.jsonconverter.ImmediateActionObjectJsonConverter.class),
    RBC_IMMEDIATE_CHARGING_OPTION(viwi.chargingmanagement.core.v0_1_0.ChargingManagementCore.getInstance(), "immediatechargingoptions",
            viwi.chargingmanagement.core.v0_1_0.models.ImmediateChargingOptionObject.class,
            viwi.chargingmanagement.core.v0_1_0.jsonconverter.ImmediateChargingOptionObjectJsonConverter.class),
    RBC_NOTIFICATION(viwi.chargingmanagement.core.v0_1_0.ChargingManagementCore.getInstance(), "notifications",
            viwi.chargingmanagement.core.v0_1_0.models.NotificationObject.class,
            viwi.chargingmanagement.core.v0_1_0.jsonconverter.NotificationObjectJsonConverter.class),
    RBC_SWITCH_CONTROL(viwi.chargingmanagement.core.v0_1_0.ChargingManagementCore.getInstance(), "switchcontrols",
            viwi.chargingmanagement.core.v0_1_0.models.SwitchControlObject.class,
            viwi.chargingmanagement.core.v0_1_0.jsonconverter.SwitchControlObjectJsonConverter.class),
    RBC_VALUE_CONTROL(viwi.chargingmanagement.core.v0_1_0.ChargingManagementCore.getInstance(), "valuecontrols",
            viwi.chargingmanagement.core.v0_1_0.models.ValueControlObject.class,
            viwi.chargingmanagement.core.v0_1_0.jsonconverter.ValueControlObjectJsonConverter.class),
    RBC_VALUE_INDICATION(viwi.chargingmanagement.core.v0_1_0.ChargingManagementCore.getInstance(), "valueindications",
            viwi.chargingmanagement.core.v0_1_0.models.ValueIndicationObject.class,
            viwi.chargingmanagement.core.v0_1_0.jsonconverter.ValueIndicationObjectJsonConverter.class),
    RPT_CHARGING_PROFILE(viwi.chargingmanagement.extended.v0_2_0.ChargingManagementExtended.getInstance(), "chargingprofiles",
            viwi.chargingmanagement.extended.v0_2_0.models.ChargingProfileObject.class,
            viwi.chargingmanagement.extended.v0_2_0.jsonconverter.ChargingProfileObjectJsonConverter.class),
    RPT_CHARGING_TIMER(viwi.chargingmanagement.extended.v0_2_0.ChargingManagementExtended.getInstance(), "chargingtimers",
            viwi.chargingmanagement.extended.v0_2_0.models.ChargingTimerObject.class,
            viwi.chargingmanagement.extended.v0_2_0.jsonconverter.ChargingTimerObjectJsonConverter.class),
    RPT_NEXT_CHARGING_TIMER(viwi.chargingmanagement.extended.v0_2_0.ChargingManagementExtended.getInstance(), "nextchargingtimers",
            viwi.chargingmanagement.extended.v0_2_0.models.NextChargingTimerObject.class,
            viwi.chargingmanagement.extended.v0_2_0.jsonconverter.NextChargingTimerObjectJsonConverter.class),
    RPT_PREFERRED_CHARGING_TIME(viwi.chargingmanagement.extended.v0_2_0.ChargingManagementExtended.getInstance(), "preferredchargingtimes",
            viwi.chargingmanagement.extended.v0_2_0.models.PreferredChargingTimeObject.class,
            viwi.chargingmanagement.extended.v0_2_0.jsonconverter.PreferredChargingTimeObjectJsonConverter.class),
    RPT_SETTING(viwi.chargingmanagement.extended.v0_2_0.ChargingManagementExtended.getInstance(), "settings",
            viwi.chargingmanagement.extended.v0_2_0.models.SettingObject.class,
            viwi.chargingmanagement.extended.v0_2_0.jsonconverter.SettingObjectJsonConverter.class),
    RPT_SWITCH_CONTROL(viwi.chargingmanagement.extended.v0_2_0.ChargingManagementExtended.getInstance(), "switchcontrols",
            viwi.chargingmanagement.extended.v0_2_0.models.SwitchControlObject.class,
            viwi.chargingmanagement.extended.v0_2_0.jsonconverter.SwitchControlObjectJsonConverter.class),
    RPT_VALUE_CONTROL(viwi.chargingmanagement.extended.v0_2_0.ChargingManagementExtended.getInstance(), "valuecontrols",
            viwi.chargingmanagement.extended.v0_2_0.models.ValueControlObject.class,
            viwi.chargingmanagement.extended.v0_2_0.jsonconverter.ValueControlObjectJsonConverter.class),
    RPT_VALUE_INDICATION(viwi.chargingmanagement.extended.v0_2_0.ChargingManagementExtended.getInstance(), "valueindications",
            viwi.chargingmanagement.extended.v0_2_0.models.ValueIndicationObject.class,
            viwi.chargingmanagement.extended.v0_2_0.jsonconverter.ValueIndicationObjectJsonConverter.class),
    UNDEFINED_RESOURCE(null, null, null, null);

    private final ViwiServiceDefinition mServiceDefinition;
    private final String mResourceId;
    private final Class<?> mModelClass;
    private final Class<? extends ViwiJsonConverter> mViwiConverter;

    ViwiResource(ViwiServiceDefinition serviceDefinition, String resourceId, Class<?> modelClass,
                 Class<? extends ViwiJsonConverter> viwiConverter) {
        mServiceDefinition = serviceDefinition;
        mResourceId = resourceId;
        mModelClass = modelClass;
        mViwiConverter = viwiConverter;
    }

    public ViwiServiceDefinition getServiceDefinition() {
        return mServiceDefinition;
    }

    public String getServiceId() {
        return mServiceDefinition != null ? mServiceDefinition.getServiceId() : null;
    }

    public String getResourceId() {
        return mResourceId;
    }

    public Class<? extends ViwiJsonConverter> getViwiConverter() {
        return mViwiConverter;
    }

    /**
     * @return the delay used to collect changes of this resource before the handlers are notified; 0 notifies at once
     */
    public int getNotificationDelayMillis() {
        return 0;
    }

    /**
     * @return the first resource whose elements are of the given model class, UNDEFINED_RESOURCE if there is none
     */
    public static ViwiResource getViwiResourceForModelClass(Class<?> modelClass) {
        for (ViwiResource resource : values()) {
            if (resource.mModelClass != null && resource.mModelClass.equals(modelClass)) {
                return resource;
            }
        }
        return UNDEFINED_RESOURCE;
    }
}
