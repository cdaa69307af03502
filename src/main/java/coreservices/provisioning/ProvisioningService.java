/*
 * Runs vehicle register-and-pairing (RnP) provisioning as a service, driven by vehicle signals
 * (clamp 15/30, mileage, time, VIN), by responses on the Caiman, VKMS, immobilizer and
 * power-management topics, by configuration changes and by calls through the bound
 * IProvisioningManager. Nearly every event updates a field and re-enters startRnP. startRnP reads
 * those fields as a step-by-step state machine: get the VKMS VIN, authenticate with the
 * immobilizer, delete the old client certificate, request a CSR, check preconditions, then hand
 * off to a CAI or CSA Provisioner. Each outbound request arms a 60 s timeout runnable on mHandler,
 * and the matching response cancels it. Failures flow through onRegisterAndPairingResult, which
 * tears the Provisioner down and schedules a retry through RetryBackoff. Status is persisted in
 * the "Provisioner" shared preferences, and a coarse ProvisioningState is posted to listeners
 * through mHandler.
 */
package coreservices.provisioning;

import coreservices.configuration.ConfigurationListener;
import coreservices.configuration.ConfigurationManagerIntern;
import coreservices.configuration.ISystemConfiguration;
import coreservices.configuration.SystemConfigData;
import coreservices.diagnostics.ConnectionSteps;
import coreservices.diagnostics.ShPrefName;
import coreservices.io.ConfigFile;
import coreservices.mqtt.IMqttService;
import coreservices.net.DataConnectionState;
import coreservices.pubsub.Channel;
import coreservices.pubsub.ChannelIntern;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.SystemPubSubId;
import coreservices.security.cert.CertificateManager;
import coreservices.systeminfo.ISystemInfoService;
import coreservices.util.StaticMemberNameToString;
import coreservices.util.TypeConvertUtils;

import domain.javasystem.v1.Javasystem;
import domain.javasystem.v1.models.CaimanClientCertDeleteRespds;
import domain.javasystem.v1.models.CaimanCsrReqds;
import domain.javasystem.v1.models.CaimanCsrRespds;
import domain.javasystem.v1.models.CaimanString;
import domain.javasystem.v1.models.CaimanVerifyClientCertReqds;
import domain.javasystem.v1.models.CaimanVerifyClientCertRespds;
import domain.javasystem.v1.models.PowermanStateChange2Indds;
import domain.javasystem.v1.models.VkmsDataJ;
import domain.javasystem.v1.models.VkmsGetVkmsVinJrespds;
import domain.vehicle.v1.models.ActivationState;
import domain.vehicle.v1.models.Bool;
import domain.vehicle.v1.models.OsalVersion;
import domain.vehicle.v1.models.StatefulBool;
import domain.vehicle.v1.models.StatefulUInt32;
import domain.vehicle.v1.models.Time;
import domain.vehicle.v1.models.UInt16;
import domain.vehicle.v1.models.VoiceServiceTrigger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mitetec.app.Service;
import mitetec.content.SharedPreferences;
import mitetec.os.Bundle;
import mitetec.os.Handler;
import mitetec.os.IBinder;
import mitetec.os.Message;
import mitetec.os.ServiceManager;
import mitetec.telephony.PhoneStateListener;
import mitetec.telephony.TelephonyManager;
import mitetec.util.EventLog;
import mitetec.util.Log;
import mitetec.util.SubscriptionHandler;

import pubsub.MessageListener;
import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

/**
 * Holds all RnP state in plain fields that listener callbacks, handler runnables and binder calls
 * read and write. Methods such as setProvisioningSuccess and startRnP call each other and expect
 * onCreate to have set up mProvSpEditor, mMessenger and mRetryBackoff first.
 */
public class ProvisioningService extends Service {
    private static final String LOG_TAG = "ProvisioningService [RNP]";
    private static final String PROVISIONER = "Provisioner";
    /**
     * Keys in the "Provisioner" shared preferences; getRnPParametersFromPreferences reads most of
     * them back at startup, so renaming one drops the stored value after an update.
     */
    private static final String PREF_RNPSTATUS = "registerAndPairingStatus";
    private static final String PREF_FIRST_RNP_DONE = "firstRnPHasHappend";
    private static final String PREF_REGISTRATION_URL = "registrationUrl";
    private static final String PREF_ACTIVATION_THRESHOLD = "activationThresholdPassed";
    private static final String PREF_LAST_USED_SUCCESSFUL_REGISTRATION_URL = "lastUsedRegistrationUrl";
    private static final String PREF_REG_TYPE = "registrationType";
    private static final String PREF_KM_FOR_ACTIVATION = ShPrefName.OnlineServiceActivationThresholdNames.DISTANCEFORACTIVATION;
    private static final String PREF_TIME_FOR_ACTIVATION = ShPrefName.OnlineServiceActivationThresholdNames.TIMEFORACTIVATION;
    private static final String PREF_VIN = "vin";
    /**
     * Keys of mPreconditionChecksMap, which keeps the last value seen for each precondition and is
     * dumped to the log by checkRnPPreconditions.
     */
    private static final String LOG_ECU_SOFTWARE_VERSION = "ecuSoftwareVersion";
    private static final String LOG_PRECONDITION_CHECK = "preconditionCheck";
    private static final String LOG_DATA_CONNECTION_STATE = "dataConnectionState";
    private static final String LOG_IMMOBILIZER_VIN = "immobilizerVin";
    private static final String LOG_VKMS_VIN = "vkmsVin";
    private static final String LOG_VKMS_VIN_ENABLED = "vkmsVinEnabled";
    private static final String LOG_VIN_CHECK = "vinCheck";
    private static final String LOG_ECU_PART_NUMBER = "ecuPartNumber";
    private static final String LOG_ECU_SERIAL_NUMBER = "ecuSerialNumber";
    private static final String LOG_MILEAGE_CHECK = "MileageCheck";
    private static final String LOG_MILEAGE = "Mileage";
    private static final String LOG_ACTIVATION_MILEAGE = "ActivationMileage";
    private static final String LOG_TIME_ACT_CHECK = "TimeForActivationCheck";
    private static final String LOG_3BM_STATUS = "BmStatus";
    private static final String LOG_CLAMP15 = "clamp15";

    /**
     * JSON config that maps a registration host name to a root certificate file name;
     * extractAndSaveRootCertCAI reloads it on each CAI attempt.
     */
    private static final String CERTS_CONFIG_FILE = "RootCertificatesConfig.json";

    /**
     * Chosen from the CSR_RESP status: 0 with a CSR container gives CSA, 5 gives CAI, anything
     * else gives UNKNOWN. The choice is persisted under PREF_REG_TYPE and restored at startup.
     */
    enum RnPType {
        UNKNOWN, CSA, CAI
    }

    /**
     * SUCCESS marks provisioning done. BACKEND_ERROR takes the backend retry path and may fall
     * back to the last successful URL. INTERNAL_ERROR takes the internal retry path.
     */
    enum RnPResult {
        SUCCESS, INTERNAL_ERROR, BACKEND_ERROR
    }

    /**
     * Non-null while a registration run is in progress; startRnP and
     * publishCaimanVerifyClientCertRequest refuse to act while it is set, and shutdownProvisioner
     * clears it.
     */
    private Provisioner mProvisioner = null;

    private final SubscriptionHandler<String, IProvisioningListener> mListeners = new SubscriptionHandler<>();
    private ConfigurationManagerIntern mConfigurationManager;
    private SharedPreferences mProvisionerSharedPrefs;
    /**
     * One editor shared by every write in this class; each write is followed by commit, so values
     * persist immediately. It is created in onCreate, so nothing that persists state may run
     * before that.
     */
    private SharedPreferences.Editor mProvSpEditor = null;
    private SystemConfigData.BackendType mBackendType;
    private TelephonyManager mTelephonyManager;
    private IMqttService mMqttService = null;
    private X509Certificate mRootCertificate;
    private Messenger mMessenger;
    private MessageBroker mMessageBroker = new MessageBroker();
    private StaticMemberNameToString mVarNameExtractor;

    private coreservices.pubsub.MessageListener mVehicleMessageListener;
    private CaimanMessageListener mCaimanMessageListener;

    /**
     * Restored from preferences at startup; set by each CSR_RESP and used by startRnP to pick
     * which Provisioner to build.
     */
    private RnPType mRegisterAndPairingType = RnPType.UNKNOWN;
    private String mRegistrationUrl = null;
    private String mLastSuccessfulRegistrationUrl = null;
    /**
     * mVin is the latest VIN from configuration. mLastVin is the persisted VIN used for change
     * detection and certificate verification. mVKMSVin stays null until a valid VKMS response
     * arrives and is cleared on each clamp 15 rising edge and on a VIN mismatch.
     */
    private String mVin = null;
    private String mVKMSVin = null;
    private String mLastVin = null;
    /**
     * Set through setAmpConfig, read by getAmpConfig, pushed to the system info service on a
     * successful ATC run, and cleared whenever provisioning is reset.
     */
    private String mAmpConfig = null;

    private boolean mIsProvisioningSuccess = false;
    /**
     * Starts true, so the first unprovisioned run sends a client certificate delete before asking
     * for a CSR; a successful delete response sets it false.
     */
    private boolean mHasClientCertificate = true;
    private boolean mUseImmobilizer = true;
    /**
     * Clamp states count as on only when the value is true and its state is 0; they are kept to
     * detect rising edges.
     */
    private boolean mLastClamp15 = false;
    private boolean mLastClamp30 = false;
    private boolean mIsTimeValid = false;
    /**
     * Persisted once mileage and time thresholds are met; the voice-trigger bypass sets it only in
     * memory.
     */
    private boolean mActivationThresholdsPassed = false;
    private boolean mIsVkmsEnabled = false;
    private boolean mIsAuthenticated = false;
    private boolean mDataConnected = false;
    /**
     * Activation thresholds in km and minutes, read from preferences; 0 means no threshold.
     */
    private int mActivationThresholdKm = 0;
    private int mActivationThresholdMins = 0;
    /**
     * Value the DA entry of a CAI client certificate subject must carry, compared as the decimal
     * string "75".
     */
    private static final int CAI_DA = 75;
    private static final int MSG_NOTIFY_LISTENERS = 1;
    /**
     * Milliseconds to wait for any Caiman, VKMS or immobilizer response before the timeout
     * runnable reports INTERNAL_ERROR.
     */
    private static final int RNP_PROCESS_TIMEOUT = 60000;
    /**
     * Milliseconds before re-asking VKMS or Caiman after a response status that the code answers
     * with a repeat request.
     */
    private static final int RETRY_VERIFICATION_DELAY = 10000;
    private static final int ACTIVE_IDLE_STATUS = 30;
    /**
     * Once the backend retry counter exceeds this (the 11th failure onward),
     * checkFallBacktoLastSuccessfulUrl may revert to the last successful URL.
     */
    private static final int MAX_RETRIES_NEW_URL = 10;

    private IBinder mBinder;
    private RetryBackoff mRetryBackoff;

    private final Map<String, String> mPreconditionChecksMap = new HashMap<>();
    /**
     * Null means no usable CSR response yet. For CSA it holds the CSR container bytes and for CAI
     * an empty array. startRnP clears it after each attempt that passes the preconditions, so the
     * next attempt starts with a fresh CSR request.
     */
    private byte[] mCsrData = null;
    /**
     * Shared by the CSR request and the client certificate delete request, so only one of the two
     * can be pending; both CSR_RESP and CLIENT_CERT_DELETE_RESP cancel it.
     */
    private Runnable mCsaTimeOutHandler = null;
    private Runnable mImmoAuthenticationStatusTimeOutHandler = null;
    private Runnable mVKMSVinReqTimeOutHandler = null;
    private Runnable mCertVerificationTimeoutHandler = null;
    /**
     * Pending timer that marks the time threshold as passed; it is non-null only between its
     * scheduling and its run, which keeps handleMileageMessage from posting it twice.
     */
    private Runnable mActivationThresholdHandler = null;
    /**
     * Last state handed to the handler; notifyStateToListeners posts a message only when the state
     * differs from it.
     */
    private ProvisioningState mLastNotifiedProvisioningState = null;
    private ConfigFile mCertificates = null;
    /**
     * Keyed by the exact runtime class of each saved object, so there is one entry per class;
     * cleared when provisioning is reset.
     */
    private Map<Class, Object> mBackendActivationList = new HashMap<>();
    /**
     * Previous power-management CP state, so the certificate is re-verified only on a
     * false-to-true change.
     */
    private boolean mLastCpState = false;
    /**
     * Allows one VAL reset request per clamp 15 cycle; it is cleared when a reset is handled and
     * set again on the next clamp 15 rising edge.
     */
    private boolean mAcceptValRnpReset = true;

    /**
     * Read once when the service object is built; when set, startRnP returns at once, so no step
     * of the flow is ever started.
     */
    private final boolean mIsDisableRnpRegistrationMod3 = SystemConfigData.getInstance().isFeatureFlagSet(
            SystemConfigData.FeatureFlags.DISABLE_RNP_REGISTRATION_MOD3);

    /**
     * Runs on the service handler thread: it delivers listener notifications asynchronously and
     * also executes every timeout, retry and delayed reset posted through mHandler.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NOTIFY_LISTENERS:
                    onNotifyStateToListeners((ProvisioningState) msg.obj);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Registered in serviceStartUpCompleted. VIN changes may reset provisioning, and every handled
     * id re-enters startRnP, because these values gate the flow.
     */
    private final ConfigurationListener mConfigurationListener = new ConfigurationListener() {
        @Override
        public void onConfigurationChanged(String id, String value) {
            Log.d(LOG_TAG, "Notified about Configuration Change: " + id + ", " + value);

            switch (id) {
                case "vin":
                    mVin = value;

                    // While no VIN is persisted, any value is accepted and stored, even an invalid
                    // one. After that, only a valid VIN that differs from the stored one replaces
                    // it and resets provisioning. For example, stored A… then a valid B… triggers
                    // a reset, while receiving A… again does not.
                    if (null == mLastVin ||
                            ((isVinValid(mVin) && !mLastVin.equals(mVin)))) {
                        mLastVin = mVin;
                        mProvSpEditor.putString(PREF_VIN, mLastVin);
                        mProvSpEditor.commit();
                        setProvisioningSuccess(false);
                    }

                    // Listeners are notified before startRnP, so a change of VIN validity shows up
                    // as UNKNOWN or NOT_REGISTERED right away.
                    notifyStateToListeners();
                    startRnP();

                    break;
                case "immobilizerVIN":
                    // Only when the immobilizer is used does an immobilizer VIN that differs from
                    // the persisted VIN force a new registration.
                    if (mUseImmobilizer && isVinValid(value) && !value.equals(mLastVin)) {
                        // Make sure that we retry the registration process with new VIN
                        setProvisioningSuccess(false);
                    }
                    startRnP();
                    break;

                // These ECU values are RnP preconditions, so their arrival is a reason to try
                // again.
                case "ecuSerialNumber":
                case "ecuPartNumber":
                case "ecuSoftwareVersion":
                    startRnP();
                    break;

                default:
                    break;
            }
        }
    };

    void setAmpConfig(String config) {
        mAmpConfig = config;
    }

    /**
     * Acts only on a real change, which also ends the mutual recursion with startRnP, since
     * startRnP can call back here with false. The status is persisted. A reset to false also drops
     * the activation lists, the amp config and the immobilizer authentication, so the next run
     * redoes those steps.
     */
    private void setProvisioningSuccess(boolean state) {
        if (mIsProvisioningSuccess != state) {
            mIsProvisioningSuccess = state;
            mProvSpEditor.putBoolean(PREF_RNPSTATUS, mIsProvisioningSuccess);
            mProvSpEditor.commit();

            if (!mIsProvisioningSuccess) {
                // Reset all RnP parameter!
                mBackendActivationList.clear();
                mAmpConfig = null;
                setIsAuthenticated(false);
            }

            notifyStateToListeners();
            startRnP();
        }
    }

    /**
     * Acts only on change; a false value makes the next startRnP continue past the delete step to
     * the CSR request.
     */
    private void setHasClientCertificate(boolean state) {
        if (mHasClientCertificate != state) {
            mHasClientCertificate = state;
            notifyStateToListeners();
            startRnP();
        }
    }

    /**
     * Only a change to true re-enters startRnP; losing authentication is silent and is acted on by
     * the next trigger.
     */
    private void setIsAuthenticated(boolean isAuthenticed) {
        if (mIsAuthenticated != isAuthenticed) {
            mIsAuthenticated = isAuthenticed;
            if (isAuthenticed) {
                startRnP();
            }
        }
    }

    /**
     * Order matters: mMessenger must exist before the time and clamp reads, the listener objects
     * before subscribeToChannels, and the preferences must be read before handleMileageMessage,
     * which depends on the stored thresholds. Until serviceStartUpCompleted delivers a VIN, any
     * startRnP reached from here returns at the VIN check.
     */
    @Override
    public void onCreate() {
        mMqttService = (IMqttService) ServiceManager.getSystemServiceInterfaceEx(
                "mqttService");

        mMessenger = new Messenger(this);
        mProvisionerSharedPrefs = getSharedPreferences(PROVISIONER);
        mProvSpEditor = mProvisionerSharedPrefs.edit();
        mTelephonyManager = new TelephonyManager(this);
        mTelephonyManager.listen(mPhoneStateListener, 64);
        // Uses the same data-state test as mPhoneStateListener, so the startup value and later
        // updates agree.
        mDataConnected = (mTelephonyManager.getDataState() == 5);
        //Time Validity
        Time timeStartup = (Time) mMessenger.get(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.TIME);
        short lastTimeConfidence = (timeStartup != null) ? timeStartup.getUtcConfidence() : 0;
        // UTC confidence 2 or 3 counts as valid time; 1 is only logged here, and a missing time
        // value counts as 0.
        mIsTimeValid = (lastTimeConfidence == 3) ||
                (lastTimeConfidence == 2);

        Log.d(LOG_TAG, "Time Valid : " + mIsTimeValid + " Time Restored : " +
                (lastTimeConfidence == 1));

        mVehicleMessageListener = new VehicleMessageListener();
        mCaimanMessageListener = new CaimanMessageListener();
        mVarNameExtractor = new StaticMemberNameToString(Javasystem.CaimanStatus.class);
        mBinder = new ProvisioningManagerProxy(mImpl).asBinder();
        subscribeToChannels();

        mUseImmobilizer = SystemConfigData.getInstance().useImmobilizer();
        mIsVkmsEnabled = SystemConfigData.getInstance().isVkmsEnabled();
        Log.d(LOG_TAG, "Immobilizer Status : " + mUseImmobilizer);
        Log.d(LOG_TAG, "VKMS Status : " + mIsVkmsEnabled);

        mRetryBackoff = new RetryBackoff(mHandler);
        mBackendType = SystemConfigData.getInstance().getBackendType();

        Log.d(LOG_TAG, "Backend Type is: " + mBackendType);

        getRnPParametersFromPreferences();

        if (!mActivationThresholdsPassed) {
            // With setTimer false, the minutes threshold is skipped: a stored mileage at or above
            // the km threshold passes activation at once. A missing or non-zero-state mileage
            // counts as 0, so with a 0 km threshold it also passes.
            handleMileageMessage(mMessenger.get(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.MILEAGE), false);
        }
        mLastClamp15 = getClamp15();
        // mLastClamp30 starts false, so if clamp 30 is on at creation, handleClamp30 resets
        // provisioning once.
        checkClamp30();

        // The binder is published last, after all fields it relies on are set up.
        ServiceManager.addService("provisioningService", mBinder);
    }

    /**
     * Stops retries and telephony callbacks and unsubscribes before shutting the Provisioner down,
     * so no callback re-enters startRnP during teardown.
     */
    @Override
    public void onDestroy() {
        if (mRetryBackoff != null) {
            mRetryBackoff.stopRetryAndResetCounter();
        }

        if (mTelephonyManager != null) {
            mTelephonyManager.listen(mPhoneStateListener, 0);
        }

        if (mConfigurationManager != null) {
            mConfigurationManager.removeConfigurationListener(mConfigurationListener);
        }

        unsubscribeFromChannels();

        shutdownProvisioner();

        ServiceManager.removeService("provisioningService");
    }

    /**
     * Called through the binder once the system is ready. It creates the configuration manager
     * that the VIN, ECU and whitelist calls need, and replays the current VIN through the listener
     * to seed mVin and mLastVin before the first real startRnP.
     */
    private void serviceStartUpCompleted() {

        Log.d(LOG_TAG, "Service start up called");

        mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.CoreServiceManagemenet.JAVA_SERVICES_READY, null);

        OsalVersion version = new OsalVersion(0, 0, 0, 16, 4, 0);
        mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.CoreServiceManagemenet.OSAL_VERSION, version);

        mConfigurationManager = new ConfigurationManagerIntern(this);
        mConfigurationManager.addConfigurationListener(mConfigurationListener);
        mConfigurationListener.onConfigurationChanged("vin", mConfigurationManager.getVehicle().getVIN());

        // Write the urls we need to have access to (Register & Pairing service) to the whitelist.
        if (mBackendType == SystemConfigData.BackendType.ATC) {
            mConfigurationManager.writeHostNametoWhiteList("https://uat.registration.example", "registerAndPairing");
            mConfigurationManager.writeHostNametoWhiteList("https://int.registration.example", "registerAndPairing");
            mConfigurationManager.writeHostNametoWhiteList("https://pvs.registration.example", "registerAndPairing");

            // On ATC with provisioning already marked successful, the amp config in the system
            // info service is cleared, because mAmpConfig is null after a restart until a new run
            // supplies it.
            if (mIsProvisioningSuccess) {
                ISystemInfoService systemInfoService = (ISystemInfoService) ServiceManager.getSystemServiceInterfaceEx(
                        "systemInfoService");
                systemInfoService.setAmpConfig(null);
            }
        }
        startRnP();
    }

    /**
     * A later object of the same class replaces the earlier one.
     */
    void saveBackendActivationList(Object backendActivationList) {
        mBackendActivationList.put(backendActivationList.getClass(), backendActivationList);
        Log.d(LOG_TAG, "Saved Backend Activation List. Type : + " +
                backendActivationList.getClass().getSimpleName());
    }

    /**
     * The lookup uses the exact class, so asking with a superclass or interface returns null; the
     * unchecked cast holds because each entry is stored under its own class.
     */
    @SuppressWarnings("unchecked")
    private <T> T getServiceList(Class<T> clazz) {
        return (T) mBackendActivationList.get(clazz);
    }

    StaticMemberNameToString getmVarNameExtractor() {
        return mVarNameExtractor;
    }

    /**
     * Returns false on a certificate or IO error and leaves mRootCertificate at its previous
     * value.
     */
    private boolean setRootCertificate(String rootCertFileName) {
        boolean isSet = false;
        try {
            mRootCertificate = CertificateManager.getCertificate(rootCertFileName);
            isSet = true;
        } catch (CertificateException | IOException ex) {
            Log.d(LOG_TAG, "No Root Certificate File Found !");
            Log.e(LOG_TAG, "Exception caught while trying to retrieve certificate : " + ex);
        }

        return isSet;
    }

    X509Certificate getRootCertificate() {
        return mRootCertificate;
    }

    /**
     * Returns null for a null, empty or unparsable URL, and also when the URI has no host part
     * (for example, a string without a scheme).
     */
    private String retrieveHostName(String url) {
        String hostname = null;
        if ((null != url) && !url.isEmpty()) {
            try {
                URI uri = new URI(url);
                hostname = uri.getHost();
            } catch (URISyntaxException e) {
                Log.e(LOG_TAG, "Wrong URL: " + e.getMessage(), e);
            }
        } else {
            Log.e(LOG_TAG, "HostName Null or Empty");
        }
        return hostname;
    }

    /**
     * An unknown or missing stored type becomes UNKNOWN. Provisioning counts as done only if the
     * current URL matches the last successful one. For example, stored success true with a URL
     * changed by the backend after success gives false, forcing re-registration after restart.
     */
    private void getRnPParametersFromPreferences() {
        if (null != mProvisionerSharedPrefs) {
            try {
                mRegisterAndPairingType = Enum.valueOf(RnPType.class, mProvisionerSharedPrefs.getString(
                        PREF_REG_TYPE, RnPType.UNKNOWN.name()));
            } catch (IllegalArgumentException ex) {
                mRegisterAndPairingType = RnPType.UNKNOWN;
            }

            mLastVin = mProvisionerSharedPrefs.getString(PREF_VIN, null);
            mRegistrationUrl = mProvisionerSharedPrefs.getString(PREF_REGISTRATION_URL, null);
            mActivationThresholdsPassed = mProvisionerSharedPrefs.getBoolean(PREF_ACTIVATION_THRESHOLD, false);
            mLastSuccessfulRegistrationUrl = mProvisionerSharedPrefs.getString(PREF_LAST_USED_SUCCESSFUL_REGISTRATION_URL, null);
            mIsProvisioningSuccess = mProvisionerSharedPrefs.getBoolean(PREF_RNPSTATUS, false);

            if (null != mLastSuccessfulRegistrationUrl && (!mLastSuccessfulRegistrationUrl.equals(mRegistrationUrl))) {
                mIsProvisioningSuccess = false;
            }
            mActivationThresholdKm = mProvisionerSharedPrefs.getInt(PREF_KM_FOR_ACTIVATION, 0);
            mActivationThresholdMins = mProvisionerSharedPrefs.getInt(PREF_TIME_FOR_ACTIVATION, 0);

            Log.d(LOG_TAG, "Reading Register and Pairing Parameters from Shared Preferences" +
                    "\n VIN                              : " + mLastVin +
                    "\n Registration URL                 : " + mRegistrationUrl +
                    "\n Last Successful Registration URL : " + mLastSuccessfulRegistrationUrl +
                    "\n Register and Pairing Status      : " + mIsProvisioningSuccess +
                    "\n Km Until Activation              : " + mActivationThresholdKm +
                    "\n Time Until Activation            : " + mActivationThresholdMins);
        } else {
            Log.e(LOG_TAG, "Shared Preference NULL!");
        }
    }

    /**
     * Uses the host of mRegistrationUrl as the key into CERTS_CONFIG_FILE; returns false when no
     * mapping exists or the certificate cannot be loaded.
     */
    private boolean extractAndSaveRootCertCAI() {
        boolean isSuccess = false;
        mCertificates = new ConfigFile(CERTS_CONFIG_FILE);
        String rootCertFileName = mCertificates.getStringValue(retrieveHostName(mRegistrationUrl), null);

        if (null != rootCertFileName) {
            isSuccess = setRootCertificate(rootCertFileName);
        } else {
            Log.e(LOG_TAG, "Root Certificate file not found (CAI)");
        }

        return isSuccess;
    }

    /**
     * Requires exactly 17 characters, each a letter or digit as Character.isLetterOrDigit defines
     * them; a 16-character or hyphenated value is rejected.
     */
    private boolean isVinValid(String vin) {
        if (vin != null && vin.length() == 17) {
            char[] chars = vin.toCharArray();

            for (int i = 0; i < chars.length; i++) {
                if (!Character.isLetterOrDigit(chars[i])) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Handles VKMS VIN responses. The pending timeout is cancelled first, so a repeat request
     * scheduled here passes the guard in publishVkmsVinRequest.
     */
    private final MessageListener<Object> mVKMSManListener = new MessageListener<Object>() {

        @Override
        public void onMessage(PubSubTopic id, Object msg, Bundle metaData) {
            if (SystemPubSubTopic.Vkms.VKMS_GET_VKMS_VIN_RESP.equals(id)) {
                if (mVKMSVinReqTimeOutHandler != null) {
                    mHandler.removeCallbacks(mVKMSVinReqTimeOutHandler);
                    mVKMSVinReqTimeOutHandler = null;
                }
                if (msg instanceof VkmsGetVkmsVinJrespds) {
                    VkmsDataJ respData = ((VkmsGetVkmsVinJrespds) msg).getVkmsVinResp();
                    short statusCode = respData.getErrorCode();
                    switch (statusCode) {
                        case 0:
                            String vkmsVIN = (null != respData) ?
                                    TypeConvertUtils.convertASCIIBytesToUTF8String(respData.getData()) : null;
                            Log.d(LOG_TAG, "VKMS Vin Response Received: " + vkmsVIN);
                            // A valid VKMS VIN resets the internal retry counter and continues;
                            // startRnP then compares it with the CAN and immobilizer VINs.
                            if (vkmsVIN != null && isVinValid(vkmsVIN)) {
                                mRetryBackoff.resetInternalRetryCounter();
                                mVKMSVin = vkmsVIN;
                                startRnP();
                            } else {
                                onRegisterAndPairingResult(RnPResult.INTERNAL_ERROR);
                            }
                            break;

                        // These two status codes get a repeat request after
                        // RETRY_VERIFICATION_DELAY instead of a failure.
                        case 23:
                        case 254:
                            mHandler.postDelayed(
                                    () -> publishVkmsVinRequest(),
                                    RETRY_VERIFICATION_DELAY
                            );
                            break;

                        default:
                            Log.d(LOG_TAG, "Invalid VKMS_GET_VKMS_VIN_RESP Status code");
                            onRegisterAndPairingResult(RnPResult.INTERNAL_ERROR);
                            break;
                    }
                } else {
                    Log.d(LOG_TAG, "Invalid VKMS_GET_VKMS_VIN_RESP Message");
                    onRegisterAndPairingResult(RnPResult.INTERNAL_ERROR);
                }
            }
        }
    };

    /**
     * Routes vehicle-channel messages; every branch ends in a field update plus startRnP, a
     * certificate check or a provisioning reset.
     */
    class VehicleMessageListener extends coreservices.pubsub.MessageListener {

        @Override
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
            if (PubSubId.Vehicle.CLAMP_15.equals(id)) {
                if (message instanceof StatefulBool) {
                    StatefulBool clamp15 = (StatefulBool) message;
                    boolean oldClamp15 = mLastClamp15;
                    mLastClamp15 = clamp15.getValue() && clamp15.getState() == 0;
                    Log.d(LOG_TAG, "Last C1amp15: " + oldClamp15 + " Current Clamp15: " + mLastClamp15);
                    // On a clamp 15 rising edge it re-arms the VAL reset, drops the cached VKMS
                    // VIN and refreshes retry timings. A provisioned unit then re-verifies its
                    // certificate; otherwise the flow restarts. The VKMS request is sent first, so
                    // the VKMS step in startRnP finds it pending and does not send it again.
                    if (!oldClamp15 && mLastClamp15) {
                        mAcceptValRnpReset = true;
                        mVKMSVin = null;
                        mRetryBackoff.updateRetryTimings();

                        if (mIsVkmsEnabled) {
                            publishVkmsVinRequest();
                        }
                        if (mIsProvisioningSuccess) {
                            publishCaimanVerifyClientCertRequest();
                        } else {
                            startRnP();
                        }
                    }
                }
            } else if (PubSubId.Vehicle.CLAMP_30.equals(id)) {
                if (message instanceof StatefulBool) {

                    StatefulBool clamp30 = (StatefulBool) message;

                    handleClamp30(clamp30.getValue() && clamp30.getState() == 0);
                }
            } else if (SystemPubSubId.CertificateBasedAuthenticationWithImmobilizer.IMMO_AUTHENTICATION_STATUS_RESPD.equals(id)) {
                // The timeout is cancelled before the payload is checked, so even a malformed
                // response ends the wait.
                if (mImmoAuthenticationStatusTimeOutHandler != null) {
                    mHandler.removeCallbacks(mImmoAuthenticationStatusTimeOutHandler);
                    mImmoAuthenticationStatusTimeOutHandler = null;
                }

                if (message instanceof Bool) {
                    mRetryBackoff.resetInternalRetryCounter();
                    boolean imoAuthStatus = ((Bool) message).getValue();
                    Log.d(LOG_TAG, "Immo Authentication state received:" + imoAuthStatus);
                    setIsAuthenticated(imoAuthStatus);
                } else {
                    Log.d(LOG_TAG, "Invalid IMMO_AUTHENTICATION_STATUS_RESPDS message.");
                    // A payload that is not a Bool counts as failed authentication and schedules
                    // an internal retry.
                    setIsAuthenticated(false);
                    onRegisterAndPairingResult(RnPResult.INTERNAL_ERROR);
                }

            } else if (PubSubId.VoiceService.INFO_CALL_TRIGGER.equals(id)) {
                if (message instanceof VoiceServiceTrigger) {
                    VoiceServiceTrigger threeBMTrigger = (VoiceServiceTrigger) message;
                    // The bypass applies only while unprovisioned, with key event 1, trigger 1 and
                    // clamp 15 on; it sets the threshold flag in memory only, so it lasts until
                    // restart.
                    if (!mIsProvisioningSuccess && (threeBMTrigger.getKeyEvent() == 1)
                            && (threeBMTrigger.getTrigger() == 1) && mLastClamp15) {

                        Log.d(LOG_TAG, "3BM trigger (INFO_CALL_TRIGGER) for bypassing mileage and time for activation validation received");
                        mActivationThresholdsPassed = true;
                        mPreconditionChecksMap.put(LOG_3BM_STATUS, "TRUE");
                        mPreconditionChecksMap.put(LOG_MILEAGE_CHECK, "BYPASS");
                        mPreconditionChecksMap.put(LOG_TIME_ACT_CHECK, "BYPASS");
                        startRnP();
                    }
                }
            } else if (PubSubId.Vehicle.MILEAGE.equals(id)) {
                // Live mileage may start the minutes timer, unlike the startup reading in
                // onCreate.
                handleMileageMessage(message, true);
            } else if (PubSubId.Vehicle.TIME.equals(id) && message instanceof Time) {
                short timeConfidence = ((Time) message).getUtcConfidence();
                mIsTimeValid = (timeConfidence == 3 ||
                        timeConfidence == 2);

                Log.d(LOG_TAG, "Time confidence received, confidence value: " + timeConfidence + " RnP : " + mIsProvisioningSuccess);

                // Once time is valid, the subscription is dropped and mIsTimeValid keeps its last
                // value.
                if (mIsTimeValid) {
                    mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.TIME, mVehicleMessageListener);
                }

                // Confidence 1 also restarts the flow, because
                // publishCaimanVerifyClientCertRequest accepts it even when mIsTimeValid is false.
                if (timeConfidence != 0) {
                    startRnP();
                }
            }
        }
    }

    /**
     * Parses the X.509 certificate from the response and scans the comma-separated subject entries
     * with spaces removed. For example, " CN=VIN:ABC…" becomes "CN=VIN:ABC…", and "ABC…" is
     * compared with mVin. Both the VIN and the DA entry (which must be "75") have to match. A
     * missing certificate, a parse error or any mismatch resets provisioning.
     */
    private void checkValidCertificateCai(CaimanVerifyClientCertRespds verifyMessage) {
        boolean verificationVin = false;
        boolean verificationDA = false;

        if (null != verifyMessage && null != verifyMessage.getCert()) {
            short[] certData = verifyMessage.getCert().getData();
            byte[] certByte = TypeConvertUtils.shortArrayToByteArray(certData);

            try {
                InputStream inputStreamCert = new ByteArrayInputStream(certByte);
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                X509Certificate clientCert = (X509Certificate) certFactory.generateCertificate(inputStreamCert);
                String certPrincipal = clientCert.getSubjectX500Principal().toString();
                String[] certPrincipalContents = certPrincipal.split(",");
                Log.d(LOG_TAG, "The contents of the certificate to be verified : " +
                        Arrays.toString(certPrincipalContents));

                for (String content : certPrincipalContents) {
                    String contentNoSpaces = content.replaceAll(" ", "");
                    if (contentNoSpaces.contains("CN=VIN:")) {
                        Log.d(LOG_TAG, "Verifying VIN..." + mVin + " and " +
                                contentNoSpaces.substring("CN=VIN:".length()));
                        verificationVin = contentNoSpaces.substring("CN=VIN:".length()).equals(mVin);
                        Log.d(LOG_TAG, "VIN Verification Result " + verificationVin);
                    } else if (contentNoSpaces.contains("CN=DA:")) {
                        Log.d(LOG_TAG, "Verifying DA..." + CAI_DA + " and " +
                                contentNoSpaces.substring("CN=DA:".length()));
                        verificationDA = contentNoSpaces.substring("CN=DA:".length()).equals(Integer.toString(CAI_DA));
                        Log.d(LOG_TAG, "DA Verification Result " + verificationDA);
                    }
                }
            } catch (CertificateException ex) {
                Log.e(LOG_TAG,
                        "Exception caught while generating certificate from Register and Pairing Response " + ex);
            }

        }
        if (verificationVin && verificationDA) {
            Log.d(LOG_TAG, "Certificate Verification Passed ! Certificate is Valid !");
            setHasClientCertificate(true);
        } else {
            Log.e(LOG_TAG, "Verification of Certificate Failed! Sending Delete Request to Caiman!");
            // The reset leads back to startRnP, which sends the client certificate delete request
            // while mHasClientCertificate is still true.
            setProvisioningSuccess(false);
        }
    }

    /**
     * Handles Caiman responses to the CSR, verify and delete requests that this class publishes.
     */
    class CaimanMessageListener extends coreservices.pubsub.MessageListener {
        @Override
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {

            if (SystemPubSubId.CaiManager.CSR_RESP.equals(id)) {
                if (mCsaTimeOutHandler != null) {
                    mHandler.removeCallbacks(mCsaTimeOutHandler);
                    mCsaTimeOutHandler = null;
                }
                // The connection step is recorded for every CSR_RESP, before its payload or status
                // is checked.
                mConfigurationManager.saveConnectionSteps(
                        ConnectionSteps.Connection_Establishment,
                        ACTIVE_IDLE_STATUS, true);
                if (message instanceof CaimanCsrRespds) {
                    CaimanCsrRespds csrResp = (CaimanCsrRespds) message;

                    switch (csrResp.getStatus()) {
                        case 0:
                            // Status 0 without a container is treated like a failure: the type
                            // becomes UNKNOWN and mCsrData stays null, so the next attempt asks
                            // for a CSR again.
                            if ((null == csrResp.getCsrMose() || null == csrResp.getCsrMose().getData())) {
                                mRegisterAndPairingType = RnPType.UNKNOWN;
                                mCsrData = null;
                                Log.d(LOG_TAG, "Invalid or NULL CSR Mose in CSR_RESP message");
                                onRegisterAndPairingResult(RnPResult.INTERNAL_ERROR);
                            } else {
                                mRegisterAndPairingType = RnPType.CSA;
                                mCsrData = TypeConvertUtils.shortArrayToByteArray(csrResp.getCsrMose().getData());
                                mRetryBackoff.resetInternalRetryCounter();
                                // Start authentication
                                startRnP();
                            }
                            break;

                        case 5:
                            // CAI needs no CSR data; the empty array only marks the CSR step as
                            // done for startRnP.
                            mRegisterAndPairingType = RnPType.CAI;
                            mCsrData = new byte[0];
                            mRetryBackoff.resetInternalRetryCounter();
                            startRnP();
                            break;

                        default:
                            mRegisterAndPairingType = RnPType.UNKNOWN;
                            mCsrData = null;
                            onRegisterAndPairingResult(RnPResult.INTERNAL_ERROR);
                            break;
                    }
                    // The type is persisted for every well-formed CSR_RESP, UNKNOWN included, so a
                    // failed response also clears the stored type.
                    Log.d(LOG_TAG, "CSR_RESP received: " + mRegisterAndPairingType.name());
                    mProvSpEditor.putString(PREF_REG_TYPE, mRegisterAndPairingType.name());
                    mProvSpEditor.commit();
                } else {
                    Log.d(LOG_TAG, "Invalid CSR_RESP message");
                    onRegisterAndPairingResult(RnPResult.INTERNAL_ERROR);
                }

            } else if (SystemPubSubId.CaiManager.VERIFY_CLIENT_CERT_RESP.equals(id)) {
                if (mCertVerificationTimeoutHandler != null) {
                    mHandler.removeCallbacks(mCertVerificationTimeoutHandler);
                    mCertVerificationTimeoutHandler = null;
                }
                if (message instanceof CaimanVerifyClientCertRespds) {
                    CaimanVerifyClientCertRespds verifyRespds = (CaimanVerifyClientCertRespds) message;
                    int status = verifyRespds.getStatus();
                    Log.d(LOG_TAG, "VERIFY_CLIENT_CERT_RESP received: " + status);

                    // 0 and 37 run the type-specific certificate check; 37 and 38 also trigger a
                    // DLC download, so 37 does both and 38 only downloads. 4 is retried after the
                    // delay, 39 is only logged, and any other status resets provisioning.
                    switch (status) {
                        case 0:
                        case 37:
                        case 38:
                            if (status == 0 ||
                                    status == 37) {
                                mRetryBackoff.resetInternalRetryCounter();
                                switch (mRegisterAndPairingType) {
                                    case CAI:
                                        checkValidCertificateCai(verifyRespds);
                                        break;
                                    case CSA:
                                        setHasClientCertificate(true);
                                        break;
                                    // With an UNKNOWN type, for example after an unreadable stored
                                    // type, the certificate cannot be checked, so provisioning is
                                    // reset.
                                    default:
                                        Log.d(LOG_TAG, "VERIFY_CLIENT_CERT_RESP received: " +
                                                "mRegisterAndPairingType == " + mRegisterAndPairingType);
                                        setProvisioningSuccess(false);
                                        break;
                                }
                            }
                            if (status == 38 ||
                                    status == 37) {
                                // log event
                                Log.d(LOG_TAG, "Verify Client Cert status :" +
                                        mVarNameExtractor.convertExtractionMapToString("CaimanStatus", status));
                                ISystemConfiguration systemConfigurationService = (ISystemConfiguration) ServiceManager
                                        .getSystemService("systemConfigurationService")
                                        .queryInterface("coreservices.cloud.ISystemConfiguration");
                                systemConfigurationService.downloadDLC();
                            }
                            break;

                        case 4:
                            mHandler.postDelayed(
                                    () -> publishCaimanVerifyClientCertRequest(),
                                    RETRY_VERIFICATION_DELAY
                            );
                            break;

                        case 39:
                            // log event
                            Log.d(LOG_TAG, "Verify Client Cert status :" +
                                    mVarNameExtractor.convertExtractionMapToString("CaimanStatus", status));
                            break;

                        default:
                            Log.i(LOG_TAG,
                                    "Verification of Client Certificate Failed."
                                            + "Sending Certificate delete request. Reason : " +
                                            mVarNameExtractor.convertExtractionMapToString("CaimanStatus",
                                                    verifyRespds.getStatus())
                            );
                            setProvisioningSuccess(false);
                            break;
                    }

                } else {
                    Log.d(LOG_TAG, "Invalid VERIFY_CLIENT_CERT_RESP message");
                    setProvisioningSuccess(false);
                }

            } else if (SystemPubSubId.CaiManager.CLIENT_CERT_DELETE_RESP.equals(id)) {
                // Clearing the shared timeout here matters: publishCaimanCsrRequest returns early
                // while mCsaTimeOutHandler is set, so the CSR step that follows the delete could
                // not start.
                if (mCsaTimeOutHandler != null) {
                    mHandler.removeCallbacks(mCsaTimeOutHandler);
                    mCsaTimeOutHandler = null;
                }
                if (message instanceof CaimanClientCertDeleteRespds &&
                        ((CaimanClientCertDeleteRespds) message).getStatus() == 0) {
                    mRetryBackoff.resetInternalRetryCounter();
                    // A successful delete makes startRnP move on to the CSR request.
                    setHasClientCertificate(false);
                } else {
                    Log.d(LOG_TAG, "Invalid CLIENT_CERT_DELETE_RESP message");
                    onRegisterAndPairingResult(RnPResult.INTERNAL_ERROR);
                }
            }
        }
    }

    /**
     * CP counts as active when cpMode is 0 and powerState is 2; only a false-to-true change while
     * provisioned triggers certificate verification.
     */
    private final coreservices.pubsub.MessageListener mPowerManMessageListener =
            new coreservices.pubsub.MessageListener() {
                @Override
                public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
                    if (SystemPubSubId.PowerManagement.POWER_STATE_IND.equals(id) && message instanceof PowermanStateChange2Indds) {
                        PowermanStateChange2Indds stateChangeMsg = (PowermanStateChange2Indds) message;
                        boolean newCpState = (stateChangeMsg.getCpMode() == 0 &&
                                stateChangeMsg.getPowerState() == 2);

                        if (newCpState != mLastCpState && !mLastCpState &&
                                mIsProvisioningSuccess) {
                            Log.d(LOG_TAG, "Received Power State Indication from Powerman." +
                                    " Proceed to verify the client certificate.");
                            publishCaimanVerifyClientCertRequest();
                        }
                        mLastCpState = newCpState;
                    }
                }
    };

    /**
     * State 5 counts as connected. DataConnectionState is updated only on a change, and a
     * reconnect restarts the flow.
     */
    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        public void onDataConnectionStateChanged(int state, int networkType) {
            boolean oldDataState = mDataConnected;
            mDataConnected = (state == 5);
            if (oldDataState != mDataConnected) {
                DataConnectionState.getInstance().setDataAvailability(mDataConnected);
                if (mDataConnected) {
                    startRnP();
                }
            }
        }
    };

    /**
     * Reason defaults to 1 and becomes 6 only for activation value 6; RnPHttpMessageUtil keeps it
     * until a successful run sets it to 0.
     */
    private final MessageListener<ActivationState> mResetRegisterAndPairingListener = new MessageListener<ActivationState>() {
        @Override
        public void onMessage(PubSubTopic id, ActivationState message, Bundle metaData) {
            if (mAcceptValRnpReset) {
                Log.d(LOG_TAG, "Received VAL reset register and pairing request");
                mAcceptValRnpReset = false;
                int reason = 1;
                switch(message.getValue()) {
                    case 6:
                        reason = 6;
                        break;
                }
                RnPHttpMessageUtil.setActivationReason(reason);

                // Reset the provisioning status in Shared Preferences
                setProvisioningSuccess(false);
            } else {
                Log.d(LOG_TAG, "Ignoring VAL reset register and pairing request -> already handle once during this clamp15 cycle");
            }
        }
    };

    /**
     * Binder-facing implementation; most methods forward to the service or read its fields
     * directly.
     */
    private IProvisioningManager mImpl = new IProvisioningManager() {
        @Override
        public void addListener(IProvisioningListener listener) {
            mListeners.addListener(PROVISIONER, listener);
        }

        @Override
        public void removeListener(IProvisioningListener listener) {
            mListeners.removeListener(listener);
        }

        @Override
        public void resetProvisioning() {
            ProvisioningService.this.resetProvisioning();
        }

        @Override
        public void serviceStartUpCompleted() {
            ProvisioningService.this.serviceStartUpCompleted();
        }

        // A null URL is ignored. Otherwise the new URL is persisted and the run is ended as a
        // BACKEND_ERROR, so the current Provisioner is shut down and the retry uses the new URL,
        // unless the fallback rule reverts it.
        @Override
        public void updateTrustStoreCert(String registrationUrl) {
            Log.d(LOG_TAG, "Update Trust Store Certificate");
            if (null != mProvisionerSharedPrefs && null != registrationUrl) {
                Log.d(LOG_TAG, "Registration Url received from Backend" + registrationUrl);
                mRegistrationUrl = registrationUrl;
                mProvSpEditor.putString(PREF_REGISTRATION_URL, registrationUrl);
                mProvSpEditor.commit();

                // Authentication for new registration URL
                onRegisterAndPairingResult(RnPResult.BACKEND_ERROR);
            }
        }

        @Override
        public String getAmpConfig() {
            return mAmpConfig;
        }

        @Override
        public <T> T getBackendActivationList(Class<T> clazz) {
            return getServiceList(clazz);
        }
    };

    // Subscribed to all the functional topics that Register and Pairing Service will need.
    private void subscribeToChannels() {
        // The same listener objects must be passed to unsubscribeFromChannels. TIME, MILEAGE and
        // INFO_CALL_TRIGGER are also dropped earlier by the time and precondition checks, and they
        // are subscribed only here in onCreate.
        mMessenger.subscribe(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.CLAMP_15, mVehicleMessageListener);
        mMessenger.subscribe(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.CLAMP_30, mVehicleMessageListener);
        mMessenger.subscribe(Channel.VEHICLE_CHANNEL, PubSubId.VoiceService.INFO_CALL_TRIGGER, mVehicleMessageListener);
        mMessenger.subscribe(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.MILEAGE, mVehicleMessageListener);
        mMessenger.subscribe(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.TIME, mVehicleMessageListener);
        mMessenger.subscribe(Channel.VEHICLE_CHANNEL, SystemPubSubId.CertificateBasedAuthenticationWithImmobilizer.IMMO_AUTHENTICATION_STATUS_RESPD, mVehicleMessageListener);
        mMessenger.subscribe(ChannelIntern.CAIMAN_CHANNEL, SystemPubSubId.CaiManager.CSR_RESP, mCaimanMessageListener);
        mMessenger.subscribe(ChannelIntern.CAIMAN_CHANNEL, SystemPubSubId.CaiManager.VERIFY_CLIENT_CERT_RESP, mCaimanMessageListener);
        mMessenger.subscribe(ChannelIntern.CAIMAN_CHANNEL, SystemPubSubId.CaiManager.CLIENT_CERT_DELETE_RESP, mCaimanMessageListener);
        mMessageBroker.subscribe(SystemPubSubTopic.Vkms.VKMS_GET_VKMS_VIN_RESP, mVKMSManListener);
        mMessageBroker.subscribe(SystemPubSubTopic.Vkms.RESET_REGISTER_AND_PAIRING, mResetRegisterAndPairingListener);
        mMessenger.subscribe(ChannelIntern.POWERMAN_CHANNEL, SystemPubSubId.PowerManagement.POWER_STATE_IND, mPowerManMessageListener);
    }

    /**
     * Mirrors subscribeToChannels entry for entry; removing a subscription that was already
     * dropped earlier is left to the messenger.
     */
    private void unsubscribeFromChannels() {
        mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.CLAMP_15, mVehicleMessageListener);
        mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.CLAMP_30, mVehicleMessageListener);
        mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL, PubSubId.VoiceService.INFO_CALL_TRIGGER, mVehicleMessageListener);
        mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.MILEAGE, mVehicleMessageListener);
        mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.TIME, mVehicleMessageListener);
        mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL, SystemPubSubId.CertificateBasedAuthenticationWithImmobilizer.IMMO_AUTHENTICATION_STATUS_RESPD, mVehicleMessageListener);
        mMessenger.unsubscribe(ChannelIntern.CAIMAN_CHANNEL, SystemPubSubId.CaiManager.CSR_RESP, mCaimanMessageListener);
        mMessenger.unsubscribe(ChannelIntern.CAIMAN_CHANNEL, SystemPubSubId.CaiManager.VERIFY_CLIENT_CERT_RESP, mCaimanMessageListener);
        mMessenger.unsubscribe(ChannelIntern.CAIMAN_CHANNEL, SystemPubSubId.CaiManager.CLIENT_CERT_DELETE_RESP, mCaimanMessageListener);
        mMessageBroker.unsubscribe(SystemPubSubTopic.Vkms.VKMS_GET_VKMS_VIN_RESP, mVKMSManListener);
        mMessageBroker.unsubscribe(SystemPubSubTopic.Vkms.RESET_REGISTER_AND_PAIRING, mResetRegisterAndPairingListener);

        mMessenger.unsubscribe(ChannelIntern.POWERMAN_CHANNEL, SystemPubSubId.PowerManagement.POWER_STATE_IND, mPowerManMessageListener);
    }

    /**
     * Each call advances at most one step. Most steps publish a request and return, and the
     * response handler calls startRnP again, so a full run re-enters this method once per step.
     * Calling it extra times is harmless, because each publish method returns while its own
     * timeout is pending.
     */
    void startRnP() {
        if (mIsDisableRnpRegistrationMod3) {
            Log.d(LOG_TAG, "R&P is disabled by feature flag - startRnP is disabled.");
            return;
        }

        if (!isVinValid(mVin)) {
            Log.d(LOG_TAG, "startRnP, no valid VIN received yet: " + mVin);
            return;
        }

        // With VKMS enabled, a VKMS VIN must be present and must match the other VINs; a mismatch
        // drops it and resets provisioning, so the next pass asks VKMS again.
        if (mIsVkmsEnabled) {
            if (null == mVKMSVin) {
                publishVkmsVinRequest();
                return;
            } else if (!checkValidVin()) {
                Log.e(LOG_TAG, "VKMS and CAN VINs do not match. Can VIN : " + mVin + " VKMS Vin : "
                        + mVKMSVin);
                mVKMSVin = null;
                setProvisioningSuccess(false);
                return;
            }
        }

        // When already provisioned, the only work is re-verifying the client certificate once its
        // flag has dropped.
        if (mIsProvisioningSuccess) {
            // Should we resume by asking for Caiman to verify client certificate?
            if (!mHasClientCertificate) {
                publishCaimanVerifyClientCertRequest();
            }
        } else if (null == mProvisioner && !mRetryBackoff.isRetryBackoffActive()) {
            // Steps run in a fixed order: immobilizer authentication (when used), client
            // certificate delete, CSR request, preconditions, then the Provisioner.
            if (!mIsAuthenticated && mUseImmobilizer) {
                publishImmoAuthenticationRequest();
                return;
            }
            if (mHasClientCertificate) {
                publishCaimanClientCertDeleteRequest();
                return;
            }

            // Retrieve the registration URL again as we would need it for CAI R&P
            mRegistrationUrl = mProvisionerSharedPrefs.getString(PREF_REGISTRATION_URL, null);

            // Request the CSR Mose Container first
            if (null == mCsrData) {
                publishCaimanCsrRequest();
                return;
            }

            // When the preconditions fail, mCsrData is kept, so a later trigger such as mileage,
            // time or data connection skips the CSR step.
            if (checkRnPPreconditions()) {
                switch (mRegisterAndPairingType) {
                    case CAI:
                        if ((mProvisioner == null)) {
                            mProvisioner = new CaiRegisterAndPairing(this,
                                    mRegistrationUrl);
                        }

                        // CAI first installs the root certificate mapped to the registration host;
                        // if none is found the run fails, and onRegisterAndPairingResult shuts
                        // down the Provisioner just created.
                        if (extractAndSaveRootCertCAI()) {
                            ((CaiRegisterAndPairing) mProvisioner).publishCaimanSetCACertRequest(
                                    getRootCertificate()
                            );
                        } else {
                            onRegisterAndPairingResult(RnPResult.INTERNAL_ERROR);
                        }
                        break;
                    case CSA:
                        if (mProvisioner == null) {
                            mProvisioner = new CsaRegisterAndPairing(this,
                                    mRegistrationUrl);
                        }
                        mProvisioner.publishActivationRequest(mCsrData);
                        break;
                    default:
                        Log.e(LOG_TAG, "Unknown type of Provisioning");
                        onRegisterAndPairingResult(RnPResult.INTERNAL_ERROR);
                        break;
                }
                // Cleared after every attempt that passed the preconditions, whatever its outcome,
                // so a retry always fetches a new CSR.
                mCsrData = null;
            }

        } else {
            Log.d(LOG_TAG, "startRnP:" +
                    ((mRetryBackoff.isRetryBackoffActive()) ? "in retry" : "in progress"));
        }
    }

    /**
     * Only changes are posted; listeners receive the state later on the handler thread, not within
     * this call.
     */
    private void notifyStateToListeners() {
        ProvisioningState provState = getProvisiongState();
        if (mLastNotifiedProvisioningState != provState) {
            mLastNotifiedProvisioningState = provState;

            Message msg = mHandler.obtainMessage(MSG_NOTIFY_LISTENERS, provState);
            msg.sendToTarget();
        }
    }

    /**
     * Also publishes the state's VAL value as a UInt16 on the vehicle channel before informing the
     * registered listeners.
     */
    private void onNotifyStateToListeners(ProvisioningState state) {

        Log.d(LOG_TAG, "onNotifyStateToListeners: " + state);

        if (null != state) {
            // inform the DataConnectionState service about the R&P state.
            DataConnectionState.getInstance().setIsRegisterAndPairingSuccessful(state);

            UInt16 mRegstate = new UInt16(state.getValState());
            mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.CoreServiceManagemenet.MOD_COMMUNICATION_STATE, mRegstate);
            Iterator<IProvisioningListener> iterator = mListeners.getIterator(PROVISIONER);

            if (iterator != null) {
                while (iterator.hasNext()) {
                    IProvisioningListener listener = iterator.next();
                    // TODO Should we encapsulate below call to handle native
                    // RemoteException
                    listener.onIsProvisioningStateChanged(state);
                }
            }
        }
    }

    /**
     * An invalid VIN gives UNKNOWN. Both the success flag and a client certificate are needed for
     * REGISTRATION_DONE; for example, success true with the certificate flag false gives
     * NOT_REGISTERED.
     */
    private ProvisioningState getProvisiongState() {
        ProvisioningState provState;

        if (!isVinValid(mVin)) {
            provState = ProvisioningState.UNKNOWN;
        } else if (mIsProvisioningSuccess && mHasClientCertificate) {
            provState = ProvisioningState.REGISTRATION_DONE;
        } else {
            provState = ProvisioningState.NOT_REGISTERED;
        }

        return provState;
    }

    /**
     * Clears the CSR/delete, immobilizer and VKMS timeouts; the certificate verification timeout
     * and the activation threshold timer are left pending.
     */
    private void removeCallbacks() {
        Log.d(LOG_TAG, "Removing callbacks");
        if (mCsaTimeOutHandler != null) {
            mHandler.removeCallbacks(mCsaTimeOutHandler);
            mCsaTimeOutHandler = null;
        }
        if (mImmoAuthenticationStatusTimeOutHandler != null) {
            mHandler.removeCallbacks(mImmoAuthenticationStatusTimeOutHandler);
            mImmoAuthenticationStatusTimeOutHandler = null;
        }
        if (mVKMSVinReqTimeOutHandler != null) {
            mHandler.removeCallbacks(mVKMSVinReqTimeOutHandler);
            mVKMSVinReqTimeOutHandler = null;
        }
    }

    /**
     * Example: after 11 backend failures on a new URL, with a different last successful URL
     * stored, the counter is stopped, the old URL is restored and persisted, and the flow
     * restarts. With no stored URL, or the same one, nothing changes.
     */
    private void checkFallBacktoLastSuccessfulUrl() {
        if (mRetryBackoff.getRetryCounterBackend() > MAX_RETRIES_NEW_URL &&
                null != mLastSuccessfulRegistrationUrl &&
                !mLastSuccessfulRegistrationUrl.equals(mRegistrationUrl))
        // Fall back to last successful registration URL
        {
            mRetryBackoff.stopRetryAndResetCounter();
            mRegistrationUrl = mLastSuccessfulRegistrationUrl;
            mProvSpEditor.putString(PREF_REGISTRATION_URL, mRegistrationUrl);
            mProvSpEditor.commit();
            startRnP();
        } else {
            Log.d(LOG_TAG, "checkFallBacktoLastSuccessfulUrl: Not reverting to last successful URL");
        }
    }

    void resetProvisioning() {
        Log.d(LOG_TAG, "Resetting Provisioning");
        setProvisioningSuccess(false);
    }

    /**
     * Defers the reset by delay milliseconds through mHandler.
     */
    void resetProvisioning(int delay) {
        mHandler.postDelayed(() -> resetProvisioning(), delay);
    }

    /**
     * Always opens the named preferences with mode 0.
     */
    SharedPreferences getSharedPreferences(String name) {
        return getSharedPreferences(name, 0);
    }

    private void shutdownProvisioner() {
        removeCallbacks();
        if (null != mProvisioner) {
            mProvisioner.shutdown();
            mProvisioner = null;
        }
    }

    /**
     * A missing value or a non-zero state counts as off.
     */
    private void checkClamp30() {
        if (mMessenger != null) {
            StatefulBool clamp30 = (StatefulBool) mMessenger.get(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.CLAMP_30);
            boolean clamp_30 = (clamp30 != null && clamp30.getState() == 0) ? clamp30.getValue() : false;

            handleClamp30(clamp_30);
        }
    }

    /**
     * Only a false-to-true change resets provisioning, and mLastClamp30 is raised here alone, so
     * only the first such change is acted on.
     */
    private void handleClamp30(boolean state) {
        Log.d(LOG_TAG, "LastC30 : " + mLastClamp30 + "\n CurrentC30 : " + state);
        if (!mLastClamp30 && state) {
            mLastClamp30 = state;
            Log.d(LOG_TAG, "Clamp30 detected true . A new RnP will be started!");
            setProvisioningSuccess(false);
        }
    }

    /**
     * Reads the current clamp 15 value, counting it as on only with state 0, and records it in the
     * precondition map.
     */
    boolean getClamp15() {
        boolean clamp_15 = false;

        if (mMessenger != null) {
            StatefulBool clamp15 = (StatefulBool) mMessenger.get(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.CLAMP_15);
            clamp_15 = (clamp15 != null && clamp15.getState() == 0) ? clamp15.getValue() : false;

            mPreconditionChecksMap.put(LOG_CLAMP15, String.valueOf(clamp_15));

        }
        return clamp_15;
    }

    /**
     * An empty value fails the same as null; the raw value is logged through the precondition map.
     */
    private boolean hasECUPartNumber() {
        String ecuPartNumber = mConfigurationManager.getConfiguration("ecuPartNumber");
        mPreconditionChecksMap.put(LOG_ECU_PART_NUMBER, ecuPartNumber);
        return ecuPartNumber != null && ecuPartNumber.length() > 0;
    }

    private boolean hasECUSerialNumber() {
        String ecuSerialNumber = mConfigurationManager.getConfiguration("ecuSerialNumber");
        mPreconditionChecksMap.put(LOG_ECU_SERIAL_NUMBER, ecuSerialNumber);
        return ecuSerialNumber != null && ecuSerialNumber.length() > 0;
    }

    private boolean hasECUSoftwareversion() {
        String ecuSoftwareVersion = mConfigurationManager.getConfiguration("ecuSoftwareVersion");
        mPreconditionChecksMap.put(LOG_ECU_SOFTWARE_VERSION, ecuSoftwareVersion);
        return ecuSoftwareVersion != null && ecuSoftwareVersion.length() > 0;
    }

    private boolean checkDataConnection() {
        mPreconditionChecksMap.put(LOG_DATA_CONNECTION_STATE, Boolean.toString(mDataConnected));

        if (mDataConnected) {
            return true;
        }

        Log.e(LOG_TAG, "Precondition Check ERROR: Data Connection is invalid");
        return false;
    }

    /**
     * Only the CAN VIN length is checked here, so a 17-character VIN that differs from
     * comparisonVin fails, and so does a null comparisonVin.
     */
    private boolean compareVin(String canVin, String comparisonVin) {
        Log.d(LOG_TAG, "Comparing vins : CAN : " + canVin + " Immo/VKMS : " + comparisonVin);
        if (canVin != null && canVin.length() == 17 && canVin.equals(comparisonVin)) {
            mPreconditionChecksMap.put(LOG_VIN_CHECK, "Valid");
            return true;
        } else {
            mPreconditionChecksMap.put(LOG_VIN_CHECK, "Invalid");
            Log.e(LOG_TAG, "Precondition Check ERROR: Error in VIN Validation");
            return false;
        }
    }

    /**
     * VINs are read from configuration at call time. Without the immobilizer, the CAN VIN is
     * compared with itself, so only its length matters. With VKMS, both comparisons always run, so
     * LOG_VIN_CHECK holds the result of the VKMS one.
     */
    private boolean checkValidVin() {
        String vin = mConfigurationManager.getVehicle().getVIN();
        String immobilizerVin = mConfigurationManager.getVehicle().getImmobilizerVIN();

        if (!mUseImmobilizer) {
            immobilizerVin = mConfigurationManager.getVehicle().getVIN();
        }
        mPreconditionChecksMap.put(PREF_VIN, vin);
        mPreconditionChecksMap.put(LOG_IMMOBILIZER_VIN, immobilizerVin);

        boolean state = compareVin(vin, immobilizerVin);

        if (mIsVkmsEnabled) {
            mPreconditionChecksMap.put(LOG_VKMS_VIN_ENABLED, Boolean.toString(mIsVkmsEnabled));
            mPreconditionChecksMap.put(LOG_VKMS_VIN, mVKMSVin);
            state = compareVin(vin, mVKMSVin) && state;
        }

        return state;
    }

    /**
     * Example with a 100 km and 30 min threshold: at 80 km the mileage check is Invalid and the
     * next message is awaited. At 120 km from a live message, a timer of 30*60*1000 = 1,800,000 ms
     * is posted once; when it fires it persists the pass and restarts the flow. With 0 minutes the
     * pass is immediate.
     */
    private void handleMileageMessage(Object msg, boolean setTimer) {
        if (!mActivationThresholdsPassed) {
            long mileage = 0;

            if (msg instanceof StatefulUInt32 &&
                    ((StatefulUInt32) msg).getState() == 0) {
                mileage = ((StatefulUInt32) msg).getValue();

                Log.d(LOG_TAG, "MILEAGE received: " + mileage);
            }

            mPreconditionChecksMap.put(LOG_MILEAGE, Long.toString(mileage));
            mPreconditionChecksMap.put(LOG_ACTIVATION_MILEAGE, Integer.toString(mActivationThresholdKm));

            if (mActivationThresholdKm <= mileage) {
                mPreconditionChecksMap.put(LOG_MILEAGE_CHECK, "Valid");
                if (mActivationThresholdMins > 0 && setTimer) {
                    if (null == mActivationThresholdHandler) {
                        mPreconditionChecksMap.put(LOG_TIME_ACT_CHECK, "Invalid");
                        mActivationThresholdHandler = () -> {
                            mPreconditionChecksMap.put(LOG_TIME_ACT_CHECK, "Valid");
                            mActivationThresholdHandler = null;
                            mActivationThresholdsPassed = true;
                            mProvSpEditor.putBoolean(PREF_ACTIVATION_THRESHOLD, true);
                            mProvSpEditor.commit();
                            startRnP();
                        };
                        mHandler.postDelayed(mActivationThresholdHandler,
                                mActivationThresholdMins * 60 * 1000);
                    }
                } else {
                    mPreconditionChecksMap.put(LOG_TIME_ACT_CHECK, "Valid");
                    mActivationThresholdsPassed = true;

                    mProvSpEditor.putBoolean(PREF_ACTIVATION_THRESHOLD, true);
                    mProvSpEditor.commit();
                    startRnP();
                }
            } else {
                mPreconditionChecksMap.put(LOG_MILEAGE_CHECK, "Invalid");
            }
        } else {
            Log.d(LOG_TAG, "Activation threshold already passed!");
        }
    }

    /**
     * The checks short-circuit in the order written, so the map shows values only for the checks
     * reached. On success, the MILEAGE and INFO_CALL_TRIGGER subscriptions are dropped for the
     * rest of the service's life.
     */
    private boolean checkRnPPreconditions() {
        Log.d(LOG_TAG, "Starting precondition checks for Register and Pairing");
        boolean preCheck;
        if (getClamp15() && checkDataConnection() && mIsTimeValid && checkValidVin() &&
                null != mRegistrationUrl && mActivationThresholdsPassed
                && hasECUPartNumber() && hasECUSerialNumber() &&
                hasECUSoftwareversion()) {

            Log.d(LOG_TAG,
                    "Successfully validated Precondition Parameters. Initiating Register and Pairing Process");
            mPreconditionChecksMap.put(LOG_PRECONDITION_CHECK, "SUCCESS");
            preCheck = true;
            mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.MILEAGE, mVehicleMessageListener);
            mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL, PubSubId.VoiceService.INFO_CALL_TRIGGER, mVehicleMessageListener);
        } else {
            Log.d(LOG_TAG, "Time validity : " + mIsTimeValid);
            mPreconditionChecksMap.put(LOG_PRECONDITION_CHECK, "FAILURE");
            preCheck = false;
        }

        Log.d(LOG_TAG, "Precondition Checks Result \n" + mPreconditionChecksMap.toString());

        return preCheck;
    }

    /**
     * Sends the registration URL bytes with their length, the current VIN bytes, and a flag that
     * is true when the immobilizer is not used; getBytes uses the platform default charset.
     */
    private void publishCaimanCsrRequest() {
        if (null != mCsaTimeOutHandler) {
            // A request is ongoing ?
            return;
        }

        mCsaTimeOutHandler = () -> {
            Log.e(LOG_TAG, "CSR Response (from CAIMAN) Timeout.");
            mCsaTimeOutHandler = null;
            onRegisterAndPairingResult(RnPResult.INTERNAL_ERROR);
        };

        if (null != mRegistrationUrl) {
            mHandler.postDelayed(mCsaTimeOutHandler, RNP_PROCESS_TIMEOUT);
            // Construct the object and publish CSR request.
            byte[] data = mRegistrationUrl.getBytes();
            CaimanCsrReqds mCaimanCsrReq = new CaimanCsrReqds(new CaimanString(
                    data.length, data), mVin.getBytes(), !mUseImmobilizer);

            mMessenger.publish(ChannelIntern.CAIMAN_CHANNEL, SystemPubSubId.CaiManager.CSR_REQ, mCaimanCsrReq);
            Log.d(LOG_TAG, "Requesting CSR_MOSE container and STATUS from CAIMAN.");
        } else {
            Log.d(LOG_TAG, "Registration Url not yet configured. Waiting for next trigger!");
            setProvisioningSuccess(false);
        }
    }

    /**
     * Returns while a request is pending. The VKMS VIN response, or its timeout, clears
     * mVKMSVinReqTimeOutHandler so the next request can go out.
     */
    private void publishVkmsVinRequest() {
        if (null != mVKMSVinReqTimeOutHandler) {
            return;
        }

        Log.d(LOG_TAG, "Sending VKMS Vin Request");

        mVKMSVinReqTimeOutHandler = () -> {
            Log.e(LOG_TAG, "VKMS Vin Response Timeout.");
            mHandler.removeCallbacks(mVKMSVinReqTimeOutHandler);
            mVKMSVinReqTimeOutHandler = null;
            onRegisterAndPairingResult(RnPResult.INTERNAL_ERROR);
        };

        mHandler.postDelayed(mVKMSVinReqTimeOutHandler, RNP_PROCESS_TIMEOUT);
        mMessageBroker.publish(SystemPubSubTopic.Vkms.VKMS_GET_VKMS_VIN_REQ, null);
    }

    /**
     * Returns while a request is pending; IMMO_AUTHENTICATION_STATUS_RESPD or the timeout clears
     * the guard.
     */
    private void publishImmoAuthenticationRequest() {
        if (null != mImmoAuthenticationStatusTimeOutHandler) {
            return;
        }
        mImmoAuthenticationStatusTimeOutHandler = () -> {
            Log.e(LOG_TAG, "Immoblizer Authentication Status Response Timeout.");
            mHandler.removeCallbacks(mImmoAuthenticationStatusTimeOutHandler);
            mImmoAuthenticationStatusTimeOutHandler = null;
            onRegisterAndPairingResult(RnPResult.INTERNAL_ERROR);
        };
        mHandler.postDelayed(mImmoAuthenticationStatusTimeOutHandler, RNP_PROCESS_TIMEOUT);
        Log.d(LOG_TAG, "Sending Immobilizer Authentication Status Request to VAL");
        mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.CertificateBasedAuthenticationWithImmobilizer.IMMO_AUTHENTICATION_STATUS_REQ, null);
    }

    /**
     * Skipped while a verification is pending, while a Provisioner runs, or while time is not
     * valid, unless the current UTC confidence is 1. The request uses the persisted mLastVin, not
     * mVin, so it names the VIN that was registered.
     */
    private void publishCaimanVerifyClientCertRequest() {
        if (null != mCertVerificationTimeoutHandler) {
            Log.d(LOG_TAG, "Certificate Verification Ongoing.");
            return;
        }

        if (null != mProvisioner) {
            Log.d(LOG_TAG, "RnP Ongoing. Cannot verify certificate now!");
            return;
        }


        Time time = (Time) mMessenger.get(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.TIME);
        short lastTimeConfidence = (time != null) ? time.getUtcConfidence() : 0;

        if (!mIsTimeValid && lastTimeConfidence != 1) {
            Log.d(LOG_TAG, "Time is not yet valid." );
            return;
        }

        mCertVerificationTimeoutHandler = () -> {
            Log.e(LOG_TAG, "Caiman Verify Client Certificate Response Timeout.");
            mCertVerificationTimeoutHandler = null;
            onRegisterAndPairingResult(RnPResult.INTERNAL_ERROR);
        };

        mHandler.postDelayed(mCertVerificationTimeoutHandler, RNP_PROCESS_TIMEOUT);

        //Construct the object and publish verify certificate request
        if (null != mRegistrationUrl && null != mLastVin) {
            Log.d(LOG_TAG, "Sending Verify Certificate Request to Caiman with urlA : " +
                    mRegistrationUrl+ " VIN : " + mLastVin);
            CaimanVerifyClientCertReqds mCaimanVerifyClientCertReqds =
                    new CaimanVerifyClientCertReqds(new CaimanString(mRegistrationUrl.length(),
                            mRegistrationUrl.getBytes()),null,
                            mLastVin.getBytes());

            mMessenger.publish(ChannelIntern.CAIMAN_CHANNEL, SystemPubSubId.CaiManager.VERIFY_CLIENT_CERT_REQ, mCaimanVerifyClientCertReqds);
        } else {
            Log.d(LOG_TAG, "Cannot publish  Verify Certificate Request." +
                    "Reason -  Registration URL :" + mRegistrationUrl +
                    " VIN : " + mLastVin);
        }

    }

    /**
     * Shares mCsaTimeOutHandler with the CSR request, so a pending CSR request also blocks the
     * delete and the reverse.
     */
    private void publishCaimanClientCertDeleteRequest() {
        if (null != mCsaTimeOutHandler) {
            Log.d(LOG_TAG, "Certificate Deletion Ongoing.");
            return;
        }

        mCsaTimeOutHandler = () -> {
            Log.e(LOG_TAG, "Client Cert Delete Response (from CAIMAN) Timeout.");
            mCsaTimeOutHandler = null;
            onRegisterAndPairingResult(RnPResult.INTERNAL_ERROR);
        };

        mHandler.postDelayed(mCsaTimeOutHandler, RNP_PROCESS_TIMEOUT);
        mMessenger.publish(ChannelIntern.CAIMAN_CHANNEL, SystemPubSubId.CaiManager.CLIENT_CERT_DELETE_REQ, null);
    }

    /**
     * Exposed for the Provisioner implementations, which are constructed with this service.
     */
    RetryBackoff getRetryBackoff() {
        return mRetryBackoff;
    }

    /**
     * Always shuts down the current Provisioner and clears its timeouts first. On success, the log
     * line also runs the VIN and ECU checks, which refreshes the precondition map. On failure,
     * BACKEND_ERROR may fall back to the last successful URL before the backend retry starts, and
     * INTERNAL_ERROR uses the internal retry. In both failure cases provisioning is then marked
     * not successful.
     */
    void onRegisterAndPairingResult(RnPResult result) {
        Log.d(LOG_TAG, "onRegisterAndPairingResult: " + result);
        shutdownProvisioner();
        if (RnPResult.SUCCESS == result) {
            // Event Log Successful Login
            EventLog.i(LOG_TAG, "Login successful!");
            Log.d(LOG_TAG, " Login successful! \n Successful " + mRegisterAndPairingType +
                    " Register and Pairing.\n Backend Type         :  " + mBackendType +
                    "\n VIN                  :  " + (checkValidVin() ? mVin : "Invalid/Null") +
                    "\n Registration Url     :  " + (null != mRegistrationUrl ? mRegistrationUrl : "Invalid/Null") +
                    "\n Data Connection      :  " + (mDataConnected ? "Connected" : "Not Connected") +
                    "\n Time                 :  " + mIsTimeValid +
                    "\n ECU Part Number      :  " + (hasECUPartNumber() ? mConfigurationManager.getConfiguration("ecuPartNumber") : "Invalid/Null") +
                    "\n ECU Serial Number    :  " + (hasECUSerialNumber() ? mConfigurationManager.getConfiguration("ecuSerialNumber") : "Invalid/Null") +
                    "\n ECU Software Version :  " + (hasECUSoftwareversion() ? mConfigurationManager.getConfiguration("ecuSoftwareVersion") : "Invalid/Null")
            );

            mRetryBackoff.stopRetryAndResetCounter();
            // The URL that just succeeded becomes the fallback target for
            // checkFallBacktoLastSuccessfulUrl and the reference that
            // getRnPParametersFromPreferences compares against after a restart.
            mLastSuccessfulRegistrationUrl = mRegistrationUrl;
            mProvSpEditor.putString(PREF_LAST_USED_SUCCESSFUL_REGISTRATION_URL, mLastSuccessfulRegistrationUrl);
            mProvSpEditor.putBoolean(PREF_FIRST_RNP_DONE, true);
            mProvSpEditor.commit();

            if (mBackendType == SystemConfigData.BackendType.ATC) {
                if ((null != mAmpConfig)) {
                    Log.e(LOG_TAG, "AmpConfig is " + mAmpConfig);
                    ISystemInfoService systemInfoService = (ISystemInfoService) ServiceManager.
                            getSystemServiceInterfaceEx("systemInfoService");
                    systemInfoService.setAmpConfig(mAmpConfig);
                } else {
                    Log.e(LOG_TAG, "ERROR : AmpConfig is null ");
                }
            }

            // Reset the reason as execution was successful
            RnPHttpMessageUtil.setActivationReason(0);
            // Set last, so the listeners and startRnP triggered by this change see the persisted
            // URL, the amp config and the reset activation reason.
            setProvisioningSuccess(true);
        } else {
            if (RnPResult.BACKEND_ERROR == result) {
                checkFallBacktoLastSuccessfulUrl();
                mRetryBackoff.startRetryBackend(() -> startRnP());
            } else {
                mRetryBackoff.startRetryInternal(() -> startRnP());
            }
            setProvisioningSuccess(false);
        }
    }

}
