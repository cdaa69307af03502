package coreservices.configuration;

import coreservices.CoreServices;
import coreservices.cloud.ICloudPusher;
import coreservices.cloud.config.CloudPusherJobConfig;
import coreservices.cloud.config.CloudPusherJobConfigItem;
import coreservices.cloud.config.CloudPusherMessageConfig;
import coreservices.cloud.config.CloudPusherMessageConfigItem;
import coreservices.cloud.config.CloudPusherMessageConfigUrlItem;
import coreservices.cloud.config.jsonconverter.CloudPusherJobConfigJsonConverter;
import coreservices.cloud.config.jsonconverter.CloudPusherMessageConfigJsonConverter;
import coreservices.codec.Codec;
import coreservices.configuration.type.DisableReasonEnum;
import coreservices.configuration.type.FleetModeStatusEnum;
import coreservices.configuration.type.PrivacyGroupEnum;
import coreservices.diagnostics.ConnectionSteps;
import coreservices.diagnostics.IDiagnosticManager;
import coreservices.diagnostics.ServiceLicenseStatus;
import coreservices.diagnostics.adaptationConstants.DataCollectorPrivacyMode;
import coreservices.diagnostics.adaptationConstants.PrivacyMode;
import coreservices.diagnostics.adaptationConstants.UnknownUsersPrivacyMode;
import coreservices.io.ConfigFile;
import coreservices.io.ISecureFileStorage;
import coreservices.models.CombinedServiceListModel;
import coreservices.models.HttpOperation;
import coreservices.models.InstalledBaseCollectionTypeJsonConverter;
import coreservices.models.MqttBroker;
import coreservices.models.MqttOperation;
import coreservices.models.OnlineServiceListModel;
import coreservices.models.OnlineServiceListModelJsonConverter;
import coreservices.models.OnlineServiceModel;
import coreservices.mqtt.IMqttService;
import coreservices.net.DataConnectionState;
import coreservices.provisioning.IProvisioningManager;
import coreservices.provisioning.ProvisioningListener;
import coreservices.provisioning.ProvisioningState;
import coreservices.pubsub.Channel;
import coreservices.pubsub.ChannelIntern;
import coreservices.pubsub.IMessageListener;
import coreservices.pubsub.IServiceMangagerObserver;
import coreservices.pubsub.MessageObservable;
import coreservices.pubsub.MessageObserver;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.PublicationReport;
import coreservices.pubsub.SystemPubSubId;
import coreservices.token.ITokenService;
import coreservices.users.IUserListListener;
import coreservices.users.IUserListManager;
import coreservices.users.UserData;
import coreservices.util.BackendUtil;
import coreservices.util.TypeConvertUtils;
import coreservices.viwi.IViwiServerService;
import domain.backend.mbb.v1.binders.BinderException;
import domain.backend.mbb.v1.models.IValidatableObject;
import domain.backend.mbb.v1.models.ProtobufHelperV21M0B0;
import domain.backend.mbb.v1.models.ValidationException;
import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.License;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.Ltype;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.State;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.licensemanagementsync.LicenseExpiredRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.licensemanagementsync.LicenseWarnRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.AbstractOperationEntryType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.JobEntryType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.OperationEntryType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.PayloadFormatType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.ServiceEntryType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.InstalledBaseCollectionType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.InstalledBaseGetRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.InstalledBasePutRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.InstalledBaseType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.ValueType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.VersionNumberType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.localservicestatelistrequest.GroupType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.localservicestatelistrequest.LocalServiceStateListRequestType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.localservicestatelistrequest.LocalServiceStateListType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.localservicestatelistrequest.VehicleLocalGroupStateListType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.localservicestatelistrequest.VehicleLocalServiceStateType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelist.ServiceListResponse;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.AuthenticationType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.BrokerType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.HttpOperationType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.ServiceListType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.ServiceType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicemanagementsync.LocalServiceStateListRequest;
import domain.javasystem.v1.models.CaimanMqttBroker;
import domain.javasystem.v1.models.CaimanSetHttpHostUrlsIndds;
import domain.javasystem.v1.models.CaimanSetMqttForwardingReqds;
import domain.javasystem.v1.models.CaimanSetMqttForwardingRespds;
import domain.javasystem.v1.models.CaimanString;
import domain.javasystem.v1.models.CaimanTruststoreTimestampRespds;
import domain.javasystem.v1.models.DiagmgrJavaRoutineReqds;
import domain.javasystem.v1.models.DiagmgrJavaRoutineRespds;
import domain.javasystem.v1.models.RccTime;
import domain.javasystem.v1.models.VkmsDataJ;
import domain.javasystem.v1.models.VkmsGetVkmsVinJrespds;
import domain.vehicle.v1.models.ActuatorTestRequest;
import domain.vehicle.v1.models.Bool;
import domain.vehicle.v1.models.ConfirmLicenseExpiryWarning;
import domain.vehicle.v1.models.ConfirmLicenseExpiryWarningStatus;
import domain.vehicle.v1.models.EcuPartNumber;
import domain.vehicle.v1.models.EcuSerialNumber;
import domain.vehicle.v1.models.EcuSoftwareName;
import domain.vehicle.v1.models.EcuSoftwareVersion;
import domain.vehicle.v1.models.ServiceList;
import domain.vehicle.v1.models.ServiceListItem;
import domain.vehicle.v1.models.StatefulBool;
import domain.vehicle.v1.models.UInt16;
import domain.vehicle.v1.models.UInt8;
import domain.vehicle.v1.models.VIN;
import domain.vehicle.v1.models.VoiceServiceActivationState;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import mitetec.app.Service;
import mitetec.content.Intent;
import mitetec.content.SharedPreferences;
import mitetec.os.Bundle;
import mitetec.os.Environment;
import mitetec.os.Handler;
import mitetec.os.IBinder;
import mitetec.os.Looper;
import mitetec.os.RemoteException;
import mitetec.os.ServiceManager;
import mitetec.telephony.TelephonyManager;
import mitetec.util.Base64;
import mitetec.util.Log;
import mitetec.util.SubscriptionHandler;
import mitetec.util.logging.Logger;

import org.eclipse.jetty.util.ajax.JSON;

import pubsub.MessageListener;
import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

/**
 * Service to provide access to configuration data and the service list
 * provided by the backend.
 *
 */
public class ConfigurationManagerService extends Service {

    /**
     * Debounce token for handlePrivacySettings. While one instance is posted, further calls only
     * record that a rerun is wanted and whether groups changed; when it fires after the 2000 ms
     * window it clears the token and, if any call arrived in between, runs handlePrivacySettings
     * once more with the accumulated flag.
     */
    private class PrivacySettingsRunnable implements Runnable
    {
        /**
         * ORed over every call folded into this window, so a group change reported by one call is
         * not lost when a later call in the same window passes false.
         */
        boolean mGroupsChanged = false;
        /**
         * Set only when a call was swallowed during the window; without it the runnable merely
         * ends the backoff and nothing is recomputed.
         */
        boolean mRunAfterBackoff = false;

        @Override
        public void run()
        {
            // Cleared before the rerun so that handlePrivacySettings takes its immediate path and
            // posts a fresh token instead of backing off against this expired one.
            mHandlePrivacySettingsRunnable = null;
            if (mRunAfterBackoff)
            {
                handlePrivacySettings(mGroupsChanged);
            }
        }
    }

    private static final String LOG_TAG = "ConfigurationManagerService";

    // Placeholder keys
    public static final String PLACEHOLDER_VIN = "vin";
    /**
     * Metadata key for the combined installed-base checksum on GET and PUT requests; the request
     * code writes the same literal "checksum".
     */
    public static final String PLACEHOLDER_CHECKSUM = "checksum";
    /**
     * Keys of mPlaceholders: readOnlineServiceConfiguration fills them from telephony data (empty
     * string when unavailable) and readInstalledBase copies them into the wakeup block of the OCU
     * installed base.
     */
    public static final String PLACEHOLDER_MSISDN = "msisdn";
    public static final String PLACEHOLDER_ICCID = "iccid";
    public static final String PLACEHOLDER_IMEI = "imei";
    public static final String PLACEHOLDER_IMSI = "imsi";
    public static final String PLACEHOLDER_EUICCID = "euiccid";
    public static final String PLACEHOLDER_CERTIFICATE_SERIAL_NUMBER = "certSerialNumber";
    /**
     * Also mPlaceholders keys, filled from the vehicle model and written into the ECU capability
     * of the OCU installed base.
     */
    public static final String PLACEHOLDER_ECU_PART_NUMBER = "ecuPartNumber";
    public static final String PLACEHOLDER_ECU_SOFTWARE_VERSION = "ecuSoftwareVersion";
    /**
     * Metadata keys of a license expiry confirmation request, set by confirmLicenseExpiryWarning;
     * the state value is either "Warn" or "Expired".
     */
    public static final String PLACEHOLDER_LICENSE_NO = "licenseNo";
    public static final String PLACEHOLDER_SERVICE_ID = "serviceId";
    public static final String PLACEHOLDER_LICENSE_STATE = "licenseState";
    public static final String PLACEHOLDER_CONFIRMATION_TIMESTAMP = "confirmationTimestamp";

    /**
     * PubSub id prefix to generate unique subscriptions.
     */
    public static final String PUBSUB_ID_PREFIX = "#generatedId#";

    /**
     * Secure file storage key for storing a hash code of the currently loaded service list.
     */
    public static final String SERVICE_LIST_CHECKSUM_SECURE_STORE_KEY = "configManagerServiceListChecksum";

    /**
     * Key in the Provisioner preferences that receives the URL of each HTTP operation of the
     * registration service; with several operations the URL written last stays.
     */
    private static final String PREF_REGISTRATION_URL = "registrationUrl";
    /**
     * Provisioner preference holding "CAI" or "CSA"; setNewOnlineServiceList uses it to pick which
     * registration service id supplies the registration URL.
     */
    private static final String PREF_REG_TYPE = "registrationType";
    /**
     * ETag of the last full service list response, sent as If-None-Match. It is removed whenever a
     * complete list must be fetched again: on re-registration with a list in memory, on
     * deregistration and when the modem privacy mode switches to 2.
     */
    private static final String PREF_ETAG = "eTag";
    /**
     * Provisioner preference with the truststore timestamp last written into the installed base;
     * its default is the epoch string, so the first real timestamp counts as a change.
     */
    private static final String PREF_TS_TIMESTAMP = "tsTimestamp";
    /**
     * Registration service id used when the registration type is "CSA".
     */
    private static final String CSA_RNP_SERVICE_ID = "vehicles_v2";

    /**
     * Registration service id used when the registration type is "CAI".
     */
    private static final String CAI_RNP_SERVICE_ID = "vehicles_v1_cai";

    // TIComm service IDs
    private static final String TI_COMM_SERVICE_ID = "ticommunication_v1";
    /**
     * Service whose version number entry carries the truststore timestamp; it is also one of the
     * pre-delivery services, marked done once a non-empty timestamp arrives.
     */
    private static final String TP_TRUSTSTORE_SERVICE_ID = "tptruststore_v1";

    /**
     * Name of the value written into the truststore version number entry.
     */
    private static final String TP_CERT_CONTAINER_VERSION = "tptCertContainerVersion";
    /**
     * URL that customServiceInformationHandling writes over the url of the ticommunication service
     * before its host name is whitelisted.
     */
    private static final String TI_COMM_FILTERING_URL = "https://cr1648.invalid";
    /**
     * Service and operation whose URL gets the $(downloadURLFragment) placeholder appended; only
     * the first operation with that id is changed.
     */
    private static final String UOTA_DOWNLOAD_V1_SERVICE_ID = "uota_download_v1";
    private static final String OPERATION_ID_FILES = "files";

    // SharedPreference keys
    private static final String PREFS_PROVISIONER = "Provisioner";
    /**
     * Preferences file with vehicle identity values, the ETag, privacy groups, per-user local
     * settings and diagnostic privacy values; mPreferences is opened on it.
     */
    private static final String PREFS_CONFIGURATION_MANAGER = "ConfigurationManager";
    /**
     * Prefix; the user's MBB id is appended to form that user's key for the set of enabled privacy
     * group names.
     */
    private static final String PREFS_PRIVACY_GROUP = "PrivacyGroup";
    /**
     * Prefix; the vehicle user id (not the MBB id) is appended to key that user's JSON map of
     * serviceId to enabled flag.
     */
    private static final String PREFS_LOCAL_USER_SERVICE_ENABLED = "LocalSettingsEnabledByUser-";
    /**
     * Diagnostic boolean; when set, getValModemPrivacyMode reports dormant (1) unless the routine
     * flag or offline mode takes precedence. Changes are watched by the preference listener.
     */
    private static final String PREFS_FLIGHT_MODE = "FlightMode";
    /**
     * Int persisted by the eCall network registration routine; while it equals 1
     * getValModemPrivacyMode returns 2.
     */
    private static final String PREFS_ECALL_NETWORK_REGISTRATION = "Ecall_network_registration";
    /**
     * Last known enabled states of the three eCall subscriptions, used by updateSubscriptions as
     * fallback when the current list has no such subscription.
     */
    private static final String PREFS_EU_ECALL_ACTIVATION_STATE = "EUECallActivationState";
    private static final String PREFS_ERAGLONASS_ACTIVATION_STATE = "ERAGLONASSActivationState";
    private static final String PREFS_ECALL_ACTIVATION_STATE = "ECallActivationState";
    /**
     * Prefix of the saved copies of the default diagnostic privacy modes, compared by
     * checkPrivacyDiagSettingsChanged to notice a diagnostic change since they were last applied.
     */
    private static final String PREFS_LAST_PREFIX = "Last_";
    /**
     * Single key under which every configuration listener is registered and notified.
     */
    private static final String CONFIGURATION_LISTENER_TAG = "ConfigurationListener";
    /**
     * Epoch timestamp used when no usable truststore timestamp is available and as replacement for
     * $(timeStamp) in the installed base file.
     */
    private static final String DEFAULT_RCC_TIMESTAMP = "1970-01-01T00:00:00Z";

    /**
     * Values of the persisted eCall network registration flag; only the value 1 forces modem
     * privacy mode 2.
     */
    private static final int DIAG_ECALL_NETWORK_REGISTRATION_INACTIVE = 0;
    private static final int DIAG_ECALL_NETWORK_REGISTRATION_ACTIVE = 1;

    /**
     * State upon successfully confirming the current License expiry date.
     */
    private static final short CONFIRM_LICENSE_EXPIRY_WARNING_STATE_SUCCESSFULL = 0x03;

    /**
     * Exception code sent together with the success state in the license confirmation report to
     * VAL.
     */
    private static final short CONFIRM_LICENSE_EXPIRY_WARNING_NO_EXCEPTION = 0x00;

    /**
     * Status reported to the diagnostic connection steps when no usable service list is available.
     */
    private static final int SERVICE_LIST_CORRUPT = 404;
    /**
     * Exact VIN length required by isVinValid.
     */
    private static final int VIN_SIZE = 17;

    /**
     * Fixed widths: serial numbers are cut or left-padded with '0' to 23 characters, part numbers
     * cut or right-padded with spaces to 11.
     */
    private static final int ECU_SERIAL_NUMBER_SIZE = 23;
    private static final int ECU_PART_NUMBER_SIZE = 11;

    /**
     * Delay before re-requesting the truststore timestamp after a retry status.
     */
    private static final int RETRY_TIMESTAMP_DELAY = 10000; // [ms]
    /**
     * Filler pattern that isVinValid rejects when a VIN's ISO-8859-1 bytes match it exactly, in
     * addition to the letter-or-digit test.
     */
    private static final byte[] INVALID_VIN = {
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF };

    // Operations whose authentication scope is handed over to the token service
    private static final Set<String> SCOPE_REQUESTS_SET = new HashSet<>(Arrays.asList(new String[]{"requestAGTClient",
            "requestAGTUser", "tokenExchangeUserLogin", "tokenExchangeUserProfile", "tokenExchangeBadgeProfile",
            "userLogin", "checkProfileIntegrity", "requestAuthCode"}));
    /**
     * Status written with successful connection steps; the callers also pass the literal 200.
     */
    private static final int CONNECTIONSTEP_OK = 200;

    /**
     * Debounce window of handlePrivacySettings, equal to the literal 2000 ms it posts with.
     */
    private static final long HANDLE_PRIVACY_DELAY = 2000;
    /**
     * Delay before a modem privacy mode other than 2 is sent to VAL; mode 2 is sent at once and
     * cancels a pending delayed report.
     */
    private static final long SEND_MODEM_PRIVACY_MODE_DELAY = 15000;

    /**
     * Opened in onCreate on the ConfigurationManager file; mProvPreferences below is the
     * Provisioner file shared with provisioning.
     */
    private SharedPreferences mPreferences;
    private SharedPreferences mProvPreferences;

    /**
     * Created only when provisioning becomes ready and the inspection has not finished in an
     * earlier run; every use checks for null.
     */
    private PreDeliveryInspection mPreDeliveryInspection = null;
    /**
     * Flag in the PreDeliveryInspection preferences that marks the inspection finished for good.
     */
    private static final String PREF_PRE_DELIVERY_FINISHED = "PreDeliveryDone";

    /**
     * Binder of the proxy around mImpl; registered as configurationService in onStartCommand and
     * returned by onBind.
     */
    private IBinder mBinder;
    /**
     * Read once at construction; when set, EXI payload formats of cloud pusher jobs and messages
     * are advertised as XMLgz in the installed base.
     */
    private final boolean mIsEnabledXmlGzipEncoding =
            SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.BE_ENCODING_XML_GZIP);

    //MBB user
    private String mCurrentUserMbbId; //MBBId of current user
    /**
     * Vehicle-local user id that keys the local service settings, while the MBB id keys privacy
     * groups.
     */
    private int mCurrentUserVehicleId; //VehicleId of current user

    /**
     * Compared by MBB id with the current user to choose the anonymous branch of
     * applyDiagPrivacySettings, and supplies the owner of a list saved without a user id.
     */
    private UserData mAnonymousUser = null; //UserData of anonymous user

    /**
     * Created in onStartCommand before cached vehicle messages are replayed, because the vehicle
     * setters and the VKMS handler write into it.
     */
    private Configuration mConfiguration = null;
    /**
     * Filled lazily by readOnlineServiceConfiguration on the first installed base read;
     * readInstalledBase copies these values into the OCU installed base.
     */
    private Bundle mPlaceholders;

    // Maps OnlineServiceId to subscriptions.
    private Map<OnlineServiceId, Subscription> mSubscriptions = new ConcurrentHashMap<OnlineServiceId, Subscription>();
    /**
     * Guards mSubscriptionListeners so adds and removes cannot interleave with the iteration in
     * notifySubscriptionListeners.
     */
    private final Object mSubscriptionListenerLock = new Object();

    // Maps OnlineServiceId to subscription listeners.
    private SubscriptionHandler<OnlineServiceId, ISubscriptionListener> mSubscriptionListeners = new SubscriptionHandler<OnlineServiceId, ISubscriptionListener>();
    /**
     * Every configuration listener is stored under the single CONFIGURATION_LISTENER_TAG key.
     */
    private SubscriptionHandler<String, IConfigurationListener> mConfigurationListeners =
            new SubscriptionHandler<>();
    /**
     * When false, immobilizer VIN messages are ignored; set from the system configuration in
     * onStartCommand.
     */
    private boolean mUseImmobilizer = true;
    /**
     * Selects between the MBB path (brokers from service lists, forwarding through CAI manager,
     * checksum check of the saved list) and the ATC path (broker from a local config file, no
     * checksum check, no online connection test).
     */
    private SystemConfigData.BackendType mBackendType = SystemConfigData.BackendType.UNKNOWN;
    /**
     * Serialise local service state reports: while one is in flight, further requests only set the
     * pending flag, and one follow-up is sent after the next success. On error the pending flag
     * stays set until a later request succeeds.
     */
    private boolean mIsLocalServiceStateRequestInProgress = false;
    private boolean mIsLocalServiceStateRequestPending = false;

    // Service sets
    /**
     * Keeps the active complete online service list, identified by the
     * diagnosis address.
     */
    private final Map<String, OnlineServiceListModel> mActiveCompleteServiceListMap = new HashMap<String, OnlineServiceListModel>();

    /**
     * Backup of the active map taken before it is replaced; setNewOnlineServiceList compares
     * disable reasons against the device entry here. putAll copies references, so the values are
     * the same model objects until the active map is rebuilt with new ones.
     */
    private final Map<String, OnlineServiceListModel> mPreviousCompleteServiceListMap = new HashMap<>();
    /**
     * serviceId to the hash of the model last sent to VAL; calculateValServiceListDiffAndSend
     * sends only services whose hash differs and flags a new list when an id disappears.
     */
    private final Map<String, Integer> mLastValServiceListHashes = new HashMap<>();

    /**
     * Result and status reported in the response of the eCall network registration routine.
     */
    private short mRoutineResultStatus = (short) 0;
    private short mRoutineStatus;

    /**
     * In-memory copy of the persisted registration flag: routine control 1 sets it to 1, control 4
     * resets it, and the next service list response turns a 1 into 4.
     */
    private short mEcallNetworkRegistrationStatus = (short) 0;
    /**
     * Last valid clamp values; only state-0 messages whose value differs from these trigger
     * actions.
     */
    private boolean mLastClamp15 = false;
    private boolean mLastClampS = false;

    /**
     * Starts at -1 so the first notification publishes whatever state is passed.
     */
    private short mLastNotifiedBackendConnectionState = -1;

    // MQTT
    private ConfigFile mAtcConfig = null;
    /**
     * Name of the config file that holds the ATC broker settings and local publish and subscribe
     * mappings.
     */
    private static final String ATC_CONFIG_NAME = "AtcConfiguration";

    /**
     * Local pub/sub broker for truststore timestamps, VKMS VIN answers and list change
     * notifications, and for outgoing fleet mode and backend connection state.
     */
    private MessageBroker mMsgBroker;

    /** Central messenger service communication. */
    private Messenger mMessenger;

    /**
     * Routes every subscribed messenger message into handleMessage.
     */
    private coreservices.pubsub.MessageListener mMessageListener;

    /**
     * Whitelist of host names per service or broker id; cleared in onCreate and refilled from
     * service lists and interface calls.
     */
    private HostNameConfiguration mHostNameConfiguration;

    // Provisioning
    private IProvisioningManager mProvisioningManager;
    /**
     * Fetched lazily by getViwiServerService.
     */
    private IViwiServerService mViwiServerService;
    static boolean isSecure = false;
    /**
     * True after provisioning reports REGISTRATION_DONE; gates clamp-15 refreshes, privacy
     * reapplication on clamp S off and the MOD communication state message. Static, so it is
     * shared by all instances of this class.
     */
    private static boolean mProvisioningState = false;
    /**
     * Last modem privacy mode computed and sent to VAL; -1 until the first check, so the first
     * computation is always reported. The online connection test requires 2 and routine control 1
     * requires 1.
     */
    private short mCurrentValModemMode = -1;

    // viwi config
    private boolean mViwiServerServiceReady = false;
    /**
     * Set by every getServiceListFromBackend call, even one that cannot send yet, so
     * setViwiInstalledBase sends the deferred request once the capabilities have arrived.
     */
    private boolean mRequestingServiceListReady = false;
    /**
     * Lets readOnlineServiceConfiguration run once, on the first installed base read.
     */
    private boolean mReadOnlineServiceConfigurationReady = false;
    /**
     * Base name of the saved service list (OnlineServiceList.json in the data directory); the
     * installed base file is read from the config directory.
     */
    private String mOnlineServiceListFile = "OnlineServiceList";
    private String mInstalledBaseFile = "InstalledBase.json";
    private IUserListManager mUserListManager;
    /**
     * Set on an active-user change and cleared by the next setNewOnlineServiceList, which then
     * skips its comparison with the previous list and the registration URL refresh for that one
     * run.
     */
    private boolean userChanged = false;

    /**
     * mOCUInstalledBase is read once from the config file; mCombinedInstalledBase adds the viwi
     * installed bases and is what gets checksummed and PUT.
     */
    private InstalledBaseCollectionType mOCUInstalledBase;
    private InstalledBaseCollectionType mCombinedInstalledBase;

    // Connected cloud
    private CloudPusherJobConfig mCloudPusherJobConfig;
    /**
     * Message configuration of the cloud pusher, filtered to the configured services during
     * startup.
     */
    private CloudPusherMessageConfig mCloudPusherMessageConfig;
    /**
     * Service ids from the start intent; a missing list aborts startup, and job configs of other
     * services are removed while reading.
     */
    private List<String> mCloudPusherServiceConfig;

    /**
     * Vehicle ids whose cached values are replayed and subscribed in onStartCommand and
     * unsubscribed in onDestroy.
     */
    public static final List<PubSubId> sVehicleInfoMessages = new ArrayList<>();

    // Caiman configuration
    // Broker URLs and ports by name
    private Map<String, Integer> mBrokerPorts = new HashMap<>();  // <brokerUrl, port>
    /**
     * mBrokerUrls maps broker id to URL as last sent to CAI manager; mBrokerPorts maps that URL to
     * its forwarded port, where -1 or no entry means not yet known.
     */
    private Map<String, String> mBrokerUrls = new HashMap<>();

    /**
     * Runs the debounce, retry, timeout and pre-delivery timer runnables.
     */
    private final Handler mHandler = new Handler();

    // configure privacy settings
    private EnumSet<PrivacyGroupEnum> mEnabledPrivacyGroups =
            EnumSet.allOf(PrivacyGroupEnum.class); // Enable all groups by default
    /**
     * serviceId to enabled flag for the current user; missing ids count as enabled. Replaced on
     * user change and cleared for the anonymous user when defaults are applied on clamp S off or
     * user change.
     */
    private Map<String, Boolean> mLocalSettingEnabledByUser = new HashMap<>();
    /**
     * Non-null while the privacy debounce window is open.
     */
    private PrivacySettingsRunnable mHandlePrivacySettingsRunnable = null;

    /**
     * Delayed modem privacy mode report, null when none is posted.
     */
    private Runnable mSendModemPrivacyModeRunnable = null;
    /**
     * Null when the diagnostic service binder could not be obtained in onCreate.
     */
    private IDiagnosticManager mDiagnosticManager;
    /**
     * Diagnostic address of this device; selects the device's own list among the per-address
     * lists.
     */
    private final String mDeviceDiagAddress;

    // List to keep track of ConfirmLicenseExpiryWarning requests
    private final List<ConfirmLicenseExpiryObserver> mLicenseExpiryObserverList = Collections.synchronizedList(new ArrayList<ConfirmLicenseExpiryObserver>());

    // List to keep track of failed requests which will be sent again after the next clamp 15 cycle
    private final List<ConfirmLicenseExpiryObserver> mPendingConfirmExpiryRequests = Collections.synchronizedList( new ArrayList<ConfirmLicenseExpiryObserver>());

    /**
     * Makes moving observers between the in-flight and pending lists, and the last-one check in
     * onSuccess, a single step.
     */
    private final Object mLicenseExpiryConfirmationLock = new Object();
    private final TreeSet<String> mCurrentHttpHostNameList = new TreeSet<>();

    // List of caiman required urls
    private final List<CaimanString> mCaimanHttpHostUrlsList = new ArrayList<>();
    /**
     * Copy of the host set last sent to CAI manager, so an unchanged set is not sent again.
     */
    private final TreeSet<String> mLasthttpHostUrlList = new TreeSet<>();

    /**
     * Provisioning callbacks: REGISTRATION_DONE loads or refreshes the service list and asks the
     * backend for a new one, NOT_REGISTERED removes the stored list and ETag.
     */
    private ProvisioningListener mProvisioningListener = new ProvisioningListener() {
        @Override public void onIsProvisioningStateChanged(ProvisioningState state)
        {
            Log.d(LOG_TAG, "Received Provisioning State Notification: " + state);
            // Set first, so a list installed below through setNewOnlineServiceList already
            // publishes the MOD communication state.
            mProvisioningState = state == ProvisioningState.REGISTRATION_DONE;

            // Recomputes the modem privacy mode from the list map before the branches below change
            // it.
            checkAndNotifyPrivacyData();

            if (state == ProvisioningState.REGISTRATION_DONE)
            {
                // With no list in memory the saved file is tried first and the provisioning
                // service's activation list second; if neither gives a device list provisioning is
                // reset.
                if (mActiveCompleteServiceListMap.isEmpty())
                {
                    Log.d(LOG_TAG, "Loading service list from file or Provisioning Service.");

                    if (null != readOnlineServices(mCurrentUserMbbId))
                    {
                        Log.d(LOG_TAG, "ServiceList Read Successfully !");
                    }
                    else
                    {
                        Log.e(LOG_TAG, "ServiceList does not exist : Reset provisioning");
                        mProvisioningManager.resetProvisioning();
                    }
                }
                else
                {
                    // A list is already loaded: dropping the ETag makes the next request return a
                    // full list instead of 304.
                    mPreferences.edit().remove(PREF_ETAG).commit();
                }
                printPrivacyServiceStates();
                getViwiServerService().notifyServiceListChanged();
                getServiceListFromBackend();
            }
            else if (state == ProvisioningState.NOT_REGISTERED)
            {
                // Connection state 0 and ETag removal come before wiping the file and the map;
                // updateSubscriptions then sends each previously known service a fresh default
                // subscription.
                notifyBackendServiceConnectionState((short) 0);

                SharedPreferences.Editor editor = mPreferences.edit();
                editor.remove(PREF_ETAG).commit();

                deleteServiceListFile();
                mActiveCompleteServiceListMap.clear();
                updateSubscriptions();
            }
        }
    };

    /**
     * Follows user changes: a new active user gets his local settings and privacy groups applied
     * to the current lists, and deleted users lose their stored settings.
     */
    private IUserListListener mUserListListener = new IUserListListener() {
        @Override public void onActiveUserChanged(UserData user)
        {
            Log.d(LOG_TAG, "Active user changed, requesting new service list...");
            userChanged = true;
            mCurrentUserMbbId = user.getMBBId();
            mCurrentUserVehicleId = user.getVehicleId();

            // Taken before anything changes, so the device list, which does not depend on the
            // user, can be reprocessed with the new user's local settings.
            OnlineServiceListModel deviceServiceList =
                    mActiveCompleteServiceListMap.get(mDeviceDiagAddress);

            // Read settings for new user
            readLocalSettingEnabledByUser();

            if (deviceServiceList != null)
            {
                // Devices are independent of the user, so just read the already
                // existing ones from the active list
                processServiceList(deviceServiceList);
            }
            else
            {
                // If there is no list, try to read from the filesystem
                readOnlineServices(mCurrentUserMbbId);
            }

            // Privacy groups are derived for the new user before the viwi server and backend learn
            // about the list.
            applyDiagPrivacySettings(PrivacyChangeEventEnum.ON_USER_CHANGE_EVENT);
            printPrivacyServiceStates();
            getViwiServerService().notifyServiceListChanged();
            getServiceListFromBackend();
        }

        @Override public void onUserChanged(UserData ud)
        {
            // We are not interested in this notification
        }

        // Removes the deleted user's privacy groups (keyed by MBB id) and local settings (keyed by
        // vehicle id).
        @Override public void onUserDeleted(UserData ud)
        {
            if (null == ud)
            {
                Log.d(LOG_TAG, "onUserDeleted unexpected -> user is NULL");
            }
            else
            {
                Log.d(LOG_TAG, "User with id " + ud.getVehicleId()
                        + " was deleted. Removing saved settings.");
                final SharedPreferences.Editor editor = mPreferences.edit();
                editor.remove(PREFS_PRIVACY_GROUP + ud.getMBBId());
                editor.remove(PREFS_LOCAL_USER_SERVICE_ENABLED + ud.getVehicleId());
                editor.commit();
            }
        }

        @Override public void onUserAdded(UserData ud)
        {
            // We are not interested in this notification
        }
    };

    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPrefsListener;

    /**
     * Interface to secure file storage.
     */
    private ISecureFileStorage mSecureFileStorage;

    private TestOnlineConnectionTimeout mTestOnlineConnectionTimeout = null;

    private boolean mIsActuatorTestOnlineConnectionActivated = false;
    private static final int CONNECTION_ACTUATOR_TEST_PASS = 300;
    private static final int CONNECTION_ACTUATOR_TEST_FAILED = 301;

    // Time to wait for the response of the online connection test
    private static final long TEST_ONLINE_CONNECTION_REPONSE_TIMEOUT = 50000;
    
    /**
     * Handles broker messages: truststore timestamp answers, service list change notifications and
     * VKMS VIN answers.
     */
    private MessageListener<Object> mPubsubMessageListener = new MessageListener<Object>() {
        @Override
        public void onMessage(PubSubTopic topic, Object message, Bundle metadata) {

            if (SystemPubSubTopic.ThirdPartyTruststore.CAIMAN_TRUSTSTORE_TIMESTAMP_RESP.equals(topic)) {
                String tsTimestamp = null;

                if (message instanceof CaimanTruststoreTimestampRespds) {
                    RccTime rccTime = ((CaimanTruststoreTimestampRespds) message).getData();

                    if (null != rccTime) {
                        // Status 0 takes the timestamp (epoch when empty) and, when non-empty,
                        // marks the truststore service done for the pre-delivery inspection;
                        // status 4 asks again after 10 s; any other status falls back to the
                        // epoch.
                        switch (rccTime.getRccStatus()) {

                        case 0:
                            tsTimestamp = rccTime.getRccTime();

                            if ((null == tsTimestamp) || tsTimestamp.isEmpty()) {
                                tsTimestamp = "1970-01-01T00:00:00Z";
                            } else {
                                // Same preference file whose keys
                                // PreDeliveryInspection.checkStatus tests to drop pending
                                // services.
                                SharedPreferences preDeliveryPref = getSharedPreferences("PreDeliveryInspection", 0);
                                
                                if (!preDeliveryPref.contains("tptruststore_v1")) {
                                    SharedPreferences.Editor editor = preDeliveryPref.edit();
                                    editor.putBoolean("tptruststore_v1", true);
                                    editor.commit();
                                }
                            }
                            break;

                        case 4:
                            // Request the timestamp again later
                            mHandler.postDelayed(()-> mMsgBroker.publish(SystemPubSubTopic.ThirdPartyTruststore.CAIMAN_TRUSTSTORE_TIMESTAMP_REQ, null), 10000);
                            break;

                        default:
                            tsTimestamp = "1970-01-01T00:00:00Z";
                            break;
                        }
                    }
                }
                // A null timestamp (retry scheduled, other message type or missing data) changes
                // nothing; otherwise the installed base is PUT only if the timestamp differed from
                // the saved one and was written into a truststore version number.
                if ((null != tsTimestamp) && updateVersionNumberTypeValue(tsTimestamp)) {
                    putInstalledBaseToBackend();
                }
            } else if (SystemPubSubTopic.CoreServiceManagemenet.SERVICE_LIST_NOTIFY.equals(topic)) {
                // The backend signalled a changed list; fetch it with the current ETag.
                getServiceListFromBackend();
                
            } else if (SystemPubSubTopic.Vkms.VKMS_GET_VKMS_VIN_RESP.equals(topic)
                    && message instanceof VkmsGetVkmsVinJrespds) {
                final VkmsDataJ respData = ((VkmsGetVkmsVinJrespds) message).getVkmsVinResp();
                // VKMS delivers ASCII bytes; the VIN is kept only if it passes isVinValid and,
                // unlike setVIN, is neither written to preferences nor announced to listeners.
                final String vkmsVIN = null != respData? TypeConvertUtils.convertASCIIBytesToUTF8String(respData.getData()): null;

                Log.d("ConfigurationManagerService", "VKMS Vin Received: " + vkmsVIN);
                if ((null != vkmsVIN) &&  isVinValid(vkmsVIN)) {
                    mConfiguration.getVehicle().setVkmsVIN(vkmsVIN);
                } else {
                    Log.e("ConfigurationManagerService", "Invalid VKMS VIN received");
                }
            }
        }
    };
    
    /**
     * Result of the actuator online connection test request: any answer, error or success, ends
     * the test, and notifyTestOnlineConnection also cancels the timeout.
     */
    private final MessageObserver mGetServiceListTestOnlineConnectionObserver = new MessageObserver() {
        
        @Override
        public void onError(int id, PublicationReport report) {
            
            Log.d("ConfigurationManagerService", "At mGetServiceListTestObserver -> onError -> HttpCode: "
                    + (report.hasErrorCode() ? report.getErrorCode() : "null") + " Error: "
                    + report.getDescription());
            notifyTestOnlineConnection(CONNECTION_ACTUATOR_TEST_FAILED);
        }
        
        @Override
        public void onSuccess(int id, PublicationReport report) {
            
            Log.d("ConfigurationManagerService", "At mGetServiceListTestObserver -> onSuccess. Report: " + report.getDescription());
            notifyTestOnlineConnection(CONNECTION_ACTUATOR_TEST_PASS);
        }
    };

    /**
     * Clears the in-flight flag in both outcomes so later reports are not blocked.
     */
    private final MessageObserver mLocalServiceStateRequestObserver = new MessageObserver() {

        @Override
        public void onError(final int id, final PublicationReport exception) {
            mIsLocalServiceStateRequestInProgress = false;
            Log.e("ConfigurationManagerService", "Sending local service state request has failed.");
        }

        @Override
        public void onSuccess(final int id, final PublicationReport report) {
            Log.d("ConfigurationManagerService", "Sending local service state request was successful.");
            mIsLocalServiceStateRequestInProgress = false;
            // One follow-up covers every request that arrived while this one was in flight.
            if (mIsLocalServiceStateRequestPending) {
                mIsLocalServiceStateRequestPending = false;
                sendServiceStateToBackend();
            }
        }
    };

    /**
     * An error with a code records a failed Installed_Base step; success reports connection state
     * 2 and a successful Installed_Base step.
     */
    private final MessageObserver mPutRequestStateRequestObserver = new MessageObserver() {
        @Override
        public void onError(final int id,
                final PublicationReport exception) {

            if(exception.hasErrorCode()) {
                saveConnectionSteps(ConnectionSteps.Installed_Base, exception.getErrorCode(), false);
                Log.e("ConfigurationManagerService", "Received Error Code when published PUT request. Status Code "+ exception.getErrorCode());
            }
        }

        @Override
        public void onSuccess(final int id,
                final PublicationReport report) {
            notifyBackendServiceConnectionState((short) 2);
            saveConnectionSteps(ConnectionSteps.Installed_Base, 200, true);
            Log.d("ConfigurationManagerService", "Successful Put Request.");
        }
    };

    private final MessageObserver mGetRequestStateRequestObserver = new MessageObserver() {
        @Override
        public void onError(final int id,
                            final PublicationReport exception) {

            if(exception.hasErrorCode())
                Log.e("ConfigurationManagerService", "Received Error Code when published GET request. Status Code "+ exception.getErrorCode());

            // 404, 410 or any 3xx (integer division, e.g. 304 / 100 == 3) leads to a PUT of the
            // installed base, with the list download step recorded as 404. Other errors are only
            // logged.
            if(exception.hasErrorCode() && (exception.getErrorCode()==404 || exception.getErrorCode()==410 || (exception.getErrorCode()/100)==3)) {
                // Service list not available: send the installed base instead
                saveConnectionSteps(ConnectionSteps.Download_Service_List, 404, false);
                Log.d("ConfigurationManagerService", "Proceeding with PUT new Installed Base Request ");
                putInstalledBaseToBackend();
            }
        }

        @Override
        public void onSuccess(final int id,
                              final PublicationReport report) {
            // Success of the GET only records the step; the list itself is handled when the
            // service list response arrives in handleMessage.
            notifyBackendServiceConnectionState((short) 2);
            saveConnectionSteps(ConnectionSteps.Download_Service_List, 200, true);
            Log.d("ConfigurationManagerService", "Successful Get Request for fetching Service List. ");
        }
    };

    static {
        // Vehicle data this service caches and persists, plus clamp 15 and clamp S for their edge
        // handling.
        sVehicleInfoMessages.add(PubSubId.Vehicle.VIN);
        sVehicleInfoMessages.add(PubSubId.Vehicle.IMMOBILIZER_VIN);
        sVehicleInfoMessages.add(PubSubId.Vehicle.ECU_SERIAL_NUMBER);
        sVehicleInfoMessages.add(PubSubId.Vehicle.ECU_SOFTWARE_VERSION);
        sVehicleInfoMessages.add(PubSubId.Vehicle.ECU_HARDWARE_VERSION);
        sVehicleInfoMessages.add(PubSubId.Vehicle.ECU_SOFTWARE_NAME);
        sVehicleInfoMessages.add(PubSubId.Vehicle.ECU_PART_NUMBER);
        sVehicleInfoMessages.add(PubSubId.Vehicle.CLAMP_15);
        sVehicleInfoMessages.add(PubSubId.Vehicle.CLAMP_S);
    }

    /**
     * Binder-side implementation: some members delegate to the outer service, others read
     * preferences directly or return fixed values.
     */
    private IConfigurationManagerIntern mImpl = new IConfigurationManagerIntern() {
        
        private final String EXI_SCHEMA_DIR = Environment.getConfigDirectory() + File.separator + "schemas" + File.separator + "exi" + File.separator;
        
        @Override
        public Vehicle getVehicle() {
            // Needs onStartCommand to have created mConfiguration.
            return mConfiguration.getVehicle();
        }

        @Override
        public void addSubscriptionListener(OnlineServiceId onlineService, ISubscriptionListener listener) {
            synchronized (mSubscriptionListenerLock) {
                mSubscriptionListeners.addListener(onlineService, listener);
            }
        }

        @Override
        public void removeSubscriptionListener(OnlineServiceId onlineService, ISubscriptionListener listener) {
            synchronized (mSubscriptionListenerLock) {
                // The onlineService argument is not passed on; removal is by listener only.
                mSubscriptionListeners.removeListener(listener);
            }
        }

        @Override
        public Subscription getSubscription(OnlineServiceId onlineService) {

            // An unknown service yields a fresh default subscription; a known one is returned as a
            // clone rather than the stored object.
            Subscription subscription = mSubscriptions.get(onlineService);

            if (subscription == null) {
                subscription = new SubscriptionImpl(onlineService, this);
            } else {
                subscription = (Subscription) ((SubscriptionImpl) subscription).clone();
            }
            return subscription;
        }

        @Override
        public boolean getPrivacyGroupSetting(PrivacyGroup privacyGroup) {
            // Fixed answer: every privacy group reports true.
            return true;
        }

        @Override
        public PubSubTopicState getState(PubSubTopic pubSubTopic) {
            // Fixed answer: every topic reports an enabled state; the state listener methods below
            // accept and ignore their arguments.
            return new PubSubTopicStateImpl(true);
        }

        @Override
        public void addStateListener(IPubSubTopicStateListener listener, Set<PubSubTopic> pubSubTopics) {

        }

        @Override
        public void removeStateListener(IPubSubTopicStateListener listener) {

        }

        @Override
        public String getConfiguration(String id) {
            // Reads the values persisted by the vehicle setters, so they are available after a
            // restart before vehicle messages arrive; an unknown id returns null.
            final SharedPreferences vehicleConfiguration = getSharedPreferences("ConfigurationManager", 0);

            switch (id) {
            case "vin":
                return vehicleConfiguration.getString("vin", null);

            case "immobilizerVIN":
                return vehicleConfiguration.getString("immobilizerVIN", null);

            case "ecuSerialNumber":
                return vehicleConfiguration.getString("ecuSerialNumber", null);

            case "ecuPartNumber":
                return vehicleConfiguration.getString("ecuPartNumber", null);

            case "ecuSoftwareVersion":
                return vehicleConfiguration.getString("ecuSoftwareVersion", null);

            case "ecuHardwareVersion":
                return vehicleConfiguration.getString("ecuHardwareVersion", null);
            
            case "ecuSoftwareName":
                return vehicleConfiguration.getString("ecuSoftwareName", null);

            default:
                return null;
            }
        }

        @Override
        public void addConfigurationListener(IConfigurationListener listener) {
            mConfigurationListeners.addListener("ConfigurationListener", listener);
        }

        @Override
        public void removeConfigurationListener(IConfigurationListener listener) {
            mConfigurationListeners.removeListener(listener);
        }

        @Override
        public void writeHostNametoWhiteList(String url, String id) {
            // Only adds to the whitelist; sendHostNameToCaiman is the separate step that forwards
            // a host to CAI manager.
            mHostNameConfiguration.addHostName(url, id);
        }

        @Override
        public void sendHostNameToCaiman(String url) {
            ConfigurationManagerService.this.sendHostNameToCaiman(url);
        }

        @Override
        public void removeHostNameFromWhiteList(String id) {
            mHostNameConfiguration.deleteHostName(id);
        }

        @Override
        public void getServiceListFromBackend() {
            ConfigurationManagerService.this.getServiceListFromBackend();
        }

        @Override
        public void putInstalledBaseToBackend() {
            ConfigurationManagerService.this.putInstalledBaseToBackend();
        }

        @Override
        public void notifyCapabilitiesChanged() {
            ConfigurationManagerService.this.notifyCapabilitiesChanged();
        }

        @Override
        public Map<String, OnlineServiceListModel> getActiveServiceList() {
            return ConfigurationManagerService.this.getActiveServiceList();
        }

        @Override
        public boolean serializeModel(Object osamModel, FileWriter output, String rootTag) {

            // Only validatable backend models are written, as XML; the writer is closed after a
            // successful write but left open when writing fails or the object is rejected. rootTag
            // is not used.
            if (osamModel instanceof IValidatableObject) {
                final String xmlString =
                        BackendUtil.serializeXmlData((IValidatableObject) osamModel, "serializeModel", false);

                try {
                    output.write(xmlString);
                    output.close();
                    return true;
                } catch (final IOException ex) {
                    Log.e("ConfigurationManagerService", "Could not write Osam Model into file writer.", ex);
                    return false;
                }
            } else {
                Log.e("ConfigurationManagerService", "Could not serialize, not an Osam object.");
                return false;
            }
        }

        @Override
        public Object parseModel(Reader input, Class modelClass, String rootTag) {
            
            // Reads the whole input in 1024-char chunks; a read error keeps what was read so far.
            // The parsed object is returned only when it is an instance of modelClass, otherwise
            // null; rootTag is not used.
            final StringBuilder response = new StringBuilder();
            
            try {
                final char[] buff = new char[1024];
                int read = 0;
                while ((read = input.read(buff)) != -1) {
                    response.append(buff, 0, read);
                }
            } catch (final IOException ex) {
                Log.e("ConfigurationManagerService", "Could not read input from Reader.", ex);
            }
            final Object model = BackendUtil.parseXmlData(response.toString(), "parseModel", false);

            if (null != model && modelClass.isAssignableFrom(model.getClass())) {
                return model;
            } else {
                return null;
            }
        }

        @Override
        public void saveConnectionSteps(ConnectionSteps updatedStep, int status, boolean isSuccess) {
            ConfigurationManagerService.this.saveConnectionSteps(updatedStep, status, isSuccess);
        }

        @Override
        public boolean setEnabledPrivacyGroups(EnumSet<PrivacyGroupEnum> privacyGroupSettings) {
            // "IF" is the log tag that marks changes coming through the interface.
            return ConfigurationManagerService.this.setEnabledPrivacyGroups(privacyGroupSettings, "IF");
        }

        @Override
        public boolean setServiceState(String serviceId, String diagAddr, boolean state) {
            return ConfigurationManagerService.this.setServiceState(serviceId, diagAddr, state);
        }

        @Override
        public EnumSet<PrivacyGroupEnum> getEnabledPrivacyGroups() {
            // EnumSet.clone gives the caller a copy, so changes to it do not reach the live set.
            return ConfigurationManagerService.this.getEnabledPrivacyGroups().clone();
        }
        
        @Override public void confirmLicenseExpiryWarning(String serviceId, String licenseId) {
            handleConfirmLicenseExpiryWarningVIWI(serviceId,licenseId);
        }

        @Override
        public String getPubSubIdForOperationId(String diagnosisAddress, String serviceId, String operationId) {
            return ConfigurationManagerService.this.getPubSubIdForOperationId(diagnosisAddress, serviceId, operationId);
        }
    };

    /**
     * Temporary gate after first provisioning: while it runs, listed pre-delivery services found
     * in new lists are forced enabled, and the required service too while any is pending. It
     * finishes when every pending id has a done key in its preference file or 24 h after the first
     * list, and then privacy settings are recomputed; getValModemPrivacyMode reports 2 while it
     * runs.
     */
    private class PreDeliveryInspection
    {
        private final String TIME_OUT_UTC = "TimeOutUtc";
        private final String PENDING_SERVICE_IDS = "PendingServiceIds";

        /**
         * Services tracked for completion; a key with the same name in the PreDeliveryInspection
         * preferences marks one done.
         */
        private final List<String> mPreDeliveryServiceIds = Arrays.asList(
                "tptruststore_v1",
                "communicationConf_v1");

        /**
         * Services forced enabled as long as any pre-delivery service is still pending.
         */
        private final List<String> mRequiredServiceIds = Arrays.asList(
                "mbboauth_v1");

        /**
         * Persisted together with the deadline and the finished flag, so an inspection survives
         * restarts.
         */
        private final Set<String> mPendingServiceIds;
        private long mTimeOutUtc = 0;
        private boolean mFinished = false;
        private final SharedPreferences mPrefPreDelivery;
        private Runnable mTimerRunnable;

        PreDeliveryInspection()
        {
            mPrefPreDelivery = getSharedPreferences("PreDeliveryInspection", 0);
            mTimeOutUtc = mPrefPreDelivery.getLong(TIME_OUT_UTC, 0);
            mFinished = mPrefPreDelivery.getBoolean(PREF_PRE_DELIVERY_FINISHED, false);
            mPendingServiceIds = mPrefPreDelivery.getStringSet(PENDING_SERVICE_IDS, new HashSet<>());

            // A deadline that passed while the service was not running finishes the inspection at
            // once.
            if (0 != mTimeOutUtc && System.currentTimeMillis() > mTimeOutUtc)
            {
                mFinished = true;
                saveStatus();
            }

            Log.d(LOG_TAG, "PreDeliveryInspection - created: " + mFinished + ", " + mTimeOutUtc
                    + " / " + System.currentTimeMillis() + ", " + mPendingServiceIds);
        }

        void addServiceForInspection(String serviceId)
        {
            if (!mFinished)
            {
                if (mPreDeliveryServiceIds.contains(serviceId))
                {
                    Log.d(LOG_TAG, "PreDeliveryInspection - add Service: " + serviceId);
                    mPendingServiceIds.add(serviceId);
                    saveStatus();
                }

                // The deadline starts with the first service seen while running, whether or not it
                // is a pre-delivery service: a first list at time t gives t + 86 400 000 ms.
                if (0 == mTimeOutUtc)
                {
                    mTimeOutUtc = System.currentTimeMillis() + 24 * 60 * 60 * 1000; // 24h Timer
                    saveStatus();
                    Log.d(LOG_TAG, "PreDeliveryInspection - set timer to: " + mTimeOutUtc + " / "
                            + System.currentTimeMillis());
                }
            }
        }

        boolean activateService(String serviceId)
        {
            // Example: with pending {tptruststore_v1}, both tptruststore_v1 and mbboauth_v1 return
            // true; once pending is empty both return false.
            if (!mFinished && (mPendingServiceIds.contains(serviceId) || (!mPendingServiceIds.isEmpty()
                    && mRequiredServiceIds.contains(serviceId))))
            {
                Log.d(LOG_TAG, "PreDeliveryInspection - activate Service: " + serviceId);
                // Each activation also checks completion; checkStatus does nothing while its
                // one-minute timer is posted.
                checkStatus();
                return true;
            }

            return false;
        }

        boolean isRunning()
        {
            return !mFinished;
        }

        private void saveStatus()
        {
            SharedPreferences.Editor editor = mPrefPreDelivery.edit();
            editor.putBoolean(PREF_PRE_DELIVERY_FINISHED, mFinished);
            editor.putLong(TIME_OUT_UTC, mTimeOutUtc);
            editor.putStringSet(PENDING_SERVICE_IDS, mPendingServiceIds);
            editor.commit();
        }

        private void checkStatus()
        {
            if (null == mTimerRunnable && !mFinished)
            {
                // Without a deadline (no list seen yet) nothing is checked and the one-minute
                // re-check keeps being scheduled.
                if (0 != mTimeOutUtc)
                {
                    if (System.currentTimeMillis() > mTimeOutUtc)
                    {
                        mFinished = true;
                    }
                    else
                    {
                        Iterator<String> iter = mPendingServiceIds.iterator();
                        while (iter.hasNext())
                        {
                            String id = iter.next();
                            // A pending service is done once its id exists as a key in the same
                            // preference file, as set by the truststore timestamp handler.
                            if (mPrefPreDelivery.contains(id))
                            {
                                iter.remove();
                                Log.d(LOG_TAG, "PreDeliveryInspection - remove Service: " + id);
                            }
                        }

                        if (mPendingServiceIds.isEmpty())
                        {
                            mFinished = true;
                        }
                    }
                }

                if (mFinished)
                {
                    saveStatus();
                    Log.d(LOG_TAG, "PreDeliveryInspection - finished: " + mTimeOutUtc + " / "
                            + System.currentTimeMillis() + ", " + mPendingServiceIds);
                    // Posted rather than called, because checkStatus can be reached from inside
                    // calculateServiceStates through activateService.
                    mHandler.post(() -> handlePrivacySettings(false));
                }
                else
                {
                    Log.d(LOG_TAG, "PreDeliveryInspection - running: " + mTimeOutUtc + " / "
                            + System.currentTimeMillis() + ", " + mPendingServiceIds);
                    // Re-checks once a minute until finished; the token prevents a second timer.
                    mTimerRunnable = () -> {
                        mTimerRunnable = null;
                        checkStatus();
                    };
                    mHandler.postDelayed(mTimerRunnable, 1 * 60 * 1000);
                }
            }
        }
    }

    /**
     * Privacy changing triggers
     */
    private static enum PrivacyChangeEventEnum {
        /**
         * Trigger applyDiagPrivacySettings runs for: service start, change of the active user, or
         * clamp S turning off while provisioned.
         */
        ON_INIT_EVENT, ON_USER_CHANGE_EVENT, ON_KL_S_DEACTIVATION_EVENT
    }
    
    /** 
     * Observer which keeps track of the  status of license expiry request and makes repeat attempt if there is some error.
     */
    private class ConfirmLicenseExpiryObserver extends MessageObserver 
    {
        /**
         * Keeps request and metadata, including the original confirmation timestamp, so a failed
         * confirmation can be resent unchanged after the next clamp 15 on.
         */
        private final SynchronousRequest mRequest;
        private final Bundle mMetadata;
        private final boolean mFromVal;
        
        public ConfirmLicenseExpiryObserver(SynchronousRequest request, Bundle metaData, boolean fromVal) 
        {
            mRequest = request;
            mMetadata = metaData;
            mFromVal = fromVal;
        }
        
        @Override
        public void onSuccess(int id, PublicationReport report) 
        {
            synchronized (mLicenseExpiryConfirmationLock) 
            {
                // VIWI-initiated confirmations (mFromVal false) never produce the VAL report; a
                // VAL one produces it only when it is the last in flight and none waits for retry.
                mLicenseExpiryObserverList.remove(this);
                // If it is last request for the current clamp 15 cycle, and it was from VAL, and there are no pending requests, then confirm to VAL.
                if(mLicenseExpiryObserverList.isEmpty() && mPendingConfirmExpiryRequests.isEmpty() && mFromVal)
                {
                    ConfirmLicenseExpiryWarningStatus valReport = new ConfirmLicenseExpiryWarningStatus((short)3,(short)0);
                    
                    mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.CoreServiceManagemenet.CONFIRM_LICENSE_EXPIRY_WARNING_STATUS, valReport);
                }
            }
        }

        @Override
        public void onError(int id, PublicationReport report)
        {
            // The failed request is kept and sent again after the next clamp15 cycle.
            synchronized (mLicenseExpiryConfirmationLock)
            {
                // Moved from in-flight to pending under the lock, so a concurrent onSuccess cannot
                // see both lists empty in between.
                mPendingConfirmExpiryRequests.add(this);
                mLicenseExpiryObserverList.remove(this);
                Log.e("ConfigurationManagerService", "Sending license confirmation request with request id " + id + " failed. Sending again after next clamp15 cycle.");
            }
        }
        
        public void sendRequestAgain()
        {
            // Wraps this same observer in a new observable; the caller has already moved it back
            // to the in-flight list.
            sendConfirmLicenseExpiryRequest(mRequest, mMetadata, new MessageObservable(this));
        }
    }
    
    /**
     * Posted with a 50 s delay when the test request is sent; fails the test if no answer arrived
     * by then.
     */
    private class TestOnlineConnectionTimeout implements Runnable {
        
        @Override
        public void run() {
            Log.d("ConfigurationManagerService", "At TestOnlineConnectionTimeout -> run() -> connection timeout");
            notifyTestOnlineConnection(CONNECTION_ACTUATOR_TEST_FAILED);
        }
    }
    
    /**
     * Runs before onCreate; mImpl already exists from the field initializers, so the proxy can
     * wrap it here.
     */
    public ConfigurationManagerService() {
        
        mDeviceDiagAddress = SystemConfigData.getInstance().getDeviceDiagnosticAddress();
        mBinder = new ConfigurationManagerProxy(mImpl).asBinder();
    }

    /*******************************************************
     * Lifecycle methods
     *******************************************************/
    @Override
    public void onCreate() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        System.out.println("OCU system time: " + dateFormat.format(cal.getTime()));
        mMsgBroker = new MessageBroker();
        mMessenger = CoreServices.getMessenger(this);
        // Both preference files must be open before any listener below can fire, since the
        // handlers read them.
        mProvPreferences = getSharedPreferences("Provisioner", 0);
        mPreferences = getSharedPreferences("ConfigurationManager", 0);
        mMessageListener = new coreservices.pubsub.MessageListener() {
            @Override
            public void onMessage(final Channel channel, final PubSubId id,
                    final Object message, final Bundle metaData) {
                ConfigurationManagerService.this.handleMessage(channel, id, message, metaData);
            }
        };

        // Waits until the user list service is up, then takes the active and anonymous users,
        // loads local settings and applies the init privacy settings before listening for user
        // changes.
        String[] usrLst={"userListService"};
        IServiceMangagerObserver observerUser = (IServiceMangagerObserver) ServiceManager.getSystemServiceInterfaceEx("serviceManagerObserver");
        observerUser.addServicesReadyObserver(Arrays.asList(usrLst), new IMessageListener() {
            @Override
            public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
                if (SystemPubSubId.ModSystemState.SERVICES_STARTUP_READY.equals(id)) {
                    mUserListManager = (IUserListManager)ServiceManager.getSystemServiceInterfaceEx("userListService");
                    mCurrentUserMbbId = mUserListManager.getActiveUser().getMBBId();
                    mCurrentUserVehicleId = mUserListManager.getActiveUser().getVehicleId();
                    mAnonymousUser = mUserListManager.getAnonymousUser();
                    readLocalSettingEnabledByUser();
                    applyDiagPrivacySettings(PrivacyChangeEventEnum.ON_INIT_EVENT);
                    mUserListManager.addUserListListener(mUserListListener);
                }
            }
        });

        // Provisioning callbacks and the pre-delivery inspection are set up only once the
        // provisioning service is ready.
        String[] provServices={"provisioningService"};
        IServiceMangagerObserver observer = (IServiceMangagerObserver) ServiceManager.getSystemServiceInterfaceEx("serviceManagerObserver");
        observer.addServicesReadyObserver(Arrays.asList(provServices), new IMessageListener() {
            @Override
            public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
                if (SystemPubSubId.ModSystemState.SERVICES_STARTUP_READY.equals(id)) {
                    addProvisioningListenerAndGetPreferences();
                }
            }
        });

        // The whitelist starts empty on every start and is rebuilt from service lists.
        mHostNameConfiguration = new HostNameConfiguration();
        mHostNameConfiguration.clearWhitelist();
        mMessenger.subscribe(Channel.CLOUD_CHANNEL,
                SystemPubSubId.CoreServiceManagemenet.SERVICE_LIST_RESPONSE,
                mMessageListener);
        mMessenger.subscribe(Channel.VEHICLE_CHANNEL,
                SystemPubSubId.ConfigurationManager.SERVICE_LIST, mMessageListener);
        mMessenger.subscribe(Channel.VEHICLE_CHANNEL,
                SystemPubSubId.ConfigurationManager.PRIVACY_GROUP_GET, mMessageListener);
        mMessenger.subscribe(Channel.VEHICLE_CHANNEL,
                SystemPubSubId.ConfigurationManager.PRIVACY_GROUP_SET, mMessageListener);
        mMessenger.subscribe(Channel.VEHICLE_CHANNEL,
                SystemPubSubId.CoreServiceManagemenet.CONFIRM_LICENSE_EXPIRY_WARNING, mMessageListener);
        mMessenger.subscribe(ChannelIntern.CAIMAN_CHANNEL,
                SystemPubSubId.CaiManager.SET_MQTT_FORWARDING_RESP,
                mMessageListener);
        mMessenger.subscribe(Channel.DIAGNOSTICS_CHANNEL,
                SystemPubSubId.Diagnostics.DIAGMGR_JAVA_ROUTINE_REQ, mMessageListener);
        mMessenger.subscribe(Channel.DIAGNOSTICS_CHANNEL,
                PubSubId.Diagnostics.ACTUATOR_TEST_ONLINE_CONNECTION, mMessageListener);

        mMsgBroker.subscribe(SystemPubSubTopic.Vkms.VKMS_GET_VKMS_VIN_RESP, mPubsubMessageListener);
        mMsgBroker.subscribe(SystemPubSubTopic.ThirdPartyTruststore.CAIMAN_TRUSTSTORE_TIMESTAMP_RESP, mPubsubMessageListener);
        mMsgBroker.subscribe(SystemPubSubTopic.CoreServiceManagemenet.SERVICE_LIST_NOTIFY, mPubsubMessageListener);

        // Without a diagnostic service the manager stays null and saveConnectionSteps skips
        // reporting.
        IBinder diagnosticBinder = ServiceManager.getSystemService("diagnosticService");
        if(diagnosticBinder !=null){
            mDiagnosticManager = (IDiagnosticManager) diagnosticBinder.queryInterface("coreservices.diagnostics.IDiagnosticManager");
        } else {
            mDiagnosticManager = null;
        }

        mSecureFileStorage = (ISecureFileStorage)ServiceManager.getSystemServiceInterfaceEx("secureFileStorageService");

    }

    /**
     * Reads startup configuration and calls the runtime exit with -1 if a cloud pusher config
     * cannot be read or the intent has no service id list. On success it replays cached vehicle
     * data, requests the truststore timestamp, registers the binder and reports the initial modem
     * privacy mode.
     */
    @Override
    public int onStartCommand(Intent intent,final int flags,final int startId) {
        boolean error = false;
        try {
            mCloudPusherServiceConfig = intent != null ? intent.getStringListExtra("serviceIdList") : null;
            mUseImmobilizer = SystemConfigData.getInstance().useImmobilizer();
            mBackendType = SystemConfigData.getInstance().getBackendType();

            // Created before the configs and the replay below, because every vehicle setter writes
            // into it.
            mConfiguration = new Configuration();
            mConfiguration.setVehicle(new Vehicle());
            readCloudJobConfiguration();
            readCloudMessageConfiguration();

            if (mCloudPusherServiceConfig == null) {
                error = true;
                mitetec.os.Runtime.getRuntime().exit(-1, "Cannot start system services, essential configuration mCloudPusherServiceConfig null");
            }
        } catch (IOException e) {
            error = true;
            mitetec.os.Runtime.getRuntime().exit(-1, "Cannot start system services: " + e.getMessage());
        }

        if (! error) {
            // Cached values are handled before subscribing, so data published before this service
            // started is picked up.
            for (PubSubId id : sVehicleInfoMessages) {
                Object message = mMessenger.get(Channel.VEHICLE_CHANNEL, id);
                if (null != message) {
                    handleMessage(Channel.VEHICLE_CHANNEL, id, message, null);
                }
                mMessenger.subscribe(Channel.VEHICLE_CHANNEL, id, mMessageListener);
            }
            // The answer comes back through mPubsubMessageListener.
            mMsgBroker.publish(SystemPubSubTopic.ThirdPartyTruststore.CAIMAN_TRUSTSTORE_TIMESTAMP_REQ, null);
            // Debug output to console.
            String vin = mConfiguration.getVehicle().getVIN();
            String ecuSerialNumber = mConfiguration.getVehicle().getEcuSerialNumber();
            String ecuPartNumber = mConfiguration.getVehicle().getEcuPartNumber();
            String ecuHardwareVersion = mConfiguration.getVehicle().getEcuHardwareVersion();
            String ecuSoftwareVersion = mConfiguration.getVehicle().getEcuSoftwareVersion();
            System.out.println("D/VW OCU: VIN=" + vin +
                    ", serial number=" + ecuSerialNumber +
                    ", part number=" + (ecuPartNumber != null ? ecuPartNumber.trim() : "null") +
                    ", hardware=" + (ecuHardwareVersion != null ? ecuHardwareVersion.trim() : "null") +
                    ", version=" + ecuSoftwareVersion);

            //---- Registering service with Service Manager
            ServiceManager.addService("configurationService", mBinder);
            // First call: the map is still empty, so mode 2 is computed, the ETag is dropped, a
            // list request is posted and VAL receives mode 2 at once.
            checkAndNotifyPrivacyData();
            
                return 0;
        }
        else{
            // error initializing service
            return -1;
        }
        }

    /**
     * Reverses the messenger and broker subscriptions and the listener registrations made during
     * startup.
     */
    @Override
    public void onDestroy() {
        mMessenger.unsubscribe(Channel.CLOUD_CHANNEL,
                SystemPubSubId.CoreServiceManagemenet.SERVICE_LIST_RESPONSE,
                mMessageListener);
        mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL,
                SystemPubSubId.ConfigurationManager.SERVICE_LIST, mMessageListener);
        mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL,
                SystemPubSubId.ConfigurationManager.PRIVACY_GROUP_GET, mMessageListener);
        mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL,
                SystemPubSubId.ConfigurationManager.PRIVACY_GROUP_SET, mMessageListener);
        mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL,
                SystemPubSubId.CoreServiceManagemenet.CONFIRM_LICENSE_EXPIRY_WARNING, mMessageListener);
        mMsgBroker.unsubscribe(SystemPubSubTopic.ThirdPartyTruststore.CAIMAN_TRUSTSTORE_TIMESTAMP_RESP, mPubsubMessageListener);
        mMsgBroker.unsubscribe(SystemPubSubTopic.CoreServiceManagemenet.SERVICE_LIST_NOTIFY, mPubsubMessageListener);
        mMessenger.unsubscribe(Channel.DIAGNOSTICS_CHANNEL,
                SystemPubSubId.Diagnostics.DIAGMGR_JAVA_ROUTINE_REQ, mMessageListener);
        mMessenger.unsubscribe(Channel.DIAGNOSTICS_CHANNEL,
                PubSubId.Diagnostics.ACTUATOR_TEST_ONLINE_CONNECTION, mMessageListener);
        mMsgBroker.unsubscribe(SystemPubSubTopic.Vkms.VKMS_GET_VKMS_VIN_RESP, mPubsubMessageListener);
        for (PubSubId id : sVehicleInfoMessages) {
            mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL, id, mMessageListener);
        }
        mProvisioningManager.removeListener(mProvisioningListener.getInterface());
        mUserListManager.removeUserListListener(mUserListListener);
        ServiceManager.removeService("configurationService");
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }
    
    /**
     * Actuator test: fails unless clamp 15 is on with state 0; type 1 (stop) passes; otherwise the
     * modem privacy mode must be 2. Type 0 passes at once when already connected, otherwise it
     * starts a GET with a 50 s timeout; a start while a test runs fails that test.
     */
    private void handleTestOnlineConnection(ActuatorTestRequest actuatorTestRequest) {
        
        Log.d("ConfigurationManagerService", "ActuatorTest->OnlineConnection-> request type: " + actuatorTestRequest.getType());
        
        final StatefulBool lastClamp15State = (StatefulBool) mMessenger.get(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.CLAMP_15);
        if (!(null != lastClamp15State && lastClamp15State.getValue() && (lastClamp15State.getState() == 0))) {
            Log.d("ConfigurationManagerService", "\"ActuatorTest: Cl15 != On: doing nothing\"");
            notifyTestOnlineConnection(CONNECTION_ACTUATOR_TEST_FAILED);
        } else {
            if (actuatorTestRequest.getType() == 1) {
                Log.d("ConfigurationManagerService", "At handleTestOnlineConnection -> test stopp received...");
                notifyTestOnlineConnection(CONNECTION_ACTUATOR_TEST_PASS);
            } else if (mCurrentValModemMode != (short) 2) {
                Log.d("ConfigurationManagerService", "At handleTestOnlineConnection -> privacy mode is not set to ONLINE");
                notifyTestOnlineConnection(CONNECTION_ACTUATOR_TEST_FAILED);
            } else if (actuatorTestRequest.getType() == 0) {
                if (!mIsActuatorTestOnlineConnectionActivated) {
                    if (DataConnectionState.getInstance().isConnectedToBackend()) {
                        Log.d("ConfigurationManagerService", "ActuatorTest: The test is terminated during an already established connection.");
                        notifyTestOnlineConnection(CONNECTION_ACTUATOR_TEST_PASS);
                    } else {
                        Log.d("ConfigurationManagerService", "ActuatorTest: start actuator test.");
                        mIsActuatorTestOnlineConnectionActivated = true;
                        
                        if (null != mTestOnlineConnectionTimeout) {
                            mHandler.removeCallbacks(mTestOnlineConnectionTimeout);
                        }
                        
                        mTestOnlineConnectionTimeout = new TestOnlineConnectionTimeout();
                        // The timeout is armed before sending, so an answer that comes back
                        // quickly still finds it to cancel.
                        mHandler.postDelayed(mTestOnlineConnectionTimeout, TEST_ONLINE_CONNECTION_REPONSE_TIMEOUT);
                        
                        sendInstalledBaseGetRequestForOnlineConnectionTest();
                    }
                } else {
                    Log.d("ConfigurationManagerService", "ActuatorTest: Test is in progress. Please wait.");
                    notifyTestOnlineConnection(CONNECTION_ACTUATOR_TEST_FAILED);
                }
            }
        }
    }
    
    /**
     * Same GET as getServiceListFromBackend but with its own observer and a response id for the
     * connection test, which this service does not subscribe to.
     */
    private void sendInstalledBaseGetRequestForOnlineConnectionTest() {
        Log.d("ConfigurationManagerService", "At sendInstalledBaseGetRequestForTest...");
        
        try {
            if (mBackendType == SystemConfigData.BackendType.ATC) {
                Log.d("ConfigurationManagerService", "At sendInstalledBaseGetRequestForTest - wrong BackendType: ATC");
                notifyTestOnlineConnection(CONNECTION_ACTUATOR_TEST_FAILED);
            } else {
                if (null != mPreferences) {
                    final String eTag = mPreferences.getString("eTag", null);
                    final Bundle meta = new Bundle();
                    
                    if (eTag != null) {
                        final Map<String, String> header =  new HashMap<String, String>();
                        header.put("If-None-Match", eTag);
                        meta.putObject("#Meta#RequestHeaders", header);
                    }
                    // Throws IOException while the combined installed base is not built, which
                    // ends the test as failed.
                    meta.putString("checksum", calcCombinedInstalledBaseChecksum());
                    meta.putString("#Meta#ResponsePubSubId", SystemPubSubId.CoreServiceManagemenet.SERVICE_LIST_CONNECTION_TEST_RESP.toString());
        
                    final MessageObservable getReqObserver = new MessageObservable(mGetServiceListTestOnlineConnectionObserver);
                    mMessenger.publish(Channel.CLOUD_CHANNEL, SystemPubSubId.CoreServiceManagemenet.INSTALLED_BASE_GET_REQUEST, new InstalledBaseGetRequest(), meta, getReqObserver);
                }
            }
        } catch (IOException e) {
            Log.e("ConfigurationManagerService", "Error sending InstalledBaseGetRequest", e);
            notifyTestOnlineConnection(CONNECTION_ACTUATOR_TEST_FAILED);
        }
    }
    
    /**
     * Cancels the timeout, then publishes a result only while a test is active and ends it.
     */
    private void notifyTestOnlineConnection(int testResult) {
        if (null != mTestOnlineConnectionTimeout) {
            mHandler.removeCallbacks(mTestOnlineConnectionTimeout);
            mTestOnlineConnectionTimeout = null;
        }
        
        if (mIsActuatorTestOnlineConnectionActivated) {
            mMessenger.publish(
                    Channel.DIAGNOSTICS_CHANNEL,
                    PubSubId.Diagnostics.ACTUATOR_TEST_RESULT,
                    new UInt16(testResult));
            mIsActuatorTestOnlineConnectionActivated = false;
        }
    }
    
    /**
     * Loads the JSON map for the current vehicle user id; a missing, empty or null-parsing value
     * gives an empty map, so lookups default to enabled.
     */
    private void readLocalSettingEnabledByUser() {
        
        final String userServiceEnabled = mPreferences.getString("LocalSettingsEnabledByUser-" + mCurrentUserVehicleId, null);
                
        if (userServiceEnabled != null && !userServiceEnabled.isEmpty()) {
            mLocalSettingEnabledByUser = (Map) JSON.parse(userServiceEnabled);
        } else {
            mLocalSettingEnabledByUser = null;
        }

        if (mLocalSettingEnabledByUser == null) {
            mLocalSettingEnabledByUser = new HashMap<String, Boolean>();
        }
        
        if (Log.isDebug()) {
            Log.d("ConfigurationManagerService", "readLocalSettingEnabledByUser() readLocalSettingEnabledByUser: " + mLocalSettingEnabledByUser);
        }
    }

    /**
     * Forwards a connection step result to the diagnostic manager; does nothing when that manager
     * is missing.
     */
    public  void saveConnectionSteps(ConnectionSteps updatedStep, int status, boolean isSuccess) {
        if(null != mDiagnosticManager) {
            Log.d("ConfigurationManagerService" , (isSuccess ? "SUCCESS :" : "FAILURE : ") + "Connection Step "+updatedStep.name() + " with status "+status);
            if(isSuccess) {
                mDiagnosticManager.writeStepSuccess(updatedStep, status);
            } else {
                mDiagnosticManager.writeStepFailure(updatedStep,status);
            }
        }
    }

    /**
     * SHA-256 over the UTF-8 bytes, Base64-encoded with flag value 4; Java requires both SHA-256
     * and UTF-8 to be available.
     */
    private String computeServiceListChecksum(String jsonString) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(jsonString.getBytes("UTF-8"));
            String checksumString = new String(Base64.encode(hash, 4));
            return checksumString;
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            Log.d("ConfigurationManagerService", "computeServiceListChecksum() Exception: " + e.getMessage() +
                    "\n" + e.getStackTrace());
            throw new RuntimeException(e);
        }
    }

    /**
     * Save the service list received from the backend.
     *
     * @param mbbUserId
     *            Mobile Back End User ID.
     */
    public void saveServiceList(final ServiceListType service_resp, String mbbUserId, String diagnosisAddress) {
        // Installs a list from the provisioning service as the only list, under the given address:
        // the old map is backed up, cleared and replaced, setNewOnlineServiceList applies it, and
        // the result is backed up again and saved to file.
        if (null == service_resp) {
            return;
        }
        // A null user falls back to the anonymous user's MBB id, which stays null when no
        // anonymous user is known yet.
        if (mbbUserId == null) {
            mbbUserId = mAnonymousUser != null ? mAnonymousUser.getMBBId() : null;
        }
        OnlineServiceListModel newOnlineServiceList = new OnlineServiceListModel();
        List<OnlineServiceModel> onlineServices = new ArrayList<OnlineServiceModel>();
        OnlineServiceModel onlineServiceModel;
        final List<ServiceType> services = service_resp.getService();
        for (ServiceType service : services) {
            //keep track of registration URL and pairing URL provided by the backend
            if ("vehicles_v1_cai".equals(service.getServiceId()) || "vehicles_v2".equals(service.getServiceId())){
                if (service.hasHttpOperation()) {
                    SharedPreferences.Editor editor = mProvPreferences.edit();
                    List<HttpOperationType> httpOperations = service.getHttpOperation();
                    for (HttpOperationType httopOperType : httpOperations) {
                        // save the value in Provisioning Preferences
                        editor.putString("registrationUrl", httopOperType.getUrl());

                        Log.d("ConfigurationManagerService", "Writing register and Pairing Url from initial Service List " + httopOperType.getUrl());
                        editor.commit();
                    }
                }
            }
            onlineServiceModel = new OnlineServiceModel(service.getServiceId());
            // Position is the service's index in the backend list, found with indexOf.
            onlineServiceModel.setFromMbbServiceType(service, (short)services.indexOf(service));
            onlineServices.add(onlineServiceModel);
        }
        newOnlineServiceList.addAll(onlineServices);
        // Backup before clearing, so setNewOnlineServiceList compares against the old device list.
        setPreviousCombinedServiceList();
        mActiveCompleteServiceListMap.clear();
        mActiveCompleteServiceListMap.put(diagnosisAddress, newOnlineServiceList);

        setNewOnlineServiceList(newOnlineServiceList, false, mbbUserId, diagnosisAddress);
        // Second backup makes the applied list the base of the next comparison.
        setPreviousCombinedServiceList();
        saveServiceListsToFile(mbbUserId);
    }

    /*******************************************************
     * Private methods
     *******************************************************/

    private void addProvisioningListenerAndGetPreferences() {
        // Called once provisioning is ready: registers the provisioning callbacks, watches
        // preferences for flight mode and routine flag changes, and starts a pre-delivery
        // inspection unless it finished before.
        mProvisioningManager = (IProvisioningManager) ServiceManager.getSystemServiceInterfaceEx("provisioningService");
        mProvisioningManager.addListener(mProvisioningListener.getInterface());

        mSharedPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener(Looper.myLooper()){
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
                Log.d("ConfigurationManagerService", "SharedPrefsListener detected change in "+key);
                if(key != null){
                    if (key.equals("Ecall_network_registration") || key.equals("FlightMode")) {
                        checkAndNotifyPrivacyData();
                    }
                }
            }
        };
        // The listener recomputes the modem privacy mode when either diagnostic key changes.
        mPreferences.registerOnSharedPreferenceChangeListener(mSharedPrefsListener);
        Log.d("ConfigurationManagerService", "mPreferences is "+ mPreferences.toString());
        SharedPreferences preDeliveryPref = getSharedPreferences("PreDeliveryInspection", 0);
        if (!preDeliveryPref.getBoolean("PreDeliveryDone", false)) {
            mPreDeliveryInspection = new PreDeliveryInspection();
        }
    }

    /**
     * Central dispatch of messenger messages by channel and id; each branch casts the message to
     * the type that id carries.
     */
    private void handleMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
        if (Channel.CLOUD_CHANNEL.equals(channel)) {
            if (SystemPubSubId.CoreServiceManagemenet.SERVICE_LIST_RESPONSE.equals(id)
                    && message instanceof ServiceListResponse) {
                if (metaData != null) {
                    Integer statusCode = (Integer) metaData.getObject("#Meta#ResponseHttpCode");
                    // 304 means the ETag still matches: the list in memory stays and nothing below
                    // runs, including the eCall routine completion.
                    if (statusCode != null && statusCode.intValue() == 304) {
                        Log.d("ConfigurationManagerService", "ServiceListResponse content not modified");
                        return;
                    }
                }
                // parse service list
                handleServiceListResponse((ServiceListResponse) message, metaData);
                // A pending eCall network registration (flag 1) completes with the first list
                // response: flag 4, routine result 2, and the persisted flag no longer forces mode
                // 2.
                if (mEcallNetworkRegistrationStatus == 1)
                {
                    mEcallNetworkRegistrationStatus = 4;
                    mRoutineResultStatus = 2;
                    SharedPreferences configuration = getSharedPreferences("ConfigurationManager",
                            0);
                    configuration.edit().putInt("Ecall_network_registration", mEcallNetworkRegistrationStatus)
                            .commit();
                }
            }
        } else if (Channel.VEHICLE_CHANNEL.equals(channel) && null != message) {
            if (SystemPubSubId.ConfigurationManager.SERVICE_LIST.equals(id)) {
                handleServiceListFromVAL((ServiceList) message);
            } else if (SystemPubSubId.ConfigurationManager.PRIVACY_GROUP_SET.equals(id)) {
                handlePrivacyGroupSettingsSet((UInt16) message);
            } else if (SystemPubSubId.ConfigurationManager.PRIVACY_GROUP_GET.equals(id)) {
                sendPrivacyGroupSettingsSetup();
            } else if (PubSubId.Vehicle.VIN.equals(id)) {
                setVIN((VIN) message);
            } else if (PubSubId.Vehicle.IMMOBILIZER_VIN.equals(id)) {
                setImmobilizerVIN((VIN) message);
            } else if (PubSubId.Vehicle.ECU_SERIAL_NUMBER.equals(id)) {
                EcuSerialNumber number = (EcuSerialNumber) message;
                // trim copies exactly valueLength bytes, zero-filled if the buffer is shorter, and
                // gives null for length 0, which the setters reject.
                byte[] newEcuSerialNumber = trim(number.getValue(), number.getValueLength());
                setEcuSerialNumber(newEcuSerialNumber, number.getState());
            } else if (PubSubId.Vehicle.ECU_SOFTWARE_VERSION.equals(id)) {
                EcuSoftwareVersion version = (EcuSoftwareVersion) message;
                byte[] newEcuSoftwareVersion = trim(version.getValue(), version.getValueLength());
                setEcuSoftwareVersion(newEcuSoftwareVersion, version.getState());
            } else if (PubSubId.Vehicle.ECU_HARDWARE_VERSION.equals(id)) {
                UInt8 version = (UInt8) message;
                setEcuHardwareVersion(version.getValue());
            } else if (PubSubId.Vehicle.ECU_SOFTWARE_NAME.equals(id)) {
                EcuSoftwareName name = (EcuSoftwareName) message;
                byte[] newEcuSoftwareName = trim(name.getValue(), name.getValueLength());
                setEcuSoftwareName(newEcuSoftwareName, name.getState());
            } else if (PubSubId.Vehicle.ECU_PART_NUMBER.equals(id)) {
                EcuPartNumber number = (EcuPartNumber) message;
                byte[] newEcuPartNumber = trim(number.getValue(), number.getValueLength());
                setEcuPartNumber(newEcuPartNumber, number.getState());
            } else if (SystemPubSubId.CoreServiceManagemenet.CONFIRM_LICENSE_EXPIRY_WARNING.equals(id)) {
                ConfirmLicenseExpiryWarning licenseExpiryWarningConfirmation = (ConfirmLicenseExpiryWarning) message;
                // Service ids are separated by newline characters; an empty list confirms all
                // services of the device.
                handleConfirmLicenseExpiryWarningVAL(licenseExpiryWarningConfirmation.getServiceListLength() > 0 ? licenseExpiryWarningConfirmation
                                .getServiceList().split(String.valueOf((char) 10)) : null);
            } else if (PubSubId.Vehicle.CLAMP_15.equals(id)) {
                if (message instanceof StatefulBool) {
                    final StatefulBool clamp15 = (StatefulBool) message;
                    // State 0 marks a valid value; only a change of value counts.
                    if (clamp15.getState() == 0) {
                        boolean clamp15Value = clamp15.getValue();
                        if (clamp15Value != mLastClamp15) {
                            mLastClamp15 = clamp15Value;
                            // clamp 15 switched on while provisioning: request the
                            // service list again and resend pending expiry confirmations
                            if (clamp15Value && mProvisioningState) {
                                // Reports connection state 1, refreshes the list and resends the
                                // confirmations that failed in the previous cycle.
                                notifyBackendServiceConnectionState((short) 1);
                                // Get service list !
                                getServiceListFromBackend();

                                synchronized (mLicenseExpiryConfirmationLock) {
                                    if (!mPendingConfirmExpiryRequests.isEmpty()) {
                                        Iterator<ConfirmLicenseExpiryObserver> iterator = mPendingConfirmExpiryRequests
                                                .iterator();
                                        while (iterator.hasNext()) {
                                            final ConfirmLicenseExpiryObserver observer = iterator.next();
                                            // Each pending confirmation goes back to the in-flight
                                            // list before it is resent.
                                            mLicenseExpiryObserverList.add(observer);
                                            iterator.remove();

                                            observer.sendRequestAgain();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (PubSubId.Vehicle.CLAMP_S.equals(id)) {
                if (message instanceof StatefulBool) {
                    final StatefulBool clampS = (StatefulBool) message;
                    if (clampS.getState() == 0) {
                        boolean clampSValue = clampS.getValue();
                        if (clampSValue != mLastClampS) {
                            mLastClampS = clampSValue;
                            // Clamp S turning off re-derives privacy groups; for the anonymous
                            // user with enforced fleet privacy management this restores the last
                            // fleet user's groups.
                            if ((clampSValue == false) && mProvisioningState) {
                                applyDiagPrivacySettings(PrivacyChangeEventEnum.ON_KL_S_DEACTIVATION_EVENT);
                            }
                        }
                    }
                }
            }
        } else if (ChannelIntern.CAIMAN_CHANNEL.equals(channel) && null != message) {
            // result from cai manager with mqtt forwarding data
            if (SystemPubSubId.CaiManager.SET_MQTT_FORWARDING_RESP.equals(id)
                    && (mBackendType == SystemConfigData.BackendType.MBB)) {
                // Forwarding ports from CAI manager complete the MBB MQTT setup started in
                // applyServiceListMqttConfiguration.
                calculateMqttConfiguration((CaimanSetMqttForwardingRespds) message);
            }
        } else if (ChannelIntern.DIAGNOSTICS_CHANNEL.equals(channel) && message != null ) {
            if (SystemPubSubId.Diagnostics.DIAGMGR_JAVA_ROUTINE_REQ.equals(id)) {
                DiagmgrJavaRoutineReqds routineReq = (DiagmgrJavaRoutineReqds)message;
                // Only routine 188 is handled, by the eCall network registration handler.
                if ( routineReq.getRoutineId() == 188L ) {
                    handleRoutineEcallNetworkRegistration( routineReq );
                }
            } else if ( PubSubId.Diagnostics.ACTUATOR_TEST_ONLINE_CONNECTION.equals(id) ) {
                handleTestOnlineConnection((ActuatorTestRequest)message);
            }
        }
    }

    /**
     * Handles control parameters 1 to 4, persists the registration flag after each and answers
     * with the same routine, transaction and control ids. Example: control 1 with modem mode 1 and
     * flag 0 sets flag 1 and status 16; repeated, it gives status 18; with another modem mode it
     * gives 17 and leaves the flag alone.
     */
    private void handleRoutineEcallNetworkRegistration(DiagmgrJavaRoutineReqds routineReq)
    {
        short currentControlParameter = routineReq.getControlParameter();
        SharedPreferences configuration = getSharedPreferences("ConfigurationManager",
                0);
        if ( currentControlParameter == 1 )
        {
            if ( mCurrentValModemMode == 1 ) {
                if ( mEcallNetworkRegistrationStatus == 1) {
                    mRoutineStatus = 18;
                } else {
                    mEcallNetworkRegistrationStatus = 1;
                    mRoutineStatus = 16;
                }
            } else {
                mRoutineStatus = 17;
            }
            // Only control 1 resets the routine result; the other parameters report whatever
            // result is current.
            mRoutineResultStatus = 0;
        }
        else if (currentControlParameter == 2){
            if ( mEcallNetworkRegistrationStatus == 1) {
                mRoutineStatus = 17;
            } else {
                mRoutineStatus = 16;
            }
        }
        else if ( currentControlParameter == 3 ) {
            mRoutineStatus = mEcallNetworkRegistrationStatus;
        }
        else if ( currentControlParameter == 4 ) {
            mEcallNetworkRegistrationStatus = 0;
            mRoutineStatus = 16;
        }
        // Persisted for getValModemPrivacyMode, which returns 2 while the value equals 1.
        configuration.edit().putInt("Ecall_network_registration", mEcallNetworkRegistrationStatus)
                .commit();
        DiagmgrJavaRoutineRespds routineRes = new DiagmgrJavaRoutineRespds();
        routineRes.setRoutineId(188L);
        routineRes.setRoutineStatus(mRoutineStatus);
        routineRes.setTransactionId(routineReq.getTransactionId());
        routineRes.setControlParameter(routineReq.getControlParameter());
        routineRes.setRoutineResult(mRoutineResultStatus);
        mMessenger.publish(Channel.DIAGNOSTICS_CHANNEL, SystemPubSubId.Diagnostics.DIAGMGR_JAVA_ROUTINE_RESP, routineRes);
    }

    /**
     * Copies size bytes; when array is shorter the rest stays zero, and a null array or size <= 0
     * gives null.
     */
    private byte[] trim(byte[] array, int size) {
        byte[] result = null;
        if (array != null && size > 0) {
            result = new byte[size];
            System.arraycopy(array, 0, result, 0, Math.min(array.length, size));
        }
        return result;
    }

    /**
     * Requests the installed base from the backend once the viwi server service is ready.
     */
    private void getServiceListFromBackend() {

        // Requests the service list by sending an installed-base GET. Nothing is sent until
        // capabilities have arrived, but the wish is recorded so setViwiInstalledBase sends it
        // later.
        try {
            mRequestingServiceListReady = true;

            if (mViwiServerServiceReady && null != mPreferences) {
                String eTag = mPreferences.getString("eTag", null);

                Bundle meta = new Bundle();
                // If-None-Match lets the backend answer 304, which handleMessage ignores.
                if (eTag != null) {
                    Map<String, String> header = new HashMap<String, String>();
                    header.put("If-None-Match", eTag);
                    meta.putObject("#Meta#RequestHeaders", header);
                }

                // Throws IOException while mCombinedInstalledBase is null; the catch below then
                // drops the request.
                meta.putString("checksum", calcCombinedInstalledBaseChecksum());

                MessageObservable getReqObserver = new MessageObservable(mGetRequestStateRequestObserver);

                mMessenger.publish(Channel.CLOUD_CHANNEL, SystemPubSubId.CoreServiceManagemenet.INSTALLED_BASE_GET_REQUEST,
                                new InstalledBaseGetRequest(), meta, getReqObserver);
            }
        } catch (IOException e) {
            Log.e("ConfigurationManagerService", "Error sending InstalledBaseGetRequest", e);
        }
    }

    /**
     * PUTs the combined installed base with its checksum; when nothing is built the checksum
     * throws and nothing is sent.
     */
    private void putInstalledBaseToBackend() {
        try {
            Bundle meta = new Bundle();
            InstalledBasePutRequest slPutRequest = getInstalledBase();
            meta.putString("checksum", calcCombinedInstalledBaseChecksum());

            MessageObservable putReqObserver = new MessageObservable(mPutRequestStateRequestObserver);

            mMessenger.publish(Channel.CLOUD_CHANNEL, SystemPubSubId.CoreServiceManagemenet.INSTALLED_BASE_PUT_REQUEST, slPutRequest, meta,
                            putReqObserver);
        } catch (IOException e) {
            Log.e("ConfigurationManagerService", "Error sending InstalledBasePutRequest", e);
        }
    }

    /**
     * Stores a valid, changed VIN in the model and preferences and notifies listeners; an invalid
     * state or format only logs, and an unchanged VIN does nothing.
     */
    private void setVIN(VIN vin) {
        if (vin != null && vin.getState() == 0) {
            String newVIN = vin.getValue();
            SharedPreferences configuration = getSharedPreferences("ConfigurationManager", 0);
            if (isVinValid(newVIN)) {
                String oldVin = mConfiguration.getVehicle().getVIN();
                if (oldVin == null || !oldVin.equals(newVIN)) {
                    Log.d("ConfigurationManagerService", "Set VIN : " + newVIN);
                    mConfiguration.getVehicle().setVIN(newVIN);
                    configuration.edit().putString("vin", newVIN).commit();
                    notifyConfigurationListeners("vin", newVIN);
                }
            } else {
                Log.d("ConfigurationManagerService", "Invalid VIN: " + newVIN );
            }
        } else {
            Log.i("ConfigurationManagerService", "VIN null or state invalid. VIN not set!");
        }
    }

    private void setImmobilizerVIN(VIN vin) {
        // Ignored entirely when the immobilizer is not used.
        if (mUseImmobilizer && vin.getState() == 0) {
            String newVIN = vin.getValue();
            SharedPreferences configuration = getSharedPreferences("ConfigurationManager", 0);
            if (isVinValid(newVIN)) {
                String oldVin = mConfiguration.getVehicle().getImmobilizerVIN();
                if (oldVin == null || !oldVin.equals(newVIN)) {
                    Log.d("ConfigurationManagerService", "Set immobilizer VIN \"" + newVIN + "\"");
                    mConfiguration.getVehicle().setImmobilizerVIN(newVIN);
                    configuration.edit().putString("immobilizerVIN", newVIN).commit();
                    notifyConfigurationListeners("immobilizerVIN", newVIN);
                }
            } else {
                Log.d("ConfigurationManagerService", "Invalid immobilizer VIN: " + newVIN );
            }
        } else {
            Log.i("ConfigurationManagerService", "Immobilizer VIN not set!");
        }
    }

    /**
     * Normalises to 23 characters: longer is cut, shorter left-padded with '0', e.g. "ABC123"
     * becomes seventeen zeros followed by ABC123. The model is updated every time, preferences and
     * listeners only on change.
     */
    private void setEcuSerialNumber(byte[] newEcuSerialNumber, short state) {
        if (newEcuSerialNumber != null && (newEcuSerialNumber.length > 0) && (state == 0)) {
            String newEcuSerialNumberStr = new String(newEcuSerialNumber);
            if ( newEcuSerialNumberStr.length() > 23 ) {
                newEcuSerialNumberStr = newEcuSerialNumberStr
                        .substring(0, 23 );
            } else if ( newEcuSerialNumberStr.length() < 23 ) {
                StringBuilder filler = new StringBuilder();
                for ( int i = (23 - newEcuSerialNumberStr.length()); i > 0; i-- ) {
                    filler.append( "0" );
                }
                filler.append( newEcuSerialNumberStr );
                newEcuSerialNumberStr = filler.toString();
            }
            SharedPreferences configuration = getSharedPreferences("ConfigurationManager", 0);
            String ecuSerialNumber = configuration.getString("ecuSerialNumber", null);
            mConfiguration.getVehicle().setEcuSerialNumber(newEcuSerialNumberStr);
            if (ecuSerialNumber == null || !ecuSerialNumber.equals(newEcuSerialNumberStr)) {
                Log.d("ConfigurationManagerService", "New serial number " + newEcuSerialNumberStr);
                SharedPreferences.Editor editor = configuration.edit();
                editor.putString("ecuSerialNumber", newEcuSerialNumberStr);
                editor.commit();
                notifyConfigurationListeners("ecuSerialNumber", newEcuSerialNumberStr);
            }
        } else {
            Log.i("ConfigurationManagerService", "ECU serial number invalid. ECU serial number not set!");
        }
    }

    /**
     * Normalises to 11 characters: longer is cut, shorter right-padded with spaces, e.g. "1234567"
     * gets four trailing spaces. The model is updated every time, preferences and listeners only
     * on change.
     */
    private void setEcuPartNumber(byte[] newEcuPartNumber, short state) {
        if (newEcuPartNumber != null && newEcuPartNumber.length > 0 && state == 0) {
            String newEcuPartNumberStr = new String(newEcuPartNumber);
            if ( newEcuPartNumberStr.length() > 11 ) {
                newEcuPartNumberStr = newEcuPartNumberStr
                        .substring(0, 11 );
            }
            else if ( newEcuPartNumberStr.length() < 11 ) {
                final StringBuilder filler = new StringBuilder(newEcuPartNumberStr);
                for (int i = (11 - newEcuPartNumberStr.length()); i > 0; i--) {
                    filler.append(" ");
                }
                newEcuPartNumberStr = filler.toString();
            }
            SharedPreferences configuration = getSharedPreferences("ConfigurationManager", 0);
            String ecuPartNumber = configuration.getString("ecuPartNumber", null);
            mConfiguration.getVehicle().setEcuPartNumber(newEcuPartNumberStr);
            if (ecuPartNumber == null || !ecuPartNumber.equals(newEcuPartNumberStr)) {
                Log.d("ConfigurationManagerService", "New part number : " + newEcuPartNumberStr);
                SharedPreferences.Editor editor = configuration.edit();
                editor.putString("ecuPartNumber", newEcuPartNumberStr);
                editor.commit();
                notifyConfigurationListeners("ecuPartNumber", newEcuPartNumberStr);
            }
        } else {
            Log.i("ConfigurationManagerService", "ECU part number null or invalid. ECU part number not set!");
        }
    }

    /**
     * Taken as is; preferences and listeners are updated only when it differs from the stored
     * value.
     */
    private void setEcuSoftwareVersion(byte[] newEcuSoftwareVersion, short state) {
        if (newEcuSoftwareVersion != null && newEcuSoftwareVersion.length > 0 && state == 0) {
            String newEcuSoftwareVersionStr = new String(newEcuSoftwareVersion);
            SharedPreferences configuration = getSharedPreferences("ConfigurationManager", 0);
            String ecuSoftwareVersion = configuration.getString("ecuSoftwareVersion", null);
            mConfiguration.getVehicle().setEcuSoftwareVersion(newEcuSoftwareVersionStr);
            if (ecuSoftwareVersion == null || !ecuSoftwareVersion.equals(newEcuSoftwareVersionStr)) {
                Log.d("ConfigurationManagerService", "New ECU software version : " + newEcuSoftwareVersionStr);
                SharedPreferences.Editor editor = configuration.edit();
                editor.putString("ecuSoftwareVersion", newEcuSoftwareVersionStr);
                editor.commit();
                notifyConfigurationListeners("ecuSoftwareVersion", newEcuSoftwareVersionStr);
            }
        } else {
            Log.i("ConfigurationManagerService", "ECU software version null or invalid. ECU software version not set!");
        }
    }

    /**
     * Formats as H plus two digits, e.g. 7 gives "H07" and 12 gives "H12"; 0 or negative values
     * are ignored without logging.
     */
    private void setEcuHardwareVersion(int newEcuHardwareVersion) {
        if (newEcuHardwareVersion > 0) {
            String newEcuHardwareVersionStr = newEcuHardwareVersion < 10 ? "H0"
                    + newEcuHardwareVersion : "H" + newEcuHardwareVersion;
            SharedPreferences configuration = getSharedPreferences("ConfigurationManager", 0);
            String ecuHardwareVersion = configuration.getString("ecuHardwareVersion", null);
            mConfiguration.getVehicle().setEcuHardwareVersion(newEcuHardwareVersionStr);
            if (ecuHardwareVersion == null || !ecuHardwareVersion.equals(newEcuHardwareVersionStr)) {
                Log.d("ConfigurationManagerService", "New ECU hardware version : " + newEcuHardwareVersionStr);
                SharedPreferences.Editor editor = configuration.edit();
                editor.putString("ecuHardwareVersion", newEcuHardwareVersionStr);
                editor.commit();
                notifyConfigurationListeners("ecuHardwareVersion", newEcuHardwareVersionStr);
            }
        }
    }

    /**
     * Taken as is; preferences and listeners are updated only when it differs from the stored
     * value.
     */
    private void setEcuSoftwareName(byte[] newEcuSoftwareName, short state) {
        if (newEcuSoftwareName != null && newEcuSoftwareName.length > 0 && state == 0) {
            String newEcuSoftwareNameStr = new String(newEcuSoftwareName);
            SharedPreferences configuration = getSharedPreferences("ConfigurationManager", 0);
            String ecuSoftwareName = configuration.getString("ecuSoftwareName", null);
            mConfiguration.getVehicle().setEcuSoftwareName(newEcuSoftwareNameStr);
            if (ecuSoftwareName == null || !ecuSoftwareName.equals(newEcuSoftwareNameStr)) {
                Log.d("ConfigurationManagerService", "New ECU software name : " + newEcuSoftwareNameStr);
                SharedPreferences.Editor editor = configuration.edit();
                editor.putString("ecuSoftwareName", newEcuSoftwareNameStr);
                editor.commit();
                notifyConfigurationListeners("ecuSoftwareName", newEcuSoftwareNameStr);
            }
        } else {
            Log.i("ConfigurationManagerService", "ECU software name null or invalid. ECU software name not set!");
        }
    }

    /**
     * Sibling file with ".tmp" appended, used to write the service list before it replaces the
     * real file.
     */
    private static File makeTempFile(final File origFile) {
        return new File(origFile.getPath() + ".tmp");
    }

    /**
     * Valid means exactly 17 characters, each a letter or digit by Character.isLetterOrDigit, and
     * not the filler pattern; null is invalid.
     */
    private boolean isVinValid(String newVIN) {

        boolean valid = false;
        if (newVIN != null && newVIN.length() == 17 && !Arrays.equals(newVIN.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), INVALID_VIN)) {
            char[] vinChars = newVIN.toCharArray();
            valid = true;
            for (int i = 0; i < vinChars.length; i++) {
                if (!Character.isLetterOrDigit(vinChars[i])) {
                    valid = false;
                    break;
                }
            }
        }
        return valid;
    }

    /**
     * Rebuilds subscriptions from the device list only, tells listeners of removed services with a
     * default subscription and of every current service with its new one, then publishes the voice
     * service activation state to two channels.
     */
    private void updateSubscriptions() {
        OnlineServiceListModel onlineServiceList = mActiveCompleteServiceListMap.get(mDeviceDiagAddress);
        Map<OnlineServiceId, Subscription> newSubscriptions = null;
        Set<OnlineServiceId> oldSubscriptions = null;
        if (!mSubscriptions.isEmpty()) {
            // Copy, so that clearing or replacing mSubscriptions keeps the old ids
            oldSubscriptions = new HashSet<OnlineServiceId>(mSubscriptions.keySet());
        } else {
            oldSubscriptions = new HashSet<OnlineServiceId>();
        }
        if (onlineServiceList != null) {
            newSubscriptions = new ConcurrentHashMap<OnlineServiceId, Subscription>();
            Iterator<OnlineServiceModel> onlineServiceListItr = onlineServiceList.getAll().iterator();
            while (onlineServiceListItr.hasNext()) {
                OnlineServiceModel service = onlineServiceListItr.next();
                Subscription subscription = createSubscription(service);
                newSubscriptions.put(subscription.getOnlineServiceId(), subscription);
                oldSubscriptions.remove(subscription.getOnlineServiceId());
            }
            // The whole map is swapped, so getSubscription reads either the old or the new map.
            mSubscriptions = newSubscriptions;
        } else {
            Log.d("ConfigurationManagerService", "updateSubscriptions: No Service List - subscription are cleared");
            mSubscriptions.clear();
        }

        for (OnlineServiceId s : oldSubscriptions) {
            Log.d("ConfigurationManagerService", "updateSubscriptions: subscription disabled for " + s);
            notifySubscriptionListeners(s, new SubscriptionImpl(s, mImpl));

        }

        if (newSubscriptions != null) {
            for (OnlineServiceId onlineService : newSubscriptions.keySet()) {
                Subscription subscription = newSubscriptions.get(onlineService);
                Log.d("ConfigurationManagerService", "updateSubscriptions: set " + subscription);

                notifySubscriptionListeners(onlineService, subscription);

            }
        }

        // Set/get voice service activation state
        VoiceServiceActivationState voiceServiceActivationState = new VoiceServiceActivationState();
        // For each eCall variant the current subscription decides; without one the last persisted
        // state is used and written back.
        Subscription tmpSubscription = mSubscriptions.get(OnlineServiceId.EUECALL);
        voiceServiceActivationState.setStateEcallEu((tmpSubscription != null) ? tmpSubscription.isEnabled() : mPreferences.getBoolean("EUECallActivationState", false));
        mPreferences.edit().putBoolean("EUECallActivationState", voiceServiceActivationState.getStateEcallEu()).commit();

        tmpSubscription = mSubscriptions.get(OnlineServiceId.ERA_GLONASS);
        voiceServiceActivationState.setStateEcallGlonass((tmpSubscription != null) ? tmpSubscription.isEnabled() : mPreferences.getBoolean("ERAGLONASSActivationState", false));
        mPreferences.edit().putBoolean("ERAGLONASSActivationState", voiceServiceActivationState.getStateEcallGlonass()).commit();

        tmpSubscription = mSubscriptions.get(OnlineServiceId.ECALL);
        voiceServiceActivationState.setStateEcallPrivate((tmpSubscription != null) ? tmpSubscription.isEnabled() : mPreferences.getBoolean("ECallActivationState", false));
        mPreferences.edit().putBoolean("ECallActivationState", voiceServiceActivationState.getStateEcallPrivate()).commit();


        // check if eCall subscription exists
        boolean isLicenseExpired = false;
        // Defaults to true: with no list or no eCall service, disable reasons count as present.
        boolean isDisableReasonAvail = true;
        boolean isPrivacyConflict = false;
        // tmpSubscription still holds the private eCall subscription here.
        if (tmpSubscription != null && tmpSubscription.getLicenses().size() > 0) {
            // Only the first eCall license is checked; state 3 means expired
            coreservices.configuration.License license = (coreservices.configuration.License) tmpSubscription.getLicenses().get(0);
            isLicenseExpired = (license.getState() == 3);
        }
        voiceServiceActivationState.setLicenseExpiredEcallPrivate(isLicenseExpired);

        if (onlineServiceList != null) {
            OnlineServiceModel eCallService = onlineServiceList.getOnlineService(OnlineServiceId.ECALL.toString());
            if (eCallService != null) {
                if (eCallService.getDisableReasons().isEmpty()) {
                    isDisableReasonAvail = false;
                }
                isPrivacyConflict = eCallService.getDisableReasons().contains(DisableReasonEnum.PRIVACY_CONFLICT);
            }
        }
        voiceServiceActivationState.setDisableReasonPresentEcallPrivate(isDisableReasonAvail);
        voiceServiceActivationState.setPrivacyConflictEcallPrivate(isPrivacyConflict);


        // Operator and roadside assistance default to false without a subscription and are not
        // persisted.
        tmpSubscription = mSubscriptions.get(OnlineServiceId.OPERATOR_SERVICE);
        voiceServiceActivationState.setStateIcl((tmpSubscription != null) ? tmpSubscription.isEnabled() : false);

        tmpSubscription = mSubscriptions.get(OnlineServiceId.ROADSIDE_ASSISTANCE);
        voiceServiceActivationState.setStateRoa((tmpSubscription != null) ? tmpSubscription.isEnabled() : false);

        mMessenger.publish(Channel.ECALL_AUX_CHANNEL, SystemPubSubId.ConfigurationManager.VOICE_SERVICE_ACTIVATION_STATE, voiceServiceActivationState);
        mMessenger.publish(ChannelIntern.BASEBAND_AUX_SYSTEM_CHANNEL, SystemPubSubId.ConfigurationManager.VOICE_SERVICE_ACTIVATION_STATE, voiceServiceActivationState);
    }

    /**
     * A privacy conflict or local disabling clears the user flag; any other disable reason clears
     * the backend flag. Licenses map Activated 2, Expired 3, NotActivated 1, NotLicensed 0,
     * Offered 4 (2 when missing or unmatched), and type Regular 0, otherwise 1.
     */
    private Subscription createSubscription(OnlineServiceModel service) {
        OnlineServiceId serviceId = new OnlineServiceId(service.getServiceId());
        SubscriptionImpl subscription = new SubscriptionImpl(serviceId, mImpl);
        boolean isEnabled = true;
        boolean isEnabledByBackend = true;
        for (DisableReasonEnum disableReason : service.getDisableReasons()) {
            if (disableReason == DisableReasonEnum.PRIVACY_CONFLICT
                    || disableReason == DisableReasonEnum.LOCAL_VEHICLE_DISABLED) {
                isEnabled = false;
            } else {
                isEnabledByBackend = false;
            }
        }
        subscription.setEnabledByBackend(isEnabledByBackend);
        subscription.setEnabledByUser(isEnabled);
        subscription.setLicenseRequired(service.getLicenseRequired());
        Iterator<domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.License> licenseItr = service.getLicense()
                .iterator();
        while (licenseItr.hasNext()) {

            domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.License license = licenseItr.next();
            int licenseState = 2;

            if (license.hasState()) {
                // States are compared by their string form.
                if (license.getState().toString().equals(State.Activated.toString())) {
                    licenseState = 2;
                } else if (license.getState().toString().equals(State.Expired.toString())) {
                    licenseState = 3;
                } else if (license.getState().toString().equals(State.NotActivated.toString())) {
                    licenseState = 1;
                } else if (license.getState().toString().equals(State.NotLicensed.toString())) {
                    licenseState = 0;
                } else if (license.getState().toString().equals(State.Offered.toString())) {
                    licenseState = 4;
                }
            }
            int licenseType = 1;

            if (license.hasLtype()) {
                if (license.getLtype().toString().equals(Ltype.Regular.toString())) {
                    licenseType = 0;
                } else {
                    licenseType = 1;
                }
            }
            coreservices.configuration.License l = new coreservices.configuration.License(
                    license.getId(),
                    licenseType,
                    license.getActivation(),
                    license.getExpires(),
                    license.getDuration(),
                    license.getWarn(),
                    licenseState);

            subscription.addLicense(l);
        }
        return subscription;
    }

    /**
     * One clone is shared by all listeners of the service; a listener whose call raises
     * RemoteException is removed.
     */
    private void notifySubscriptionListeners(OnlineServiceId onlineService, Subscription subscription) {
        synchronized (mSubscriptionListenerLock) {

            Iterator<ISubscriptionListener> iterator = mSubscriptionListeners.getIterator(onlineService);
            if (iterator != null) {
                Subscription subscriptionClone = (Subscription) (((SubscriptionImpl) subscription)
                        .clone());
                while (iterator.hasNext()) {
                    ISubscriptionListener listener = iterator.next();
                    try {
                        listener.onSubscriptionChanged(onlineService, subscriptionClone);
                    } catch (RemoteException e) {
                        Log.w("ConfigurationManagerService",
                                "Error notifying SubscriptionListener, removing it from the list of SubscriptionListeners.",
                                e);
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Notifies every configuration listener synchronously on the caller's thread, without a lock.
     */
    private void notifyConfigurationListeners(String id, String value) {
        Iterator<IConfigurationListener> iterator = mConfigurationListeners
                .getIterator("ConfigurationListener");
        if (iterator != null) {
            while (iterator.hasNext()) {
                IConfigurationListener listener = iterator.next();
                listener.onConfigurationChanged(id, value);
            }
        }
    }

    /**
     * The service id doubles as the name, and the version is left empty.
     */
    private ServiceListItem getValServiceListItem(OnlineServiceModel service) {
        ServiceListItem retVal = new ServiceListItem();
        retVal.setPos(service.getPos());
        retVal.setServiceId(service.getServiceId());
        retVal.setServiceName(service.getServiceId());
        retVal.setServiceVersion("");
        retVal.setServiceState(service.getServiceStateForVAL());
        retVal.setUserSettings(getUserSettingsForVal(service.getServiceId()));
        retVal.setLicenseState(service.getLicenseStateForVAL());
        retVal.setLicenseId(service.getLicenseIdForVAL());
        retVal.setPeriodOfValidity(service.getPeriodOfValidityForVAL());
        retVal.setDateOfExpiry(service.getDateOfExpiryForVAL());
        retVal.setDateOfActivation(service.getDateOfActivationForVAL());
        retVal.setDisableReasonsOne(service.getDisableReasonsOneForVAL());
        retVal.setDisableReasonsTwo(service.getDisableReasonsTwoForVAL());
        retVal.setDisableReasonsThree(service.getDisableReasonsThreeForVAL());
        retVal.setServiceType(service.getServiceTypeForVAL());
        retVal.setApnType(service.getApnTypeForVAL());
        retVal.setRequiresOne(service.getRequiresOneForVAL());
        retVal.setRequiresTwo(service.getRequiresTwoForVAL());
        retVal.setTokenUuid(service.getTokenUuidForVAL());
        return retVal;
    }

    /**
     * Bit 1 (0x02) is always set and bit 0 mirrors the local setting, e.g. enabled gives 3 and
     * disabled gives 2; handleServiceListFromVAL reads bit 0 back.
     */
    private short getUserSettingsForVal(String serviceId) {
        short retVal = 0;
        retVal |= 0x02;
        if (getLocalSettingEnabledByUser(serviceId)) {
            retVal |= 0x01;
        }
        return retVal;
    }

    /**
     * Computes the diff between the most recently sent service list to VAL and {@code newServiceList} if there is a diff it will be prepared
     * and send to VAL.
     *
     * @param newServiceList
     */
    private void calculateValServiceListDiffAndSend(OnlineServiceListModel newServiceList) {
        // Example: last sent {A:h1, B:h2}, new list {A:h1', C:h3}: B is dropped with its host name
        // and sets the new-list flag, and A and C are sent.
        if (newServiceList != null) {
            boolean isNewServiceList = false;
            Iterator<Map.Entry<String, Integer>> iterator = mLastValServiceListHashes.entrySet()
                    .iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Integer> entry = iterator.next();
                String serviceId = entry.getKey();
                if (!newServiceList.containsService(serviceId)) {
                    isNewServiceList = true;
                    iterator.remove();
                    // Deletes the Service Id with its Asssosciated active Host Name as the Service is not present in Service List
                    mHostNameConfiguration.deleteHostName(serviceId);
                }
            }
            List<OnlineServiceModel> valServiceItems = new ArrayList<OnlineServiceModel>();
            for (OnlineServiceModel serviceModel : newServiceList.getAll()) {
                // The model's hashCode(true) is the fingerprint compared with what VAL last
                // received.
                Integer hashCode = serviceModel.hashCode(true);
                if (!hashCode.equals(mLastValServiceListHashes.get(serviceModel.getServiceId()))) {
                    valServiceItems.add(serviceModel);
                    mLastValServiceListHashes.put(serviceModel.getServiceId(), hashCode);
                }
            }
            if (valServiceItems.size() > 0 || isNewServiceList) {
                sendServiceListItemsToVal(valServiceItems, isNewServiceList);
            }
        }
    }

    /**
     * Prepares and sends the specified {@code serviceItems} to VAL, if the length of serviceItems
     * is larger than 6 {@code serviceItems} will be split into multiple {@code ServiceList}
     * objects.
     *
     * @param serviceItems {@link List} of {@link OnlineServiceModel} objects.
     * @param isNewServiceList Indicates that VAL is requested to create a new ServiceListTable.
     */
    private void sendServiceListItemsToVal(List<OnlineServiceModel> serviceItems,
                                           boolean isNewServiceList) {
        // Example: 14 items give messages of 6, 6 and 2 items, each with send count 14 and the
        // same flag; an empty list with the new-list flag still sends one empty message carrying
        // the flag.
        if (serviceItems != null) {
            List<ServiceListItem> valItems = new ArrayList<ServiceListItem>();
            for (OnlineServiceModel serviceModel : serviceItems) {
                valItems.add(getValServiceListItem(serviceModel));
                if (valItems.size() == 6) {
                    ServiceList valServiceList = new ServiceList();
                    valServiceList.setSendItemCount(serviceItems.size());
                    valServiceList.setIsNewServiceList(isNewServiceList);
                    valServiceList.setServiceListItems(valItems
                            .toArray(new ServiceListItem[valItems.size()]));
                    mMessenger.publish(Channel.VEHICLE_CHANNEL,
                            SystemPubSubId.ConfigurationManager.SERVICE_LIST, valServiceList);
                    valItems = new ArrayList<ServiceListItem>();
                }
            }
            if (valItems.size() > 0 || (serviceItems.isEmpty() && isNewServiceList)) {
                ServiceList valServiceList = new ServiceList();
                valServiceList.setSendItemCount(serviceItems.size());
                valServiceList.setIsNewServiceList(isNewServiceList);
                valServiceList.setServiceListItems(valItems.toArray(new ServiceListItem[valItems.size()]));
                mMessenger.publish(Channel.VEHICLE_CHANNEL,
                        SystemPubSubId.ConfigurationManager.SERVICE_LIST, valServiceList);
            }
        }
    }

    /**
     * Reads the saved lists and, if the device list is found, sends VAL only the services that
     * differ from what it last received.
     */
    private OnlineServiceListModel readServiceListAndSendToVAL(String mbbUserId) {
        OnlineServiceListModel processedServiceList = readServiceListFromFile(mbbUserId);
        if (processedServiceList != null) {
            calculateValServiceListDiffAndSend(processedServiceList);
        }
        return processedServiceList;
    }

    /**
     * Reports local enable states and privacy group states only when the LOCAL_SERVICE_STATE
     * subscription is enabled, one request at a time. Masters are always included and other
     * services only when enabled; each id once across all addresses.
     */
    private void sendServiceStateToBackend() {
        Subscription subscription = mSubscriptions.get(OnlineServiceId.LOCAL_SERVICE_STATE);
        if (subscription != null && subscription.isEnabled()) {
            if (!mIsLocalServiceStateRequestInProgress) {
                List<VehicleLocalServiceStateType> stateList = new ArrayList<VehicleLocalServiceStateType>();
                List<String> lsdRequestServices = new ArrayList<String>();
                for (OnlineServiceListModel serviceList : mActiveCompleteServiceListMap
                        .values()) {
                    for (OnlineServiceModel service : serviceList.getAll()) {
                        EnumSet<DisableReasonEnum> disabledReasons = service
                                .getDisableReasons();
                        // A null set counts as enabled.
                        boolean vehicleLocalServiceEnabled = disabledReasons == null
                                || (!disabledReasons
                                .contains(DisableReasonEnum.LOCAL_VEHICLE_DISABLED)
                                && !disabledReasons
                                .contains(DisableReasonEnum.PRIVACY_CONFLICT));
                        if (!service.isMasterId() && !vehicleLocalServiceEnabled) {
                            continue;
                        }
                        if (lsdRequestServices.contains(service.getServiceId())) {
                            continue;
                        }
                        VehicleLocalServiceStateType serviceState = new VehicleLocalServiceStateType();
                        serviceState.setServiceId(service.getServiceId());
                        serviceState.setVehicleLocalServiceEnabled(vehicleLocalServiceEnabled);
                        stateList.add(serviceState);
                        lsdRequestServices.add(service.getServiceId());
                    }
                }
                if (Log.isDebug()) {
                    Log.d("ConfigurationManagerService", "LSD Request services: " + lsdRequestServices);
                }
                LocalServiceStateListType stateListType = new LocalServiceStateListType();
                stateListType.setVehicleLocalServiceState(stateList);

                LocalServiceStateListRequestType serviceStateListRequestType = new LocalServiceStateListRequestType();
                serviceStateListRequestType.setLocalServiceStateList(stateListType);

                // Set VehicleLocalGroupStateListType
                VehicleLocalGroupStateListType vehicleLocalGroupStateListType = new VehicleLocalGroupStateListType();
                List<GroupType> privacyGroupList = new ArrayList<GroupType>();
                // Every privacy group is listed with its enabled flag, not just the enabled ones.
                for (PrivacyGroupEnum privacyGroupEnum : PrivacyGroupEnum.values()) {
                    GroupType groupType = new GroupType();
                    groupType.setName(privacyGroupEnum.getOsamValue().toString());
                    groupType.setEnabled(mEnabledPrivacyGroups.contains(privacyGroupEnum));
                    privacyGroupList.add(groupType);
                }
                vehicleLocalGroupStateListType.setGroup(privacyGroupList);
                serviceStateListRequestType.setVehicleLocalGroupStateList(vehicleLocalGroupStateListType);

                LocalServiceStateListRequest request = new LocalServiceStateListRequest();
                request.setLocalServiceStateListRequest(serviceStateListRequestType);

                // Set before publishing; the observer clears it.
                mIsLocalServiceStateRequestInProgress = true;
                mMessenger
                        .publish(Channel.CLOUD_CHANNEL,
                                SystemPubSubId.ConfigurationManager.LOCAL_SERVICE_STATE_REQUEST,
                                request, new MessageObservable(mLocalServiceStateRequestObserver));
            } else {
                mIsLocalServiceStateRequestPending = true;
            }
        } else {
            Log.d("ConfigurationManagerService", "LSD is disabled");
        }
    }

    // Registers the host name of each HTTP operation for the given service id.
    private void addHostName(String serviceId, List<HttpOperation> httpOperations) {
        // Whitelists the URL of each HTTP operation under the service id; null or empty lists are
        // ignored.
        if (httpOperations != null && !httpOperations.isEmpty()) {
            for (HttpOperation httpOperation : httpOperations) {
                mHostNameConfiguration.addHostName(httpOperation.getUrl(), serviceId);
            }
        }
    }

    /**
     * Handles the service list response from the backend: stores the eTag, builds the service lists per
     * diagnosis address and sets the service list of this device.
     *
     * @param serviceListResponse The service list response received from the backend.
     * @param metaData         Holds response meta information, e.g. the eTag response header.
     */
    private void handleServiceListResponse(ServiceListResponse serviceListResponse, Bundle metaData) {

        // Rebuilds the whole map from the response: per address its brokers and services, host
        // names for other addresses, license details to diagnostics for the device and dependency
        // maps; then resolves masters and slaves, applies the device list and saves everything.
        if ((serviceListResponse.getServiceListCollection() != null)
                && (serviceListResponse.getServiceListCollection().getServiceList() != null)) {

            // store etag
            if (null != metaData) {
                // The ETag is stored only when non-empty, so a response without one keeps the
                // previous value.
                Map<String, String> responseHeader = (Map<String, String>) metaData.getObject("#Meta#ResponseHeaders");
                String eTagHeader = "ETag";
                String eTag = responseHeader.get(eTagHeader);
                if ((null != eTag) && (eTag.length() > 0)) {
                    mPreferences.edit().putString("eTag", eTag).commit();
                }
            }

            // first, put previous service list to backup
            setPreviousCombinedServiceList();

            // Cleared after the backup, so addresses missing from the response disappear.
            mActiveCompleteServiceListMap.clear();

            Map<String, Set<String>> allSlaveServicesDeps = new HashMap<>(); // key is slave service id, values are master ids
            Map<String, Set<String>> allMasterServicesDeps = new HashMap<>(); // key is master service id, values are slave ids
            // Put DiagAddr as key and respective OnlineServiceList as value into Mapping
            for (int i = 0; i < serviceListResponse.getServiceListCollection().getServiceList().size(); i++) {
                OnlineServiceListModel onlineServiceList = new OnlineServiceListModel();
                ServiceListType serviceList = (ServiceListType) serviceListResponse.getServiceListCollection().getServiceList().get(i);
                String diagnosisAddress = serviceList.getId();
                boolean isFleetModeStatusEnabled = false;

                // Cache fleet mode property
                if (null != serviceList.getFleetMode() && serviceList.getFleetMode().hasFleetModeStatus()) {
                    isFleetModeStatusEnabled = FleetModeStatusEnum
                            .fromMbbValue(serviceList.getFleetMode().getFleetModeStatus()) == FleetModeStatusEnum.ENABLED;
                }

                onlineServiceList.setFleetMode(isFleetModeStatusEnabled);

                // The device's brokers and HTTP operations are not whitelisted here but later by
                // processServiceList; instead its license details go to diagnostics.
                boolean isOcuServicelist = (diagnosisAddress != null) && diagnosisAddress.equals(mDeviceDiagAddress);

                // Handle brokers
                List<BrokerType> brokerList = serviceList.getBroker();
                if ((brokerList != null) && (!brokerList.isEmpty())) {
                    for (BrokerType broker : brokerList) {
                        onlineServiceList.add(broker);
                        if (!isOcuServicelist && broker.hasUrl() && broker.hasId()) {
                            mHostNameConfiguration.addHostName(broker.getUrl(), broker.getId());
                        }
                    }
                }

                for (int j = 0; j < serviceList.getService().size(); j++) {
                    ServiceType service = (ServiceType) serviceList.getService().get(j);
                    // Adjusts backend service data before it is copied into the model, and
                    // registers the service with the pre-delivery inspection.
                    customServiceInformationHandling(service);
                    OnlineServiceModel newService = new OnlineServiceModel(service.getServiceId());
                    newService.setFromMbbServiceType(service, (short)j);
                    onlineServiceList.add(newService);
                    if (isOcuServicelist) {
                        // Only the first license counts; without a license or a parseable expiry
                        // the defaults are year 0, month 1, day 1.
                        ServiceLicenseStatus diagnosticLicenseState = ServiceLicenseStatus.NONE;
                        int expirationYear = 0;
                        int expirationMonth = 1;
                        int expirationDay = 1;
                        if (service.hasLicense() && service.getLicense() != null && !service.getLicense().isEmpty()) {
                            License license = (License) service.getLicense().get(0);
                            if (license != null) {
                                if (license.hasState() && license.getState() != null) {
                                    State state = license.getState();
                                    if (state == State.Activated) {
                                        diagnosticLicenseState = ServiceLicenseStatus.ACTIVATED;
                                    } else if (state == State.Expired) {
                                        diagnosticLicenseState = ServiceLicenseStatus.EXPIRED;
                                    } else if (state == State.NotActivated) {
                                        diagnosticLicenseState = ServiceLicenseStatus.DEACTIVATED;
                                    } else if (state == State.NotLicensed) {
                                        diagnosticLicenseState = ServiceLicenseStatus.NOT_AVAILABLE;
                                    } else if (state == State.Offered) {
                                        // Offered is reported as activated.
                                        diagnosticLicenseState = ServiceLicenseStatus.ACTIVATED;
                                    }
                                }

                                if (license.hasExpires() && !license.getExpires().isEmpty()) {
                                    try {
                                        // The quoted Z is matched literally, so the time is read
                                        // and split in the default time zone and the fields come
                                        // out as written.
                                        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm'Z'");
                                        Date expirationDate = dateFormat.parse(license.getExpires());
                                        Calendar expiration = new GregorianCalendar();
                                        expiration.setTime(expirationDate);
                                        expirationYear = expiration.get(Calendar.YEAR);
                                        expirationMonth = expiration.get(Calendar.MONTH) + 1; // Mind that value 0 represents January.
                                        expirationDay = expiration.get(Calendar.DAY_OF_MONTH);
                                    } catch (ParseException e) {
                                        Log.w("ConfigurationManagerService", "Could not parse license expires string " + license.getExpires() + " for service " + service.getServiceId(), e);
                                    }
                                }
                            }
                        }
                        mDiagnosticManager.setLicenseDetails(service.getServiceId(), diagnosticLicenseState, expirationYear, expirationMonth, expirationDay);
                    } else {
                        addHostName(service.getServiceId(), newService.getHttpOperation());
                    }

                    // Load hostname from service element attribute URL
                    if ((null != service.getUrl()) && !service.getUrl().isEmpty()) {
                        mHostNameConfiguration.addHostName(service.getUrl(), service.getServiceId());
                        // Also collects the host for the CAI manager list.
                        checkAndSaveHostnames(service.getUrl());
                    }

                    collectDependentServiceIds(service, allMasterServicesDeps, allSlaveServicesDeps);
                }
                mActiveCompleteServiceListMap.put(diagnosisAddress, onlineServiceList);
            }

            // Publish the collected http host urls
            publishCaimanSetHttpHostUrlsInd();

            // Resolved after every address is read, because dependencies can cross addresses.
            checkAndAddServiceDependencies(mActiveCompleteServiceListMap, allMasterServicesDeps, allSlaveServicesDeps);

            // MOD_Service_Use is 200 only when the response held a list for this device.
            if (mActiveCompleteServiceListMap.get(mDeviceDiagAddress) != null
                    && setNewOnlineServiceList(mActiveCompleteServiceListMap.get(mDeviceDiagAddress),
                    false, mCurrentUserMbbId, mDeviceDiagAddress)) {
                saveConnectionSteps(ConnectionSteps.MOD_Service_Use, 200, true);
            } else {
                saveConnectionSteps(ConnectionSteps.MOD_Service_Use, 404, false);
            }

            // backup newly set online service
            setPreviousCombinedServiceList();
            // notify viwiserver
            getViwiServerService().notifyServiceListChanged();
            // save the online service list to vehicle
            saveServiceListsToFile(mCurrentUserMbbId);
            printPrivacyServiceStates();

        } else {
            Log.w("ConfigurationManagerService", "ServiceListResponse has no content!");
        }
    }

    /**
     * Checks for dependent service ids and adds them to the collection to allow further service dependencies check.
     *
     * @param service        the service whose dependent service ids are collected
     * @param masterServices all master services in dependencies
     * @param slaveServices  all slave services in dependencies
     */
    private void collectDependentServiceIds(ServiceType service, Map<String, Set<String>> masterServices, Map<String, Set<String>> slaveServices) {
        // Example: A depends on [B, C] gives masters {A:{B, C}} and slaves {B:{A}, C:{A}}.
        if (service.hasDependentServiceID() && service.getDependentServiceID().hasDepID()) {
            List<String> depIds = service.getDependentServiceID().getDepID();
            if (!depIds.isEmpty()) {
                for (final Object depIdObject : depIds) {
                    String depId = (String) depIdObject;
                    if (!masterServices.containsKey(service.getServiceId())) {
                        masterServices.put(service.getServiceId(), new HashSet<>());
                    }
                    masterServices.get(service.getServiceId()).add(depId);

                    if (!slaveServices.containsKey(depId)) {
                        slaveServices.put(depId, new HashSet<>());
                    }
                    slaveServices.get(depId).add(service.getServiceId());
                }
            }
        }
    }

    /**
     * Resolve master-slave relations and add needed service dependencies to them
     *
     * @param serviceListMap service lists whose services get their masters and slaves set
     * @param masterServices key is master service id, values are slave ids
     * @param slaveServices  key is slave service id, values are master ids
     */
    private void checkAndAddServiceDependencies(Map<String, OnlineServiceListModel> serviceListMap, Map<String, Set<String>> masterServices, Map<String, Set<String>> slaveServices) {
        // A service that is both slave and master is demoted: its own slaves lose it as master and
        // it leaves the master map. Example: A->B and B->C removes B from masters and leaves C
        // with an empty master set.
        for (Map.Entry<String, Set<String>> slavesEntry : slaveServices.entrySet()) {
            if (masterServices.containsKey(slavesEntry.getKey())) {
                String falseMaster = slavesEntry.getKey();
                Log.d("ConfigurationManagerService", "Inconsistent service dependencies: " + falseMaster + ", remove slaves: " + masterServices.get(falseMaster));

                for (final String falseSlave : masterServices.get(falseMaster)) {
                    slaveServices.get(falseSlave).remove(falseMaster);
                }

                masterServices.remove(falseMaster);
            }
        }

        for (final OnlineServiceListModel onlineServiceList : serviceListMap.values()) {
            for (final OnlineServiceModel service : onlineServiceList.getAll()) {
                // Services outside any dependency get null masters and slaves.
                service.setMasters(slaveServices.get(service.getServiceId()));
                service.setSlaves(masterServices.get(service.getServiceId()));
            }
        }
    }

    /**
     * Helper function to modify specific service attributes.
     *
     * @param service the service to modify
     */
    private void customServiceInformationHandling(ServiceType service) {
        // Rewrites backend data for a few service ids: ticommunication gets a fixed URL, the auth
        // services hand listed operation scopes to the token service, and the uota download
        // operation gets a URL placeholder.
        switch (service.getServiceId()) {
            case "ticommunication_v1":
                service.setUrl("https://cr1648.invalid");
                break;
            case "mbboauth_v1":
            case "idp_v1":
                List<HttpOperationType> httpOperations = service.getHttpOperation();
                if (httpOperations != null) {
                    for (HttpOperationType httpOp : httpOperations) {
                        if (SCOPE_REQUESTS_SET.contains(httpOp.getId())) {
                            if (null != httpOp.getAuthentication() && httpOp.getAuthentication().size() > 0) { // move authentication info from HTTPS operation to the token service
                                AuthenticationType auth = (AuthenticationType) httpOp.getAuthentication().get(0);

                                // The scope goes to the token service when it is reachable; the
                                // authentication block is removed from the operation either way.
                                ITokenService tokenSrv = (ITokenService) ServiceManager.getSystemServiceInterface("tokenService");
                                if ((auth != null) && (tokenSrv != null)) {
                                    tokenSrv.setScopeForOperation(service.getServiceId(), httpOp.getId(), auth.getScope());
                                }

                                httpOp.setAuthentication(null);
                            } else {
                                Log.d("ConfigurationManagerService", "At customServiceInformationHandling - expected authBlock missed for serviceId: " + service.getServiceId() + " opId: " + httpOp.getId());
                            }
                        }
                    }
                }
                break;
            case "uota_download_v1":
                List<HttpOperationType> httpOperationsUOTA = service.getHttpOperation();
                if (httpOperationsUOTA != null) {
                    for (HttpOperationType httpOp : httpOperationsUOTA) {
                        if ("files".equals(httpOp.getId())) {
                            // Set relative HTTP service operation URL for UOTA download
                            httpOp.setUrl(httpOp.getUrl() + "$(" + "downloadURLFragment" + ")");
                            break;
                        }
                    }
                }
                break;
            default:
                break;
        }

        // register the service for the pre-delivery inspection, if one is running
        if (mPreDeliveryInspection != null) {
            mPreDeliveryInspection.addServiceForInspection(service.getServiceId());
        }

    }

    /** Before overwriting current online service list with a new one, the old one can be put to the previous
     * as a backup. This backup can be needed later.
     */
    private void setPreviousCombinedServiceList() {
        // References are copied, so the backup holds the same model objects until the active map
        // is rebuilt.
        mPreviousCompleteServiceListMap.clear();

        mPreviousCompleteServiceListMap.putAll(mActiveCompleteServiceListMap);
    }

    /**
     * This method handles the received Service List from VAL
     *
     * @param serviceList This parameter could be null, which means an error happened
     */
    private void handleServiceListFromVAL(ServiceList serviceList) {
        // Only bit 0 of each item's user settings is read; other fields from VAL are ignored and
        // each item goes through setServiceState.
        if (serviceList != null) {
            for (ServiceListItem service : serviceList.getServiceListItems()) {
                boolean enabled = ((service.getUserSettings() & 0x01) == 1);
                setServiceState(service.getServiceId(), mDeviceDiagAddress, enabled);
            }
        }
    }

    /**
     * The received service list is set as the current online service list.
     *
     * @param onlineServiceList Composite online service list
     * @param fromVAL           if the set is originating from VAL
     * @param mbbUserId         User ID
     * @param diagnosisAdress   diagnosis address as the unique ID
     * @return true when the service list was set, false when it is null
     */
    private boolean setNewOnlineServiceList(OnlineServiceListModel onlineServiceList,
                                            boolean fromVAL, String mbbUserId, String diagnosisAdress) {

        // Applies a service list to the device: reconciles the local disable reason with the
        // previous list, refreshes the registration URL, processes states and routing, informs VAL
        // or the backend and updates subscriptions.
        if (onlineServiceList == null) {
            return false;
        }
        // compare the disable reasons of the old versus the received services to decide
        // whether the service states have to be reported to the backend
        boolean isServiceStateReportNeeded = false;
        // get the old service list of this device
        OnlineServiceListModel oldServiceList = mPreviousCompleteServiceListMap.get(mDeviceDiagAddress);
        // only if the received service list was not sent from VAL
        if (!fromVAL && !userChanged) {
            String registerAndPairingType = null;
            if (null != mProvPreferences) {
                registerAndPairingType = mProvPreferences.getString("registrationType", null);
            }

            // then compare each new service id with all old service IDs
            for (OnlineServiceModel newService : onlineServiceList.getAll()) {
                // for the current service ID
                OnlineServiceModel oldService = null;
                if (oldServiceList != null) {
                    oldService = oldServiceList.getOnlineService(newService.getServiceId());
                }
                // if the service exists
                if (oldService != null) {
                    // check their disable reasons
                    EnumSet<DisableReasonEnum> newReasons = newService.getDisableReasons();
                    EnumSet<DisableReasonEnum> oldReasons = oldService.getDisableReasons();
                    // if the new disable reasons do contain LocalVehicleDisabled
                    if (newReasons != null && newReasons.contains(DisableReasonEnum.LOCAL_VEHICLE_DISABLED)) {
                        // but not the old ones
                        if (oldReasons == null || !oldReasons.contains(DisableReasonEnum.LOCAL_VEHICLE_DISABLED)) {
                            // then we should report the new disable reasons to backend
                            // also remove LocalVehicleDisabled from reasons, so another change will be detected later on
                            newReasons.remove(DisableReasonEnum.LOCAL_VEHICLE_DISABLED);
                            isServiceStateReportNeeded = true;
                            if (Log.isDebug()) {
                                Log.d("ConfigurationManagerService", "setNewOnlineServiceList() LocalVehicleDisabled received from Backend for serviceId: "
                                        + newService.getServiceId() + ", but the old service in the vehicle was enabled. Removing LocalVehicleDisabled from reasons and enabling the service.");
                            }
                        }
                        // check the other way around
                    } else if (oldReasons != null && oldReasons.contains(DisableReasonEnum.LOCAL_VEHICLE_DISABLED)) {
                        // if the new reasons do not contain LocalVehicleDisabled
                        if (newReasons == null || !newReasons.contains(DisableReasonEnum.LOCAL_VEHICLE_DISABLED)) {
                            // add LocalVehicleDisabled back
                            if (newReasons == null) {
                                newReasons = EnumSet.noneOf(DisableReasonEnum.class);
                                newService.setDisableReasons(newReasons);
                            }
                            newReasons.add(DisableReasonEnum.LOCAL_VEHICLE_DISABLED);
                            // and flag to push changes to backend
                            isServiceStateReportNeeded = true;
                            if (Log.isDebug()) {
                                Log.d("ConfigurationManagerService", "setNewOnlineServiceList() Old service disable reasons" +
                                        " contained LocalVehicleDisabled but the service reasons for the serviceId: "
                                        + newService.getServiceId() + " do not contain anymore LocalVehicleDisabled." +
                                        " Adding LocalVehicleDisabled as reason and disabling the service.");
                            }
                        }
                    }
                } else {
                    // A service new to the device list always queues a report.
                    isServiceStateReportNeeded = true;
                }

                // Missing registration type logs an error once per service of the list.
                if ((null != registerAndPairingType) && (null != mProvPreferences)) {
                    // if the serviceId vehicles_v1_cai of type CAI or vehicles_v2 for type CSA
                    if (((("CAI".equals(registerAndPairingType)) && "vehicles_v1_cai".equals(newService.getServiceId())) ||
                            (("CSA".equals(registerAndPairingType)) && "vehicles_v2".equals(newService.getServiceId()))) &&
                            !newService.getHttpOperation().isEmpty()) {
                        SharedPreferences.Editor editor = mProvPreferences.edit();
                        List<HttpOperation> httpOperations = newService.getHttpOperation();
                        for (HttpOperation httpOpType : httpOperations) {
                            editor.putString("registrationUrl", httpOpType.getUrl());
                            Log.d("ConfigurationManagerService", "Writing register and Pairing Url from Service List " + httpOpType.getUrl());
                            editor.commit();
                        }
                    }
                } else {
                    Log.e("ConfigurationManagerService", "Register and Pairing Type : NULL ( as read from Shared Preferences) or Shared Preferences NULL");
                }
            }
        }

        // Computes service states first, since HTTP and MQTT routing include only enabled
        // services.
        processServiceList(onlineServiceList);

        if (fromVAL) {
            // always send notification if it came from VAL
            sendServiceStateToBackend();
        } else {
            // Fleet mode of the applied list goes to the broker; VAL gets only the changed
            // services.
            mMsgBroker.publish(SystemPubSubTopic.CoreServiceManagemenet.FLEET_MODE_STATUS, new Bool(onlineServiceList.getFleetMode()));
            calculateValServiceListDiffAndSend(onlineServiceList);

        }

        updateSubscriptions();
        // userChanged affects only the first list applied after a user change.
        userChanged = false;

        if (isServiceStateReportNeeded) {
            sendServiceStateToBackend();
        }

        // MOD communication state 3 follows every non-VAL list while provisioned.
        if (!fromVAL && mProvisioningState) {
            UInt16 mRegstate = new UInt16(3);
            mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.CoreServiceManagemenet.MOD_COMMUNICATION_STATE,
                    mRegstate);
        }

        // finalise
        Log.d("ConfigurationManagerService", "Service List Successfully Set !");
        return true;
    }

    /**
     * Build the filename to save the Online ServiceList.
     *
     * @return The name (without path) of the file where the active complete service list model
     * should be saved to.
     */
    private String getOnlineServiceListFileName() {
        // Yields "OnlineServiceList.json".
        StringBuilder strBuilder = new StringBuilder(this.mOnlineServiceListFile);
        strBuilder.append(".json");
        return strBuilder.toString();
    }

    private String getServiceListChecksumSecureStoreKey() {
        return "configManagerServiceListChecksum";
    }

    /**
     * This method saves the active service lists to file and stores their checksum.
     *
     * @param mbbUserId The user id as membership id.
     * @return true when the service lists were saved, false otherwise
     */
    private boolean saveServiceListsToFile(String mbbUserId) {

        // the service list of this device is required
        if (null == mActiveCompleteServiceListMap.get(mDeviceDiagAddress)) {
            // Nothing is saved without a device list; the whole map is written as one JSON
            // document.
            return false;
        }

        // Writes to a temp file, stores the checksum of the JSON text in secure storage, then
        // replaces the real file by delete and rename.
        File file = new File(Environment.getDataDirectory(), getOnlineServiceListFileName());
        boolean retVal = true;

        CombinedServiceListModel userCombinedSL = new CombinedServiceListModel();
        userCombinedSL.setCombinedServiceList(mActiveCompleteServiceListMap);

        OnlineServiceListModelJsonConverter converter = new OnlineServiceListModelJsonConverter();
        String jsonString = converter.toJsonString(userCombinedSL);

        File tempFile = makeTempFile(file);
        if (tempFile.exists()) {
            tempFile.delete();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tempFile);
            fos.write(jsonString.getBytes());
            fos.flush();

            // only on success write back checksum to protected storage
            String newServiceListChecksum = computeServiceListChecksum(jsonString);
            String secureStoreKey = getServiceListChecksumSecureStoreKey();
            mSecureFileStorage.saveData(newServiceListChecksum, secureStoreKey);
        } catch (FileNotFoundException e) {
            Log.e("ConfigurationManagerService", "Cannot find online service list file " + tempFile.getPath(), e);
            return false;
        } catch (IOException e) {
            Log.e("ConfigurationManagerService", "Cannot save online service list file " + tempFile.getPath(), e);
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.d("ConfigurationManagerService", "Cannot close fos " + e.getMessage(), e);
                }
            }
        }
        //Success. Now it's important to ensure atomicity. Make the new file
        //the active one.
        if (file.exists()) {
            file.delete();
        }
        // A failed rename returns false; the temp file is left in place.
        if (!tempFile.renameTo(file)) {
            Log.e("ConfigurationManagerService", "Cannot rename file " + tempFile + " to file " + file);
            retVal = false;
        }
        return retVal;
    }

    private void notifyCapabilitiesChanged() {
        // Capabilities unblock backend requests and rebuild the combined installed base.
        mViwiServerServiceReady = true;
        setViwiInstalledBase();
    }

    private void setViwiInstalledBase() {
        // Rebuilds the combined installed base, then sends a list request that was asked for
        // earlier.
        setViwiInstalledBase(getViwiServerService().getCapabilities());

        // request the service list once it has been asked for
        if (mRequestingServiceListReady) {
            getServiceListFromBackend();
        }
    }

    /**
     * Debug dump per address: enabled services (ma, sl, in for master, slave, independent; bd when
     * blocking disabling), backend-disabled services, and user-disabled ones with pc for privacy
     * conflict.
     */
    private void printPrivacyServiceStates() {
        if (Log.isDebug()) {
            StringBuilder sbEnabled = new StringBuilder("\nEnabled: ");
            StringBuilder sbDisabledBE = new StringBuilder("\nDisabled Backend: ");
            StringBuilder sbDisabledUser = new StringBuilder("\nDisabled User: ");

            for (Map.Entry<String, OnlineServiceListModel> e : mActiveCompleteServiceListMap.entrySet()) {
                sbEnabled.append("DA ").append(e.getKey()).append(": ");
                sbDisabledBE.append("DA ").append(e.getKey()).append(": ");
                sbDisabledUser.append("DA ").append(e.getKey()).append(": ");

                if (e.getValue() != null) {
                    for (OnlineServiceModel ls : e.getValue().getServiceMap().values()) {
                        String serviceType = ls.isMasterId() ? "ma" : (ls.isSlaveId() ? "sl" : "in");

                        if (ls.getDisableReasons().contains(DisableReasonEnum.PRIVACY_CONFLICT)) {
                            sbDisabledUser.append(ls.getServiceId()).append(" ").append(serviceType).append(" pc, ");
                        } else if (ls.isEnabled()) {
                            sbEnabled.append(ls.getServiceId()).append(" ").append(serviceType);
                            sbEnabled.append(ls.getBlocksDisabling() ? " bd, " : ", ");
                        } else {
                            if (ls.getDisableReasons().contains(DisableReasonEnum.LOCAL_VEHICLE_DISABLED)) {
                                sbDisabledUser.append(ls.getServiceId()).append(" ").append(serviceType).append(", ");
                            } else {
                                sbDisabledBE.append(ls.getServiceId()).append(" ").append(serviceType).append(", ");
                            }
                        }
                    }
                }
            }

            Log.d("ConfigurationManagerService", "PRIVACY GROUP CONFIG: " + mEnabledPrivacyGroups + sbEnabled.toString() + sbDisabledBE.toString() + sbDisabledUser.toString());
        }
    }

    private Map<String, OnlineServiceListModel> getActiveServiceList() {
        return mActiveCompleteServiceListMap;
    }

    private IViwiServerService getViwiServerService() {
        // Looked up once and cached; a failed lookup is retried on the next call.
        if (mViwiServerService == null) {
            mViwiServerService = (IViwiServerService) ServiceManager.getSystemServiceInterface("viwiServerService");
        }
        return mViwiServerService;
    }

    private void applyServiceListMqttConfiguration() {
        // ATC configures MQTT directly. MBB gathers broker id to URL over all addresses, with the
        // device's broker winning duplicate ids, and asks CAI manager for forwarding when the URLs
        // changed or a port is unknown; the answer returns through handleMessage.
        if (mBackendType == SystemConfigData.BackendType.ATC) {
            calculateMqttConfiguration(null);
        } else {
            //update broker url's if one has changed
            Map<String, String> uniqueBrokers = new HashMap<>();

            for (String addr : mActiveCompleteServiceListMap.keySet()) {
                OnlineServiceListModel onlineSL = mActiveCompleteServiceListMap.get(addr);
                if (mBackendType == SystemConfigData.BackendType.MBB && onlineSL != null && onlineSL.getBroker() != null && !onlineSL.getBroker().isEmpty()) {
                    List<BrokerType> brokers = onlineSL.getBroker();
                    for (BrokerType broker : brokers) {
                        if (uniqueBrokers.keySet().contains(broker.getId()) && !mDeviceDiagAddress.equals(addr)) {
                            Log.w("ConfigurationManagerService", "Broker id " + broker.getId() + " is used multiple times in SL, prefering the OCU one");
                        } else {
                            uniqueBrokers.put(broker.getId(), broker.getUrl());
                        }
                    }
                }
            }

            // Example: same URLs but one port still -1 triggers a new forwarding request.
            if (!mBrokerUrls.equals(uniqueBrokers) || // websocket proxy ports not initialised yet
                    !uniqueBrokers.values().stream().allMatch(brokerUrl -> mBrokerPorts.get(brokerUrl) != null && mBrokerPorts.get(brokerUrl) != -1)) {
                mBrokerUrls = uniqueBrokers;
                // Old ports are dropped; the forwarding response refills them.
                mBrokerPorts.clear();

                CaimanString[] caimanBrokerUrlsArray = new CaimanString[mBrokerUrls.values().size()];
                int i = 0;
                for (String url : mBrokerUrls.values()) {
                    caimanBrokerUrlsArray[i] = new CaimanString(url.getBytes().length, url.getBytes());
                    ++i;
                }
                CaimanSetMqttForwardingReqds request = new CaimanSetMqttForwardingReqds(caimanBrokerUrlsArray.length, caimanBrokerUrlsArray);
                mMessenger.publish(ChannelIntern.CAIMAN_CHANNEL, SystemPubSubId.CaiManager.SET_MQTT_FORWARDING_REQ, request);
            } else {
                Log.d("ConfigurationManagerService", "Broker urls didn't change");
                calculateMqttConfiguration(null);
            }
        }
    }

    /**
     * Builds the broker map and the publish and subscribe lists for all enabled services of all
     * addresses and hands them to the MQTT service in one call.
     */
    private void calculateMqttConfiguration(CaimanSetMqttForwardingRespds caimanSetMqttForwardingResponse) {
        // set port info from caiman response
        if (null != caimanSetMqttForwardingResponse && null != caimanSetMqttForwardingResponse.getMqttBrokers()) {
            CaimanMqttBroker[] caimanMqttBroker = caimanSetMqttForwardingResponse.getMqttBrokers();
            for (CaimanMqttBroker broker : caimanMqttBroker) {
                // Keyed by URL text, matching broker.getUrl() below.
                mBrokerPorts.put(new String(broker.getMqttBrokerUrl().getData()), broker.getPort());
            }
        }

        if (mActiveCompleteServiceListMap != null) {
            Map<String, MqttBroker> mqttBrokerMap = new HashMap<>();
            List<MqttOperation> lstMqttOpsSubscribe = new ArrayList<>();
            List<MqttOperation> lstMqttOpsPublish = new ArrayList<>();
            for (String diagnosisAddress : mActiveCompleteServiceListMap.keySet()) {
                OnlineServiceListModel onlineServiceListModel = mActiveCompleteServiceListMap.get(diagnosisAddress);
                boolean isOCUServiceList = diagnosisAddress.equals(mDeviceDiagAddress);
                if (mBackendType != SystemConfigData.BackendType.ATC) {
                    for (BrokerType broker : onlineServiceListModel.getBroker()) {
                        Integer brokerPort = mBrokerPorts.get(broker.getUrl());
                        // Brokers without a forwarded port get -1.
                        MqttBroker mqttBroker = new MqttBroker(broker.getId(), broker.getUrl(), broker.getUserName(), null,
                                (int)broker.getKeepAlive(), broker.getCleanSession(), brokerPort != null ? brokerPort : -1, false);
                        if (mqttBrokerMap.keySet().contains(broker.getId()) && !isOCUServiceList) {
                            //in case of mbb from the device - favor the OCU one no matter what
                        } else if (mqttBroker.validate()) {
                            if (null != mqttBrokerMap.put(broker.getId(), mqttBroker)) {
                                Log.w("ConfigurationManagerService", "dup broker id: " + broker.getId());
                            }
                        } else {
                            Log.w("ConfigurationManagerService", "Invalid broker: " + broker);
                        }
                    }
                } else {
                    // ATC uses one fixed broker from the config file plus local publish and
                    // subscribe mappings, instead of brokers from the lists.
                    if (mAtcConfig == null) {
                        mAtcConfig = new ConfigFile("AtcConfiguration", Environment.getConfigDirectory().getPath());
                    }

                    MqttBroker mqttBroker = new MqttBroker("AtcBroker", mAtcConfig.getStringValue("brokerUrl", ""),
                            mAtcConfig.getStringValue("brokerUser",""), mAtcConfig.getStringValue("brokerPassword",""),
                            mAtcConfig.getIntValue("brokerKeepAlive",0), true, -1, false);

                    if (mqttBroker.validate()) {
                        mqttBrokerMap.put("AtcBroker", mqttBroker);

                        Map<String, String> atcLocalMsg = mAtcConfig.getStringMap("localPublish");//<topicId,eventId>
                        String da = SystemConfigData.getInstance().getDeviceDiagnosticAddress();
                        if (atcLocalMsg != null) {
                            for (Map.Entry<String, String> entry : atcLocalMsg.entrySet()) {
                                MqttOperation mqttOp = new MqttOperation(null, false, "AtcBroker",
                                        null, entry.getValue(), "QoS_1","","",entry.getKey(),"",da,true, (short)0, null);
                                lstMqttOpsPublish.add(mqttOp);
                            }
                        }

                        atcLocalMsg = mAtcConfig.getStringMap("localSubscribe");//<topicId,eventId>
                        if (atcLocalMsg != null) {
                            for (Map.Entry<String, String> entry : atcLocalMsg.entrySet()) {

                                MqttOperation mqttOp = new MqttOperation(null, false, "AtcBroker",
                                        null, entry.getValue(), "QoS_1","","",entry.getKey(),"",da,true, (short)0, null);
                                lstMqttOpsSubscribe.add(mqttOp);
                            }
                        }
                    } else { Log.w("ConfigurationManagerService", "Invalid broker for ATC!");}
                }

                for (OnlineServiceModel onlineService : onlineServiceListModel.getAll()) {
                    if (onlineService != null && onlineService.isEnabled()) {
                        List<MqttOperation> mqttOperations = onlineService.getMqttOperation();
                        short apnType = onlineService.getApnTypeForVAL();

                        if (mqttOperations != null && !mqttOperations.isEmpty()) {
                            for (MqttOperation mqttOperation : mqttOperations) {

                                CloudPusherJobConfigItem cloudPusherJobConfigItem = null;
                                CloudPusherMessageConfigItem cloudPusherMessageConfigItem = null;
                                AbstractOperationEntryType installedBase = null;

                                // Device services use the local cloud pusher configs; other
                                // addresses use their installed base entries.
                                if (mCloudPusherJobConfig != null && mCloudPusherMessageConfig != null && isOCUServiceList) {
                                    cloudPusherJobConfigItem = mCloudPusherJobConfig.getConfigItem(onlineService.getServiceId(), mqttOperation.getOperationId());
                                    cloudPusherMessageConfigItem = mCloudPusherMessageConfig.getConfigItem(onlineService.getServiceId(), mqttOperation.getOperationId());
                                } else if (!isOCUServiceList) {
                                    installedBase = getOperationEntryFromNonOCUInstalledBase(onlineService.getServiceId(), mqttOperation.getOperationId(), diagnosisAddress);
                                }

                                String pubSubId = null;
                                String schema = null;

                                // Precedence: job config, then an MQTT message config, then on ATC
                                // any message config (id is service plus operation), then an
                                // installed base entry with a generated id.
                                if (cloudPusherJobConfigItem != null) {
                                    pubSubId = cloudPusherJobConfigItem.getPubSubId();
                                    schema = cloudPusherJobConfigItem.getPayloadSchema();
                                } else if (cloudPusherMessageConfigItem != null && "MQTT".equals(cloudPusherMessageConfigItem.getProtocol())) {
                                    pubSubId = cloudPusherMessageConfigItem.getPubSubId();
                                    schema = cloudPusherMessageConfigItem.getPayloadSchema();
                                } else if (cloudPusherMessageConfigItem != null && mBackendType == SystemConfigData.BackendType.ATC) {
                                    pubSubId = cloudPusherMessageConfigItem.getServiceId() + cloudPusherMessageConfigItem.getOperationId();
                                    schema = cloudPusherMessageConfigItem.getPayloadSchema();
                                } else if (installedBase != null){
                                    pubSubId = getPubSubIdForOperationId(diagnosisAddress, onlineService.getServiceId(), mqttOperation.getOperationId());
                                    schema = installedBase.getPayloadSchema();
                                }

                                if (pubSubId != null) {
                                    mqttOperation.setPubSubId(pubSubId);
                                    mqttOperation.setDiagnosisAddress(diagnosisAddress);
                                    mqttOperation.setSchema(schema);
                                    mqttOperation.setBrokerId(mBackendType != SystemConfigData.BackendType.ATC ? mqttOperation.getBrokerId() : "AtcBroker");
                                    mqttOperation.setApnType(apnType);

                                    // ATC operations skip validation.
                                    if (mBackendType == SystemConfigData.BackendType.ATC || mqttOperation.validate()) {
                                        // Anything with a message config or an installed-base
                                        // operation entry is published; job configs and
                                        // installed-base job entries are subscribed.
                                        if (cloudPusherMessageConfigItem != null || installedBase instanceof OperationEntryType) {
                                            lstMqttOpsPublish.add(mqttOperation);
                                        } else {
                                            lstMqttOpsSubscribe.add(mqttOperation);
                                        }
                                    } else {
                                        Log.e("ConfigurationManagerService", "invalid mqtt op for service id: " + onlineService.getServiceId() + " mqtt op id: " + mqttOperation.getOperationId());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            ((IMqttService) ServiceManager.getSystemServiceInterfaceEx("mqttService")).setMqttMessageConfig(mqttBrokerMap, lstMqttOpsPublish, lstMqttOpsSubscribe);
        } else {
            Log.d("ConfigurationManagerService", "No entry in the mCombinedServiceListMap found for mbbUserId: " + mCurrentUserMbbId);
        }
    }

    // This function verifies if the ServiceList was changed/manipulated by comparing the checksum saved in the SecureFileStore
    // with the computed checksum of the new ServiceList JSON.
    boolean checkServiceListIntegrity(String serviceListIBJsonContent) {
        // True only when a checksum is stored and equals the checksum of the given JSON; no stored
        // checksum means not intact.
        String slChecksumFromSecureStorageKey = getServiceListChecksumSecureStoreKey();

        String slChecksumFromSecureStorage = mSecureFileStorage.loadData(slChecksumFromSecureStorageKey, String.class);
        if (slChecksumFromSecureStorage != null) {
            String slComputedChecksum;
            slComputedChecksum = computeServiceListChecksum(serviceListIBJsonContent);
            if (slChecksumFromSecureStorage.equals(slComputedChecksum)) { return true; }
        }
        return false;
    }

    private boolean deleteServiceListFile() {
        // A missing file counts as deleted.
        File fileToDelete = new File(Environment.getDataDirectory(), getOnlineServiceListFileName());
        if (fileToDelete.exists())
            return fileToDelete.delete();
        return true;
    }

    private void processServiceList(OnlineServiceListModel onlineServiceList) {
        // Order matters: states first, since HTTP and MQTT configuration take only enabled
        // services.
        calculateServiceStates();
        applyServiceListHttpConfiguration(onlineServiceList);
        applyServiceListMqttConfiguration();
    }

    private void applyServiceListHttpConfiguration(OnlineServiceListModel onlineServiceList) {
        // Hands the cloud pusher the HTTP message configs matching enabled services' operations
        // and whitelists their hosts.
        if (onlineServiceList != null && onlineServiceList.size() > 0) {
            List<BrokerType> brokers = onlineServiceList.getBroker();
            if (brokers != null &&!brokers.isEmpty()) {

                for (BrokerType broker : brokers){
                    onlineServiceList.add(broker);

                    if (broker.hasUrl() && broker.hasId() && null != broker.getUrl()) {
                        mHostNameConfiguration.addHostName(broker.getUrl(), broker.getId());
                    }
                }
            }

            // found holds serviceId+operationId strings of matched configs, used below to add
            // unmatched ATC configs without an operation.
            List<String> found = new ArrayList<>(); // <S-ID><O-ID>
            List<CloudPusherMessageConfigUrlItem> messageConfig = new ArrayList<>();
            for (OnlineServiceModel onlineService : onlineServiceList.getAll()) {
                List<HttpOperation> httpOperations = onlineService.getHttpOperation();
                if (onlineService.isEnabled() && httpOperations != null && !httpOperations.isEmpty()) {
                    for (HttpOperation httpOperation : httpOperations) {
                        CloudPusherMessageConfigItem serviceMessageConfig = mCloudPusherMessageConfig.getConfigItem(onlineService.getServiceId(), httpOperation.getOperationId());
                        if (serviceMessageConfig != null) {
                            messageConfig.add(new CloudPusherMessageConfigUrlItem(serviceMessageConfig, httpOperation));
                            found.add(onlineService.getServiceId() + httpOperation.getOperationId());
                        }
                        mHostNameConfiguration.addHostName(httpOperation.getUrl(), onlineService.getServiceId());
                    }
                }
            }

            for (CloudPusherMessageConfigItem messageConfigItem : mCloudPusherMessageConfig.getConfigList()) {
                // HTTP configs without a service id, or on ATC those not matched by the service list, are added without operation
                if ((messageConfigItem.getServiceId() == null || messageConfigItem.getServiceId().isEmpty()
                        || (mBackendType == SystemConfigData.BackendType.ATC && !found.contains(messageConfigItem.getServiceId() + messageConfigItem.getOperationId()))) &&
                    "HTTP".equals(messageConfigItem.getProtocol())) {
                    messageConfig.add(new CloudPusherMessageConfigUrlItem(messageConfigItem, null));
                }
            }
            ((ICloudPusher) ServiceManager.getSystemServiceInterfaceEx("cloudPusherService")).setHttpMessageConfig(messageConfig, null);
        }
    }

    // read service lists from file and apply the one of this device
    private OnlineServiceListModel readServiceListFromFile(String mbbUserId) {
        // Loads the saved JSON: an unreadable file is deleted, and a missing or empty one clears
        // the map. The content is used only on ATC or with a matching checksum; then the map is
        // replaced, the device list processed and every service's host whitelisted.
        File serviceListFile = new File(Environment.getDataDirectory(), getOnlineServiceListFileName());

        // read service list from file
        FileInputStream istream = null;
        OnlineServiceListModel onlineServiceList = null;
        String slJson = null;
        Map<String, OnlineServiceListModel> userCombinedSL = null;

        if (serviceListFile.exists()) {
            try {
                OnlineServiceListModelJsonConverter converter = new OnlineServiceListModelJsonConverter();
                slJson = new String(Files.readAllBytes(serviceListFile.toPath()));
                CombinedServiceListModel modelSL = (CombinedServiceListModel) converter.fromJsonString(slJson);
                if (modelSL != null) {
                    userCombinedSL = modelSL.getCombinedServiceList();
                }
                Log.d("ConfigurationManagerService", "readServiceListFromFile: successfully read from " + serviceListFile.getName());
            } catch (IOException e) {
                Log.e("ConfigurationManagerService", "Cannot read online service lists: " + serviceListFile.getPath(), e);
                serviceListFile.delete();
                return null;
            } finally {
                if (istream != null) {
                    try {
                        istream.close();
                    } catch (IOException e) {
                        Log.d("ConfigurationManagerService", "error closing input stream ", e);
                    }
                }
            }
        }
        if (userCombinedSL == null){
            mActiveCompleteServiceListMap.clear();
            return null;
        }

        // A failed integrity check leaves the map untouched and returns null.
        if (mBackendType == SystemConfigData.BackendType.ATC || checkServiceListIntegrity(slJson) ) {
            boolean serviceListFound = false;
            for (String diagnosticAddress : userCombinedSL.keySet()) {
                OnlineServiceListModel onlineSL = userCombinedSL.get(diagnosticAddress);
                // Only finding the device's address replaces the map; without it the map keeps its
                // content and null is returned.
                if (diagnosticAddress.equals(mDeviceDiagAddress)){
                    mActiveCompleteServiceListMap.clear();
                    mActiveCompleteServiceListMap.putAll(userCombinedSL);
                    processServiceList(onlineSL);
                    onlineServiceList = onlineSL;
                    serviceListFound = true;
                }

                for (OnlineServiceModel onlineService : onlineSL.getAll()) {
                    addHostName(onlineService.getServiceId(), onlineService.getHttpOperation());

                    if (null != onlineService.getUrl() && !onlineService.getUrl().isEmpty()) {
                        mHostNameConfiguration.addHostName(onlineService.getUrl(), onlineService.getServiceId());
                        checkAndSaveHostnames(onlineService.getUrl());
                    }
                }
            }
            if (!serviceListFound){
                Log.i("ConfigurationManagerService", "readServiceListFromFile(): invalid service list: " + slJson);
            }
            publishCaimanSetHttpHostUrlsInd();
        } else {
            Log.i("ConfigurationManagerService", "Service list integrity is not kept!");
        }

        return onlineServiceList;
    }
    
    /**
     * Reads the OCU installed base, fills device identifiers, adds entries for cloud pusher
     * configs and stores its checksum; any read, parse or validation problem becomes one
     * IOException.
     */
    private void readInstalledBase() throws IOException {
        if (!mReadOnlineServiceConfigurationReady) {
            readOnlineServiceConfiguration();
        }

        FileInputStream fileInputStream = null;

        try {
            final File file = new File(Environment.getConfigDirectory(), mInstalledBaseFile);
            fileInputStream = new FileInputStream(file);
            final DataInputStream dataInputStream = new DataInputStream(fileInputStream);

            mOCUInstalledBase = readOCUInstalledBase(dataInputStream);

            if(mOCUInstalledBase == null || mOCUInstalledBase.getInstalledBase() == null
                    || mOCUInstalledBase.getInstalledBase().isEmpty()){
                throw new IOException("File is empty or does not contain an InstalledBase");
            }
            // Only the first installed base of the file is completed.
            InstalledBaseType installedBase = mOCUInstalledBase.getInstalledBase().get(0);

            installedBase.getEcuCapability().setSwVersion(mPlaceholders.getString("ecuSoftwareVersion"));
            installedBase.getEcuCapability().setPartNumber(mPlaceholders.getString("ecuPartNumber"));
            String msisdn = mPlaceholders.getString("msisdn");
            // An empty MSISDN keeps the file's value; the other identifiers are always
            // overwritten, possibly with empty strings.
            if (msisdn != null && msisdn.length() > 0) {
                installedBase.getWakeup().setMsisdn(msisdn);
            }
            installedBase.getWakeup().setIccid(mPlaceholders.getString("iccid"));
            installedBase.getWakeup().setImei(mPlaceholders.getString("imei"));
            installedBase.getWakeup().setImsi(mPlaceholders.getString("imsi"));
            installedBase.getWakeup().setEuiccid(mPlaceholders.getString("euiccid"));

            List<ServiceEntryType> serviceEntries = installedBase.getServiceEntry();
            if (serviceEntries == null) {
                serviceEntries = new ArrayList<>();
                installedBase.setServiceEntry(serviceEntries);
            }

            // Example: configured ids [a, b] with only a in the file adds b with version 1.0 and
            // no entries.
            if (mCloudPusherServiceConfig != null && !mCloudPusherServiceConfig.isEmpty()) {
                for (String serviceId : mCloudPusherServiceConfig) {
                    ServiceEntryType serviceEntry = null;
                    // With repeated ids the last matching entry is used.
                    for (ServiceEntryType se : serviceEntries) {
                        if (se.getId().equals(serviceId)) {
                            serviceEntry = se;
                        }
                    }

                    if (serviceEntry == null) {
                        serviceEntry = new ServiceEntryType();
                        serviceEntry.setId(serviceId);
                        serviceEntry.setServiceVersion("1.0");
                        serviceEntries.add(serviceEntry);
                    }
                }
            }

            if (mCloudPusherJobConfig != null) {
                final Collection<CloudPusherJobConfigItem> cloudPusherConfig = mCloudPusherJobConfig.getConfigList();
                if (cloudPusherConfig != null && !cloudPusherConfig.isEmpty()) {
                    for (CloudPusherJobConfigItem cloudPusherConfigItem : cloudPusherConfig) {
                        ServiceEntryType serviceEntry = null;
                        for (ServiceEntryType se : serviceEntries) {
                            if (se.getId().equals(cloudPusherConfigItem.getServiceId())) {
                                serviceEntry = se;
                            }
                        }

                        if (serviceEntry == null) {
                            serviceEntry = new ServiceEntryType();
                            serviceEntry.setId(cloudPusherConfigItem.getServiceId());
                            serviceEntry.setServiceVersion("1.0");
                            serviceEntries.add(serviceEntry);
                        }

                        List<JobEntryType> jobEntries = serviceEntry.getJobEntry();
                        if (jobEntries == null) {
                            jobEntries = new ArrayList<>();
                            serviceEntry.setJobEntry(jobEntries);
                        }

                        // Job entries are appended without a duplicate check, unlike operation
                        // entries below.
                        JobEntryType jobEntry = new JobEntryType();
                        jobEntry.setId(cloudPusherConfigItem.getOperationId());
                        jobEntry.setPayloadFormat(getPayloadFormat(cloudPusherConfigItem));
                        jobEntry.setPayloadSchema(cloudPusherConfigItem.getPayloadSchema());
                        jobEntry.setProtocol(cloudPusherConfigItem.getProtocol());

                        jobEntries.add(jobEntry);
                    }
                }
            }

            if (mCloudPusherMessageConfig != null) {
                final Collection<CloudPusherMessageConfigItem> cloudPusherConfig = mCloudPusherMessageConfig.getConfigList();
                if (cloudPusherConfig != null && !cloudPusherConfig.isEmpty()) {
                    for (CloudPusherMessageConfigItem cloudPusherConfigItem : cloudPusherConfig) {
                        // Checking for valid values. If a value is not available, don't add the property
                        if ((cloudPusherConfigItem.getServiceId() != null) && !cloudPusherConfigItem.getServiceId().isEmpty() &&
                            (cloudPusherConfigItem.getOperationId() != null) && !cloudPusherConfigItem.getOperationId().isEmpty() &&
                            !cloudPusherConfigItem.getOperationId().equalsIgnoreCase("x")) {
                            // service part handling
                            ServiceEntryType serviceEntry = null;
                            for (ServiceEntryType se : serviceEntries) {
                                if (se.getId().equals(cloudPusherConfigItem.getServiceId())) {
                                    serviceEntry = se;
                                }
                            }

                            if (serviceEntry == null) {
                                serviceEntry = new ServiceEntryType();
                                serviceEntry.setId(cloudPusherConfigItem.getServiceId());
                                serviceEntry.setServiceVersion("1.0");
                                serviceEntries.add(serviceEntry);
                            }

                            // operation part handling
                            List<OperationEntryType> operationEntries = serviceEntry.getOperationEntry();
                            if (operationEntries == null) {
                                operationEntries = new ArrayList<>();
                                serviceEntry.setOperationEntry(operationEntries);
                            }

                            boolean containingOperation = false;

                            for(OperationEntryType operationEntry : operationEntries) {
                                if ((operationEntry.getId() != null) &&
                                    operationEntry.getId().equals(cloudPusherConfigItem.getOperationId())) {
                                    containingOperation = true;
                                }
                            }

                            if (!containingOperation) { // Check to avoid duplicate operations
                                OperationEntryType operationEntry = new OperationEntryType();
                                operationEntry.setId(cloudPusherConfigItem.getOperationId());
                                operationEntry.setPayloadFormat(getPayloadFormat(cloudPusherConfigItem));
                                operationEntry.setPayloadSchema(cloudPusherConfigItem.getPayloadSchema());
                                operationEntry.setProtocol(cloudPusherConfigItem.getProtocol());

                                operationEntries.add(operationEntry);
                            }
                        }
                    }
                }
            }
            // Computed after all additions, so it covers the completed entry.
            installedBase.setChecksum(calcInstalledBaseTypeChecksum(installedBase));
        } catch (IOException | BinderException | ValidationException e) {
            Log.e("ConfigurationManagerService", "Cannot read InstalledBase " + mInstalledBaseFile, e);
            System.out.println("E/ConfigurationManagerService: Cannot read InstalledBase "
                               + mInstalledBaseFile + "(" + e.getMessage() + ")");
            throw new IOException("Cannot read InstalledBase " + mInstalledBaseFile, e);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    System.out.println("E/ConfigurationManagerService: Cannot close InstalledBase file "
                            + mInstalledBaseFile + "(" + e.getMessage() + ")");
                }
            }
        }
    }

    private PayloadFormatType getPayloadFormat(CloudPusherJobConfigItem cloudPusherConfigItem) {
        // Maps the config's payload format and, with the gzip flag set, reports EXI as XMLgz.
        PayloadFormatType payloadFormatType = PayloadFormatType.fromString(cloudPusherConfigItem.getPayloadFormat());

        if (PayloadFormatType.EXI.equals(payloadFormatType) && mIsEnabledXmlGzipEncoding) {
            payloadFormatType = PayloadFormatType.XMLgz;
            Log.d("ConfigurationManagerService", "PayloadFormatType is changed to XMLgz");
        }
        return payloadFormatType;
    }

    /**
     * Sorts the installed base checksums by id, concatenates them and
     * calculates the sha1Hex Checksum of it
     * @return sha1Hex Checksum of the combined InstalledBase
     * @throws IOException Exception when the combined installedBase is null
     */
    private String calcCombinedInstalledBaseChecksum() throws IOException {
        // Example: checksums {B:"y", A:"x"} are joined in id order as "xy" and hashed to SHA-1
        // hex; throws while no combined base exists.
        String combinedIbChecksum = "";
        String combinedChecksums = combinedIbChecksum;

        if (mCombinedInstalledBase != null) {
            //Combine all checksums of installedBaseTypes
            TreeMap<String, String> sortedChecksumMap = new TreeMap<>();
            for (InstalledBaseType installedBase : mCombinedInstalledBase.getInstalledBase()) {
                sortedChecksumMap.put(installedBase.getId(), installedBase.getChecksum());
            }

            for (Map.Entry<String, String> entry : sortedChecksumMap.entrySet()) {
                combinedChecksums = combinedChecksums + entry.getValue();
                Log.d("ConfigurationManagerService","Sorted IB Checksums: DA = " + entry.getKey() + " , Checksum = " + entry.getValue());
            }

            combinedIbChecksum = Codec.sha1Hex(combinedChecksums);
            Log.d("ConfigurationManagerService", "Combined IB Checksum = " + combinedIbChecksum);
        } else {
            throw new IOException("Error in reading installed base: Installed base is null");
        }
        return combinedIbChecksum;
    }

    private InstalledBasePutRequest getInstalledBase() {
        InstalledBasePutRequest retVal = new InstalledBasePutRequest();
        retVal.setInstalledBaseCollection(mCombinedInstalledBase);

        return retVal;
    }

    private void setViwiInstalledBase(InstalledBaseCollectionType viwiInstalledBases) {
        // Rebuilds the combined installed base as OCU bases plus viwi bases; EXI entries of viwi
        // bases stay only if their schema file exists.
        try {
            mCombinedInstalledBase = new InstalledBaseCollectionType();
            final List<InstalledBaseType> installedBases = new ArrayList<InstalledBaseType>();
            if (mOCUInstalledBase == null) {
                readInstalledBase();
            }

            // Add the installed bases we got from the OCU
            for (InstalledBaseType ocuInstalledBase: mOCUInstalledBase.getInstalledBase()) {
                installedBases.add(ocuInstalledBase);
            }

            // Additionally add the installed bases we got from VIWI
            if (viwiInstalledBases != null) {

                final Path schemaPath = Paths.get(Environment.getConfigDirectory() + File.separator  + "schemas" + File.separator + "exi" + File.separator);

                for (InstalledBaseType viwiInstalledBase: viwiInstalledBases.getInstalledBase()) {
                    // Recalculate checksum, so we have valid checksums for new installed bases as well
                    viwiInstalledBase.setChecksum(calcInstalledBaseTypeChecksum(viwiInstalledBase));
                    installedBases.add(viwiInstalledBase);

                    if (viwiInstalledBase.getServiceEntry() != null) {
                        for (ServiceEntryType serviceEntry : viwiInstalledBase.getServiceEntry()) {
                            if (serviceEntry.getJobEntry() != null) {
                                Iterator<JobEntryType> jobEntryIterator = serviceEntry.getJobEntry().iterator();
                                while(jobEntryIterator.hasNext()) {
                                    final JobEntryType jobEntry = jobEntryIterator.next();
                                    final PayloadFormatType payloadFormatType = jobEntry.getPayloadFormat();

                                    if (null != payloadFormatType && payloadFormatType.equals(PayloadFormatType.EXI)) {
                                        // EXI entries without an existing schema file are removed
                                        // before the base is used.
                                        if ((jobEntry.getPayloadSchema() == null) || !checkAndCorrectSchema(schemaPath, jobEntry)) {
                                            // Remove all jobs which have no available schema
                                            Log.w("ConfigurationManagerService", "No schema for job with operationId " + jobEntry.getId() + " in non-ocu installedBase found. Removing it from installedBase.");
                                            jobEntryIterator.remove();
                                        }
                                    } else {
                                      // Non-EXI entries are kept as they are.
                                      Log.w("ConfigurationManagerService", "No payload for job with operationId " + jobEntry.getId() + " in non-ocu installedBase found -> Set to installedBase");
                                    }
                                }
                            }

                            if (serviceEntry.getOperationEntry() != null) {
                                Iterator<OperationEntryType> operationEntryIterator = serviceEntry.getOperationEntry().iterator();
                                while(operationEntryIterator.hasNext()) {
                                    final OperationEntryType operationEntry = operationEntryIterator.next();
                                    final PayloadFormatType payloadFormatType = operationEntry.getPayloadFormat();

                                    if (null != payloadFormatType && payloadFormatType.equals(PayloadFormatType.EXI)) {
                                        if ((operationEntry.getPayloadSchema() == null) || !checkAndCorrectSchema(schemaPath, operationEntry)) {
                                            // Remove all operations which have no available schema
                                            Log.w("ConfigurationManagerService", "No schema for operation with operationId " + operationEntry.getId() + " in non-ocu installedBase found. Removing it from installedBase.");
                                            operationEntryIterator.remove();
                                        }
                                    } else {
                                        Log.w("ConfigurationManagerService", "No payload for operation with operationId " + operationEntry.getId() + " in non-ocu installedBase found -> Set in installedBase");
                                    }
                                }
                            }
                        }
                    }
                }
            }
            mCombinedInstalledBase.setInstalledBase(installedBases);

            Log.d("ConfigurationManagerService", "Combined Installed base: " + mCombinedInstalledBase);
        } catch (IOException e) {
            Log.e("ConfigurationManagerService", "Cannot read online service configuration", e);
        }
    }

    /**
     * This method checks and corrects if the job/operation schema is actually available in the schemas directory on the ecu.
     * @param schemaPath : The schema path on the ECU
     * @param operationEntry : The operation/job entry in which the schema should be corrected
     * @return returns true if correction of the schema in the operation/jobEntry was successful
     */
    private boolean checkAndCorrectSchema(Path schemaPath, AbstractOperationEntryType operationEntry) {
        // Example: schema "sub/abc" with abc.cxs present becomes "abc" and returns true.
        if (operationEntry.getPayloadSchema() == null) {
            return false;
        }

        File file = new File(schemaPath.toString(), operationEntry.getPayloadSchema() + ".cxs");
        if (file.exists()) {
            operationEntry.setPayloadSchema(file.getName().substring(0, file.getName().lastIndexOf(".")));
            return true;
        }

        return false;
    }

    /**
     * Reads the InstalledBase collection of the OCU from the given stream
     * @throws IOException Exception when the read operation fails
     * @throws BinderException Exception when the json content cannot be converted
     * @throws ValidationException Exception when the json content is not valid
     */
    private InstalledBaseCollectionType readOCUInstalledBase(DataInputStream dataInputStream) throws IOException, BinderException, ValidationException {

        // $(timeStamp) placeholders become the epoch string before parsing.
        String jsonString = new BufferedReader(new InputStreamReader(dataInputStream)).lines()
                .collect(Collectors.joining("\n"));
        jsonString = jsonString.replace("$(timeStamp)","1970-01-01T00:00:00Z");

        InstalledBaseCollectionTypeJsonConverter jsonConverter = new InstalledBaseCollectionTypeJsonConverter();

        InstalledBaseCollectionType installedBaseCollection = (InstalledBaseCollectionType) jsonConverter.fromJsonString(jsonString);

        return installedBaseCollection;
    }

    /**
     * calculates the sha1Hex Checksum of the InstalledBaseType Object
     * @param installedBaseType InstalledBase of which the checksum should be generated
     * @return sha1Hex Checksum of the InstalledBaseType
     */
    private String calcInstalledBaseTypeChecksum(InstalledBaseType installedBaseType) {
        // SHA-1 hex of the model's toString output, so any field that output includes changes it.
        return Codec.sha1Hex(installedBaseType.toString());
    }
    
    private void readOnlineServiceConfiguration() {

        // VIN and ECU values come from the vehicle model at the first installed base read; missing
        // telephony values become empty strings.
        final TelephonyManager telephonyManager = new TelephonyManager(this);

        mPlaceholders = new Bundle();
        mPlaceholders.putString("vin", mConfiguration.getVehicle().getVIN());
        mPlaceholders.putString("ecuSoftwareVersion", mConfiguration.getVehicle().getEcuSoftwareVersion());
        mPlaceholders.putString("ecuPartNumber", mConfiguration.getVehicle().getEcuPartNumber());
        String msisdn = telephonyManager.getLine1Number();
        if (msisdn == null) {
            msisdn = "";
        }
        String iccid = telephonyManager.getSimSerialNumber();
        if (iccid == null) {
            iccid = "";
        }
        String imei = telephonyManager.getDeviceId();
        if (imei == null) {
            imei = "";
        }
        String imsi = telephonyManager.getSubscriberId();
        if (imsi == null) {
            imsi = "";
        }
        String euiccid = telephonyManager.getSimId();
        if (euiccid == null) {
            euiccid = "";
        }


        mPlaceholders.putString("msisdn", msisdn);
        mPlaceholders.putString("iccid", iccid);
        mPlaceholders.putString("imei", imei);
        mPlaceholders.putString("imsi", imsi);
        mPlaceholders.putString("euiccid", euiccid);

        mReadOnlineServiceConfigurationReady = true;
    }
    
    private OnlineServiceListModel readOnlineServices(String mbbUserId) {
        // File first (also sent to VAL), then the provisioning service's activation list;
        // subscriptions are refreshed either way.
        OnlineServiceListModel onlineServiceList = readServiceListAndSendToVAL(mbbUserId);

        if (null == onlineServiceList) {
            Log.d("ConfigurationManagerService", "Fetching SL from Provisioning Service");
            saveServiceList(mProvisioningManager.getBackendActivationList(ServiceListType.class), mbbUserId,
                    mDeviceDiagAddress);
            onlineServiceList = mActiveCompleteServiceListMap.get(mDeviceDiagAddress);
        }
        updateSubscriptions();
        return onlineServiceList;
    }

    private void readCloudJobConfiguration() throws IOException {
        // Parses the job config, drops items of services outside the id list and checks that each
        // EXI schema file or ProtoBuf3 schema exists; a missing file, empty content or missing
        // schema throws and aborts startup.
        try (final FileInputStream fileInputStream = new FileInputStream(SystemConfigData.getInstance().getCloudJobConfigFile())) {
            final DataInputStream dataInputStream = new DataInputStream(fileInputStream);

            CloudPusherJobConfigJsonConverter jsonConverter = new CloudPusherJobConfigJsonConverter();

            mCloudPusherJobConfig = (CloudPusherJobConfig)jsonConverter.fromJsonString(new BufferedReader(new InputStreamReader(dataInputStream))
                    .lines().collect(Collectors.joining("\n")));
        } catch (FileNotFoundException ex) {
            throw new IOException("Could not read CloudJobConfig", ex);
        }

        if (mCloudPusherJobConfig != null && mCloudPusherJobConfig.getConfigList() != null) {
            final Collection<CloudPusherJobConfigItem> configList = mCloudPusherJobConfig.getConfigList();
            final Iterator<CloudPusherJobConfigItem> iterator = configList.iterator();
            while (iterator.hasNext()) {
                final CloudPusherJobConfigItem jobConfigItem = iterator.next();
                // With a null id list nothing is filtered.
                if( mCloudPusherServiceConfig != null &&  ! mCloudPusherServiceConfig.contains(jobConfigItem.getServiceId())) {
                    iterator.remove();
                }
                final String payloadFormat = jobConfigItem.getPayloadFormat();
                if (payloadFormat != null && payloadFormat.length() > 0) {
                    final String schema = jobConfigItem.getPayloadSchema();
                    if (schema != null && schema.length() > 0) {
                        if (payloadFormat.equalsIgnoreCase(PayloadFormatType.EXI.toString())) {
                            File file = new File(Environment.getConfigDirectory() + File.separator
                                    + "schemas" + File.separator + "exi", schema + ".cxs");

                            if (!file.exists()) {
                                throw new IOException("File " + file.getAbsolutePath() + " does not exist!");
                            }
                        } else if (payloadFormat.equalsIgnoreCase(PayloadFormatType.ProtoBuf3.toString())) {

                            if(!ProtobufHelperV21M0B0.getAllProtoMap().containsKey(schema)){
                                throw new IOException("Protobuf3 entry for " + schema + " does not exist!");
                            }
                        }
                    }
                }
            }
        } else {
            throw new IOException("Could not read CloudJobConfig.json: Content is null");
        }
    }

    private void readCloudMessageConfiguration() throws IOException {

        // Parses the message config and checks payload and response schemas the same way as the
        // job config; failures throw and abort startup.
        try (FileInputStream fileInputStream = new FileInputStream(SystemConfigData.getInstance().getCloudMessageConfigFile())) {
            DataInputStream dataInputStream = new DataInputStream(fileInputStream);

            CloudPusherMessageConfigJsonConverter jsonConverter = new CloudPusherMessageConfigJsonConverter();
            mCloudPusherMessageConfig = (CloudPusherMessageConfig) jsonConverter.fromJsonString(new BufferedReader(new InputStreamReader(dataInputStream)).lines().collect(Collectors.joining("\n")));
        } catch (FileNotFoundException ex) {
            throw new IOException("Could not read CloudMessageConfig", ex);
        }

        if (mCloudPusherMessageConfig == null || mCloudPusherMessageConfig.getConfigList() == null) {
            throw new IOException("Could not read CloudMessageConfig.json: Content is null");
        }

        // Remove configurations whose service id is not in the cloud pusher service configuration
        Collection<CloudPusherMessageConfigItem> configList = mCloudPusherMessageConfig.getConfigList();
        for (Iterator<CloudPusherMessageConfigItem> iterator = configList.iterator(); iterator.hasNext(); ) {

            CloudPusherMessageConfigItem messageConfigItem = iterator.next();

            if ((messageConfigItem.getServiceId() == null || !messageConfigItem.getServiceId().isEmpty()) && mCloudPusherServiceConfig != null && !mCloudPusherServiceConfig.contains(messageConfigItem.getServiceId())) {
                iterator.remove();
            }

            String payloadFormat = messageConfigItem.getPayloadFormat();
            if (payloadFormat != null && payloadFormat.length() > 0) {
                String schema = messageConfigItem.getPayloadSchema();
                String responseSchema = messageConfigItem.getResponseSchema();
                if (schema != null && schema.length() > 0) {
                    // check if file for schema exists
                    if (payloadFormat.equalsIgnoreCase(PayloadFormatType.EXI.toString())) {
                        File file = new File(Environment.getConfigDirectory() + File.separator + "schemas" + File.separator + "exi", schema + ".cxs");
                        if (!file.exists()) {
                            throw new IOException("File " + file.getAbsolutePath() + " does not exist!");
                        }
                    } else if (payloadFormat.equalsIgnoreCase(PayloadFormatType.ProtoBuf3.toString())) {
                        if (!ProtobufHelperV21M0B0.getAllProtoMap().containsKey(schema)) {
                            throw new IOException("Protobuf3 entry for " + schema + " does not exist!");
                        }
                    }
                }

                if (responseSchema != null && responseSchema.length() > 0) {
                    // check if file for schema exists
                    if (payloadFormat.equalsIgnoreCase(PayloadFormatType.EXI.toString())) {
                        File file = new File(Environment.getConfigDirectory() + File.separator + "schemas" + File.separator + "exi", responseSchema + ".cxs");
                        if (!file.exists()) {
                            throw new IOException("File " + file.getAbsolutePath() + " does not exist!");
                        }
                    } else if (payloadFormat.equalsIgnoreCase(PayloadFormatType.ProtoBuf3.toString())) {
                        if (!ProtobufHelperV21M0B0.getAllProtoMap().containsKey(responseSchema)) {
                            throw new IOException("Protobuf3 entry for " + responseSchema + " does not exist!");
                        }
                    }
                }
            }
        }
    }

    private AbstractOperationEntryType getOperationEntryFromNonOCUInstalledBase(String serviceId, String operationId, String diagnosisAddress) {

        // Finds the job or operation entry of a service in a non-device installed base, matched by
        // installed base id or ECU diagnostic address; jobs are searched before operations.
        if (mCombinedInstalledBase != null && serviceId != null && operationId != null && diagnosisAddress != null) {

            for (InstalledBaseType installedBase : mCombinedInstalledBase.getInstalledBase()) {

                if (installedBase.getId() != null && !installedBase.getId().equals(mDeviceDiagAddress) && installedBase.getId().equals(diagnosisAddress)
                    ||
                    installedBase.getEcuCapability() != null && installedBase.getEcuCapability().getDiagnosticAddress() != null && !installedBase.getEcuCapability().getDiagnosticAddress().equals(mDeviceDiagAddress)
                        && installedBase.getEcuCapability().getDiagnosticAddress().equals(diagnosisAddress)) {

                    if (installedBase.getServiceEntry() != null) {

                        for (ServiceEntryType service : installedBase.getServiceEntry()) {

                            if (serviceId.equals(service.getId())) {
                                if (service.getJobEntry() != null) {
                                    for (JobEntryType jobEntry : service.getJobEntry()) {
                                        if (operationId.equals(jobEntry.getId())) {
                                            return jobEntry;
                                        }
                                    }
                                }

                                if (service.getOperationEntry() != null) {
                                    for (OperationEntryType operationEntry : service.getOperationEntry()) {
                                        if (operationId.equals(operationEntry.getId())) {
                                            return operationEntry;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    private Set<String> convertPrivacyGroupEnumSetToSet(EnumSet<PrivacyGroupEnum> privacyGroups) {
        // Stores enum names, the form read back by convertSetToPrivacyGroupEnumSet.
        Set<String> ret = new HashSet<>();
        for (PrivacyGroupEnum privacyGroup : privacyGroups) {
            ret.add(privacyGroup.name());
        }
        return ret;
    }

    private EnumSet<PrivacyGroupEnum> convertSetToPrivacyGroupEnumSet(Set<String> privacyGroupsSet) {
        // Unknown or null names are logged and skipped.
        EnumSet<PrivacyGroupEnum> ret = EnumSet.noneOf(PrivacyGroupEnum.class);
        for (String privacyGroupEnumName : privacyGroupsSet) {
            try {
                PrivacyGroupEnum privacyGroupEnum = PrivacyGroupEnum.valueOf(privacyGroupEnumName);
                ret.add(privacyGroupEnum);
            } catch (IllegalArgumentException | NullPointerException e) {
                Log.d("ConfigurationManagerService", new StringBuilder().append("PrivacyGroup ").append(privacyGroupEnumName).append(" from shared preferences could not be mapped to PrivacyGroupEnum!").toString());
            }
        }
        return ret;
    }

    private void savePrivacyGroupsToSharedPreferences() {
        // Saves the group names for the current MBB user plus two summary modes: the first fully
        // enabled among tracking, location and user groups (else full privacy), and likewise full,
        // consent, interest (else no collection).
        if (mPreferences != null) {
            Set<String> enabledPrivacyGroupsSet = convertPrivacyGroupEnumSetToSet(mEnabledPrivacyGroups);
            PrivacyMode privacyMode = PrivacyMode.Full_Privacy_Shape2;
            DataCollectorPrivacyMode dcPrivacyMode = DataCollectorPrivacyMode.No_Data_Collection;
            if (mEnabledPrivacyGroups.containsAll(PrivacyGroupEnum.PRIVACY_GROUPS_TRACKING_DATA)) {
                privacyMode = PrivacyMode.Tracking_Data_Active;
            } else if (mEnabledPrivacyGroups.containsAll(PrivacyGroupEnum.PRIVACY_GROUPS_LOCATION_DATA)) {
                privacyMode = PrivacyMode.Location_Data_Active;
            } else if (mEnabledPrivacyGroups.containsAll(PrivacyGroupEnum.PRIVACY_GROUPS_USER_DATA)) {
                privacyMode = PrivacyMode.User_Data_Active;
            } else {
                privacyMode = PrivacyMode.Full_Privacy_Shape2;
            }
            if (mEnabledPrivacyGroups.containsAll(PrivacyGroupEnum.PRIVACY_GROUPS_DC_FULL)) {
                dcPrivacyMode = DataCollectorPrivacyMode.Data_Collection_Full_Activated;
            }
            else if (mEnabledPrivacyGroups.containsAll(PrivacyGroupEnum.PRIVACY_GROUPS_DC_CONSENT)) {
                dcPrivacyMode = DataCollectorPrivacyMode.Only_Data_Collection_Consent;
            }
            else if (mEnabledPrivacyGroups.containsAll(PrivacyGroupEnum.PRIVACY_GROUPS_DC_INTEREST_CONSIDERATION)) {
                dcPrivacyMode = DataCollectorPrivacyMode.Only_Interest_Consideration;
            }else {
                dcPrivacyMode = DataCollectorPrivacyMode.No_Data_Collection;
            }

            SharedPreferences.Editor prefEdit = mPreferences.edit();
            prefEdit.putStringSet(new StringBuilder().append("PrivacyGroup").append(mCurrentUserMbbId).toString(), enabledPrivacyGroupsSet);
            prefEdit.putInt("customized_services_settings_privacymode", privacyMode.id());
            prefEdit.putInt("customized_datacollector_settings_privacymode", dcPrivacyMode.id());

            prefEdit.commit();
        }
    }

    /**
     * Adds DORMANT_DATA to the caller's set, which then becomes the live set; saves it, tells VAL,
     * then goes through the debounced recomputation.
     */
    private boolean setEnabledPrivacyGroups(EnumSet<PrivacyGroupEnum> privacyGroupSettings, String logTag) {

        // DORMANT_DATA privacy group is mandatory
        privacyGroupSettings.add(PrivacyGroupEnum.DORMANT_DATA);

        boolean privacyGroupsChanged = (mEnabledPrivacyGroups == null || !mEnabledPrivacyGroups.equals(privacyGroupSettings));
        mEnabledPrivacyGroups = privacyGroupSettings;
        savePrivacyGroupsToSharedPreferences();
        sendPrivacyGroupSettingsSetup();
        if (Log.isDebug()) {
            Log.d(Logger.PRIVACY_STATUS_LOG, mCurrentUserVehicleId + " " + logTag + " enabled groups: " + mEnabledPrivacyGroups);
        }
        handlePrivacySettings(privacyGroupsChanged);
        return true;
    }

    private boolean setServiceState(String serviceId, String diagAddr, boolean state) {
        // Records the user's local choice; returns false only when the address has no list, and a
        // real change is saved for the current user and triggers the debounced recomputation.
        boolean hasChanges = false;
        if (mActiveCompleteServiceListMap.get(diagAddr) == null)
            return false;

        OnlineServiceModel actualOnlineService = mActiveCompleteServiceListMap.get(diagAddr).getOnlineService(serviceId);
        if (actualOnlineService != null) {
            // Keyed by service id only, so a choice applies to that id in every address.
            Boolean actualServiceEnabledByUser = mLocalSettingEnabledByUser.get(actualOnlineService.getServiceId());
            if (actualServiceEnabledByUser == null)
                actualServiceEnabledByUser = true;

            if (actualServiceEnabledByUser.booleanValue() != state) {
                mLocalSettingEnabledByUser.put(actualOnlineService.getServiceId(), !actualServiceEnabledByUser);
                mPreferences.edit().putString(new StringBuilder().append("LocalSettingsEnabledByUser").append("-").append(mCurrentUserVehicleId).toString(), JSON.toString(mLocalSettingEnabledByUser)).commit();
                hasChanges = true;
            }
        }

        if (hasChanges) {
            handlePrivacySettings(false);
        }

        return true;
    }

    private void handlePrivacySettings(boolean privacyGroupsChanged) {
        // Example: calls at 0 ms (false) and 500 ms (true): the first runs at once, and one rerun
        // follows at 2000 ms with true.
        if (mHandlePrivacySettingsRunnable == null) {
            mHandlePrivacySettingsRunnable = new PrivacySettingsRunnable();
            mHandler.postDelayed(mHandlePrivacySettingsRunnable, 2000);
            Log.d("ConfigurationManagerService", "handlePrivacySettings()");
            // A changed service state pushes everything; otherwise only a group change is reported
            // to the backend.
            if (calculateServiceStates()) {
                handleServiceListDataChanged();
            } else if (privacyGroupsChanged) {
                sendServiceStateToBackend();
            }
        } else {
            Log.d("ConfigurationManagerService", "handlePrivacySettings() -> backoff");
            mHandlePrivacySettingsRunnable.mRunAfterBackoff = true;
            mHandlePrivacySettingsRunnable.mGroupsChanged = mHandlePrivacySettingsRunnable.mGroupsChanged || privacyGroupsChanged;
        }
    }

    private void handleServiceListDataChanged() {
        // Propagates changed states to the cloud pusher, MQTT, subscribers, VAL, viwi server and
        // backend.
        applyServiceListHttpConfiguration(mActiveCompleteServiceListMap.get(mDeviceDiagAddress));
        applyServiceListMqttConfiguration();
        updateSubscriptions();
        calculateValServiceListDiffAndSend(mActiveCompleteServiceListMap.get(mDeviceDiagAddress));
        getViwiServerService().notifyServiceListChanged();
        sendServiceStateToBackend();
    }

    private void checkAndNotifyPrivacyData() {
        // Acts only when the mode changes: switching to 2 drops the ETag and posts a full list
        // request, and every change goes to VAL.
        short newValModemMode = getValModemPrivacyMode();

        if (mCurrentValModemMode != newValModemMode) {
            if (newValModemMode == 2) {
                if (mPreferences != null) {
                    mPreferences.edit().remove("eTag").commit();
                }
                mHandler.post(() -> {
                    getServiceListFromBackend();
                });
            }
            if (Log.isDebug()) {
                Log.d("ConfigurationManagerService", new StringBuilder().append("Change modem privacy mode from: ").append(mCurrentValModemMode).append(" to: ").append(newValModemMode).toString());
            }
            mCurrentValModemMode = newValModemMode;
            sendModemPrivacyModeToVAL();
        }
    }

    private void sendModemPrivacyModeToVAL() {
        // Example: 2 to 1 at 0 s, then 1 to 0 at 5 s gives one report of 0 at 15 s, since the
        // posted runnable reads the mode when it runs.
        if (mCurrentValModemMode == 2) {
            if (mSendModemPrivacyModeRunnable != null) {
                mHandler.removeCallbacks(mSendModemPrivacyModeRunnable);
                mSendModemPrivacyModeRunnable = null;
            }
            mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.ConfigurationManager.PRIVACY_MODE_REQUEST, new UInt8(mCurrentValModemMode));
        } else {
            if (mSendModemPrivacyModeRunnable == null) {
                Log.d("ConfigurationManagerService", "sendModemPrivacyModeToVAL -  delayed sending of modem privacy mode");
                mSendModemPrivacyModeRunnable = () -> {
                    mSendModemPrivacyModeRunnable = null;
                    mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.ConfigurationManager.PRIVACY_MODE_REQUEST, new UInt8(mCurrentValModemMode));
                };
                mHandler.postDelayed(mSendModemPrivacyModeRunnable, 15000);
            } else {
                Log.d("ConfigurationManagerService", "sendModemPrivacyModeToVAL - runnable already posted");
            }
        }
    }

    private short getValModemPrivacyMode() {
        // Example: one enabled non-dormant service gives 2; one disabled plus one enabled
        // DORMANT_DATA service gives 1; all disabled and none dormant gives 0.
        short retPrivacyMode = 2;
        if (mPreDeliveryInspection != null && mPreDeliveryInspection.isRunning()) {
            Log.d("ConfigurationManagerService", "getValModemPrivacyMode() returning ONLINE_MODE - pre-delivery running");
            return retPrivacyMode;
        }
        if (mActiveCompleteServiceListMap.isEmpty()) {
            Log.d("ConfigurationManagerService", "getValModemPrivacyMode() returning ONLINE_MODE - empty service list");
            return retPrivacyMode;
        }

        boolean offlineMode = true;
        boolean enabledMarkedAsDormant = true;

        boolean diagAdaptionFlightMode = (mPreferences != null) ? mPreferences.getBoolean("FlightMode", false) : false;
        boolean diagRoutineNetworkRegistration = (mPreferences != null) ? mPreferences.getInt("Ecall_network_registration", 0) == 1 : false;

        for (String diagAddress : mActiveCompleteServiceListMap.keySet()) {
            OnlineServiceListModel onlineServiceList = mActiveCompleteServiceListMap.get(diagAddress);
            for (OnlineServiceModel service : onlineServiceList.getAll()) {
                boolean serviceEnabled = service.isEnabled();
                boolean markedAsDormantService = (service.getPrivacyGroups() != null) && service.getPrivacyGroups().contains(PrivacyGroupEnum.DORMANT_DATA);
                offlineMode = offlineMode && !serviceEnabled && !markedAsDormantService;
                enabledMarkedAsDormant = enabledMarkedAsDormant && (!serviceEnabled || markedAsDormantService);
            }
        }
        if (diagRoutineNetworkRegistration) { // Higher prio than dormant/offline mode
            retPrivacyMode = 2;
        } else if (offlineMode) {
            retPrivacyMode = 0; // offline
        } else if (enabledMarkedAsDormant || diagAdaptionFlightMode) {
            retPrivacyMode = 1; // dormant
        } else {
            retPrivacyMode = 2;
        }
        Log.d("ConfigurationManagerService", "getValModemPrivacyMode() retPrivacyMode: " + retPrivacyMode + ", flightMode: " + diagAdaptionFlightMode + ", routine: " + diagRoutineNetworkRegistration + ", dormantMode: " + (retPrivacyMode == 1));

        return retPrivacyMode;
    }

    private boolean calculateServiceStates() {
        // Non-slaves conflict unless one of their groups other than DORMANT_DATA is enabled, and
        // blocking services are forced enabled; slaves are enabled only if some master in any
        // address is locally enabled. Returns whether any local reason changed.
        boolean changed = false;
        Map<String, StringBuilder> serviceStatusLog = new HashMap<>();
        Map<String, Set<OnlineServiceModel>> slaveMap = new HashMap<>();
        Set<String> mastersLocallyEnabled = new HashSet<>();
        for (Map.Entry<String, OnlineServiceListModel> entry : mActiveCompleteServiceListMap.entrySet()) {
            StringBuilder diagPrivacyLog = new StringBuilder();
            serviceStatusLog.put(entry.getKey(), diagPrivacyLog);
            diagPrivacyLog.append("\nDA: ").append(entry.getKey());
            OnlineServiceListModel onlineServiceList = entry.getValue();
            Set<OnlineServiceModel> slaves = new HashSet<>();
            slaveMap.put(entry.getKey(), slaves);
            for (OnlineServiceModel service : onlineServiceList.getAll()) {
                if (!service.isSlaveId()) {
                    boolean enabledByUser = getLocalSettingEnabledByUser(service.getServiceId());
                    // Example: groups {A} conflict unless A is enabled; {} and {DORMANT_DATA}
                    // never conflict.
                    boolean privacyConflict = !service.getPrivacyGroups().isEmpty() && (service.getPrivacyGroups().size() != 1 || !service.getPrivacyGroups().contains(PrivacyGroupEnum.DORMANT_DATA));
                    for (PrivacyGroupEnum privacyGroup : service.getPrivacyGroups()) {
                        if (mEnabledPrivacyGroups.contains(privacyGroup) && privacyGroup != PrivacyGroupEnum.DORMANT_DATA) {
                            privacyConflict = false;
                            break;
                        }
                    }
                    if (service.getBlocksDisabling()) {
                        changed = setServiceEnabledState(service, false, true) || changed;
                    } else {
                        changed = setServiceEnabledState(service, privacyConflict, enabledByUser) || changed;
                    }
                    // Locally enabled means neither local reason is present; backend reasons do
                    // not matter.
                    if (!(service.getDisableReasons().contains(DisableReasonEnum.LOCAL_VEHICLE_DISABLED) || service.getDisableReasons().contains(DisableReasonEnum.PRIVACY_CONFLICT))) {
                        mastersLocallyEnabled.add(service.getServiceId());
                    }
                    if (Log.isDebug()) {
                        diagPrivacyLog.append("\n   ").append(service.getServiceId()).append(":   ").append(service.isEnabled()).append("   PC: ").append(privacyConflict).append(", LSD: ").append(!enabledByUser).append(", BD: ").append(service.getBlocksDisabling());
                        if (!service.isMasterId()) {
                            diagPrivacyLog.append(", IND");
                        }
                        if (service.getPrivacyGroups().contains(PrivacyGroupEnum.DORMANT_DATA)) {
                            diagPrivacyLog.append(", DS");
                        }
                    }
                } else {
                    slaves.add(service);
                }
            }
        }
        // Runs after all masters across addresses are known.
        for (Map.Entry<String, Set<OnlineServiceModel>> entry : slaveMap.entrySet()) {
            StringBuilder diagPrivacyLog = serviceStatusLog.get(entry.getKey());
            diagPrivacyLog.append("\n   Slaves:");
            for (OnlineServiceModel service : entry.getValue()) {
                boolean privacyConflict = true;
                for (String masterId : service.getMasters()) {
                    if (mastersLocallyEnabled.contains(masterId)) {
                        privacyConflict = false;
                        break;
                    }
                }
                changed = setServiceEnabledState(service, privacyConflict, true) || changed;
                if (Log.isDebug()) {
                    diagPrivacyLog.append("\n   ").append(service.getServiceId()).append(":   ").append(service.isEnabled()).append("   PC: ").append(privacyConflict).append(", master: ").append(String.join(",", service.getMasters()));
                }
            }
        }
        if (Log.isDebug()) {
            StringBuilder privacySettingLog = new StringBuilder().append("SERVICE STATUS: ").append(mCurrentUserVehicleId).append(" / ").append(mCurrentUserMbbId).append("\n").append(mEnabledPrivacyGroups);
            for (StringBuilder diagStatusLog : serviceStatusLog.values()) {
                privacySettingLog.append(diagStatusLog);
            }
            privacySettingLog.append("\nENDOFMSG");// for better filtering in log
            Log.d("ConfigurationManagerService", privacySettingLog.toString());
        }
        // A changed service set can change the modem privacy mode.
        checkAndNotifyPrivacyData();
        return changed;
    }

    /**
     * @return true if this resulted in an actual change of the enabled state
     */
    private boolean setServiceEnabledState(OnlineServiceModel service, boolean privacyConflict, boolean enabledByUser) {
        // Sets or clears only the two local reasons; a service forced by the pre-delivery
        // inspection counts as conflict-free and user enabled.
        boolean changed = false;
        if (mPreDeliveryInspection != null && mPreDeliveryInspection.activateService(service.getServiceId())) {
            privacyConflict = false;
            enabledByUser = true;
        }
        if (privacyConflict && !service.getDisableReasons().contains(DisableReasonEnum.PRIVACY_CONFLICT)) {
            service.getDisableReasons().add(DisableReasonEnum.PRIVACY_CONFLICT);
            changed = true;
        } else if (!privacyConflict && service.getDisableReasons().contains(DisableReasonEnum.PRIVACY_CONFLICT)) {
            service.getDisableReasons().remove(DisableReasonEnum.PRIVACY_CONFLICT);
            changed = true;
        }
        if (enabledByUser && service.getDisableReasons().contains(DisableReasonEnum.LOCAL_VEHICLE_DISABLED)) {
            service.getDisableReasons().remove(DisableReasonEnum.LOCAL_VEHICLE_DISABLED);
            changed = true;
        } else if (!enabledByUser && !service.getDisableReasons().contains(DisableReasonEnum.LOCAL_VEHICLE_DISABLED)) {
            service.getDisableReasons().add(DisableReasonEnum.LOCAL_VEHICLE_DISABLED);
            changed = true;
        }
        return changed;
    }

    private boolean getLocalSettingEnabledByUser(String serviceId) {
        // Missing entries count as enabled.
        Boolean retVal = mLocalSettingEnabledByUser.get(serviceId);
        return (retVal != null) ? retVal : true;
    }

    private EnumSet<PrivacyGroupEnum> getEnabledPrivacyGroups() {
        return mEnabledPrivacyGroups;
    }

    // Maps the bit mask of privacy groups onto the enabled privacy groups
    private void handlePrivacyGroupSettingsSet(UInt16 privacyGroupSettings) {
        // Example: mask 0b0101 with groups valued 1, 2 and 4 enables the groups valued 1 and 4; a
        // multi-bit value needs all its bits.
        if (privacyGroupSettings != null) {
            EnumSet<PrivacyGroupEnum> newPrivacyGroupSettings = EnumSet.noneOf(PrivacyGroupEnum.class);
            for (PrivacyGroupEnum privacyGroupEnum : PrivacyGroupEnum.values()) {
                if ((privacyGroupSettings.getValue() & privacyGroupEnum.getValValue()) == privacyGroupEnum.getValValue()) {
                    newPrivacyGroupSettings.add(privacyGroupEnum);
                }
            }
            setEnabledPrivacyGroups(newPrivacyGroupSettings, "VAL");
        }
    }

    private void sendPrivacyGroupSettingsSetup() {
        // ORs the VAL values of the enabled groups, the inverse of handlePrivacyGroupSettingsSet.
        int currentValue = 0;
        for (PrivacyGroupEnum privacyGroupEnum : mEnabledPrivacyGroups) {
            currentValue |= privacyGroupEnum.getValValue();
        }
        mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.ConfigurationManager.PRIVACY_GROUP_SETUP, new UInt16(currentValue));
    }

    /**
     * @param services the services whose license warnings are confirmed; null or empty for all services of the device
     */
    private void handleConfirmLicenseExpiryWarningVAL(String[] services) {
        // Confirms every warned license of the listed services, or of all device services, each
        // with its own request.
        List<String> serviceIds = new ArrayList<>();
        if (services != null && services.length > 0) {
            for (String service : services) {
                serviceIds.add(service);
            }
        } else {
            if (mActiveCompleteServiceListMap.get(mDeviceDiagAddress) != null) {
                for (OnlineServiceModel service : mActiveCompleteServiceListMap.get(mDeviceDiagAddress).getAll()) {
                    serviceIds.add(service.getServiceId());
                }
            }
        }

        for (String serviceId : serviceIds) {
            List<domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.License> licenses = getLicenses(serviceId);
            if (licenses != null && !licenses.isEmpty()) {
                for (domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.License license : licenses) {
                    if (license.getWarn()) {
                        confirmLicenseExpiryWarning(serviceId, license.getId(), license, true);
                    }
                }
            }
        }
    }

    /**
     * @param serviceId The ID of the online service whose license is concerned
     * @param licenseId The ID of the license that expires
     */
    public void handleConfirmLicenseExpiryWarningVIWI(String serviceId, String licenseId) {
        // Confirms one license; an unknown service or license only logs a warning.
        domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.License license = getLicense(serviceId, licenseId);
        if (license != null) {
            confirmLicenseExpiryWarning(serviceId, licenseId, license, false);
        } else {
            Log.w("ConfigurationManagerService", "Could not confirm license expiry warning for license " + licenseId + " of service " + serviceId + ": License could not be found.");
        }
    }

    private void confirmLicenseExpiryWarning(String serviceId, String licenseId, domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.License license, boolean fromVal) {
        // Activated or Offered licenses send a warn request, others an expired request.
        if (license != null) {
            SynchronousRequest request = (license.getState() == State.Activated || license.getState() == State.Offered) ? new LicenseWarnRequest() : new LicenseExpiredRequest();

            Bundle metadata = new Bundle();
            metadata.putString("licenseNo", licenseId);
            metadata.putString("serviceId", serviceId);
            metadata.putString("licenseState", (license.getState() == State.Activated || license.getState() == State.Offered) ? "Warn" : "Expired");
            // SSSSSS pads milliseconds to six digits, e.g. 123 ms gives 000123.
            SimpleDateFormat utcTimestampFormat = new SimpleDateFormat("yyyyMMddHHmmssSSSSSS");
            utcTimestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            metadata.putString("confirmationTimestamp", utcTimestampFormat.format(Calendar.getInstance().getTime()));

            ConfirmLicenseExpiryObserver observer = new ConfirmLicenseExpiryObserver(request, metadata, fromVal);
            // Added before publishing, so a fast answer finds it in the list.
            synchronized (mLicenseExpiryConfirmationLock) {
                mLicenseExpiryObserverList.add(observer);
            }
            sendConfirmLicenseExpiryRequest(request, metadata, new MessageObservable(observer));
        }
    }

    private void sendConfirmLicenseExpiryRequest(SynchronousRequest request, Bundle metadata, MessageObservable observableResponse) {
        mMessenger.publish(Channel.CLOUD_CHANNEL, SystemPubSubId.ConfigurationManager.CONFIRM_LICENSE_EXPIRY, request, metadata, observableResponse);
    }

    public domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.License getLicense(String serviceId, String licenseId) {
        List<domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.License> licenses = getLicenses(serviceId);
        if (licenses != null && !licenses.isEmpty()) {
            for (domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.License license : licenses) {
                if (license.getId() != null && license.getId().equals(licenseId)) {
                    return license;
                }
            }
        }
        return null;
    }

    public List<domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.License> getLicenses(String serviceId) {
        // Licenses of the first device service with that id that has any; an empty list otherwise.
        List<domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.License> retVal = new ArrayList<domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.License>();
        if (mActiveCompleteServiceListMap.get(mDeviceDiagAddress) != null) {
            for (OnlineServiceModel service : mActiveCompleteServiceListMap.get(mDeviceDiagAddress).getAll()) {
                if (service.getServiceId() != null && service.getServiceId().equals(serviceId)) {
                    if (service.getLicense() != null && !service.getLicense().isEmpty()) {
                        for (domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.License license : service.getLicense()) {
                            retVal.add(license);
                        }
                        break;
                    }
                }
            }
        }
        return retVal;
    }

    public String getPubSubIdForOperationId(String diagnosisAddress, String serviceId, String operationId) {
        // Example: address "addr", service "s", operation "o" give "#generatedId#addrso"; parts
        // are joined without separators.
        return "#generatedId#" + diagnosisAddress + serviceId + operationId;
    }

    private void applyDiagPrivacySettings(PrivacyChangeEventEnum privacyChangeEvent) {
        // Anonymous users get fleet groups on clamp S off with enforced fleet privacy management,
        // otherwise diagnostic defaults or last settings; registered users get saved groups at
        // init, both saved parts on user change, nothing on clamp S off.
        EnumSet<PrivacyGroupEnum> newPrivacyGroups = EnumSet.noneOf(PrivacyGroupEnum.class);
        boolean changePrivacyGroups = false;
        StringBuilder log = new StringBuilder();
        // Diagnostic defaults are compared with their saved copies only at init; the copies are
        // refreshed below.
        boolean diagSettingsChanged = (privacyChangeEvent == PrivacyChangeEventEnum.ON_INIT_EVENT) ? checkPrivacyDiagSettingsChanged() : false;

        if (mCurrentUserMbbId != null && mAnonymousUser != null && mCurrentUserMbbId.equals(mAnonymousUser.getMBBId())) {
            if (SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.PRIVACY_FPM_ENFORCED) && privacyChangeEvent == PrivacyChangeEventEnum.ON_KL_S_DEACTIVATION_EVENT
                    && isServiceEnabled(OnlineServiceId.FLEET_PRIVACY_MANAGEMENT.toString())) {
                //Vehicle-Context: FPM
                Set<String> savedPrivacyGroupsSet = mPreferences.getStringSet("PrivacyGroup" + mCurrentUserMbbId, null);
                //PrivacyGroup Settings from last Fleet User
                if (savedPrivacyGroupsSet != null) {
                    for (String privacyGroupEnumName : savedPrivacyGroupsSet) {
                        try {
                            PrivacyGroupEnum privacyGroupEnum = PrivacyGroupEnum.valueOf(privacyGroupEnumName);
                            newPrivacyGroups.add(privacyGroupEnum);
                        } catch (IllegalArgumentException | NullPointerException e) {
                            Log.d("ConfigurationManagerService", new StringBuilder().append("PrivacyGroup ").append(privacyGroupEnumName).append(" from shared preferences could not be mapped to PrivacyGroupEnum!").toString());
                        }
                    }
                }
                log.append("\n").append("Vehicle-Context: Fleet");
            } else {
                //Vehicle-Context: Private Anonymous
                EnumSet<PrivacyGroupEnum> privacySettingsForServices = getPrivacySettingsForServicesForAnonymousUser(privacyChangeEvent, diagSettingsChanged, log);
                EnumSet<PrivacyGroupEnum> privacySettingsForDataCollector = getDiagPrivacySettingsForDataCollectorForAnonymousUser(privacyChangeEvent, diagSettingsChanged, log);
                if (privacySettingsForServices != null) {
                    newPrivacyGroups.addAll(privacySettingsForServices);
                }
                if (privacySettingsForDataCollector != null) {
                    newPrivacyGroups.addAll(privacySettingsForDataCollector);
                }
            }
            // For the anonymous user groups apply only when they differ; registered users apply at
            // init and user change.
            changePrivacyGroups = !newPrivacyGroups.equals(mEnabledPrivacyGroups);
            log.append("\n").append("Vehicle-Context: Private");
        } else if (mCurrentUserMbbId != null) {
            //User is the user context private Registered
            switch (privacyChangeEvent) {
                case ON_USER_CHANGE_EVENT:
                    //Append the settings of data Collector and online services
                    newPrivacyGroups.addAll(getLastPrivacySettings(false, false, log));
                    newPrivacyGroups.addAll(getLastPrivacySettings(true, false, log));
                    changePrivacyGroups = true;
                    break;
                case ON_KL_S_DEACTIVATION_EVENT:
                    changePrivacyGroups = false;
                    break;
                case ON_INIT_EVENT:
                    Set<String> lastPrivacyGroupsSet = mPreferences.getStringSet("PrivacyGroup" + mCurrentUserMbbId, null);
                    if (lastPrivacyGroupsSet != null) {
                        newPrivacyGroups.addAll(convertSetToPrivacyGroupEnumSet(lastPrivacyGroupsSet));
                    } else {
                        newPrivacyGroups.addAll(PrivacyGroupEnum.PRIVACY_GROUPS_TRACKING_DATA);
                    }
                    changePrivacyGroups = true;
                    break;
            }
        }
        if (diagSettingsChanged) {
            saveLastPrivacyDiagSettings();
        }

        if (Log.isDebug()) {
            Log.d("ConfigurationManagerService", "applyPrivacySettings() userId: " + mCurrentUserMbbId + ", privacyChangeEvent: " + privacyChangeEvent + "\n" + log);
        }

        // setEnabledPrivacyGroups already schedules a debounced recomputation; this call
        // recomputes immediately as well.
        if (changePrivacyGroups) {
            setEnabledPrivacyGroups(newPrivacyGroups, "DIAG: reason " + privacyChangeEvent);
            calculateServiceStates();
        }
    }

    private EnumSet<PrivacyGroupEnum> getPrivacySettingsForServicesForAnonymousUser(PrivacyChangeEventEnum privacyChangeEvent, boolean diagSettingsChanged, StringBuilder log) {
        // Defaults apply when the unknown-user mode is missing, Apply_Default_Settings, or
        // defaults changed; local settings are then wiped on clamp S off or user change.
        EnumSet<PrivacyGroupEnum> retPrivacyGroups = EnumSet.noneOf(PrivacyGroupEnum.class);
        int unknownUsersInt = mPreferences.getInt("services_settings_privacymode_unknownuser", -1);
        UnknownUsersPrivacyMode unknownUsersPrivacyMode = UnknownUsersPrivacyMode.getValueOf(unknownUsersInt);
        if (Log.isDebug()) {
            log.append("services_settings_privacymode_unknownuser").append(":").append(unknownUsersPrivacyMode).append("\n");
        }
        if (unknownUsersPrivacyMode == null || unknownUsersPrivacyMode.equals(UnknownUsersPrivacyMode.Apply_Default_Settings) || diagSettingsChanged) {
            retPrivacyGroups.addAll(getDiagDefaultPrivacyGroupsForServices(log));
            // empty local settings when anonymous user changed due to KLS DE-ACTIVATION or logout
            if (privacyChangeEvent == PrivacyChangeEventEnum.ON_KL_S_DEACTIVATION_EVENT || privacyChangeEvent == PrivacyChangeEventEnum.ON_USER_CHANGE_EVENT) {
                mLocalSettingEnabledByUser.clear();
            }
        } else {
            switch (privacyChangeEvent) {
                case ON_INIT_EVENT:
                    Set<String> lastPrivacyGroupsSet = mPreferences.getStringSet("PrivacyGroup" + mCurrentUserMbbId, null);
                    if (lastPrivacyGroupsSet != null) {
                        retPrivacyGroups.addAll(convertSetToPrivacyGroupEnumSet(lastPrivacyGroupsSet));
                    } else {
                        retPrivacyGroups.addAll(getDiagDefaultPrivacyGroupsForServices(log));
                    }
                    break;
                case ON_KL_S_DEACTIVATION_EVENT:
                case ON_USER_CHANGE_EVENT:
                    //Load the privacy settings from last time
                    retPrivacyGroups.addAll(getLastPrivacySettings(false, true, log));
                    break;
            }
        }
        return retPrivacyGroups;
    }

    /**
     * Translates the current settings of the default services settings into
     * privacy groups.
     *
     * @param log
     * @return EnumSet<PrivacyGroupEnum> privacy groups used by default for services
     */
    private EnumSet<PrivacyGroupEnum> getDiagDefaultPrivacyGroupsForServices(StringBuilder log) {
        // A missing or unknown mode falls back to tracking groups; any other mode, such as full
        // privacy, gives no groups.
        EnumSet<PrivacyGroupEnum> retPrivacyGroups = EnumSet.noneOf(PrivacyGroupEnum.class);

        int privacyModeSettings = mPreferences.getInt("default_services_settings_privacymode",
                -1);
        PrivacyMode privacyMode = PrivacyMode.getValueOf(privacyModeSettings);
        if (Log.isDebug()) {
            log.append("default_services_settings_privacymode").append(":").append(privacyMode)
            .append("\n");
        }
        if (privacyMode == null) {
            privacyMode = PrivacyMode.Tracking_Data_Active;
            Log.d("ConfigurationManagerService", "Diagnosis value for privacyMode is null. Taking default settings = PrivacyMode.Tracking_Data_Active");
        }

        switch (privacyMode) {
        case Tracking_Data_Active:
        {
            retPrivacyGroups.addAll(PrivacyGroupEnum.PRIVACY_GROUPS_TRACKING_DATA);
            break;
        }
        case Location_Data_Active:
        {
            retPrivacyGroups.addAll(PrivacyGroupEnum.PRIVACY_GROUPS_LOCATION_DATA);
            break;
        }
        case User_Data_Active:
        {
            retPrivacyGroups.addAll(PrivacyGroupEnum.PRIVACY_GROUPS_USER_DATA);
            break;
        }
        default:
        {
            break;
        }
        }

        return retPrivacyGroups;
    }

    /**
     * Read the privacy settings which were saved the last time from shared
     * preferences. If nothing was found and the user is not anonymous, an
     * offline user gets the default services privacy groups and any other user
     * gets all privacy groups besides ANONYMOUS_CONSENT_DATA.
     *
     * @param dataCollector
     * @param anonymousUser
     * @param log
     * @return Gives the list of last used privacy groups from provisioning data
     *         or the default privacy groups, in case no saved privacy groups were
     *         found
     */
    private EnumSet<PrivacyGroupEnum> getLastPrivacySettings(boolean dataCollector, boolean anonymousUser,
            StringBuilder log) {

        // dataCollector true returns only the two anonymous data collector groups, false the rest.
        // Without saved groups, anonymous callers get nothing; others get defaults if offline,
        // else all groups except ANONYMOUS_CONSENT_DATA.
        EnumSet<PrivacyGroupEnum> retPrivacyGroups = EnumSet.noneOf(PrivacyGroupEnum.class);

        Set<String> savedPrivacyGroupsSet = mPreferences.getStringSet(
                "PrivacyGroup" + mCurrentUserMbbId, null);

        if (savedPrivacyGroupsSet != null) {
            // privacyGroups found: now check which should be added, depending on the boolean parameters
            for (String privacyGroupEnumName : savedPrivacyGroupsSet) {
                PrivacyGroupEnum privacyGroupEnum;
                try {
                    privacyGroupEnum = PrivacyGroupEnum.valueOf(privacyGroupEnumName);
                    boolean dcCondition = privacyGroupEnum == PrivacyGroupEnum.ANONYMOUS_CONSENT_DATA
                            || privacyGroupEnum == PrivacyGroupEnum.ANONYMOUS_INTEREST_DATA;
                            // Either data collector groups are wanted and this is an anonymous data collector
                            // privacy group, or they are not wanted and this is not one
                            if ((dataCollector && dcCondition) || (!dataCollector && !dcCondition)) {
                                retPrivacyGroups.add(privacyGroupEnum);
                            }
                } catch (IllegalArgumentException | NullPointerException e) {
                    Log.d("ConfigurationManagerService",
                            "PrivacyGroup " + privacyGroupEnumName
                            + " from shared preferences could not be "
                            + "mapped to PrivacyGroupEnum!");
                }
            }
        } else {
            if (!anonymousUser) {
                // default behaviour when no settings are found in shared preferences

                UserData userData = mUserListManager.getUser(mCurrentUserVehicleId);

                // offline users get the default privacy groups, all other users get all
                // privacy groups besides 'ANONYMOUS_CONSENT_DATA'
                if (null != userData && userData.isOfflineUser()) {
                    retPrivacyGroups = this.getDiagDefaultPrivacyGroupsForServices(log);
                } else {
                    retPrivacyGroups = EnumSet.allOf(PrivacyGroupEnum.class);
                    retPrivacyGroups.remove(PrivacyGroupEnum.ANONYMOUS_CONSENT_DATA);
                }

                Log.d("ConfigurationManagerService", "Initializing Privacy Settings for user " + mCurrentUserMbbId + " to Tracking");
            }
        }

        if (Log.isDebug()) {
            log.append("savedPrivacyGroupsSet: ").append(savedPrivacyGroupsSet).append(", retPrivacyGroups: ")
            .append(retPrivacyGroups).append("\n");
        }

        return retPrivacyGroups;
    }

    /**
     * Translates the current settings of the data collector settings into
     * privacy groups for the anonymous user.
     *
     * @param privacyChangeEvent what event held, that the settings have to be checked
     * @param diagSettingsChanged is initialized with true for the scenario, where
     *                            the data collector settings have been changed
     * @param log
     * @return EnumSet<PrivacyGroupEnum> privacy groups of data collector settings
     */
    private EnumSet<PrivacyGroupEnum> getDiagPrivacySettingsForDataCollectorForAnonymousUser(
            PrivacyChangeEventEnum privacyChangeEvent, boolean diagSettingsChanged,
            StringBuilder log) {
        // Each data collector part follows the diagnostic default when its mode is
        // Apply_Default_Settings or defaults changed, and the last saved groups otherwise.
        EnumSet<PrivacyGroupEnum> retPrivacyGroups = EnumSet.noneOf(PrivacyGroupEnum.class);

        // settings of anonymous user
        int unknownUsersInterestedCampaigns = mPreferences.getInt(
                "settings_privacymode_unknownuser_interested_campaigns", 0);

        // A changed diagnostic default forces default handling for both parts.
        UnknownUsersPrivacyMode unknownUsersPrivacyModeDcInterest = diagSettingsChanged ? UnknownUsersPrivacyMode.Apply_Default_Settings
                : UnknownUsersPrivacyMode.getValueOf(unknownUsersInterestedCampaigns);

        int unknownUsersConsentedCampaigns = mPreferences.getInt(
                "settings_privacymode_unknownuser_consent_campaigns", 0);
        UnknownUsersPrivacyMode unknownUsersPrivacyModeDcConsent = diagSettingsChanged ? UnknownUsersPrivacyMode.Apply_Default_Settings
                : UnknownUsersPrivacyMode.getValueOf(unknownUsersConsentedCampaigns);
        // default data collector settings
        int defaultPrivacyIntDc = mPreferences.getInt("default_datacollector_settings_privacymode",
                0);
        DataCollectorPrivacyMode defaultPrivacySettingsDc = DataCollectorPrivacyMode.getValueOf(defaultPrivacyIntDc);

        if (Log.isDebug()) {
            log.append("settings_privacymode_unknownuser_interested_campaigns").append(":")
            .append(unknownUsersPrivacyModeDcInterest).append("\n");
            log.append("settings_privacymode_unknownuser_consent_campaigns").append(":")
            .append(unknownUsersPrivacyModeDcConsent).append("\n");
            log.append("default_datacollector_settings_privacymode").append(":")
            .append(defaultPrivacySettingsDc).append("\n");
        }
        if (defaultPrivacySettingsDc == null) {
            defaultPrivacySettingsDc = DataCollectorPrivacyMode.No_Data_Collection;
            Log.d("ConfigurationManagerService", "Diagnosis value for defaultPrivacySettingsDc is null. Taking default settings = DataCollectorPrivacyMode.No_Data_Collection");
        }

        // settings which have been used the last time
        EnumSet<PrivacyGroupEnum> customizedPrivacySettings = getLastPrivacySettings(true, true, log);

        EnumSet<PrivacyGroupEnum> privacyGroupsInterestConsideration = getDiagPrivacySettingsForInterestConsiderationForAnonymousUser(
                privacyChangeEvent,
                unknownUsersPrivacyModeDcInterest, defaultPrivacySettingsDc,
                customizedPrivacySettings,
                log);
        EnumSet<PrivacyGroupEnum> privacyGroupsConsentedCampaigns = getDiagPrivacySettingsForConsentedCampaignsForAnonymousUser(
                privacyChangeEvent,
                unknownUsersPrivacyModeDcConsent, defaultPrivacySettingsDc,
                customizedPrivacySettings,
                log);

        if (privacyGroupsInterestConsideration == null && privacyGroupsConsentedCampaigns == null) {
            return null;
        }
        if (privacyGroupsInterestConsideration != null) {
            retPrivacyGroups.addAll(privacyGroupsInterestConsideration);
        }
        if (privacyGroupsConsentedCampaigns != null) {
            retPrivacyGroups.addAll(privacyGroupsConsentedCampaigns);
        }

        return retPrivacyGroups;
    }

    /**
     * get the privacy settings for interest consideration based on the current settings
     *
     * @param privacyChangeEvent
     * @param unknownUsersPrivacyModeDcInterest
     * @param defaultPrivacySettingsDc
     * @param customizedPrivacySettings
     * @param log
     * @return privacy groups for interest consideration for an anonymous users
     *         based on the current settings
     */
    private EnumSet<PrivacyGroupEnum> getDiagPrivacySettingsForInterestConsiderationForAnonymousUser(
            PrivacyChangeEventEnum privacyChangeEvent, UnknownUsersPrivacyMode unknownUsersPrivacyModeDcInterest,
            DataCollectorPrivacyMode defaultPrivacySettingsDc, EnumSet<PrivacyGroupEnum> customizedPrivacySettings,
            StringBuilder log) {
        // Example: default mode with Only_Interest_Consideration or Data_Collection_Full_Activated
        // enables interest groups; otherwise they stay only if all were saved.
        EnumSet<PrivacyGroupEnum> retPrivacyGroups = EnumSet.noneOf(PrivacyGroupEnum.class);

        if (unknownUsersPrivacyModeDcInterest == UnknownUsersPrivacyMode.Apply_Default_Settings) {
            if (defaultPrivacySettingsDc == DataCollectorPrivacyMode.Only_Interest_Consideration
                    || defaultPrivacySettingsDc == DataCollectorPrivacyMode.Data_Collection_Full_Activated) {
                retPrivacyGroups.addAll(PrivacyGroupEnum.PRIVACY_GROUPS_DC_INTEREST_CONSIDERATION);
            }
        } else {
            switch (privacyChangeEvent) {
            case ON_INIT_EVENT:
            case ON_USER_CHANGE_EVENT:
            case ON_KL_S_DEACTIVATION_EVENT:
                if (customizedPrivacySettings.containsAll(PrivacyGroupEnum.PRIVACY_GROUPS_DC_INTEREST_CONSIDERATION)) {
                    retPrivacyGroups.addAll(PrivacyGroupEnum.PRIVACY_GROUPS_DC_INTEREST_CONSIDERATION);
                }
                break;

            default:
                break;
            }
        }

        return retPrivacyGroups;
    }

    /**
     * get the privacy settings for the consented campaigns based on the current settings
     *
     * @param privacyChangeEvent
     * @param unknownUsersPrivacyModeDcConsent
     * @param defaultPrivacySettingsDc
     * @param customizedPrivacySettings
     * @param log
     * @return privacy groups for the consented campaigns for an anonymous users
     *         based on the current settings
     */
    private EnumSet<PrivacyGroupEnum> getDiagPrivacySettingsForConsentedCampaignsForAnonymousUser(
            PrivacyChangeEventEnum privacyChangeEvent, UnknownUsersPrivacyMode unknownUsersPrivacyModeDcConsent,
            DataCollectorPrivacyMode defaultPrivacySettingsDc, EnumSet<PrivacyGroupEnum> customizedPrivacySettings,
            StringBuilder log) {
        // Example: default mode with Only_Data_Collection_Consent or
        // Data_Collection_Full_Activated enables consent groups; otherwise they stay only if all
        // were saved.
        EnumSet<PrivacyGroupEnum> retPrivacyGroups = EnumSet.noneOf(PrivacyGroupEnum.class);

        if (unknownUsersPrivacyModeDcConsent == UnknownUsersPrivacyMode.Apply_Default_Settings) {
            if (defaultPrivacySettingsDc == DataCollectorPrivacyMode.Only_Data_Collection_Consent
                    || defaultPrivacySettingsDc == DataCollectorPrivacyMode.Data_Collection_Full_Activated) {
                retPrivacyGroups.addAll(PrivacyGroupEnum.PRIVACY_GROUPS_DC_CONSENT);
            }
        } else {
            switch (privacyChangeEvent) {
            case ON_INIT_EVENT:
            case ON_USER_CHANGE_EVENT:
            case ON_KL_S_DEACTIVATION_EVENT:
                if (customizedPrivacySettings.containsAll(PrivacyGroupEnum.PRIVACY_GROUPS_DC_CONSENT)) {
                    retPrivacyGroups.addAll(PrivacyGroupEnum.PRIVACY_GROUPS_DC_CONSENT);
                }
                break;

            default:
                break;
            }
        }

        return retPrivacyGroups;
    }

    /**
     * Notify other components about the backend service connection state,
     * if it differs from the last notified one.
     *
     * @param state backend service connection state
     */
    private void notifyBackendServiceConnectionState(short state) {
        // Example: calls with 1, 1, 2 publish 1 and 2 only.
        if (mLastNotifiedBackendConnectionState != state) {
            mMsgBroker.publish(
                    SystemPubSubTopic.CoreServiceManagemenet.BACKENDSERVICE_CONNECTION_STATE, new UInt8(state));
            mLastNotifiedBackendConnectionState = state;
        }
    }

    /**
     *
     * Update version number type for tptruststore_v1 service.
     *
     * @param timeStamp
     * @return boolean
     */
    private boolean updateVersionNumberTypeValue(String timeStamp) {
        // Writes a changed timestamp into the truststore version number of the device's installed
        // base and recomputes its checksum; the saved timestamp updates once a device base with
        // version numbers is found.
        boolean state = false;
        String tsTimestampSP = null;
        if (null != mProvPreferences) {
            tsTimestampSP = mProvPreferences.getString("tsTimestamp", "1970-01-01T00:00:00Z");
            Log.d("ConfigurationManagerService", "Current Timestamp : " + timeStamp + "Saved Timestamp : " +
                    tsTimestampSP);
            // While no combined base exists nothing is saved or applied, so the same timestamp
            // counts as new later.
            if (mCombinedInstalledBase != null && !timeStamp.equals(tsTimestampSP)) {
                for (InstalledBaseType installedBase : mCombinedInstalledBase.getInstalledBase()) {
                    if (((installedBase.getId() != null) && installedBase.getId().equals(mDeviceDiagAddress)) ||
                            ((installedBase.getEcuCapability() != null) &&
                                    installedBase.getEcuCapability().getDiagnosticAddress() != null &&
                                    installedBase.getEcuCapability().getDiagnosticAddress().equals(mDeviceDiagAddress))) {
                        if (installedBase.hasVersionNumbers()) {
                            mProvPreferences.edit().putString("tsTimestamp", timeStamp).commit();
                            ValueType valueType = new ValueType();
                            valueType.setName("tptCertContainerVersion");
                            valueType.setPrimitiveTypeValue(timeStamp);
                            List<ValueType> valueTypeList = new ArrayList<ValueType>();
                            valueTypeList.add(valueType);
                            List<VersionNumberType> versionNumberTypeList = new ArrayList<VersionNumberType>();
                            versionNumberTypeList = installedBase.getVersionNumbers().getVersionNumber();
                            for (VersionNumberType versionNumberType : versionNumberTypeList) {
                                if (versionNumberType.hasServiceID() &&
                                        versionNumberType.getServiceID().equals("tptruststore_v1")) {
                                    versionNumberType.setValue(valueTypeList);
                                    state = true;
                                }
                            }
                            if (state) {
                                installedBase.setChecksum(calcInstalledBaseTypeChecksum(installedBase));
                            }
                            Log.d("ConfigurationManagerService",
                                    "Updated Installed base version numbers with timestamp :" + timeStamp
                                    + " Success : " + state);
                        } else {
                            Log.e("ConfigurationManagerService", "No Version Numbers present");
                        }
                    }
                }
            }
        } else {
            Log.e("ConfigurationManagerService", "Missing Provisioning shared preference file.");
            return false;
        }
        return state;
    }

    /**
     * Checks if the data collectors or services privacy settings have been
     * changed
     *
     * @return true, when data collectors or services privacy settings have been
     *         changed
     */
    private boolean checkPrivacyDiagSettingsChanged() {
        // Example: both values -1 means unchanged; current 2 with saved -1 means changed.
        int serviceDefault = mPreferences.getInt("default_services_settings_privacymode", -1);
        int serviceLastDefault = mPreferences.getInt(
                "Last_default_services_settings_privacymode", -1);
        int dataCollectorDefault = mPreferences.getInt("default_datacollector_settings_privacymode",
                -1);
        int dataCollectorLastDefault = mPreferences.getInt(
                "Last_default_datacollector_settings_privacymode", -1);
        return serviceDefault != serviceLastDefault || dataCollectorDefault != dataCollectorLastDefault;
    }

    /**
     * Stores the current used default data collector and service privacy
     * settings
     */
    private void saveLastPrivacyDiagSettings() {
        // Called after applying, so the next init sees these values as unchanged.
        int serviceDefault = mPreferences.getInt("default_services_settings_privacymode", -1);
        int dataCollectorDefault = mPreferences.getInt("default_datacollector_settings_privacymode",
                -1);
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt("Last_default_services_settings_privacymode", serviceDefault);
        editor.putInt("Last_default_datacollector_settings_privacymode", dataCollectorDefault);
        editor.commit();
    }

    /**
     * This helper function iterates over the map which contains the online
     * services and checks if there is any enabled service with the given serviceId.
     *
     * @param serviceId
     */

    private boolean isServiceEnabled(String serviceId) {
        // True when any address has an enabled service with this id.
        for (Map.Entry<String, OnlineServiceListModel> entry : mActiveCompleteServiceListMap.entrySet()) {
            OnlineServiceListModel onlineServiceList = entry.getValue();
            if (onlineServiceList != null) {
                OnlineServiceModel service = onlineServiceList.getOnlineService(serviceId);
                if (service != null && service.isEnabled()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This method sends the SetHttpHostUrlsInd to Caiman to set the HttpHostUrls.
     */
    private void publishCaimanSetHttpHostUrlsInd() {
        // Sends hosts to CAI manager only when the set is non-empty and differs from the last one
        // sent.
        if (mCurrentHttpHostNameList.isEmpty()) {
            Log.d("ConfigurationManagerService", "Empty URL list. Nothing to send to Caiman");
            return;
        }
        if (!mLasthttpHostUrlList.equals(mCurrentHttpHostNameList)) {
            mLasthttpHostUrlList.clear();
            mLasthttpHostUrlList.addAll(mCurrentHttpHostNameList);
            Log.d("ConfigurationManagerService", "List of Urls to be sent : " + mCurrentHttpHostNameList.toString());
            for (String hostname : mCurrentHttpHostNameList) {
                mCaimanHttpHostUrlsList.add(new CaimanString(hostname.length(), hostname.getBytes()));
            }
            CaimanString[] urlArray = mCaimanHttpHostUrlsList.toArray(new CaimanString[mCaimanHttpHostUrlsList
                    .size()]);
            CaimanSetHttpHostUrlsIndds caimanSerHttpHostUrlIndd = new CaimanSetHttpHostUrlsIndds(
                    urlArray.length, urlArray);
            mMessenger.publish(ChannelIntern.CAIMAN_CHANNEL,
                    SystemPubSubId.CaiManager.CAIMAN_SET_HTTP_HOST_URL_IND, caimanSerHttpHostUrlIndd);
        }
    }

    /**
     *
     * This method extracts the scheme and authority of the given url
     * and stores them as host name in the list of current host names.
     *
     * @param url
     */
    private void checkAndSaveHostnames(String url) {
        String hostname = null;
        if (url != null && !url.isEmpty()) {
            try {
                URI uri = new URI(url);
                String authority = uri.getAuthority();
                String scheme = uri.getScheme();
                hostname = scheme + "://" + authority;
            } catch (URISyntaxException e) {
                Log.e("ConfigurationManagerService", "Wrong URL: " + e.getMessage());
            }
        }
        if (null != hostname) {
            mCurrentHttpHostNameList.add(hostname);
        }
    }

    /**
     * Check the Url and publish for caiman to configure Http Hosturls.
     */
    private void sendHostNameToCaiman(String url) {
        // Adds the URL's host and publishes if the set changed.
        checkAndSaveHostnames(url);
        publishCaimanSetHttpHostUrlsInd();
    }

}
