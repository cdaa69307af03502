/*
 * Bridges diagnostics traffic between the CP and the rest of the system. It mirrors CP adaptation
 * records, coding values and datasets into shared preferences, answers measurement-block and
 * adaptation-value requests, and records online-service connection and license states. Every
 * outbound CP request goes through a FIFO queue whose head is the one message in flight.
 * MessageSendingTask resends that head each retry interval until receivedMessage sees its
 * registered response and starts the next one. Readiness flags set by the response handlers let
 * checkServiceReady register the binder, and a handler-thread listener reports local preference
 * edits back to the CP.
 */
package coreservices.diagnostics;

import coreservices.CoreServices;
import coreservices.configuration.OnlineServiceId;
import coreservices.configuration.SystemConfigData;
import coreservices.diagnostics.codingvalues.CodingSettings;
import coreservices.diagnostics.codingvalues.CodingValues;
import coreservices.diagnostics.datasets.DatasetDiagnostics;
import coreservices.diagnostics.jsonconverter.BackendAddressConfigJsonConverter;
import coreservices.diagnostics.measurementblock.OnlineServiceConnection;
import coreservices.diagnostics.measurementblock.OnlineServicesMeasurements;
import coreservices.diagnostics.measurementblock.OnlineServicesStates;
import coreservices.diagnostics.measurementblock.Utils;
import coreservices.pubsub.Channel;
import coreservices.pubsub.IMessageListener;
import coreservices.pubsub.IServiceMangagerObserver;
import coreservices.pubsub.MessageListener;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.SystemPubSubId;
import coreservices.users.IUserListManager;
import coreservices.util.ArrayUtils;

import domain.javasystem.v1.models.DiagmgrAdaptationIndds;
import domain.javasystem.v1.models.DiagmgrDatasetCheckIndds;
import domain.javasystem.v1.models.DiagmgrGetAdaptationReqds;
import domain.javasystem.v1.models.DiagmgrGetAdaptationRespds;
import domain.javasystem.v1.models.DiagmgrGetAdaptationsetReqds;
import domain.javasystem.v1.models.DiagmgrGetAdaptationsetRespds;
import domain.javasystem.v1.models.DiagmgrGetDatasetReqds;
import domain.javasystem.v1.models.DiagmgrGetDatasetRespds;
import domain.javasystem.v1.models.DiagmgrGetDatasetVersionReqds;
import domain.javasystem.v1.models.DiagmgrGetDatasetVersionRespds;
import domain.javasystem.v1.models.DiagmgrJavaControlMonitorPathIndds;
import domain.javasystem.v1.models.DiagmgrJavaControlMonitorPathReqds;
import domain.javasystem.v1.models.DiagmgrJavaControlMonitorPathRespds;
import domain.javasystem.v1.models.DiagmgrJavaGetCodingRespds;
import domain.javasystem.v1.models.DiagmgrJavaRoutineReqds;
import domain.javasystem.v1.models.DiagmgrJavaRoutineRespds;
import domain.javasystem.v1.models.DiagmgrSetEventds;
import domain.vehicle.v1.models.DTCStatus;
import domain.vehicle.v1.models.DateTime;
import domain.vehicle.v1.models.DiagnosticsResponse;
import domain.vehicle.v1.models.Null;
import domain.vehicle.v1.models.UInt16;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;

import mitetec.app.Service;
import mitetec.content.Intent;
import mitetec.content.SharedPreferences;
import mitetec.os.Bundle;
import mitetec.os.Environment;
import mitetec.os.Handler;
import mitetec.os.HandlerThread;
import mitetec.os.IBinder;
import mitetec.os.Looper;
import mitetec.os.ServiceManager;
import mitetec.util.Log;

import org.eclipse.jetty.util.ajax.JSON;

import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

/**
 * This service plays the role of a messaging bridge between the CP and other MC services. Its main purpose is to make
 * sure that no two adaptation value requests are sent to the CP in parallel to avoid a mix-up of received response
 * with the initiating requests
 */
public class DiagnosticManagerService extends Service implements IDiagnosticManagerIntern {
    /**
     * Keyed by the service states that publishServiceState can report; the value is the record id
     * placed in the DTCStatus message. A state with no entry here is dropped silently by
     * publishServiceState, so a new state needs an entry here before it reaches the bus.
     */
    private static final Map<DiagnosticManagerIntern.ServiceState, Integer> SERVICE_STATE_TO_RECORD_ID_MAP =
            new EnumMap<DiagnosticManagerIntern.ServiceState, Integer>(DiagnosticManagerIntern.ServiceState.class);

    static {
        SERVICE_STATE_TO_RECORD_ID_MAP.put(DiagnosticManagerIntern.ServiceState.SERVICE_REGISTRY_REACHABLE, 8495840);
        SERVICE_STATE_TO_RECORD_ID_MAP.put(DiagnosticManagerIntern.ServiceState.PNC_VIWI_SERVICE_IMPLAUSIBLE, 8495842);
        SERVICE_STATE_TO_RECORD_ID_MAP.put(DiagnosticManagerIntern.ServiceState.PNC_VIWI_SERVICE_NOT_AVAILABLE, 8495841);
    }

    // List of messages to store requests or responses waiting for CP or SystemPP
    private LinkedBlockingQueue mMessageQueueForCP = new LinkedBlockingQueue();

    // Lookup table for finding expected response based on request
    private HashMap<String, String> mapReqResp = new HashMap<String, String>();

    /**
     * Tag on every log line of this class, so filtering on it shows the whole queue and startup
     * trace.
     */
    private static final String LOG_TAG = "DiagnosticManagerService";
    /**
     * Key of the factory-reset flag in the ConfigurationManager file. onCreate treats a missing
     * flag as true, and checkServiceReady writes false once the adaptation set is saved. The
     * change listener skips this key, so writing it never reaches the CP.
     */
    private static final String RESETFLAG = "isFactoryReset";
    private static final boolean DEBUG = true;
    /**
     * Running counter stamped onto outgoing CP requests. Most callers stamp first and increment
     * after, but requestCodingValues and addDirtyFlag increment first. publishAdaptationValue and
     * the broker listener increment it even though their response carries the requester's id, so
     * stamped values increase but skip numbers.
     */
    private long transactionID = 0L;
    /**
     * Binder created in onCreate. onBind returns it at once, but ServiceManager receives it only
     * from checkServiceReady, after the startup data is in place.
     */
    private IBinder mBinder;
    /**
     * Names of the preference files that hold adaptation values. initAllSharedPreferences attaches
     * the change listener and an Adaptation_Code entry to each, and getDirtyFlagAdaptationValues
     * scans only these files for DirtyFlagList entries.
     */
    private ArrayList<String> mExistingSharedPreferences;
    /**
     * The ConfigurationManager file; onCreate reads only the factory-reset flag from it, while
     * checkServiceReady clears that flag through its own getSharedPreferences call on the same
     * file.
     */
    private SharedPreferences mDiagnosticsSharedPref;
    /**
     * The FunctionalDiags file: connection-step codes, counters and times, online-service and
     * license states, per-step failure thresholds and the DirtyValuesNVM set. It is assigned
     * partway through onCreate, so loadConnectionStates, sendDirtyValuesNVMIndication and the step
     * and state writers depend on that assignment having run.
     */
    private SharedPreferences mFuncDiagnosticsSharedPref;
    /**
     * Adaptation-set request built in onCreate: every id in RecordIds.ADAPT_RECORD_IDS, or only
     * the dirty ids when a completed RnP is stored and dirty flags remain.
     */
    private DiagmgrGetAdaptationsetReqds setRequest;
    /**
     * Coding values from the last response with status 0; DiagnosisDefaults derives
     * mCodingValuesList from it.
     */
    private CodingValues mCodingValues;
    /**
     * Settings derived from mCodingValues, each naming its target file, key, type and value;
     * saveCodingValues() writes them in list order.
     */
    private ArrayList<CodingSettings> mCodingValuesList;
    /**
     * Channel-based bus carrying CP requests, CP responses and indications, vehicle signals and
     * the chunked diagnostic responses.
     */
    private Messenger mMessenger;
    /**
     * Topic-based broker used for adaptation traffic: incoming GET_ADAPTION_REQUEST messages plus
     * outgoing set and single-record requests.
     */
    private MessageBroker mMessageBroker;
    /**
     * Background thread whose looper runs the shared-preference change listener and the posted
     * allowIndCP toggles, keeping both in one ordered sequence.
     */
    private HandlerThread mHandlerThread;
    /**
     * Handler on which MessageSendingTask reposts itself for retries; it is separate from
     * mHandlerThread.
     */
    private Handler mHandler;

    /**
     * One listener instance registered on every file in mExistingSharedPreferences; it forwards
     * local edits to the CP while allowIndCP is true.
     */
    private ChangeListenerSharedPreferences onChangeListener;

    /**
     * File in the platform config directory that populateBackendOptions parses into
     * mBackendOptions.
     */
    private static final String BACKENDADDRESS_CONFIG_FILE = "BackendAddressConfig.json";
    /**
     * File in the platform config directory parsed by loadPureVariantsShPrefConfigJSONobject; it
     * is read only when a new boot sequence is flagged.
     */
    private static final String SHARED_PREFS_CONFIG_FILE = "SharedPreferencesConfig.json";
    /**
     * Backend choices keyed by name, handed to BackendAddress.write when record 169 arrives; it
     * stays null when the config file cannot be read or parsed.
     */
    private Map<String, BackendAddressConfig.BackendData> mBackendOptions;
    /**
     * The outer key is a preference file name and the inner map holds key-to-value pairs as parsed
     * from JSON. It stays null unless a new boot sequence loaded the file successfully.
     */
    private Map<String, Map<String, Object>> mSharedPrefsPredefinedValues;

    /**
     * Filled by the services-ready observer registered in onCreate. Until then, measurement
     * request 18634 finds it null and sends no reply.
     */
    private IUserListManager mUserListManager;
    /**
     * In-memory block of online-service states and licenses. It is built empty on factory reset,
     * loaded from FunctionalDiags otherwise, and replaced when routine 201 starts. Each write
     * method updates it first and then mirrors the values to FunctionalDiags.
     */
    private OnlineServicesStates stateMsrmtBlock;
    /**
     * In-memory block of connection-step success and failure codes, counters and times, built and
     * replaced alongside stateMsrmtBlock. Its counter date drives the counter reset on CLAMP_15
     * and on measurement reads.
     */
    private OnlineServiceConnection stepsMsrmtBlock;

    /**
     * Result reported for routine 201: 0 until a start request completes, then 2, which a later
     * stop request echoes back.
     */
    private int statusFactoryResetRoutine = 0;
    /**
     * Fallback timestamp for any time value not yet stored. Its date is fixed in onCreate, so
     * reads before onCreate would see the construction time instead.
     */
    private final Calendar defaultDate = Calendar.getInstance();
    /**
     * Field layouts of dataset 194, stored in LHD_Parameters; used both to parse dataset responses
     * and to write defaults.
     */
    private ArrayList<DatasetDiagnostics> mLocalHazadDetectionDataset;
    /**
     * Field layouts of dataset 193, stored in REM; used the same way as
     * mLocalHazadDetectionDataset.
     */
    private ArrayList<DatasetDiagnostics> mREMSUDDataset;

    // Number of Adaptation values.
    private int setRequestSize = 0;

    /**
     * Set once the adaptation-set response is parsed, or at once when no dirty flags remain after
     * a completed RnP. Besides gating readiness, it makes checkServiceReady clear the
     * factory-reset flag.
     */
    private boolean adaptationSetSaved = false;
    /**
     * Set when record 255 is saved, or up front when no FoD request is sent (feature flag off, or
     * no 255 among the dirty flags).
     */
    private boolean adaptationFoDSaved = false;
    /**
     * Set after coding values are written, and also when the CP answers with a non-zero status, so
     * a failed coding read does not hold readiness back.
     */
    private boolean codingValuesSaved = false;
    /**
     * True only once RecordIds.DATASET_RECORD_IDS is empty, meaning every pending dataset was
     * either found current or fully received.
     */
    private boolean datasetsSaved = false;
    /**
     * Set by any CONTROL_MONITOR_PATH response or indication; when already true in onCreate,
     * requestDTCValue sends no request.
     */
    private boolean indDTCReceived = false;
    /**
     * Becomes true when the binder is added. It then steers checkServiceReady into its waiting
     * branch, so with the bypass off the service is added only once.
     */
    private boolean serviceAdded = false;
    /**
     * Gate read by the change listener. It is changed only by lambdas posted to mHandlerThread, so
     * it flips in order with the listener's callbacks.
     */
    private boolean allowIndCP = true;
    /**
     * Cleared while the CP reports the communication-disturbed DTC bits. While it is false,
     * writeStepSuccess and writeStepFailure send no DTC events.
     */
    private boolean enabledDTC = true;
    /**
     * Set by initAllSharedPreferences when any adaptation file was empty; onCreate treats that
     * like a factory reset.
     */
    private boolean anyEmptyXMLfiles = false;
    /**
     * Read from ModVersionInfo in onCreate; when true, predefined values from the config JSON are
     * written over the preferences.
     */
    private boolean newBootSequence = false;

    // Time between retries for sending startup messages.
    private int retryTaskIntervalInMiliseconds = 10_000;

    /**
     * Read once when the instance is built. When set, MessageSendingTask sends each request once
     * per start with no retry, and checkServiceReady registers the service without waiting for the
     * startup flags.
     */
    private boolean isBypassEnabled = SystemConfigData.getInstance()
            .isFeatureFlagSet(SystemConfigData.FeatureFlags.DIAGNOSTICS_BYPASS_CP_RESPONSE);

    /**
     * Runs on the looper passed to the superclass, which onCreate takes from mHandlerThread, and
     * is shared by all adaptation files. It turns an edit to a mapped key into an adaptation
     * indication for the CP.
     */
    public class ChangeListenerSharedPreferences extends SharedPreferences.OnSharedPreferenceChangeListener {
        public ChangeListenerSharedPreferences(Looper looper) {
            super(looper);
        }

        // Reports a changed adaptation value to the CP.
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Skips the bookkeeping keys this class writes itself (both dirty sets, the file tag
            // and the reset flag) and any edit made while allowIndCP is false, so saving CP data
            // is not echoed back as an indication.
            if (!"DirtyValuesNVM".equals(key) && !"DirtyFlagList".equals(key) &&
                    !"Adaptation_Code".equals(key) &&
                    !RESETFLAG.equals(key) && allowIndCP) {
                Log.d(LOG_TAG, "Listener detected change in " + key);
                String adaptation_value = sharedPreferences.getString("Adaptation_Code", "");
                // Each file stores its own name under Adaptation_Code, so an edit to MinSpeedLimit
                // in the SpeedAlert file yields the lookup key "SpeedAlert.MinSpeedLimit".
                String keyInRecordMap = adaptation_value + "." + key;
                // Keys without a record id in RecordIds.recordMap stay local and produce no
                // indication.
                if (RecordIds.recordMap.get(keyInRecordMap) != null) {
                    long recordId = RecordIds.recordMap.get(keyInRecordMap).longValue();
                    Log.d(LOG_TAG, adaptation_value + " sending message with record id " + recordId);
                    // Status 5 is the value this listener uses for a local change. The ADAPTION
                    // handler in mDiagStartListener acts only on statuses 0, 128 and 129, so this
                    // status triggers nothing there.
                    DiagmgrAdaptationIndds adapObj = new DiagmgrAdaptationIndds(recordId, (short) 5);
                    // The record id stays in DirtyValuesNVM until the CP reports status 128 or 129
                    // for it; sendDirtyValuesNVMIndication resends whatever is left at the next
                    // start.
                    Set<String> dirtyNVMValues = mFuncDiagnosticsSharedPref
                            .getStringSet("DirtyValuesNVM", null);
                    // When the set was never stored, getStringSet returns the null default and no
                    // pending mark is made, though the indication below is still queued.
                    if (dirtyNVMValues != null) {
                        dirtyNVMValues.add(String.valueOf(recordId));
                        mFuncDiagnosticsSharedPref.edit()
                                .putStringSet("DirtyValuesNVM", dirtyNVMValues).commit();
                        Log.d(LOG_TAG, " Adding dirtyNVM flag " + recordId);

                    }
                    // Queued behind any in-flight CP request rather than sent directly.
                    prepareMessageSending(SystemPubSubId.Diagnostics.ADAPTION.toString(), adapObj);
                }
            }
        }
    }

    /**
     * Stores the last successful state of an online service and keeps the previous one as second last.
     *
     * @param serviceId
     * @param status
     * @param diagTimeMs
     * @param utcTimeMs
     */
    @Override
    public void writeServiceSuccessState(String serviceId, int status, long diagTimeMs, long utcTimeMs) {
        // The block is updated first, so getSecondLastSuccessState returns the entry that was last
        // before this call. Both slots are then persisted, so a restart restores them.
        stateMsrmtBlock.updateSuccessfulState(serviceId, status, diagTimeMs, utcTimeMs);
        OnlineServicesStates.StatusTimestamps second = stateMsrmtBlock.getSecondLastSuccessState(serviceId);
        // Stored under this service's LastSuccess slot names; the SecondSuccess write below copies
        // the shifted entry.
        saveOnlineSvcsStatesToSharedPreferences(serviceId, "LastSuccess", status, diagTimeMs,
                utcTimeMs);
        saveOnlineSvcsStatesToSharedPreferences(serviceId, "SecondSuccess",
                second.getStatusCode(), second.getDiagTime(), second.getUtcTime());
        Log.d(LOG_TAG, "writeServiceSuccessState");
    }

    /**
     * Stores the last failure state of an online service and keeps the previous one as second last.
     *
     * @param serviceId
     * @param status
     * @param diagTimeMs
     * @param utcTimeMs
     */
    @Override
    public void writeServiceFailureState(String serviceId, int status, long diagTimeMs, long utcTimeMs) {
        // Same sequence as writeServiceSuccessState on the failure slots: update, read the shifted
        // second entry, then persist LastFailure and SecondFailure.
        stateMsrmtBlock.updateFailureState(serviceId, status, diagTimeMs, utcTimeMs);
        OnlineServicesStates.StatusTimestamps second = stateMsrmtBlock.getSecondLastFailureState(serviceId);
        saveOnlineSvcsStatesToSharedPreferences(serviceId, "LastFailure", status, diagTimeMs,
                utcTimeMs);
        saveOnlineSvcsStatesToSharedPreferences(serviceId, "SecondFailure",
                second.getStatusCode(), second.getDiagTime(), second.getUtcTime());
        Log.d(LOG_TAG, "writeServiceFailureState");
    }

    /**
     * Resets the counters if the counter date has changed.
     *
     * @return Returns the measurement block for the core service connection states.
     */
    @Override
    public String getCoreServiceMeasurements() {
        // Use the instrument cluster time as current date.
        long currentDateInMilis = getMilisFromDiagTime();
        Log.d(LOG_TAG, "getCoreServiceMeasurements");
        // A true result means the block cleared its counters for a new date. The stored counters
        // and CounterDate are then reset too, keeping storage and block in step.
        boolean countersReset = stepsMsrmtBlock.compareCounterDates(currentDateInMilis);
        if (countersReset) {
            resetConnectionStatesInSharedPreferences(currentDateInMilis);
        }
        // Formatted only after the possible reset, so the returned counters already reflect it.
        return stepsMsrmtBlock.getBlockContentAsFormattedEncodedString();
    }

    /**
     * Get the state of the online services in the current cycle.
     *
     * @return Returns the measurement block for the services states.
     */
    @Override
    public String getOnlineServiceMeasurements() {
        // No date check here, unlike getCoreServiceMeasurements; the block is returned as it
        // stands.
        return stateMsrmtBlock.getBlockContentAsFormattedEncodedString();
    }

    /**
     * Returns null for every identifier.
     */
    public String getIdentificationData(Identifier diagId) {
        return null;
    }

    /**
     * Save the license state and expiration date for the given service.
     *
     * @param serviceId
     * @param state
     * @param expirationYear
     * @param expirationMonth
     * @param expirationDay
     */
    @Override
    public void setLicenseDetails(String serviceId, ServiceLicenseStatus state, int expirationYear,
            int expirationMonth, int expirationDay) {
        // Memory first, then FunctionalDiags, so loadMobileOnlineServicesStates restores the same
        // license after a restart.
        stateMsrmtBlock.setLicenseDetails(serviceId, state, expirationYear, expirationMonth, expirationDay);
        saveLicenseToSharedPreferences(serviceId, state, expirationYear, expirationMonth, expirationDay);
    }

    @Override
    public void writeStepSuccess(ConnectionSteps step, int status) {
        // Two clocks are recorded: real UTC from the system, and the instrument-cluster time from
        // getMilisFromDiagTime, which falls back to the system clock when no vehicle time is
        // published.
        long utcTimeMs = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
        long diagTimeMs = getMilisFromDiagTime();
        int currentStep = step.id();

        // The block increments this step's success counter; the value read back for persisting is
        // the updated one.
        stepsMsrmtBlock.updateSuccessState(currentStep, status, utcTimeMs, diagTimeMs);
        saveConnectionStateToSharedPreferences(true, currentStep, status, diagTimeMs, utcTimeMs,
                stepsMsrmtBlock.getSuccessCounter(currentStep));

        // In case last step successful reset the DTC event
        int nrSteps = ShPrefName.OnlineServiceFailedStepThresholdNames.NR_STEPS;
        // Only the last step, id NR_STEPS - 1, clears the event. With NR_STEPS = 5, success on
        // step 4 sends false, while steps 0 to 3 send nothing. Nothing is sent while enabledDTC is
        // false.
        if (enabledDTC && (currentStep == (nrSteps - 1))) {
            Log.d(LOG_TAG, "StepSuccess DTC enabled " + enabledDTC + " this is last step" +
                    (currentStep == (nrSteps - 1)));
            // Published directly on the messenger, outside the CP queue, so it neither waits for
            // nor holds up queued requests.
            DiagmgrSetEventds event = new DiagmgrSetEventds();
            event.setData(OSALMessagesInterpreter
                    .dataForDTCEvent((short) 7, false));
            mMessenger.publish(Channel.DIAGNOSTICS_CHANNEL, SystemPubSubId.Diagnostics.SET_EVENT, event);
        }
    }

    @Override
    public void writeStepFailure(ConnectionSteps step, int status) {
        long utcTimeMs = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
        long diagTimeMs = getMilisFromDiagTime();
        int currentStep = step.id();
        // The block increments the failure counter before the threshold check below reads it.
        stepsMsrmtBlock.updateFailureState(currentStep, status, utcTimeMs, diagTimeMs);
        saveConnectionStateToSharedPreferences(false, currentStep, status, diagTimeMs, utcTimeMs,
                stepsMsrmtBlock.getFailureCounter(currentStep));

        // In case number of failures in step at threshold send DTC or diagnostic event
        int stepFailuresThreshold = mFuncDiagnosticsSharedPref
                .getInt(OnlineServiceConnection.getFailureThresholdStringName(step), 0);
        Log.d(LOG_TAG, "Step Failure, DTC enabled " + enabledDTC + " failure threshold " +
                OnlineServiceConnection.getFailureThresholdStringName(step) + " " + stepFailuresThreshold);
        // A threshold of 0 disables the event. With a threshold of 3, the third failure in the
        // counting period brings the counter to 3 and sends the event as true. Every further
        // failure sends it again until the counters are reset.
        if ((stepFailuresThreshold != 0) && enabledDTC &&
                (stepsMsrmtBlock.getFailureCounter(currentStep) >= stepFailuresThreshold)) {
            Log.d(LOG_TAG, " DTC enabled setting DTC event to true");
            DiagmgrSetEventds event = new DiagmgrSetEventds();
            event.setData(OSALMessagesInterpreter
                    .dataForDTCEvent((short) 7, true));
            mMessenger.publish(Channel.DIAGNOSTICS_CHANNEL, SystemPubSubId.Diagnostics.SET_EVENT, event);
        }
    }

    /**
     * Builds epoch milliseconds in the default time zone from the instrument-cluster time on the
     * vehicle channel. When no time is published, the Calendar keeps the current system time,
     * milliseconds included.
     */
    public long getMilisFromDiagTime() {
        DateTime instrumentClusterTime = (DateTime) mMessenger.get(Channel.VEHICLE_CHANNEL,
                PubSubId.Vehicle.INSTRUMENTAL_CLUSTER_TIME);
        Calendar cal = Calendar.getInstance();
        if (instrumentClusterTime != null) {
            cal.set(Calendar.YEAR, instrumentClusterTime.getYear());
            // The vehicle month is 1-based while Calendar months start at 0, so month 1 maps to
            // Calendar.JANUARY (0) and month 12 to Calendar.DECEMBER (11).
            cal.set(Calendar.MONTH, instrumentClusterTime.getMonth() - 1);
            cal.set(Calendar.DATE, instrumentClusterTime.getDay());
            cal.set(Calendar.HOUR_OF_DAY, instrumentClusterTime.getHour());
            cal.set(Calendar.MINUTE, instrumentClusterTime.getMinute());
            cal.set(Calendar.SECOND, instrumentClusterTime.getSecond());
            // Zeroed because the cluster time has no milliseconds; otherwise the system clock's
            // milliseconds would remain in the result.
            cal.set(Calendar.MILLISECOND, 0);
        }
        return cal.getTimeInMillis();
    }

    @Override
    public void onCreate() {
        // Startup order matters: the messenger and handler thread exist before the subscriptions
        // and the preference listener, the adaptation files are prepared before the reset
        // decision, and the CP requests are queued last. Because the queue sends one request at a
        // time, the coding request goes out first when the queue is empty. The dataset-version,
        // adaptation, FoD, DTC and NVM messages then follow one by one as each expected response
        // arrives.
        mBinder = new DiagnosticManagerProxy(this).asBinder();
        mMessenger = CoreServices.getMessenger(this);
        mMessageBroker = new MessageBroker();

        // Handler for the message retries and thread for the shared preferences listener.
        mHandlerThread = new HandlerThread("DiagnosisChange");
        mHandler = new Handler();
        // Started before initAllSharedPreferences builds the change listener on this thread's
        // looper, and before any lambda is posted to that looper.
        mHandlerThread.start();

        // Set existing files, this will be used to initialize shared preferences.
        mExistingSharedPreferences = DiagnosisDefaults.setmExistingSharedPreferences();

        // Must run before adaptation data arrives, since record 169 is decoded against
        // mBackendOptions.
        populateBackendOptions();

        // Default date used when no time stamp is stored.
        defaultDate.set(2000, Calendar.JANUARY, 1, 0, 0, 0);

        // Set the dataset fields to be requested for diagnostics.
        mLocalHazadDetectionDataset = DiagnosisDefaults.populateDatasetLGIDefinitions();
        // The layouts must exist before the dataset-version response, which may write defaults
        // from them.
        mREMSUDDataset = DiagnosisDefaults.populateDatasetREM_SUDDefinitions();

        // Expected response for each request sent to the CP.
        mapReqResp = DiagnosisDefaults.populateMapReqRespDiagsMessages();

        // Start an observer to wait for the user list service readiness before requesting the service interface.
        String[] usrListService = new String[] { "userListService" };
        // The user-list service may not be up yet, so its interface is fetched only after the
        // observer reports SERVICES_STARTUP_READY for it.
        IServiceMangagerObserver observer = (IServiceMangagerObserver) ServiceManager
                .getSystemServiceInterfaceEx("serviceManagerObserver");
        observer.addServicesReadyObserver(Arrays.asList(usrListService), new IMessageListener() {
            @Override
            public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
                // Any other id on this callback is ignored, and mUserListManager stays null until
                // this one arrives.
                if (SystemPubSubId.ModSystemState.SERVICES_STARTUP_READY.equals(id)) {
                    mUserListManager = (IUserListManager) ServiceManager
                            .getSystemServiceInterface("userListService");
                }
            }
        });

        // Register listener for adaptation value requests on the message broker
        mMessageBroker.subscribe(SystemPubSubTopic.Diagnostics.GET_ADAPTION_REQUEST, mDiagStartListenerForPubSubTopics);

        // Register listener to communicate with CP process for changes in ADAPTION
        mMessenger.subscribe(Channel.DIAGNOSTICS_CHANNEL, SystemPubSubId.Diagnostics.GET_ADAPTION_RESPONSE,
                mDiagStartListener);
        // All CP responses and indications, plus CLAMP_15, share mDiagStartListener, which
        // dispatches on id; onDestroy removes the same set.
        mMessenger.subscribe(Channel.DIAGNOSTICS_CHANNEL, SystemPubSubId.Diagnostics.ADAPTION, mDiagStartListener);
        mMessenger.subscribe(Channel.DIAGNOSTICS_CHANNEL, SystemPubSubId.Diagnostics.GET_ADAPTIONSET_RESPONSE,
                mDiagStartListener);
        mMessenger.subscribe(Channel.DIAGNOSTICS_CHANNEL, PubSubId.Diagnostics.REQUEST, mDiagStartListener);
        mMessenger.subscribe(Channel.DIAGNOSTICS_CHANNEL, SystemPubSubId.Diagnostics.GET_CODING_IND, mDiagStartListener);
        mMessenger.subscribe(Channel.DIAGNOSTICS_CHANNEL, SystemPubSubId.Diagnostics.GET_CODING_RESPONSE,
                mDiagStartListener);
        mMessenger.subscribe(Channel.DIAGNOSTICS_CHANNEL, SystemPubSubId.Diagnostics.GET_DATASET_VERSION_RESP,
                mDiagStartListener);
        mMessenger.subscribe(Channel.DIAGNOSTICS_CHANNEL, SystemPubSubId.Diagnostics.GET_DATASET_RESP,
                mDiagStartListener);
        mMessenger.subscribe(Channel.DIAGNOSTICS_CHANNEL, SystemPubSubId.Diagnostics.DATASET_CHECK_IND,
                mDiagStartListener);
        // DTC response/indication is required before the service becomes ready.
        mMessenger.subscribe(Channel.DIAGNOSTICS_CHANNEL, SystemPubSubId.Diagnostics.CONTROL_MONITOR_PATH_IND,
                mDiagStartListener);
        mMessenger.subscribe(Channel.DIAGNOSTICS_CHANNEL, SystemPubSubId.Diagnostics.CONTROL_MONITOR_PATH_RESP,
                mDiagStartListener);
        mMessenger.subscribe(Channel.DIAGNOSTICS_CHANNEL, SystemPubSubId.Diagnostics.DIAGMGR_JAVA_ROUTINE_REQ,
                mDiagStartListener);
        // CLAMP_15 triggers a counter-date check for the connection-step counters.
        mMessenger.subscribe(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.CLAMP_15, mDiagStartListener);

        // Runs before the predefined values are written, so those writes already pass through the
        // registered listener and rely on allowIndCP being cleared first.
        initAllSharedPreferences();

        // Get mod version info shared preferences to check if a new boot sequence has been identified.
        newBootSequence = getSharedPreferences("ModVersionInfo", 0).getBoolean(
                "NewVersionBootUpOngoing", false);
        // Predefined values are applied only during a boot flagged in ModVersionInfo; otherwise
        // stored values are left untouched.
        if (newBootSequence) {
            loadPureVariantsShPrefConfigJSONobject();
            writePredefinedValuesToSharedPreferences();
        }
        else {
            Log.d(LOG_TAG, "No new boot sequence detected then no pure variant values for shared preferences loaded.");
        }

        // shared preferences to set and remove factory reset diagnostic value
        mDiagnosticsSharedPref = getSharedPreferences("ConfigurationManager", 0);
        // Assigned after the preference files are prepared; everything below that reads
        // FunctionalDiags relies on this line.
        mFuncDiagnosticsSharedPref = getSharedPreferences("FunctionalDiags", 0);

        // A missing flag defaults to true, so a first boot, or any adaptation file that
        // initAllSharedPreferences found empty, takes the factory-reset path.
        boolean isFactoryReset = mDiagnosticsSharedPref.getBoolean(RESETFLAG, true) || anyEmptyXMLfiles;
        // Read from the Provisioner file; below, it decides whether only dirty records or the full
        // set are requested.
        boolean rnpDoneOnce = getSharedPreferences("Provisioner", 0)
                .getBoolean("firstRnPHasHappend", false);
        Log.d(LOG_TAG, "Diagnosis Identify a Factory Reset or an Empty Shared Preferences File: " +
                isFactoryReset + " current R n P value = " + rnpDoneOnce);

        // Request coding values to CP.
        requestCodingValues();

        // Send request to CP for dataset versions.
        requestDatasetVersion();

        // Set diagnostic's adaption records
        RecordIds.setAdaptRecordIds();

        // Set the request for all adaption values.
        setRequest = new DiagmgrGetAdaptationsetReqds(RecordIds.ADAPT_RECORD_IDS.length, transactionID,
                RecordIds.ADAPT_RECORD_IDS);
        // Taken from the same array as the request, so size and request agree.
        setRequestSize = RecordIds.ADAPT_RECORD_IDS.length;

        // Factory reset: the measurement blocks start empty instead of being loaded, and every
        // adaptation record is requested.
        if (isFactoryReset) {
            try {
                stepsMsrmtBlock = new OnlineServiceConnection(false);
                stateMsrmtBlock = new OnlineServicesStates();

                Log.d(LOG_TAG, "Request all adaptation values .");
                // The set request goes through the broker; the counter moves on after the current
                // value was stamped into setRequest.
                prepareMessageSending(SystemPubSubTopic.Diagnostics.GET_ADAPTIONSET_REQUEST.toString(), setRequest);
                transactionID = transactionID + 1;

                if (SystemConfigData.getInstance()
                        .isFeatureFlagSet(SystemConfigData.FeatureFlags.LOAD_FOD_FROM_DIAGNOSTICS)) {
                    // Request FOD saved values.
                    DiagmgrGetAdaptationReqds setRequestFoD = new DiagmgrGetAdaptationReqds();
                    // Record 255 is fetched with its own single-record request. When the feature
                    // flag is off, adaptationFoDSaved is set at once so readiness does not wait
                    // for it.
                    setRequestFoD.setAdaptationID(255L);
                    setRequestFoD.setTransactionID(transactionID);
                    transactionID = transactionID + 1;
                    prepareMessageSending(SystemPubSubTopic.Diagnostics.GET_ADAPTION_REQUEST.toString(), setRequestFoD);
                }
                else {
                    adaptationFoDSaved = true;
                }

            }
            catch (Throwable e) {
                // Catches any Throwable. A failure here leaves the remaining steps of this block
                // undone, and if it happened during construction the blocks may still be null.
                Log.e(LOG_TAG, "Failed to proceed with factory reset actions. ", e);
            }
        }
        else {
            // Normal start: both blocks are restored from FunctionalDiags, and outdated counters
            // are reset.
            loadConnectionStates();
            loadMobileOnlineServicesStates();

            Log.d(LOG_TAG, "R n P status saved = " + rnpDoneOnce);
            // After a completed RnP, only records whose DirtyFlagList entries survived are
            // requested again. getDirtyFlagAdaptationValues also queues the FoD request when 255
            // is among them.
            if (rnpDoneOnce) {
                Log.d(LOG_TAG, "R n P successful, checking for internal dirty flags.");
                // Example: dirty flags {"150"} in one file and {"170","255"} in another queue a
                // single-record request for 255 and return 150 and 170 in set order, so a
                // two-entry set request follows.
                long[] dirtyValues = getDirtyFlagAdaptationValues();
                if (dirtyValues.length > 0) {
                    setRequest = new DiagmgrGetAdaptationsetReqds(dirtyValues.length, transactionID, dirtyValues);
                    setRequestSize = dirtyValues.length;
                    prepareMessageSending(SystemPubSubTopic.Diagnostics.GET_ADAPTIONSET_REQUEST.toString(), setRequest);
                    transactionID = transactionID + 1;
                }
                else {
                    Log.d(LOG_TAG, "No ODIS dirty flags detected. ");
                    // Nothing to fetch, so the adaptation set counts as saved and
                    // checkServiceReady may clear the factory-reset flag.
                    adaptationSetSaved = true;
                }
            }
            else {
                // Without a completed RnP the full set is requested again, as after a factory
                // reset, but with the blocks restored from storage.
                Log.d(LOG_TAG, "Request all adaptation values .");
                prepareMessageSending(SystemPubSubTopic.Diagnostics.GET_ADAPTIONSET_REQUEST.toString(), setRequest);
                transactionID = transactionID + 1;

                if (SystemConfigData.getInstance()
                        .isFeatureFlagSet(SystemConfigData.FeatureFlags.LOAD_FOD_FROM_DIAGNOSTICS)) {
                    // Request FOD saved values.
                    DiagmgrGetAdaptationReqds setRequestFoD = new DiagmgrGetAdaptationReqds();
                    setRequestFoD.setAdaptationID(255L);
                    setRequestFoD.setTransactionID(transactionID);
                    transactionID = transactionID + 1;
                    prepareMessageSending(SystemPubSubTopic.Diagnostics.GET_ADAPTION_REQUEST.toString(), setRequestFoD);
                }
                else {
                    adaptationFoDSaved = true;
                }
            }
        }

        // Request if there is any defect in vehicle to disable measurements.
        requestDTCValue();

        // Resend indications for values not yet acknowledged by the CP NVM.
        sendDirtyValuesNVMIndication();

        // Allow diagnostics service be available.
        checkServiceReady();
    }

    /**
     * Reverses every subscription made in onCreate, stops the listener thread and withdraws the
     * registered binder.
     */
    @Override
    public void onDestroy() {
        mMessageBroker.unsubscribe(SystemPubSubTopic.Diagnostics.GET_ADAPTION_REQUEST, mDiagStartListenerForPubSubTopics);
        mMessenger.unsubscribe(Channel.DIAGNOSTICS_CHANNEL, SystemPubSubId.Diagnostics.GET_ADAPTION_RESPONSE,
                mDiagStartListener);
        mMessenger.unsubscribe(Channel.DIAGNOSTICS_CHANNEL, SystemPubSubId.Diagnostics.ADAPTION, mDiagStartListener);
        mMessenger.unsubscribe(Channel.DIAGNOSTICS_CHANNEL, SystemPubSubId.Diagnostics.GET_ADAPTIONSET_RESPONSE,
                mDiagStartListener);
        mMessenger.unsubscribe(Channel.DIAGNOSTICS_CHANNEL, PubSubId.Diagnostics.REQUEST, mDiagStartListener);
        mMessenger.unsubscribe(Channel.DIAGNOSTICS_CHANNEL, SystemPubSubId.Diagnostics.GET_CODING_IND,
                mDiagStartListener);
        mMessenger.unsubscribe(Channel.DIAGNOSTICS_CHANNEL, SystemPubSubId.Diagnostics.GET_CODING_RESPONSE,
                mDiagStartListener);
        mMessenger.unsubscribe(Channel.DIAGNOSTICS_CHANNEL, SystemPubSubId.Diagnostics.GET_DATASET_VERSION_RESP,
                mDiagStartListener);
        mMessenger.unsubscribe(Channel.DIAGNOSTICS_CHANNEL, SystemPubSubId.Diagnostics.GET_DATASET_RESP,
                mDiagStartListener);
        mMessenger.unsubscribe(Channel.DIAGNOSTICS_CHANNEL, SystemPubSubId.Diagnostics.DATASET_CHECK_IND,
                mDiagStartListener);
        mMessenger.unsubscribe(Channel.DIAGNOSTICS_CHANNEL, SystemPubSubId.Diagnostics.CONTROL_MONITOR_PATH_IND,
                mDiagStartListener);
        mMessenger.unsubscribe(Channel.DIAGNOSTICS_CHANNEL, SystemPubSubId.Diagnostics.CONTROL_MONITOR_PATH_RESP,
                mDiagStartListener);
        mMessenger.unsubscribe(Channel.DIAGNOSTICS_CHANNEL, SystemPubSubId.Diagnostics.DIAGMGR_JAVA_ROUTINE_REQ,
                mDiagStartListener);
        mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.CLAMP_15, mDiagStartListener);
        // Stops the looper that runs the change listener and the allowIndCP posts.
        mHandlerThread.quit();
        ServiceManager.removeService("diagnosticService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles every subscribed CP message and CLAMP_15. Each branch saves or answers the message
     * and calls receivedMessage when it is a response to a queued request. checkServiceReady then
     * runs after every message.
     */
    private final MessageListener mDiagStartListener = new MessageListener() {
        // The onMessage() function processes all messages from the CP and the vehicle.
        @Override
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
            Log.d(LOG_TAG, "Received message: channel = " + channel + " " + "  id = " + id);

            // Parsed and saved before receivedMessage, so adaptationSetSaved is already true when
            // the queue advances and checkServiceReady runs.
            if (id.equals(SystemPubSubId.Diagnostics.GET_ADAPTIONSET_RESPONSE)) {
                DiagmgrGetAdaptationsetRespds allAdaption = (DiagmgrGetAdaptationsetRespds) message;
                saveAllAdaptationValues(allAdaption.getData(), allAdaption.getLength());

                receivedMessage(SystemPubSubId.Diagnostics.GET_ADAPTIONSET_RESPONSE.toString(), allAdaption);
            }
            else if (id.equals(SystemPubSubId.Diagnostics.ADAPTION)) {
                // Status 128 is logged as a successful NVM save and 129 as an NVM error; both
                // acknowledge an indication this service sent. Status 0 announces a value changed
                // on the CP side. Any other status, including the 5 sent by the change listener,
                // is ignored.
                DiagmgrAdaptationIndds msg = (DiagmgrAdaptationIndds) message;
                long recordID = msg.getAdaptationID();

                if ((msg.getStatus() == 128L)
                        || (msg.getStatus() == 129L)) {
                    // The queue is released first, whether the acknowledgement reports success or
                    // error.
                    receivedMessage(SystemPubSubId.Diagnostics.ADAPTION.toString(), msg);
                    // Delete the dirty flag from shared preferences
                    Set<String> dirtyNVMValues = mFuncDiagnosticsSharedPref
                            .getStringSet("DirtyValuesNVM", null);
                    if (dirtyNVMValues != null) {
                        // The id is removed for both 128 and 129, so an NVM error is only logged
                        // and not resent at the next start.
                        dirtyNVMValues.remove(String.valueOf(recordID));
                        mFuncDiagnosticsSharedPref.edit().putStringSet("DirtyValuesNVM", dirtyNVMValues)
                                .commit();
                        Log.d(LOG_TAG, " Removed dirtyNVM flag " + recordID);
                    }
                    if (msg.getStatus() == 129L) {
                        Log.e(LOG_TAG, "The NVM reported an error on saving the following record id " + recordID);
                    }
                    else {
                        Log.d(LOG_TAG, "NVM reported status successful for " + recordID);
                    }
                }
                else if (msg.getStatus() == 0L) {
                    // A new value has been set, mark it as dirty and request it from the CP.
                    addDirtyFlag(recordID);
                }

            }
            else if (id.equals(SystemPubSubId.Diagnostics.GET_ADAPTION_RESPONSE)) {
                // The queue is released before the value is saved; the save posts allowIndCP
                // toggles so writing the value is not echoed back to the CP.
                DiagmgrGetAdaptationRespds adaption = (DiagmgrGetAdaptationRespds) message;

                // Release the queue for the next request
                receivedMessage(SystemPubSubId.Diagnostics.GET_ADAPTION_RESPONSE.toString(), adaption);

                // save the received value
                saveOneAdaptationValue(adaption.getAdaptationID(), adaption.getData());
            }
            else if (id.equals(SystemPubSubId.Diagnostics.GET_CODING_IND)) {
                // The indication only triggers a fresh coding request through the queue; its
                // values arrive with GET_CODING_RESPONSE.
                requestCodingValues();
                Log.d(LOG_TAG, "Coding Indication Received.");

            }
            else if (id.equals(SystemPubSubId.Diagnostics.GET_CODING_RESPONSE)) {
                // Saved before receivedMessage, so codingValuesSaved is true when
                // checkServiceReady runs at the end of onMessage.
                DiagmgrJavaGetCodingRespds codingResp = (DiagmgrJavaGetCodingRespds) message;
                saveCodingValues(codingResp);
                receivedMessage(SystemPubSubId.Diagnostics.GET_CODING_RESPONSE.toString(), codingResp);

            }
            else if (id.equals(PubSubId.Diagnostics.REQUEST)) {
                // Measurement-block read: each known id yields a byte array that
                // publishDiagnosticResponse sends in chunks. Ids left with null, including unknown
                // ids, get no response at all.
                UInt16 request = (UInt16) message;
                Integer requestId = request.getValue();
                byte[] blockInBytes = null;

                // These two ids read the in-memory blocks; the IAA ids below read the IAA file at
                // request time.
                if (requestId == 9434) {
                    blockInBytes = stepsMsrmtBlock.getBlockContentAsByteArray();
                }
                else if (requestId == 9435) {
                    blockInBytes = stateMsrmtBlock.getBlockContentAsByteArray();
                }
                else if (requestId == 18641) {
                    blockInBytes = OnlineServicesMeasurements.IAA.getUserPictureStatus(
                            getSharedPreferences("IAA", 0));
                }
                else if (requestId == 18640) {
                    blockInBytes = OnlineServicesMeasurements.IAA.getUserRole(
                            getSharedPreferences("IAA", 0));
                }
                else if (requestId == 18639) {
                    blockInBytes = OnlineServicesMeasurements.IAA.getAuthenticationLevel(
                            getSharedPreferences("IAA", 0));
                }
                else if (requestId == 18638) {
                    blockInBytes = OnlineServicesMeasurements.IAA.getSecurityMode(
                            getSharedPreferences("IAA", 0));
                }
                else if (requestId == 18637) {
                    blockInBytes = OnlineServicesMeasurements.IAA.getLocalSecurePINStatus(
                            getSharedPreferences("IAA", 0));
                }
                else if (requestId == 18636) {
                    blockInBytes = OnlineServicesMeasurements.IAA.getTokenExpirationDate(
                            getSharedPreferences("IAA", 0));
                }
                else if (requestId == 18635) {
                    blockInBytes = OnlineServicesMeasurements.IAA.getTokenStatus(
                            getSharedPreferences("IAA", 0));
                }
                else if (requestId == 18634) {
                    // Needs both the user-list service and an active user; otherwise only an error
                    // is logged, blockInBytes stays null and no response is sent.
                    String activeMBBid = "";
                    if (mUserListManager != null) {
                        activeMBBid = mUserListManager.getActiveUserMbbId();

                        if (null != activeMBBid) {
                            blockInBytes = OnlineServicesMeasurements.IAA.getActiveMBBId(activeMBBid);
                        }
                        else {
                            Log.e(LOG_TAG, " Active MBB Id error, no active mbb Id in  IAA.");
                        }
                    }
                    else {
                        Log.e(LOG_TAG, " Active MBB Id error, no user list in IAA.");
                    }
                }
                else if (requestId == 45127) {
                    blockInBytes = getAuthenticTimeSharedPreferencesForLastRequest();
                }
                else if (requestId == 5630) {
                    // The block is sent only when this key holds a non-zero int. Otherwise an
                    // empty array is used, and publishDiagnosticResponse sends nothing for zero
                    // bytes because its loop never runs.
                    SharedPreferences shPrefAuthTime = getSharedPreferences("AuthenticTime", 0);
                    Integer val = shPrefAuthTime.getInt(
                            "Authentic_time_last_failed_backend_request", 0);

                    if (val != 0) {
                        blockInBytes = getAuthenticTimeSharedPreferencesForLastFailureOrSuccess();
                    }
                    else {

                        blockInBytes = new byte[0];
                    }
                }
                else if (requestId == 5629) {
                    // Same payload builder as 5630, but gated on the valid-request key instead of
                    // the failed-request key.
                    SharedPreferences shPrefAuthTime = getSharedPreferences("AuthenticTime", 0);
                    Integer val = shPrefAuthTime.getInt(
                            "Authentic_time_last_valid_backend_request", 0);

                    if (val != 0) {
                        blockInBytes = getAuthenticTimeSharedPreferencesForLastFailureOrSuccess();
                    }
                    else {
                        blockInBytes = new byte[0];                    }
                }
                else if (requestId == 4477
                        || requestId == 4476
                        || requestId == 4478) {
                    // All three ids share one reply.
                    blockInBytes = getFODStatus();
                }
                else {
                    // Request not managed.
                    Log.d(LOG_TAG, "Measurement block id " + requestId + "not handled in DiagnosticsManager.");
                }

                // Only null is filtered here; an empty array passes but publishes no message.
                if (blockInBytes != null) {
                    publishDiagnosticResponse(blockInBytes, requestId);
                }
            }
            else if (id.equals(SystemPubSubId.Diagnostics.GET_DATASET_VERSION_RESP)) {
                // Decides per dataset whether to keep stored values, write defaults or fetch new
                // data; the CP's version bytes are read big-endian as one int.
                DiagmgrGetDatasetVersionRespds datasetVersion = (DiagmgrGetDatasetVersionRespds) message;

                int nvmVersion = OSALMessagesInterpreter.byteArrayToIntBigEndian(datasetVersion.getDatasetVersion());
                long datasetId = datasetVersion.getDatasetId();
                int ourVersion = 0;
                // Dataset 194 is compared against LHD_Parameters and 193 against REM, the two ids
                // requested by requestDatasetVersion; any other id keeps ourVersion at 0.
                if (datasetId == 194L) {
                    ourVersion = getSharedPreferences("LHD_Parameters", 0)
                            .getInt("Dataset_Version", 0);
                }
                else if (datasetId == 193L) {
                    ourVersion = getSharedPreferences("REM", 0)
                            .getInt("Dataset_Version", 0);
                }
                else {
                    Log.d(LOG_TAG, "No Dataset Version existing detected.");
                }

                // Send request to CP for dataset values if version is different to the stored one and valid.
                if ((ourVersion == 0) || !datasetVersion.getDataset_available()) {
                    // No version stored yet or no dataset available, copy defaults
                    saveDatasetDefaultVals(datasetId);
                }
                Log.d(LOG_TAG, "Datasets versions nvmVersion " + nvmVersion + " ourVersion " + ourVersion);
                // Example: stored version 0 and CP version 3 with the dataset available first
                // writes the defaults above, then requests the data. Equal versions, an
                // unavailable dataset or the invalid marker leave the stored values and drop the
                // id from the pending set instead.
                if (datasetVersion.getDataset_available()
                        && (nvmVersion != DiagnosisDefaults.INVALID_DATASET_INT)
                        && (nvmVersion != ourVersion)) {
                    DiagmgrGetDatasetReqds reqDataset = new DiagmgrGetDatasetReqds();
                    reqDataset.setDatasetId(datasetId);
                    reqDataset.setTransactionId(transactionID);
                    transactionID++;
                    prepareMessageSending(SystemPubSubId.Diagnostics.GET_DATASET_REQ.toString(), reqDataset);
                }
                else {
                    Log.d(LOG_TAG,
                            "Datasets versions nvmVersion " + nvmVersion
                                    + " for " + datasetId + " not requested.");
                    // Each id leaves the pending set either here or when its last segment is
                    // saved; datasetsSaved turns true only once the set is empty.
                    RecordIds.DATASET_RECORD_IDS.remove(Long.valueOf(datasetId));
                    datasetsSaved = RecordIds.DATASET_RECORD_IDS.isEmpty();
                }

                receivedMessage(SystemPubSubId.Diagnostics.GET_DATASET_VERSION_RESP.toString(), datasetVersion);

            }
            else if (id.equals(SystemPubSubId.Diagnostics.GET_DATASET_RESP)) {
                // Segments are saved as they arrive; receivedMessage keeps the request at the
                // queue head until the segment flagged as last.
                DiagmgrGetDatasetRespds datasetResp = (DiagmgrGetDatasetRespds) message;
                saveDataset(datasetResp);
                receivedMessage(SystemPubSubId.Diagnostics.GET_DATASET_RESP.toString(), datasetResp);

            }
            else if (id.equals(SystemPubSubId.Diagnostics.DATASET_CHECK_IND)) {
                // The CP reports the check result of a dataset.
                DiagmgrDatasetCheckIndds datasetInd = (DiagmgrDatasetCheckIndds) message;

                // Send request for data.
                DiagmgrGetDatasetReqds reqDataset = new DiagmgrGetDatasetReqds();
                // Stamped with the current counter, which moves on only when the request is
                // actually queued.
                reqDataset.setDatasetId(datasetInd.getDatasetId());
                reqDataset.setTransactionId(transactionID);

                // Only if dataset is valid and plausible its data will be requested.
                if (datasetInd.getIsValid() && datasetInd.getIsPlausible()) {
                    prepareMessageSending(SystemPubSubId.Diagnostics.GET_DATASET_REQ.toString(), reqDataset);
                    transactionID++;
                }
            }
            else if (id.equals(SystemPubSubId.Diagnostics.CONTROL_MONITOR_PATH_RESP)) {
                // Any answer to the DTC request counts, whether or not its data block is long
                // enough to read.
                indDTCReceived = true;

                DiagmgrJavaControlMonitorPathRespds dtcResp = (DiagmgrJavaControlMonitorPathRespds) message;
                byte[] dataBlock = dtcResp.getDataBlock();
                if (dataBlock.length > DiagnosisDefaults.DTCBYTEIDX) {
                    // Only the COM_DISTURBED_DTC bits of the byte at DTCBYTEIDX are tested. All of
                    // them set disables DTC events; anything else enables them. A block too short
                    // to hold that byte leaves enabledDTC unchanged.
                    if ((dataBlock[DiagnosisDefaults.DTCBYTEIDX] & DiagnosisDefaults.COM_DISTURBED_DTC) == DiagnosisDefaults.COM_DISTURBED_DTC) {
                        enabledDTC = false;
                        Log.d(LOG_TAG, "DTC disabled.");
                    }
                    else {
                        enabledDTC = true;
                        Log.d(LOG_TAG, "DTC enabled.");
                    }
                }

                // The queue advances only after enabledDTC has been updated.
                receivedMessage(SystemPubSubId.Diagnostics.CONTROL_MONITOR_PATH_RESP.toString(), dtcResp);

            }
            else if (id.equals(SystemPubSubId.Diagnostics.CONTROL_MONITOR_PATH_IND)) {
                // An unsolicited indication also satisfies the DTC readiness flag and updates
                // enabledDTC the same way, but it releases nothing from the queue.
                indDTCReceived = true;

                // Update the DTC state from the indication.
                DiagmgrJavaControlMonitorPathIndds dtcInd = (DiagmgrJavaControlMonitorPathIndds) message;
                byte[] dataBlock = dtcInd.getDataBlock();
                if (dataBlock.length > DiagnosisDefaults.DTCBYTEIDX) {
                    if ((dataBlock[DiagnosisDefaults.DTCBYTEIDX] & DiagnosisDefaults.COM_DISTURBED_DTC) == DiagnosisDefaults.COM_DISTURBED_DTC) {
                        enabledDTC = false;
                        Log.d(LOG_TAG, "DTC disabled.");
                    }
                    else {
                        enabledDTC = true;
                        Log.d(LOG_TAG, "DTC enabled.");
                    }
                }

            }
            else if (id.equals(SystemPubSubId.Diagnostics.DIAGMGR_JAVA_ROUTINE_REQ)) {
                // Routine 201 clears the functional-diagnostics measurements: control parameter 1
                // starts it and 3 stops it. Other routine ids and parameters get no response.
                DiagmgrJavaRoutineReqds routineReq = (DiagmgrJavaRoutineReqds) message;
                DiagmgrJavaRoutineRespds routineResp = new DiagmgrJavaRoutineRespds();

                boolean routineCompleted = true;
                // Factory reset routine for functional diagnostics shared preferences.
                if (routineReq.getRoutineId() == 201L) {
                    // Only the labels 0x01 and 0x03 are handled; any other value falls through the
                    // switch without a reply.
                    switch (Short.valueOf(routineReq.getControlParameter())) {
                        case 0x01:
                            // Start-FactoryReset routine for functional diagnostics shared preferences.
                            stepsMsrmtBlock = new OnlineServiceConnection(false);
                            // New empty blocks replace the in-memory state before the stored keys
                            // are removed, so reads after the reset see defaults.
                            stateMsrmtBlock = new OnlineServicesStates();

                            // One editor collects removals across both loops. Each commit writes
                            // all removals made so far, and routineCompleted keeps only the result
                            // of the latest commit.
                            SharedPreferences.Editor funcDiagsEditor = mFuncDiagnosticsSharedPref.edit();
                            funcDiagsEditor.remove("CounterDate");
                            for (ConnectionSteps stepId : ConnectionSteps.values()) {
                                funcDiagsEditor.remove(OnlineServiceConnection.getCodeStringName(true, stepId.id()));
                                funcDiagsEditor.remove(OnlineServiceConnection.getCodeStringName(false, stepId.id()));
                                funcDiagsEditor.remove(
                                        OnlineServiceConnection.getCounterStringName(true, stepId.id()));
                                funcDiagsEditor.remove(
                                        OnlineServiceConnection.getCounterStringName(false, stepId.id()));
                                funcDiagsEditor.remove(
                                        OnlineServiceConnection.getDiagTimeStringName(true, stepId.id()));
                                funcDiagsEditor.remove(
                                        OnlineServiceConnection.getDiagTimeStringName(false, stepId.id()));
                                funcDiagsEditor.remove(
                                        OnlineServiceConnection.getUTCtimeStringName(true, stepId.id()));
                                funcDiagsEditor.remove(
                                        OnlineServiceConnection.getUTCtimeStringName(false, stepId.id()));
                                routineCompleted = funcDiagsEditor.commit();
                                Log.d(LOG_TAG, "Deletion of steps for " + stepId.toString() + " " + routineCompleted);
                            }
                            // Removes the license and all four state slots (last and second
                            // success, last and second failure) of each service in
                            // Utils.MOD_SEQUENCE.
                            for (OnlineServiceId MOD : Utils.MOD_SEQUENCE) {
                                funcDiagsEditor.remove(
                                        OnlineServicesStates.getLicActivationStateStringName(MOD.toString()));
                                funcDiagsEditor.remove(OnlineServicesStates.getLicYearStringName(MOD.toString()));
                                funcDiagsEditor.remove(OnlineServicesStates.getLicMonthStringName(MOD.toString()));
                                funcDiagsEditor.remove(OnlineServicesStates.getLicDayStringName(MOD.toString()));

                                funcDiagsEditor.remove(OnlineServicesStates
                                        .getStateStringName("LastSuccess", MOD.toString()));
                                funcDiagsEditor.remove(OnlineServicesStates
                                        .getUTCtimeStringName("LastSuccess", MOD.toString()));
                                funcDiagsEditor.remove(OnlineServicesStates.getDiagTimeStringName(
                                        "LastSuccess", MOD.toString()));
                                funcDiagsEditor.remove(OnlineServicesStates.getStateStringName(
                                        "SecondSuccess", MOD.toString()));
                                funcDiagsEditor.remove(OnlineServicesStates.getUTCtimeStringName(
                                        "SecondSuccess", MOD.toString()));
                                funcDiagsEditor.remove(OnlineServicesStates.getDiagTimeStringName(
                                        "SecondSuccess", MOD.toString()));
                                funcDiagsEditor.remove(OnlineServicesStates
                                        .getStateStringName("LastFailure", MOD.toString()));
                                funcDiagsEditor.remove(OnlineServicesStates
                                        .getUTCtimeStringName("LastFailure", MOD.toString()));
                                funcDiagsEditor.remove(OnlineServicesStates.getDiagTimeStringName(
                                        "LastFailure", MOD.toString()));
                                funcDiagsEditor.remove(OnlineServicesStates.getStateStringName(
                                        "SecondFailure", MOD.toString()));
                                funcDiagsEditor.remove(OnlineServicesStates.getUTCtimeStringName(
                                        "SecondFailure", MOD.toString()));
                                funcDiagsEditor.remove(OnlineServicesStates.getDiagTimeStringName(
                                        "SecondFailure", MOD.toString()));
                                routineCompleted = funcDiagsEditor.commit();
                                Log.d(LOG_TAG, "Deletion of service status " + MOD.toString() + " " +
                                        routineCompleted);
                            }
                            // Stored so that a later stop request can report the same result.
                            statusFactoryResetRoutine = 2;

                            routineResp.setRoutineId(routineReq.getRoutineId());
                            routineResp.setControlParameter((short) 1);
                            routineResp.setTransactionId(routineReq.getTransactionId());
                            // Routine status 16 is set only on the start response; the stop
                            // response does not set a status.
                            routineResp.setRoutineStatus((short) 16);
                            routineResp.setRoutineResult(statusFactoryResetRoutine);
                            mMessenger.publish(Channel.DIAGNOSTICS_CHANNEL,
                                    SystemPubSubId.Diagnostics.DIAGMGR_JAVA_ROUTINE_RESP, routineResp);

                            Log.d(LOG_TAG, "Measurement values 24DA & 24DB set to factory reset. Completion: " +
                                    statusFactoryResetRoutine);
                            break;
                        // Stop does no work and reports the result of the last start, or 0 if none
                        // ran.
                        case 0x03:
                            // Stop-FactoryReset routine for functional diagnostics shared preferences.
                            routineResp.setRoutineId(routineReq.getRoutineId());
                            routineResp.setControlParameter((short) 3);
                            routineResp.setTransactionId(routineReq.getTransactionId());
                            routineResp.setRoutineResult(statusFactoryResetRoutine);
                            mMessenger.publish(Channel.DIAGNOSTICS_CHANNEL,
                                    SystemPubSubId.Diagnostics.DIAGMGR_JAVA_ROUTINE_RESP, routineResp);
                            break;
                    }

                }
            }
            else if (id.equals(PubSubId.Vehicle.CLAMP_15)) {
                Log.d(LOG_TAG, "Clamp15 identified.");
                // As in getCoreServiceMeasurements, a true result means the block cleared its
                // counters, so storage is reset to the same date.
                long currentDate = getMilisFromDiagTime();
                boolean res = stepsMsrmtBlock.compareCounterDates(currentDate);
                if (res) {
                    resetConnectionStatesInSharedPreferences(currentDate);
                }
            }
            // Runs after every message, so any response that completes the last readiness flag
            // registers the service.
            checkServiceReady();
        }
    };

    /**
     * Maps a message name to its publish call: two names go to the broker and the rest to the
     * messenger on the diagnostics channel. Each cast matches the name's payload type, so a
     * mismatched pair throws ClassCastException. An unknown name returns false, which stops
     * MessageSendingTask from rescheduling it.
     */
    private boolean sendMessage(String messageName, Object messageObj) {
        if (messageName.equals(SystemPubSubTopic.Diagnostics.GET_ADAPTIONSET_REQUEST.toString())) {
            mMessageBroker.publish(SystemPubSubTopic.Diagnostics.GET_ADAPTIONSET_REQUEST, (DiagmgrGetAdaptationsetReqds)messageObj);
        }
        else if (messageName.equals(SystemPubSubTopic.Diagnostics.GET_ADAPTION_REQUEST.toString())) {
            Bundle metadata = new Bundle();
            metadata.putObject("#Meta#ParentPubSubTopic", SystemPubSubTopic.Diagnostics.GET_ADAPTION_REQUEST);
            // The single-record request is republished on a separate CP-bound topic instead of
            // GET_ADAPTION_REQUEST, which this service itself subscribes to; the metadata names
            // the parent topic.
            mMessageBroker.publish(SystemPubSubTopic.Diagnostics.GET_ADAPTATION_TO_CP_REQUEST, (DiagmgrGetAdaptationReqds)messageObj, metadata);
        }
        else if (messageName.equals(SystemPubSubId.Diagnostics.ADAPTION.toString())) {
            mMessenger.publish(Channel.DIAGNOSTICS_CHANNEL, SystemPubSubId.Diagnostics.ADAPTION, (DiagmgrAdaptationIndds)messageObj);
        }
        else if (messageName.equals(SystemPubSubId.Diagnostics.GET_ADAPTION_RESPONSE.toString())) {
            mMessenger.publish(Channel.DIAGNOSTICS_CHANNEL, SystemPubSubId.Diagnostics.GET_ADAPTION_RESPONSE, (DiagmgrGetAdaptationRespds)messageObj);
        }
        else if (messageName.equals(PubSubId.Diagnostics.RESPONSE.toString())) {
            mMessenger.publish(Channel.DIAGNOSTICS_CHANNEL, PubSubId.Diagnostics.RESPONSE, (DiagnosticsResponse)messageObj);
        }
        else if (messageName.equals(SystemPubSubId.Diagnostics.GET_CODING_REQUEST.toString())) {
            mMessenger.publish(Channel.DIAGNOSTICS_CHANNEL, SystemPubSubId.Diagnostics.GET_CODING_REQUEST, (Null)messageObj);
        }
        else if (messageName.equals(SystemPubSubId.Diagnostics.GET_DATASET_VERSION_REQ.toString())) {
            mMessenger.publish(Channel.DIAGNOSTICS_CHANNEL, SystemPubSubId.Diagnostics.GET_DATASET_VERSION_REQ, (DiagmgrGetDatasetVersionReqds)messageObj);
        }
        else if (messageName.equals(SystemPubSubId.Diagnostics.GET_DATASET_REQ.toString())) {
            mMessenger.publish(Channel.DIAGNOSTICS_CHANNEL, SystemPubSubId.Diagnostics.GET_DATASET_REQ, (DiagmgrGetDatasetReqds)messageObj);
        }
        else if (messageName.equals(SystemPubSubId.Diagnostics.CONTROL_MONITOR_PATH_REQ.toString())) {
            mMessenger.publish(Channel.DIAGNOSTICS_CHANNEL, SystemPubSubId.Diagnostics.CONTROL_MONITOR_PATH_REQ, (DiagmgrJavaControlMonitorPathReqds)messageObj);
        }
        else {
            // The message is not published, but it stays queued until a registered response
            // removes it.
            Log.e(LOG_TAG, "Error message: "+messageName+" cannot be handled");
            return false;
        }

        return true;
    }

    /**
     * Re-sends the queue head every retryTaskIntervalInMiliseconds until stop() is called. One
     * instance serves the whole queue, so at most one request is retried at any time.
     */
    class MessageSendingTask implements Runnable {
        private Object mRequest;
        private int attemptCounter = 1;
        private String pubSubId;

        @Override
        public void run() {
            // attemptCounter is advanced inside this log call; removing the log line would stop
            // the counting.
            Log.d(LOG_TAG, "Request retry attempt : " +  attemptCounter++ + " for pubSubId : " + pubSubId);

            // With the bypass off, a successful publish schedules the next attempt, so the request
            // repeats every 10 seconds until its response arrives; with the bypass on it is sent
            // once per start.
            if (sendMessage(pubSubId, mRequest)) {
                if (!isBypassEnabled) {
                    mHandler.postDelayed(this, retryTaskIntervalInMiliseconds);
                }
            }
            else {
                Log.w(LOG_TAG, "Could not successfully execute startup retry task for pubSubId : " +
                        pubSubId);
            }
        }

        /**
         * Replaces the current request and sends it at once on the caller's thread; later attempts
         * run on mHandler.
         */
        public void start(String pubSubId, Object request) {
            mRequest = request;
            this.pubSubId = pubSubId;
            run();
        }

        /**
         * Drops every scheduled run of this task and resets the attempt number for the next
         * request.
         */
        public void stop() {
            attemptCounter = 1;
            mHandler.removeCallbacks(this);
        }
    }

    /**
     * Shared by prepareMessageSending and receivedMessage; its single pending run belongs to the
     * current queue head.
     */
    private MessageSendingTask mMessageSendingTask = new MessageSendingTask();


    /**
     * The head of mMessageQueueForCP is the request in flight. With an empty queue the message
     * becomes the head and is sent at once; otherwise it waits until receivedMessage removes the
     * entries ahead of it. Example: with the coding request in flight and two dataset-version
     * requests queued, each version request goes out only after the response to the entry before
     * it.
     */
    private void prepareMessageSending(String messageName, Object messageObj) {
        if (mMessageQueueForCP.isEmpty()) {
            // Added before sending, so a response that arrives during start still finds its
            // request at the head.
            mMessageQueueForCP.add(new AbstractMap.SimpleEntry<String, Object>(messageName, messageObj));
            Log.d(LOG_TAG, "Q empty sending: "+messageName);
            mMessageSendingTask.start(messageName, messageObj);
        }
        else {
            Log.d(LOG_TAG, "Message added to Q: "+messageName+" Q: "+mMessageQueueForCP.toString());
            mMessageQueueForCP.add(new AbstractMap.SimpleEntry<String, Object>(messageName, messageObj));
        }

    }

    /**
     * Removes the head only when responseName equals the response registered for the head's
     * request name. A non-matching response leaves the queue and the retry untouched, and a
     * matching dataset response removes the head only on its last segment.
     */
    private void receivedMessage(String responseName, Object responseObj) {
        boolean isLastSeg = true;
        if (!mMessageQueueForCP.isEmpty()) {
            Map.Entry<String, Object> headInQ = (AbstractMap.SimpleEntry<String, Object>)mMessageQueueForCP.peek();
            String requestInQ = headInQ.getKey();
            Log.d(LOG_TAG, "Response received " + responseName + " requestInQ: " + requestInQ);

            // Requests without a registered response keep being retried
            if (mapReqResp.containsKey(requestInQ)) {
                Log.d(LOG_TAG,"Q can send next message: " + responseName.equals(mapReqResp.get(requestInQ)));
                if (responseName.equals(mapReqResp.get(requestInQ))) {
                    // A dataset arrives in segments that all answer one request; for every other
                    // response type isLastSeg stays true.
                    if (responseObj instanceof DiagmgrGetDatasetRespds) {
                        DiagmgrGetDatasetRespds datasetRespObj = (DiagmgrGetDatasetRespds) responseObj;
                        isLastSeg = datasetRespObj.getIsLastSegment();
                    }

                    if (isLastSeg) {
                        // The shared task is stopped before the next start. stop removes all
                        // pending runs of this task, so calling it after start would cancel the
                        // new head's retry.
                        mMessageQueueForCP.poll();
                        mMessageSendingTask.stop();
                        // Send next message request
                        Log.d(LOG_TAG, "Current Q:" + mMessageQueueForCP.toString());
                        if (!mMessageQueueForCP.isEmpty()) {
                            Map.Entry<String, Object> nextMsg = (AbstractMap.SimpleEntry<String, Object>) mMessageQueueForCP.peek();
                            Log.d(LOG_TAG, "Sending message: " + nextMsg.getKey() + " of class: " +
                                    nextMsg.getValue().getClass());
                            // The next request starts now; its own response advances the queue
                            // again.
                            mMessageSendingTask.start(nextMsg.getKey(), nextMsg.getValue());
                        }
                    }
                }
            }
            else {
                Log.e(LOG_TAG, "Message received has no registered response.");
            }
        }
        else {
            // The caller's save logic has already run or still runs; only the queue step is
            // skipped.
            Log.e(LOG_TAG, "Received a response when no message sent registered.");
        }
    }

    /**
     * Answers adaptation-value requests arriving on the broker: the value is read from preferences
     * and queued as GET_ADAPTION_RESPONSE with the requester's transaction id.
     */
    private final pubsub.MessageListener<Object> mDiagStartListenerForPubSubTopics = new pubsub.MessageListener<Object>() {
        // The onMessage() function processes adaptation value requests from the message broker.
        @Override
        public void onMessage(PubSubTopic topic, Object message, Bundle metadata) {
            Log.d(LOG_TAG, "Received message: topic = " + topic);

            // Adaption value request from PP topic
            if (topic.equals(SystemPubSubTopic.Diagnostics.GET_ADAPTION_REQUEST)) {
                DiagmgrGetAdaptationReqds request = (DiagmgrGetAdaptationReqds)message;
                // Runs before receivedMessage, so with an empty queue the response is already the
                // head when receivedMessage looks at it.
                publishAdaptationValue(request.getAdaptationID(), request.getTransactionID());

                // Passes the request topic name as the response name, so the head is released only
                // if GET_ADAPTION_REQUEST is the response registered for the head's request.
                receivedMessage(SystemPubSubTopic.Diagnostics.GET_ADAPTION_REQUEST.toString(), request);

                // The counter moves on although the response reused the requester's id.
                transactionID = transactionID + 1;
            }
            checkServiceReady();
        }
    };

    /**
     * Reads backend options from the config directory; any read or parse error is logged and
     * leaves mBackendOptions unchanged.
     */
    public void populateBackendOptions() {
        BackendAddressConfig config = null;
        Path filePath = Paths.get(Environment.getConfigDirectory().getPath() + File.separator
                + BACKENDADDRESS_CONFIG_FILE);
        try {
            BackendAddressConfigJsonConverter conv = new BackendAddressConfigJsonConverter();
            Log.d(LOG_TAG, "Populating files " + filePath + "\n");
            // The file bytes are decoded with the platform default charset before conversion.
            config = (BackendAddressConfig) conv.fromJsonString(new String(Files.readAllBytes(filePath)));
        }
        catch (Exception ex) {
            Log.e(LOG_TAG, "Could not read " + filePath + "\n", ex);
        }
        if (null != config) {
            mBackendOptions = config.getBackendConfigs();
        }
    }

    // The method initializes the preference objects and registers the change listener.
    public void initAllSharedPreferences() {
        // Prepares each adaptation file for tracking. Empty files get an empty DirtyFlagList and
        // set anyEmptyXMLfiles, every file stores its name under Adaptation_Code, and the shared
        // listener is registered last.
        SharedPreferences prefObject;
        SharedPreferences.Editor editor;

        // Listener reporting adaptation value changes to the CP.
        onChangeListener = new ChangeListenerSharedPreferences(mHandlerThread.getLooper());

        for (String aPreferencesName : mExistingSharedPreferences) {

            // Loading existing shared preference file.
            prefObject = getSharedPreferences(aPreferencesName, 0);
            Log.d(LOG_TAG, " XML " + aPreferencesName + " previous size: " + prefObject.getAll().size());

            // The Adaptation_Code commit happens before the listener is registered on this file,
            // so this setup write raises no change callback.
            editor = prefObject.edit();

            // Check if file is empty, then this is created for the first time.
            if (prefObject.getAll().isEmpty()) {
                // One empty file is enough to send onCreate down the factory-reset path.
                anyEmptyXMLfiles = true;
                // Initialize the dirty flag variable.
                editor.putStringSet("DirtyFlagList", new HashSet<String>());
                Log.d(LOG_TAG, " XML " + aPreferencesName + " empty file , reseting dirty flag ");
            }
            // Store the file name to identify the adaptation values of this file.
            editor.putString("Adaptation_Code", aPreferencesName);

            // Saves changes in shared preferences.
            editor.commit();

            // Start listening to changes in the file.
            prefObject.registerOnSharedPreferenceChangeListener(onChangeListener);
        }
    }

    /**
     * Loads the predefined values. On any error the map stays null, and
     * writePredefinedValuesToSharedPreferences only logs that nothing is predefined.
     */
    public void loadPureVariantsShPrefConfigJSONobject() {
        Path filePath = Paths.get(Environment.getConfigDirectory().getPath() + File.separator
                + SHARED_PREFS_CONFIG_FILE);
        try {
            // A top-level JSON value that is not an object fails the cast and is logged by the
            // catch; inner values are checked only when used.
            mSharedPrefsPredefinedValues = (Map<String, Map<String, Object>>)
                    JSON.parse(new String(Files.readAllBytes(filePath)));
        }
        catch (Exception ex) {
            Log.e(LOG_TAG, "Could not read " + filePath + "\n", ex);
        }

        if (mSharedPrefsPredefinedValues != null) {
            Log.d(LOG_TAG, "Content config " + SHARED_PREFS_CONFIG_FILE + " "
                    + mSharedPrefsPredefinedValues.toString());
        }

    }

    // The method populates the shared preference objects with predefined values.
    public void writePredefinedValuesToSharedPreferences() {
        // Writes each predefined key as a Boolean, Long or String. Jetty's parser returns whole
        // numbers as Long and decimals as Double, so Double values, arrays and nulls are skipped
        // without a log line.
        SharedPreferences prefObject;
        boolean saved = false;
        String valueName;
        Map<String, Object> currentKeyValues = null;

        if (mSharedPrefsPredefinedValues != null && !mSharedPrefsPredefinedValues.isEmpty()) {

            // Write the predefined values of each shared preferences file.
            for (String shPrefName : mSharedPrefsPredefinedValues.keySet()) {
                // For new entries, shared preferences not existing in mExistingSharedPreferences.
                if (!mExistingSharedPreferences.contains(shPrefName)) {
                    // Files outside mExistingSharedPreferences are still written, but no change
                    // listener is attached to them.
                    Log.d(LOG_TAG,
                            "New shared preferences " + shPrefName + " defined  through " + SHARED_PREFS_CONFIG_FILE
                                    + ". ");
                }

                // Loading existing shared preference file.
                prefObject = getSharedPreferences(shPrefName, 0);
                currentKeyValues = mSharedPrefsPredefinedValues.get(shPrefName);

                // Block indications to CP while writing predefined values.
                new Handler(mHandlerThread.getLooper()).post(() -> allowIndCP = false);

                // allowIndCP is cleared and set through posts to the listener's looper. Change
                // callbacks queued on that looper between the two posts therefore run while it is
                // false and are not forwarded to the CP.
                Log.d(LOG_TAG, "Blocking listening for shared preferences changes. ");

                // Save values with help of shared preferences Editor.
                for (String key : currentKeyValues.keySet()) {
                    valueName = key;
                    // Saves predefined value from config.
                    if (currentKeyValues.get(valueName) instanceof Boolean) {

                        // Each value is committed separately, so a failure affects only that key;
                        // saved holds only the latest result.
                        saved = prefObject.edit()
                                .putBoolean(valueName, (Boolean) currentKeyValues.get(valueName))
                                .commit();

                        Log.d(LOG_TAG, "Saved predefined boolean " + valueName + " = " + saved + " in "
                                + shPrefName + ". " );
                    }
                    else if (currentKeyValues.get(valueName) instanceof Long) {
                        saved = prefObject.edit()
                                .putLong(valueName, (Long) currentKeyValues.get(valueName))
                                .commit();

                        Log.d(LOG_TAG, "Saved predefined long " + valueName + " = " + saved + " in "
                                + shPrefName + ". ");

                    }
                    else if (currentKeyValues.get(valueName) instanceof String) {
                        saved = prefObject.edit()
                                .putString(valueName, (String) currentKeyValues.get(valueName))
                                .commit();

                        Log.d(LOG_TAG, "Saved predefined String " + valueName + " = " + saved + " in "
                                + shPrefName + ". ");
                    }

                }


                // Allow indications to CP from now on.
                new Handler(mHandlerThread.getLooper()).post(() -> allowIndCP = true);
                // Posted after this file's writes, so callbacks for them are already queued ahead
                // of the reset.
                Log.d(LOG_TAG, "Completed saving of " + shPrefName
                        + ".Allowing listening for shared preferences changes.  ");
            }
        }
        else {
            Log.d(LOG_TAG, "No values predefined for shared preferences.  ");
        }
    }


    /**
     * Walks the packed set response, where each entry is 4 values of record id, 2 values of
     * payload length, then the payload. Example: record 150 with payload length 3 at position 0
     * spans values 0 to 8, and the next entry starts at 9.
     */
    private void saveAllAdaptationValues(short[] allData, int totalLen) {
        int pos = 0;
        boolean valueIdentified = false;
        long recordID;
        int payloadLen = 0;
        int endPos = 0;
        short[] data = null;
        // An empty array is only logged; totalLen alone decides whether the loop runs.
        if (allData.length == 0) {
            Log.e(LOG_TAG, "Adaptation Set Response has no valid data array. ");
        }

        while (pos < totalLen) {

            // Each entry: 4 values record id, 2 values payload length, then the payload.
            recordID = OSALMessagesInterpreter.shortArrayToIntBigEndian(OSALMessagesInterpreter.sublist(allData,
                    pos, (pos + 4)), true);
            Log.d(LOG_TAG, "Position: " + pos + " adaptation id " + recordID);
            pos += 4;

            payloadLen = OSALMessagesInterpreter.shortArrayToIntBigEndian(OSALMessagesInterpreter.sublist(allData,
                    pos, (pos + 2)), true);
            Log.d(LOG_TAG, "Position: " + pos + " payload length " + payloadLen);
            pos += 2;
            // endPos is the last payload index. Setting pos to it and incrementing after the save
            // puts pos on the next entry; a zero-length payload gives endPos = pos - 1, which the
            // increment brings back to pos.
            endPos = pos + payloadLen - 1;

            data = new short[payloadLen];
            // A length reaching past totalLen stops parsing. Earlier entries stay saved, and the
            // set still counts as saved.
            if ((pos + payloadLen) > totalLen) {
                Log.e(LOG_TAG, "Payload mismatch " + totalLen + " payload length " + payloadLen);
                break;
            }
            System.arraycopy(allData, pos, data, 0, payloadLen);
            pos = endPos;

            // Returns false only for an unknown record id, not for a failed write.
            valueIdentified = saveOneAdaptationValue(recordID, data);
            pos++;
            if (!valueIdentified) {
                // Terminates function
                pos = totalLen;
                // Parsing stops at the first unknown id; later entries are not saved.
                Log.e(LOG_TAG, "The recordId " + recordID + " is not identified "
                                + "saving adaptation values is interrupted. ");
            }
        }

        // Notifies all the values have been saved.
        adaptationSetSaved = true;
        // Set whenever the loop ends, including after a truncated payload or an unknown id.
        Log.d(LOG_TAG, "All initial adaptation set values saved.");
    }

    /**
     * Decodes one record into its preference file, then drops the id from that file's
     * DirtyFlagList. It returns true whenever the id is known, even if the data was empty or the
     * write failed. Writes run with CP indications held off by the posted allowIndCP toggles.
     */
    public boolean saveOneAdaptationValue(long recordID, short[] data) {
        SharedPreferences sharedPref = null;
        SharedPreferences.Editor editor = null;
        boolean written = false;
        boolean isAdapValue = true;

        // For this operation not allow indication to the CP.
        new Handler(mHandlerThread.getLooper()).post(() -> allowIndCP = false);

        // Empty data is only logged; each branch below skips its write for empty data.
        if (data.length == 0) {
            Log.d(LOG_TAG, " Invalid data array ");
        }

        // Each function will write a certain value in the corresponding setting file.
        if (recordID == 169L) {
            sharedPref = getSharedPreferences("Provisioner", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                // mBackendOptions is null if the backend config file could not be read.
                written = OSALMessagesInterpreter.BackendAddress.write(editor, data, mBackendOptions);
            }
        }

        else if (recordID == 168L) {
            sharedPref = getSharedPreferences("Provisioner", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.OnlineServiceActivationThreshold.write(editor, data);

            }
        }

        else if (recordID == 167L) {
            sharedPref = getSharedPreferences("OprConfigurationStore", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.MovingIndicatorThreshold.write(editor, data);
            }
        }

        else if (recordID == 171L) {
            sharedPref = getSharedPreferences("PearlChain", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.PearlChainGenerationCriteria.write(editor, data);
            }
        }

        else if (recordID == 175L) {
            sharedPref = getSharedPreferences("ConfigurationManager", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.DrivingFollowUpTime.write(editor, data);
            }
        }

        else if (recordID == 154L) {
            sharedPref = getSharedPreferences("CSMConfigurationStore", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                // Stored as a string built from the values; publishAdaptationValue reads it back
                // with a fixed length of 15.
                written = OSALMessagesInterpreter.writeStringFromShorts(editor, data,
                        ShPrefName.InfoCallNumberNames.ICL_PHONE_NUMBER);
            }
        }

        else if (recordID == 153L) {
            sharedPref = getSharedPreferences("ICLPhoneNumbers", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeStringFromShorts(editor, data,
                        "icl_phoneNumber");
            }
        }

        else if (recordID == 178L) {
            sharedPref = getSharedPreferences("RoadsideAssistancePhoneNumbers", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeStringFromShorts(editor, data,
                        ShPrefName.CustomerServicePhoneNumberNames.PREF_NUMBER);
            }
        }

        else if (recordID == 179L) {
            sharedPref = getSharedPreferences("RoadsideAssistancePhoneNumbers", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeStringFromShorts(editor, data,
                        ShPrefName.CustomerServiceBackupPhoneNumberNames.PREF_NUMBER);
            }
        }

        else if (recordID == 155L) {
            sharedPref = getSharedPreferences("SpeedAlert", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                // Only the first two values are used; any further ones are ignored.
                written = OSALMessagesInterpreter.writeShortArrayAsInt(editor,
                        OSALMessagesInterpreter.sublist(data, 0, 2), "MinSpeedLimit");
            }
        }

        else if (recordID == 177L) {
            sharedPref = getSharedPreferences("ConfigurationManager", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                // writeBoolean gets the first value, a mask (VALUE1 or BITPOS0) and a fallback;
                // publishAdaptationValue encodes the boolean back with the same mask.
                written = OSALMessagesInterpreter.writeBoolean(editor,
                        data[0], OSALMessagesInterpreter.VALUE1,
                        ShPrefName.RemoteVehicleDisablingVoicePromptNames.PREF_STATUS, false);
            }
        }

        else if (recordID == 176L) {
            sharedPref = getSharedPreferences("ConfigurationManager", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeShortAsInt(editor,
                        data[0], ShPrefName.RemoteVehicleDisablingSecurityProtocolNames.PREF_PROTOCOL);
            }
        }

        else if (recordID == 156L) {
            sharedPref = getSharedPreferences("RemoteVehicleStatus", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.RemoteVehicleStatusTrigger.write(editor, data);
            }

        }
        else if (recordID == 150L) {
            sharedPref = getSharedPreferences("DealerMaintenanceScheduling", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.DealerMaintenanceScheduling.write(editor, data);
            }

        }
        else if (recordID == 149L) {
            sharedPref = getSharedPreferences("eMob", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.RemoteBatteryCharging.write(editor, data);
            }

        }

        else if (recordID == 160L) {
            sharedPref = getSharedPreferences("RemoteAuxiliaryHeating", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.SupressClimatisationSettings.write(editor, data);
            }

        }

        else if (recordID == 161L) {
            sharedPref = getSharedPreferences("RemoteAuxiliaryHeating", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.SupressClimatisationTemperature.write(editor, data);
            }

        }
        else if (recordID == 159L) {
            sharedPref = getSharedPreferences("RealTimeMonitoringService", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeShortAsInt(editor,
                        data[0], ShPrefName.RTMRequestCycleTimeNames.PREF_TIME);
            }

        }
        else if (recordID == 166L) {
            sharedPref = getSharedPreferences("MobilityVehicleStatus", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeShortAsInt(editor, data[0],
                        ShPrefName.FuelTankCapacityNames.PREF_CAPACITY);
            }

        }

        else if (recordID == 162L) {
            sharedPref = getSharedPreferences("VoiceService", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                // One record fans out to three files. Only VoiceService gets its DirtyFlagList
                // cleaned afterwards, because sharedPref points to that file.
                written = OSALMessagesInterpreter.VoiceConnectionTimeouts.write(editor,
                        getSharedPreferences("RoadsideAssistance", 0).edit(),
                        getSharedPreferences("CommunicationParamsDiag", 0)
                                .edit(), data);
            }
        }
        else if (recordID == 143L) {
            sharedPref = getSharedPreferences("Geofencing", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                // The last argument is true only for the longitude and latitude records, 139 and
                // 152.
                written = OSALMessagesInterpreter.writeMaxMinLong(editor, data,
                        ShPrefName.GeoFencingNames.PREF_AREA_1ST_RADIUS, false);
            }
        }
        else if (recordID == 142L) {
            sharedPref = getSharedPreferences("Geofencing", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeMaxMinLong(editor, data,
                        ShPrefName.GeoFencingNames.PREF_AREA_2ND_RADIUS, false);
            }
        }
        else if (recordID == 141L) {
            sharedPref = getSharedPreferences("Geofencing", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeMaxMinLong(editor, data,
                        ShPrefName.GeoFencingNames.PREF_AREA_WIDTH, false);
            }
        }
        else if (recordID == 140L) {
            sharedPref = getSharedPreferences("Geofencing", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeMaxMinLong(editor, data,
                        ShPrefName.GeoFencingNames.PREF_AREA_HEIGHT, false);
            }
        }
        else if (recordID == 139L) {
            sharedPref = getSharedPreferences("Geofencing", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeMaxMinLong(editor, data,
                        ShPrefName.GeoFencingNames.PREF_AREA_LONGITUDE, true);
            }
        }
        else if (recordID == 152L) {
            sharedPref = getSharedPreferences("Geofencing", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeMaxMinLong(editor, data,
                        ShPrefName.GeoFencingNames.PREF_AREA_LATITUDE, true);
            }
        }

        else if (recordID == 157L) {
            sharedPref = getSharedPreferences("RvtConfigurationStore", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeMaxMinInt(editor, data,
                        ShPrefName.RemoteVehicleTrackingMileageTriggerNames.RVT_MILEAGE_TRIGGER);
            }
        }
        else if (recordID == 158L) {
            sharedPref = getSharedPreferences("RvtConfigurationStore", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeMaxMinInt(editor, data,
                        ShPrefName.RemoteVehicleTrackingTimeTriggerNames.RVT_TIME_TRIGGER);
            }
        }
        else if (recordID == 138L) {
            sharedPref = getSharedPreferences("RemoteVehicleStatus", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.RearDoorConfiguration.write(editor, data);
            }
        }
        else if (recordID == 151L) {
            sharedPref = getSharedPreferences("MobilityVehicleStatus", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeBoolean(editor,
                        data[0], OSALMessagesInterpreter.VALUE1, ShPrefName.DigitalKeyNames.PREF_DIGITAL_KEY, false);
            }
        }
        else if (recordID == 170L) {
            sharedPref = getSharedPreferences("FunctionalDiags", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.OnlineServicesFailedStepThreshold.write(editor, data);
            }
        }

        else if (recordID == 210L) {
            sharedPref = getSharedPreferences("RoadsideAssistance", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.RoadAssistanceBAP.write(editor, data);
            }
        }
        else if (recordID == 209L) {
            sharedPref = getSharedPreferences("RoadsideAssistance", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.RoadAssistanceVoicePrompt.write(editor, data);
            }
        }
        else if (recordID == 199L) {
            sharedPref = getSharedPreferences("LHD_Parameters", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.HazardInformationActivationState.write(editor, data);
            }
        }
        else if (recordID == 231L) {
            sharedPref = getSharedPreferences("IAA", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeBoolean(editor,
                        data[0], OSALMessagesInterpreter.VALUE1, "BCM_Initial_User_Switch", false);
            }
        }
        else if (recordID == 235L) {
            sharedPref = getSharedPreferences("PersonalizationService", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeBoolean(editor,
                        data[0], OSALMessagesInterpreter.BITPOS0,
                        "Download_Before_Change", false);
            }
        }
        else if (recordID == 236L) {
            sharedPref = getSharedPreferences("PersonalizationService", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                // Stored in steps of 5 and read back by stepsToShorLittleEndian with the same
                // step; records 234, 250 and 254 use steps of 10 and 50.
                written = OSALMessagesInterpreter.writeShortAsIntSteps(editor,
                        data[0], "Max_Outsource_Time", 5);
            }
        }
        else if (recordID == 237L) {
            sharedPref = getSharedPreferences("PersonalizationService", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeShortAsIntSteps(editor,
                        data[0], "Max_Storage_Time", 5);
            }
        }
        else if (recordID == 238L) {
            sharedPref = getSharedPreferences("PersonalizationService", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeShortAsInt(editor,
                        data[0], "Max_Wait_For_BAP_Time");
            }
        }

        else if (recordID == 233L) {
            sharedPref = getSharedPreferences("PersonalizationService", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeShortAsInt(editor,
                        data[0], "N_Dirty");
            }
        }

        else if (recordID == 232L) {
            sharedPref = getSharedPreferences("PersonalizationService", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                // The whole payload becomes one int, unlike the single-value writers;
                // publishAdaptationValue reads it back as two values.
                int tAdded = OSALMessagesInterpreter.shortArrayToIntBigEndian(data, false);
                editor.putInt("T_Dirty_Added", tAdded);
                written = editor.commit();
            }
        }

        else if (recordID == 234L) {
            sharedPref = getSharedPreferences("PersonalizationService", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeShortAsIntSteps(editor,
                        data[0], "T_Dirty_Init", 10);
            }
        }

        else if (recordID == 255L) {
            // Marked saved before the write, so FoD readiness is reached even when data is empty
            // or the write fails.
            adaptationFoDSaved = true;
            sharedPref = getSharedPreferences("FunctionOnDemand", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.FunctionOnDemand.write(editor, data);
            }
        }

        else if (recordID == 253L) {
            sharedPref = getSharedPreferences("PersonalizationService", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeShortAsInt(editor,
                        data[0], "Wait_For_HMI_Time");
            }
        }

        else if (recordID == 252L) {
            sharedPref = getSharedPreferences("PersonalizationService", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeShortAsInt(editor,
                        data[0], "par_MaxPeriodForSync");
            }
        }

        else if (recordID == 314L) {
            sharedPref = getSharedPreferences("PersonalizationService", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeShortAsInt(editor,
                        data[0], "Import_activeSlot");
            }
        }

        else if (recordID == 313L) {
            sharedPref = getSharedPreferences("PersonalizationService", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeShortAsInt(editor,
                        data[0], "available_slots_in_active_participants");
            }
        }

        else if (recordID == 312L) {
            sharedPref = getSharedPreferences("PersonalizationService", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeShortAsInt(editor, data[0], "personalization_version");
            }
        }

        else if (recordID == 251L) {
            sharedPref = getSharedPreferences("PersonalizationService", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeBoolean(editor,
                        data[0], OSALMessagesInterpreter.BITPOS0,
                        "par_ignore_BAP_communication_error_einlagerung", false);
            }
        }
        else if (recordID == 315L) {
            sharedPref = getSharedPreferences("PersonalizationService", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeBoolean(editor,
                        data[0], OSALMessagesInterpreter.BITPOS0,
                        "ignore_bap_outsourcing_communication_error", false);
            }
        }
        else if (recordID == 250L) {
            sharedPref = getSharedPreferences("PersonalizationService", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeShortAsIntSteps(editor,
                        data[0], "par_TimerAnfahrtATNE", 50);
            }
        }

        else if (recordID == 254L) {
            sharedPref = getSharedPreferences("PersonalizationService", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeShortAsIntSteps(editor,
                        data[0], "par_WaitForIAAUserIDInfo", 50);
            }
        }
        else if (recordID == 246L) {
            sharedPref = getSharedPreferences("IAA", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeShortAsInt(editor,
                        data[0], "PostRunMode_Duration");
            }
        }
        else if (recordID == 248L) {
            sharedPref = getSharedPreferences("IAA", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeBoolean(editor,
                        data[0], OSALMessagesInterpreter.VALUE1, "Display_User_Picture", false);
            }
        }
        else if (recordID == 247L) {
            sharedPref = getSharedPreferences("IAA", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeShortAsInt(editor,
                        data[0], "Default_Key_Detection_Mode");
            }
        }
        else if (recordID == 245L) {
            sharedPref = getSharedPreferences("IAA", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeShortAsInt(editor,
                        data[0], "Key_Detection_Time_Window");
            }
        }
        else if (recordID == 244L) {
            sharedPref = getSharedPreferences("IAA", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeBoolean(editor,
                        data[0], OSALMessagesInterpreter.BITPOS0, " IAA_User_Management", false);
            }
        }
        else if (recordID == 249L) {
            sharedPref = getSharedPreferences("IAA", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeBoolean(editor,
                        data[0], OSALMessagesInterpreter.VALUE1, "Permanent_Security_Mode", false);
            }
        }
        else if (recordID == 112L) {
            sharedPref = getSharedPreferences("MobileNetworkParameters_Diag", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeTrimStringFromShortArray(editor,
                        data, "Apn");
            }
        }
        else if (recordID == 114L) {
            sharedPref = getSharedPreferences("MobileNetworkParameters_Diag", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeTrimStringFromShortArray(editor,
                        data, "ApnUser");
            }
        }
        else if (recordID == 113L) {
            sharedPref = getSharedPreferences("MobileNetworkParameters_Diag", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeTrimStringFromShortArray(editor,
                        data, "ApnCustomerPaid");
            }
        }
        else if (recordID == 116L) {
            sharedPref = getSharedPreferences("MobileNetworkParameters_Diag", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeTrimStringFromShortArray(editor,
                        data, "ApnPassword");
            }
        }
        else if (recordID == 115L) {
            sharedPref = getSharedPreferences("MobileNetworkParameters_Diag", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeTrimStringFromShortArray(editor,
                        data, "ApnUserCustomerPaid");
            }
        }
        else if (recordID == 117L) {
            sharedPref = getSharedPreferences("MobileNetworkParameters_Diag", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.writeTrimStringFromShortArray(editor,
                        data, "ApnPasswordCustomerPaid");
            }
        }
        else if (recordID == 277L) {
            sharedPref = getSharedPreferences("ConfigurationManager", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.PrivacyMode.writeFactoryDefaults(editor, data);
            }
        }
        else if (recordID == 278L) {
            sharedPref = getSharedPreferences("ConfigurationManager", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.PrivacyMode.writeCustomizedValues(editor, data);
            }
        }
        else if (recordID == 296L) {
            sharedPref = getSharedPreferences("REM", 0);
            editor = sharedPref.edit();
            if (data.length != 0) {
                written = OSALMessagesInterpreter.REM_SUD.writeFrontRadar(editor, data[0]);
            }
        }
        else if (recordID == 294L) {
            if (data.length != 0) {
                // Writes one timeout into three files; sharedPref stays null, so no DirtyFlagList
                // entry is cleared for this id.
                written = OSALMessagesInterpreter.ServiceKeyRequestTimeout.writeTimeout(
                        getSharedPreferences("DealerMaintenanceScheduling", 0)
                                .edit(),
                        getSharedPreferences("RoadsideAssistance", 0).edit(),
                        getSharedPreferences("RemoteVehicleStatus", 0).edit(),
                        data[0]);
            }
        }
        else if (recordID == 133L) {
            if (data.length != 0) {
                // Here the file is opened only when data is present, so empty data also skips the
                // dirty-flag cleanup.
                sharedPref = getSharedPreferences("LocationManager", 0);
                editor = sharedPref.edit();
                written = OSALMessagesInterpreter.DeveloperMode.write(editor,data[0]);
            }
        }
        else if (recordID == 306L) {
            if (data.length != 0) {
                sharedPref = getSharedPreferences("ConfigurationManagerMod4", 0);
                editor = sharedPref.edit();
                written = OSALMessagesInterpreter.PrivacyMarkets.write(editor,data[0]);
            }
        }
        else if (recordID == 305L) {
            if (data.length != 0) {
                sharedPref = getSharedPreferences("ConfigurationManagerMod4", 0);
                editor = sharedPref.edit();
                written = OSALMessagesInterpreter.PrivacySettings.write(editor,data[0]);
            }
        }
        else if (recordID == 316L) {
            // Master parameters payload should be 13 values long.
            short expectedPsoFunctionMasterMessageLength = 13;
            // The flag sits in bit 0 of the thirteenth value (index 12). Example: data[12] =
            // 0x0001 skips the import, while 0x0002 imports. Shorter payloads are rejected, and
            // sharedPref is never set here, so no dirty flag is cleared.
            if (data.length >= expectedPsoFunctionMasterMessageLength) {
                // Get import flag from the last value of the payload.
                short lastValueInPayload = data[expectedPsoFunctionMasterMessageLength - 1];

                // Check if the ignore import flag is set.
                boolean ignoreImport = isZeroBitSet(lastValueInPayload);

                // An ignored import leaves written false, so the result line below logs it as not
                // written.
                if (ignoreImport) {
                    Log.i(LOG_TAG, " Adaptation values (Personalization (PSO)) import ignored. Import flag set to true");
                }
                else {
                    written = OSALMessagesInterpreter.PsoFunctionMasterParameters.write(
                            getSharedPreferences("PersonalizationService", 0), data);
                }
            }
            else {
                Log.e(LOG_TAG, "Invalid length of Personalization (PSO) adaptation values data" + data.length);
            }
        }
        else {
            // An unknown id returns false, which saveAllAdaptationValues takes as the signal to
            // stop.
            isAdapValue = false;
        }

        // When saving a new value, check if the id of dirty flag has to be removed
        if (sharedPref != null) {
            // Only the file assigned to sharedPref is checked, and a file whose set is empty is
            // not rewritten.
            Set<String> dirtyValues = new HashSet<String>(
                    sharedPref.getStringSet("DirtyFlagList", new HashSet<String>()));
            Log.d(LOG_TAG,
                    "The DIRTYFLAG for " + recordID + " existing dirty values: " + dirtyValues.toString());
            if (!dirtyValues.isEmpty()) {
                // Removing an id that is absent leaves the set unchanged, but it is still
                // committed.
                dirtyValues.remove(Long.toString(recordID));
                Log.d(LOG_TAG, "The DIRTYFLAG for " + recordID +
                        " after remove dirty values: " + dirtyValues.toString());
                editor = sharedPref.edit();
                editor.putStringSet("DirtyFlagList",
                        dirtyValues);
                boolean dirtyFlagUpdate = editor.commit();
                Log.d(LOG_TAG, "The DIRTYFLAG for " + recordID + " was removed: " + dirtyFlagUpdate);
            }
        }
        // written is false for empty data, ignored imports and failed commits alike.
        if (written) {
            Log.d(LOG_TAG, "recordID " + recordID + " successfully written. ");
        }
        else {
            Log.e(LOG_TAG, "recordID " + recordID + " could NOT be written. ");
        }

        // For this operation allow again indication to the CP.
        new Handler(mHandlerThread.getLooper()).post(() -> allowIndCP = true);

        // True for any known id, even when nothing was written.
        return isAdapValue;
    }

    /**
     * Casting to byte keeps the low 8 bits, then bit 0 is tested: 0x0103 gives true and 0x0102
     * gives false.
     */
    private boolean isZeroBitSet(short value) {
        byte firstBitEnabled = 1;
        return ((byte) value & firstBitEnabled) == firstBitEnabled;
    }

    // This method should send a message containing the adaptation value back to CP.
    public void publishAdaptationValue(long recordId, long transactionId) {
        // Reads one record from preferences and queues it as GET_ADAPTION_RESPONSE with the
        // caller's transaction id. data starts as a single zero value, so an unknown id is still
        // answered with one 0 and only an error log.
        SharedPreferences sharedP;
        short[] data = new short[1];

        Log.d(LOG_TAG, "recordId to send " + recordId);

        // Each function will read a certain value from corresponding setting file.
        if (recordId == 169L) {
            sharedP = getSharedPreferences("Provisioner", 0);
            data = OSALMessagesInterpreter.BackendAddress.read(sharedP);
        }
        else if (recordId == 168L) {
            sharedP = getSharedPreferences("Provisioner", 0);
            data = OSALMessagesInterpreter.OnlineServiceActivationThreshold.read(sharedP);
        }
        else if (recordId == 167L) {
            sharedP = getSharedPreferences("OprConfigurationStore", 0);

            // The int is split into 2 values; records read with length 1 send a single value.
            data = OSALMessagesInterpreter.intToShortArrayLittleEndian(sharedP.getInt(
                 ShPrefName.MovingIndicatorThresholdNames.PREF_SPEED,
                 0), 2);

        }
        else if (recordId == 171L) {
            sharedP = getSharedPreferences("PearlChain", 0);
            data = OSALMessagesInterpreter.PearlChainGenerationCriteria.read(sharedP);
        }
        else if (recordId == 175L) {
            sharedP = getSharedPreferences("ConfigurationManager", 0);
            data = OSALMessagesInterpreter.DrivingFollowUpTime.read(sharedP);
        }
        else if (recordId == 154L) {
            sharedP = getSharedPreferences("CSMConfigurationStore", 0);

            // Phone numbers are always sent with length 15, whatever the stored string's length.
            data = OSALMessagesInterpreter.stringToShortArray(
                    sharedP.getString(ShPrefName.InfoCallNumberNames.ICL_PHONE_NUMBER, ""),
                    15);
        }
        else if (recordId == 153L) {
            sharedP = getSharedPreferences("ICLPhoneNumbers", 0);

            data = OSALMessagesInterpreter.stringToShortArray(sharedP.getString(
                    "icl_phoneNumber", ""), 15);
        }
        else if (recordId == 178L) {
            sharedP = getSharedPreferences("RoadsideAssistancePhoneNumbers", 0);

            data = OSALMessagesInterpreter.stringToShortArray(
                    sharedP.getString(ShPrefName.CustomerServicePhoneNumberNames.PREF_NUMBER, ""),
                    15);
        }
        else if (recordId == 179L) {
            sharedP = getSharedPreferences("RoadsideAssistancePhoneNumbers", 0);

            data = OSALMessagesInterpreter.stringToShortArray(
                    sharedP.getString(ShPrefName.CustomerServiceBackupPhoneNumberNames.PREF_NUMBER, ""),
                    15);
        }
        else if (recordId == 155L) {
            sharedP = getSharedPreferences("SpeedAlert", 0);
            data = OSALMessagesInterpreter.intToShortArrayLittleEndian(sharedP.getInt(
                    "MinSpeedLimit", 0), 2);
        }
        else if (recordId == 177L) {
            sharedP = getSharedPreferences("ConfigurationManager", 0);

            // Encodes the boolean with the same mask used when saving, falling back to the named
            // default when the key is absent.
            data[0] = OSALMessagesInterpreter.booleanToShort((byte)0,
                    sharedP.getBoolean(ShPrefName.RemoteVehicleDisablingVoicePromptNames.PREF_STATUS,
                    ShPrefName.RemoteVehicleDisablingVoicePromptNames.DEF_STATUS),
                    OSALMessagesInterpreter.VALUE1);
        }
        else if (recordId == 176L) {
            sharedP = getSharedPreferences("ConfigurationManager", 0);

            data = OSALMessagesInterpreter.intToShortArrayLittleEndian(sharedP.getInt(
                    ShPrefName.RemoteVehicleDisablingSecurityProtocolNames.PREF_PROTOCOL,
                    0), 1);
        }
        else if (recordId == 156L) {
            sharedP = getSharedPreferences("RemoteVehicleStatus", 0);
            data = OSALMessagesInterpreter.RemoteVehicleStatusTrigger.read(sharedP);

        }
        else if (recordId == 150L) {
            sharedP = getSharedPreferences("DealerMaintenanceScheduling", 0);
            data = OSALMessagesInterpreter.DealerMaintenanceScheduling.read(sharedP);

        }
        else if (recordId == 149L) {
            sharedP = getSharedPreferences("eMob", 0);
            data = OSALMessagesInterpreter.RemoteBatteryCharging.read(sharedP);

        }
        else if (recordId == 160L) {
            sharedP = getSharedPreferences("RemoteAuxiliaryHeating", 0);
            data = OSALMessagesInterpreter.SupressClimatisationSettings.read(sharedP);

        }
        else if (recordId == 161L) {
            sharedP = getSharedPreferences("RemoteAuxiliaryHeating", 0);
            data = OSALMessagesInterpreter.SupressClimatisationTemperature.read(sharedP);

        }
        else if (recordId == 159L) {
            sharedP = getSharedPreferences("RealTimeMonitoringService", 0);
            data = OSALMessagesInterpreter.intToShortArrayLittleEndian(sharedP.getInt(
                    ShPrefName.RTMRequestCycleTimeNames.PREF_TIME, 0), 1);
        }
        else if (recordId == 166L) {
            sharedP = getSharedPreferences("MobilityVehicleStatus", 0);
            data = OSALMessagesInterpreter.intToShortArrayLittleEndian(sharedP.getInt(
                    ShPrefName.FuelTankCapacityNames.PREF_CAPACITY, 0), 1);

        }
        else if (recordId == 162L) {
            sharedP = getSharedPreferences("VoiceService", 0);
            data = OSALMessagesInterpreter.VoiceConnectionTimeouts.read(sharedP,
                    getSharedPreferences("RoadsideAssistance", 0),
                    getSharedPreferences("CommunicationParamsDiag", 0));

        }
        else if (recordId == 143L) {
            sharedP = getSharedPreferences("Geofencing", 0);
            // Each geofence record is 8 values built from a stored maximum and minimum long, both
            // defaulting to 0.
            data = OSALMessagesInterpreter.maxMinLongToShortArray(8, sharedP.getLong("Area1stRadiusMax", 0L),
                    sharedP.getLong("Area1stRadiusMin", 0L));
        }
        else if (recordId == 142L) {
            sharedP = getSharedPreferences("Geofencing", 0);
            data = OSALMessagesInterpreter.maxMinLongToShortArray(8, sharedP.getLong("Area2ndRadiusMax", 0L),
                    sharedP.getLong("Area2ndRadiusMin", 0L));
        }
        else if (recordId == 141L) {
            sharedP = getSharedPreferences("Geofencing", 0);
            data = OSALMessagesInterpreter.maxMinLongToShortArray(8, sharedP.getLong("AreaWidthMax", 0L),
                    sharedP.getLong("AreaWidthMin", 0L));
        }
        else if (recordId == 140L) {
            sharedP = getSharedPreferences("Geofencing", 0);
            data = OSALMessagesInterpreter.maxMinLongToShortArray(8, sharedP.getLong("AreaHeightMax", 0L),
                    sharedP.getLong("AreaHeightMin", 0L));
        }
        else if (recordId == 139L) {
            sharedP = getSharedPreferences("Geofencing", 0);
            data = OSALMessagesInterpreter.maxMinLongToShortArray(8, sharedP.getLong("AreaLongitudeMax", 0L),
                    sharedP.getLong("AreaLongitudeMin", 0L));
        }
        else if (recordId == 152L) {
            sharedP = getSharedPreferences("Geofencing", 0);
            data = OSALMessagesInterpreter.maxMinLongToShortArray(8, sharedP.getLong("AreaLatitudeMax", 0L),
                    sharedP.getLong("AreaLatitudeMin", 0L));
        }

        else if (recordId == 157L) {
            sharedP = getSharedPreferences("RvtConfigurationStore", 0);
            // Tracking triggers are 4 values built from an int maximum and minimum.
            data = OSALMessagesInterpreter.maxMinIntToShortArray(4,
                    sharedP.getInt("Remote_Vehicle_Tracking_Mileage_Trigger_Maximum", 0),
                    sharedP.getInt("Remote_Vehicle_Tracking_Mileage_Trigger_Minimum", 0));
        }
        else if (recordId == 158L) {
            sharedP = getSharedPreferences("RvtConfigurationStore", 0);
            data = OSALMessagesInterpreter.maxMinIntToShortArray(4,
                    sharedP.getInt("Remote_Vehicle_Tracking_Time_Trigger_Maximum", 0),
                    sharedP.getInt("Remote_Vehicle_Tracking_Time_Trigger_Minimum", 0));
        }
        else if (recordId == 138L) {
            sharedP = getSharedPreferences("RemoteVehicleStatus", 0);
            data = OSALMessagesInterpreter.RearDoorConfiguration.read(sharedP);
        }
        else if (recordId == 151L) {
            sharedP = getSharedPreferences("MobilityVehicleStatus", 0);
            data[0] = OSALMessagesInterpreter.booleanToShort((byte)0,
                    sharedP.getBoolean(ShPrefName.DigitalKeyNames.PREF_DIGITAL_KEY,
                            ShPrefName.DigitalKeyNames.DEF_DIGITAL_KEY),
                            OSALMessagesInterpreter.VALUE1);
        }
        else if (recordId == 170L) {
            sharedP = getSharedPreferences("FunctionalDiags", 0);
            data = OSALMessagesInterpreter.OnlineServicesFailedStepThreshold.read(sharedP);
        }

        else if (recordId == 210L) {
            sharedP = getSharedPreferences("RoadsideAssistance", 0);
            data = OSALMessagesInterpreter.RoadAssistanceBAP.read(sharedP);
        }
        else if (recordId == 209L) {
            sharedP = getSharedPreferences("RoadsideAssistance", 0);
            data = OSALMessagesInterpreter.RoadAssistanceVoicePrompt.read(sharedP);
        }
        else if (recordId == 199L) {
            sharedP = getSharedPreferences("LHD_Parameters", 0);
            data = OSALMessagesInterpreter.HazardInformationActivationState.read(sharedP);
        }
        else if (recordId == 231L) {
            sharedP = getSharedPreferences("IAA", 0);
            data[0] = OSALMessagesInterpreter.booleanToShort((byte)0,
                    sharedP.getBoolean("BCM_Initial_User_Switch", false),
                    OSALMessagesInterpreter.VALUE1);
        }
        else if (recordId == 235L) {
            sharedP = getSharedPreferences("PersonalizationService", 0);
            data[0] = OSALMessagesInterpreter.booleanToShort((byte)0,
                    sharedP.getBoolean("Download_Before_Change", false),
                    OSALMessagesInterpreter.BITPOS0);
        }
        else if (recordId == 236L) {
            sharedP = getSharedPreferences("PersonalizationService", 0);
            // Stored in steps of 5; the same step converts it back for the CP.
            data[0] = OSALMessagesInterpreter.stepsToShorLittleEndian(sharedP.getInt(
                    "Max_Outsource_Time", 0), 5);
        }
        else if (recordId == 237L) {
            sharedP = getSharedPreferences("PersonalizationService", 0);
            data[0] = OSALMessagesInterpreter.stepsToShorLittleEndian(sharedP.getInt(
                    "Max_Storage_Time", 0), 5);
        }
        else if (recordId == 238L) {
            sharedP = getSharedPreferences("PersonalizationService", 0);
            data = OSALMessagesInterpreter.intToShortArrayLittleEndian(sharedP.getInt(
                    "Max_Wait_For_BAP_Time", 0), 1);
        }
        else if (recordId == 233L) {
            sharedP = getSharedPreferences("PersonalizationService", 0);
            data = OSALMessagesInterpreter.intToShortArrayLittleEndian(sharedP.getInt(
                    "N_Dirty", 0), 1);
        }
        else if (recordId == 232L) {
            sharedP = getSharedPreferences("PersonalizationService", 0);
            data = OSALMessagesInterpreter.intToShortArrayLittleEndian(sharedP.getInt(
                    "T_Dirty_Added", 0), 2);
        }
        else if (recordId == 234L) {
            sharedP = getSharedPreferences("PersonalizationService", 0);
            data[0] = OSALMessagesInterpreter.stepsToShorLittleEndian(sharedP.getInt(
                    "T_Dirty_Init", 0), 10);
        }
        else if (recordId == 255L) {
            sharedP = getSharedPreferences("FunctionOnDemand", 0);
            data = OSALMessagesInterpreter.FunctionOnDemand.read(sharedP);
        }
        else if (recordId == 253L) {
            sharedP = getSharedPreferences("PersonalizationService", 0);
            data = OSALMessagesInterpreter.intToShortArrayLittleEndian(sharedP.getInt(
                    "Wait_For_HMI_Time", 0), 1);
        }
        else if (recordId == 252L) {
            sharedP = getSharedPreferences("PersonalizationService", 0);
            data = OSALMessagesInterpreter.intToShortArrayLittleEndian(sharedP.getInt(
                    "par_MaxPeriodForSync", 0), 1);
        }
        else if (recordId == 314L) {
            sharedP = getSharedPreferences("PersonalizationService", 0);
            data = OSALMessagesInterpreter.intToShortArrayLittleEndian(sharedP.getInt(
                    "Import_activeSlot", 0), 1);
        }
        else if (recordId == 313L) {
            sharedP = getSharedPreferences("PersonalizationService", 0);
            data = OSALMessagesInterpreter.intToShortArrayLittleEndian(sharedP.getInt(
                    "available_slots_in_active_participants", 0), 1);
        }
        else if (recordId == 312L) {
            sharedP = getSharedPreferences("PersonalizationService", 0);
            data = OSALMessagesInterpreter.intToShortArrayLittleEndian(sharedP.getInt(
                    "personalization_version", 0), 1);
        }
        else if (recordId == 251L) {
            sharedP = getSharedPreferences("PersonalizationService", 0);
            data[0] = OSALMessagesInterpreter.booleanToShort((byte)0,
                    sharedP.getBoolean("par_ignore_BAP_communication_error_einlagerung", false),
                    OSALMessagesInterpreter.BITPOS0);
        }
        else if (recordId == 315L) {
            sharedP = getSharedPreferences("PersonalizationService", 0);
            data[0] = OSALMessagesInterpreter.booleanToShort((byte)0,
                    sharedP.getBoolean("ignore_bap_outsourcing_communication_error", false),
                    OSALMessagesInterpreter.BITPOS0);
        }
        else if (recordId == 250L) {
            sharedP = getSharedPreferences("PersonalizationService", 0);
            data[0] = OSALMessagesInterpreter.stepsToShorLittleEndian(sharedP.getInt(
                    "par_TimerAnfahrtATNE", 0), 50);
        }
        else if (recordId == 254L) {
            sharedP = getSharedPreferences("PersonalizationService", 0);
            data[0] = OSALMessagesInterpreter.stepsToShorLittleEndian(sharedP.getInt(
                    "par_WaitForIAAUserIDInfo", 0), 50);
        }
        else if (recordId == 246L) {
            sharedP = getSharedPreferences("IAA", 0);
            // Some IAA reads default to non-zero values (30 here, 5 for 245, true for 248, 244 and
            // 249), so an absent key reports those rather than 0 or false.
            data = OSALMessagesInterpreter.intToShortArrayLittleEndian(sharedP.getInt(
                    "PostRunMode_Duration", 30), 1);
        }
        else if (recordId == 248L) {
            sharedP = getSharedPreferences("IAA", 0);
            data[0] = OSALMessagesInterpreter.booleanToShort((byte)0,
                    sharedP.getBoolean("Display_User_Picture", true),
                    OSALMessagesInterpreter.VALUE1);
        }
        else if (recordId == 247L) {
            sharedP = getSharedPreferences("IAA", 0);
            data = OSALMessagesInterpreter.intToShortArrayLittleEndian(sharedP.getInt(
                    "Default_Key_Detection_Mode", 0), 1);
        }
        else if (recordId == 245L) {
            sharedP = getSharedPreferences("IAA", 0);
            data = OSALMessagesInterpreter.intToShortArrayLittleEndian(sharedP.getInt(
                    "Key_Detection_Time_Window", 5), 1);
        }
        else if (recordId == 244L) {
            sharedP = getSharedPreferences("IAA", 0);
            data[0] = OSALMessagesInterpreter.booleanToShort((byte)0,
                    sharedP.getBoolean(" IAA_User_Management", true),
                    OSALMessagesInterpreter.BITPOS0);
        }
        else if (recordId == 249L) {
            sharedP = getSharedPreferences("IAA", 0);
            data[0] = OSALMessagesInterpreter.booleanToShort((byte)0,
                    sharedP.getBoolean("Permanent_Security_Mode", true),
                            OSALMessagesInterpreter.VALUE1);
        }

        else if (recordId == 112L) {
            sharedP = getSharedPreferences("MobileNetworkParameters_Diag", 0);
            String valueInShPref = sharedP.getString(
                    "Apn", "");
            // APN strings are sent at their stored length instead of a fixed one.
            data = OSALMessagesInterpreter.stringToShortArray(valueInShPref, valueInShPref.length());

        }
        else if (recordId == 114L) {
            sharedP = getSharedPreferences("MobileNetworkParameters_Diag", 0);
            String valueInShPref = sharedP.getString(
                    "ApnUser", "");
            data = OSALMessagesInterpreter.stringToShortArray(valueInShPref, valueInShPref.length());

        }
        else if (recordId == 113L) {
            sharedP = getSharedPreferences("MobileNetworkParameters_Diag", 0);
            String valueInShPref = sharedP.getString("ApnCustomerPaid",
                    "");
            data = OSALMessagesInterpreter.stringToShortArray(valueInShPref, valueInShPref.length());

        }
        else if (recordId == 116L) {
            sharedP = getSharedPreferences("MobileNetworkParameters_Diag", 0);
            String valueInShPref = sharedP.getString(
                    "ApnPassword", "");
            data = OSALMessagesInterpreter.stringToShortArray(valueInShPref, valueInShPref.length());
        }
        else if (recordId == 115L) {
            sharedP = getSharedPreferences("MobileNetworkParameters_Diag", 0);
            String valueInShPref = sharedP.getString(
                    "ApnUserCustomerPaid", "");
            data = OSALMessagesInterpreter.stringToShortArray(valueInShPref, valueInShPref.length());

        }
        else if (recordId == 117L) {
            sharedP = getSharedPreferences("MobileNetworkParameters_Diag", 0);
            String valueInShPref = sharedP.getString(
                    "ApnPasswordCustomerPaid", "");
            data = OSALMessagesInterpreter.stringToShortArray(valueInShPref, valueInShPref.length());

        }
        else if (recordId == 277L) {
            sharedP = getSharedPreferences("ConfigurationManager", 0);
            data = OSALMessagesInterpreter.PrivacyMode.readFactoryDefaults(sharedP);

        }
        else if (recordId == 278L) {
            sharedP = getSharedPreferences("ConfigurationManager", 0);
            data = OSALMessagesInterpreter.PrivacyMode.readCustomizedValues(sharedP);

        }
        else if (recordId == 296L) {
            sharedP = getSharedPreferences("REM", 0);
            data[0] = OSALMessagesInterpreter.REM_SUD.readFrontRadar(sharedP);
        }
        else if (recordId == 294L) {
            // Combines the three files that record 294 writes to.
            data = OSALMessagesInterpreter.ServiceKeyRequestTimeout.readTimeout(
                    getSharedPreferences("DealerMaintenanceScheduling", 0),
                    getSharedPreferences("RoadsideAssistance", 0),
                    getSharedPreferences("RemoteVehicleStatus", 0));
        }
        else if (recordId == 133L) {
            sharedP = getSharedPreferences("LocationManager", 0);
            data[0] = OSALMessagesInterpreter.DeveloperMode.read(sharedP);
        }
        else if (recordId == 306L) {
            sharedP = getSharedPreferences("ConfigurationManagerMod4", 0);
            data[0] = OSALMessagesInterpreter.PrivacyMarkets.read(sharedP);
        }
        else if (recordId == 305L) {
            sharedP = getSharedPreferences("ConfigurationManagerMod4", 0);
            data[0] = OSALMessagesInterpreter.PrivacySettings.read(sharedP);
        }
        else {
            // data is still the initial single zero, and that is what gets sent.
            Log.e(LOG_TAG, "recordID " + recordId + " could NOT be read. ");
        }
        // The response carries the requester's transaction id and takes its length from data.
        DiagmgrGetAdaptationRespds response = new DiagmgrGetAdaptationRespds(recordId, transactionId,
                data.length, data);

        prepareMessageSending(SystemPubSubId.Diagnostics.GET_ADAPTION_RESPONSE.toString(), response);
        // The counter moves on even though the response did not use it.
        transactionID = transactionID + 1;

    }

    /**
     * Saves coding data only for status 0. Any other status keeps the earlier values but still
     * sets codingValuesSaved, so readiness is not held up.
     */
    public void saveCodingValues(DiagmgrJavaGetCodingRespds codingResp) {
        if (codingResp.getStatus() == 0L) {
            mCodingValues = new CodingValues(codingResp.getCodings());
            mCodingValuesList = DiagnosisDefaults.setExistingCodingValues(mCodingValues);
            saveCodingValues();
        }
        else {
            Log.e(LOG_TAG, "New coding values not saved coding satus: " + codingResp.getStatus());
            codingValuesSaved = true;
        }
    }

    /**
     * Writes each coding setting to its own file, committing one at a time; INT values arrive as
     * Short and are widened to int.
     */
    public void saveCodingValues() {
        boolean valueWritten = false;

        for (CodingSettings eachValue: mCodingValuesList) {
            if (eachValue.getType() == DatasetDiagnostics.MethodType.BOOLEAN) {
                valueWritten = getSharedPreferences(eachValue.getPersistentFile(), 0).edit()
                        .putBoolean(eachValue.getName(), (Boolean) eachValue.getValue())
                        .commit();
            }
            else if (eachValue.getType() == DatasetDiagnostics.MethodType.INT) {
                valueWritten = getSharedPreferences(eachValue.getPersistentFile(), 0).edit()
                        .putInt(eachValue.getName(), ((Short) eachValue.getValue()).intValue())
                        .commit();
            }
            else {
                Log.e(LOG_TAG,
                        "MethodType in coding values list " + eachValue.getType().toString()
                                + " missing. ");
            }
            Log.d(LOG_TAG, "Coding value " + eachValue.getName() + " = " + eachValue.getValue()
                    + "  written: " + valueWritten);

        }

        // Set after the loop even when individual writes failed.
        codingValuesSaved = true;
    }

    /**
     * Stores one segment of dataset 193 or 194. Segment 0 starts with 4 version values, and the
     * layout's fields are cut from the data after it. The pending id is released when the last
     * segment arrives.
     */
    public boolean saveDataset(DiagmgrGetDatasetRespds response) {
        short[] dataBlock = response.getDataBlock();
        short[] version = new short[4];
        // Sized by the length reported in the response rather than by the data block; fields
        // ending beyond it are skipped.
        short[] allData = new short[response.getLength()];
        int posWithRealData = 0;
        long recordId = response.getDatasetId();
        SharedPreferences pref = null;
        int idx = 0;
        int size = 0;
        ArrayList<DatasetDiagnostics> fieldDetails = null;
        short[] eachValInDataset;
        boolean comitted = false;

        if (recordId == 193L) {
            fieldDetails = mREMSUDDataset;
            pref = getSharedPreferences("REM", 0);
        }
        else if (recordId == 194L) {
            fieldDetails = mLocalHazadDetectionDataset;
            pref = getSharedPreferences("LHD_Parameters", 0);
        }
        else {
            Log.e(LOG_TAG, "The Dataset Id:" + recordId + " was not recognized, saving dataset interrumpted.");
            return false;
        }

        SharedPreferences.Editor editor = pref.edit();

        // Save version for first segment of the multiple segments
        if (response.getSegmentId() == 0) {
            // An empty first segment means no dataset is available, so the defaults are written
            // instead.
            if (dataBlock.length == 0) {
                // There is no dataset available.
                saveDatasetDefaultVals(recordId);
            }
            else {
                // The 4 version values are combined into one int and stored as Dataset_Version,
                // which the next version check compares with the CP's version.
                System.arraycopy(dataBlock, 0, version, 0, 4);
                Log.d(LOG_TAG,
                        "Version saved " + Arrays.toString(version) +
                                OSALMessagesInterpreter.shortArrayToIntBigEndian(version, false));

                editor.putInt("Dataset_Version",
                        OSALMessagesInterpreter.shortArrayToIntBigEndian(version, false));
                // Field positions count from after the version, so the copy below skips it.
                posWithRealData = 4;
            }
        }
        // Save dataset in all segments
        Log.d(LOG_TAG, "Dataset total length:" + dataBlock.length);
        // A segment holding only the version, or nothing, writes no fields and no commit happens.
        if ((dataBlock.length > posWithRealData) && (fieldDetails != null)) {
            System.arraycopy(dataBlock, posWithRealData, allData, 0,
                    response.getLength() - posWithRealData);

            for (idx = 0; idx < fieldDetails.size(); idx++) {
                DatasetDiagnostics set = fieldDetails.get(idx);
                // Positions are inclusive, so a field from 4 to 7 is 4 values long.
                size = set.getmEndPos() - set.getmInitPos() + 1;
                eachValInDataset = new short[size];
                Log.d(LOG_TAG, "Size of current field " + size);
                // Ensure a data array has data to write.
                if (allData.length > set.getmInitPos() && allData.length > set.getmEndPos()) {
                    // A field is used only when both its ends lie inside allData.
                    System.arraycopy(allData, set.getmInitPos(), eachValInDataset, 0, size);
                    if (set.getmMethodType().equals(DatasetDiagnostics.MethodType.INT)) {
                        int value = OSALMessagesInterpreter.shortArrayToIntBigEndian(eachValInDataset, false);
                        // validate is applied to the parsed value before it is stored.
                        editor.putInt(set.getmFieldname(), set.validate(value));
                        Log.d(LOG_TAG, set.getmFieldname() + "  INT:" + value + "  "
                                + Arrays.toString(eachValInDataset));

                    }
                    else if (set.getmMethodType().equals(DatasetDiagnostics.MethodType.BOOLEAN)) {
                        // Booleans use only the field's first value.
                        boolean value = set.getValidBoolean(eachValInDataset[0]);
                        editor.putBoolean(set.getmFieldname(), value);
                        Log.d(LOG_TAG, set.getmFieldname() + "  BOOLEAN:" + value + "  "
                                + Arrays.toString(eachValInDataset));
                    }
                    else if (set.getmMethodType().equals(DatasetDiagnostics.MethodType.FLOAT)) {
                        // Raw integer times the field's scale; for example, a raw 250 with scale
                        // 0.1 stores 25.0.
                        float valueF =
                                OSALMessagesInterpreter.shortArrayToIntBigEndian(eachValInDataset, false)
                                        * set.getmFloatScale();
                        editor.putFloat(set.getmFieldname(), valueF);
                        Log.d(LOG_TAG, set.getmFieldname() + "  float:" + valueF + "  "
                                + Arrays.toString(eachValInDataset));
                    }
                    else if (set.getmMethodType().equals(DatasetDiagnostics.MethodType.STRING)) {
                        // Stored as a hex string of the raw values.
                        String valueString = OSALMessagesInterpreter.getHexStringfromShortArray(eachValInDataset);

                        editor.putString(set.getmFieldname(), valueString);

                        Log.d(LOG_TAG, set.getmFieldname() + "  String:" + valueString + "  "
                                + Arrays.toString(eachValInDataset));
                    }
                    else {
                        Log.d(LOG_TAG, "Method Type Unknown");
                    }
                }
            }
            // A single commit covers all fields of this segment.
            comitted = editor.commit();
        }

        // After last segment has been saved remove the dataset from the pending ids.
        if (response.getIsLastSegment()) {
            // Released whether or not the commit succeeded.
            RecordIds.DATASET_RECORD_IDS.remove(Long.valueOf(recordId));
            datasetsSaved = RecordIds.DATASET_RECORD_IDS.isEmpty();
            Log.d(LOG_TAG, "Dataset fully saved " + comitted);
        }
        // False when no fields were written or the commit failed.
        return comitted;
    }

    /**
     * Writes every layout default for dataset 193 or 194 in one commit; unlike saveDataset, it
     * also handles LONG fields. Unknown ids return false without writing.
     */
    public boolean saveDatasetDefaultVals(long recordId) {
        SharedPreferences.Editor editor;
        DatasetDiagnostics set;
        SharedPreferences pref;
        int idx = 0;
        ArrayList<DatasetDiagnostics> localDataset;

        if (recordId == 193L) {
            localDataset = mREMSUDDataset;
            pref = getSharedPreferences("REM", 0);
        }
        else if (recordId == 194L) {
            localDataset = mLocalHazadDetectionDataset;
            pref = getSharedPreferences("LHD_Parameters", 0);
        }
        else {
            Log.e(LOG_TAG, "The Dataset Id:" + recordId + " was not recognized, saving dataset interrumpted.");
            return false;
        }

        editor = pref.edit();

        Log.d(LOG_TAG, "Saving default values for Dataset " + recordId);
        for (idx = 0; idx < localDataset.size(); idx++) {
            set = localDataset.get(idx);
            Log.d(LOG_TAG, set.getmFieldname() + " = " + set.getmDefault());

            if (set.getmMethodType() == DatasetDiagnostics.MethodType.INT) {
                editor.putInt(set.getmFieldname(), (Integer) set.getmDefault());
            }
            else if (set.getmMethodType() == DatasetDiagnostics.MethodType.BOOLEAN) {
                editor.putBoolean(set.getmFieldname(), (Boolean) set.getmDefault());
            }
            else if (set.getmMethodType().equals(DatasetDiagnostics.MethodType.FLOAT)) {
                editor.putFloat(set.getmFieldname(), (Float) set.getmDefault());
            }
            else if (set.getmMethodType().equals(DatasetDiagnostics.MethodType.STRING)) {
                editor.putString(set.getmFieldname(), (String) set.getmDefault());
            }
            else if (set.getmMethodType().equals(DatasetDiagnostics.MethodType.LONG)) {
                editor.putLong(set.getmFieldname(), (Long) set.getmDefault());
            }
            else {
                Log.d(LOG_TAG, "Type not recognized.");
            }
        }
        return editor.commit();
    }

    /**
     * Always returns two zero bytes, since value is fixed at 0.
     */
    private byte[] getFODStatus() {

        int value = 0;

        // Convert the value and then get and return an array of bytes.
        return convertIntegerIntoArrayOfTwoBytes(value);

    }

    /**
     * Builds the 74-byte last success or failure block: a 20-byte backend timestamp, a 20-byte
     * request time, a 32-byte challenge and a 2-byte response code. Absent values fall back to
     * dash strings and 65535, the same parts as getDefaultMessageForLastFailureOrSuccess.
     */
    private byte[] getAuthenticTimeSharedPreferencesForLastFailureOrSuccess() {

        SharedPreferences shPrefAuthTime = getSharedPreferences("AuthenticTime", 0);

        if (shPrefAuthTime == null) {
            Log.w(LOG_TAG, "Cannot find SharedPreferences for AuthenticTime");
            return getDefaultMessageForLastFailureOrSuccess();
        }

        // Timestamps len = 20 bytes.
        String lastValidTimestampFromBackend = shPrefAuthTime.getString(
                "Last_valid_timestamp_from_backend", "--------------------");

        // US-ASCII gives one byte per ASCII character, so a 20-character timestamp yields 20
        // bytes.
        byte[] lastValidTimestampFromBackendAsBytes = lastValidTimestampFromBackend
                .getBytes(StandardCharsets.US_ASCII);

        // Timestamps len = 20 bytes.
        String currentTimeUsedForBackendRequest = shPrefAuthTime.getString(
                "Current_time_used_for_backend_request", "--------------------");

        byte[] currentTimeUsedForBackendRequestAsBytes = currentTimeUsedForBackendRequest
                .getBytes(StandardCharsets.US_ASCII);

        // Challenges len = 32 bytes.
        String challengeUsedForRequest = shPrefAuthTime.getString(
                "Challenge_used_for_request", "--------------------------------");

        // The challenge is forced to 32 bytes, while the timestamps are sent at their stored
        // length.
        byte[] challengeUsedForRequestAsBytes = convertChallengeUsedForRequestIntoByteArray(challengeUsedForRequest);

        // Backend response codes len = 2 bytes.
        int backendResponseCode = shPrefAuthTime.getInt(
                "Backend_response_code",
                65535);

        // The response code goes out as 2 big-endian bytes, so 65535 becomes FF FF.
        byte[] backendResponseCodeAsBytes = convertIntegerIntoArrayOfTwoBytes(backendResponseCode);

        // Validate the length of each part of the message.
        validateMessageParts(lastValidTimestampFromBackendAsBytes, 20,
                "Last_valid_timestamp_from_backend");

        // These checks only log; a wrong-sized part is still concatenated and shifts every later
        // field.
        validateMessageParts(
                currentTimeUsedForBackendRequestAsBytes, 20,
                "Current_time_used_for_backend_request");

        validateMessageParts(challengeUsedForRequestAsBytes, 32,
                "Challenge_used_for_request");

        validateMessageParts(backendResponseCodeAsBytes, 2,
                "Backend_response_code");

        // Concatenate the bytes of the values in correct order
        // to recreate the structure as defined in the interface.
        byte[] finalPayload = ArrayUtils.concatenate(lastValidTimestampFromBackendAsBytes,
                currentTimeUsedForBackendRequestAsBytes);

        // The order must match the receiver's layout: backend timestamp, request time, challenge,
        // response code.
        finalPayload = ArrayUtils.concatenate(finalPayload, challengeUsedForRequestAsBytes);

        finalPayload = ArrayUtils.concatenate(finalPayload, backendResponseCodeAsBytes);
        return finalPayload;
    }

    /**
     * Builds the 42-byte last-request block: two 20-byte timestamps and a 2-byte clamp-15 counter.
     * Absent values fall back to the same parts as getDefaultMessageForLastRequest, with 255 for
     * the counter.
     */
    private byte[] getAuthenticTimeSharedPreferencesForLastRequest() {

        SharedPreferences shPrefAuthTime = getSharedPreferences("AuthenticTime", 0);

        if (shPrefAuthTime == null) {
            Log.w(LOG_TAG, "Cannot find SharedPreferences for AuthenticTime");
            return getDefaultMessageForLastRequest();
        }

        // Timestamps len = 20 bytes.
        String lastValidTimestampFromBackend = shPrefAuthTime.getString(
                "Last_valid_timestamp_from_backend",
                "1970-01-01T00:00:00Z");

        byte[] lastValidTimestampFromBackendAsBytes = lastValidTimestampFromBackend
                .getBytes(StandardCharsets.US_ASCII);

        // Timestamps len = 20 bytes.
        String currentTimeUsedForBackendRequest = shPrefAuthTime.getString(
                "Current_time_used_for_backend_request",
                "1970-01-01T00:00:00Z");

        byte[] currentTimeUsedForBackendRequestAsBytes = currentTimeUsedForBackendRequest
                .getBytes(StandardCharsets.US_ASCII);

        // Clamp 15 counter len = 2 bytes.
        int clamp15SinceLastSync = shPrefAuthTime.getInt(
                "Counter_kl15_since_last_sync ",
                255);

        // The counter is sent as 2 bytes, so 255 becomes 00 FF.
        byte[] clamp15SinceLastSyncAsBytes = convertIntegerIntoArrayOfTwoBytes(clamp15SinceLastSync);

        // Validate the length of each part of the message.
        validateMessageParts(lastValidTimestampFromBackendAsBytes, 20,
                "Last_valid_timestamp_from_backend");

        validateMessageParts(
                currentTimeUsedForBackendRequestAsBytes, 20,
                "Current_time_used_for_backend_request");

        // Only logs; the message is sent regardless.
        validateMessageParts(clamp15SinceLastSyncAsBytes, 2
                , "Counter_kl15_since_last_sync ");

        // Concatenate the bytes of the values in correct order
        // to recreate the structure as defined in the interface.
        byte[] finalPayload = ArrayUtils.concatenate(lastValidTimestampFromBackendAsBytes,
                currentTimeUsedForBackendRequestAsBytes);

        finalPayload = ArrayUtils.concatenate(finalPayload, clamp15SinceLastSyncAsBytes);

        return finalPayload;
    }

    /**
     * Copies or cuts to exactly 32 bytes: a 10-character challenge gets 22 zero bytes appended,
     * and a 40-character one loses its last 8.
     */
    private byte[] convertChallengeUsedForRequestIntoByteArray(String challengeUsedForRequest) {
        // Challenge must be 32 bytes long as in the interface.

        byte[] inputAsBytes = challengeUsedForRequest.getBytes(StandardCharsets.US_ASCII);
        return Arrays.copyOf(inputAsBytes, 32);
    }

    /**
     * Takes the low 16 bits, high byte first: 255 gives {0x00, 0xFF}, while 70000 (0x11170) loses
     * its top bits and gives {0x11, 0x70}.
     */
    private byte[] convertIntegerIntoArrayOfTwoBytes(int data) {
        return new byte[] {
                (byte)((data >> 8) & 0xff), (byte)(data & 0xff)
        };
    }

    /**
     * Default 74-byte block used when no AuthenticTime file is returned; its parts match the
     * fallbacks in getAuthenticTimeSharedPreferencesForLastFailureOrSuccess.
     */
    private byte[] getDefaultMessageForLastFailureOrSuccess() {
        // Get defaults.
        byte[] lastValidTimestampFromBackendAsBytes =
                "--------------------"
                .getBytes(StandardCharsets.US_ASCII);

        byte[] currentTimeUsedForBackendRequestAsBytes =
                "--------------------"
                        .getBytes(StandardCharsets.US_ASCII);

        byte[] challengeUsedForRequestAsBytes =
                convertChallengeUsedForRequestIntoByteArray("--------------------------------");

        byte[] backendResponseCodeAsBytes =
                convertIntegerIntoArrayOfTwoBytes(65535);

        // Concatenate the bytes of the values in correct order
        // to recreate the structure as defined in the interface.
        byte[] finalDefaultPayloadForLastRequest = ArrayUtils.concatenate(lastValidTimestampFromBackendAsBytes,
                currentTimeUsedForBackendRequestAsBytes);

        finalDefaultPayloadForLastRequest = ArrayUtils.concatenate(finalDefaultPayloadForLastRequest,
                challengeUsedForRequestAsBytes);

        finalDefaultPayloadForLastRequest = ArrayUtils.concatenate(finalDefaultPayloadForLastRequest,
                backendResponseCodeAsBytes);

        return finalDefaultPayloadForLastRequest;
    }

    /**
     * Default 42-byte block for the last-request reply, matching the fallbacks in
     * getAuthenticTimeSharedPreferencesForLastRequest.
     */
    private byte[] getDefaultMessageForLastRequest() {
        // Get defaults.
        byte[] lastValidTimestampFromBackendAsBytes =
                "1970-01-01T00:00:00Z"
                        .getBytes(StandardCharsets.US_ASCII);

        byte[] currentTimeUsedForBackendRequestAsBytes =
                "1970-01-01T00:00:00Z"
                        .getBytes(StandardCharsets.US_ASCII);

        byte[] clamp15SinceLastSyncAsBytes =
                convertIntegerIntoArrayOfTwoBytes(255);

        // Concatenate the bytes of the values in correct order
        // to recreate the structure as defined in the interface.
        byte[] finalDefaultPayloadForLastRequest = ArrayUtils.concatenate(lastValidTimestampFromBackendAsBytes,
                currentTimeUsedForBackendRequestAsBytes);

        finalDefaultPayloadForLastRequest = ArrayUtils.concatenate(finalDefaultPayloadForLastRequest,
                clamp15SinceLastSyncAsBytes);

        return finalDefaultPayloadForLastRequest;
    }

    /**
     * Only writes a warning; it neither pads nor rejects the part.
     */
    private void validateMessageParts(byte[] input, int correctLength, String propertyName) {

        if (input.length != correctLength) {
            Log.w(LOG_TAG, "Length of property: " + propertyName + " is not correct (should be : " + correctLength
                    + "but is: " + input.length + "). " + "Message is probably malformed.");
        }
    }

    /**
     * Splits the block into DiagnosticsResponse messages of at most 0x0FF3 (4083) bytes, each
     * carrying the total length and its own offset. Example: 10000 bytes go out as 4083 at offset
     * 0, 4083 at offset 4083 and 1834 at offset 8166. An empty block sends nothing.
     */
    private void publishDiagnosticResponse(byte[] data, int requestId) {
        int offset = 0;
        final int maxResponseDataLength = 0x0FF3;
        DiagnosticsResponse response;

        // Publish the data in chunks of maxResponseDataLength bytes.
        while (offset < data.length) {
            response = new DiagnosticsResponse();
            response.setRequestId(requestId);
            response.setTotalLength(data.length);
            response.setOffset(offset);

            // The last chunk takes whatever remains; every earlier one takes the maximum.
            int responseDataLength = ((data.length - offset) < maxResponseDataLength) ? data.length - offset
                    : maxResponseDataLength;
            byte[] responseData = new byte[responseDataLength];
            System.arraycopy(data, offset, responseData, 0, responseDataLength);

            response.setDataLength(responseData.length);
            response.setData(responseData);
            response.setLength(responseData.length);

            String requestIdHex = "0x" + Integer.toHexString(requestId);
            Log.d(LOG_TAG, "Sending datagram" + " for " + requestIdHex + ": size=" + responseDataLength + ", offset="
                    + offset + ", total size=" + data.length);

            mMessenger.publish(Channel.DIAGNOSTICS_CHANNEL, PubSubId.Diagnostics.RESPONSE, response);

            // The next chunk starts where this one ended, so offsets stay contiguous.
            offset += responseDataLength;
        }
    }

    /**
     * Runs after every listener message and at the end of onCreate. It clears the factory-reset
     * flag once the adaptation set is saved, and registers the binder once all startup flags are
     * true or the bypass is on.
     */
    private void checkServiceReady() {
        // Written on every call after that point, not only the first.
        if (adaptationSetSaved) {
            // Remove factory reset diagnostic value.
            SharedPreferences.Editor ed = getSharedPreferences("ConfigurationManager",
                    0).edit();
            ed.putBoolean(RESETFLAG, false);
            ed.commit();
        }

        // With the bypass off, this branch is taken while any startup flag is still false and also
        // once serviceAdded is true, so addService is not repeated.
        if (!isBypassEnabled
                && (serviceAdded || !adaptationSetSaved || !adaptationFoDSaved || !codingValuesSaved
                || !datasetsSaved || !indDTCReceived)) {
            if (!serviceAdded) {
                // Reports which response the head request is waiting for; this is only a log.
                Map.Entry<String, Object> headInQueue = (AbstractMap.SimpleEntry<String, Object>)mMessageQueueForCP.peek();
                if (mapReqResp.containsKey(headInQueue.getKey())) {
                    Log.d(LOG_TAG, "Waiting for response  " + mapReqResp.get(headInQueue.getKey()) + " from CP.");
                }
            }
        }
        else {
            // From here on, clients can reach the service by name through ServiceManager.
            ServiceManager.addService("diagnosticService", mBinder);
            Log.d(LOG_TAG, "DiagnosticManagerService ready.");
            serviceAdded = true;
        }
    }

    /**
     * Asks the CP for the DTC state unless an answer already arrived; the request is stamped with
     * the current counter before queueing.
     */
    private void requestDTCValue() {

        if (indDTCReceived == false) {
            DiagmgrJavaControlMonitorPathReqds requestDTC = new DiagmgrJavaControlMonitorPathReqds();
            requestDTC.setComponentId(7L);
            requestDTC.setTransactionId(transactionID);
            transactionID++;

            prepareMessageSending(SystemPubSubId.Diagnostics.CONTROL_MONITOR_PATH_REQ.toString(), requestDTC);

        }
        else {
            Log.d(LOG_TAG, "CP sent previously DTC indication, no new DTC request neccessary.");
        }

    }

    /**
     * Coding requests carry no payload, but the counter still moves on before queueing.
     */
    private void requestCodingValues() {
        Null request = new Null();
        transactionID = transactionID + 1;
        prepareMessageSending(SystemPubSubId.Diagnostics.GET_CODING_REQUEST.toString(), request);
    }

    /**
     * Queues version requests for both datasets, 194 first; each response decides whether that
     * dataset's data is fetched.
     */
    public void requestDatasetVersion() {
        DiagmgrGetDatasetVersionReqds versionRequest = new DiagmgrGetDatasetVersionReqds();
        versionRequest.setDatasetId(194L);
        versionRequest.setTransactionId(transactionID);
        transactionID = transactionID + 1;
        prepareMessageSending(SystemPubSubId.Diagnostics.GET_DATASET_VERSION_REQ.toString(), versionRequest);

        DiagmgrGetDatasetVersionReqds versionRequestREM = new DiagmgrGetDatasetVersionReqds();
        versionRequestREM.setDatasetId(193L);
        versionRequestREM.setTransactionId(transactionID);
        transactionID = transactionID + 1;
        prepareMessageSending(SystemPubSubId.Diagnostics.GET_DATASET_VERSION_REQ.toString(), versionRequestREM);

    }

    /**
     * Save the state of a connection step in the functional diagnostics shared preferences.
     *
     * @param isSuccess
     * @param stepId
     * @param code
     * @param diagTimeMs
     * @param utcTimeMs
     * @param counter
     */
    private void saveConnectionStateToSharedPreferences(boolean isSuccess, int stepId, int code, long diagTimeMs,
            long utcTimeMs, int counter) {

        // Writes one step's code, counter and both times, plus CounterDate.
        SharedPreferences.Editor msrmtEditor = mFuncDiagnosticsSharedPref.edit();

        msrmtEditor
                .putInt(OnlineServiceConnection.getCodeStringName(isSuccess, stepId), code);

        msrmtEditor
                .putInt(OnlineServiceConnection.getCounterStringName(isSuccess, stepId),
                        counter);
        msrmtEditor.putLong(
                OnlineServiceConnection.getDiagTimeStringName(isSuccess, stepId), diagTimeMs);

        msrmtEditor
                .putLong(
                        OnlineServiceConnection.getUTCtimeStringName(isSuccess,
                        stepId),
                        utcTimeMs);

        // Every step write moves CounterDate to this event's cluster time, so the next date
        // comparison starts from the latest write.
        msrmtEditor.putLong("CounterDate", diagTimeMs);

        msrmtEditor.commit();
        Log.d(LOG_TAG, "Saving connection success:" + isSuccess + " to Shared Preferences Step: " +
                stepId + " Status Code: " + code + " counter " + counter + " diagTimeMs " + diagTimeMs
                + " utcTimeMs " + utcTimeMs);
    }

    /**
     * Key names are built per service; the activation state is stored as the enum's id.
     */
    private void saveLicenseToSharedPreferences(String serviceId, ServiceLicenseStatus state,
            int year, int month, int day) {

        SharedPreferences.Editor onliSvcEditor = mFuncDiagnosticsSharedPref.edit();
        onliSvcEditor.putInt(OnlineServicesStates.getLicActivationStateStringName(serviceId), state.id());
        onliSvcEditor.putInt(OnlineServicesStates.getLicYearStringName(serviceId), year);
        onliSvcEditor.putInt(OnlineServicesStates.getLicMonthStringName(serviceId), month);
        onliSvcEditor.putInt(OnlineServicesStates.getLicDayStringName(serviceId), day);
        onliSvcEditor.commit();
        Log.d(LOG_TAG, "Saving license to Shared Preferences " + state + " " + year + " month " + month + " day "
                + day);

    }

    /**
     * state is the slot name (LastSuccess, SecondSuccess, LastFailure or SecondFailure) used to
     * build the three key names.
     */
    private void saveOnlineSvcsStatesToSharedPreferences(String service, String state, int statusCode,
            long diagTimeMs, long utcTimeMs) {

        SharedPreferences.Editor onliSvcEditor = mFuncDiagnosticsSharedPref.edit();
        onliSvcEditor.putInt(OnlineServicesStates.getStateStringName(state, service),
                statusCode);
        onliSvcEditor.putLong(OnlineServicesStates.getUTCtimeStringName(state, service),
                utcTimeMs);
        onliSvcEditor.putLong(OnlineServicesStates.getDiagTimeStringName(state, service),
                diagTimeMs);
        onliSvcEditor.commit();
        Log.d(LOG_TAG, "Saving service state " + state + "  to Shared Preferences " + service + " "
                + statusCode + " diagTimeMs " + diagTimeMs + " utcTimeMs " + utcTimeMs);

    }

    /**
     * Rebuilds the step block from FunctionalDiags. Missing entries fall back to code 255, counter
     * 0 and the default date, and compareCounterDates may then reset the counters.
     */
    private void loadConnectionStates() {
        int sucCode;
        int failCode;
        int sucCounter;
        int failCounter;
        long sucDiag;
        long failDiag;
        long sucUTC;
        long failUTC;
        stepsMsrmtBlock = new OnlineServiceConnection(false);
        long currentDate = getMilisFromDiagTime();
        // Without a stored CounterDate, the current cluster date is used, so the comparison below
        // starts from today's value.
        long counterDate = mFuncDiagnosticsSharedPref.getLong("CounterDate",
                currentDate);
        stepsMsrmtBlock.setCounterDate(counterDate);

        Log.d(LOG_TAG, "Loading connection states from shared preferences.");
        for (ConnectionSteps step : ConnectionSteps.values()) {
            // Get the data from shared preferences and then set it in the measurement block.
            // Success set.
            int stepNr = step.id();
            sucCode = mFuncDiagnosticsSharedPref.getInt(
                    OnlineServiceConnection.getCodeStringName(true, stepNr),
                    255);
            sucCounter = mFuncDiagnosticsSharedPref.getInt(
                    OnlineServiceConnection.getCounterStringName(true, stepNr),
                    0);
            sucDiag = mFuncDiagnosticsSharedPref.getLong(
                    OnlineServiceConnection.getDiagTimeStringName(true, stepNr),
                    defaultDate.getTimeInMillis());

            sucUTC = mFuncDiagnosticsSharedPref.getLong(
                    OnlineServiceConnection.getUTCtimeStringName(true, stepNr),
                    defaultDate.getTimeInMillis());

            // Failure set.
            failCode = mFuncDiagnosticsSharedPref.getInt(
                    OnlineServiceConnection.getCodeStringName(false, stepNr),
                    255);
            failCounter =
                    mFuncDiagnosticsSharedPref.getInt(OnlineServiceConnection.getCounterStringName(false, stepNr),
                            0);
            failDiag = mFuncDiagnosticsSharedPref.getLong(OnlineServiceConnection
                    .getDiagTimeStringName(false, stepNr), defaultDate.getTimeInMillis());
            failUTC = mFuncDiagnosticsSharedPref.getLong(OnlineServiceConnection
                    .getUTCtimeStringName(false, stepNr), defaultDate.getTimeInMillis());

            stepsMsrmtBlock.setStates(step, sucCounter, sucCode, sucUTC, sucDiag, failCounter, failCode, failUTC,
                    failDiag);
        }

        // Must follow setStates, so that a reset applies to the counters just loaded.
        if (stepsMsrmtBlock.compareCounterDates(currentDate)) {
            Log.d(LOG_TAG, "Loading connection states reseting counters in shared preferences.");
            resetConnectionStatesInSharedPreferences(currentDate);
        }
    }

    /**
     * Restores the license and four state slots of each service in Utils.MOD_SEQUENCE. Missing
     * entries fall back to activation state 255, the fixed license-date fallbacks below and the
     * default date for all times.
     */
    private void loadMobileOnlineServicesStates() {
        stateMsrmtBlock = new OnlineServicesStates();
        int activationState;
        int licExpirationDay;
        int licExpirationMonth;
        int licExpirationYear;
        int lastSuccCode;
        int secondSuccCode;
        int lastFailCode;
        int secondFailCode;
        long lastSuccUTCT;
        long secondSuccUTCT;
        long lastFailUTCT;
        long secondFailUTCT;
        long lastSuccDiagT;
        long secondSuccDiagT;
        long lastFailDiagT;
        long secondFailDiagT;

        String currentService;

        // Load the states of all online services from shared preferences.
        for (OnlineServiceId MOD : Utils.MOD_SEQUENCE) {
            currentService = MOD.toString();

            activationState = mFuncDiagnosticsSharedPref.getInt(
                    OnlineServicesStates.getLicActivationStateStringName(currentService),
                    255);

            licExpirationYear = mFuncDiagnosticsSharedPref.getInt(
                    OnlineServicesStates.getLicYearStringName(currentService),
                    2000);
            licExpirationMonth = mFuncDiagnosticsSharedPref.getInt(
                    OnlineServicesStates.getLicMonthStringName(currentService),
                    1);
            licExpirationDay = mFuncDiagnosticsSharedPref.getInt(
                    OnlineServicesStates.getLicDayStringName(currentService),
                    1);

            // Success set.
            lastSuccCode = mFuncDiagnosticsSharedPref.getInt(
                    OnlineServicesStates.getStateStringName("LastSuccess", currentService),
                    255);
            lastSuccUTCT = mFuncDiagnosticsSharedPref.getLong(OnlineServicesStates
                    .getUTCtimeStringName("LastSuccess", currentService),
                    defaultDate.getTimeInMillis());
            lastSuccDiagT = mFuncDiagnosticsSharedPref
                    .getLong(OnlineServicesStates
                            .getDiagTimeStringName("LastSuccess", currentService),
                            defaultDate.getTimeInMillis());
            secondSuccCode = mFuncDiagnosticsSharedPref.getInt(OnlineServicesStates.getStateStringName(
                    "SecondSuccess", currentService), 255);
            secondSuccUTCT = mFuncDiagnosticsSharedPref.getLong(OnlineServicesStates
                    .getUTCtimeStringName("SecondSuccess", currentService),
                    defaultDate.getTimeInMillis());
            secondSuccDiagT = mFuncDiagnosticsSharedPref
                    .getLong(OnlineServicesStates
                            .getDiagTimeStringName("SecondSuccess", currentService),
                            defaultDate.getTimeInMillis());

            // Failure set.
            lastFailCode = mFuncDiagnosticsSharedPref.getInt(
                    OnlineServicesStates.getStateStringName("LastFailure", currentService),
                    255);
            lastFailUTCT = mFuncDiagnosticsSharedPref.getLong(OnlineServicesStates
                    .getUTCtimeStringName("LastFailure", currentService),
                    defaultDate.getTimeInMillis());
            lastFailDiagT = mFuncDiagnosticsSharedPref
                    .getLong(OnlineServicesStates
                            .getDiagTimeStringName("LastFailure", currentService),
                            defaultDate.getTimeInMillis());
            secondFailCode = mFuncDiagnosticsSharedPref.getInt(OnlineServicesStates.getStateStringName(
                    "SecondFailure", currentService), 255);
            secondFailUTCT = mFuncDiagnosticsSharedPref.getLong(OnlineServicesStates
                    .getUTCtimeStringName("SecondFailure", currentService),
                    defaultDate.getTimeInMillis());
            secondFailDiagT = mFuncDiagnosticsSharedPref
                    .getLong(OnlineServicesStates
                            .getDiagTimeStringName("SecondFailure", currentService),
                            defaultDate.getTimeInMillis());

            // All fields go into one call per service, in the order the block's setter declares.
            stateMsrmtBlock.setServiceState(currentService, activationState, licExpirationYear,
                    licExpirationMonth, licExpirationDay, lastSuccCode, lastSuccUTCT, lastSuccDiagT, secondSuccCode,
                    secondSuccUTCT, secondSuccDiagT, lastFailCode, lastFailUTCT, lastFailDiagT, secondFailCode,
                    secondFailUTCT, secondFailDiagT);

        }

    }

    /**
     * Writes code 255, counter 0 and the default date for every step, both success and failure.
     * Each write also stores the default date as CounterDate, while only the in-memory block gets
     * newTimeInMilis.
     */
    public void resetConnectionStatesFactoryDefaults(long newTimeInMilis) {
        for (ConnectionSteps step : ConnectionSteps.values()) {
            // Success set.
            saveConnectionStateToSharedPreferences(true, step.id(), 255,
                    defaultDate.getTimeInMillis(), defaultDate.getTimeInMillis(),
                    0);
            // Failure set.
            saveConnectionStateToSharedPreferences(false, step.id(), 255,
                    defaultDate.getTimeInMillis(), defaultDate.getTimeInMillis(),
                    0);

        }
        stepsMsrmtBlock.setCounterDate(newTimeInMilis);
    }

    /**
     * Zeroes only the counters; codes and timestamps stay. CounterDate becomes newTimeInMilis, so
     * the next comparison starts from it.
     */
    public void resetConnectionStatesInSharedPreferences(long newTimeInMilis) {
        SharedPreferences.Editor msrmtEditor = mFuncDiagnosticsSharedPref.edit();

        Log.d(LOG_TAG, "Only reset Counters ");
        for (ConnectionSteps step : ConnectionSteps.values()) {
            // Success set.
            msrmtEditor.putInt(OnlineServiceConnection.getCounterStringName(true, step.id()),
                    0);
            // Failure set.
            msrmtEditor.putInt(OnlineServiceConnection.getCounterStringName(false, step.id()),
                    0);

        }
        msrmtEditor.putLong("CounterDate", newTimeInMilis);
        msrmtEditor.commit();
    }

    // Marks the record as dirty in its shared preferences and requests the value from the CP.
    public void addDirtyFlag(long recordId) {
        // Searches RecordIds.recordMap for the first key mapped to this id. Keys have the form
        // file.key, and the file part names the preferences that hold the value. Ids without a key
        // are ignored, and nothing is requested for them.
        for (String fullKey : RecordIds.recordMap.keySet()) {
            if (RecordIds.recordMap.get(fullKey).equals(recordId)) {
                // Cuts at the first dot, so "SpeedAlert.MinSpeedLimit" gives "SpeedAlert".
                String key = fullKey.substring(0, fullKey.indexOf("."));

                Log.d(LOG_TAG, "DIRTYFLAG the key to check: " + key);
                SharedPreferences currentSP = getSharedPreferences(key, 0);
                Set<String> currentDirtyFlag = new HashSet<String>(
                        currentSP.getStringSet("DirtyFlagList", new HashSet<String>()));
                // The id stays in this file's DirtyFlagList until saveOneAdaptationValue stores
                // the new value; ids still there at the next start after RnP are requested again.
                currentDirtyFlag.add(String.valueOf(recordId));
                SharedPreferences.Editor currentEditor = currentSP.edit();
                currentEditor.putStringSet("DirtyFlagList", currentDirtyFlag);
                boolean added = currentEditor.commit();
                Log.d(LOG_TAG, "DIRTYFLAG for recordId: " + recordId + " was added in SharedPreferences: "
                        + key + "  " + added + " current content: " + currentDirtyFlag.toString());
                // Request CP for this new value.
                transactionID = transactionID + 1;
                // Requests the changed value from the CP through the queue, stamped with the
                // counter after it was increased.
                DiagmgrGetAdaptationReqds request = new DiagmgrGetAdaptationReqds();
                request.setAdaptationID(recordId);
                request.setTransactionID(transactionID);
                prepareMessageSending(SystemPubSubTopic.Diagnostics.GET_ADAPTION_REQUEST.toString(), request);
                // Only one file is marked, even if the id appears under several keys.
                break;
            }
        }
    }

    // This function allows to the get the dirty flags content.
    public long[] getDirtyFlagAdaptationValues() {

        // A union over all adaptation files, so an id dirty in several files is requested once.
        Set<String> allDirtyValues = new HashSet<String>();
        for (String aSharedPreference : mExistingSharedPreferences) {
            Set<String> dirtyValues = getSharedPreferences(aSharedPreference, 0).getStringSet(
                    "DirtyFlagList", new HashSet<String>());

            if (!dirtyValues.isEmpty()) {
                allDirtyValues.addAll(dirtyValues);
            }
        }

        Log.d(LOG_TAG, "The DIRTYFLAGs are empty?: " + allDirtyValues.isEmpty() +
                " content of dirty flags array: " + allDirtyValues.toString());
        // 255 is taken out and requested on its own; when it is absent, adaptationFoDSaved is set
        // at once.
        if (allDirtyValues.contains(String.valueOf(255L))) {
            allDirtyValues.remove(String.valueOf(255L));
            // FoD is requested separately.
            Log.d(LOG_TAG, "Sending request for FoD ");
            DiagmgrGetAdaptationReqds setRequestFoD = new DiagmgrGetAdaptationReqds();
            setRequestFoD.setAdaptationID(255L);
            setRequestFoD.setTransactionID(transactionID);
            transactionID = transactionID + 1;
            prepareMessageSending(SystemPubSubTopic.Diagnostics.GET_ADAPTION_REQUEST.toString(), setRequestFoD);
        }
        else {
            adaptationFoDSaved = true;
        }

        // Sized after 255 was removed; the order follows HashSet iteration, not numeric order.
        long[] valuesToRequest = new long[allDirtyValues.size()];
        int idx = 0;
        if (!allDirtyValues.isEmpty()) {
            for (String eachVal : allDirtyValues) {
                Log.d(LOG_TAG, "eachVal " + eachVal + " idx " + idx);
                // Each entry was stored as the decimal text of a record id, so parseLong recovers
                // the number.
                valuesToRequest[idx] = Long.parseLong(eachVal);
                idx++;
            }
        }

        return valuesToRequest;
    }

    /**
     * Sends an adaptation indication for each record id whose value was not yet acknowledged by the CP NVM.
     */
    public void sendDirtyValuesNVMIndication() {
        // Create a copy of existing dirty flags.
        Set<String> dirtyValues = new HashSet<String>(
                mFuncDiagnosticsSharedPref.getStringSet("DirtyValuesNVM", new HashSet<String>()));
        // Iterates a copy of the stored set. Each remaining id is queued as a status-5 indication,
        // the same message the change listener sends, and stays stored until the CP answers with
        // 128 or 129.
        if (!dirtyValues.isEmpty()) {
            DiagmgrAdaptationIndds indication;
            for (String recordId : dirtyValues) {
                indication = new DiagmgrAdaptationIndds(Long.valueOf(recordId), (short) 5);
                prepareMessageSending(SystemPubSubId.Diagnostics.ADAPTION.toString(), indication);
            }
        }

        Log.d(LOG_TAG, "List of backend modified recordsIds" + dirtyValues.toString());

    }

    @Override
    public void publishServiceState(DiagnosticManagerIntern.ServiceState diagnosticKey, Object diagnosticValue) {
        // Unmapped states and non-Boolean values publish nothing.
        Integer recordId = SERVICE_STATE_TO_RECORD_ID_MAP.get(diagnosticKey);
        if (recordId != null && diagnosticValue instanceof Boolean) {
            boolean booleanDiagnosticValue = (Boolean) diagnosticValue;
            int convertedValue = 0;
            // Polarity differs: for the two PNC states, true means fault and gives 1; for
            // SERVICE_REGISTRY_REACHABLE, true gives 0. Example: an unreachable registry (false)
            // publishes 1.
            switch (diagnosticKey) {
                case PNC_VIWI_SERVICE_IMPLAUSIBLE:
                case PNC_VIWI_SERVICE_NOT_AVAILABLE:
                    convertedValue = booleanDiagnosticValue ? 1 : 0;
                    break;
                default:
                    // A reachable registry means no error.
                    convertedValue = booleanDiagnosticValue ? 0 : 1;
                    break;
            }
            DTCStatus dtcStatus = new DTCStatus(recordId.intValue(), convertedValue);
            // Published directly on the messenger, not through the CP queue.
            mMessenger.publish(Channel.DIAGNOSTICS_CHANNEL, PubSubId.Diagnostics.DIAGMGR_JAVA_SET_DTC_STATUS, dtcStatus);
        }
    }

}
