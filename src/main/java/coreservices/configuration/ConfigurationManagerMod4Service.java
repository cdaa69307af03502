package coreservices.configuration;

import com.google.protobuf.InvalidProtocolBufferException;

import coreservices.CoreServices;
import coreservices.cloud.ICloudPusher;
import coreservices.cloud.config.CloudPusherJobConfig;
import coreservices.cloud.config.CloudPusherJobConfigItem;
import coreservices.cloud.config.CloudPusherMessageConfig;
import coreservices.cloud.config.CloudPusherMessageConfigItem;
import coreservices.cloud.config.CloudPusherMessageConfigUrlItem;
import coreservices.cloud.config.jsonconverter.CloudPusherJobConfigJsonConverter;
import coreservices.cloud.config.jsonconverter.CloudPusherMessageConfigJsonConverter;
import coreservices.configuration.type.DataPlanStatusEnum;
import coreservices.configuration.type.ExtAuthEnum;
import coreservices.configuration.type.PrivacyGroupEnum;
import coreservices.models.BackendOperation;
import coreservices.models.BackendTransaction;
import coreservices.models.BackendTransaction.DisabledReason;
import coreservices.models.BackendTransactionList;
import coreservices.models.BackendTransactionListUtil;
import coreservices.models.HttpOperation;
import coreservices.models.MqttBroker;
import coreservices.models.MqttOperation;
import coreservices.mqtt.IMqttService;
import coreservices.provisioning.IProvisioningManager;
import coreservices.provisioning.ProvisioningListener;
import coreservices.provisioning.ProvisioningState;
import coreservices.pubsub.Channel;
import coreservices.pubsub.ChannelIntern;
import coreservices.pubsub.IServiceMangagerObserver;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.SystemPubSubId;
import coreservices.token.ITokenService;
import coreservices.viwi.IViwiServerService;
import coreservices.viwi.client.filter.ServiceManagementViwiSubscribeFilter;
import coreservices.viwi.client.filter.ViwiSubscribeFilter;

import domain.backend.ProtobufHelper;
import domain.backend.proto.TTBUNCONCTNotifyCustomerDataplanJobV1;
import domain.backend.proto.TTVICOHashesV1;
import domain.backend.proto.TTVICTHashesAckV1;
import domain.backend.proto.TTVICTRequestVehicleInstalledBaseV1;
import domain.backend.proto.TTVICTVehicleTransactionActivationTypeListV1;
import domain.backend.proto.TTVICTVehicleTransactionActivationTypeListV1.SimOperationStatus;
import domain.backend.proto.TTVICTVehicleTransactionActivationTypeListV1.TransactionActivationType;
import domain.backend.proto.TTVICTVehicleTransactionTypeListV1;
import domain.backend.proto.TTVICTVehicleTransactionTypeListV1.HttpOperationType;
import domain.backend.proto.TTVICTVehicleTransactionTypeListV1.OruCategory;
import domain.backend.proto.TTVICTVehicleTransactionTypeListV1.PrivacyGroup;
import domain.backend.proto.TTVICTVehicleTransactionTypeListV1.TransactionType;
import domain.javasystem.v1.models.DiagmgrJavaRoutineReqds;
import domain.javasystem.v1.models.DiagmgrJavaRoutineRespds;
import domain.vehicle.v1.models.Bool;
import domain.vehicle.v1.models.Null;
import domain.vehicle.v1.models.OruStatus;
import domain.vehicle.v1.models.StatefulUInt8;
import domain.vehicle.v1.models.TransactionState;
import domain.vehicle.v1.models.TransactionStateListIndds;
import domain.vehicle.v1.models.UInt16;
import domain.vehicle.v1.models.UInt8;
import domain.vehicle.v1.models.VoiceServiceActivationState;
import domain.vehicle.v2.models.backendtransactionlist.AuthorizationLevel;
import domain.vehicle.v2.models.ecucapability.EcuCapability;
import domain.vehicle.v2.models.ecucapability.WireframeCompression;
import domain.vehicle.v2.models.transactionconnectionstates.TransactionConnectionStates;
import domain.vehicle.v2.models.vehiclelanguage.LanguageInfo;
import domain.vehicle.v2.models.vehiclelanguage.VehicleLanguage;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import mitetec.app.Service;
import mitetec.content.Intent;
import mitetec.content.SharedPreferences;
import mitetec.os.Bundle;
import mitetec.os.Handler;
import mitetec.os.IBinder;
import mitetec.os.Looper;
import mitetec.os.RemoteException;
import mitetec.os.ServiceManager;
import mitetec.telephony.TelephonyManager;
import mitetec.util.Log;
import mitetec.util.SubscriptionHandler;

import pubsub.MessageListener;
import pubsub.MessageObservable;
import pubsub.MessageObserver;
import pubsub.PubSubChannel;
import pubsub.PubSubMsgId;
import pubsub.PubSubTopic;
import pubsub.PublicationReport;
import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

import viwi.common.v1_0.ViwiResource;

/**
 * This service is responsible for providing vehicle configuration
 * information to other services running on this device.
 * The information are:
 * * VIN
 * * Immobilizer VIN
 * * ECU serial number
 * * Part Number
 * * Software Version, Hardware Version and Software Name
 *
 * The class sends the ecu capability message (part Number, Software Version) to
 * viwi when the configuration is available or changes.
 */
public class ConfigurationManagerMod4Service extends Service {
    private static final String LOG_TAG = "ConfigurationManagerMod4Service";
    /**
     * Name of the shared-preferences file that holds the eCall registration, data plan, hash, ORU
     * and SIM status keys below, plus the diagnostic values default_privacy_value,
     * default_privacy_sim_mode and flight_mode. Privacy groups and the registration URL live in
     * separate files.
     */
    private static final String PREFS_CONFIGURATION_MANAGER_MOD4 = "ConfigurationManagerMod4";
    private static final String PREFS_ECALL_NETWORK_REGISTRATION = "EcallNetworkRegistration";
    private static final String PREFS_DATA_PLAN_STATUS = "DataPlanStatus";
    private static final String PREFS_PRIVACY_GROUP = "PrivacyGroup";
    private static final String PREFS_VTTL_HASH = "VttlHash";
    private static final String PREFS_VTATL_HASH = "VtatlHash";
    private static final String PREFS_ORU_STATUS = "ORUStatus";
    private static final String PREFS_SIM_OPERATION_STATUS = "SIMOperationStatus";
    /**
     * Full operation id, made of the certificate transaction id plus ".COSendCSR".
     * checkRegisterAndPairingUrl compares VTTL operation ids with it unformatted, so the
     * integration-test underscore format is not applied to this comparison.
     */
    private static final String OPERATION_ID_CO_SEND_CSR = TransactionIdMod4.TRANSACTION_GENERATE_MOS_CERT_0075.getTransactionId() + "." + "COSendCSR";

    // Diag Modes
    private static final int DIAG_PRIVACY_SIM_MODE_ONLINE = 2;
    /**
     * Modem modes chosen by getModemStatus and published on PRIVACY_MODE_REQUEST. getDormantMode
     * treats every value other than ONLINE as dormant, and the same numbers are read from
     * default_privacy_sim_mode.
     */
    private static final int DIAG_PRIVACY_SIM_MODE_OFFLINE = 1;
    private static final int DIAG_PRIVACY_SIM_MODE_DORMANT = 0;
    /**
     * States of the eCall network registration routine, held in mEcallNetworkRegistrationStatus
     * and persisted under PREFS_ECALL_NETWORK_REGISTRATION. Only ACTIVE forces the modem online in
     * getModemStatus.
     */
    private static final int DIAG_ECALL_NETWORK_REGISTRATION_INACTIVE = 0;
    private static final int DIAG_ECALL_NETWORK_REGISTRATION_ACTIVE = 1;


    // Messenger and Pubsub
    private MessageBroker mMessengerBroker;
    /**
     * Channel-based messenger, used here only to publish the voice service activation state on two
     * channels. All topic-based publishing and subscribing goes through mMessengerBroker.
     */
    private Messenger mMessenger;

    // Provisioning
    private static ProvisioningState mProvisioningStatus = null;
    /**
     * Set once provisioningService is registered (see onStartCommand). The provisioning listener
     * is added right after the assignment, so the listener callbacks that use this field only run
     * once it is set.
     */
    private IProvisioningManager mProvisioningManager;
    /**
     * Null until read from preferences or received from the backend. The data plan listener
     * compares against it so that the status is published and stored only when it changes.
     */
    private DataPlanStatusEnum mCustomerDataPlanStatus = null;
    /**
     * Static flag, persisted under PREFS_ORU_STATUS and restored at start. applyORURunning blocks
     * transactions of category ORU_CATEGORY_INACTIVE_DURING_UPDATE while it is true.
     */
    private static boolean mIsOruStatusRunning = false;
    /**
     * Read once at start from flight_mode. When true, applyFlightMode disables every transaction
     * except EU eCall, and updateEnabledPrivacyGroupsForFlightMode empties the privacy groups.
     */
    private boolean mFlightMode = false;
    /**
     * True only after a VTATL reported SIM_OPERATION_STATUS_FULLY_OPERATIONAL. It decides whether
     * the default groups or all privacy groups apply, and the factory-reset listener acts only
     * while it is true.
     */
    private boolean mSIMOperationStatus = false;
    /**
     * Merged transaction map keyed by transaction id, holding valid and invalid entries. Both
     * merges only set or clear flags and data on entries; cleanUpMergedList removes the entries
     * that neither list still names. At start it may be replaced by the list stored on file.
     */
    private BackendTransactionList mMergedTransactionList = new BackendTransactionList();
    /**
     * Snapshot of the merged list as it was last saved and announced to ViWi.
     * notifyVehicleTransactionTypeListViwi compares against it to skip unchanged lists.
     */
    private BackendTransactionList mOldMergedTransactionList = new BackendTransactionList();
    /**
     * Reads the merged list from its JSON file at start and writes it back on each announced
     * change.
     */
    private BackendTransactionListUtil mVehicleListUtil = new BackendTransactionListUtil();

    // Operation ID format
    private final OperationIdFormat mOperationIdFormat;


    /**
     * Two formats for operation ids: AS_IT_IS returns the id unchanged, and INTEGRATION_TESTS
     * replaces every dot with an underscore, so "ta.op" becomes "ta_op". Applying either one twice
     * gives the same result as applying it once.
     */
    private enum OperationIdFormat {
        AS_IT_IS {
            public String format(String operationId){
                return operationId;
            }
        },
        INTEGRATION_TESTS {
            public String format(String operationId){
                return operationId.replace('.','_');
            }
        };

        public abstract String format(String operationId);

    }

    /**
     * Only the exact value "IntegrationTest" of the ExecutionEnvironment variable selects the
     * underscore format. An unset variable yields null, which the literal's equals treats as no
     * match, so the ids stay as they are.
     */
    public ConfigurationManagerMod4Service() {
        String executionEnvironment = System.getenv("ExecutionEnvironment");
        if ("IntegrationTest".equals(executionEnvironment)) {
            mOperationIdFormat = OperationIdFormat.INTEGRATION_TESTS;
        }
        else {
            mOperationIdFormat = OperationIdFormat.AS_IT_IS;
        }
    }

    /**
     * Walks every operation of every merged transaction, valid or invalid, and adds each HTTP URL
     * that is not the empty string to the host-name configuration, keyed by the operation id.
     * Operations without an HTTP type are skipped. It runs after each VTTL merge, so new URLs
     * reach the whitelist.
     */
    private void addVTTLToWhitelistJsonFile() {
        for (BackendTransaction backendTransaction : mMergedTransactionList.getValidAndInvalidTransactions().values()) {
            for (BackendOperation backendOperation : backendTransaction.getOperationList()) {
                if (backendOperation.getHttpOperationType() != null
                        && !"".equals(backendOperation.getHttpOperationType().getUrl())) {
                    mHostNameConfiguration.addHostNameWithPort(backendOperation.getHttpOperationType().getUrl(), backendOperation.getOperationTypeId());
                }
            }
        }
    }

    // VTATL, VTTL
    private EnumSet<PrivacyGroupEnum> mEnabledPrivacyGroups = EnumSet.noneOf(PrivacyGroupEnum.class);
    /**
     * DORMANT_DATA only, or every group when default_privacy_value is true. It is applied when the
     * SIM becomes operational, after a factory reset, and when no stored set exists at start.
     */
    private EnumSet<PrivacyGroupEnum> mDefaultPrivacyGroups = EnumSet.noneOf(PrivacyGroupEnum.class);

    /**
     * Handles a new VTTL. The steps run in a fixed order: store the hash, merge, compute the TAR,
     * apply the merged list, then schedule hashes. A RuntimeException from malformed protobuf data
     * skips the remaining steps and is only logged, so the broker sees the listener return
     * normally.
     */
    private final MessageListener<TTVICTVehicleTransactionTypeListV1> mVttlListener =
            new MessageListener<TTVICTVehicleTransactionTypeListV1>() {
                @Override
                public void onMessage(PubSubTopic topic, TTVICTVehicleTransactionTypeListV1 message, Bundle data) {
                    try {
                        Log.d(LOG_TAG, "Received VTTL from BE");
                        // Stored first, so the hashes message built after the inhibit delay
                        // carries the hash of the list merged below.
                        saveVttlHashValueToSharedPreferences(message);
                        mergeTransactionsFromVttl(message);
                        // Computed after the merge so the report reflects the new VTTL, and before
                        // applyMergedList, the same order used by the other merge paths.
                        mTarManager.calculateAndPublishTar();
                        applyMergedList();
                        // Cancels any pending retry and restarts the inhibit delay, so several
                        // lists arriving close together end in a single hashes message.
                        startInhibitTimerAndPublishHashes();
                        if (mEcallNetworkRegistrationStatus == DIAG_ECALL_NETWORK_REGISTRATION_ACTIVE) {
                            // A running eCall network registration ends once the VTTL has been received
                            mEcallNetworkRegistrationStatus = 4;
                            mRoutineResultStatus = 2;
                            // Writing this key also fires mSharedPrefsListener, which recalculates
                            // the modem state now that the stored registration status is no longer
                            // ACTIVE.
                            SharedPreferences configuration = getSharedPreferences(PREFS_CONFIGURATION_MANAGER_MOD4, 0);
                            configuration.edit().putInt(PREFS_ECALL_NETWORK_REGISTRATION, mEcallNetworkRegistrationStatus).commit();
                        }
                        // Runs after the merge, so HTTP URLs that are new or changed in this VTTL
                        // reach the host-name whitelist.
                        addVTTLToWhitelistJsonFile();
                    } catch (RuntimeException ex) {
                        Log.e(LOG_TAG, "Invalid VEHICLE_TRANSACTION_TYPE_LIST Protobuf data received", ex);
                    }
                }
            };

    /**
     * Handles a new VTATL in the same order as the VTTL listener, with the SIM status checked
     * before the merge. Malformed data raising a RuntimeException is logged and the remaining
     * steps are skipped.
     */
    private final MessageListener<TTVICTVehicleTransactionActivationTypeListV1> mVtatlListener =
            new MessageListener<TTVICTVehicleTransactionActivationTypeListV1>() {
                @Override
                public void onMessage(PubSubTopic topic, TTVICTVehicleTransactionActivationTypeListV1 message, Bundle data) {
                    try {
                        Log.d(LOG_TAG, "Received VTATL from BE");
                        saveVtatlHashValueToSharedPreferences(message);
                        // Must come before the merge: a SIM status change replaces
                        // mEnabledPrivacyGroups, and the merge below applies privacy using the new
                        // set.
                        checkSimOperationStatus(message);
                        mergeTransactionActivationsFromVtatl(message);
                        mTarManager.calculateAndPublishTar();
                        applyMergedList();
                        startInhibitTimerAndPublishHashes();
                    } catch (RuntimeException ex) {
                        Log.e(LOG_TAG, "Invalid VEHICLE_TRANSACTION_ACTIVATION_TYPE_LIST Protobuf data received", ex);
                    }
                }
            };

    /**
     * Acts only when the request's flag is set. The capabilities manager handles the
     * installed-base request, then the inhibit delay restarts, so the hashes that follow include
     * the installed-base hash delivered through setInstalledBaseHash.
     */
    private final MessageListener<TTVICTRequestVehicleInstalledBaseV1> mInstalledBaseReqListener =
            new MessageListener<TTVICTRequestVehicleInstalledBaseV1>() {
                @Override
                public void onMessage(PubSubTopic topic, TTVICTRequestVehicleInstalledBaseV1 installedBaseMessage, Bundle data) {
                    Log.d(LOG_TAG, "Received VehicleInstalledBase Request from BE");
                    if (installedBaseMessage.getSendVehicleInstalledBase()) {
                        mCapabilitiesManagementManager.onVehicleInstalledBaseRequest();
                        startInhibitTimerAndPublishHashes();
                    } else {
                        Log.w(LOG_TAG, "SendVehicleInstalledBase disabled in VehicleInstalledBaseRequest");
                    }
                }
            };

    /**
     * Singleton taken in onCreate. It is told about R&P completion, telephony start-up,
     * installed-base requests and new capabilities.
     */
    private CapabilitiesManagementManager mCapabilitiesManagementManager;

    /**
     * True only when both messages exist and all three hashes are equal. For example, an ack that
     * matches the installed-base and VTTL hashes but carries an older VTATL hash gives false, and
     * the ack listener then schedules a fresh send.
     */
    private boolean isSameHashes(TTVICTHashesAckV1 hashesAckMessage) {
        return hashesAckMessage != null && (mHashValuesMessage != null)
                && (mHashValuesMessage.getVehicleInstalledBaseHash().equals(hashesAckMessage.getVehicleInstalledBaseHashAck()))
                && (mHashValuesMessage.getVehicleTransactionTypeListHash().equals(hashesAckMessage.getVehicleTransactionTypeListHashAck()))
                && (mHashValuesMessage.getVehicleTransactionActivationTypeListHash().equals(hashesAckMessage.getVehicleTransactionActivationTypeListHashAck()));
    }

    /**
     * Stored as the enum's string form; readDataPlanStatusFromSharedPreference turns it back with
     * fromString.
     */
    private void saveDataPlanStatusToSharedPreferences(DataPlanStatusEnum dataPlanStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_CONFIGURATION_MANAGER_MOD4, 0);
        sharedPreferences.edit().putString(PREFS_DATA_PLAN_STATUS, dataPlanStatus.toString()).commit();
    }

    /**
     * Returns null when the preferences file is missing; a null result also makes onStartCommand
     * skip the start-up publication of the data plan status.
     */
    private DataPlanStatusEnum readDataPlanStatusFromSharedPreference() {
        DataPlanStatusEnum storedDataPlanStatus = null;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_CONFIGURATION_MANAGER_MOD4, 0);
        if (sharedPreferences != null) {
            storedDataPlanStatus = DataPlanStatusEnum.fromString(sharedPreferences.getString(PREFS_DATA_PLAN_STATUS, ""));
            Log.d(LOG_TAG, "Read DataPlan Status from shared preferences: " + storedDataPlanStatus);
        } else {
            Log.w(LOG_TAG, "ConfigurationManagerMod4 could not be read from shared preferences");
        }
        return storedDataPlanStatus;
    }

    // Sitm token
    private String mSitmToken = null;

    //BE transaction states
    private HostNameConfiguration mHostNameConfiguration = new HostNameConfiguration();
    /**
     * Last BackendTransactionList received from ViWi. It is kept while no SITM token has arrived
     * and handled again when the token listener fires; the MQTT and broker helpers read it.
     */
    private domain.vehicle.v2.models.backendtransactionlist.BackendTransactionList mBackendTransactionList = null;
    /**
     * Enabled and connected state per topic, filled from the BackendTransactionList and updated by
     * connection-state messages. Topics without an entry are reported as (false, false) without
     * being stored.
     */
    private Map<PubSubTopic, PubSubTopicStateImpl> mPubSubTopicStateMap = new HashMap<>();
    /**
     * Connection state name mapped to the topics whose transaction uses it. It is rebuilt on each
     * conversion of the BackendTransactionList, so connection updates touch only those topics.
     */
    private Map<String, Set<PubSubTopic>> mConnectionStatePubSubMap = new HashMap<>();
    /**
     * Listener implementation mapped to the topics it asked for. The same getImplementation() key
     * is used for adding, removing and building each listener's notification.
     */
    private final Map<IPubSubTopicStateListener, Set<PubSubTopic>> mPubSubMsgEnabledStateListener = new ConcurrentHashMap<>();
    /**
     * Reverse index from topic to listeners, used by findListenersToUpdate to find who must hear
     * about changed topics.
     */
    private SubscriptionHandler<PubSubTopic, IPubSubTopicStateListener> mSubscriptionHandler = new SubscriptionHandler<>();
    /**
     * Last reported connected flag per connection state name. Each non-empty
     * TransactionConnectionStates message replaces the whole map.
     */
    private Map<String, Boolean> mConnectionStates = new HashMap<>();

    //Mqtt messages
    private Map<String, CloudPusherJobConfigItem> mJobConfigMap = new HashMap<>();
    /**
     * Message items keyed by their pubSubId string, with the operation id already rewritten to the
     * formatted form. Read when building HTTP cloud pusher items and MQTT publish operations;
     * mJobConfigMap above plays the same role for MQTT subscriptions.
     */
    private Map<String, CloudPusherMessageConfigItem> mMessageConfigMap = new HashMap<>();
    /**
     * Formatted operation id mapped to its pubsub id, filled from both config files.
     * lookupPubSubTopic and the HTTP configuration use it to resolve backend operation ids.
     */
    private Map<String, PubSubMsgId> mFormattedOperationIdToPubSubMsgIdMap = new HashMap<>();

    // Transaction Activation Report
    private TransactionActivationReportManager mTarManager;

    //Modem Calculation
    private boolean mConnectionRequired = false;

    /**
     * Diagnostic modem mode read at start. ONLINE forces the modem online; DORMANT lets an active
     * EU eCall give OFFLINE; OFFLINE yields DORMANT unless another input forces online.
     */
    private int mDiagPrivacySimModeValue = DIAG_PRIVACY_SIM_MODE_DORMANT;
    /**
     * Static, starting at -1, so the first calculated mode always differs and is published.
     * handleRoutineEcallNetworkRegistration reads it to allow a start only while the mode is
     * OFFLINE.
     */
    private static short mCurrentValModemMode = -1;

    // Hashes
    private String mInstalledBaseHashValue = null;
    /**
     * Last hashes message prepared, or null while the installed-base hash is unknown. The send and
     * retry path republishes this same object, and acks are compared against it.
     */
    private TTVICOHashesV1 mHashValuesMessage = null;
    /**
     * One handler for both the inhibit and the retry timers. Each start first removes its
     * callbacks, so at most one hash timer is pending at a time. It is created in onStartCommand.
     */
    private Handler mHashesTimeoutTimer;
    /**
     * Index into mHashesTimeOuts. It is reset to 0 when a new message is prepared or the retries
     * stop.
     */
    private int mHashesRetryCounter = 0;
    /**
     * True while the hashes topic is both enabled and connected, as reported to
     * mHashesPubSubStateListener.
     */
    private boolean mHashPublishPossible = false;
    /**
     * Last computed full-privacy flag. Only the change from full privacy to not full privacy
     * triggers a hashes send.
     */
    private boolean mIsFullPrivacyActive = false;
    /**
     * Set when a send was attempted while the topic was unavailable; the topic-state listener
     * sends once the topic becomes available again.
     */
    private boolean mHashPublishPending = false;
    /**
     * Decides what handleHashesMessageTriggers does with a new trigger.
     */
    private HashState mHashState = HashState.HASH_IDLE;
    /**
     * Delay before a prepared hashes message goes out; getHashesTimeOut replaces it with 5000 ms
     * in integration tests.
     */
    private static final long HASHES_INHIBIT_TIMER_MILLIS = 30000;
    private static final int HASHES_INTEGRATION_TEST_ACK_TIMEOUT_MILLIS = 5000;
    // hashesTimeOuts stores the different time values(1min, 2min, 4min and 8min) greater than the Hashes_inhibit_timer
    private static final int[] mHashesTimeOuts = new int[]{60000, 120000, 240000, 480000};

    // Net registration for eCall
    private short mEcallNetworkRegistrationStatus = DIAG_ECALL_NETWORK_REGISTRATION_INACTIVE;
    /**
     * Value reported as the routine result in every diagnostic response. A start request resets it
     * to 0, and the VTTL listener sets it when it ends a running registration.
     */
    private short mRoutineResultStatus = 0;

    /**
     * Created in onStartCommand, not onCreate. Until then getVehicle and getConfiguration return
     * null, and the listener methods of the internal API have no manager to pass to.
     */
    private VehicleInfoManager mVehicleInfoManager;
    /**
     * Created from a proxy around mImpl, registered as configurationService in onCreate and
     * returned by onBind.
     */
    private IBinder mBinder;
    /**
     * Delays before each ECU capability retry, indexed by attempt number. A failure at attempt 0
     * retries after 1000 ms as attempt 1, then after 1000, 5000 and 30000 ms. A failure at attempt
     * 4 stops, so at most five publications happen.
     */
    private int[] mEcuCapabilitiesTimeOuts = new int[]{1000, 1000, 5000, 30000};
    /**
     * Kept in a field for the lifetime of the service once notifySharedPreferenceChanges registers
     * it.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPrefsListener;


    /**
     * Called from onDestroy to detach the listener added in onStartCommand.
     */
    private void removeConfigurationListener() {
        Log.d(LOG_TAG, "Remove configurationListener");
        mVehicleInfoManager.removeConfigurationListener(mConfigurationListener);
    }


    // Sends the ECU capability to ViWi whenever the ECU software version or part number changes.
    private IConfigurationListener mConfigurationListener = (id, value) -> {
        // Other ids, such as the VIN, do not appear in the ECU capability message, so they are
        // ignored.
        if ("ecuSoftwareVersion".equals(id) || "ecuPartNumber".equals(id)) {
            sendVehicleInstalledBaseToViWi();
        }
    };

    /**
     * Builds the ECU capability from the vehicle's part number and software version, with the
     * device diagnostic address as host name. It publishes only when all three are non-null,
     * starting the retry chain at attempt 0. It runs once at start and on each relevant
     * configuration change.
     */
    private void sendVehicleInstalledBaseToViWi() {
        Log.d(LOG_TAG, "sendVehicleInstalledBaseToViWi()");
        Vehicle v = (mVehicleInfoManager != null) ? mVehicleInfoManager.getVehicleInfo() : null;
        if (null != v) {
            String partNumber = v.getEcuPartNumber();
            String softwareVersion = v.getEcuSoftwareVersion();
            // The device diagnostic address, not the ECU software name, is what ends up in
            // setHostName below.
            String softwareName = SystemConfigData.getInstance().getDeviceDiagnosticAddress();

            Log.d(LOG_TAG, "sendVehicleInstalledBaseToViWi(): "
                    + "partNumber='" + partNumber + "'  "
                    + "softwareVersion='" + softwareVersion + "' "
                    + "softwareName='" + softwareName + "'"
            );

            if ((null != partNumber) && (null != softwareVersion) && (null != softwareName)) {
                EcuCapability ecuCapability = new EcuCapability();
                ecuCapability.setPartNumber(partNumber);
                ecuCapability.setSoftwareVersion(softwareVersion);
                ecuCapability.setWireframeCompression(WireframeCompression.compressionNone);
                ecuCapability.setHostName(softwareName);
                publishEcuCapability(ecuCapability, 0);
            }
        }
    }

    /**
     * Builds a fresh message from the current hashes and resets the retry counter, so every new
     * message gets the full set of retries. When the installed-base hash is unknown, the field
     * becomes null, nothing is sent, and later acks cannot match.
     */
    private void prepareAndSendHashesValues() {
        mHashValuesMessage = prepareHashesMsg();
        if (mHashValuesMessage != null) {
            mHashesRetryCounter = 0;
            Log.i(LOG_TAG, "Sending hashes to the backend");
            sendHashesValuesToBackend();
        }
    }

    //This method prepares the hash values
    private TTVICOHashesV1 prepareHashesMsg() {
        // The VTTL and VTATL hashes come from preferences, so they reflect the last stored lists,
        // and they are empty strings when none was stored yet.
        TTVICOHashesV1 hashes = null;
        if (mInstalledBaseHashValue != null) {
            String vttlHashValue = readHashValueFromSharedPreference(PREFS_VTTL_HASH);
            String vtatlHashValue = readHashValueFromSharedPreference(PREFS_VTATL_HASH);
            TTVICOHashesV1.Builder builder = TTVICOHashesV1.newBuilder();
            builder.setVehicleInstalledBaseHash(mInstalledBaseHashValue);
            builder.setVehicleTransactionTypeListHash(vttlHashValue);
            builder.setVehicleTransactionActivationTypeListHash(vtatlHashValue);
            hashes = builder.build();
        } else {
            Log.i(LOG_TAG, "installedBase is null");
        }
        return hashes;
    }

    //This method publishes the hash values
    private void sendHashesValuesToBackend() {
        // Clears whatever timer is pending, so the retry armed below, or none at all, is the only
        // pending one.
        mHashesTimeoutTimer.removeCallbacksAndMessages(null);
        // When the topic is unavailable, no timer is armed and no retry is counted. Pending plus
        // HASH_RETRY_TIMER_ACTIVE lets the topic-state listener send the same message as soon as
        // the topic becomes enabled and connected.
        if (mHashPublishPossible) {
            mMessengerBroker.publish(SystemPubSubTopic.CoreServiceManagemenet.TRANSACTION_MANAGEMENT_HASHES, mHashValuesMessage);
            mHashPublishPending = false;
            // Every publish arms the next retry; a matching ack stops the chain.
            startHashRetryTimer();
        } else {
            mHashPublishPending = true;
            mHashState = HashState.HASH_RETRY_TIMER_ACTIVE;
            Log.i(LOG_TAG, "The hash values topic is inactive or hashes are unavailable");
        }
    }

    //This method manages the retry attempt in case of ack timeout
    private void startHashRetryTimer() {
        // Uses the counter as index: after the first publish it waits 60 s, then 120, 240 and 480
        // s (5 s each in integration tests). Trace: counter 0 arms 60 s and becomes 1, and so on.
        // When the fifth publish's call finds counter 4, retries stop and the state returns to
        // idle, five publications in all.
        if (mHashesRetryCounter < mHashesTimeOuts.length) {
            mHashState = HashState.HASH_RETRY_TIMER_ACTIVE;
            long hashesTimeOut = getHashesTimeOut(mHashesTimeOuts[mHashesRetryCounter]);
            mHashesTimeoutTimer.postDelayed(() -> {
                sendHashesValuesToBackend();
            }, hashesTimeOut);
            mHashesRetryCounter++;
            Log.i(LOG_TAG, "The hash retry in " + hashesTimeOut + " ms, publish count is # " + mHashesRetryCounter);
        } else {
            Log.w(LOG_TAG, "Reached maximum number of retries limit # " + mHashesRetryCounter + " attempt failed and stop trying to publish hashes");
            mHashState = HashState.HASH_IDLE;
            stopHashRetryTimer();
        }
    }

    /**
     * Also removes a pending inhibit callback, since both timers share the handler.
     */
    private void stopHashRetryTimer() {
        mHashesRetryCounter = 0;
        mHashesTimeoutTimer.removeCallbacksAndMessages(null);
    }

    /**
     * In integration tests the argument is ignored, so both the 30 s inhibit delay and every retry
     * delay become 5000 ms.
     */
    private long getHashesTimeOut(long timeOut) {
        long timeDelay = timeOut;
        String executionEnvironment = System.getenv("ExecutionEnvironment");
        if ("IntegrationTest".equals(executionEnvironment)) {
            timeDelay = HASHES_INTEGRATION_TEST_ACK_TIMEOUT_MILLIS;
        }
        return timeDelay;
    }

    //Hashes will be published after the Inhibit timer value expires
    private void startInhibitTimerAndPublishHashes() {
        // Moves to HASH_INHIBIT_TIMER_ACTIVE, in which handleHashesMessageTriggers ignores
        // triggers. When the delay ends, a new message is built from the hashes current at that
        // moment.
        mHashesTimeoutTimer.removeCallbacksAndMessages(null);
        mHashState = HashState.HASH_INHIBIT_TIMER_ACTIVE;
        long hashesTimeOut = getHashesTimeOut(HASHES_INHIBIT_TIMER_MILLIS);
        mHashesTimeoutTimer.postDelayed(() -> {
            prepareAndSendHashesValues();
        }, hashesTimeOut);
        Log.i(LOG_TAG, "Publish hashes to the backend after inhibit timer " + hashesTimeOut + " ms expires");
    }

    /**
     * Called when an installed-base hash arrives and when full privacy ends. In idle a message is
     * sent now. During retries the retry chain is replaced by a new inhibit delay, so the next
     * message uses the new hashes. During the inhibit delay a send is already scheduled, so
     * nothing is done.
     */
    private void handleHashesMessageTriggers() {
        Log.d(LOG_TAG, " Current hash state is " + mHashState);
        switch (mHashState) {
            case HASH_IDLE: {
                prepareAndSendHashesValues();
                break;
            }
            case HASH_RETRY_TIMER_ACTIVE: {
                startInhibitTimerAndPublishHashes();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Publishes the capability with an observer. On error it schedules the next attempt on a
     * handler created for this call, using mEcuCapabilitiesTimeOuts[attempt] as delay. The attempt
     * number both counts tries and indexes the delays.
     */
    private void publishEcuCapability(EcuCapability ecuCapability, int attempt) {
        Log.d(LOG_TAG, "publishEcuCapability(): initiate sending " + ecuCapability);
        Handler handler = new Handler();
        mMessengerBroker.publish(SystemPubSubTopic.CoreServiceManagemenet.ECU_CAPABILITY, ecuCapability, (Bundle) null, new MessageObservable(new MessageObserver() {
            @Override
            public void onSuccess(int cookie, PublicationReport publicationReport) {
                Log.i(LOG_TAG, "publishEcuCapability(): onSuccess()");
            }

            @Override
            public void onError(int cookie, PublicationReport publicationReport) {
                // Attempt 4 equals the array length, so the fourth retry's failure ends the chain;
                // the lower bound guards the index against negative attempts.
                if (attempt < mEcuCapabilitiesTimeOuts.length && attempt >= 0) {
                    Log.w(LOG_TAG, "publishEcuCapability(): onError() Trying again in " + mEcuCapabilitiesTimeOuts[attempt] + "ms");
                    handler.postDelayed(() -> {
                        publishEcuCapability(ecuCapability, attempt + 1);
                    }, mEcuCapabilitiesTimeOuts[attempt]);
                } else {
                    Log.e(LOG_TAG, "publishEcuCapability(): onError() After " + attempt + " attempts stop trying to publish ecu capabilities over viwi");
                }
            }
        }));
    }

    //Implementation of the internal API
    private IConfigurationManagerIntern mImpl =
            new IConfigurationManagerIntern() {
                // Returns null until onStartCommand has created the vehicle info manager;
                // getConfiguration inherits that null.
                @Override
                public Vehicle getVehicle() {
                    return (mVehicleInfoManager != null) ? mVehicleInfoManager.getVehicleInfo() : null;
                }

                /**
                 * Returns requested configuration parameter as String.
                 */
                @Override
                public String getConfiguration(String id) {
                    Vehicle v = getVehicle();
                    String value = null;
                    if (null == v) {
                        return null;
                    }
                    // Ids not listed, including a misspelled one, fall through to default and
                    // return null, the same as when vehicle data is missing.
                    switch (id) {
                        case "vin":
                            value = v.getVIN();
                            break;
                        case "immobilizerVIN":
                            value = v.getImmobilizerVIN();
                            break;
                        case "ecuSerialNumber":
                            value = v.getEcuSerialNumber();
                            break;
                        case "ecuPartNumber":
                            value = v.getEcuPartNumber();
                            break;
                        case "ecuSoftwareVersion":
                            value = v.getEcuSoftwareVersion();
                            break;
                        case "ecuHardwareVersion":
                            value = v.getEcuHardwareVersion();
                            break;
                        case "ecuSoftwareName":
                            value = v.getEcuSoftwareName();
                            break;
                        case "vkmsVIN":
                            value = v.getVkmsVIN();
                            break;
                        default:
                            break;
                    }

                    return value;
                }

                // Delegates to the vehicle info manager, which exists only after onStartCommand.
                @Override
                public void addConfigurationListener(IConfigurationListener configurationListener)  {
                    mVehicleInfoManager.addConfigurationListener(configurationListener);
                }

                @Override
                public void removeConfigurationListener(IConfigurationListener configurationListener) {
                    mVehicleInfoManager.removeConfigurationListener(configurationListener);
                }

                // Adds the host to the same host-name configuration that receives the VTTL HTTP
                // URLs, under the given identifier.
                @Override
                public void writeHostNametoWhiteList(String hostName, String identifier) {
                    mHostNameConfiguration.addHostNameWithPort(hostName, identifier);
                }

                @Override
                public void removeHostNameFromWhiteList(String id) {
                    mHostNameConfiguration.deleteHostName(id);
                }

                // Fetches the current ECU capabilities from the ViWi server on each call and hands
                // them to the capabilities manager, when it exists.
                @Override
                public void notifyCapabilitiesChanged() {
                    if (mCapabilitiesManagementManager != null) {
                        mCapabilitiesManagementManager.onNewCapabilitiesAvailable(getViwiServerService().getEcuCapabilities());
                    }
                }

                @Override
                public String getPubSubIdForOperationId(String diagnosisAddress, String serviceId, String operationId) {
                    return "";
                }

                // Returns only valid transactions, while the merges and eCall checks on EU eCall
                // work on valid and invalid ones.
                @Override
                public Map<String, BackendTransaction> getBackendTransactionList() {
                    return mMergedTransactionList.getValidTransactions();
                }

                /**
                 * Method to retrieve a Subscription implementation to register
                 * for state changes of BackendTransactionList or BackendTransaction.
                 *
                 * @param onlineService identifier for the requested subscription
                 *
                 * @return Subscription interface implementation which allows to cancel Subscription
                 * when no longer desired
                 */
                @Override
                public Subscription getSubscription(OnlineServiceId onlineService) {
                    // Each call creates a new subscription bound to this internal API
                    // implementation.
                    return new SubscriptionImpl(onlineService, mImpl);
                }

                @Override
                public PubSubTopicState getState(PubSubTopic pubSubTopic) {
                    return getPubSubTopicState(pubSubTopic);
                }

                // The topic set is copied, so later changes by the caller do not change what this
                // listener is stored with.
                @Override
                public void addStateListener(IPubSubTopicStateListener listener, Set<PubSubTopic> pubSubTopics) {
                    Set<PubSubTopic> ids = new HashSet<>(pubSubTopics);
                    addPubSubTopicStateListener(listener, ids);
                }

                @Override
                public void removeStateListener(IPubSubTopicStateListener listener) {
                    removePubSubActivationListener(listener);
                }

                // Reports success for any input.
                @Override
                public boolean setEnabledPrivacyGroups(EnumSet<PrivacyGroupEnum> enabledPrivacyGroup) {
                    ConfigurationManagerMod4Service.this.setEnabledPrivacyGroups(enabledPrivacyGroup);
                    return true;
                }

                // Returns a clone, so callers cannot change the live privacy set.
                @Override
                public EnumSet<PrivacyGroupEnum> getEnabledPrivacyGroups() {
                    return getPrivacyGroups().clone();
                }

                // The stored hash is used the next time a hashes message is built; what happens
                // right away depends on mHashState.
                @Override
                public void setInstalledBaseHash(String installedBaseHashValue) {
                    Log.i(LOG_TAG, "Received installedBase hash value and hash state is : " + mHashState.toString());
                    mInstalledBaseHashValue = installedBaseHashValue;
                    handleHashesMessageTriggers();
                }

            };

    /**
     * Records the full-privacy flag before applyPrivacyGroups updates it. The TAR is recomputed
     * only if full privacy was not active before; for example, a change from {DORMANT_DATA} to {}
     * computes it, while leaving full privacy does not and instead triggers hashes inside
     * processPrivacyModeChange.
     */
    private void setEnabledPrivacyGroups(EnumSet<PrivacyGroupEnum> enabledPrivacyGroup) {
        boolean wasFullPrivacyActive = mIsFullPrivacyActive;
        // false is passed on as requiresViWiPrivacySettingsUpdate in the ViWi privacy
        // notification.
        applyPrivacyGroups(enabledPrivacyGroup, false);
        mergeTransactionActivationsFromPrivacy();
        if (!wasFullPrivacyActive) {
            mTarManager.calculateAndPublishTar();
        }
        applyMergedList();
    }

    /**
     * Stores each new state in the static field read by getModemStatus and
     * handleModCommunicationState, then reacts per state.
     */
    private final ProvisioningListener mProvisioningListener = new ProvisioningListener() {
        @Override
        public void onIsProvisioningStateChanged(ProvisioningState provisioningStateChanged) {
            mProvisioningStatus = provisioningStateChanged;
            switch (provisioningStateChanged) {
                case REGISTRATION_DONE:
                    Log.d(LOG_TAG, "Provisioning is done with R&P successfully !!! State : REGISTRATION_DONE");
                    // Only with VTTL_MASTER. With DISABLE_RNP_REGISTRATION_DONE the current list
                    // is applied without checks. Otherwise a list that is empty or holds only EU
                    // eCall triggers loading the mini lists from provisioning, and provisioning is
                    // reset if that still leaves nothing.
                    if (SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.VTTL_MASTER)) {
                        if (SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.DISABLE_RNP_REGISTRATION_DONE)) {
                            mCapabilitiesManagementManager.onRnPDone();
                            mTarManager.calculateAndPublishTar();
                            applyMergedList();
                        } else {
                            // loadMiniTransactionFromProvisioning is called only for an empty
                            // list. When it succeeds the else branch applies the newly merged
                            // list, and a list that was already non-empty is applied unchanged.
                            if (isMergedListEmpty() && !loadMiniTransactionFromProvisioning()) {
                                Log.d(LOG_TAG, "Empty Merged List, resetting RnP");
                                mProvisioningManager.resetProvisioning();
                            } else {
                                mCapabilitiesManagementManager.onRnPDone();
                                mTarManager.calculateAndPublishTar();
                                applyMergedList();
                            }
                        }
                    }
                    break;
                case UNKNOWN:
                    Log.d(LOG_TAG, "Provisioning is (re)triggered. State: "
                            + provisioningStateChanged.name());
                    break;
                case NOT_REGISTERED:
                    // With this flag the stored state is overwritten with REGISTRATION_DONE, so
                    // getModemStatus no longer forces the modem online for NOT_REGISTERED. Without
                    // it the state stays NOT_REGISTERED, which keeps the modem ONLINE.
                    if (SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.DISABLE_RNP_REGISTRATION_NOT_SUPPORTED)) {
                        Log.d(LOG_TAG, "Provisioning is done with R&P and we update the modem settings accordingly." +
                                " State: NOT_REGISTERED");
                        mProvisioningStatus = ProvisioningState.REGISTRATION_DONE;
                    } else {
                        Log.d(LOG_TAG, "Provisioning failed. Keep modem online as we are not done with R&P yet." +
                                " State: NOT_REGISTERED");
                    }
                    // Drops every transaction except EU eCall and recalculates the modem;
                    // clearMergedList also tells ViWi when this changes the list.
                    if (SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.VTTL_MASTER)) {
                        clearMergedList();
                        calculateAndPublishModemState();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Looks only at the hashes topic and acts only when its availability changes. A pending
     * message is sent when the state is HASH_RETRY_TIMER_ACTIVE; a transition to unavailable only
     * updates the flag, because sendHashesValuesToBackend then just marks the message pending
     * again.
     */
    private IPubSubTopicStateListener mHashesPubSubStateListener = (pubSubMsgIdEnabledStateMap) -> {
        PubSubTopicState state = pubSubMsgIdEnabledStateMap.get(SystemPubSubTopic.CoreServiceManagemenet.TRANSACTION_MANAGEMENT_HASHES);
        if (state != null) {
            boolean hashPublishPossible = state.isEnabled() && state.isConnected();
            if (hashPublishPossible != mHashPublishPossible) {
                mHashPublishPossible = hashPublishPossible;
                if (mHashPublishPending && (mHashState == HashState.HASH_RETRY_TIMER_ACTIVE)) {
                    sendHashesValuesToBackend();
                } else {
                    Log.d(LOG_TAG, "No hash publish message is pending");
                }
            }
        }
    };

    /**
     * Only called under VTTL_MASTER, so without that flag no VTTL or VTATL is ever merged.
     */
    private void subscribeToVttlAndVtatl() {
        mMessengerBroker.subscribe(SystemPubSubTopic.CoreServiceManagemenet.VEHICLE_TRANSACTION_TYPE_LIST, mVttlListener);
        mMessengerBroker.subscribe(SystemPubSubTopic.CoreServiceManagemenet.VEHICLE_TRANSACTION_ACTIVATION_TYPE_LIST, mVtatlListener);
    }

    /**
     * Takes the mini VTTL and VTATL held by provisioning and parses them again from their
     * serialized bytes. The VTTL is merged first so VTATL activations find their entries, and the
     * SIM check runs before the VTATL merge so its privacy change is applied there. TAR,
     * applyMergedList and hashes are left to the caller.
     */
    private boolean loadMiniTransactionFromProvisioning() {
        boolean isSuccess = false;
        TTVICTVehicleTransactionTypeListV1 miniVttl = mProvisioningManager.getBackendActivationList(TTVICTVehicleTransactionTypeListV1.class);
        TTVICTVehicleTransactionActivationTypeListV1 miniVtatl = mProvisioningManager.getBackendActivationList(TTVICTVehicleTransactionActivationTypeListV1.class);
        if (miniVttl != null && miniVtatl != null) {
            try {
                // InvalidProtocolBufferException from either parse skips all merging and leaves
                // the result false.
                TTVICTVehicleTransactionTypeListV1 vehicleTransactionTypeList = TTVICTVehicleTransactionTypeListV1.parseFrom(miniVttl.toByteArray());
                TTVICTVehicleTransactionActivationTypeListV1 vehicleTransactionActivationTypeList = TTVICTVehicleTransactionActivationTypeListV1.parseFrom(miniVtatl.toByteArray());
                Log.i(LOG_TAG, "Received mini VTTL: \n" + vehicleTransactionTypeList);
                Log.i(LOG_TAG, "Received mini VTATL: \n" + vehicleTransactionActivationTypeList);
                saveVttlHashValueToSharedPreferences(vehicleTransactionTypeList);
                mergeTransactionsFromVttl(vehicleTransactionTypeList);
                checkSimOperationStatus(vehicleTransactionActivationTypeList);
                saveVtatlHashValueToSharedPreferences(vehicleTransactionActivationTypeList);
                mergeTransactionActivationsFromVtatl(vehicleTransactionActivationTypeList);
                isSuccess = true;
            } catch (InvalidProtocolBufferException e) {
                Log.e(LOG_TAG, "Unable to parse mini VTTL and VTATL");
            }
        }
        else {
            Log.e(LOG_TAG, "Received empty mini transaction list from RnP");
        }
        // True only when both lists parsed and the merged list holds more than EU eCall.
        return isSuccess && !isMergedListEmpty();
    }

    // This service interface provides information about the vehicle, e.g. VIN, immobilizer VIN etc.
    @Override
    public void onCreate() {
        Log.d(LOG_TAG, "onCreate()");

        // The binder is registered in onCreate, so other services can look up configurationService
        // before onStartCommand; calls needing vehicle data still return null until then.
        mBinder = new ConfigurationManagerProxy(mImpl).asBinder();
        ServiceManager.addService("configurationService", mBinder);

        mMessengerBroker = new MessageBroker();
        mMessenger = CoreServices.getMessenger(this);

        // Both managers exist before onStartCommand subscribes the listeners that use them.
        mCapabilitiesManagementManager = CapabilitiesManagementManager.getInstance();
        mTarManager = new TransactionActivationReportManager();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The vehicle info manager reads and stores its values in the service's main preferences
        // file.
        mVehicleInfoManager = new VehicleInfoManager(getSharedPreferences(PREFS_CONFIGURATION_MANAGER_MOD4, 0));
        mVehicleInfoManager.addConfigurationListener(mConfigurationListener);

        // Publishes the stored data plan status again at start, so subscribers get the last known
        // value before any new backend message.
        mCustomerDataPlanStatus = readDataPlanStatusFromSharedPreference();
        if (null != mCustomerDataPlanStatus) {
            mMessengerBroker.publish(SystemPubSubTopic.CoreServiceManagemenet.DATA_PLAN_STATUS, mCustomerDataPlanStatus);
        } else {
            Log.w(LOG_TAG, "PREFS_DATA_PLAN_STATUS could not be read from SharedPreferences");
        }

        mIsOruStatusRunning = readORUStatusFromSharedPreference();

        mSIMOperationStatus = readSIMOperationStatusFromSharedPreference();

        mDefaultPrivacyGroups = readPrivacyGroupsDefaultValues();
        // The SIM status and defaults matter only when no privacy set has been stored yet; that
        // first result is then stored.
        mEnabledPrivacyGroups = readPrivacyGroupsFromSharedPrefs(mDefaultPrivacyGroups, mSIMOperationStatus);
        mFlightMode = readDiagnosticFlightModeFromSharedPrefs();
        // Flight mode overrides the stored groups with an empty set, which counts as full privacy;
        // outside flight mode an empty stored set is replaced by the defaults.
        updateEnabledPrivacyGroupsForFlightMode();

        // Tells ViWi the privacy state once it runs, without requesting a ViWi settings update.
        subscribeToServiceStartUp("viwiServerService", () -> {
                    processPrivacyModeChange(false);
                });
        // Registration immediately notifies the listener with (false, false) for this still
        // unknown topic. That equals the initial mHashPublishPossible, so nothing is sent before
        // the handler on the next line exists.
        addPubSubTopicStateListener(mHashesPubSubStateListener, Collections.singleton(SystemPubSubTopic.CoreServiceManagemenet.TRANSACTION_MANAGEMENT_HASHES));
        mHashesTimeoutTimer = new Handler();

        // Under VTTL_MASTER the merged list stored on file replaces the empty one, both lists are
        // subscribed, eCall and modem states are computed from the loaded list, and flight mode is
        // applied to the loaded entries.
        if (SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.VTTL_MASTER)) {
            BackendTransactionList mergedListFromFile = mVehicleListUtil.readBackendTransactionListFromFile();
            if (mergedListFromFile != null) {
                Log.d(LOG_TAG, "Vehicle transaction list loaded from json file.");
                mMergedTransactionList = mergedListFromFile;
            } else {
                Log.d(LOG_TAG, "No stored merged list found");
            }

            subscribeToVttlAndVtatl();
            Log.d(LOG_TAG, "Calculating modem at startup");
            // Computed from the list loaded from file, so modem and eCall states are published
            // before any new list arrives.
            calculateAndPublishEcallActivationAndModemStatus();
            mergeTransactionActivationsFromDiagFlightMode();
        }

        // Collect transaction ids and formatted MQTT and HTTP operation ids from both config files
        // for the ViWi subscribe filters below.
        Set<String> transactionIds = new HashSet<>();
        Set<String> mqttOpIds = new HashSet<>();
        Set<String> httpOpIds = new HashSet<>();
        try {
            readCloudMessageConfiguration(transactionIds, mqttOpIds, httpOpIds);
            readCloudJobConfiguration(transactionIds, mqttOpIds);
        } catch (IOException e) {
            mitetec.os.Runtime.getRuntime().exit(-1, "Cannot start system services: " + e.getMessage());
        }
        // ViWi subscriptions to transaction types and activation types share one id set; operation
        // types are filtered by their protocol's set.
        ViwiSubscribeFilter.INSTANCE.addViwiSubscribeFilter(ViwiResource.CSM_TRANSACTION_TYPE, new ServiceManagementViwiSubscribeFilter(transactionIds));
        ViwiSubscribeFilter.INSTANCE.addViwiSubscribeFilter(ViwiResource.CSM_TRANSACTION_ACTIVATION_TYPE, new ServiceManagementViwiSubscribeFilter(transactionIds));
        ViwiSubscribeFilter.INSTANCE.addViwiSubscribeFilter(ViwiResource.CSM_MQTT_OPERATION_TYPE, new ServiceManagementViwiSubscribeFilter(mqttOpIds));
        ViwiSubscribeFilter.INSTANCE.addViwiSubscribeFilter(ViwiResource.CSM_HTTP_OPERATION_TYPE, new ServiceManagementViwiSubscribeFilter(httpOpIds));

        // Each action runs now if the service is registered, otherwise once the service manager
        // observer reports it ready.
        subscribeToServiceStartUp("telephonyService", () -> mCapabilitiesManagementManager.onTelephonyManagerStarted(new TelephonyManager()));
        subscribeToServiceStartUp("provisioningService", () -> {
                    mProvisioningManager = (IProvisioningManager) ServiceManager.getSystemServiceInterfaceEx("provisioningService");
                    mProvisioningManager.addListener(mProvisioningListener.getInterface());
                });
        subscribeToServiceStartUp("SITMTokenManagerService",
                () -> ((ISitmTokenManager) ServiceManager.getSystemServiceInterfaceEx("SITMTokenManagerService"))
                        .addSitmTokenListener(mSitmTokenListener));

        mDiagPrivacySimModeValue = readDiagnosticPrivacySimModeFromSharedPrefs();
        notifySharedPreferenceChanges();
        // Sends the ECU capability once at start; later sends come from mConfigurationListener.
        sendVehicleInstalledBaseToViWi();

        mMessengerBroker.subscribe(SystemPubSubTopic.CoreServiceManagemenet.VEHICLE_LANGUAGE, mVehicleLanguageListener);
        mMessengerBroker.subscribe(SystemPubSubTopic.CoreServiceManagemenet.TRANSACTION_STATE_LIST_REQ, mTransactionStateListener);
        mMessengerBroker.subscribe(SystemPubSubTopic.CoreServiceManagemenet.BACKEND_TRANSACTION_LIST, mBackendTransactionListListener);
        mMessengerBroker.subscribe(SystemPubSubTopic.CoreServiceManagemenet.VEHICLE_INSTALLED_BASE_REQUEST, mInstalledBaseReqListener);
        mMessengerBroker.subscribe(SystemPubSubTopic.CoreServiceManagemenet.ORUSTATUS_IND, mOruStatusListener);
        mMessengerBroker.subscribe(PubSubTopic.Diagnostics.DIAGMGR_JAVA_ROUTINE_REQ, mDiaJavaRoutineListener);
        mMessengerBroker.subscribe(SystemPubSubTopic.CoreServiceManagemenet.SOCKS_CONNECTION_REQUIRED_IND,mConnectionStatusListener);
        mMessengerBroker.subscribe(SystemPubSubTopic.ApnManagement.NOTIFY_CUSTOMER_DATA_PLAN, mCustomerDataPlanListener);
        mMessengerBroker.subscribe(SystemPubSubTopic.CoreServiceManagemenet.FACTORY_RESET_IN_PROGRESS, mFactoryResetInProgressListener);
        mMessengerBroker.subscribe(SystemPubSubTopic.CoreServiceManagemenet.TRANSACTION_CONNECTION_STATES, mTransactionConnectionStateListener);
        mMessengerBroker.subscribe(SystemPubSubTopic.CoreServiceManagemenet.TRANSACTION_MANAGEMENT_HASHES_ACKNOWLEDGE, mHashesAckMessageListener);
        // The request is published after mConnectionStatusListener is subscribed above, so the
        // answer is not missed.
        mMessengerBroker.publish(SystemPubSubTopic.CoreServiceManagemenet.SOCKS_CONNECTION_REQUIRED_REQ, null);
        // Publishes the SIM status restored from preferences; later changes are published by
        // checkSimOperationStatus.
        mMessengerBroker.publish(SystemPubSubTopic.CoreServiceManagemenet.SIM_OPERATIONAL_STATUS, mSIMOperationStatus);
        return 0;
    }

    @Override
    public void onDestroy() {
        // Undoes the subscriptions made in onStartCommand and removes the binder registration and
        // the vehicle configuration listener.
        mMessengerBroker.unsubscribe(SystemPubSubTopic.CoreServiceManagemenet.VEHICLE_TRANSACTION_TYPE_LIST, mVttlListener);
        mMessengerBroker.unsubscribe(SystemPubSubTopic.CoreServiceManagemenet.VEHICLE_TRANSACTION_ACTIVATION_TYPE_LIST, mVtatlListener);
        mMessengerBroker.unsubscribe(SystemPubSubTopic.CoreServiceManagemenet.VEHICLE_LANGUAGE, mVehicleLanguageListener);
        mMessengerBroker.unsubscribe(SystemPubSubTopic.CoreServiceManagemenet.TRANSACTION_STATE_LIST_REQ, mTransactionStateListener);
        mMessengerBroker.unsubscribe(SystemPubSubTopic.CoreServiceManagemenet.BACKEND_TRANSACTION_LIST, mBackendTransactionListListener);
        mMessengerBroker.unsubscribe(SystemPubSubTopic.CoreServiceManagemenet.VEHICLE_INSTALLED_BASE_REQUEST, mInstalledBaseReqListener);
        mMessengerBroker.unsubscribe(SystemPubSubTopic.CoreServiceManagemenet.ORUSTATUS_IND, mOruStatusListener);
        mMessengerBroker.unsubscribe(PubSubTopic.Diagnostics.DIAGMGR_JAVA_ROUTINE_REQ, mDiaJavaRoutineListener);
        mMessengerBroker.unsubscribe(SystemPubSubTopic.CoreServiceManagemenet.SOCKS_CONNECTION_REQUIRED_IND,mConnectionStatusListener);
        mMessengerBroker.unsubscribe(SystemPubSubTopic.ApnManagement.NOTIFY_CUSTOMER_DATA_PLAN, mCustomerDataPlanListener);
        mMessengerBroker.unsubscribe(SystemPubSubTopic.CoreServiceManagemenet.FACTORY_RESET_IN_PROGRESS, mFactoryResetInProgressListener);
        mMessengerBroker.unsubscribe(SystemPubSubTopic.CoreServiceManagemenet.TRANSACTION_CONNECTION_STATES, mTransactionConnectionStateListener);
        mMessengerBroker.unsubscribe(SystemPubSubTopic.CoreServiceManagemenet.TRANSACTION_MANAGEMENT_HASHES_ACKNOWLEDGE, mHashesAckMessageListener);
        ServiceManager.removeService("configurationService");
        removeConfigurationListener();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind for later binds.
        return true;
    }

    /**
     * A null or empty topic set is ignored. Otherwise the listener is stored with its topics,
     * indexed per topic, and notified at once with the current states of all its topics, so it
     * does not have to wait for a change.
     */
    private void addPubSubTopicStateListener(IPubSubTopicStateListener listener, Set<PubSubTopic> pubSubMsgIds) {
        if (pubSubMsgIds != null && !pubSubMsgIds.isEmpty()) {
            mPubSubMsgEnabledStateListener.put(listener.getImplementation(), pubSubMsgIds);
            for (PubSubTopic pubSubMsgId : pubSubMsgIds) {
                mSubscriptionHandler.addListener(pubSubMsgId, listener);
            }
            notifyPubSubTopicStateListeners(Collections.singleton(listener));
        }
    }

    /**
     * The listener is bound to the calling thread's looper. Only the eCall registration key
     * triggers a modem recalculation; that key is written by the diagnostic routine and the VTTL
     * listener.
     */
    private void notifySharedPreferenceChanges() {
        mSharedPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener(Looper.myLooper()) {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                Log.d(LOG_TAG, "SharedPrefsListener detected change in " + key);
                if (key != null && key.equals(PREFS_ECALL_NETWORK_REGISTRATION)) {
                    calculateAndPublishModemState();
                }
            }
        };


        SharedPreferences configuration = getSharedPreferences(PREFS_CONFIGURATION_MANAGER_MOD4, 0);
        configuration.registerOnSharedPreferenceChangeListener(mSharedPrefsListener);
        Log.d(LOG_TAG, "Subscribed to sharedPrefs changes");
    }

    /**
     * Removes the listener from both the topic index and the listener map; called by the API and
     * when a notification fails.
     */
    private void removePubSubActivationListener(IPubSubTopicStateListener listener) {
        mSubscriptionHandler.removeListener(listener);
        mPubSubMsgEnabledStateListener.remove(listener.getImplementation());
    }

    /**
     * Collects, as a set, every listener of any given topic, so a listener on several changed
     * topics is notified once. A null set gives an empty result.
     */
    private Set<IPubSubTopicStateListener> findListenersToUpdate(Set<PubSubTopic> pubSubTopics) {
        Set<IPubSubTopicStateListener> retVal = new HashSet<>();
        if (pubSubTopics != null) {
            Iterator<IPubSubTopicStateListener> listenerIterator;
            for (PubSubTopic pubSubTopic : pubSubTopics) {
                listenerIterator = mSubscriptionHandler.getIterator(pubSubTopic);
                if (listenerIterator.hasNext()) {
                    Log.d(LOG_TAG, "Notifying topic: " + pubSubTopic);
                }
                while (listenerIterator.hasNext()) {
                    retVal.add(listenerIterator.next());
                }
            }
        }
        return retVal;
    }

    /**
     * Each listener receives the state of all the topics it registered for, not just the changed
     * ones; unknown topics appear as (false, false). Listeners without stored topics are skipped,
     * and a RemoteException removes the listener.
     */
    private void notifyPubSubTopicStateListeners(Set<IPubSubTopicStateListener> listeners) {
        Log.d(LOG_TAG, "Notifying " + listeners.size() + " listeners");
        for (IPubSubTopicStateListener listener : listeners) {
            Set<PubSubTopic> pubSubTopics = mPubSubMsgEnabledStateListener.getOrDefault(listener.getImplementation(), Collections.emptySet());
            Map<PubSubTopic, PubSubTopicState> pubSubTopicStateMap = new HashMap<>();
            for (PubSubTopic pubSubTopic : pubSubTopics) {
                pubSubTopicStateMap.put(pubSubTopic, mPubSubTopicStateMap.getOrDefault(pubSubTopic, new PubSubTopicStateImpl(false, false)));
            }
            if (!pubSubTopicStateMap.isEmpty()) {
                try {
                    listener.onStateChanged(pubSubTopicStateMap);
                } catch (RemoteException ex) {
                    Log.w(LOG_TAG, "Was not able to notify state listener");
                    removePubSubActivationListener(listener);
                }
            }
        }
    }

    /**
     * Builds the voice service state from the merged list. A missing private eCall transaction is
     * reported inactive, with a disable reason present, no privacy conflict and no expired
     * license; missing ICL or ROA transactions are reported inactive. The same message goes to two
     * channels.
     */
    private void calculateAndPublishEcallActivationState() {
        boolean euEcallActivationState = getEuEcallState();
        Log.d(LOG_TAG, "EU eCall service activation state is: " + euEcallActivationState);
        boolean privateEcallActivationState = false;
        // Starts true, so a missing private eCall transaction reads as disabled for a reason.
        boolean isDisableReasonAvail = true;
        boolean isPrivacyConflict = false;
        boolean isLicenseExpired = false;
        Map<String, BackendTransaction> backendTransactionMap = mMergedTransactionList.getValidTransactions();
        BackendTransaction ecallTransactionState = backendTransactionMap.get(TransactionIdMod4.PRIVATE_ECALL.getTransactionId());

        if (ecallTransactionState != null) {
            privateEcallActivationState = ecallTransactionState.getActivationState();
            isDisableReasonAvail = !ecallTransactionState.getDisabledReasons().isEmpty();
            isPrivacyConflict = ecallTransactionState.getDisabledReasons().contains(BackendTransaction.DisabledReason.internalBlockedByPrivacy);
            // Checking whether the license is expired
            isLicenseExpired = isLicenseExpiredForPrivateEcall(ecallTransactionState.getDisabledReasons());
        }
        if (Log.isDebug()) {
            Log.d(LOG_TAG, "Private eCall service activation state is: " + privateEcallActivationState
                    + " (with DisabledReason " + isDisableReasonAvail +
                    " PrivacyConflict " + isPrivacyConflict +
                    " license expired " + isLicenseExpired + ")");
        }
        boolean iclActivationState = getBackendTransactionActivationState(backendTransactionMap.get(TransactionIdMod4.TRANSACTION_INFO_CALL.getTransactionId()));
        boolean roaActivationState = getBackendTransactionActivationState(backendTransactionMap.get(TransactionIdMod4.TRANSACTION_ROADSIDE_ASSISTANCE.getTransactionId()));
        Log.d(LOG_TAG, " The ICL activation state is: " + iclActivationState
                + " and ROA activation state is: " + roaActivationState);
        VoiceServiceActivationState voiceServiceActivationState = new VoiceServiceActivationState();
        voiceServiceActivationState.setStateEcallEu(euEcallActivationState);
        voiceServiceActivationState.setStateEcallPrivate(privateEcallActivationState);
        voiceServiceActivationState.setPrivacyConflictEcallPrivate(isPrivacyConflict);
        voiceServiceActivationState.setDisableReasonPresentEcallPrivate(isDisableReasonAvail);
        voiceServiceActivationState.setLicenseExpiredEcallPrivate(isLicenseExpired);
        voiceServiceActivationState.setStateIcl(iclActivationState);
        voiceServiceActivationState.setStateRoa(roaActivationState);

        mMessenger.publish(Channel.ECALL_AUX_CHANNEL, SystemPubSubId.ConfigurationManager.VOICE_SERVICE_ACTIVATION_STATE, voiceServiceActivationState);
        mMessenger.publish(ChannelIntern.BASEBAND_AUX_SYSTEM_CHANNEL, SystemPubSubId.ConfigurationManager.VOICE_SERVICE_ACTIVATION_STATE, voiceServiceActivationState);
    }

    /**
     * True when any reason is one of the four product reasons. For example,
     * [internalBlockedByPrivacy, productLicenseExpired] gives true, while [internalBlockedByOru]
     * alone gives false; null and empty lists give false.
     */
    private boolean isLicenseExpiredForPrivateEcall(List<BackendTransaction.DisabledReason> disabledReasons) {
        boolean isLicenseExpired = false;
        if (disabledReasons != null && !disabledReasons.isEmpty()) {
            // eCall service is disabled due to invalid license, license expired or license revoked
            for (BackendTransaction.DisabledReason disableReason : disabledReasons) {
                if (disableReason.equals(BackendTransaction.DisabledReason.productNoActiveProduct)
                        || disableReason.equals(BackendTransaction.DisabledReason.productNoLicense)
                        || disableReason.equals(BackendTransaction.DisabledReason.productLicenseExpired)
                        || disableReason.equals(BackendTransaction.DisabledReason.productLicenseRevoked)) {
                    isLicenseExpired = true;
                }
            }
        }
        return isLicenseExpired;
    }

    /**
     * A missing transaction counts as inactive.
     */
    private boolean getBackendTransactionActivationState(BackendTransaction transaction) {
        return transaction != null ? transaction.getActivationState() : false;
    }

    /**
     * Runs the action now if the service is registered; otherwise a new observer runs it when
     * SERVICES_STARTUP_READY arrives for that service. Each deferred call registers its own
     * observer.
     */
    private void subscribeToServiceStartUp(String serviceName, Runnable action) {
        if (null == ServiceManager.getSystemService(serviceName)) {
            String serviceReady[] = {serviceName};
            IServiceMangagerObserver observer = ((IServiceMangagerObserver) ServiceManager.getSystemServiceInterfaceEx("serviceManagerObserver"));
            observer.addServicesReadyObserver(Arrays.asList(serviceReady), (channel, id, message, data) -> {
                if (SystemPubSubId.ModSystemState.SERVICES_STARTUP_READY.equals(id)) {
                    action.run();
                }
            });
        } else {
            action.run();
        }
    }

    /**
     * Looked up on every call rather than kept in a field.
     */
    private IViwiServerService getViwiServerService() {
        return (IViwiServerService) ServiceManager.getSystemServiceInterfaceEx("viwiServerService");
    }

    //Listener to get the vehicle language updates
    private final MessageListener<VehicleLanguage> mVehicleLanguageListener =
            new MessageListener<VehicleLanguage>() {
                @Override
                public void onMessage(PubSubTopic pst, VehicleLanguage message, Bundle data) {
                    // A message without main language is ignored; otherwise the language index is
                    // republished as StatefulUInt8 with the second value fixed at 0.
                    LanguageInfo mainLanguage = message.getMainLanguage();
                    if (mainLanguage != null) {
                        Log.i(LOG_TAG, "Received Vehicle Language from ViWi: " + mainLanguage.toString());
                        mMessengerBroker.publish(PubSubTopic.Vehicle.LANGUAGE, new StatefulUInt8((short) mainLanguage.getIndex(), (short) 0));
                    }
                }
            };


    //Listener to get the transaction states request
    private final MessageListener<Null> mTransactionStateListener =
            new MessageListener<Null>() {
                @Override
                public void onMessage(PubSubTopic pst, Null message, Bundle data) {
                    // Each native request is answered with the complete current state list.
                    Log.i(LOG_TAG, "Received Transaction States request from Native");
                    publishTransactionStates();
                }
            };



    /**
     * Order: transaction states first, then eCall activation and modem mode, then the file save
     * and ViWi notification when the list changed.
     */
    private void applyMergedList() {
        Log.d(LOG_TAG, "apply Merged List()");
        publishTransactionStates();
        calculateAndPublishEcallActivationAndModemStatus();
        notifyVehicleTransactionTypeListViwi();
    }

    private void clearMergedList() {
        // Removes every entry except EU eCall through the key-set view. Afterwards
        // isMergedListEmpty reports true, while the EU eCall state used by the modem calculation
        // is kept.
        mMergedTransactionList.getValidAndInvalidTransactions().keySet().removeIf(transactionId -> !transactionId.equals(TransactionIdMod4.EU_ECALL.getTransactionId()));
        notifyVehicleTransactionTypeListViwi();
    }

    /**
     * True for no entries or for EU eCall alone; {EU_ECALL} gives true and {EU_ECALL, X} gives
     * false.
     */
    private boolean isMergedListEmpty() {
        Map<String, BackendTransaction> backendTransactionMap = mMergedTransactionList.getValidAndInvalidTransactions();
        return backendTransactionMap.size() == 0 ||
                (backendTransactionMap.size() == 1 && backendTransactionMap.containsKey(TransactionIdMod4.EU_ECALL.getTransactionId()));
    }

    /**
     * Only valid transactions are listed. Each entry carries the id length, the id's bytes and the
     * activation state, and the array length is sent as the count.
     */
    private void publishTransactionStates() {
        Map<String, BackendTransaction> backendTransactionMap = mMergedTransactionList.getValidTransactions();
        TransactionState[] transactionList = new TransactionState[backendTransactionMap.size()];
        int index = 0;
        for (BackendTransaction backendTransaction : backendTransactionMap.values()) {
            transactionList[index] = new TransactionState((short) backendTransaction.getTransactionId().length(),
                    backendTransaction.getTransactionId().getBytes(),
                    backendTransaction.getActivationState());
            index++;
        }
        TransactionStateListIndds transactionStateListIndds = new TransactionStateListIndds(transactionList.length, transactionList);
        mMessengerBroker.publish(SystemPubSubTopic.CoreServiceManagemenet.TRANSACTION_STATE_LIST_IND, transactionStateListIndds, (Bundle) null);
    }

    private void calculateAndPublishEcallActivationAndModemStatus() {
        calculateAndPublishEcallActivationState();
        calculateAndPublishModemState();
    }

    /**
     * Synchronized with the other merge methods. It clears the VTTL flag on all entries except EU
     * eCall, updates or creates the entries named in the VTTL, applies the local blocking reasons,
     * then removes entries found in neither list. Example: merged {A in both, B only in VTTL} and
     * a new VTTL [A] leaves A and drops B.
     */
    private synchronized void mergeTransactionsFromVttl(TTVICTVehicleTransactionTypeListV1 transactions) {
        if (transactions == null || transactions.getTransactionTypesList() == null) {
            Log.e(LOG_TAG, "VTTL is null");
            return;
        }

        List<TransactionType> transactionsList = transactions.getTransactionTypesList();

        if (transactionsList.isEmpty()) {
            Log.w(LOG_TAG, "VTTL does not contain any transactions");
        }
        Map<String, BackendTransaction> backendTransactionMap = mMergedTransactionList.getValidAndInvalidTransactions();
        List<String> faultyTransactions = new LinkedList<>();

        backendTransactionMap.forEach((transactionId, backendTransaction) -> {
            if (!transactionId.equals(TransactionIdMod4.EU_ECALL.getTransactionId())) {
                // Entries not named in this VTTL keep the flag cleared; cleanUpMergedList then
                // drops those that are not in the VTATL either.
                backendTransaction.clearAvailableInVttl();
            }
        });
        transactionsList.forEach(transaction -> {
            BackendTransaction backendTransaction;
            String transactionTypeId = transaction.getTransactionTypeId();
            // Known ids get the new VTTL data; unknown ids are logged and built from the VTTL
            // object alone, waiting for their activation.
            if (backendTransactionMap.containsKey(transactionTypeId)) {
                backendTransaction = backendTransactionMap.get(transactionTypeId);
                backendTransaction.setTransactionObject(transaction);
            } else {
                faultyTransactions.add(transactionTypeId);
                backendTransaction = new BackendTransaction.Builder()
                        .setTransactionObject(transaction).build();
                backendTransactionMap.put(transactionTypeId, backendTransaction);
            }
            // Local reasons are applied after the transaction object is set, because the privacy
            // check reads its privacy group list and the ORU check reads its ORU category.
            applyUserPrivacy(backendTransaction);
            applyORURunning(backendTransaction);
            applyFlightMode(backendTransaction);
            // Only the certificate transaction's CSR operation carries the registration URL stored
            // for provisioning.
            if (TransactionIdMod4.TRANSACTION_GENERATE_MOS_CERT_0075.getTransactionId().equals(transactionTypeId)) {
                checkRegisterAndPairingUrl(backendTransaction);
            }
        });
        if (!faultyTransactions.isEmpty()) {
            Log.w(LOG_TAG, "These transactionIDs are unavailable in the VTATL: " + faultyTransactions.toString());
        }
        cleanUpMergedList();
    }

    // This method does not remove transactions from the merged list. This is done by cleanUpMergedList(...).
    private synchronized void mergeTransactionActivationsFromVtatl(TTVICTVehicleTransactionActivationTypeListV1 transactionActivations) {
        if (transactionActivations == null || transactionActivations.getTransactionActivationTypesList() == null) {
            Log.e(LOG_TAG, "VTATL is null");
            return;
        }

        List<TransactionActivationType> transactionActivationList = transactionActivations.getTransactionActivationTypesList();

        if (transactionActivationList.isEmpty()) {
            Log.w(LOG_TAG, "VTATL does not contain any transactions");
        }
        Map<String, BackendTransaction> backendTransactionMap = mMergedTransactionList.getValidAndInvalidTransactions();

        List<String> faultyTransactions = new LinkedList<>();

        // EU eCall is exempt from clearing in both merges, so once created it keeps its flags and
        // survives every cleanup.
        backendTransactionMap.forEach((transactionId, backendTransaction) -> {
            if (!transactionId.equals(TransactionIdMod4.EU_ECALL.getTransactionId())) {
                backendTransaction.clearAvailableInVtatl();
            }
        });
        transactionActivationList.forEach(activation -> {
            if (backendTransactionMap.containsKey(activation.getTransactionTypeId())) {
                BackendTransaction transactionToUpdate = backendTransactionMap.get(activation.getTransactionTypeId());
                transactionToUpdate.setTransactionActivationObject(activation);
                applyUserPrivacy(transactionToUpdate);
                applyORURunning(transactionToUpdate);
                applyFlightMode(transactionToUpdate);
            } else {
                faultyTransactions.add(activation.getTransactionTypeId());
                BackendTransaction.Builder builder = new BackendTransaction.Builder().setTransactionActivationObject(activation);
                if (activation.getTransactionTypeId().equals(TransactionIdMod4.EU_ECALL.getTransactionId())) {
                    // A new EU eCall entry is also marked as present in the VTTL, even though no
                    // VTTL named it.
                    backendTransactionMap.put(TransactionIdMod4.EU_ECALL.getTransactionId(), builder.setAvailableInVttl().build());
                } else {
                    backendTransactionMap.put(activation.getTransactionTypeId(), builder.build());
                }
            }
        });

        if (!faultyTransactions.isEmpty()) {
            Log.w(LOG_TAG, "These transactionIDs are unavailable in the VTTL: " + faultyTransactions.toString());
        }
        cleanUpMergedList();
    }

    // This method clean up the merged list and remove transactions, which are not present in the VTTL and the VTATL.
    private void cleanUpMergedList() {
        // An entry stays when either flag is set; an id named only in the VTATL is kept but marked
        // absent from the VTTL.
        mMergedTransactionList.getValidAndInvalidTransactions().values().removeIf(backendTransaction ->
                !(backendTransaction.isAvailableInVtatl()) && !(backendTransaction.isAvailableInVttl()));
    }

    /**
     * Reapplies the ORU rule to every entry after the running flag changed.
     */
    private synchronized void mergeTransactionActivationsFromORUStatus() {
        Map<String, BackendTransaction> backendTransactionMap = mMergedTransactionList.getValidAndInvalidTransactions();
        for (BackendTransaction backendTransaction : backendTransactionMap.values()) {
            applyORURunning(backendTransaction);
        }
    }

    /**
     * Adds internalBlockedByOru and deactivates only when the block starts; removes it when the
     * block ends and reactivates only if no other reason remains and the VTATL names the
     * transaction. Example: reasons [internalBlockedByOru, internalBlockedByPrivacy] at the end of
     * an update leave the privacy reason, so the transaction stays inactive.
     */
    private void applyORURunning(BackendTransaction backendTransaction) {
        OruCategory oruCategory = backendTransaction.getOruCategory();
        boolean blockedByORU = OruCategory.ORU_CATEGORY_INACTIVE_DURING_UPDATE.equals(oruCategory) && mIsOruStatusRunning;
        List<DisabledReason> disabledReasons = backendTransaction.getDisabledReasons();
        if (blockedByORU && !disabledReasons.contains(DisabledReason.internalBlockedByOru)) {
            disabledReasons.add(DisabledReason.internalBlockedByOru);
            backendTransaction.setActivationState(false);
        } else if (!blockedByORU && disabledReasons.contains(DisabledReason.internalBlockedByOru)) {
            disabledReasons.remove(DisabledReason.internalBlockedByOru);
            if (disabledReasons.isEmpty() && backendTransaction.isAvailableInVtatl()) {
                backendTransaction.setActivationState(true);
            }
        }
    }

    private synchronized void mergeTransactionActivationsFromPrivacy() {
        Map<String, BackendTransaction> backendTransactionMap = mMergedTransactionList.getValidAndInvalidTransactions();
        for (BackendTransaction backendTransaction : backendTransactionMap.values()) {
            applyUserPrivacy(backendTransaction);
        }
    }

    /**
     * Same add and remove pattern with internalBlockedByPrivacy; removing it never activates a
     * transaction the VTATL does not name or one with other reasons left.
     */
    private void applyUserPrivacy(BackendTransaction backendTransaction) {
        boolean blockedByPrivacy = isTransactionBlockedByPrivacy(backendTransaction);
        List<DisabledReason> disabledReasons = backendTransaction.getDisabledReasons();
        if (blockedByPrivacy && !disabledReasons.contains(DisabledReason.internalBlockedByPrivacy)) {
            disabledReasons.add(DisabledReason.internalBlockedByPrivacy);
            backendTransaction.setActivationState(false);
        } else if (!blockedByPrivacy && disabledReasons.contains(DisabledReason.internalBlockedByPrivacy)) {
            disabledReasons.remove(DisabledReason.internalBlockedByPrivacy);
            if (disabledReasons.isEmpty() && backendTransaction.isAvailableInVtatl()) {
                backendTransaction.setActivationState(true);
            }
        }
    }

    /**
     * Blocks when any group converts to an enabled-set member that is missing; groups that cannot
     * be converted are ignored. Example: groups [LOCATION_DATA, PERSONAL_DATA] with enabled
     * {PERSONAL_DATA, DORMANT_DATA} are blocked. An empty group list blocks unless every group is
     * enabled or the transaction is EU eCall.
     */
    private boolean isTransactionBlockedByPrivacy(BackendTransaction backendTransaction) {
        boolean isBlockedByPrivacy = false;
        List<PrivacyGroup> privacyGroups = backendTransaction.getPrivacyGroupList();
        if (!privacyGroups.isEmpty()) {
            for (PrivacyGroup privacyGroup : privacyGroups) {
                PrivacyGroupEnum setting = convertToPrivacyGroupEnum(privacyGroup);
                if (setting == null || mEnabledPrivacyGroups.contains(setting)) {
                    continue;
                } else {
                    isBlockedByPrivacy = true;
                    break;
                }
            }
        } else {
            Log.w(LOG_TAG, "PrivacyGroup is required for the transaction " + backendTransaction.getTransactionId());
            if ((!mEnabledPrivacyGroups.containsAll(EnumSet.allOf(PrivacyGroupEnum.class)))
                    && !TransactionIdMod4.EU_ECALL.getTransactionId().equals(backendTransaction.getTransactionId())) {
                isBlockedByPrivacy = true;
            }
        }
        return isBlockedByPrivacy;
    }

    /**
     * Unknown protocol values are logged and return null, which isTransactionBlockedByPrivacy
     * skips.
     */
    private PrivacyGroupEnum convertToPrivacyGroupEnum(PrivacyGroup privacyGroupType) {
        PrivacyGroupEnum privacy = null;
        switch (privacyGroupType) {
            case PRIVACY_GROUP_LOCATION_DATA:
                privacy = PrivacyGroupEnum.LOCATION_DATA;
                break;

            case PRIVACY_GROUP_PERSONAL_DATA:
                privacy = PrivacyGroupEnum.PERSONAL_DATA;
                break;

            case PRIVACY_GROUP_CONSENT_DATA:
                privacy = PrivacyGroupEnum.ANONYMOUS_CONSENT_DATA;
                break;

            case PRIVACY_GROUP_TRACKING_DATA:
                privacy = PrivacyGroupEnum.TRACKING_DATA;
                break;

            case PRIVACY_GROUP_ANONYMOUS_DATA:
                privacy = PrivacyGroupEnum.ANONYMOUS_DATA;
                break;

            case PRIVACY_GROUP_INTEREST_CONSIDERATION_DATA:
                privacy = PrivacyGroupEnum.ANONYMOUS_INTEREST_DATA;
                break;

            case PRIVACY_GROUP_DORMANT_OPERATION:
                privacy = PrivacyGroupEnum.DORMANT_DATA;
                break;

            default:
                Log.w(LOG_TAG, "Privacy group could not be converted to internal format: " + privacyGroupType.name());
                break;
        }
        return privacy;
    }

    private void mergeTransactionActivationsFromDiagFlightMode() {
        Map<String, BackendTransaction> backendTransactionMap = mMergedTransactionList.getValidAndInvalidTransactions();
        for (BackendTransaction backendTransaction : backendTransactionMap.values()) {
            applyFlightMode(backendTransaction);
        }
    }

    /**
     * EU eCall is never touched. internalBlockedPermanently is the reason used for flight mode,
     * with the same add, remove and reactivate rules as the other reasons.
     */
    private void applyFlightMode(BackendTransaction backendTransaction) {
        if (!(TransactionIdMod4.EU_ECALL.getTransactionId().equals(backendTransaction.getTransactionId()))) {
            List<DisabledReason> disabledReasons = backendTransaction.getDisabledReasons();
            if (mFlightMode && !disabledReasons.contains(DisabledReason.internalBlockedPermanently)) {
                disabledReasons.add(DisabledReason.internalBlockedPermanently);
                backendTransaction.setActivationState(false);
            } else if (!mFlightMode && disabledReasons.contains(DisabledReason.internalBlockedPermanently)) {
                disabledReasons.remove(DisabledReason.internalBlockedPermanently);
                if (disabledReasons.isEmpty() && backendTransaction.isAvailableInVtatl()) {
                    backendTransaction.setActivationState(true);
                }
            }
        }
    }

    /**
     * Skips an empty list and one equal to the last snapshot. On a change it stores a new
     * snapshot, saves the list to file and tells ViWi once it runs. An empty merged list is
     * therefore never saved or announced.
     */
    private void notifyVehicleTransactionTypeListViwi() {
        if (!mMergedTransactionList.getValidAndInvalidTransactions().isEmpty() &&
                (mOldMergedTransactionList.getValidAndInvalidTransactions().isEmpty() ||
                        !mMergedTransactionList.getValidAndInvalidTransactions().equals(mOldMergedTransactionList.getValidAndInvalidTransactions()))) {
            Map<String, BackendTransaction> backendTransactions = new ConcurrentHashMap<>();
            // Each value is rebuilt through the BackendTransaction copy constructor, so the
            // snapshot holds separate objects from the entries the merges keep changing.
            mMergedTransactionList.getValidAndInvalidTransactions().entrySet().forEach(entry -> backendTransactions.put(entry.getKey(), new BackendTransaction(entry.getValue())));
            mOldMergedTransactionList.setBackendTransactionMap(backendTransactions);
            mVehicleListUtil.saveBackendTransactionListToFile(mMergedTransactionList);
            subscribeToServiceStartUp("viwiServerService",
                    () -> getViwiServerService().notifyBackendTransactionListChanged());
        } else {
            Log.d(LOG_TAG, "No change in list received " + mMergedTransactionList);
        }
    }

    /**
     * An empty hash is still stored, so the next hashes message carries the empty value for the
     * VTATL.
     */
    private void saveVtatlHashValueToSharedPreferences(TTVICTVehicleTransactionActivationTypeListV1 transactionActivations) {
        if (transactionActivations == null || transactionActivations.getVehicleTransactionActivationTypeListHash() == null) {
            Log.e(LOG_TAG, "Vtatl list is empty");
        } else {
            SharedPreferences sharedPreferences = getSharedPreferences(PREFS_CONFIGURATION_MANAGER_MOD4, 0);
            String hashValue = transactionActivations.getVehicleTransactionActivationTypeListHash();
            if (hashValue.isEmpty()) {
                Log.d(LOG_TAG, "The hash value is empty in vtatl");
            }
            sharedPreferences.edit().putString(PREFS_VTATL_HASH, hashValue).commit();
        }
    }

    /**
     * Same as for the VTATL: an empty VTTL hash is still stored and sent.
     */
    private void saveVttlHashValueToSharedPreferences(TTVICTVehicleTransactionTypeListV1 transactions) {
        if (transactions == null || transactions.getVehicleTransactionTypeListHash() == null) {
            Log.e(LOG_TAG, "Vttl list is empty");
        } else {
            SharedPreferences sharedPreferences = getSharedPreferences(PREFS_CONFIGURATION_MANAGER_MOD4, 0);
            String hashValue = transactions.getVehicleTransactionTypeListHash();
            if (hashValue.isEmpty()) {
                Log.d(LOG_TAG, "The hash value is empty in vttl");
            }
            sharedPreferences.edit().putString(PREFS_VTTL_HASH, hashValue).commit();
        }
    }

    /**
     * A key never stored gives the empty string.
     */
    private String readHashValueFromSharedPreference(String key) {
        String hashValue = "";
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_CONFIGURATION_MANAGER_MOD4, 0);
        if (sharedPreferences != null) {
            hashValue = sharedPreferences.getString(key, "");
        } else {
            Log.w(LOG_TAG, "ConfigurationManagerMod4 could not be read from shared preferences");
        }
        return hashValue;
    }

    /**
     * Only FULLY_OPERATIONAL counts as operational, and only a change acts. Becoming operational
     * applies the defaults, for example {DORMANT_DATA}, which is full privacy; losing it enables
     * all groups. Both ask ViWi to update its settings, then the status is stored and published.
     */
    private void checkSimOperationStatus(TTVICTVehicleTransactionActivationTypeListV1 transactionActivations) {
        if (transactionActivations != null && transactionActivations.getSimOperationStatus() != null) {
            SimOperationStatus newSIMOperationStatus = transactionActivations.getSimOperationStatus();
            Log.d(LOG_TAG, "Current Sim Operational Status is " + mSIMOperationStatus + ", new status is " + newSIMOperationStatus);
            boolean isNewSimStatusOperational = newSIMOperationStatus.equals(SimOperationStatus.SIM_OPERATION_STATUS_FULLY_OPERATIONAL);
            if (mSIMOperationStatus != isNewSimStatusOperational) {
                mSIMOperationStatus = isNewSimStatusOperational;
                Log.d(LOG_TAG, "New SIM Operation Status is " + mSIMOperationStatus);
                if (mSIMOperationStatus) {
                    Log.d(LOG_TAG, "Apply default privacy groups because Sim is operational");
                    applyPrivacyGroups(mDefaultPrivacyGroups, true);
                } else {
                    Log.d(LOG_TAG, "Enabling the privacy groups because Sim is not fully operational");
                    applyPrivacyGroups(EnumSet.allOf(PrivacyGroupEnum.class), true);
                }
                saveSIMOperationStatusToSharedPreference(mSIMOperationStatus);
                mMessengerBroker.publish(SystemPubSubTopic.CoreServiceManagemenet.SIM_OPERATIONAL_STATUS, mSIMOperationStatus);
            }
        } else {
            Log.e(LOG_TAG, "New SIM Operation Status is null");
        }
    }

    private void saveSIMOperationStatusToSharedPreference(boolean simOperationStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_CONFIGURATION_MANAGER_MOD4, 0);
        sharedPreferences.edit().putBoolean(PREFS_SIM_OPERATION_STATUS, simOperationStatus).commit();
    }

    /**
     * Defaults to false, so before any VTATL every privacy group is enabled when no stored set
     * exists.
     */
    private boolean readSIMOperationStatusFromSharedPreference() {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_CONFIGURATION_MANAGER_MOD4, 0);
        boolean isSimOperational = sharedPreferences.getBoolean(PREFS_SIM_OPERATION_STATUS, false);
        Log.d(LOG_TAG, "Reading Sim Operational from SharedPrefs: " + isSimOperational);
        return isSimOperational;
    }

    /**
     * Looks for the first CSR operation and stops there; its URL is stored only when the operation
     * has an HTTP part.
     */
    private void checkRegisterAndPairingUrl(BackendTransaction backendTransaction) {
        List<BackendOperation> operationList = backendTransaction.getOperationList();
        for (BackendOperation operation : operationList) {
            if (OPERATION_ID_CO_SEND_CSR.equals(operation.getOperationTypeId())) {
                HttpOperationType httpOperationType = operation.getHttpOperationType();
                if (httpOperationType != null) {
                    String url = httpOperationType.getUrl();
                    Log.d(LOG_TAG, "New RnP url received and saved: " + url);
                    saveRegisterAndPairingUrlToSharedPreference(url);
                }
                break;
            }
        }
    }

    /**
     * Written to the separate Provisioner preferences file under registrationUrl, replacing any
     * previous value.
     */
    private void saveRegisterAndPairingUrlToSharedPreference(String registerAndPairingUrl) {
        SharedPreferences sharedPreferences = getSharedPreferences("Provisioner", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("registrationUrl", registerAndPairingUrl);
        editor.commit();
    }

    /**
     * A null token is stored as "", so handleBackendTransactionList stops waiting for a token
     * afterwards; a list cached while waiting is handled now.
     */
    private final ISitmTokenListener mSitmTokenListener = new ISitmTokenListener() {
        @Override
        public void onSitmTokenAvailable(String token) {
            Log.i(LOG_TAG, "Received Sitm token");
            mSitmToken = token != null ? token : "";
            if (mBackendTransactionList != null) {
                handleBackendTransactionList();
            }
        }
    };

    /**
     * Caches the list, handles it, and publishes the communication state; the latter runs even
     * when handling is deferred for a missing token.
     */
    private final MessageListener<domain.vehicle.v2.models.backendtransactionlist.BackendTransactionList> mBackendTransactionListListener =
            new MessageListener<domain.vehicle.v2.models.backendtransactionlist.BackendTransactionList>() {
                @Override
                public void onMessage(PubSubTopic topic, domain.vehicle.v2.models.backendtransactionlist.BackendTransactionList transactionList, Bundle data) {
                    if (transactionList != null) {
                        mBackendTransactionList = transactionList;
                        handleBackendTransactionList();
                        handleModCommunicationState();
                    } else {
                        Log.e(LOG_TAG, "Received BE TransactionList from ViWi is null");
                    }
                }
            };

    // Updates the connected state of all topics whose connection state changed and notifies their listeners
    private final MessageListener<TransactionConnectionStates> mTransactionConnectionStateListener =
            new MessageListener<TransactionConnectionStates>() {
                @Override
                public void onMessage(PubSubTopic topic, TransactionConnectionStates connectionStates, Bundle data) {
                    // Compares each reported state with the previous one and updates the topics of
                    // changed names; a null state counts as false. Names missing from this message
                    // count as disconnected. Example: previous {a: true, b: true} and new {a:
                    // false} disconnects the topics of both a and b, and their listeners are
                    // notified once.
                    Set<PubSubTopic> changedTopics = new HashSet<>();
                    if (connectionStates.getConnectionStates() != null && !connectionStates.getConnectionStates().isEmpty()) {
                        Map<String, Boolean> newConnectionStates = connectionStates.getConnectionStates();
                        for (String connectionState : newConnectionStates.keySet()) {
                            Boolean newState = newConnectionStates.get(connectionState);
                            Boolean prevState = mConnectionStates.get(connectionState);
                            // Written back into the new map, so the stored state for this name is
                            // false rather than null.
                            if (newState == null) {
                                newState = false;
                                newConnectionStates.put(connectionState, newState);
                            }
                            if (prevState != null && prevState == newState) {
                                continue;
                            }
                            // Topics are known per name only from the last converted
                            // BackendTransactionList; a name without topics changes nothing.
                            Set<PubSubTopic> topicsForConnectionState = mConnectionStatePubSubMap.getOrDefault(connectionState, new HashSet<>());
                            for (PubSubTopic pubSubTopic : topicsForConnectionState) {
                                updatePubSubConnectedState(changedTopics, pubSubTopic, newState);
                            }
                        }
                        // Connection states that are no longer reported are treated as disconnected
                        Set<String> prevConnectionState = mConnectionStates.keySet();
                        prevConnectionState.removeAll(newConnectionStates.keySet());
                        for (String removedConnectionState : prevConnectionState) {
                            Set<PubSubTopic> topicsForConnectionState = mConnectionStatePubSubMap.getOrDefault(removedConnectionState, new HashSet<>());
                            for (PubSubTopic pubSubTopic : topicsForConnectionState) {
                                updatePubSubConnectedState(changedTopics, pubSubTopic, false);
                            }
                        }
                        // A message with no states leaves the stored map unchanged.
                        mConnectionStates = newConnectionStates;
                    }
                    if (!changedTopics.isEmpty()) {
                        notifyPubSubTopicStateListeners(findListenersToUpdate(changedTopics));
                    }
                }
            };

    /**
     * Changes the stored state object in place; topics without a state entry are neither changed
     * nor reported.
     */
    private void updatePubSubConnectedState(Set<PubSubTopic> changedTopics, PubSubTopic pubSubTopic, Boolean isConnected) {
        PubSubTopicStateImpl state = mPubSubTopicStateMap.get(pubSubTopic);
        if (state != null) {
            state.setConnected(isConnected);
            changedTopics.add(pubSubTopic);
        }
    }

    // Control parameters: 1 start, 2 check start, 3 request result, 4 stop.
    // Routine status: 16 succeeded, 17 failed, 18 already running.
    private void handleRoutineEcallNetworkRegistration(DiagmgrJavaRoutineReqds diagnosticRequest) {
        short routineStatus = 0;
        short currentControlParameter = diagnosticRequest.getControlParameter();
        SharedPreferences configuration = getSharedPreferences(PREFS_CONFIGURATION_MANAGER_MOD4, 0);

        // Start succeeds only while the modem mode is OFFLINE: inactive becomes ACTIVE with 16, an
        // already active routine answers 18, and any other mode answers 17. The routine result is
        // reset to 0 on every start request.
        switch (currentControlParameter) {
            case 1:
                if (mCurrentValModemMode == DIAG_PRIVACY_SIM_MODE_OFFLINE) {
                    if (mEcallNetworkRegistrationStatus == DIAG_ECALL_NETWORK_REGISTRATION_ACTIVE) {
                        routineStatus = 18;
                    } else {
                        mEcallNetworkRegistrationStatus = DIAG_ECALL_NETWORK_REGISTRATION_ACTIVE;
                        routineStatus = 16;
                    }
                } else {
                    routineStatus = 17;
                }
                mRoutineResultStatus = 0;
                break;

            // Check start answers 17 while the registration is still active and 16 once it is not.
            case 2:
                if (mEcallNetworkRegistrationStatus == DIAG_ECALL_NETWORK_REGISTRATION_ACTIVE) {
                    routineStatus = 17;
                } else {
                    routineStatus = 16;
                }
                break;

            // Returns the stored status itself, 0, 1 or the value the VTTL listener sets.
            case 3:
                routineStatus = mEcallNetworkRegistrationStatus;
                break;

            case 4:
                mEcallNetworkRegistrationStatus = DIAG_ECALL_NETWORK_REGISTRATION_INACTIVE;
                routineStatus = 16;
                break;

            // Other control parameters change nothing and answer with status 0.
            default:
                break;
        }
        // Stored after every request; the write fires mSharedPrefsListener, so a started
        // registration makes getModemStatus return ONLINE.
        configuration.edit().putInt(PREFS_ECALL_NETWORK_REGISTRATION, mEcallNetworkRegistrationStatus).commit();

        DiagmgrJavaRoutineRespds diagJavaRoutineRespds = new DiagmgrJavaRoutineRespds();
        diagJavaRoutineRespds.setRoutineId(188L);
        diagJavaRoutineRespds.setRoutineStatus(routineStatus);
        diagJavaRoutineRespds.setTransactionId(diagnosticRequest.getTransactionId());
        diagJavaRoutineRespds.setControlParameter(diagnosticRequest.getControlParameter());
        diagJavaRoutineRespds.setRoutineResult(mRoutineResultStatus);
        mMessengerBroker.publish(PubSubTopic.Diagnostics.DIAGMGR_JAVA_ROUTINE_RESP, diagJavaRoutineRespds);
    }

    /**
     * Reads the message config file as one string and parses it; a missing file or null content
     * raises IOException. Items need non-null ids and a non-empty operation id. Their ids are
     * added to the filter sets before the pubsub id is resolved, so items with unknown pubsub ids
     * still count for filtering but are not stored.
     */
    private void readCloudMessageConfiguration(Set<String> taIds, Set<String> mqttOpIds, Set<String> httpOpIds) throws IOException {
        CloudPusherMessageConfig cloudPusherMessageConfig;
        try (FileInputStream fileInputStream = new FileInputStream(SystemConfigData.getInstance().getCloudMessageConfigFile())) {
            DataInputStream dataInputStream = new DataInputStream(fileInputStream);
            CloudPusherMessageConfigJsonConverter jsonConverter = new CloudPusherMessageConfigJsonConverter();
            cloudPusherMessageConfig =
                (CloudPusherMessageConfig) jsonConverter.fromJsonString(
                    new BufferedReader(new InputStreamReader(dataInputStream))
                        .lines()
                        .collect(Collectors.joining("\n")));
        } catch (FileNotFoundException ex) {
            throw new IOException("Could not read CloudMessageConfig", ex);
        }
        // Both a failed conversion and a list-less config stop start-up through the IOException.
        if ((cloudPusherMessageConfig == null) || (cloudPusherMessageConfig.getConfigList() == null)) {
            throw new IOException("Could not read CloudMessageConfig.json: Content is null");
        }
        for (CloudPusherMessageConfigItem item : cloudPusherMessageConfig.getConfigList()) {
            String operationId = item.getOperationId();
            String pubSubId = item.getPubSubId();
            String protocol = item.getProtocol();
            // Items without an operation id or pubsub id are skipped entirely.
            if ((operationId != null) && (pubSubId != null) && !(operationId.isEmpty())) {
                taIds.add(item.getServiceId());
                String formatOperationID = mOperationIdFormat.format(operationId);
                if (protocol != null) {
                    switch (protocol) {
                        case "MQTT":
                            mqttOpIds.add(formatOperationID);
                            break;
                        case "HTTP":
                            httpOpIds.add(formatOperationID);
                            break;
                        default:
                            Log.w(LOG_TAG, "Unknown protocol " + protocol);
                            break;
                    }
                }
                logCloudJobOrCloudMessageIssues(pubSubId, item.getPayloadFormat(), item.getPayloadSchema());
                PubSubMsgId pubSubMsgId = getPubSubMsgId(pubSubId);
                if (pubSubMsgId != null) {
                    mFormattedOperationIdToPubSubMsgIdMap.put(formatOperationID, pubSubMsgId);
                    // The stored item's operation id is replaced with the formatted one.
                    item.setOperationId(formatOperationID);
                    mMessageConfigMap.put(pubSubId, item);
                } else {
                    Log.w(LOG_TAG, "Null pubsubMsgId for oid = " + operationId);
                }
            }
        }
    }

    /**
     * Same reading and checks as for messages, but every job's operation id counts as MQTT. Job
     * items keep their raw operation id; createMqttOperationList formats it when building
     * operations.
     */
    private void readCloudJobConfiguration(Set<String> taIds, Set<String> mqttOpIds) throws IOException {
        CloudPusherJobConfig mCloudPusherJobConfig;
        try (FileInputStream fileInputStream = new FileInputStream(SystemConfigData.getInstance().getCloudJobConfigFile())) {
            DataInputStream dataInputStream = new DataInputStream(fileInputStream);
            CloudPusherJobConfigJsonConverter jsonConverter = new CloudPusherJobConfigJsonConverter();
            mCloudPusherJobConfig =
                (CloudPusherJobConfig) jsonConverter.fromJsonString(
                    new BufferedReader(new InputStreamReader(dataInputStream))
                        .lines()
                        .collect(Collectors.joining("\n")));
        } catch (FileNotFoundException ex) {
            throw new IOException("Could not read CloudJobConfig", ex);
        }
        if ((mCloudPusherJobConfig == null) || (mCloudPusherJobConfig.getConfigList() == null)) {
            throw new IOException("Could not read CloudJobConfig.json: Content is null");
        }
        for (CloudPusherJobConfigItem item : mCloudPusherJobConfig.getConfigList()) {
            String operationId = item.getOperationId();
            String pubSubId = item.getPubSubId();
            if ((pubSubId != null) && (operationId != null) && !(operationId.isEmpty())) {
                taIds.add(item.getServiceId());
                // Formatted the same way as message ids, so both files share one key space in the
                // operation-id map.
                String formatOperationID = mOperationIdFormat.format(operationId);
                mqttOpIds.add(formatOperationID);
                logCloudJobOrCloudMessageIssues(pubSubId, item.getPayloadFormat(), item.getPayloadSchema());
                PubSubMsgId pubSubMsgId = getPubSubMsgId(pubSubId);
                if (pubSubMsgId != null) {
                    mFormattedOperationIdToPubSubMsgIdMap.put(formatOperationID, pubSubMsgId);
                    mJobConfigMap.put(pubSubId, item);
                } else {
                    Log.w(LOG_TAG, "Null pubsubMsgId for oid = " + operationId);
                }
            }
        }
    }

    /**
     * Only logs. For a ProtoBuf3 payload, matched without regard to case, the schema must be
     * non-empty and present in ProtobufHelper's map.
     */
    private void logCloudJobOrCloudMessageIssues(String pubSubId, String payloadFormat, String schema) {
        if (payloadFormat != null && (payloadFormat.length() > 0)) {
            if (payloadFormat.equalsIgnoreCase("ProtoBuf3")) {
                if (schema != null && (schema.length() > 0)) {
                    if (!ProtobufHelper.getAllProtoMap().containsKey(schema)) {
                        Log.w(LOG_TAG, "Protobuf3 entry for " + schema + " does not exist!");
                    }
                } else {
                    Log.w(LOG_TAG, "Empty schema for pubsubId:" + pubSubId);
                }
            }
        }
    }

    /**
     * A topic is tried first, then a plain pubsub id; null when neither matches.
     */
    private PubSubMsgId getPubSubMsgId(String pubSubId) {
        PubSubTopic pubSubTopic = SystemPubSubTopic.getPubSubTopicForString(pubSubId);
        return (pubSubTopic != null) ? pubSubTopic : SystemPubSubId.getPubSubIdForString(pubSubId);
    }


    /**
     * Collects HTTP operations of active transactions whose mapped message config uses HTTP. The
     * access point is the transaction's connection state, and auth type and scope are set only for
     * a non-empty scope. The cloud pusher always receives the resulting list with the token, even
     * an empty one.
     */
    private void configureCloudPusherConfiguration(domain.vehicle.v2.models.backendtransactionlist.BackendTransactionList transactionList) {
        List<CloudPusherMessageConfigUrlItem> messageConfig = new ArrayList<>();
        if ((transactionList != null) && (transactionList.getBackendTransactions() != null)) {
            for (domain.vehicle.v2.models.backendtransactionlist.BackendTransaction backendTransaction : transactionList.getBackendTransactions().values()) {
                List<domain.vehicle.v2.models.backendtransactionlist.BackendOperation> backedOperations = backendTransaction.getBackendOperations();
                if ((backendTransaction.getActivationState()) && (backedOperations != null)) {
                    for (domain.vehicle.v2.models.backendtransactionlist.BackendOperation backendOperation : backedOperations) {
                        PubSubMsgId pubSubMsgId = mFormattedOperationIdToPubSubMsgIdMap.get(backendOperation.getOperationId());
                        if (backendOperation instanceof domain.vehicle.v2.models.backendtransactionlist.HttpBackendOperation) {
                            if (pubSubMsgId != null) {
                                CloudPusherMessageConfigItem cloudPusherMessageConfigItem = mMessageConfigMap.get(pubSubMsgId.toString());
                                if ((null != cloudPusherMessageConfigItem) && ("HTTP".equals(cloudPusherMessageConfigItem.getProtocol()))) {
                                    domain.vehicle.v2.models.backendtransactionlist.HttpBackendOperation httpBackendOperation =
                                        (domain.vehicle.v2.models.backendtransactionlist.HttpBackendOperation) backendOperation;
                                    HttpOperation httpOperation = new HttpOperation(httpBackendOperation.getUniformResourceLocator());
                                    httpOperation.setAccessPoint(backendTransaction.getConnectionState());
                                    if (httpBackendOperation.getRequiredScopeOfAccessToken() != null && !(httpBackendOperation.getRequiredScopeOfAccessToken().isEmpty())) {
                                        // getAuthType returns null for unsupported levels, so such
                                        // operations carry a scope without auth type.
                                        httpOperation.setAuthType(getAuthType(httpBackendOperation.getAuthorizationLevel()));
                                        httpOperation.setScope(httpBackendOperation.getRequiredScopeOfAccessToken());
                                    }
                                    messageConfig.add(new CloudPusherMessageConfigUrlItem(cloudPusherMessageConfigItem, httpOperation));
                                }
                            }
                        }
                    }
                }
            }
        }
        ((ICloudPusher) ServiceManager.getSystemServiceInterfaceEx(
                "cloudPusherService")).setHttpMessageConfig(messageConfig, mSitmToken);
    }

    /**
     * PERSONALISED maps to USER and VEHICLE to DEVICE; a null or other level gives null.
     */
    private ITokenService.AuthType getAuthType(AuthorizationLevel authorizationLevel) {
        ITokenService.AuthType authType = null;

        if (authorizationLevel != null) {
            switch (authorizationLevel) {
                case PERSONALISED:
                    authType = ITokenService.AuthType.USER;
                    break;

                case VEHICLE:
                    authType = ITokenService.AuthType.DEVICE;
                    break;

                default:
                    Log.w(LOG_TAG, "Unsupported authorizationLevel" + authorizationLevel);
                    break;
            }
        }
        return authType;
    }

    //Returns the names of all enabled topics
    private List<String> getActiveOids(Map<PubSubTopic, PubSubTopicStateImpl> pubSubMsgEnabledMap) {
        if (pubSubMsgEnabledMap == null || pubSubMsgEnabledMap.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> activeOids = new ArrayList<>();
        // Topic names come from toString and are compared with the config items' pubSubId strings
        // in configureMqttConfiguration.
        for (PubSubTopic pubSubTopic: pubSubMsgEnabledMap.keySet()) {
            if (pubSubMsgEnabledMap.get(pubSubTopic).isEnabled()) {
                activeOids.add(pubSubTopic.toString());
            }
        }
        return activeOids;
    }

    //This Method passes the MQTT publish and subscribe operations of the enabled topics to the MQTT service
    private void configureMqttConfiguration(Map<PubSubTopic, PubSubTopicStateImpl> pubSubMsgEnabledStateMap) {
        // Keeps MQTT job items as subscriptions and MQTT message items as publications, only for
        // enabled topics; the connected flag is not considered. The broker list covers every
        // transaction's connection state.
        List<String> pubSubMsgIds = getActiveOids(pubSubMsgEnabledStateMap);
        List<CloudPusherJobConfigItem> mqttSubscribersMap = mJobConfigMap.values()
                .stream()
                .filter(entry -> "MQTT".equals(entry.getProtocol()) && pubSubMsgIds.contains(entry.getPubSubId()))
                .collect(Collectors.toList());
        List<CloudPusherMessageConfigItem> mqttPublishersMap = mMessageConfigMap.values()
                .stream()
                .filter(entry -> "MQTT".equals(entry.getProtocol()) && pubSubMsgIds.contains(entry.getPubSubId()))
                .collect(Collectors.toList());
        List<MqttOperation> mqttOpsSubscribeList = createMqttOperationList(mqttSubscribersMap);
        List<MqttOperation> mqttOpsPublishList = createMqttOperationList(mqttPublishersMap);
        IMqttService mqttService = (IMqttService)ServiceManager.getSystemServiceInterfaceEx("mqttService");
        mqttService.setMqttMessageConfig(getBrokerList(),mqttOpsPublishList, mqttOpsSubscribeList);
    }

    /**
     * Each item needs a transaction in the cached BackendTransactionList under its service id; the
     * connection state becomes the broker id. Message items also get ack, replace, retry and TTL
     * settings, and a negative TTL drops the item. For already formatted message ids, formatting
     * again changes nothing.
     */
    private List<MqttOperation> createMqttOperationList(List<? extends CloudPusherJobConfigItem> items) {
        List<MqttOperation> mqttOperations;
        Map<String, domain.vehicle.v2.models.backendtransactionlist.BackendTransaction> backendTransactions = mBackendTransactionList.getBackendTransactions();
        mqttOperations = new ArrayList<>(items.size());
        MqttOperation op;
        for(CloudPusherJobConfigItem item : items){
            domain.vehicle.v2.models.backendtransactionlist.BackendTransaction backendTransaction = backendTransactions.get(item.getServiceId());
            if (backendTransaction != null) {
                String brokerId = backendTransaction.getConnectionState();
                op = createMqttOperation(mOperationIdFormat.format(item.getOperationId()), brokerId, item.getPubSubId(),
                        "NOT_USED", item.getServiceId(), item.getPayloadSchema(), ExtAuthEnum.SPIN);
                if (item instanceof CloudPusherMessageConfigItem) {
                    CloudPusherMessageConfigItem messageConfigItem = (CloudPusherMessageConfigItem)item;
                    op.setAckRequired(messageConfigItem.isAckRequired());
                    op.setReplacePrevious(messageConfigItem.isReplacePrevious());
                    int ttlSec = messageConfigItem.getTtlSec();
                    if (ttlSec < 0) {
                        Log.w(LOG_TAG, "Configuration of MqttOperation " + item.getOperationId() + "  has negative TTL "+ttlSec+" - ignore operation!");
                        continue;
                    }
                    // Integer.MAX_VALUE stands for the system default; any other value, for
                    // example 3, is used as it is.
                    if (messageConfigItem.getMaxRetries() == Integer.MAX_VALUE) {
                        op.setMaxRetries(SystemConfigData.getInstance().getMqttPublishDefaultMaxRetries());
                    }
                    else {
                        op.setMaxRetries(messageConfigItem.getMaxRetries());
                    }
                    op.setTtlSec(ttlSec);
                }
                mqttOperations.add(op);
            }
            else {
                Log.w(LOG_TAG, "MqttOperation is not created. No VTTL transaction found for CloudPusherJobConfigItem.serviceId="+item.getServiceId());
            }
        }
        return mqttOperations;
    }

    /**
     * The operation id fills two constructor positions, QoS is fixed to QoS_1, and the other
     * constants are the same for every operation.
     */
    private MqttOperation createMqttOperation(String operationId, String brokerId, String pubsubId, String deviceDiagnosticAddress, String transactionId, String payloadSchema, ExtAuthEnum extAuth) {
        return new MqttOperation(null, false, brokerId, null, operationId, "QoS_1", transactionId, operationId, pubsubId, payloadSchema, deviceDiagnosticAddress, true, (short) 0, extAuth);
    }



    // We wait until the following is true:
    // a) The transaction list from RnP is not empty
    // b) The BackendTransaction that indicates full VTTL availability is contained
    //
    // Which implies that the received transaction list does ALWAYS contain a transaction
    // that provides the state of full VTTL availability. If the feature flag "VTTL master" is not set, then
    // full VTTL availability is published right away.
    private void handleModCommunicationState() {
        if (SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.VTTL_MASTER)) {
            Map<String, domain.vehicle.v2.models.backendtransactionlist.BackendTransaction> backendTransactions = mBackendTransactionList.getBackendTransactions();
            domain.vehicle.v2.models.backendtransactionlist.BackendTransaction fullVttlAvailableTransaction = backendTransactions.get(TransactionIdMod4.TRANSACTION_FULL_VTTL_AVAILABLE.getTransactionId());
            // An active full-VTTL transaction publishes 3. Otherwise 2 is published only after
            // REGISTRATION_DONE, and nothing is published before.
            if (fullVttlAvailableTransaction != null && fullVttlAvailableTransaction.getActivationState()) {
                Log.d(LOG_TAG, "Received BE TransactionList contains transaction ID: " + TransactionIdMod4.TRANSACTION_FULL_VTTL_AVAILABLE);
                publishModCommunicationState(3);
            } else if (mProvisioningStatus == ProvisioningState.REGISTRATION_DONE) {
                Log.d(LOG_TAG, "ModCommunicationState msg is published with REGISTRATION_DONE state");
                publishModCommunicationState(2);
            }
        } else {
            publishModCommunicationState(3);
        }
    }

    /**
     * One broker per distinct connection state, each pointing to the local broker with the SITM
     * token as password, or "" when none arrived. Transactions on states a, a and b give brokers a
     * and b.
     */
    private Map<String, MqttBroker> getBrokerList()
    {
        Map<String, domain.vehicle.v2.models.backendtransactionlist.BackendTransaction> backendTransactions = mBackendTransactionList.getBackendTransactions();
        Map<String, MqttBroker> mMqttBrokerMap = new HashMap<>();
        String password = mSitmToken != null ? mSitmToken : "";
        String urlBroker;
        String executionEnvironment = System.getenv("ExecutionEnvironment");
        if ("IntegrationTest".equals(executionEnvironment)) {
            urlBroker = NATIVE_BROKER_ADDRESS_INTEGRATION_TESTS;
        }
        else {
            urlBroker = NATIVE_BROKER_ADDRESS;
        }
        for (domain.vehicle.v2.models.backendtransactionlist.BackendTransaction backendTransaction : backendTransactions.values()) {
            String brokerId =  backendTransaction.getConnectionState();
            if(!mMqttBrokerMap.containsKey(brokerId)){
                MqttBroker broker = new MqttBroker(brokerId, urlBroker, "Java", password, 0, true, -1, true);
                mMqttBrokerMap.put(brokerId, broker);
            }
        }
        return mMqttBrokerMap;
    }

    /**
     * Local broker endpoints; the integration-test endpoint differs only in its port.
     */
    private static final String NATIVE_BROKER_ADDRESS = "tcp://[::1]:1883";
    private static final String NATIVE_BROKER_ADDRESS_INTEGRATION_TESTS = "tcp://[::1]:1882";

    /**
     * Synchronized with the merges. Order: cloud pusher HTTP config, topic states from the list,
     * MQTT config from the updated states, listener notification for changed topics, then the TAR.
     */
    private synchronized void handleBackendTransactionList() {
        // Waits for a token only while the token service is registered; without that service the
        // list is handled with a null token.
        if ((mSitmToken == null) && (ServiceManager.getSystemService("SITMTokenManagerService") != null)) {
            Log.w(LOG_TAG, "Could not handle BackendTransactionList as no SITM token was received until now. Caching received list.");
        } else if (mBackendTransactionList != null) {
            configureCloudPusherConfiguration(mBackendTransactionList);
            Set<PubSubTopic> changedTopics = convertBackendTransactionListToEnabledStateMap(mBackendTransactionList);
            configureMqttConfiguration(mPubSubTopicStateMap);
            notifyPubSubTopicStateListeners(findListenersToUpdate(changedTopics));
            mTarManager.calculateAndPublishTar();
        } else {
            Log.w(LOG_TAG, "Could not handle BackendTransactionList as it is null");
        }
    }

    /**
     * The default (false, false) is returned without being stored.
     */
    private PubSubTopicStateImpl getPubSubTopicState(PubSubTopic pubSubTopic) {
        return mPubSubTopicStateMap.getOrDefault(pubSubTopic, new PubSubTopicStateImpl(false, false));
    }

    /**
     * Rebuilds the connection map and computes each topic's state as (activation, current
     * connection state). Only states that differ are stored and returned. Example: topic T of an
     * active transaction on a connected state c gives (true, true); stored (true, false) before
     * makes T changed. Topics missing from the list keep their old state.
     */
    private Set<PubSubTopic> convertBackendTransactionListToEnabledStateMap(domain.vehicle.v2.models.backendtransactionlist.BackendTransactionList transactionList) {
        Set<PubSubTopic> changedTopics = new HashSet<>();
        mConnectionStatePubSubMap.clear();
        if ((transactionList != null) && (transactionList.getBackendTransactions() != null) && !transactionList.getBackendTransactions().isEmpty()) {
            List<domain.vehicle.v2.models.backendtransactionlist.BackendOperation> operations;
            PubSubTopic topic;
            Iterator<domain.vehicle.v2.models.backendtransactionlist.BackendOperation> operationsIter;
            domain.vehicle.v2.models.backendtransactionlist.BackendOperation operation;
            for (domain.vehicle.v2.models.backendtransactionlist.BackendTransaction transaction : transactionList.getBackendTransactions().values()) {
                operations = transaction.getBackendOperations();
                if ((operations != null) && !operations.isEmpty()) {
                    String connectionState = transaction.getConnectionState();
                    if (!mConnectionStatePubSubMap.containsKey(connectionState)) {
                        mConnectionStatePubSubMap.put(connectionState, new HashSet<>());
                    }
                    operationsIter = operations.iterator();
                    while (operationsIter.hasNext()) {
                        operation = operationsIter.next();
                        if (operation != null) {
                            topic = lookupPubSubTopic(operation.getOperationId());
                            if (topic != null) {
                                // A topic already changed earlier in this pass keeps its first
                                // result; later occurrences are only logged.
                                if (changedTopics.contains(topic)) {
                                    Log.w(LOG_TAG, "Multiple occurrences for operationId: " + operation.getOperationId());
                                } else {
                                    PubSubTopicStateImpl currentState = getPubSubTopicState(topic);
                                    PubSubTopicStateImpl newState = new PubSubTopicStateImpl(
                                        transaction.getActivationState(), mConnectionStates.getOrDefault(connectionState, Boolean.FALSE));
                                    if (!newState.equals(currentState)) {
                                        mPubSubTopicStateMap.put(topic, newState);
                                        changedTopics.add(topic);
                                    }
                                }
                                // Added even when its state is unchanged, so later connection
                                // messages still reach this topic.
                                mConnectionStatePubSubMap.get(connectionState).add(topic);
                            }
                        } else {
                            Log.w(LOG_TAG, "TransactionId " + transaction.getTransactionId() + " contains invalid operationId (null)");
                        }
                    }
                }
            }
        }
        return changedTopics;
    }

    /**
     * Plain pubsub ids that are not topics give null and are left out of the topic states.
     */
    private PubSubTopic lookupPubSubTopic(String operationID) {
        PubSubMsgId pubSubMsgId = mFormattedOperationIdToPubSubMsgIdMap.get(operationID);
        return (pubSubMsgId instanceof PubSubTopic) ? (PubSubTopic) pubSubMsgId : null;
    }

    /**
     * Stored as enum names in the separate PrivacyGroup file under a key of the same name.
     */
    private void savePrivacyGroupSettingsToSharedPreferences(Set<PrivacyGroupEnum> activePrivacyGroupEnums) {
        Log.i(LOG_TAG, "Saving privacy to SharedPreferences: " + activePrivacyGroupEnums);
        SharedPreferences sharedPreferences = getSharedPreferences("PrivacyGroup", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet("PrivacyGroup", activePrivacyGroupEnums.stream().map(Enum::name).collect(Collectors.toSet()));
        editor.commit();
    }

    /**
     * With no stored set, it uses the defaults when the SIM is operational and every group
     * otherwise, and stores that result. Otherwise it reads the stored names. A stored empty set
     * stays empty here.
     */
    private EnumSet<PrivacyGroupEnum> readPrivacyGroupsFromSharedPrefs(EnumSet<PrivacyGroupEnum> defaultPrivacyGroups, boolean isSimOperational) {
        EnumSet<PrivacyGroupEnum> enabledPrivacyGroups = EnumSet.noneOf(PrivacyGroupEnum.class);
        SharedPreferences sharedPreferences = getSharedPreferences("PrivacyGroup", 0);
        if (sharedPreferences != null) {
            if (!sharedPreferences.contains("PrivacyGroup")) {
                if (isSimOperational) {
                    Log.i(LOG_TAG, "Privacy sharedPrefs is empty and sim is operational => loading default privacy groups");
                    enabledPrivacyGroups.addAll(defaultPrivacyGroups);
                } else {
                    Log.i(LOG_TAG, "Privacy sharedPrefs is empty and sim is NOT operational => enabling all privacy groups");
                    enabledPrivacyGroups.addAll(EnumSet.allOf(PrivacyGroupEnum.class));
                }
                savePrivacyGroupSettingsToSharedPreferences(enabledPrivacyGroups);
            } else {
                Set<String> stringSet = sharedPreferences.getStringSet("PrivacyGroup", null);
                for (Object privacyName : stringSet) {
                    if (privacyName instanceof String) {
                        // valueOf throws IllegalArgumentException for a name that no longer exists
                        // in the enum.
                        enabledPrivacyGroups.add(PrivacyGroupEnum.valueOf((String)privacyName));
                    }
                    else {
                        Log.w(LOG_TAG, "Unexpected value in shared preferences: " + privacyName);
                    }
                }
            }
            Log.d(LOG_TAG, "Enabled Privacy Groups: " + enabledPrivacyGroups);
        } else {
            Log.w(LOG_TAG, "PrivacyGroups could not be read from shared preferences");
        }
        return enabledPrivacyGroups;
    }

    /**
     * DORMANT_DATA alone, or every group when default_privacy_value is true.
     */
    private EnumSet<PrivacyGroupEnum> readPrivacyGroupsDefaultValues() {
        EnumSet<PrivacyGroupEnum> enabledPrivacyGroups = EnumSet.of(PrivacyGroupEnum.DORMANT_DATA);
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_CONFIGURATION_MANAGER_MOD4, 0);
        boolean isDefaultPrivacyValueConnected = sharedPreferences.getBoolean("default_privacy_value", false);
        if (isDefaultPrivacyValueConnected) {
            enabledPrivacyGroups = EnumSet.allOf(PrivacyGroupEnum.class);
        }
        return enabledPrivacyGroups;
    }

    /**
     * A null argument keeps the current set but still stores it and notifies. Transactions are not
     * re-evaluated here; callers run the privacy merge or a VTATL merge for that.
     */
    private void applyPrivacyGroups(EnumSet<PrivacyGroupEnum> activePrivacyGroupEnums, boolean requiresViWiPrivacySettingsUpdate) {
        if (activePrivacyGroupEnums != null) {
            mEnabledPrivacyGroups = activePrivacyGroupEnums;
        }
        savePrivacyGroupSettingsToSharedPreferences(mEnabledPrivacyGroups);
        processPrivacyModeChange(requiresViWiPrivacySettingsUpdate);
        Log.i(LOG_TAG, "New privacy settings are: " + mEnabledPrivacyGroups.toString());
    }

    /**
     * ViWi is notified on every call. Only a change from full privacy to not full privacy triggers
     * hashes, for example going from {DORMANT_DATA} to {DORMANT_DATA, LOCATION_DATA}.
     */
    private void processPrivacyModeChange(boolean requiresViWiPrivacySettingsUpdate) {
        boolean isFactoryDefaultSetting = isFactoryDefaultSetting(mDefaultPrivacyGroups, mEnabledPrivacyGroups);
        boolean isFullPrivacyActive = isFullPrivacyMode(mEnabledPrivacyGroups);
        getViwiServerService().notifyPrivacyGroupChanged(isFullPrivacyActive, isFactoryDefaultSetting, requiresViWiPrivacySettingsUpdate);
        if (mIsFullPrivacyActive != isFullPrivacyActive) {
            mIsFullPrivacyActive = isFullPrivacyActive;
            if (!mIsFullPrivacyActive) {
                Log.i(LOG_TAG, "Moved from full privacy to no privacy. Publishing hashes to the backend");
                handleHashesMessageTriggers();
            }
        }
    }

    private EnumSet<PrivacyGroupEnum> getPrivacyGroups() {
        return mEnabledPrivacyGroups;
    }

    /**
     * publishModemState drops results equal to the current mode.
     */
    private void calculateAndPublishModemState() {
        short newModemStatus = getModemStatus();
        publishModemState(newModemStatus);
    }

    /**
     * Acts only for TRUE while the SIM is operational: restores the defaults, re-evaluates privacy
     * on all transactions and applies the list.
     */
    private final MessageListener<Boolean> mFactoryResetInProgressListener =
            new MessageListener<Boolean>() {
                @Override
                public void onMessage(PubSubTopic topic, Boolean frInProgress, Bundle data) {
                    Log.i(LOG_TAG, "Received FactoryReset: " + frInProgress + ((!mSIMOperationStatus) ? ", but Sim is not operational yet, ignoring message." : ""));
                    if (Boolean.TRUE.equals(frInProgress) && mSIMOperationStatus) {
                        applyPrivacyGroups(mDefaultPrivacyGroups, true);
                        mergeTransactionActivationsFromPrivacy();
                        applyMergedList();
                    }
                }
            };

    /**
     * The EU_ECALL_ALWAYS_ON flag forces true; otherwise the EU eCall entry's state is used, valid
     * or not, and a missing entry gives false.
     */
    private boolean getEuEcallState() {
        boolean euEcallActivationState = false;
        if (SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.EU_ECALL_ALWAYS_ON)) {
            euEcallActivationState = true;
        } else {
            BackendTransaction euEcallTransactionState;
            if (null != (euEcallTransactionState = mMergedTransactionList.getValidAndInvalidTransactions().get(TransactionIdMod4.EU_ECALL.getTransactionId()))) {
                euEcallActivationState = euEcallTransactionState.getActivationState();
            }
        }
        return euEcallActivationState;
    }

    /**
     * Publishes only a changed mode; ViWi learns the new dormant flag once it runs.
     */
    private void publishModemState(short newModemStatus) {
        if (mCurrentValModemMode != newModemStatus) {
            mCurrentValModemMode = newModemStatus;
            mMessengerBroker.publish(SystemPubSubTopic.CoreServiceManagemenet.PRIVACY_MODE_REQUEST, new UInt8(mCurrentValModemMode));
            subscribeToServiceStartUp("viwiServerService", () -> {
                        getViwiServerService().notifyDormantModeChanged(getDormantMode());
                    });
        }
    }

    /**
     * Example: registered, no connection required, groups {DORMANT_DATA}, no registration routine,
     * diagnostic mode DORMANT and EU eCall active gives OFFLINE; the same with EU eCall inactive
     * gives DORMANT; adding LOCATION_DATA gives ONLINE.
     */
    private short getModemStatus() {
        // modem status calculation: EU  + Provisioning R&P (also status failed)
        short modemStatus;
        boolean euEcallActivationStatus = getEuEcallState();
        boolean isNetworkRegistrationActive = getNetworkRegistrationForEcallActive();
        boolean fullPrivacy = isFullPrivacyMode(mEnabledPrivacyGroups);
        if ((mProvisioningStatus == ProvisioningState.NOT_REGISTERED || mConnectionRequired || !fullPrivacy
                || isNetworkRegistrationActive || (mDiagPrivacySimModeValue == DIAG_PRIVACY_SIM_MODE_ONLINE))) {
            modemStatus = DIAG_PRIVACY_SIM_MODE_ONLINE;
        } else if (euEcallActivationStatus && (mDiagPrivacySimModeValue == DIAG_PRIVACY_SIM_MODE_DORMANT)) {
            modemStatus = DIAG_PRIVACY_SIM_MODE_OFFLINE;
        } else {
            modemStatus = DIAG_PRIVACY_SIM_MODE_DORMANT;
        }
        Log.i(LOG_TAG, "Calculated modemStatus is: " + modemStatus + " (because provisioning status " + mProvisioningStatus
                        + ", FullPrivacy " + fullPrivacy
                        + ", ConnectionRequired: " + mConnectionRequired
                        + ", NetworkRegistrationActive " + isNetworkRegistrationActive
                        + ", PrivacySimMode " + mDiagPrivacySimModeValue
                        + " and EUeCallActive " + euEcallActivationStatus + ")");
        return modemStatus;
    }

    /**
     * Reads preferences instead of the field, so values written by the diagnostic routine and the
     * VTTL listener are both seen.
     */
    private boolean getNetworkRegistrationForEcallActive() {
        boolean diagRoutineNetworkRegistration = false;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_CONFIGURATION_MANAGER_MOD4, 0);
        if (sharedPreferences != null) {
            diagRoutineNetworkRegistration = sharedPreferences.getInt(PREFS_ECALL_NETWORK_REGISTRATION, DIAG_ECALL_NETWORK_REGISTRATION_INACTIVE) == DIAG_ECALL_NETWORK_REGISTRATION_ACTIVE;
        }
        return diagRoutineNetworkRegistration;
    }

    /**
     * An unset value gives DORMANT.
     */
    private int readDiagnosticPrivacySimModeFromSharedPrefs() {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_CONFIGURATION_MANAGER_MOD4, 0);
        int diagPrivacySimModeValue = sharedPreferences.getInt("default_privacy_sim_mode", DIAG_PRIVACY_SIM_MODE_DORMANT);
        Log.d(LOG_TAG, "The diagnostic privacy SIM mode is  " + diagPrivacySimModeValue);
        return diagPrivacySimModeValue;
    }

    private final MessageListener<DiagmgrJavaRoutineReqds> mDiaJavaRoutineListener = new MessageListener<DiagmgrJavaRoutineReqds>() {
        @Override
        public void onMessage(PubSubTopic topic, DiagmgrJavaRoutineReqds diagRoutine, Bundle data) {
            Log.i(LOG_TAG, "Received a diagnostics java routine request: " + diagRoutine);
            // 188 is the eCall network registration routine
            if (diagRoutine.getRoutineId() == 188L) {
                handleRoutineEcallNetworkRegistration(diagRoutine);
            }
        }
    };

    /**
     * True for OFFLINE, DORMANT and the initial -1.
     */
    public boolean getDormantMode() {
        return !(DIAG_PRIVACY_SIM_MODE_ONLINE == mCurrentValModemMode);
    }

    /**
     * Resolves the topic from the id string on the VEHICLE_VAL channel on every call.
     */
    private void publishModCommunicationState(int communicationState) {
        PubSubTopic modCommunicateStateTopic = SystemPubSubTopic.getPubSubTopicForString(SystemPubSubId.CoreServiceManagemenet.MOD_COMMUNICATION_STATE.toString(), PubSubChannel.VEHICLE_VAL);
        mMessengerBroker.publish(modCommunicateStateTopic, new UInt16(communicationState));
    }

    /**
     * Example: defaults {DORMANT_DATA} and enabled {DORMANT_DATA} give true.
     */
    private boolean isFactoryDefaultSetting(EnumSet<PrivacyGroupEnum> defaultPrivacyGroups, EnumSet<PrivacyGroupEnum> activePrivacyGroups) {
        return defaultPrivacyGroups.equals(activePrivacyGroups);
    }

    /**
     * Full privacy means no groups or DORMANT_DATA alone; any other group makes it false.
     */
    private boolean isFullPrivacyMode(EnumSet<PrivacyGroupEnum> activePrivacyGroups) {
        return activePrivacyGroups.isEmpty() || activePrivacyGroups.equals(EnumSet.of(PrivacyGroupEnum.DORMANT_DATA));
    }


    /**
     * Read once at start; an unset value gives false.
     */
    private boolean readDiagnosticFlightModeFromSharedPrefs() {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_CONFIGURATION_MANAGER_MOD4, 0);
        boolean diagPrivacyFlightModeValue = sharedPreferences.getBoolean("flight_mode", false);
        Log.d(LOG_TAG, "The diagnostic flight mode is  " + diagPrivacyFlightModeValue);
        return diagPrivacyFlightModeValue;
    }

    /**
     * Flight mode stores an empty set; outside flight mode an empty set is replaced by the
     * defaults and stored. A non-empty set is left as it is.
     */
    private void updateEnabledPrivacyGroupsForFlightMode() {
        if (mFlightMode) {
            mEnabledPrivacyGroups = EnumSet.noneOf(PrivacyGroupEnum.class);
            savePrivacyGroupSettingsToSharedPreferences(mEnabledPrivacyGroups);
        } else if (mEnabledPrivacyGroups.isEmpty()) {
            mEnabledPrivacyGroups = mDefaultPrivacyGroups;
            savePrivacyGroupSettingsToSharedPreferences(mDefaultPrivacyGroups);
        }
    }



    /**
     * Null messages and 255 are ignored. Statuses 2 to 5 count as running, any other value does
     * not. Only a change of the running flag stores it, re-evaluates every transaction, computes
     * the TAR and applies the list.
     */
    private final MessageListener<OruStatus> mOruStatusListener =
            new MessageListener<OruStatus>() {
                @Override
                public void onMessage(PubSubTopic topic, OruStatus oruStatus, Bundle data) {
                    Log.d(LOG_TAG, "Received ORU status: " + oruStatus);
                    if (oruStatus != null) {
                        short currentOruStatus = oruStatus.getOruStatus();
                        // 255 is ignored
                        if (255 != currentOruStatus) {
                            // For example, 0 or 6 yields not running, which ends any ORU blocks.
                            boolean isOruStatusRunning = (4 == currentOruStatus
                                    || 5 == currentOruStatus
                                    || 2 == currentOruStatus
                                    || 3 == currentOruStatus);
                            if (isOruStatusRunning != mIsOruStatusRunning) {
                                mIsOruStatusRunning = isOruStatusRunning;
                                saveORUStatusToSharedPreferences(mIsOruStatusRunning);
                                mergeTransactionActivationsFromORUStatus();
                                mTarManager.calculateAndPublishTar();
                                applyMergedList();
                            }
                        }
                    }
                }
            };

    /**
     * Stored so the running flag is restored at the next start.
     */
    private void saveORUStatusToSharedPreferences(boolean oruStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_CONFIGURATION_MANAGER_MOD4, 0);
        sharedPreferences.edit().putBoolean(PREFS_ORU_STATUS, oruStatus).commit();
    }

    private boolean readORUStatusFromSharedPreference() {
        boolean oruStatus = false;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_CONFIGURATION_MANAGER_MOD4, 0);
        oruStatus = sharedPreferences.getBoolean(PREFS_ORU_STATUS, false);
        return oruStatus;
    }

    /**
     * Updates the connection-required flag from each message and recalculates the modem; unchanged
     * results are not republished.
     */
    private final MessageListener<Bool> mConnectionStatusListener = new MessageListener<Bool>() {

        @Override
        public void onMessage(PubSubTopic topic, Bool connectionStatus, Bundle data) {
            mConnectionRequired = connectionStatus.getValue();
            Log.d(LOG_TAG, "Received Connection Required: " + mConnectionRequired);
            ConfigurationManagerMod4Service.this.calculateAndPublishModemState();
        }
    };

    /**
     * Converts the external status; an unknown one is logged. Only a changed status is stored and
     * published, so repeated jobs with the same status do nothing.
     */
    private final MessageListener<TTBUNCONCTNotifyCustomerDataplanJobV1> mCustomerDataPlanListener =
            new MessageListener<TTBUNCONCTNotifyCustomerDataplanJobV1>() {
                @Override
                public void onMessage(PubSubTopic topic, TTBUNCONCTNotifyCustomerDataplanJobV1 notifyCustomerDataplanJob, Bundle data) {

                    if (null != notifyCustomerDataplanJob) {
                        DataPlanStatusEnum dataPlanStatus = DataPlanStatusEnum.fromExternalStatusType(notifyCustomerDataplanJob.getStatus());
                        if (null != dataPlanStatus) {
                            if (dataPlanStatus != mCustomerDataPlanStatus) {
                                Log.i(LOG_TAG, "Received DataplanJob with new status: " + dataPlanStatus);
                                mCustomerDataPlanStatus = dataPlanStatus;
                                saveDataPlanStatusToSharedPreferences(dataPlanStatus);
                                mMessengerBroker.publish(SystemPubSubTopic.CoreServiceManagemenet.DATA_PLAN_STATUS, dataPlanStatus);
                            } else {
                                Log.d(LOG_TAG, "Received DataplanJob with same status: " + dataPlanStatus);
                            }
                        } else {
                            Log.w(LOG_TAG, "Received DataplanJob with invalid status");
                        }
                    } else {
                        Log.e(LOG_TAG, "Received DataPlanJob without message");
                    }
                }
            };


    /**
     * A matching ack returns to idle and stops every hash timer. Any other ack, including one
     * arriving after the retries ended, restarts the inhibit delay and sends fresh hashes.
     */
    private final MessageListener<TTVICTHashesAckV1> mHashesAckMessageListener =
            new MessageListener<TTVICTHashesAckV1>() {
                @Override
                public void onMessage(PubSubTopic topic, TTVICTHashesAckV1 hashesAckMessage, Bundle data) {
                    if (isSameHashes(hashesAckMessage)) {
                        Log.i(LOG_TAG, "Hashes Ack is successful received and match with hash values");
                        mHashState = HashState.HASH_IDLE;
                        stopHashRetryTimer();
                    } else {
                        Log.i(LOG_TAG, "Acknowledgement hashes does not match current hash values");
                        startInhibitTimerAndPublishHashes();
                    }
                }
            };

    /**
     * IDLE means nothing is scheduled; RETRY_TIMER_ACTIVE means a message was sent and awaits its
     * ack, or waits for the topic; INHIBIT_TIMER_ACTIVE means a send is scheduled.
     */
    private enum HashState {
        HASH_IDLE,
        HASH_RETRY_TIMER_ACTIVE,
        HASH_INHIBIT_TIMER_ACTIVE
    }
}
