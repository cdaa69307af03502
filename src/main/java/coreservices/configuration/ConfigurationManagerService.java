package coreservices.configuration;

import coreservices.cloud.config.CloudPusherJobConfig;
import coreservices.cloud.config.CloudPusherMessageConfig;
import coreservices.configuration.type.PrivacyGroupEnum;
import coreservices.diagnostics.IDiagnosticManager;
import coreservices.io.ConfigFile;
import coreservices.io.ISecureFileStorage;
import coreservices.models.OnlineServiceListModel;
import coreservices.provisioning.IProvisioningManager;
import coreservices.provisioning.ProvisioningListener;
import coreservices.provisioning.ProvisioningState;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.users.IUserListListener;
import coreservices.users.IUserListManager;
import coreservices.users.UserData;
import coreservices.viwi.IViwiServerService;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.InstalledBaseCollectionType;
import domain.javasystem.v1.models.CaimanString;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import mitetec.app.Service;
import mitetec.content.SharedPreferences;
import mitetec.os.Bundle;
import mitetec.os.Handler;
import mitetec.os.IBinder;
import mitetec.util.Log;
import mitetec.util.SubscriptionHandler;

import pubsub.MessageListener;
import pubsub.broker.MessageBroker;

public class ConfigurationManagerService extends Service
{

    private class PrivacySettingsRunnable implements Runnable
    {
        boolean mGroupsChanged = false;
        boolean mRunAfterBackoff = false;

        @Override
        public void run()
        {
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
    public static final String PLACEHOLDER_CHECKSUM = "checksum";
    public static final String PLACEHOLDER_MSISDN = "msisdn";
    public static final String PLACEHOLDER_ICCID = "iccid";
    public static final String PLACEHOLDER_IMEI = "imei";
    public static final String PLACEHOLDER_IMSI = "imsi";
    public static final String PLACEHOLDER_EUICCID = "euiccid";
    public static final String PLACEHOLDER_CERTIFICATE_SERIAL_NUMBER = "certSerialNumber";
    public static final String PLACEHOLDER_ECU_PART_NUMBER = "ecuPartNumber";
    public static final String PLACEHOLDER_ECU_SOFTWARE_VERSION = "ecuSoftwareVersion";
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

    private static final String PREF_REGISTRATION_URL = "registrationUrl";
    private static final String PREF_REG_TYPE = "registrationType";
    private static final String PREF_ETAG = "eTag";
    private static final String PREF_TS_TIMESTAMP = "tsTimestamp";
    private static final String CSA_RNP_SERVICE_ID = "vehicles_v2";

    private static final String CAI_RNP_SERVICE_ID = "vehicles_v1_cai";

    // TIComm service IDs
    private static final String TI_COMM_SERVICE_ID = "ticommunication_v1";
    private static final String TP_TRUSTSTORE_SERVICE_ID = "tptruststore_v1";

    private static final String TP_CERT_CONTAINER_VERSION = "tptCertContainerVersion";
    private static final String TI_COMM_FILTERING_URL = "https://cr1648.invalid";
    private static final String UOTA_DOWNLOAD_V1_SERVICE_ID = "uota_download_v1";
    private static final String OPERATION_ID_FILES = "files";

    // SharedPreference keys
    private static final String PREFS_PROVISIONER = "Provisioner";
    private static final String PREFS_CONFIGURATION_MANAGER = "ConfigurationManager";
    private static final String PREFS_PRIVACY_GROUP = "PrivacyGroup";
    private static final String PREFS_LOCAL_USER_SERVICE_ENABLED = "LocalSettingsEnabledByUser-";
    private static final String PREFS_FLIGHT_MODE = "FlightMode";
    private static final String PREFS_ECALL_NETWORK_REGISTRATION = "Ecall_network_registration";
    private static final String PREFS_EU_ECALL_ACTIVATION_STATE = "EUECallActivationState";
    private static final String PREFS_ERAGLONASS_ACTIVATION_STATE = "ERAGLONASSActivationState";
    private static final String PREFS_ECALL_ACTIVATION_STATE = "ECallActivationState";
    private static final String PREFS_LAST_PREFIX = "Last_";
    private static final String CONFIGURATION_LISTENER_TAG = "ConfigurationListener";
    private static final String DEFAULT_RCC_TIMESTAMP = "1970-01-01T00:00:00Z";

    private static final int DIAG_ECALL_NETWORK_REGISTRATION_INACTIVE = 0;
    private static final int DIAG_ECALL_NETWORK_REGISTRATION_ACTIVE = 1;

    /**
     * State upon successfully confirming the current License expiry date.
     */
    private static final short CONFIRM_LICENSE_EXPIRY_WARNING_STATE_SUCCESSFULL = 0x03;

    private static final short CONFIRM_LICENSE_EXPIRY_WARNING_NO_EXCEPTION = 0x00;

    private static final int SERVICE_LIST_CORRUPT = 404;
    private static final int VIN_SIZE = 17;

    private static final int ECU_SERIAL_NUMBER_SIZE = 23;
    private static final int ECU_PART_NUMBER_SIZE = 11;

    private static final int RETRY_TIMESTAMP_DELAY = 10000; // [ms]
    private static final byte[] INVALID_VIN = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    private static final Set<String> SCOPE_REQUESTS_SET = new HashSet<>(Arrays.asList("requestAGTClient",
            "requestAGTUser", "tokenExchangeUserLogin", "tokenExchangeUserProfile", "tokenExchangeBadgeProfile",
            "userLogin", "checkProfileIntegrity", "requestAuthCode"));
    private static final int CONNECTIONSTEP_OK = 200;

    private static final long HANDLE_PRIVACY_DELAY = 2000;
    private static final long SEND_MODEM_PRIVACY_MODE_DELAY = 15000;

    private SharedPreferences mPreferences;
    private SharedPreferences mProvPreferences;

    private PreDeliveryInspection mPreDeliveryInspection = null;
    private static final String PREF_PRE_DELIVERY_FINISHED = "PreDeliveryDone";

    private IBinder mBinder;
    private IConfigurationManagerIntern mImpl;
    private final boolean mIsEnabledXmlGzipEncoding =
            SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.BE_ENCODING_XML_GZIP);

    private String mCurrentUserMbbId;
    private int mCurrentUserVehicleId;

    private UserData mAnonymousUser = null;

    private Configuration mConfiguration = null;
    private Bundle mPlaceholders;
    private Map<OnlineServiceId, Subscription> mSubscriptions = new ConcurrentHashMap<>();
    private final Object mSubscriptionListenerLock = new Object();
    private SubscriptionHandler<OnlineServiceId, ISubscriptionListener> mSubscriptionListeners =
            new SubscriptionHandler<>();
    private SubscriptionHandler<String, IConfigurationListener> mConfigurationListeners =
            new SubscriptionHandler<>();
    private boolean mUseImmobilizer = true;
    private SystemConfigData.BackendType mBackendType = SystemConfigData.BackendType.UNKNOWN;
    private boolean mIsLocalServiceStateRequestInProgress = false;
    private boolean mIsLocalServiceStateRequestPending = false;
    private final Map<String, OnlineServiceListModel> mActiveCompleteServiceListMap = new HashMap<>();

    private final Map<String, OnlineServiceListModel> mPreviousCompleteServiceListMap = new HashMap<>();
    private final Map<String, Integer> mLastValServiceListHashes = new HashMap<>();

    private short mRoutineResultStatus;
    private short mRoutineStatus;

    private short mEcallNetworkRegistrationStatus;
    private boolean mLastClamp15 = false;
    private boolean mLastClampS = false;

    private short mLastNotifiedBackendConnectionState = -1;

    private ConfigFile mAtcConfig = null;
    private static final String ATC_CONFIG_NAME = "AtcConfiguration";

    private MessageBroker mMsgBroker;
    private Messenger mMessenger;

    private coreservices.pubsub.MessageListener mMessageListener;

    private HostNameConfiguration mHostNameConfiguration;

    // Provisioning
    private IProvisioningManager mProvisioningManager;
    private IViwiServerService mViwiServerService;
    static boolean isSecure = false;
    private static boolean mProvisioningState = false;
    private short mCurrentValModemMode = -1;

    // viwi config
    private boolean mViwiServerServiceReady = false;
    private boolean mRequestingServiceListReady = false;
    private boolean mReadOnlineServiceConfigurationReady = false;
    private String mOnlineServiceListFile = "OnlineServiceList";
    private String mInstalledBaseFile = "InstalledBase.json";
    private IUserListManager mUserListManager;
    private boolean userChanged = false;

    private InstalledBaseCollectionType mOCUInstalledBase;
    private InstalledBaseCollectionType mCombinedInstalledBase;


    private CloudPusherJobConfig mCloudPusherJobConfig;
    private CloudPusherMessageConfig mCloudPusherMessageConfig;
    private List<String> mCloudPusherServiceConfig;

    public static final List<PubSubId> sVehicleInfoMessages = new ArrayList<>();

    // Broker URLs and ports by name
    private Map<String, Integer> mBrokerPorts = new HashMap<>();
    private Map<String, String> mBrokerUrls = new HashMap<>();

    private final Handler mHandler = new Handler();
    private EnumSet<PrivacyGroupEnum> mEnabledPrivacyGroups =
            EnumSet.allOf(PrivacyGroupEnum.class); // Enable all groups by default
    private Map<String, Boolean> mLocalSettingEnabledByUser = new HashMap<>();
    private PrivacySettingsRunnable mHandlePrivacySettingsRunnable = null;

    private Runnable mSendModemPrivacyModeRunnable = null;
    private IDiagnosticManager mDiagnosticManager;
    private final String mDeviceDiagAddress;

    private final List<ConfirmLicenseExpiryObserver> mLicenseExpiryObserverList =
            Collections.synchronizedList(new ArrayList<>());

    private final List<ConfirmLicenseExpiryObserver> mPendingConfirmExpiryRequests =
            Collections.synchronizedList(new ArrayList<>());

    private final Object mLicenseExpiryConfirmationLock = new Object();
    private final TreeSet<String> mCurrentHttpHostNameList = new TreeSet<>();

    // List of caiman required urls
    private final List<CaimanString> mCaimanHttpHostUrlsList = new ArrayList<>();
    private final TreeSet<String> mLasthttpHostUrlList = new TreeSet<>();

    private ProvisioningListener mProvisioningListener = new ProvisioningListener() {
        @Override public void onIsProvisioningStateChanged(ProvisioningState state)
        {
            Log.d(LOG_TAG, "Received Provisioning State Notification: " + state);
            mProvisioningState = state == ProvisioningState.REGISTRATION_DONE;

            checkAndNotifyPrivacyData();

            if (state == ProvisioningState.REGISTRATION_DONE)
            {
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
                    mPreferences.edit().remove(PREF_ETAG).commit();
                }
                printPrivacyServiceStates();
                getViwiServerService().notifyServiceListChanged();
                getServiceListFromBackend();
            }
            else if (state == ProvisioningState.NOT_REGISTERED)
            {
                notifyBackendServiceConnectionState((short) 0);

                SharedPreferences.Editor editor = mPreferences.edit();
                editor.remove(PREF_ETAG).commit();

                deleteServiceListFile();
                mActiveCompleteServiceListMap.clear();
                updateSubscriptions();
            }
        }
    };

    private IUserListListener mUserListListener = new IUserListListener() {
        @Override public void onActiveUserChanged(UserData user)
        {
            Log.d(LOG_TAG, "Active user changed, requesting new service list...");
            userChanged = true;
            mCurrentUserMbbId = user.getMBBId();
            mCurrentUserVehicleId = user.getVehicleId();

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

            applyDiagPrivacySettings(PrivacyChangeEventEnum.ON_USER_CHANGE_EVENT);
            printPrivacyServiceStates();
            getViwiServerService().notifyServiceListChanged();
            getServiceListFromBackend();
        }

        @Override public void onUserChanged(UserData ud)
        {
            // We are not interested in this notification
        }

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


    private class PreDeliveryInspection
    {
        private final String TIME_OUT_UTC = "TimeOutUtc";
        private final String PENDING_SERVICE_IDS = "PendingServiceIds";

        private final List<String> mPreDeliveryServiceIds = Arrays.asList(
                "tptruststore_v1",
                "communicationConf_v1");

        private final List<String> mRequiredServiceIds = Arrays.asList(
                "mbboauth_v1");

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
            if (!mFinished && (mPendingServiceIds.contains(serviceId) || (!mPendingServiceIds.isEmpty()
                    && mRequiredServiceIds.contains(serviceId))))
            {
                Log.d(LOG_TAG, "PreDeliveryInspection - activate Service: " + serviceId);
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
                    mHandler.post(() -> handlePrivacySettings(false));
                }
                else
                {
                    Log.d(LOG_TAG, "PreDeliveryInspection - running: " + mTimeOutUtc + " / "
                            + System.currentTimeMillis() + ", " + mPendingServiceIds);
                    mTimerRunnable = () -> {
                        mTimerRunnable = null;
                        checkStatus();
                    };
                    mHandler.postDelayed(mTimerRunnable, 1 * 60 * 1000);
                }
            }
        }
    }

    private enum PrivacyChangeEventEnum
    {
        ON_INIT_EVENT,
        ON_USER_CHANGE_EVENT,
        ON_KL_S_DEACTIVATION_EVENT
    }

    /**
     * Interface to secure file storage.
     */
    private ISecureFileStorage mSecureFileStorage;

}
