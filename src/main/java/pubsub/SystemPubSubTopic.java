/*
 * Declares a fixed catalogue of publish/subscribe topics as static constants in nested groups, and
 * keeps one shared map from topic to PubSubChannel. Each constant is built by
 * PubSubTopic.getPubSubTopic from a message name, a Channel and a Direction.
 * loadPubSubTopicConfiguration fills the map from a JSON file of name-to-channel pairs. The
 * channel-checked getPubSubTopicForString reads that map and can add to it. The other static
 * helpers read or change fields on the topic object itself (enabled flag, subscription count,
 * wake-lock cluster set, direction), and each returns a neutral value for a null topic.
 */
package pubsub;

import coreservices.configuration.SystemConfigData;

import java.io.FileReader;
import java.io.Reader;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.util.ajax.JSON;

import pubsub.PubSubTopic.Channel;
import pubsub.PubSubTopic.Direction;

/**
 * Holder for static constants and helpers only; it has no instance state, and all mutable data
 * lives either in mPubSubTopicToChannel or in the PubSubTopic objects passed to the helpers.
 */
public class SystemPubSubTopic {

    /**
     * Topics whose message names pair mostly with Channel.CLOUD_ATC. Java initializes the static
     * fields of a nested class the first time that class is used, so these topics are built on the
     * first access to any SystemInfo member, not when SystemPubSubTopic loads.
     */
    public static class SystemInfo {
        /**
         * Private so the group is used only through its static fields.
         */
        private SystemInfo() {
        }

        /**
         * The string is the name that identifies the topic. Configuration keys and the msgId
         * passed to getPubSubTopicForString reach PubSubTopic through this same name parameter, so
         * the field name itself plays no part in matching.
         */
        public static final PubSubTopic PROCESS_REQUEST = PubSubTopic
                .getPubSubTopic("ProcessRequest", Channel.CLOUD_ATC, Direction.OUT);
        public static final PubSubTopic PROCESS_RESPONSE = PubSubTopic
                .getPubSubTopic("ProcessResponse", Channel.CLOUD_ATC, Direction.IN);
        public static final PubSubTopic POWER_REQUEST = PubSubTopic
                .getPubSubTopic("PowerRequest", Channel.CLOUD_ATC, Direction.OUT);
        public static final PubSubTopic POWER_RESPONSE = PubSubTopic
                .getPubSubTopic("PowerResponse", Channel.CLOUD_ATC, Direction.IN);
        /**
         * Request/response direction is set per pair, not by suffix: here the request is IN and
         * the response OUT, the reverse of PROCESS_REQUEST/PROCESS_RESPONSE. isIncoming and
         * isOutgoing follow the Direction value only.
         */
        public static final PubSubTopic VEHICLE_INFO_REQUEST = PubSubTopic
                .getPubSubTopic("VehicleInfoRequest", Channel.CLOUD_ATC, Direction.IN);
        public static final PubSubTopic VEHICLE_INFO_RESPONSE = PubSubTopic
                .getPubSubTopic("VehicleInfoResponse", Channel.CLOUD_ATC, Direction.OUT);
        public static final PubSubTopic SMS_SEND_REQUEST = PubSubTopic
                .getPubSubTopic("SmsSendRequest", Channel.CLOUD_ATC, Direction.IN);
        public static final PubSubTopic SMS_SEND_RESPONSE = PubSubTopic
                .getPubSubTopic("SmsSendResponse", Channel.CLOUD_ATC, Direction.OUT);
        /**
         * The string must be kept exactly as written; a changed spelling would no longer equal the
         * name carried by configuration keys or msgId values for this topic.
         */
        public static final PubSubTopic SMS_RECIEVE = PubSubTopic
                .getPubSubTopic("SmsRecieve", Channel.CLOUD_ATC, Direction.OUT);
        public static final PubSubTopic SMS_RECIEVE_ACK = PubSubTopic
                .getPubSubTopic("SmsRecieveAck", Channel.CLOUD_ATC, Direction.IN);
        public static final PubSubTopic DATA_STATE_NOTIFICATION = PubSubTopic
                .getPubSubTopic("DataStateNotification", Channel.CLOUD_ATC, Direction.OUT);
        public static final PubSubTopic MODEM_INFO_REQUEST = PubSubTopic
                .getPubSubTopic("ModemInfoRequest", Channel.CLOUD_ATC, Direction.IN);
        public static final PubSubTopic MODEM_INFO_RESPONSE = PubSubTopic
                .getPubSubTopic("ModemInfoResponse", Channel.CLOUD_ATC, Direction.OUT);
        public static final PubSubTopic MODEM_STATE_NOTIFICATION = PubSubTopic
                .getPubSubTopic("ModemStateNotification", Channel.CLOUD_ATC, Direction.OUT);
        public static final PubSubTopic SERVICE_INIT_REQUEST = PubSubTopic
                .getPubSubTopic("ServiceInitRequest", Channel.CLOUD_ATC, Direction.OUT);
        public static final PubSubTopic SERVICE_INIT_RESPONSE = PubSubTopic
                .getPubSubTopic("ServiceInitResponse", Channel.CLOUD_ATC, Direction.IN);
        public static final PubSubTopic CONFIGURE_UPSTREAM_REQUEST = PubSubTopic
                .getPubSubTopic("ConfigureUpstreamRequest", Channel.CLOUD_ATC, Direction.IN);
        public static final PubSubTopic CONFIGURE_UPSTREAM_RESPONSE = PubSubTopic
                .getPubSubTopic("ConfigureUpstreamResponse", Channel.CLOUD_ATC, Direction.OUT);
        public static final PubSubTopic VOICE_NOTIFICATION = PubSubTopic
                .getPubSubTopic("VoiceNotification", Channel.CLOUD_ATC, Direction.OUT);

        /**
         * These last two SystemInfo topics use Channel.SYS_ICAS instead of CLOUD_ATC, with the
         * result OUT and the trigger IN.
         */
        public static final PubSubTopic POWER_STATE_TRIGGER_RESULT = PubSubTopic
                .getPubSubTopic("PowerStateTriggerResult", Channel.SYS_ICAS, Direction.OUT);
        public static final PubSubTopic POWER_STATE_TRIGGER = PubSubTopic
                .getPubSubTopic("PowerStateTrigger", Channel.SYS_ICAS, Direction.IN);

    }

    /**
     * A single inbound CLOUD_MQTT topic; unlike SystemInfo, this group has a default public
     * constructor.
     */
    public static class KeyValueStore {

        public static final PubSubTopic KEY_UPDATED_JOB = PubSubTopic
                .getPubSubTopic("KvsKeyUpdatedJob", Channel.CLOUD_MQTT, Direction.IN);
    }

    /**
     * One inbound job topic and three outbound topics, all on CLOUD_MQTT.
     */
    public static class KeyValueStoreMod4 {

        public static final PubSubTopic NOTIFY_UPDATED_KEY_JOB = PubSubTopic
                .getPubSubTopic("KvsNotifyUpdatedKeyJob", Channel.CLOUD_MQTT, Direction.IN);
        public static final PubSubTopic NOTIFY_UPDATED_KEY_RESULT = PubSubTopic
                .getPubSubTopic("KvsNotifyUpdatedKeyResult", Channel.CLOUD_MQTT, Direction.OUT);
        public static final PubSubTopic NOTIFY_UPDATED_KEY_REQUEST = PubSubTopic
                .getPubSubTopic("KvsNotifyUpdatedKeyRequest", Channel.CLOUD_MQTT, Direction.OUT);
        public static final PubSubTopic UPDATE_KEY = PubSubTopic
                .getPubSubTopic("KvsUpdateKey", Channel.CLOUD_MQTT, Direction.OUT);
    }

    /**
     * Spans three channels. The *_REQ topics are OUT and the *_IND topics IN, and each *_IND
     * string drops the suffix its field name carries.
     */
    public static class ApnManagement {

        public static final PubSubTopic NOTIFY_CUSTOMER_DATA_PLAN = PubSubTopic
                .getPubSubTopic("NotifyCustomerDataplanJob", Channel.CLOUD_MQTT, Direction.IN);
        public static final PubSubTopic SOCKS_WAN_CONFIGURATION_REQ = PubSubTopic
                .getPubSubTopic("SocksWanConfigurationReq", Channel.SYS_SOCKSGW, Direction.OUT);
        public static final PubSubTopic SOCKS_WAN_CONFIGURATION_IND = PubSubTopic
                .getPubSubTopic("SocksWanConfiguration", Channel.SYS_SOCKSGW, Direction.IN);
        public static final PubSubTopic MQTT_BROKERS_STATUS_REQ = PubSubTopic
                .getPubSubTopic("MQTTBrokersStatusReq", Channel.SYS_MQTT_GW, Direction.OUT);
        public static final PubSubTopic MQTT_BROKERS_STATUS_IND = PubSubTopic
                .getPubSubTopic("MQTTBrokersStatus", Channel.SYS_MQTT_GW, Direction.IN);
    }

    /**
     * Topics on three channels; the SYS_CAIMAN ones form REQ (OUT) / RESP (IN) pairs.
     */
    public static class ThirdPartyTruststore {

        public static final PubSubTopic TPT_NOTIFY_JOB = PubSubTopic
                .getPubSubTopic("TPTNotifyJob", Channel.CLOUD_MQTT, Direction.IN);
        public static final PubSubTopic TRUST_STORE_REQ = PubSubTopic
                .getPubSubTopic("TrustStoreRequest", Channel.CLOUD_MQTT, Direction.IN);
        /**
         * Both HTTP topics here are OUT, including the status one, so isIncoming reports false for
         * TRUSTSTORE_DOWNLOAD_CERT_HTTP_STATUS.
         */
        public static final PubSubTopic TRUSTSTORE_DOWNLOAD_CERT_HTTP_REQ = PubSubTopic
                .getPubSubTopic("TSDownloadCertificateRequest", Channel.CLOUD_HTTP, Direction.OUT);
        public static final PubSubTopic TRUSTSTORE_DOWNLOAD_CERT_HTTP_STATUS = PubSubTopic
                .getPubSubTopic("TSDownloadCertificateStatus", Channel.CLOUD_HTTP, Direction.OUT);
        /**
         * Unlike most topics, this message name string is upper case with underscores; it is used
         * as written.
         */
        public static final PubSubTopic CAIMAN_TRUSTSTORE_TIMESTAMP_REQ = PubSubTopic
                .getPubSubTopic("CAIMAN_TRUSTSTORE_TIMESTAMP_REQ", Channel.SYS_CAIMAN,
                        Direction.OUT);
        public static final PubSubTopic CAIMAN_TRUSTSTORE_TIMESTAMP_RESP = PubSubTopic
                .getPubSubTopic("CAIMAN_TRUSTSTORE_TIMESTAMP_RESP", Channel.SYS_CAIMAN,
                        Direction.IN);
        public static final PubSubTopic CAIMAN_TRUSTSTORE_CONTAINERID_REQ = PubSubTopic
                .getPubSubTopic("CAIMAN_TRUSTSTORE_CONTAINERID_REQ", Channel.SYS_CAIMAN,
                        Direction.OUT);
        public static final PubSubTopic CAIMAN_TRUSTSTORE_CONTAINERID_RESP = PubSubTopic
                .getPubSubTopic("CAIMAN_TRUSTSTORE_CONTAINERID_RESP", Channel.SYS_CAIMAN,
                        Direction.IN);
    }

    /**
     * Access point connection topics. The private constructor keeps the group static-only.
     */
    public static class AccessPoint {

        private AccessPoint() {
        }

        /**
         * The indication is OUT and the request IN on SYS_SOCKSGW, the reverse of the REQ/IND
         * pairs in ApnManagement.
         */
        public static final PubSubTopic CONNECTION_STATE_IND = PubSubTopic
                .getPubSubTopic("CscAccessPointConnectionStateInd", Channel.SYS_SOCKSGW,
                        Direction.OUT);
        public static final PubSubTopic CONNECTION_STATE_REQ = PubSubTopic
                .getPubSubTopic("CscAccessPointConnectionStateReq", Channel.SYS_SOCKSGW,
                        Direction.IN);
        /**
         * Direction.ALL makes both isIncoming and isOutgoing true for this topic.
         */
        public static final PubSubTopic WIFI_STA_CONNECTION_STATE = PubSubTopic
                .getPubSubTopic("WifiStaConnectionState", Channel.SYS_MOD, Direction.ALL);
    }

    /**
     * Abstract, so the group cannot be instantiated directly; both topics are outbound on
     * CLOUD_MQTT.
     */
    public abstract static class Presence {

        public static final PubSubTopic UPDATE_USER_STATE = PubSubTopic
                .getPubSubTopic("UpdateUserState", Channel.CLOUD_MQTT, Direction.OUT);
        public static final PubSubTopic UPDATE_VEHICLE_STATE = PubSubTopic
                .getPubSubTopic("UpdateVehicleState", Channel.CLOUD_MQTT, Direction.OUT);
    }

    /**
     * Inbound CLOUD_MQTT job topics, one CLOUD_ATC notify topic and one SYS_MOD outbound notify
     * topic.
     */
    public static class User {

        public static final PubSubTopic UPDATE_VEHICLE_USER_JOB = PubSubTopic
                .getPubSubTopic("UpdateVehicleUserJob", Channel.CLOUD_MQTT, Direction.IN);
        public static final PubSubTopic UPDATE_VEHICLE_USER_LIST_JOB = PubSubTopic
                .getPubSubTopic("UpdateVehicleUserListJob", Channel.CLOUD_MQTT, Direction.IN);
        public static final PubSubTopic UPDATE_IDP_DATA_JOB = PubSubTopic
                .getPubSubTopic("UpdateIdPDataJob", Channel.CLOUD_MQTT, Direction.IN);
        public static final PubSubTopic UPDATE_SPIN_JOB = PubSubTopic
                .getPubSubTopic("UpdateSpinJob", Channel.CLOUD_MQTT, Direction.IN);
        public static final PubSubTopic FORCE_USER_LOGOUT_JOB = PubSubTopic
                .getPubSubTopic("ForceUserLogoutJob", Channel.CLOUD_MQTT, Direction.IN);
        /**
         * The message name differs from the field name; the string is what counts as the topic's
         * name.
         */
        public static final PubSubTopic UPDATE_VEHICLE_PRIMARYUSER_NOTIFY = PubSubTopic
                .getPubSubTopic("UpdatePrimaryUserNotify", Channel.CLOUD_ATC, Direction.IN);

        public static final PubSubTopic OWNER_VERIFICATION_NOTIFY = PubSubTopic
                .getPubSubTopic("RnRv1OwnerVerficationNotify", Channel.SYS_MOD, Direction.OUT);

        /**
         * Nested inside User, but Java initializes it separately: using a User constant does not
         * build these topics, and using a UserClient constant initializes only UserClient.
         */
        public static class UserClient {

            /**
             * The VEH_ARA topics split into outbound requests and inbound status topics.
             */
            public static final PubSubTopic USER_GET_USERLIST_ALL = PubSubTopic
                    .getPubSubTopic("UserGetUserListAll", Channel.VEH_ARA, Direction.OUT);
            public static final PubSubTopic USER_CREATE_REQ = PubSubTopic
                    .getPubSubTopic("UserCreateReq", Channel.VEH_ARA, Direction.OUT);
            public static final PubSubTopic USER_UPDATE_REQ = PubSubTopic
                    .getPubSubTopic("UserUpdateReq", Channel.VEH_ARA, Direction.OUT);
            public static final PubSubTopic USER_DELETE_REQ = PubSubTopic
                    .getPubSubTopic("UserDeleteReq", Channel.VEH_ARA, Direction.OUT);
            public static final PubSubTopic USER_ACTIVE_USER_STATUS = PubSubTopic
                    .getPubSubTopic("UserActiveUserStatus", Channel.VEH_ARA, Direction.IN);
            public static final PubSubTopic USER_STATUS_USERLIST_ALL = PubSubTopic
                    .getPubSubTopic("UserStatusUserListAll", Channel.VEH_ARA, Direction.IN);
            /**
             * HTTP request/response pairs: request OUT, response IN.
             */
            public static final PubSubTopic USER_DOWNLOAD_USER_REQ = PubSubTopic
                    .getPubSubTopic("UserDownloadUserRequest", Channel.CLOUD_HTTP, Direction.OUT);
            public static final PubSubTopic USER_DOWNLOAD_USER_RESP = PubSubTopic
                    .getPubSubTopic("UserDownloadUserResponse", Channel.CLOUD_HTTP, Direction.IN);
            public static final PubSubTopic USER_UPDATE_USERLIST_REQ = PubSubTopic
                    .getPubSubTopic("UserUpdateUserListRequest", Channel.CLOUD_HTTP,
                            Direction.OUT);
            public static final PubSubTopic USER_UPDATE_USERLIST_RESP = PubSubTopic
                    .getPubSubTopic("UserUpdateUserListResponse", Channel.CLOUD_HTTP,
                            Direction.IN);
            /**
             * The single VEH_VIWI topic here is inbound.
             */
            public static final PubSubTopic USER_TRIGGER_USER_DOWNLOAD = PubSubTopic
                    .getPubSubTopic("UserTriggerUserDownload", Channel.VEH_VIWI, Direction.IN);
            public static final PubSubTopic USER_VEHICLE_USER_NOTIFICATION_JOB = PubSubTopic
                    .getPubSubTopic("VehicleUserNotificationJob", Channel.CLOUD_MQTT,
                            Direction.IN);
        }
    }

    /**
     * The largest group, spanning cloud, vehicle and system channels. Several topics use
     * Direction.ALL and so count as both incoming and outgoing.
     */
    public static class CoreServiceManagemenet {

        public static final PubSubTopic VEHICLE_TRANSACTION_TYPE_LIST = PubSubTopic
                .getPubSubTopic("VehicleTransactionTypeList", Channel.CLOUD_MQTT, Direction.IN);
        public static final PubSubTopic VEHICLE_TRANSACTION_ACTIVATION_TYPE_LIST =
                PubSubTopic.getPubSubTopic("VehicleTransactionActivationTypeList",
                        Channel.CLOUD_MQTT, Direction.IN);
        public static final PubSubTopic VEHICLE_INSTALLED_BASE_REQUEST = PubSubTopic
                .getPubSubTopic("VehicleInstalledBaseRequest", Channel.CLOUD_MQTT, Direction.IN);
        public static final PubSubTopic SERVICE_LIST_NOTIFY = PubSubTopic
                .getPubSubTopic("ServiceListNotify", Channel.CLOUD_MQTT, Direction.IN);
        public static final PubSubTopic RNP_NOTIFY = PubSubTopic
                .getPubSubTopic("RnpNotify", Channel.CLOUD_MQTT, Direction.IN);
        public static final PubSubTopic BACKEND_TRANSACTION_LIST = PubSubTopic
                .getPubSubTopic("BackendTransactionList", Channel.VEH_VIWI, Direction.IN);
        public static final PubSubTopic VEHICLE_LANGUAGE = PubSubTopic
                .getPubSubTopic("VehicleLanguage", Channel.VEH_VIWI, Direction.IN);
        public static final PubSubTopic BACKENDSERVICE_CONNECTION_STATE = PubSubTopic
                .getPubSubTopic("BackendServiceConnectionState", Channel.VEH_VAL, Direction.OUT);
        public static final PubSubTopic ECU_CAPABILITY = PubSubTopic
                .getPubSubTopic("EcuCapability", Channel.VEH_VIWI, Direction.OUT);
        /**
         * The indication is OUT and the request IN here, while CAPABILITY_CACHE_ALL_OPERATIONIDS
         * below has IND as IN and REQ as OUT; the direction has to be checked per topic.
         */
        public static final PubSubTopic TRANSACTION_STATE_LIST_IND = PubSubTopic
                .getPubSubTopic("TransactionStateListInd", Channel.SYS_SERVICEROUTER,
                        Direction.OUT);
        public static final PubSubTopic TRANSACTION_STATE_LIST_REQ = PubSubTopic
                .getPubSubTopic("TransactionStateListReq", Channel.SYS_SERVICEROUTER, Direction.IN);
        public static final PubSubTopic VOICE_SERVICE_ACTIVATION_STATE = PubSubTopic
                .getPubSubTopic("VoiceServiceActivationState", Channel.SYS_ECALL, Direction.OUT);
        public static final PubSubTopic PRIVACY_MODE_REQUEST = PubSubTopic
                .getPubSubTopic("PrivacyModeRequest", Channel.VEH_VAL, Direction.OUT);
        /**
         * Report and acknowledge pairs on CLOUD_MQTT: the report goes OUT, its acknowledge comes
         * IN.
         */
        public static final PubSubTopic TRANSACTION_MANAGEMENT_HASHES = PubSubTopic
                .getPubSubTopic("TransactionManagementHashes", Channel.CLOUD_MQTT, Direction.OUT);
        public static final PubSubTopic TRANSACTION_MANAGEMENT_HASHES_ACKNOWLEDGE = PubSubTopic
                .getPubSubTopic("TransactionManagementHashesAcknowledge", Channel.CLOUD_MQTT,
                        Direction.IN);
        public static final PubSubTopic TRANSACTION_ACTIVATION_REPORT = PubSubTopic
                .getPubSubTopic("TransactionActivationReport", Channel.CLOUD_MQTT, Direction.OUT);
        public static final PubSubTopic TRANSACTION_ACTIVATION_REPORT_ACKNOWLEDGE = PubSubTopic
                .getPubSubTopic("TransactionActivationAcknowledge", Channel.CLOUD_MQTT,
                        Direction.IN);
        public static final PubSubTopic CSC_UPDATE_TRUSTSTORE_REQUEST = PubSubTopic
                .getPubSubTopic("CscUpdateTruststoreReq", Channel.SYS_SOCKSGW, Direction.IN);
        public static final PubSubTopic CAPABILITY_CACHE_ALL_OPERATIONIDS_IND = PubSubTopic
                .getPubSubTopic("CapabilityCacheAllOperationIdListInd",
                        Channel.SYS_MANIFEST_MANAGER, Direction.IN);
        public static final PubSubTopic CAPABILITY_CACHE_ALL_OPERATIONIDS_REQ = PubSubTopic
                .getPubSubTopic("CapabilityCacheAllOperationIdListReq",
                        Channel.SYS_MANIFEST_MANAGER, Direction.OUT);
        public static final PubSubTopic FLEET_MODE_STATUS = PubSubTopic
                .getPubSubTopic("FleetModeStatus", Channel.VEH_VAL, Direction.OUT);
        public static final PubSubTopic ORUSTATUS_IND = PubSubTopic
                .getPubSubTopic("ORUStatus", Channel.VEH_VAL, Direction.IN);
        /**
         * The *_IND field maps to a message name without that suffix, as in ApnManagement.
         */
        public static final PubSubTopic SOCKS_CONNECTION_REQUIRED_REQ = PubSubTopic
                .getPubSubTopic("SocksConnectionRequiredReq", Channel.SYS_SOCKSGW, Direction.OUT);
        public static final PubSubTopic SOCKS_CONNECTION_REQUIRED_IND = PubSubTopic
                .getPubSubTopic("SocksConnectionRequired", Channel.SYS_SOCKSGW, Direction.IN);
        /**
         * The SYS_MOD topics in this group all use Direction.ALL.
         */
        public static final PubSubTopic DATA_PLAN_STATUS = PubSubTopic
                .getPubSubTopic("DataPlanStatus", Channel.SYS_MOD, Direction.ALL);
        public static final PubSubTopic TRANSACTION_CONNECTION_STATES = PubSubTopic
                .getPubSubTopic("TransactionConnectionStates", Channel.VEH_VIWI, Direction.IN);
        public static final PubSubTopic FACTORY_RESET_IN_PROGRESS = PubSubTopic
                .getPubSubTopic("FactoryResetInProgress", Channel.SYS_MOD, Direction.ALL);
        public static final PubSubTopic SIM_OPERATIONAL_STATUS = PubSubTopic
                .getPubSubTopic("SimOperationalStatus", Channel.SYS_MOD, Direction.ALL);

    }

    /**
     * A single SYS_MOD topic with Direction.ALL; its message name differs from the field name.
     */
    public static class Viwi {

        public static final PubSubTopic SUBSCRIPTION_STATUS = PubSubTopic
                .getPubSubTopic("SubscriberStatus", Channel.SYS_MOD, Direction.ALL);
    }

    /**
     * IDS topics. Those on SYS_IDS_MASTER are a notification (IN) and a status IND/REQ pair, and
     * those on SYS_MOD are outbound reports.
     */
    public static class IDSMaster {

        public static final PubSubTopic IDS_MASTER_NOTIFICATION = PubSubTopic
                .getPubSubTopic("IdsMasterNotification", Channel.SYS_IDS_MASTER, Direction.IN);

        /**
         * The SYS_MOD report topics below are all OUT, and each message name is shorter than its
         * field name.
         */
        public static final PubSubTopic IDS_SEC_ENFORCER_AUTHORIZATION_ERRORS_REPORTS = PubSubTopic
                .getPubSubTopic("AuthorizationErrorsReports", Channel.SYS_MOD, Direction.OUT);
        public static final PubSubTopic IDS_SEC_ENFORCER_TRANSPORT_SECURITY_FAIL_REPORTS =
                PubSubTopic.getPubSubTopic("TransportSecurityFailureReports", Channel.SYS_MOD,
                        Direction.OUT);
        public static final PubSubTopic IDS_SEC_ENFORCER_VTTL_CHECK_ERRORS_REPORTS = PubSubTopic
                .getPubSubTopic("VttlCheckErrorsReports", Channel.SYS_MOD, Direction.OUT);

        public static final PubSubTopic IDS_MOBILE_COM_VTTL_UPDATE = PubSubTopic
                .getPubSubTopic("VttlReport", Channel.SYS_MOD, Direction.OUT);
        public static final PubSubTopic IDS_MOBILE_COM_APN_CONFIG_UPDATE = PubSubTopic
                .getPubSubTopic("ApnConfigurationChangeReport", Channel.SYS_MOD, Direction.OUT);
        public static final PubSubTopic IDS_MOBILE_COM_SMS_LOG_REPORT = PubSubTopic
                .getPubSubTopic("SmsLogReport", Channel.SYS_MOD, Direction.OUT);
        public static final PubSubTopic IDS_MOBILE_COM_FIREWALL_LOG_REPORT = PubSubTopic
                .getPubSubTopic("FirewallFilterReport", Channel.SYS_MOD, Direction.OUT);
        public static final PubSubTopic IDS_MOBILE_COM_SMACK_LOG_REPORT = PubSubTopic
                .getPubSubTopic("SmackAuditReport", Channel.SYS_MOD, Direction.OUT);
        public static final PubSubTopic IDS_MOBILE_COM_OS_LOG_REPORT = PubSubTopic
                .getPubSubTopic("OsLogReport", Channel.SYS_MOD, Direction.OUT);
        public static final PubSubTopic IDS_MOBILE_COM_PROCESS_START_STOP = PubSubTopic
                .getPubSubTopic("VmProcessReport", Channel.SYS_MOD, Direction.OUT);
        public static final PubSubTopic IDS_MOBILE_COM_PROCESS_PERFORMANCE = PubSubTopic
                .getPubSubTopic("VmProcessPerformanceReport", Channel.SYS_MOD, Direction.OUT);
        public static final PubSubTopic IDS_MOBILE_COM_NAT_UPDATE = PubSubTopic
                .getPubSubTopic("NatUpdateReport", Channel.SYS_MOD, Direction.OUT);

        /**
         * The status indication is OUT and its request IN.
         */
        public static final PubSubTopic IDS_MASTER_STATUS_IND = PubSubTopic
                .getPubSubTopic("IdsMasterStatus", Channel.SYS_IDS_MASTER, Direction.OUT);
        public static final PubSubTopic IDS_MASTER_STATUS_REQ = PubSubTopic
                .getPubSubTopic("IdsMasterStatusReq", Channel.SYS_IDS_MASTER, Direction.IN);

    }

    /**
     * A single outbound CLOUD_MQTT topic.
     */
    public static class ECUInfo {

        public static final PubSubTopic VEHICLE_INSTALLED_BASE = PubSubTopic
                .getPubSubTopic("VehicleInstalledBase", Channel.CLOUD_MQTT, Direction.OUT);
    }

    /**
     * CLOUD_ATC jobs come IN and their status or error messages go OUT.
     */
    public static class ConfigurationParameters {

        public static final PubSubTopic CCP_NOTIFY_JOB = PubSubTopic
                .getPubSubTopic("CcpNotifyJob", Channel.CLOUD_ATC, Direction.IN);
        public static final PubSubTopic CCP_NOTIFY_JOB_STATUS = PubSubTopic
                .getPubSubTopic("CcpNotifyJobStatus", Channel.CLOUD_ATC, Direction.OUT);
        public static final PubSubTopic SET_COMMUNICATION_PARAMETERS = PubSubTopic
                .getPubSubTopic("SetCommunicationParametersJob", Channel.CLOUD_ATC, Direction.IN);
        /**
         * The field is named a response, but the message name string is different and is what
         * identifies the topic.
         */
        public static final PubSubTopic SET_COMMUNICATION_PARAMETERS_RESPONSE = PubSubTopic
                .getPubSubTopic("SetCommunicationParametersErrorRequest", Channel.CLOUD_ATC,
                        Direction.OUT);
    }

    /**
     * Configuration comes IN and status goes OUT on CLOUD_MQTT.
     */
    public static class MobileNetworkCommunicationParameter {

        public static final PubSubTopic CONFIGURATION = PubSubTopic
                .getPubSubTopic("CcpConfiguration", Channel.CLOUD_MQTT, Direction.IN);
        public static final PubSubTopic CCP_STATUS = PubSubTopic
                .getPubSubTopic("CcpStatus", Channel.CLOUD_MQTT, Direction.OUT);
    }

    /**
     * Mixes VEH_VAL_ARA and CLOUD_HTTP topics: the container is OUT and the request IN on
     * VEH_VAL_ARA.
     */
    public static class AuthTimeService {

        public static final PubSubTopic AUTH_TIME_CONTAINER = PubSubTopic
                .getPubSubTopic("AuthTimeContainer", Channel.VEH_VAL_ARA, Direction.OUT);
        public static final PubSubTopic AUTH_TIME_DEVICE_PARAMETERS = PubSubTopic
                .getPubSubTopic("AuthenticTimeDeviceParameters", Channel.CLOUD_HTTP,
                        Direction.OUT);
        public static final PubSubTopic AUTH_TIME_CLOUD_DATA = PubSubTopic
                .getPubSubTopic("AuthenticTimeCloudData", Channel.CLOUD_HTTP, Direction.IN);
        public static final PubSubTopic AUTH_TIME_PACKAGE_REQ = PubSubTopic
                .getPubSubTopic("AuthTimeReq", Channel.VEH_VAL_ARA, Direction.IN);
    }

    /**
     * NETWORK_MANAGEMENT_REQ is the only outbound topic here; the status topics come IN from five
     * different channels.
     */
    public static class Wakeup {

        public static final PubSubTopic NETWORK_MANAGEMENT_STATUS = PubSubTopic
                .getPubSubTopic("NetworkManagementStatus", Channel.VEH_VAL_ARA, Direction.IN);
        public static final PubSubTopic NETWORK_MANAGEMENT_REQ = PubSubTopic
                .getPubSubTopic("NetworkManagementReq", Channel.VEH_VAL_ARA, Direction.OUT);
        public static final PubSubTopic NETWORK_SERVICE_SYSTEM_STATUS = PubSubTopic
                .getPubSubTopic("NetworkServiceSystemStatus", Channel.SYS_ICAS, Direction.IN);
        public static final PubSubTopic NETWORK_SERVICE_DIAG_STATUS = PubSubTopic
                .getPubSubTopic("NetworkServiceDiagStatus", Channel.SYS_DIAG, Direction.IN);
        public static final PubSubTopic NETWORK_SERVICE_BAP_STATUS = PubSubTopic
                .getPubSubTopic("NetworkServiceBapStatus", Channel.VEH_BAP, Direction.IN);
        public static final PubSubTopic NETWORK_SERVICE_ARA_STATUS = PubSubTopic
                .getPubSubTopic("NetworkServiceAraStatus", Channel.VEH_ARA, Direction.IN);
    }

    /**
     * Cloud-side topics come first: MQTT jobs are IN, HTTP requests OUT and HTTP responses IN. The
     * SYS_VKMS request/response pairs follow.
     */
    public static class Vkms {

        public static final PubSubTopic VKMS_DLC_UPDATE_INITIATION = PubSubTopic
                .getPubSubTopic("VkmsDLCUpdateInitiation", Channel.CLOUD_MQTT, Direction.IN);
        public static final PubSubTopic VKMS_DLC_REQUEST = PubSubTopic
                .getPubSubTopic("VkmsDlcRequest", Channel.CLOUD_HTTP, Direction.OUT);
        public static final PubSubTopic VKMS_DLC_RESPONSE = PubSubTopic
                .getPubSubTopic("VkmsDlcResponse", Channel.CLOUD_HTTP, Direction.IN);
        public static final PubSubTopic VKMS_DLC_CHALLENGE_REQUEST = PubSubTopic
                .getPubSubTopic("VkmsDlcChallengeRequest", Channel.CLOUD_HTTP, Direction.OUT);
        public static final PubSubTopic VKMS_DLC_CHALLENGE_RESPONSE = PubSubTopic
                .getPubSubTopic("VkmsDlcChallengeResponse", Channel.CLOUD_HTTP, Direction.IN);
        public static final PubSubTopic VKMS_DLC_UPDATE_JOB = PubSubTopic
                .getPubSubTopic("VkmsDlcUpdateJob", Channel.CLOUD_MQTT, Direction.IN);
        public static final PubSubTopic VKMS_DLC_STATUS_FEEDBACK_REQUEST = PubSubTopic
                .getPubSubTopic("VkmsDlcStatusFeedbackRequest", Channel.CLOUD_HTTP, Direction.OUT);

        /**
         * Each SYS_VKMS pair is a request (OUT) and a response (IN). The message strings end in
         * JREQ/JRESP while the field names end in REQ/RESP.
         */
        public static final PubSubTopic VKMS_REMOTE_UPDATE_START_REQ = PubSubTopic
                .getPubSubTopic("VKMS_REMOTE_UPDATE_START_JREQ", Channel.SYS_VKMS, Direction.OUT);
        public static final PubSubTopic VKMS_REMOTE_UPDATE_START_RESP = PubSubTopic
                .getPubSubTopic("VKMS_REMOTE_UPDATE_START_JRESP", Channel.SYS_VKMS, Direction.IN);

        public static final PubSubTopic VKMS_REMOTE_UPDATE_STOP_REQ = PubSubTopic
                .getPubSubTopic("VKMS_REMOTE_UPDATE_STOP_JREQ", Channel.SYS_VKMS, Direction.OUT);
        public static final PubSubTopic VKMS_REMOTE_UPDATE_STOP_RESP = PubSubTopic
                .getPubSubTopic("VKMS_REMOTE_UPDATE_STOP_JRESP", Channel.SYS_VKMS, Direction.IN);

        /**
         * The message name is used exactly as written.
         */
        public static final PubSubTopic VKMS_GET_FAZIT_ID_REQ = PubSubTopic
                .getPubSubTopic("VKMS_GET_FAZIT_ID_JREQ", Channel.SYS_VKMS, Direction.OUT);
        public static final PubSubTopic VKMS_GET_FAZIT_ID_RESP = PubSubTopic
                .getPubSubTopic("VKMS_GET_FAZIT_ID_JRESP", Channel.SYS_VKMS, Direction.IN);

        public static final PubSubTopic VKMS_GET_PSS_HASH_REQ = PubSubTopic
                .getPubSubTopic("VKMS_GET_PSS_HASH_JREQ", Channel.SYS_VKMS, Direction.OUT);
        public static final PubSubTopic VKMS_GET_PSS_HASH_RESP = PubSubTopic
                .getPubSubTopic("VKMS_GET_PSS_HASH_JRESP", Channel.SYS_VKMS, Direction.IN);

        public static final PubSubTopic VKMS_GET_VKMS_VIN_REQ = PubSubTopic
                .getPubSubTopic("VKMS_GET_VKMS_VIN_JREQ", Channel.SYS_VKMS, Direction.OUT);
        public static final PubSubTopic VKMS_GET_VKMS_VIN_RESP = PubSubTopic
                .getPubSubTopic("VKMS_GET_VKMS_VIN_JRESP", Channel.SYS_VKMS, Direction.IN);

        public static final PubSubTopic VKMS_GET_IDENTITY_HASH_REQ = PubSubTopic
                .getPubSubTopic("VKMS_GET_IDENTITY_HASH_JREQ", Channel.SYS_VKMS, Direction.OUT);
        public static final PubSubTopic VKMS_GET_IDENTITY_HASH_RESP = PubSubTopic
                .getPubSubTopic("VKMS_GET_IDENTITY_HASH_JRESP", Channel.SYS_VKMS, Direction.IN);

        public static final PubSubTopic VKMS_GET_TRAINING_COUNTER_REQ = PubSubTopic
                .getPubSubTopic("VKMS_GET_TRAINING_COUNTER_JREQ", Channel.SYS_VKMS, Direction.OUT);
        public static final PubSubTopic VKMS_GET_TRAINING_COUNTER_RESP = PubSubTopic
                .getPubSubTopic("VKMS_GET_TRAINING_COUNTER_JRESP", Channel.SYS_VKMS, Direction.IN);

        public static final PubSubTopic VKMS_HANDLE_DLC_REQ = PubSubTopic
                .getPubSubTopic("VKMS_HANDLE_DLC_JREQ", Channel.SYS_VKMS, Direction.OUT);
        public static final PubSubTopic VKMS_HANDLE_DLC_RESP = PubSubTopic
                .getPubSubTopic("VKMS_HANDLE_DLC_JRESP", Channel.SYS_VKMS, Direction.IN);

        /**
         * Sits in this group but uses Channel.SYS_SERVICEROUTER and Direction.IN.
         */
        public static final PubSubTopic RESET_REGISTER_AND_PAIRING = PubSubTopic
                .getPubSubTopic("CSCResetRegisterAndPairingReq", Channel.SYS_SERVICEROUTER,
                        Direction.IN);
    }

    /**
     * A request (OUT) and token (IN) pair on SYS_ICAS.
     */
    public static class SitmToken {

        public static final PubSubTopic SITM_TOKEN_REQ = PubSubTopic
                .getPubSubTopic("SitmTokenReq", Channel.SYS_ICAS, Direction.OUT);
        public static final PubSubTopic SITM_TOKEN = PubSubTopic
                .getPubSubTopic("SitmToken", Channel.SYS_ICAS, Direction.IN);
    }

    /**
     * Abstract, static-only group with one outbound heartbeat topic.
     */
    public abstract static class HealthManagement {

        public static final PubSubTopic PHM_HEARTBEAT = PubSubTopic
                .getPubSubTopic("PhmHeartBeat", Channel.SYS_ICAS, Direction.OUT);
    }

    /**
     * A request (OUT) and token (IN) pair on VEH_VIWI.
     */
    public static class TokenManagement {

        public static final PubSubTopic VIWI_ACCESS_TOKEN_REQUEST = PubSubTopic
                .getPubSubTopic("ViwiAccessTokenRequest", Channel.VEH_VIWI, Direction.OUT);
        public static final PubSubTopic VIWI_ACCESS_TOKEN = PubSubTopic
                .getPubSubTopic("ViwiAccessToken", Channel.VEH_VIWI, Direction.IN);
    }

    /**
     * The adaptation set request is OUT only, while the other two requests use Direction.ALL.
     */
    public static class Diagnostics {

        public static final PubSubTopic GET_ADAPTIONSET_REQUEST = PubSubTopic
                .getPubSubTopic("DIAGMGR_GET_ADAPTATIONSET_REQ", Channel.SYS_DIAG, Direction.OUT);
        /**
         * The field says ADAPTION but the message string says ADAPTATION; the string is the name
         * that counts.
         */
        public static final PubSubTopic GET_ADAPTION_REQUEST = PubSubTopic
                .getPubSubTopic("DIAGMGR_GET_ADAPTATION_REQ", Channel.SYS_DIAG, Direction.ALL);
        public static final PubSubTopic GET_ADAPTATION_TO_CP_REQUEST = PubSubTopic
                .getPubSubTopic("DIAGMGR_GET_ADAPTATION_TO_CP_REQ", Channel.SYS_DIAG, Direction.ALL);
    }

    /**
     * Shared by every static method here. It is a ConcurrentHashMap, so null keys or values are
     * rejected, which is why each lookup guards against a null topic and each put passes a
     * non-null channel. Entries come from loadPubSubTopicConfiguration and from the
     * channel-checked getPubSubTopicForString.
     */
    private static final Map<PubSubTopic, PubSubChannel> mPubSubTopicToChannel = new ConcurrentHashMap<PubSubTopic, PubSubChannel>();

    /**
     * The suppression covers the unchecked cast of the untyped parse result to Map<String,
     * String>.
     */
    @SuppressWarnings("unchecked")
    public static void loadPubSubTopicConfiguration() {
        // Loads at most once per map state. Any entry already present, including one added by
        // getPubSubTopicForString(msgId, channel) before this call, makes the method return
        // without reading the file.
        if (mPubSubTopicToChannel.size() > 0) {
            return;
        }
        // The file path comes from the SystemConfigData singleton. try-with-resources closes the
        // reader whether parsing succeeds or throws.
        try (Reader reader = new FileReader(
                SystemConfigData.getInstance().getPubSubTopicToChannelFile())) {
            // Jetty's JSON.parse returns a Map for a JSON object. If the file holds any other
            // top-level value, the cast throws ClassCastException, which ends in the catch below.
            Map<String, String> json = (Map<java.lang.String, java.lang.String>) JSON
                    .parse(reader);
            // Each key is a topic name and each value a PubSubChannel constant name, for example
            // {"PhmHeartBeat": "SOME_CHANNEL"}. A non-string value fails with ClassCastException
            // when it is passed to Enum.valueOf.
            for (Map.Entry<String, String> entry : json.entrySet()) {

                // Every configured name is requested with Channel.UNDEFINED and Direction.ALL; the
                // channel that matters for routing is the PubSubChannel stored in the map below.
                PubSubTopic topic = PubSubTopic.getPubSubTopic(entry.getKey(), PubSubTopic.Channel.UNDEFINED, PubSubTopic.Direction.ALL);

                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PubSubChannel constant and NullPointerException for a JSON null. Both end in the
                // catch, and entries put before the failing one stay in the map.
                PubSubChannel channel = Enum.valueOf(PubSubChannel.class, entry.getValue());
                // MOD_NOT_SUPPORTED is the only value that touches the enabled flag, and it only
                // ever sets it to false. The topic is still put in the map, so getChannel returns
                // MOD_NOT_SUPPORTED for it.
                if (channel == PubSubChannel.MOD_NOT_SUPPORTED) {
                    topic.mEnabled = false;
                }

                // If a name appears twice in the file, the later value replaces the earlier one.
                mPubSubTopicToChannel.put(topic, channel);
            }
        } catch (Exception ex) {
            // Any failure (missing file, bad JSON, wrong types, unknown channel name) is rethrown
            // unchecked with the cause attached, so callers need no throws clause but startup
            // fails loudly.
            throw new RuntimeException("Could not open pubsub topic to channel configuration", ex);
        }
    }

    /**
     * Name-only lookup: it never creates a topic or touches the channel map, and returns whatever
     * getExistingPubSubTopic yields for the name.
     */
    public static PubSubTopic getPubSubTopicForString(String msgId) {
        PubSubTopic topic = null;
        // A null or empty name returns null before any lookup.
        if (msgId == null || msgId.isEmpty()) {
            return null;
        }
        topic = PubSubTopic.getExistingPubSubTopic(msgId);
        return topic;
    }

    /**
     * Looks up a topic by name and requires it to be bound to the given channel. If the name is
     * not yet known, it creates the topic and binds it to that channel.
     */
    public static PubSubTopic getPubSubTopicForString(String msgId, PubSubChannel channel) {
        PubSubTopic topic = null;
        // All three inputs must be present. A null channel returns null here, which also keeps
        // null out of the ConcurrentHashMap put below.
        if (msgId == null || msgId.isEmpty() || channel == null) {
            return null;
        }

        // For an existing topic, the result depends only on the stored channel and never changes
        // the map.
        topic = PubSubTopic.getExistingPubSubTopic(msgId);
        if (topic != null) {
            // A topic with no map entry gets null here, which never equals the non-null channel,
            // so an existing but unconfigured topic yields null.
            PubSubChannel topicChannel = mPubSubTopicToChannel.get(topic);
            // Identity comparison is correct for enum constants. For example, a topic stored with
            // channel A and requested with channel B returns null, and the same request with A
            // returns the topic.
            if (topicChannel != channel) {
                topic = null;
            }
        } else {
            // unknown topics are created and bound to the given channel
            topic = PubSubTopic.getPubSubTopic(msgId, PubSubTopic.Channel.UNDEFINED, PubSubTopic.Direction.ALL);
            // The put happens only when a topic object came back. After that, a repeat call with
            // the same name and channel takes the existing-topic branch and matches.
            if (topic != null) {
                // This put makes the map non-empty, so a later loadPubSubTopicConfiguration call
                // will return without reading the file.
                mPubSubTopicToChannel.put(topic, channel);
            }
        }

        // Returns null for blank input, for a channel mismatch, or when creation yields no topic.
        return topic;
    }


    /**
     * A single inbound topic on SYS_ETHERNET; like the other groups, it is initialized on first
     * use.
     */
    public static class NetStatus {

        public static final PubSubTopic ETHERMAN_NET_STATUS = PubSubTopic
                .getPubSubTopic("ETHERMAN_NET_STATUS_IND", Channel.SYS_ETHERNET, Direction.IN);
    }

    /**
     * Returns the PubSubChannel stored by loadPubSubTopicConfiguration or by
     * getPubSubTopicForString(msgId, channel), or null for a null or unmapped topic.
     */
    public static PubSubChannel getChannel(PubSubTopic topic) {
        PubSubChannel retVal = null;
        // The guard is needed because ConcurrentHashMap.get throws NullPointerException for a null
        // key.
        if (topic != null) {
            retVal = mPubSubTopicToChannel.get(topic);
        }
        return retVal;
    }

    /**
     * A null topic reports disabled.
     */
    public static boolean isEnabled(PubSubTopic topic) {
        boolean bRet = false;
        if (topic != null) {
            // Returns the topic's own flag. In this class, only loadPubSubTopicConfiguration
            // writes it, and only to false for MOD_NOT_SUPPORTED.
            bRet = topic.mEnabled;
        }
        return bRet;
    }

    /**
     * Increments the topic's own subscription counter and returns the new value, e.g. 0 becomes 1
     * and returns 1. A null topic returns 0 with nothing changed.
     */
    public static int increaseSubscriptionCount(PubSubTopic topic) {
        int iCount = 0;
        if (topic != null) {
            // The pre-increment makes the returned value the count after this subscription.
            iCount = ++topic.mSubscriptionCount;
        }
        return iCount;
    }

    /**
     * Decrements the counter without letting it go below zero and returns the resulting count. A
     * null topic returns 0.
     */
    public static int decreaseSubscriptionCount(PubSubTopic topic) {
        int iCount = 0;
        if (topic != null) {
            // Decrementing first and then clamping means an unmatched decrease at 0 goes to -1 and
            // is reset to 0, while 2 becomes 1.
            --topic.mSubscriptionCount;
            // Keeps the stored count non-negative, so extra unsubscribes cannot offset later
            // subscriptions.
            if (topic.mSubscriptionCount < 0) {
                topic.mSubscriptionCount = 0;
            }
            iCount = topic.mSubscriptionCount;
        }
        return iCount;
    }

    /**
     * Reads the current counter without changing it, with 0 for a null topic.
     */
    public static int getSubscriptionCount(PubSubTopic topic) {
        int iCount = 0;
        if (topic != null) {
            iCount = topic.mSubscriptionCount;
        }
        return iCount;
    }

    /**
     * Stores the given set on the topic only if none is stored yet. Later calls with a different
     * set are ignored.
     */
    public static void setClusterWakeLockSet(PubSubTopic topic, Set<Integer> cluster) {
        // Passing null leaves the field null, so a later call can still set a set. The set object
        // itself is stored, so later changes to it by the caller are seen through
        // getClusterWakeLockSet.
        if (topic != null && topic.mClusterSet == null) {
            topic.mClusterSet = cluster;
        }
    }

    /**
     * Returns the stored set, or null for a null topic or one never given a set.
     */
    public static Set<Integer> getClusterWakeLockSet(PubSubTopic topic) {
        if (topic != null) {
            return topic.mClusterSet;
        }
        return null;
    }

    /**
     * Direction.ALL counts as incoming, so topics created with ALL (including every name loaded
     * from the configuration file) pass this check as well as isOutgoing.
     */
    public static boolean isIncoming(PubSubTopic topic) {
        if (topic != null) {
            return (topic.mDirection == PubSubTopic.Direction.IN
                    || topic.mDirection == PubSubTopic.Direction.ALL);
        }
        return false;
    }

    /**
     * The mirror of isIncoming: OUT or ALL returns true, IN returns false, and a null topic
     * returns false.
     */
    public static boolean isOutgoing(PubSubTopic topic) {
        if (topic != null) {
            return (topic.mDirection == PubSubTopic.Direction.OUT
                    || topic.mDirection == PubSubTopic.Direction.ALL);
        }
        return false;
    }

}
