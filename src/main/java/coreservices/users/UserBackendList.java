/*
 * Keeps this module's record of vehicle users, keyed by MbbId, and keeps it in step with the cloud
 * through pub/sub requests, responses and jobs. After the constructor runs, initialize must be
 * called: it attaches shared preferences, loads the SPIN map from secure storage, starts the SPIN
 * save thread, loads stored users, adds the anonymous guest and subscribes the listener fields on
 * the Messenger and the MessageBroker. Incoming messages reach those listeners and are routed to
 * the handle methods, which create, update or delete UserDataBackend entries and then call
 * persist. persist writes one user to shared preferences and hands a copy of the SPIN map to
 * SpinSaveTask, whose thread writes it to secure storage. close unsubscribes the listeners and
 * stops the save loop.
 */
package coreservices.users;

import coreservices.codec.Codec;
import coreservices.configuration.SystemConfigData;
import coreservices.io.ISecureFileStorage;
import coreservices.pubsub.Channel;
import coreservices.pubsub.IMessageListener;
import coreservices.pubsub.IServiceMangagerObserver;
import coreservices.pubsub.MessageListener;
import coreservices.pubsub.MessageObservable;
import coreservices.pubsub.MessageObserver;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.PublicationReport;
import coreservices.pubsub.SystemPubSubId;
import coreservices.token.ITokenService;
import coreservices.token.IUserTokenErrorHandler;
import coreservices.users.util.SpinCoding;
import coreservices.users.util.UserDataTypeConverter;

import domain.backend.atc.v1_0.models.users.UpdatePrimaryUserJob;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.devicereset.FactoryResetRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.rolesandrightssync2.DeleteIsInVehicleRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.rolesandrightssync2.SetIsInVehicleRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.securitypin.GetSecurityPinRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.securitypin.SecurityPinResponse;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.securitypin.SecurityPinType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.securitypinkey.RegisterSPINKeyRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.securitypinkey.SecurityPinKeyType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.updatevehicleusersjob.UpdateVehicleUsersJob;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.userdata.UserType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.userlist.GetVehicleUserListRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.userlist.GetVehicleUserListResponse;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.userlist.UserListType;
import domain.backend.mbb.v1.models.presence_v1.proto.PresenceV1ForceUserLogoutJobV1M0B1;
import domain.backend.mbb.v1.models.spin_v3.proto.SpinV3UpdateSPINJobV1M0B0;
import domain.backend.mbb.v1.models.vehicleusers_v2.proto.VehicleusersV2UpdateIdPDataJobV1M0B0;
import domain.backend.mbb.v1.models.vehicleusers_v2.proto.VehicleusersV2UpdateVehicleUserJobV1M0B1;
import domain.backend.proto.TTIAACOCreateVehicleUserRequestV1;
import domain.backend.proto.TTIAACOUpdateVehicleUserListRequestV1;
import domain.backend.proto.TTIAACTCreateVehicleUserResponseV1;
import domain.backend.proto.TTIAACTUpdateVehicleUserListResponseV1;
import domain.backend.proto.TTIAACTVehicleUserNotificationV1;
import domain.backend.proto.UserProfile;
import domain.backend.proto.VehicleUserChangeOperation;
import domain.backend.proto.VehicleUserDeleteOperation;
import domain.vehicle.v1.models.UInt16;
import domain.vehicle.v1.models.UserElement;
import domain.vehicle.v1.models.UserPrimaryUserInfo;
import domain.vehicle.v1.models.UserValidateSPINResp;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import mitetec.content.SharedPreferences;
import mitetec.os.Bundle;
import mitetec.os.ServiceManager;
import mitetec.util.Log;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

public class UserBackendList {
    private static final String LOG_TAG = "UserBackendList";

    /** Constant MBB ID length */
    private static final byte LENGTH_OF_MBBID = 30; // MBB-specific Limit
    /** Real MBB ID length */
    static byte mLenghOfMbbId = LENGTH_OF_MBBID;

    /** Constant SSO ID length (36 characters UUID) */
    static final byte LENGTH_OF_SSOID = 36;

    /**
     * Sent by sendSynchronizeUserListWithBackend as the active user id whenever the active user is
     * missing or is not an online user.
     */
    final static String EXPORT_SSOID_OFFLINE_USER = "VEHICLE_DEFAULT";
    /**
     * Nickname given to the anonymous guest entry that initialize inserts into the user map.
     */
    final static String NICKNAME_ANONYMOUS = "";
    /** fix MbbId for anonymous Guest */
    final static String MBBID_ANONYMOUS_GUEST = "#anonymousGuest#";
    /** indicator for offline user */
    final static String OFFLINE_PREFIX = "#offl#";


    /** Key for Spin HashMap in secure file system of user service */
    static final String SFS_SPINMAP_KEY = "UserServiceSxxxMapKey";

    /**
     * Accepts lengths from 1 up to the current limit: with the default 30 a 31-character id fails,
     * but it passes once the feature flag has raised the limit to 36. Null is rejected before
     * length is read.
     */
    static boolean isValidMbbId(String mbbId) {
        return (null != mbbId && mbbId.length() > 0 && mbbId.length() <= mLenghOfMbbId);
    }

    /**
     * Accepts 1 to 36 characters, so a standard 36-character UUID string passes and anything
     * longer, empty or null fails.
     */
    static boolean isValidSsoId(String ssoId) {
        return (null != ssoId && ssoId.length() > 0 && ssoId.length() <= LENGTH_OF_SSOID);
    }

    /**
     * Builds the id from the prefix plus the current time in milliseconds; a 13-digit millisecond
     * value gives 6 + 13 = 19 characters, inside the default 30-character limit. Two calls within
     * the same millisecond yield the same id.
     */
    static String createMbbIdForOfflineUser() {
        return OFFLINE_PREFIX + String.valueOf(System.currentTimeMillis());
    }

    /* UserSysData - (mbb-id, user) */
    /** User Map to store the user data. Key is MbbId */
    private final Map<String, UserDataBackend> mUserMap;
    /** Spin map persisted in the secure file storage. Key is MbbId */
    private HashMap<String, String> mSpinMap;

    /**
     * Null until initialize runs; while it is null, loadList only logs a warning and persist does
     * nothing.
     */
    private SharedPreferences mSharedPrefs;

    /** Secure file system to store secret spin attributes.  Key is MbbId */
    private final ISecureFileStorage mSecureFileStorage;
    /** Outstanding get-spin requests. Key is the publication id, value is the MbbId */
    private final HashMap<Integer, String> mOutstandingGetSpinRequests;

    /** Anchor to the UserManagement */
    private final UserManagement mUserManagement;

    /** Messenger for normal pub/sub */
    private Messenger mMessenger = null;
    /** Message broker for new pub/sub */
    private MessageBroker mMessageBroker = null;

    /**
     * Background writer for the SPIN map; its thread is started only in initialize through
     * initSpinSaveTask, and persist and initSpinMap hand it maps through saveSpinMap.
     */
    private final SpinSaveTask mSpinSaveTask;
    /**
     * Set by close; the save loop reads it only at the top of each iteration, so a thread blocked
     * in wait stays there until the next saveSpinMap call notifies it.
     */
    private boolean mIsSpinSaveTaskStop = false;

    /**
     * Constructor.
     * @param userManagement the mother instance of class 'UserManagement'
     */
    public UserBackendList(UserManagement userManagement) {

        Log.d(LOG_TAG, "Starting " + LOG_TAG);
        mUserManagement = userManagement;
        mMessenger = new Messenger();
        mMessageBroker = new MessageBroker();
        // Secure storage is looked up once by service name here and used by loadSpinMap and by the
        // save thread.
        mSecureFileStorage = (ISecureFileStorage) ServiceManager.getSystemServiceInterfaceEx("secureFileStorageService");
        // When the flag is set, SSO ids (36 characters) are used as MbbIds, so the MbbId length
        // limit is raised to match LENGTH_OF_SSOID.
        if (SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.IAA_SSOID_AS_MBBID)) {
            mLenghOfMbbId = UserBackendList.LENGTH_OF_SSOID;
        }

        // initialize maps
        mUserMap = new HashMap<String, UserDataBackend>();
        // Placeholder map; initSpinMap replaces it with the map loaded from secure storage during
        // initialize.
        mSpinMap = new HashMap<String, String>();

        // The save task is created here but its thread is only started by initialize, so
        // saveSpinMap calls made before then are held as pending until the thread runs.
        mSpinSaveTask = new SpinSaveTask();
        mOutstandingGetSpinRequests = new HashMap<Integer, String>();
    }

    /**
     * Rebuilds mUserMap from shared preferences, where each key is an MbbId and each value a
     * serialized user; the SPIN for the same key comes from mSpinMap, so initSpinMap must run
     * first or every user loads without its SPIN.
     */
    private void loadList() {
        if (null != mSharedPrefs && null != mSpinMap) {
            Map<String, String> mapMbbIdToUserDataBackEnd = (Map<String, String>) mSharedPrefs.getAll();
            if (null != mapMbbIdToUserDataBackEnd) {
                // Entries that UserDataBackend.parse cannot rebuild (null result) are skipped in
                // memory but stay in shared preferences.
                mapMbbIdToUserDataBackEnd.forEach((mbbId, userDataBackendAsString) -> {
                    UserDataBackend userDataBackend = UserDataBackend.parse(userDataBackendAsString, mSpinMap.get(mbbId), mUserManagement);
                    if (null != userDataBackend) {
                        mUserMap.put(mbbId, userDataBackend);
                    }
                });
                return;
            }
        }
        // Reached when prefs or the SPIN map are null or getAll returned null; the user map then
        // stays as it was.
        Log.w(LOG_TAG, "At loadList error - sharedPrefs: " + (null == mSharedPrefs ? "NULL!" : "not null") + " - sxxxMap: " + (null == mSpinMap ? "NULL!" : "not null"));
    }

    /**
     * Falls back to an empty map when secure storage holds none and queues a save of that empty
     * map so the key exists on the next start.
     */
    private void initSpinMap() {
        mSpinMap = loadSpinMap();
        if (null == mSpinMap) {
            mSpinMap = new HashMap<String, String>();
            // Called before initSpinSaveTask starts the thread; the copy waits in mSpinMapToSave
            // and the thread writes it on its first loop without waiting, because the pending map
            // is non-null.
            mSpinSaveTask.saveSpinMap(mSpinMap);
        }
        Log.d(LOG_TAG, "At initSxxxMap: " + mSpinMap.size());
    }

    /**
     * Initializes UserBackendList by loading mUserMap
     * @param sharedPrefs shared preferences interface
     */
    public void initialize(SharedPreferences sharedPrefs) {
        // Order matters: prefs are set first, the SPIN map is loaded before loadList needs it, and
        // the save thread starts before loadList so later persists are written.
        mSharedPrefs = sharedPrefs;

        initSpinMap();
        initSpinSaveTask();

        // Stored users are loaded before the guest is added, so the guest entry built below
        // replaces any stored entry under the same key.
        loadList();

        // create Anonymous Guest and add to mUserList
        UserDataBackend guest = new UserDataBackend(mUserManagement, MBBID_ANONYMOUS_GUEST, MBBID_ANONYMOUS_GUEST, UserRoleEnum.ANONYMOUS_GUEST);
        guest.setNickname(NICKNAME_ANONYMOUS);
        guest.setSecurityModeActive(false);
        // Inserted directly rather than through addUser, so the guest is never passed to persist
        // here and lives only in memory.
        mUserMap.put(MBBID_ANONYMOUS_GUEST, guest);

        // Wait for tokenService startup to subscribe tokenErrorHandler
        String[] services = new String[]{"tokenService"};

        // Registration of the token error handler is deferred until the named services report
        // SERVICES_STARTUP_READY, since the token service may not exist yet when initialize runs.
        IServiceMangagerObserver observer = (IServiceMangagerObserver) ServiceManager.getSystemServiceInterfaceEx("serviceManagerObserver");
        observer.addServicesReadyObserver(Arrays.asList(services), new IMessageListener() {
            @Override
            public void onMessage(Channel channel, PubSubId id, Object object, Bundle bundle) {
                // Other message ids from the observer are ignored; only the ready notification
                // triggers the lookup and registration.
                if (SystemPubSubId.ModSystemState.SERVICES_STARTUP_READY.equals(id)) {
                    ITokenService tokenService = (ITokenService) ServiceManager.getSystemService("tokenService").queryInterface("coreservices.token.ITokenService");
                    tokenService.registerUserTokenErrorHandler(mTokenErrorHandler);
                }
            }
        });

        // All four cloud-channel responses share mMessageListener, which dispatches on the
        // PubSubId; close unsubscribes the same four ids.
        mMessenger.subscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.User.Cloud.USER_LIST_GET_RESP, mMessageListener);
        mMessenger.subscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.User.Cloud.BASIC_USER_FULL_PROFILE_RESPONSE, mMessageListener);
        mMessenger.subscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.User.Cloud.BASIC_USER_BADGE_PROFILE_RESPONSE, mMessageListener);
        mMessenger.subscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.User.Cloud.RETRIEVE_SPIN_FROM_JOB_RESP, mMessageListener);

        // Each job topic on the broker has its own listener, and each listener checks the topic
        // again before acting.
        mMessageBroker.subscribe(SystemPubSubTopic.User.UPDATE_VEHICLE_USER_LIST_JOB, mUserListJobMessageListener);
        mMessageBroker.subscribe(SystemPubSubTopic.User.UPDATE_VEHICLE_USER_JOB, mUserJobMessageListener);
        mMessageBroker.subscribe(SystemPubSubTopic.User.UPDATE_IDP_DATA_JOB, mIdpDataJobMessageListener);
        mMessageBroker.subscribe(SystemPubSubTopic.User.UPDATE_SPIN_JOB, mUpdateSpinJobListener);
        mMessageBroker.subscribe(SystemPubSubTopic.User.FORCE_USER_LOGOUT_JOB, mForcedUserLogoutJobListener);
        mMessageBroker.subscribe(SystemPubSubTopic.User.UPDATE_VEHICLE_PRIMARYUSER_NOTIFY, mPrimaryUserJobMessageListener);

        // Both client responses share mBrokerListener, which tells them apart by topic and checks
        // the message type before casting.
        mMessageBroker.subscribe(SystemPubSubTopic.User.UserClient.USER_DOWNLOAD_USER_RESP, mBrokerListener);
        mMessageBroker.subscribe(SystemPubSubTopic.User.UserClient.USER_UPDATE_USERLIST_RESP, mBrokerListener);

        mMessageBroker.subscribe(SystemPubSubTopic.User.UserClient.USER_VEHICLE_USER_NOTIFICATION_JOB, mVehicleUserNotificationListener);
    }

    /** boolean flag that is set by sendSynchronizeUserListWithBackend */
    private boolean mIsBackendInitialized = false;
    /** boolean flag for a reset of the primary user */
    private boolean mIsPrimaryUserReset = false;
    /** boolean flag that is set while handleUserListResponse processes a user list */
    private boolean mIsUserListProcessing = false;

    /**
     * Returns boolean flag set by  'sendSynchronizeUserListWithBackend()'.
     * @return Whether the backend was initialized.
     * @see UserBackendList#sendSynchronizeUserListWithBackend
     */
    boolean isBackendInitialized() {
        // Becomes true at the start of sendSynchronizeUserListWithBackend and is not cleared
        // anywhere in this class.
        return mIsBackendInitialized;
    }

    /**
     * Returns boolean flag for a primary user reset
     * @return boolean is primary user reset
     * @see UserBackendList#sendResetPrimaryUserRole
     */
    boolean isPrimaryUserReset() {
        // Read by getPrimaryUserInfo: while true, a primary user who is no longer in the vehicle
        // is left out of the primary user info.
        return mIsPrimaryUserReset;
    }

    /**
     * Sets the primary user reset flag
     * @param isPrimaryUserReset flag for primary user reset
     */
    void setIsPrimaryUserReset(boolean isPrimaryUserReset) {
        mIsPrimaryUserReset = isPrimaryUserReset;
    }

    /**
     * Returns flag that a usr list job is executed
     * @return true - a user list job is executed
     */
    boolean isUserListProcessing() {
        // True only while handleUserListResponse is looping over the users of a received list.
        return mIsUserListProcessing;
    }

    /**
     * Sets flag that a user list job is executed
     * @param isUserListProcessing flag
     */
    void setIsUserListProcessing(boolean isUserListProcessing) {
        mIsUserListProcessing = isUserListProcessing;
    }

    /**
     * Checks user list contains mbbId.
     * @param mbbId the user
     * @return true if user was found else false
     */
    boolean hasUserWithMbbId(String mbbId) {
        // Plain key lookup; addUser rejects null and invalid ids, so stored keys come from valid
        // MbbIds, stored users from loadList, or the guest constant.
        return mUserMap.containsKey(mbbId);
    }

    /**
     * Helper to find an offline user with the given nickname in the user list.
     * @param newNickname user.
     * @return whether a user is part of the user list
     */
    boolean hasOfflineUserWithName(String newNickname) {
        // Scans every user and compares nicknames case-insensitively against
        // UserVehicleList.calculateNickname applied to the input; online users, the anonymous
        // guest and users without a nickname never match. If the calculated name is "anna", a
        // stored offline "Anna" matches.
        Iterator<Map.Entry<String, UserDataBackend>> it = mUserMap.entrySet().iterator();
        while (it.hasNext()) {
            UserDataBackend userData = it.next().getValue();
            if ((null != userData) && !userData.isOnlineUser()
                    && !userData.getUserRole().equals(UserRoleEnum.ANONYMOUS_GUEST)
                    && ((null != userData.getNickname() && userData.getNickname().equalsIgnoreCase(UserVehicleList.calculateNickname(newNickname))))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Getter - Getter function to get user with given mbbId out of user list.
     * @param mbbId the target user
     * @return user or null
     */
    UserDataBackend getUserWithMbbId(String mbbId) {
        // Guards null before the lookup and returns null for unknown ids, which callers such as
        // handleUserProfileResponse and the token handler treat as nothing to do.
        if (null == mbbId) {
            return null;
        }
        UserDataBackend user = null;
        if (hasUserWithMbbId(mbbId) == true) {
            user = mUserMap.get(mbbId);
        }
        return user;
    }

    /**
     * Adds user to the user list and secure file storage (SPIN).
     * @param newUser the new user
     * @return whether the user could be added to the user list
     */
    boolean addUser(UserDataBackend newUser) {
        // Reject null user values or invalid MbbId.
        if (null == newUser || !isValidMbbId(newUser.getMBBId())) {
            // Null users and ids that fail isValidMbbId are rejected before any change to the map
            // or storage.
            return false;
        }
        // An existing user with the same MbbId is replaced, and persist then overwrites its stored
        // entry and SPIN.
        mUserMap.put(newUser.getMBBId(), newUser);
        persist(newUser.getMBBId());
        return true;
    }

    /**
     * Deletes the user from the user list and secure file storage (SPIN).
     * @param mbbId                 the mbbId of the target user
     * @param isFactoryOrUserreset  true = FactoryReset/UserReset was trigger, false = deleteUserData was selected
     */
    void deleteUser(String mbbId, boolean isFactoryOrUserreset) {
        // For userreset / factoryreset primary user must also be removed from userlist (cbd)
        UserDataBackend userDataBackend = getUserWithMbbId(mbbId);
        // The user is removed when unknown, when a factory or user reset asked for it, or when the
        // role is not PRIMARY; a PRIMARY user on a plain data deletion stays in the list. For an
        // unknown id the backend is still told the user left the vehicle and persist clears any
        // stored leftovers.
        if (null == userDataBackend || isFactoryOrUserreset
                || userDataBackend.getUserRole() != UserRoleEnum.PRIMARY) {
            // Send isinvehicle=false
            sendDeleteIsInVehicle(mbbId);
            // Remove user
            mUserMap.remove(mbbId);
            persist(mbbId);
        }
    }

    /**
     * Removes all users from the user list with mbbId != #anonymousGuest#.
     */
    void resetUserMBBList() {
        // Removes every user except the guest through the iterator, and each removal gets its own
        // persist, which commits prefs and queues a SPIN-map save per user; the queued saves
        // collapse into the latest one if the thread is busy.
        Iterator<Map.Entry<String, UserDataBackend>> it = mUserMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, UserDataBackend> entry = it.next();
            String mbbId = entry.getKey();
            Log.d(LOG_TAG, "At resetUserMBBList - delete remaining user from backendlist: " + mbbId);
            if (!MBBID_ANONYMOUS_GUEST.equals(mbbId)) {
                // Send isinvehicle=false
                sendDeleteIsInVehicle(mbbId);
                // Remove user
                it.remove(); // avoids a ConcurrentModificationException
                persist(mbbId);
            }
        }
    }

    /**
     * send RegisterSPINKey Request
     */
    public void sendRegisterSpinKeyRequest() {
        Log.d(LOG_TAG, "At sendRegisterSpinKeyRequest ...");

        // Cleared first so isSpinKeyReady reports false from now until the backend confirms the
        // new key in mRegisterSpinKeyReqObserver.
        mIsSpinKeyRegistered = false;

        // the key must initially be created
        if (!generateSpinKey()) {
            // Key generation failed and left mSpinKey null, so no request is sent and the
            // registered flag stays false.
            Log.d(LOG_TAG, "Exiting sendRegisterSpinKeyRequest. SPIN Key was not generated");
            return;
        }

        SecurityPinKeyType securityPinKeyType = new SecurityPinKeyType();
        // The raw bytes of the newly generated AES key are hex-encoded and sent to the backend,
        // which uses the same key for the SPINs that handleGetSpinFromJob decrypts.
        securityPinKeyType.setKey(Codec.encodeHexString(getSpinKey().getEncoded()));

        RegisterSPINKeyRequest registerSPINKeyRequest = new RegisterSPINKeyRequest();
        registerSPINKeyRequest.setSecurityPinKey(securityPinKeyType);

        mMessenger.publish(Channel.CLOUD_CHANNEL, SystemPubSubId.User.Cloud.REGISTER_SPIN_KEY_REQ, registerSPINKeyRequest, new MessageObservable(mRegisterSpinKeyReqObserver));
    }

    /**
     * Only a successful publication marks the key registered; on error the key is dropped as well,
     * so isSpinKeyReady stays false and the next registration generates a fresh key.
     */
    private final MessageObserver mRegisterSpinKeyReqObserver = new MessageObserver() {
        @Override
        public void onSuccess(int id, PublicationReport report) {
            Log.d(LOG_TAG, "At onSuccess mRegisterSpinKeyReqObserver ...");
            mIsSpinKeyRegistered = true;
        }

        @Override
        public void onError(int id, PublicationReport exception) {
            Log.d(LOG_TAG, "Error sending RegisterSPINKeyRequest");
            mIsSpinKeyRegistered = false;
            mSpinKey = null;
        }
    };

    /** Secret key to encrypt the Spin */
    private SecretKey mSpinKey = null;
    /** Flag to check if the SPIN key has been communicated to the backend */
    private boolean mIsSpinKeyRegistered = false;

    /**
     * Requests the SPIN of the user named in the update-spin job
     * @param message UpdateSPIN from Http request
     */
    private void sendGetSpinFromJobRequest(SpinV3UpdateSPINJobV1M0B0.UpdateSPIN message) {
        Log.d(LOG_TAG, "At sendGetSpinFromJobRequest ...");

        // The job names the user by MbbId; jobs without one, or for users not in the map, are
        // dropped without a request.
        String mbbId = message.getMbbUserId();
        if (null == mbbId) {
            Log.d(LOG_TAG, "At sendGetSpinFromJobRequest. mbbId is null");
            return;
        }

        UserDataBackend userData = mUserMap.get(mbbId);
        if (null == userData) {
            Log.d(LOG_TAG, "At sendGetSpinFromJobRequest. mbbId not found. userData is null");
            return;
        }

        Log.d(LOG_TAG, "At onmessage updateSPINJob - userData: " + userData);

        Bundle metaData = new Bundle();
        // Tells the cloud layer to deliver the reply as RETRIEVE_SPIN_FROM_JOB_RESP, which
        // mMessageListener routes to handleGetSpinFromJob.
        metaData.putString("#Meta#ResponsePubSubId", SystemPubSubId.User.Cloud.RETRIEVE_SPIN_FROM_JOB_RESP.toString());
        // Fills the mbb_id and user placeholders with the MbbId before the user id entry below is
        // added.
        UserBackendList.setMbbPlaceholder(metaData, mbbId);

        GetSecurityPinRequest getSecurityPinRequest = new GetSecurityPinRequest();

        metaData.putString("#Meta#UserMbbId", mbbId);

        MessageObservable observable = new MessageObservable(mGetSpinFromJobReqObserver);
        // Records which user this publication is for; handleGetSpinFromJob later removes the entry
        // using the #Meta#PublicationId of the response metadata, so that value must equal this
        // observable id.
        mOutstandingGetSpinRequests.put(observable.getId(), mbbId);

        mMessenger.publish(Channel.CLOUD_CHANNEL, SystemPubSubId.User.Cloud.RETRIEVE_SPIN_REQ, getSecurityPinRequest, metaData, observable);
    }

    private final MessageObserver mGetSpinFromJobReqObserver = new MessageObserver() {
        @Override
        public void onSuccess(int id, PublicationReport publicationReport) {
            // A successful publication only acts when it carries an error code; for any other
            // success the pending entry stays for handleGetSpinFromJob to consume.
            if ((null != publicationReport) && publicationReport.hasErrorCode()) {
                // CBD returns code 204 if there is currently no SPIN set for the mbbUser. In this case we have to set the SPIN to null.
                if (publicationReport.getErrorCode() == 204) {
                    // Code 204 means no SPIN is set for the user, so the pending entry is consumed
                    // here and the user's SPIN is cleared.
                    String mbbId = mOutstandingGetSpinRequests.remove(id);
                    Log.d(LOG_TAG, "No SPIN defined for user. NO_CONTENT_204 received - mbbId: " + mbbId);
                    UserDataBackend userdataBackend = getUserWithMbbId(mbbId);
                    if (null != userdataBackend) {
                        userdataBackend.setSpin(null);
                    }
                }
            }
        }

        @Override
        public void onError(int id, PublicationReport publicationReport) {
            // On failure the pending entry is removed so the publication id no longer maps to a
            // user.
            String mbbId = mOutstandingGetSpinRequests.remove(id);
            Log.d(LOG_TAG, "Error sending GetSpinFromJobRequest - mbbId: " + mbbId);
        }
    };

    private void handleGetSpinFromJob(int publicationId, Object message) {

        // remove rather than get, so each response is matched to its user once; a second response
        // with the same id finds no MbbId and only logs.
        String mbbId = mOutstandingGetSpinRequests.remove(publicationId);
        Log.d(LOG_TAG, "At handleGetSpinFromJob. mbbId: " + mbbId);

        if (null != mbbId) {
            UserDataBackend userDataBackend = mUserManagement.getUserBackendList().getUserWithMbbId(mbbId);

            if (null != userDataBackend) {
                SecurityPinResponse securityPinResponse = (SecurityPinResponse) message;
                if (null != securityPinResponse) {
                    SecurityPinType securityPinType = securityPinResponse.getSecurityPin();
                    if (null != securityPinType) {
                        // The SPIN is decrypted with the local AES key and the IV from the
                        // response only when the key exists and the backend confirmed it;
                        // otherwise a new key registration is started and this response is
                        // dropped, since its pending entry is already gone.
                        if (isSpinKeyReady()) {
                            String spin = new SpinCoding().decryptAES_128(getSpinKey(), securityPinType.getSpin(), securityPinType.getInitializationVector());
                            // The lock end time is reset only when setSpin reports true.
                            if (userDataBackend.setSpin(spin)) {
                                userDataBackend.resetSpinLockedEndTime();
                            }
                        } else {
                            Log.d(LOG_TAG, "At sendGetSpinRequest. SPIN Key not available - spinKey: " + getSpinKey() + " - isKeyRegistered: " + isSpinKeyRegistered());
                            sendRegisterSpinKeyRequest();
                        }
                    } else {
                        Log.d(LOG_TAG, "At handleGetSpinFromJob. securityPinType is null. MbbId " + mbbId);
                    }
                } else {
                    Log.d(LOG_TAG, "handleGetSpinFromJob -> securityPinResponse is null");
                }
            } else {
                Log.d(LOG_TAG, "At handleGetSpinFromJob. UserDataBackend is null. MbbId " + mbbId);
            }
        } else {
            Log.d(LOG_TAG, "At handleGetSpinFromJob. mbbId is null");
        }
    }

    /**
     * Returns whether the SPIN key was registered by the backend
     * @return is SPIN key registered
     * @see UserBackendList#sendRegisterSpinKeyRequest
     */
    private boolean isSpinKeyRegistered() {
        return mIsSpinKeyRegistered;
    }

    /**
     * Checks if the SPIN key has been communicated to the backend
     * @return whether the SPIN key was registered
     */
    public boolean isSpinKeyReady() {
        // Both conditions are needed: a generated key that the backend has not confirmed cannot
        // decrypt SPINs the backend sends.
        return ((null != getSpinKey()) && isSpinKeyRegistered());
    }

    /**
     * Generates the SPIN key.
     * @return whether the SPIN key was generated
     * @see UserBackendList#sendRegisterSpinKeyRequest
     */
    private boolean generateSpinKey() {
        try {
            Log.d(LOG_TAG, "At generateSpinKey ...");

            // Uses the BouncyCastle provider for a 128-bit AES key; any exception clears mSpinKey
            // and returns false, which makes sendRegisterSpinKeyRequest stop before publishing.
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", new BouncyCastleProvider());

            keyGenerator.init(128);
            mSpinKey = keyGenerator.generateKey();

            Log.d(LOG_TAG, "At generateSpinKey -> key generated");
        } catch (Exception e) {
            mSpinKey = null;
            Log.e(LOG_TAG, "Error generation SPIN key -> " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * gets and returns SpinKey
     * @return SPIN Key
     */
    SecretKey getSpinKey() {
        return mSpinKey;
    }

    /**
     * Validate the spin of the user.
     * @param carId      carId
     * @param mbbId      user
     * @param spinValue  entered Spin Value
     */
    void validateSpin(int carId, String mbbId, String spinValue) {
        // Default result 1 is published for unknown users and for known users that are neither
        // online nor OFFLINE_USER.
        short result = 1;
        UserDataBackend userData = mUserMap.get(mbbId);

        if (null != mbbId && null != userData) {
            // Online users are checked by UserDataBackend.validateSpin, and this method returns
            // without publishing a response of its own.
            if (userData.isOnlineUser()) {
                userData.validateSpin(spinValue);
                return;
            } else if (userData.getUserRole() == UserRoleEnum.OFFLINE_USER) {
                // Offline users have no SPIN to check here, so they get result 62 instead of 1;
                // for example an id created by createMbbIdForOfflineUser with role OFFLINE_USER
                // yields 62.
                result = 62;
            }
        }

        // The remaining two fields of the response are always zero on this path.
        UserValidateSPINResp resp = new UserValidateSPINResp(carId, result, (short)0, (long)0);

        mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.User.VALIDATE_SPIN_RESP, resp);
    }

    /**
     * send VehicleUserList Request
     */
    public void sendVehicleUserListRequest() {
        Log.d(LOG_TAG, "Sending VehicleUserList ...");

        // A new observer and observable replace the previous ones on every call; the list itself
        // arrives separately as USER_LIST_GET_RESP and is handled by handleUserListResponse.
        mVehicleUserListRequestObserver = new VehicleUserListRequestObserver();

        mVehicleUserListRequestObservable = new MessageObservable(mVehicleUserListRequestObserver);

        Bundle metaData = new Bundle();
        // Passed to the cloud layer as the URL query, restricting the request to isInVehicle=true.
        metaData.putString("#Meta#RequestUrlQuery", "isInVehicle=true");

        GetVehicleUserListRequest userlistrequest = new GetVehicleUserListRequest();

        mMessenger.publish(Channel.CLOUD_CHANNEL, SystemPubSubId.User.Cloud.USER_LIST_GET_REQ, userlistrequest, metaData, mVehicleUserListRequestObservable);
    }

    private MessageObservable mVehicleUserListRequestObservable;
    private VehicleUserListRequestObserver mVehicleUserListRequestObserver;

    /**
     * Observer for VehicleUserListRequest
     */
    protected class VehicleUserListRequestObserver extends MessageObserver {

        @Override
        public void onSuccess(int id, PublicationReport report) {
            Log.d(LOG_TAG, "At onSuccess VehicleUserListRequestObserver ...");
        }

        @Override
        public void onError(int id, PublicationReport exception) {
            // XXX Handle different error-scenarios!
            int httpStatusCode = 0;
            // httpStatusCode stays 0 when the report carries no error code, so a logged 0 means no
            // HTTP status was available.
            if (exception.hasErrorCode()) {
                httpStatusCode = exception.getErrorCode();
            }
            Log.d(LOG_TAG, "Error sending VehicleUserListRequest: " + httpStatusCode + "- Exception: " + exception.getDescription());
        }
    }

    /**
     * Handles the change and delete operations of an update-vehicle-user-list response
     * @param response UserListResponse from Http request
     */
    void handleUpdateVehicleUserListResponse(TTIAACTUpdateVehicleUserListResponseV1 response) {
        Log.d(LOG_TAG, "At handleUpdateVehicleUserListResponse ...");

        // Change operations are handled before delete operations; neither touches mUserMap
        // directly, both go through mUserManagement.publishUserOperation.
        List<VehicleUserChangeOperation> changeOpList = response.getChangeOperationListsList();
        if (null != changeOpList) {
            for (VehicleUserChangeOperation changeOp : changeOpList) {
                handleVehicleUserChangeOperation(changeOp);
            }
        }

        // A null list is skipped, so a response with only changes or only deletes is handled.
        List<VehicleUserDeleteOperation> deleteOpList = response.getDeleteOperationListsList();
        if (null != deleteOpList) {
            for (VehicleUserDeleteOperation deleteOp : deleteOpList) {
                handleVehicleUserDeleteOperation(deleteOp);
            }
        }
    }

    void handleVehicleUserChangeOperation(VehicleUserChangeOperation changeOp) {
        if (null != changeOp) {
            UserProfile userProfile = changeOp.getUserProfile();
            Log.d(LOG_TAG, "changeOperation - profile: " + userProfile);

            // Only profiles whose sub passes isValidSsoId are forwarded as UPDATE; a null profile
            // or a sub longer than 36 characters is logged and dropped.
            if (null != userProfile && isValidSsoId(userProfile.getSub())) {
                mUserManagement.publishUserOperation(UserListManagerService.UserOperationEnum.UPDATE, UserDataTypeConverter.convertsUserProfileToUserElement(userProfile));
            } else {
                Log.d(LOG_TAG, "Unexpected userProfile/ssoID!");
            }
        }
    }

    void handleVehicleUserDeleteOperation(VehicleUserDeleteOperation deleteOp) {
        if (null != deleteOp) {
            String ssoId = deleteOp.getUserId();
            Log.d(LOG_TAG, "deleteOperation - ssoId: " + ssoId);
            // A delete operation carries only the user id, so the published element has nothing
            // but its identityProviderId set.
            if (isValidSsoId(ssoId)) {
                // No user profile available just identityProviderId.
                UserElement userElement = new UserElement();
                userElement.setIdentityProviderId(deleteOp.getUserId());
                mUserManagement.publishUserOperation(UserListManagerService.UserOperationEnum.DELETE, userElement);
            } else {
                Log.d(LOG_TAG, "Unexpected ssoId!");
            }
        }
    }

    /**
     * Handle New or Updated User List Sent by Backend
     * Called from the cloud message listener
     * @param resp      Response Object from HTTP request
     */
    void handleUserListResponse(GetVehicleUserListResponse resp) {
        Log.d(LOG_TAG, "At handleUserListResponse ...");

        if (null != resp) {
            UserListType userList = resp.getUserList();
            // A response without a user list changes nothing and skips the primary-user
            // notification.
            if (null != userList) {

                // Flag that a user list is being processed
                setIsUserListProcessing(true);

                List<UserType> newUserList = userList.getUser();

                // Each user is merged by handleUserResponse while the processing flag is set, and
                // onPrimaryUserChanged is called once after the whole list rather than per user.
                for (UserType mbbUser : newUserList) {
                    handleUserResponse(mbbUser);
                }

                setIsUserListProcessing(false);

                mUserManagement.onPrimaryUserChanged();
            }
        }
    }

    /**
     * This method checks if the received user is already part of the user list.
     * If so, it will be updated. If not, it will be added.
     * @param mbbUserData User from Http request to be checked if it is already part of user list
     */
    private void handleUserResponse(UserType mbbUserData) {
        // Users without an MbbUserId cannot be keyed into the map and are skipped.
        if ((null == mbbUserData) || !mbbUserData.hasMbbUserId()){
            Log.e(LOG_TAG, "handleUserResponse -> User can not be handled. It is null or does not have a MbbUserId: " + mbbUserData);
            return;
        }

        // Unknown users are created with isUserLogin false and isAddToVehicle true, so creation
        // also needs pushToVehicle; the new user is flagged token-expired and a badge profile is
        // requested to fill its names.
        if (!hasUserWithMbbId(mbbUserData.getMbbUserId())) {
            // create new user and add it to the vehicle
            UserDataBackend userDataBackend = createUserFromBackendUserType(mbbUserData, false, true);
            // Update from profile
            if (null != userDataBackend) {
                // Flag to force token refresh
                userDataBackend.setTokenExpired(true);
                // send a BadgeProfileRequest
                boolean isBadgeProfile = true;
                sendUserProfileRequest(userDataBackend.getMBBId(), isBadgeProfile);
            }
        } else {
            // Known users are updated with change notification and are re-added to the vehicle
            // list if missing.
            updateUserFromBackendUserType(mbbUserData, true, true);
        }
    }

    /**
     * Updates the local user data from the potentially new backend user type.
     *
     * @param userType the UserType from the CBD.
     * @param isUserDataChangedNotify flag for notify listeners
     * @param isAddToVehicleIfMissing if not isInVehicle and setIsInVehicle notify the backend that
     *                                that user is part of the vehicle now
     *
     * @return the changed user if any, or null otherwise
     */
    UserDataBackend updateUserFromBackendUserType(UserType userType, boolean isUserDataChangedNotify, boolean isAddToVehicleIfMissing) {
        Log.d(LOG_TAG, "updateUserFromBackendUserType ...");
        UserDataBackend userDataBackend = null;
        if (null != userType) {
            String mbbUserId = userType.getMbbUserId();
            // A user deleted in the backend is removed locally and null is returned: the primary
            // user goes through deletePrimaryUserData, any other user through deleteUser by car
            // id.
            if (userType.hasDeletedInBackend() && userType.getDeletedInBackend()) {
                // User deleted in backend
                int userCarId = mUserManagement.getCarUserId(mbbUserId);
                // Compared by MbbId against the single PRIMARY user found by getPrimaryUser;
                // suspended primaries are not matched here.
                UserDataBackend primaryUser = getPrimaryUser();
                if (null != primaryUser && null != primaryUser.getMBBId() && primaryUser.getMBBId().equals(mbbUserId))  {
                    // Called with null, so no response object is passed along.
                    mUserManagement.deletePrimaryUserData(null);
                } else if (mUserManagement.deleteUser(userCarId, false) && userCarId == mUserManagement.getActiveCarUserId()) {
                    // deleted user was the active user: switch to the vehicle user
                    mUserManagement.getUserVehicleList().setActiveCarUserId(1);
                }
            } else {
                userDataBackend = getUserWithMbbId(mbbUserId);

                if (null != userDataBackend) {
                    // A known user that is missing from the vehicle list is added back (with -1 as
                    // the second argument) only when the caller allows it.
                    if (!mUserManagement.isInVehicle(mbbUserId) && isAddToVehicleIfMissing) {
                        Log.d(LOG_TAG, "updateUserFromBackendUserType - adding to VehicleUserList ...");
                        mUserManagement.getUserVehicleList().addUser(userDataBackend.getMBBId(), -1);
                    }
                    // When the backend flag is absent or false, the backend is told the user is in
                    // the vehicle.
                    if (!userType.hasIsInVehicle() || !userType.getIsInVehicle()) {
                        sendSetIsInVehicle(mbbUserId);
                    }

                    // Each field is only overwritten when present or convertible, so missing
                    // fields keep the local values; the status is left alone when the converter
                    // returns null.
                    if (userType.hasPuNominationDate()) {
                        userDataBackend.setPrimaryUserNominationDate(userType.getPuNominationDate());
                    }
                    // update user status
                    UserStatusEnum userStatus = UserStatusEnum.fromBackendUserStatusType(userType.getStatus());
                    if (null != userStatus) {
                        userDataBackend.setUserStatus(userStatus);
                    }

                    //update role
                    UserRoleEnum userRole = UserRoleEnum.fromBackendRoleType(userType.getRole());
                    // A PRIMARY role with status DISABLED_HMI is stored as
                    // PRIMARY_USER_PRELIMINARY_SUSPENDED; for example role PRIMARY with status
                    // DISABLED_HMI becomes suspended, while PRIMARY with any other status stays
                    // PRIMARY.
                    if (userRole == UserRoleEnum.PRIMARY && UserStatusEnum.DISABLED_HMI == userStatus) {
                        userDataBackend.setUserRole(UserRoleEnum.PRIMARY_USER_PRELIMINARY_SUSPENDED);
                    } else {
                        userDataBackend.setUserRole(userRole);
                    }

                    if (userType.hasSecurityLevel()) {
                        userDataBackend.setSecurityLevel(SecurityLevelEnum.fromSecurityLevelBackendType(userType.getSecurityLevel()));
                    }

                    if (userType.hasSpinStatus()) {
                        userDataBackend.setSpinStatus(SpinStatusEnum.fromBackendSpinStatusType(userType.getSpinStatus()));
                    }

                    // Stored before listeners are notified, and for every successful update
                    // whether or not a field changed.
                    persist(mbbUserId);

                    if (isUserDataChangedNotify) {
                        mUserManagement.onUserDataChanged(mbbUserId);
                    }
                } else {
                    Log.e(LOG_TAG, "User with MbbUserId=" + mbbUserId + " can not be updated, because it does not exist.");
                }
            }
        } else {
            Log.e(LOG_TAG, "mbbUserData is null");
        }

        // Returns the updated user, or null when the user was deleted, unknown or the input was
        // null.
        return userDataBackend;
    }


    /**
     * Creates a new user from the populate backend user type.
     *
     * @param newMbbUserData the UserType information from the CBD.
     * @param isUserLogin true for user logged on over device, false otherwise
     * @param isAddToVehicle  add the user to the vehicle if he isn't part of the vehicle
     *
     * @return the created user or null if it could not be created
     */
    UserDataBackend createUserFromBackendUserType(UserType newMbbUserData, boolean isUserLogin, boolean isAddToVehicle) {
        Log.d(LOG_TAG, "createUserFromBackendUserType ...");

        UserDataBackend newUser = null;
        // Check UserType
        if (newMbbUserData == null) {
            Log.e(LOG_TAG, "Online User could not be created because UserType is NULL");
            return newUser;
        }
        // Check deletedInBackend
        if (newMbbUserData.hasDeletedInBackend() && newMbbUserData.getDeletedInBackend()) {
            // Backend-deleted users are never created locally.
            Log.w(LOG_TAG, "Online User could not be created because deletedInBackend: " + newMbbUserData);
            return null;
        }
        // Check isInVehicle -> not add if not PushToVehicle
        if (newMbbUserData.hasIsInVehicle() && newMbbUserData.getIsInVehicle() && (!newMbbUserData.hasPushToVehicle() || !newMbbUserData.getPushToVehicle())) {
            // A user already marked in the vehicle without pushToVehicle is rejected, and the
            // backend flag is cleared; for example isInVehicle true with pushToVehicle absent
            // leads here.
            Log.w(LOG_TAG, "Online User could not be created because isInVehicle: " + newMbbUserData);
            // and set is in vehicle to false again
            sendDeleteIsInVehicle(newMbbUserData.getMbbUserId());
            return null;
        }
        // Check SsoId, MbbId and Role and PushToVehicle -> true if user logon
        if ((!newMbbUserData.hasSsoId() || !newMbbUserData.hasMbbUserId() || !newMbbUserData.hasRole()
                || (!isUserLogin && (!newMbbUserData.hasPushToVehicle() || !newMbbUserData.getPushToVehicle())))) {
            // SSO id, MbbId and role are required; pushToVehicle must also be true unless the user
            // logged on at the device. For example isUserLogin false, isInVehicle false and
            // pushToVehicle true passes.
            Log.e(LOG_TAG, "Online User could not be created: " + newMbbUserData);
            return newUser;
        }

        // Status may be null; it is still set on the new user and only used for the suspended-role
        // check.
        UserStatusEnum userStatus = UserStatusEnum.fromBackendUserStatusType(newMbbUserData.getStatus()); // may be null

        UserRoleEnum userRole = UserRoleEnum.fromBackendRoleType(newMbbUserData.getRole());
        // Same mapping as in updateUserFromBackendUserType: PRIMARY plus DISABLED_HMI becomes
        // PRIMARY_USER_PRELIMINARY_SUSPENDED.
        if (userRole == UserRoleEnum.PRIMARY && UserStatusEnum.DISABLED_HMI == userStatus) {
            userRole = UserRoleEnum.PRIMARY_USER_PRELIMINARY_SUSPENDED;
        }
        newUser = new UserDataBackend(mUserManagement, newMbbUserData.getSsoId(), newMbbUserData.getMbbUserId(), userRole);

        newUser.setUserStatus(userStatus);
        // receive nominationDate from backend
        newUser.setPrimaryUserNominationDate(newMbbUserData.getPuNominationDate());
        newUser.setSecurityLevel(SecurityLevelEnum.fromSecurityLevelBackendType(newMbbUserData.getSecurityLevel()));
        newUser.setSpinStatus(SpinStatusEnum.fromBackendSpinStatusType(newMbbUserData.getSpinStatus()));
        Log.d(LOG_TAG, newUser.toString());

        if (isAddToVehicle) {
            // Adding through mUserManagement.addUserToVehicle; a return of -1 is treated as
            // failure, and the backend is told the user is in the vehicle only after a success and
            // only when its flag is not already true.
            if (mUserManagement.addUserToVehicle(newUser, -1) != -1) {
                // and set is in vehicle
                Log.d(LOG_TAG, "createUserFromBackendUserType -> user added to vehicle-list and backend-list.");
                if (!newMbbUserData.hasIsInVehicle() || !newMbbUserData.getIsInVehicle()) {
                    sendSetIsInVehicle(newMbbUserData.getMbbUserId());
                }
            } else {
                Log.e(LOG_TAG, "createUserFromBackendUserType -> User could not be added  to vehicle-list / backend-list." + newUser);
            }
        } else {
            // Without vehicle placement the user goes only into this list; the created object is
            // returned even if addUser rejects it, so callers cannot read a non-null result as
            // stored.
            if (!addUser(newUser)) {
                Log.e(LOG_TAG, "createUserFromBackendUserType -> User could not be added  to vehicle-list." + newUser);
            }
        }

        return newUser;
    }

    //////
    // Reset primary user role
    //////
    void sendResetPrimaryUserRole(UserListManagerService.UserVehicleRespObject respObj) {
        // The observer holds the response object, so the outcome of the reset request can be
        // reported to the requester when the publication completes.
        ResetPrimaryRoleRequestObserver mResetPrimaryRoleRequestObserver = new ResetPrimaryRoleRequestObserver(respObj);
        mMessenger.publish(Channel.CLOUD_CHANNEL,
                SystemPubSubId.RolesAndRights.RUR_FACTORY_RESET_REQUEST,
                new FactoryResetRequest(), new MessageObservable(mResetPrimaryRoleRequestObserver));
    }

    /**
     * Chooses the follow-up by the active operation: factory reset deletes all user data, user
     * reset deletes the primary user's data, and anything else, like any publication error,
     * answers with UInt16 value 1.
     */
    private class ResetPrimaryRoleRequestObserver extends MessageObserver {

        private final UserListManagerService.UserVehicleRespObject mRespObj;

        ResetPrimaryRoleRequestObserver(UserListManagerService.UserVehicleRespObject respObj) {
            mRespObj = respObj;
        }

        @Override
        public void onSuccess(int id, PublicationReport report) {
            Log.d(LOG_TAG, "ResetPrimaryRoleRequestObserver - onSuccess sending ResetPrimaryRoleRequest ");
            if (mRespObj.getActiveOperation().equals(UserListManagerService.ActiveOperation.FACTORY_RESET)) {
                mUserManagement.deleteAllUserData(mRespObj);
            } else if (mRespObj.getActiveOperation().equals(UserListManagerService.ActiveOperation.USER_RESET)) {
                mUserManagement.deletePrimaryUserData(mRespObj);
            } else {
                Log.d(LOG_TAG, "ResetPrimaryRoleRequestObserver - onSuccess - unexpected active operation: " + mRespObj.getActiveOperation());
                mRespObj.publishResponse(new UInt16(1));
            }
        }

        @Override
        public void onError(int id, PublicationReport report) {
            Log.d(LOG_TAG, "ResetPrimaryRoleRequestObserver - onError sending ResetPrimaryRoleRequest " + report.getDescription());
            mRespObj.publishResponse(new UInt16(1));
        }
    }

    //////
    // Set IsInVehicle
    //////
    public void sendSetIsInVehicle(String mbbId){
        Log.d(LOG_TAG, "at sendSetIsInVehicle - mbbId: " + mbbId);

        // Null, empty and offline ids are ignored, and only the MBB backend type sends the
        // request.
        if ((null == mbbId || mbbId.isEmpty() || mbbId.startsWith(OFFLINE_PREFIX))) {
            Log.d(LOG_TAG, "at sendSetIsInVehicle - unexpected user - mbbId: " + mbbId);
            return;
        }

        if (mUserManagement.getBackendType().equals(SystemConfigData.BackendType.MBB)) {
            Bundle metaData = new Bundle();
            // The MbbId is written to the mbb_id and user placeholders and to #Meta#UserMbbId; the
            // request body itself is empty.
            setMbbPlaceholder(metaData, mbbId);
            metaData.putString("#Meta#UserMbbId", mbbId);

            SetIsInVehicleRequest setIsInVehicleRequest = new SetIsInVehicleRequest();

            mMessenger.publish(Channel.CLOUD_CHANNEL, SystemPubSubId.User.Cloud.USER_SET_IS_IN_VEHICLE_REQ, setIsInVehicleRequest, metaData, new MessageObservable(mBackendSetIsInVehicleObserver));
        }
    }

    /**
     * Only errors are logged; a failed update is not retried here.
     */
    private final MessageObserver mBackendSetIsInVehicleObserver = new MessageObserver() {
        @Override
        public void onError(int id, PublicationReport exception) {
            Log.d(LOG_TAG, "Error sending SetIsInVehicleRequest");
        }
    };

    //////
    // DeleteIsInVehicle
    //////
    public void sendDeleteIsInVehicle(String mbbId){
        Log.d(LOG_TAG, "at sendDeleteIsInVehicle - mbbId: " + mbbId);

        // Same filtering as sendSetIsInVehicle: no request for null, empty or offline ids or for a
        // backend type other than MBB.
        if ((null == mbbId || mbbId.isEmpty() || mbbId.startsWith(OFFLINE_PREFIX))) {
            Log.d(LOG_TAG, "at sendDeleteIsInVehicle - unexpected user - mbbId: " + mbbId);
            return;
        }
        if (mUserManagement.getBackendType().equals(SystemConfigData.BackendType.MBB)) {
            Bundle metaData = new Bundle();
            setMbbPlaceholder(metaData, mbbId);
            metaData.putString("#Meta#UserMbbId", mbbId);

            DeleteIsInVehicleRequest deleteIsInVehicleRequest = new DeleteIsInVehicleRequest();

            mMessenger.publish(Channel.CLOUD_CHANNEL, SystemPubSubId.User.Cloud.USER_DELETE_IS_IN_VEHICLE_REQ, deleteIsInVehicleRequest, metaData, new MessageObservable(mBackendDeleteIsInVehicleObserver));
        }
    }

    /**
     * Only errors are logged; there is no retry.
     */
    private final MessageObserver mBackendDeleteIsInVehicleObserver = new MessageObserver() {
        @Override
        public void onError(int id, PublicationReport exception) {
            Log.d(LOG_TAG, "Error sending DeleteIsInVehicleRequest");
        }
    };

    //////
    // BadgeProfile and FullProfile
    //////
    void sendUserProfileRequest(String mbbId, boolean isBadgeProfile) {
        Log.d(LOG_TAG, "at sendBadgeProfileRequest - mbbId: " + mbbId + " isBadgeProfile: " + isBadgeProfile);

        // Unknown or offline users get no profile request; the backend is told they are not in the
        // vehicle instead, and that call itself ignores offline ids. A null id is caught by the
        // lookup before startsWith is reached.
        if (null == getUserWithMbbId(mbbId) || mbbId.startsWith(OFFLINE_PREFIX)) {
            Log.d(LOG_TAG, "at sendBadgeProfileRequest - unexpected user - mbbId: " + mbbId);
            sendDeleteIsInVehicle(mbbId);
            return;
        }

        Bundle metaData = new Bundle();
        metaData.putString("#Meta#RequestMethod", "GET");

        Map<String, String> header = new HashMap<String, String>();
        header.put("Accept", "application/json");
        metaData.putObject("#Meta#RequestHeaders", header);
        // The flag selects both the response id and the token scope: badge uses the badge scope
        // and BASIC_USER_BADGE_PROFILE_RESPONSE, full uses openid and
        // BASIC_USER_FULL_PROFILE_RESPONSE, and mMessageListener passes the same flag back into
        // handleUserProfileResponse.
        if (isBadgeProfile) {
            metaData.putString("#Meta#ResponsePubSubId", SystemPubSubId.User.Cloud.BASIC_USER_BADGE_PROFILE_RESPONSE.toString());
            metaData.putString("#Meta#RequestTokenScope", "badge");
        } else {
            metaData.putString("#Meta#ResponsePubSubId", SystemPubSubId.User.Cloud.BASIC_USER_FULL_PROFILE_RESPONSE.toString());
            metaData.putString("#Meta#RequestTokenScope", "openid");
        }

        // The MbbId travels in the metadata so handleUserProfileResponse can find the user, while
        // the SSO id is sent as the request id.
        metaData.putString("#Meta#UserMbbId", mbbId);
        metaData.putString("id", getUserWithMbbId(mbbId).getSSOID());

        MessageObservable observable = new MessageObservable(mBadgeProfileRequestObserver);

        mMessenger.publish(Channel.CLOUD_CHANNEL, SystemPubSubId.User.Cloud.BASIC_USER_LOGIN_PROFILE_REQUEST, null, metaData, observable);
    }

    /**
     * Shared by badge and full profile requests; only errors are logged.
     */
    private final MessageObserver mBadgeProfileRequestObserver = new MessageObserver() {
        @Override
        public void onError(int id, PublicationReport exception) {
            Log.d(LOG_TAG, "Error sending BadgeProfileRequest" + exception.getDescription());
        }
    };

    /**
     * Handles the received response to a BadgeProfileRequest.
     * @param message  HashMap with key/value pairs from user
     * @param metaData meta user profile information
     * @param isBadgeProfile flag to select between full or badge profile
     */
    private void handleUserProfileResponse(Object message, Bundle metaData, boolean isBadgeProfile) {
        // The payload is expected to be a string map; the user is found through the
        // #Meta#UserMbbId that sendUserProfileRequest placed in the metadata.
        Map<String, String> userProfileMap = (Map<String, String>) message;
        Log.d(LOG_TAG, "handleUserProfileResponse --> userProfileMap -> [" + userProfileMap + "]");
        if ((null == userProfileMap) || (null == metaData)) {
            Log.d(LOG_TAG, "handleUserProfileResponse -> userProfileMap or metaData is NULL !");
            return;
        }

        String mbbId = metaData.getString("#Meta#UserMbbId");
        if (null == mbbId || mbbId.isEmpty()) {
            Log.d(LOG_TAG, "handleUserProfileResponse -> mbbId is set to null or is empty");
            return;
        }

        UserDataBackend userDataBackend = getUserWithMbbId(mbbId);

        if (null == userDataBackend) {
            Log.d(LOG_TAG, "handleUserProfileResponse -> userDatabackend is null - mbbId: " + mbbId);
            return;
        }

        // Listeners are notified only when the profile changed something, but the user is
        // persisted in either case.
        if (userDataBackend.updateFromUserProfile(userProfileMap, isBadgeProfile)) {
            mUserManagement.onUserDataChanged(mbbId);
        }
        persist(userDataBackend.getMBBId());
    }

    //////
    // Broadcasts
    //////

    /**
     * Returns all relevant primary user information based on the current values of the primary user.
     * If no primary user is saved, the user info object will be empty.
     *
     * @return UserPrimaryUserInfo getObject containing the values of primary user
     */
    UserPrimaryUserInfo getPrimaryUserInfo() {
        UserPrimaryUserInfo userPrimaryUserInfo = new UserPrimaryUserInfo();
        // Pattern gives four-digit year, month, day, hour and minute followed by the zone offset,
        // such as +0100.
        SimpleDateFormat dateFormater = new SimpleDateFormat("yyyyMMddHHmmZ");

        // only the first primary user in the list is considered
        Iterator<Map.Entry<String, UserDataBackend>> it = mUserMap.entrySet().iterator();
        // HashMap iteration order is unspecified, so if several users hold a primary role the one
        // reported is not fixed; the loop stops at the first match.
        while (it.hasNext()) {
            UserDataBackend userDataBackend = it.next().getValue();
            if ((null != userDataBackend)
                    && (userDataBackend.getUserRole() == UserRoleEnum.PRIMARY  || userDataBackend.getUserRole() == UserRoleEnum.PRIMARY_USER_PRELIMINARY_SUSPENDED)) {
                // During a primary reset only a primary who is still in the vehicle is reported;
                // otherwise the info stays empty even though the loop has already found a primary.
                if (!isPrimaryUserReset() || mUserManagement.isInVehicle(userDataBackend.getMBBId())) {
                    // Name, id and login fields are filled only for PRIMARY; a suspended primary
                    // contributes at most the suspended flag.
                    if (userDataBackend.getUserRole() == UserRoleEnum.PRIMARY) {
                        if (null != userDataBackend.getPrimaryUserNominationDate()) {
                            userPrimaryUserInfo.setDateOfEnrollment(dateFormater.format(userDataBackend.getPrimaryUserNominationDate().getTime()));
                        } else {
                            userPrimaryUserInfo.setDateOfEnrollment(null);
                        }
                        userPrimaryUserInfo.setFamilyName(userDataBackend.getLastName());
                        userPrimaryUserInfo.setFirstName(userDataBackend.getFirstName());
                        userPrimaryUserInfo.setNickName(userDataBackend.getNickname());
                        userPrimaryUserInfo.setUserName(userDataBackend.getFirstName() + " " + userDataBackend.getLastName());
                        userPrimaryUserInfo.setMbbId(userDataBackend.getMBBId());
                        // Logged in means the vehicle list's active car user id equals the car id
                        // of this primary's MbbId.
                        userPrimaryUserInfo.setLoggedIn(mUserManagement.getUserVehicleList().getActiveCarUserId() == mUserManagement.getUserVehicleList().getUserCarIdForMbbId(userDataBackend.getMBBId()));
                    }

                    // Either disabled status marks the primary as suspended, regardless of which
                    // primary role it holds.
                    if ((userDataBackend.getUserStatus() == UserStatusEnum.DISABLED_HMI)
                            || (userDataBackend.getUserStatus() == UserStatusEnum.DISABLED_SPIN)) {
                        Log.d(LOG_TAG, "At getPrimaryUserInfo -> setting login state for primary user to suspended");
                        userPrimaryUserInfo.setPrimaryUserSuspended(true);
                    }
                }
                break;
            }
        }
        return userPrimaryUserInfo;
    }

    /**
     * Returns the primary user if it is set / stored.
     * @return user or null
     */
    UserDataBackend getPrimaryUser() {

        //search the real primary user
        Iterator<Map.Entry<String, UserDataBackend>> it = mUserMap.entrySet().iterator();
        while (it.hasNext()) {
            UserDataBackend userDataBackend = it.next().getValue();
            // Only the PRIMARY role counts; a PRIMARY_USER_PRELIMINARY_SUSPENDED user is not
            // returned here.
            if ((null != userDataBackend) && userDataBackend.getUserRole() == UserRoleEnum.PRIMARY) {
                return userDataBackend;
            }
        }
        return null;
    }

    private final pubsub.MessageObserver mUserDownloadObserver = new pubsub.MessageObserver() {
        @Override
        public void onSuccess(int id, pubsub.PublicationReport report) {
            Log.d(LOG_TAG, "onSuccess sending createVehicleUserRequest");
        }

        @Override
        public void onError(int id, pubsub.PublicationReport report) {
            Log.d(LOG_TAG, "Error sending createVehicleUserRequest");
        }
    };

    /**
     * Download user configuration from cloud
     * @param ssoId user
     */
    void sendUserDownloadRequestToBackend(String ssoId) {
        // The reply arrives on USER_DOWNLOAD_USER_RESP, where mBrokerListener turns it into a
        // CREATE user operation.
        Log.d(LOG_TAG, "At sendUserDownloadRequestToBackend ...");

        TTIAACOCreateVehicleUserRequestV1.Builder builder = TTIAACOCreateVehicleUserRequestV1.newBuilder();

        TTIAACOCreateVehicleUserRequestV1 createVehicleUserRequest = builder.clear().setUserId(ssoId).build();

        pubsub.MessageObservable httpObservable = new pubsub.MessageObservable(mUserDownloadObserver);

        mMessageBroker.publish(SystemPubSubTopic.User.UserClient.USER_DOWNLOAD_USER_REQ, createVehicleUserRequest, httpObservable);
    }

    private final pubsub.MessageObserver mSynchronizeUserListObserver = new pubsub.MessageObserver() {
        @Override
        public void onSuccess(int id, pubsub.PublicationReport report) {
            Log.d(LOG_TAG, "onSuccess sending synchronizeUserListWithBackend");
        }

        @Override
        public void onError(int id, pubsub.PublicationReport report) {
            Log.d(LOG_TAG, "Error sending synchronizeUserListWithBackend");
        }
    };

    /**
     * Send synchronize-userlist request to backend
     */
    void sendSynchronizeUserListWithBackend() {
        Log.d(LOG_TAG, "At sendSynchronizeUserListWithBackend ...");
        // Set before the request is built, so it is true even if the publication later fails.
        mIsBackendInitialized = true;
        TTIAACOUpdateVehicleUserListRequestV1.Builder updateRequestBuilder = TTIAACOUpdateVehicleUserListRequestV1.newBuilder();
        UserDataBackend activeUserData = mUserManagement.getActiveUserData();
        // The active user is reported by SSO id when online; otherwise the fixed export id is
        // sent.
        if ((null != activeUserData) && activeUserData.isOnlineUser()) {
            updateRequestBuilder = updateRequestBuilder.setActiveUserId((activeUserData.getSSOID()));
        } else {
            updateRequestBuilder = updateRequestBuilder.setActiveUserId(EXPORT_SSOID_OFFLINE_USER);
        }

        TTIAACOUpdateVehicleUserListRequestV1.UserListEntry.Builder userListEntryBuilder = TTIAACOUpdateVehicleUserListRequestV1.UserListEntry.newBuilder();
        // Each online user adds an entry of SSO id and profile hash, reusing one builder cleared
        // per entry; the reply is handled by handleUpdateVehicleUserListResponse.
        Iterator<Map.Entry<String, UserDataBackend>> it = mUserMap.entrySet().iterator();
        while (it.hasNext()) {
            UserDataBackend userData = it.next().getValue();
            if ((null != userData) && userData.isOnlineUser()) {
                TTIAACOUpdateVehicleUserListRequestV1.UserListEntry userListEntry = userListEntryBuilder.clear()
                        .setUserId(userData.getSSOID()).setProfileHash(userData.calculateProfileHash())
                        .build();
                updateRequestBuilder.addVehicleUserLists(userListEntry);
            }
        }

        pubsub.MessageObservable httpObservable = new pubsub.MessageObservable(mSynchronizeUserListObserver);

        mMessageBroker.publish(SystemPubSubTopic.User.UserClient.USER_UPDATE_USERLIST_REQ, updateRequestBuilder.build(), httpObservable);
    }

    ////// MESSAGE BROKER LISTENERS
    private final pubsub.MessageListener<UpdateVehicleUsersJob> mUserListJobMessageListener = new pubsub.MessageListener<UpdateVehicleUsersJob>() {

        @Override
        public void onMessage(pubsub.PubSubTopic topic, UpdateVehicleUsersJob message, Bundle metadata) {
            // The job's content is not read; it only triggers a fresh user-list request.
            if (topic.equals(SystemPubSubTopic.User.UPDATE_VEHICLE_USER_LIST_JOB)) {
                sendVehicleUserListRequest();
            }
        }
    };

    private final pubsub.MessageListener<VehicleusersV2UpdateVehicleUserJobV1M0B1.UpdateVehicleUser> mUserJobMessageListener = new pubsub.MessageListener<VehicleusersV2UpdateVehicleUserJobV1M0B1.UpdateVehicleUser>() {

        @Override
        public void onMessage(pubsub.PubSubTopic topic, VehicleusersV2UpdateVehicleUserJobV1M0B1.UpdateVehicleUser updateVehicleUser, Bundle metadata) {

            Log.d(LOG_TAG, "At onmessage userJobMessage - topic: " + topic + " message: " + updateVehicleUser);

            if (topic.equals(SystemPubSubTopic.User.UPDATE_VEHICLE_USER_JOB) && (null != updateVehicleUser)) {
                Log.d(LOG_TAG, "At onMessage update vehicle user job - updateVehicleUser: " + updateVehicleUser);
                // Jobs for users not already in the map are ignored, so this path never creates
                // users.
                if (null != updateVehicleUser.getMbbUserId() && hasUserWithMbbId(updateVehicleUser.getMbbUserId())) {
                    updateUserFromBackendUserType(UserDataTypeConverter.convertUpdateVehicleUserToUserType(updateVehicleUser), true /* isUserDataChangedNotify */, true /* isAddToVehicleIfMissing*/);
                }
            }
        }
    };

    private final pubsub.MessageListener<VehicleusersV2UpdateIdPDataJobV1M0B0.UpdateIdPData> mIdpDataJobMessageListener = new pubsub.MessageListener<VehicleusersV2UpdateIdPDataJobV1M0B0.UpdateIdPData>() {

        @Override
        public void onMessage(pubsub.PubSubTopic topic, VehicleusersV2UpdateIdPDataJobV1M0B0.UpdateIdPData message, Bundle metadata) {

            Log.d(LOG_TAG, "At onmessage idPDataJobMessage - topic: " + topic + " - message: " + message);

            if (topic.equals(SystemPubSubTopic.User.UPDATE_IDP_DATA_JOB) && (null != message)) {
                // Send FullProfileRequest
                boolean isBadgeProfile = false;
                // An IdP data change triggers a full profile request (openid scope) for the named
                // user.
                sendUserProfileRequest(message.getMbbUserId(), isBadgeProfile);
            }
        }
    };

    private final pubsub.MessageListener<SpinV3UpdateSPINJobV1M0B0.UpdateSPIN> mUpdateSpinJobListener = new pubsub.MessageListener<SpinV3UpdateSPINJobV1M0B0.UpdateSPIN>() {

        @Override
        public void onMessage(pubsub.PubSubTopic topic, SpinV3UpdateSPINJobV1M0B0.UpdateSPIN message, Bundle metadata) {

            Log.d(LOG_TAG, "At onmessage updateSpinJobMessage - topic: " + topic + " - message: " + message);

            if (topic.equals(SystemPubSubTopic.User.UPDATE_SPIN_JOB) && (null != message)) {
                // Forwarded to sendGetSpinFromJobRequest, which drops jobs for unknown users.
                sendGetSpinFromJobRequest(message);
            }
        }
    };

    private final pubsub.MessageListener<PresenceV1ForceUserLogoutJobV1M0B1.ForceUserLogoutJob> mForcedUserLogoutJobListener = new pubsub.MessageListener<PresenceV1ForceUserLogoutJobV1M0B1.ForceUserLogoutJob>() {

        @Override
        public void onMessage(pubsub.PubSubTopic topic, PresenceV1ForceUserLogoutJobV1M0B1.ForceUserLogoutJob message, Bundle metadata) {
            if (topic.equals(SystemPubSubTopic.User.FORCE_USER_LOGOUT_JOB) && (null != message)) {
                String mbbUser = message.getMbbUserId();
                // A car user id of -1 is treated as not present, so only users known to the
                // vehicle are logged off.
                if (null != mbbUser && mUserManagement.getCarUserId(mbbUser) != -1) {
                    mUserManagement.logOffUser(mUserManagement.getCarUserId(mbbUser));
                }
            }
        }
    };

    private final pubsub.MessageListener<UpdatePrimaryUserJob> mPrimaryUserJobMessageListener = new pubsub.MessageListener<UpdatePrimaryUserJob>() {

        @Override
        public void onMessage(pubsub.PubSubTopic topic, UpdatePrimaryUserJob updatePrimaryUser, Bundle metadata) {
            Log.d(LOG_TAG, "At onmessage UpdatePrimaryUserJob - topic: " + topic + " message: " + updatePrimaryUser);

            if (topic.equals(SystemPubSubTopic.User.UPDATE_VEHICLE_PRIMARYUSER_NOTIFY)) {
                handlePrimaryUserUpdate(updatePrimaryUser);
            }
        }
    };

    /**
     * Jobs without an MbbId are ignored. Unknown users are created without vehicle placement
     * (isUserLogin false, so pushToVehicle must be set by the converted type); known users are
     * updated with notification but not re-added to the vehicle.
     */
    private void handlePrimaryUserUpdate(UpdatePrimaryUserJob updatePrimaryUser) {
        if ((null != updatePrimaryUser) && (null != updatePrimaryUser.getMbbId())) {
            UserType userType = UserDataTypeConverter.convertUpdatePrimaryUserJobToUserType(updatePrimaryUser);
            UserDataBackend userDataBackend;
            if (!hasUserWithMbbId(updatePrimaryUser.getMbbId())) {
                userDataBackend = createUserFromBackendUserType(userType, false, false);
            } else {
                userDataBackend = updateUserFromBackendUserType(userType, true, false);
            }
            if (null != userDataBackend) {
                // Names from the job are applied like a full profile (isBadgeProfile false), then
                // the user is persisted.
                Map<String, String> userProfileMap = new HashMap<>();
                userProfileMap.put("nickname", updatePrimaryUser.getNickName());
                userProfileMap.put("firstName", updatePrimaryUser.getFirstName());
                userProfileMap.put("lastName", updatePrimaryUser.getLastName());

                if (userDataBackend.updateFromUserProfile(userProfileMap, false)) {
                    mUserManagement.onUserDataChanged(userDataBackend.getMBBId());
                }
                persist(userDataBackend.getMBBId());
            }
            // Called for every job with an MbbId, even when no user could be created or updated.
            mUserManagement.onPrimaryUserChanged();
        }
    }

    private final pubsub.MessageListener<TTIAACTVehicleUserNotificationV1> mVehicleUserNotificationListener = new pubsub.MessageListener<TTIAACTVehicleUserNotificationV1>() {

        @Override
        public void onMessage(pubsub.PubSubTopic topic, TTIAACTVehicleUserNotificationV1 vehicleUserNotification, Bundle metadata) {
            Log.d(LOG_TAG, "At onmessage VehicleUserNotification - topic: " + topic + " message: " + vehicleUserNotification);

            if (topic.equals(SystemPubSubTopic.User.UserClient.USER_VEHICLE_USER_NOTIFICATION_JOB)) {
                handleVehicleUserNotification(vehicleUserNotification);
            }
        }
    };

    private void handleVehicleUserNotification(TTIAACTVehicleUserNotificationV1 vehicleUserNotification) {
        if (null != vehicleUserNotification){
            // A notification may carry both operations; the change is handled before the delete.
            if (vehicleUserNotification.hasChangeOperation()) {
                handleVehicleUserChangeOperation(vehicleUserNotification.getChangeOperation());
            }

            if(vehicleUserNotification.hasDeleteOperation()) {
                handleVehicleUserDeleteOperation(vehicleUserNotification.getDeleteOperation());
            }
        } else {
            Log.d(LOG_TAG, "At handleVehicleUserNotification - vehicleUserNotification is NULL!");
        }
    }

    private final pubsub.MessageListener<Object> mBrokerListener = new pubsub.MessageListener<Object>() {

        @Override
        public void onMessage(pubsub.PubSubTopic topic, Object message, Bundle metadata) {
            Log.d(LOG_TAG, "At onMessage arrived to vehicle - topic: " + topic);

            // Dispatch by topic, then by message type; a wrong type is only logged and never cast.
            if (SystemPubSubTopic.User.UserClient.USER_DOWNLOAD_USER_RESP.equals(topic)) {
                if(message instanceof TTIAACTCreateVehicleUserResponseV1) {
                    TTIAACTCreateVehicleUserResponseV1 createVehicleUserResp = (TTIAACTCreateVehicleUserResponseV1) message;
                    mUserManagement.publishUserOperation(UserListManagerService.UserOperationEnum.CREATE, UserDataTypeConverter.convertsUserProfileToUserElement(createVehicleUserResp.getUserProfile()));
                } else {
                    Log.d(LOG_TAG, "At onMessage - topic: " + topic + " - unexpected message: " + message);
                }
            } else if (SystemPubSubTopic.User.UserClient.USER_UPDATE_USERLIST_RESP.equals(topic)) {
                if (message instanceof TTIAACTUpdateVehicleUserListResponseV1) {
                    handleUpdateVehicleUserListResponse((TTIAACTUpdateVehicleUserListResponseV1) message);
                } else {
                    Log.d(LOG_TAG, "At onMessage - topic: " + topic + " - unexpected message: " + message);
                }
            }
        }
    };

    // Secure File Storage SPIN settings handling
    private HashMap<String, String> loadSpinMap() {
        // Returns whatever secure storage holds under the key; initSpinMap treats a null result as
        // no stored map.
        return mSecureFileStorage.loadData(SFS_SPINMAP_KEY, HashMap.class);
    }

    private void initSpinSaveTask() {
        // One thread per initialize call, named for logging.
        new Thread(mSpinSaveTask, "SxxxSaveTask").start();
    }

    /**
     * Single-slot producer/consumer on the task's own monitor: saveSpinMap overwrites the pending
     * map and notifies, run takes it and writes. If three persists happen before the thread wakes,
     * only the third copy is written.
     */
    class SpinSaveTask implements Runnable {

        HashMap<String, String> mSpinMapToSave = null;
        HashMap<String, String> mSpinMapToSaveCopy = null;

        void saveSpinMap(HashMap<String, String> spinMap) {
            synchronized (mSpinSaveTask) {
                // A copy is queued, so later changes to mSpinMap on the caller's thread do not
                // affect the map being saved.
                mSpinMapToSave = new HashMap<String, String>(spinMap);
                mSpinSaveTask.notify();
            }
        }

        @Override
        public void run() {
            while (!mIsSpinSaveTaskStop) {
                synchronized (mSpinSaveTask) {
                    // Waits only when nothing is pending; a spurious or interrupted wake finds
                    // null and skips the write.
                    if (null == mSpinMapToSave) {
                        try {
                            mSpinSaveTask.wait();
                        } catch (InterruptedException e) {
                            Log.w(LOG_TAG, "InterruptedException saving SxxxMap - e: " + e.getMessage());
                        }
                    }
                    // The pending map is taken under the lock and written outside it, so callers
                    // of saveSpinMap do not block on storage I/O.
                    mSpinMapToSaveCopy = mSpinMapToSave;
                    mSpinMapToSave = null;
                }
                // A failed save is only logged; the map is not requeued and is written again only
                // with the next persist.
                if ((null != mSpinMapToSaveCopy) && (!mSecureFileStorage.saveData(mSpinMapToSaveCopy, SFS_SPINMAP_KEY))) {
                    Log.w(LOG_TAG, "At persist - error by saveSxxxMap");
                }
            }
        }
    }

    /**
     * Both placeholder keys carry the same MbbId; callers add #Meta#UserMbbId separately.
     */
    static void setMbbPlaceholder(Bundle metaData, String mbbId){
        metaData.putString("mbb_id", mbbId);
        metaData.putString("user", mbbId);
    }

    /**
     * Persists the given user and the spin map
     */
    void persist(String mbbId) {
        // Does nothing before initialize has set the prefs. A present user is serialized and its
        // SPIN mirrored into mSpinMap (or removed when null); an absent user is removed from both.
        // If serialize returns null, nothing for that user changes, but the commit and SPIN-map
        // save still run.
        if ((null != mSharedPrefs) && (null != mSpinMap)) {
            SharedPreferences.Editor editor = mSharedPrefs.edit();

            UserDataBackend userData = mUserMap.get(mbbId);
            if (null != userData) {
                String userDataBackendAsString = userData.serialize();
                if (null != userDataBackendAsString) {
                    editor.putString(mbbId, userDataBackendAsString);
                    if (null != userData.getSpin()) {
                        mSpinMap.put(mbbId,userData.getSpin());
                    } else {
                        mSpinMap.remove(mbbId);
                    }
                }
            } else {
                editor.remove(mbbId);
                mSpinMap.remove(mbbId);
            }
            // Prefs are committed before the SPIN map is queued, and the queued save runs later on
            // the save thread.
            editor.commit();
            mSpinSaveTask.saveSpinMap(mSpinMap);
        }
    }

    /**
     * Close
     */
    public void close() {
        // Stops the save loop at its next iteration; any SPIN-map copy still pending may then not
        // be written.
        mIsSpinSaveTaskStop = true;

        // Unsubscribes the same four cloud ids that initialize subscribed.
        if ((null != mMessenger) && (null != mMessageListener)) {
            mMessenger.unsubscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.User.Cloud.BASIC_USER_FULL_PROFILE_RESPONSE, mMessageListener);
            mMessenger.unsubscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.User.Cloud.BASIC_USER_BADGE_PROFILE_RESPONSE, mMessageListener);
            mMessenger.unsubscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.User.Cloud.USER_LIST_GET_RESP, mMessageListener);
            mMessenger.unsubscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.User.Cloud.RETRIEVE_SPIN_FROM_JOB_RESP, mMessageListener);
        }

        // Each broker subscription from initialize is removed with the same topic and listener.
        if (null != mMessageBroker) {
            if (null != mUserListJobMessageListener) {
                mMessageBroker.unsubscribe(SystemPubSubTopic.User.UPDATE_VEHICLE_USER_LIST_JOB, mUserListJobMessageListener);
            }

            if (null != mUserJobMessageListener) {
                mMessageBroker.unsubscribe(SystemPubSubTopic.User.UPDATE_VEHICLE_USER_JOB, mUserJobMessageListener);
            }

            if (null != mIdpDataJobMessageListener) {
                mMessageBroker.unsubscribe(SystemPubSubTopic.User.UPDATE_IDP_DATA_JOB, mIdpDataJobMessageListener);
            }

            if (null != mUpdateSpinJobListener) {
                mMessageBroker.unsubscribe(SystemPubSubTopic.User.UPDATE_SPIN_JOB, mUpdateSpinJobListener);
            }

            if (null != mForcedUserLogoutJobListener){
                mMessageBroker.unsubscribe(SystemPubSubTopic.User.FORCE_USER_LOGOUT_JOB, mForcedUserLogoutJobListener);
            }

            if (null != mPrimaryUserJobMessageListener){
                mMessageBroker.unsubscribe(SystemPubSubTopic.User.UPDATE_VEHICLE_PRIMARYUSER_NOTIFY, mPrimaryUserJobMessageListener);
            }

            if (null != mBrokerListener) {
                mMessageBroker.unsubscribe(SystemPubSubTopic.User.UserClient.USER_DOWNLOAD_USER_RESP, mBrokerListener);
                mMessageBroker.unsubscribe(SystemPubSubTopic.User.UserClient.USER_UPDATE_USERLIST_RESP, mBrokerListener);
            }

            if (null != mVehicleUserNotificationListener) {
                mMessageBroker.unsubscribe(SystemPubSubTopic.User.UserClient.USER_VEHICLE_USER_NOTIFICATION_JOB, mVehicleUserNotificationListener);
            }
        }
    }

    /**
     * Registered with the token service once it reports ready; an invalid token marks the user
     * expired and notifies listeners, and unknown MbbIds are ignored.
     */
    private final IUserTokenErrorHandler mTokenErrorHandler = new IUserTokenErrorHandler() {
        @Override
        public void onTokenInvalid(String mbbId) {
            Log.d(LOG_TAG, "At onTokenInvalid - mbbId: " + mbbId);
            UserDataBackend userDataBackend = getUserWithMbbId(mbbId);
            if ((null != userDataBackend)) {
                userDataBackend.setTokenExpired(true);
                mUserManagement.onUserDataChanged(mbbId);
            }
        }
    };

    private final MessageListener mMessageListener = new MessageListener() {

        @Override
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {

            // Full-profile handling is a separate if, but the ids are distinct, so for any message
            // at most one handler runs.
            if (Channel.CLOUD_CHANNEL.equals(channel) && SystemPubSubId.User.Cloud.BASIC_USER_FULL_PROFILE_RESPONSE.equals(id)) {
                // full profile response
                boolean isBadgeProfile = false;
                handleUserProfileResponse(message, metaData, isBadgeProfile);
            }

            // Badge responses, user lists and SPIN responses are routed here; the SPIN handler
            // gets the publication id from the #Meta#PublicationId metadata entry.
            if (Channel.CLOUD_CHANNEL.equals(channel) && SystemPubSubId.User.Cloud.BASIC_USER_BADGE_PROFILE_RESPONSE.equals(id)) {
                boolean isBadgeProfile = true;
                handleUserProfileResponse(message, metaData, isBadgeProfile);

            } else if (Channel.CLOUD_CHANNEL.equals(channel) && SystemPubSubId.User.Cloud.USER_LIST_GET_RESP.equals(id)) {
                // user list
                handleUserListResponse((GetVehicleUserListResponse) message);

            } else if (Channel.CLOUD_CHANNEL.equals(channel) && SystemPubSubId.User.Cloud.RETRIEVE_SPIN_FROM_JOB_RESP.equals(id)) {
                // spin
                handleGetSpinFromJob(metaData.getInt("#Meta#PublicationId"), message);
            }
        }
    };

} // UserBackendList
