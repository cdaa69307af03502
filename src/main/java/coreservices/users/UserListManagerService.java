/*
 * Runs as a platform service that connects the vehicle pub/sub bus with UserManagement, which
 * holds the user lists. Incoming vehicle-channel ids and broker topics all pass through one
 * dispatch table. Each handler casts the payload, calls UserManagement and usually publishes a
 * response. In the other direction, UserManagement calls the notify and publish methods to push
 * user, active-user, auth-level, key-reference and primary-user updates to the vehicle and to
 * registered IUserListListener clients. onCreate must run before any traffic: it initializes
 * UserManagement, wires the provisioning and subscription listeners, replays the clamp states,
 * builds the dispatch table and registers the binder. Pending asynchronous requests are tracked
 * per kind in an EnumSet, and a feature flag read once in the constructor gates the vehicle
 * publications made by the notify and publish methods.
 */
package coreservices.users;

import coreservices.configuration.ConfigurationManager;
import coreservices.configuration.OnlineServiceId;
import coreservices.configuration.Subscription;
import coreservices.configuration.SubscriptionListener;
import coreservices.configuration.SystemConfigData;
import coreservices.provisioning.IProvisioningManager;
import coreservices.provisioning.ProvisioningListener;
import coreservices.provisioning.ProvisioningState;
import coreservices.pubsub.Channel;
import coreservices.pubsub.IServiceMangagerObserver;
import coreservices.pubsub.MessageListener;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.SystemPubSubId;

import domain.vehicle.v1.models.KeyReferenceList;
import domain.vehicle.v1.models.StatefulBool;
import domain.vehicle.v1.models.UInt16;
import domain.vehicle.v1.models.UInt8;
import domain.vehicle.v1.models.UserActiveUserChanged;
import domain.vehicle.v1.models.UserActiveUserStatus;
import domain.vehicle.v1.models.UserAddOfflineUserReq;
import domain.vehicle.v1.models.UserAssignKeyToUserReq;
import domain.vehicle.v1.models.UserAuthRequired;
import domain.vehicle.v1.models.UserChangeNicknameReq;
import domain.vehicle.v1.models.UserChangeSPINReq;
import domain.vehicle.v1.models.UserChangeUserReq;
import domain.vehicle.v1.models.UserCommonRespData;
import domain.vehicle.v1.models.UserCreateSPINReq;
import domain.vehicle.v1.models.UserCurrentAuthLevel;
import domain.vehicle.v1.models.UserDeleteUserReq;
import domain.vehicle.v1.models.UserElement;
import domain.vehicle.v1.models.UserGeneralStatus;
import domain.vehicle.v1.models.UserGetSPINStatusResp;
import domain.vehicle.v1.models.UserIndentifiedUserChanged;
import domain.vehicle.v1.models.UserKeyReference;
import domain.vehicle.v1.models.UserLoginWithPasswordReq;
import domain.vehicle.v1.models.UserLoginWithPasswordResp;
import domain.vehicle.v1.models.UserPrimaryUserInfo;
import domain.vehicle.v1.models.UserRequestAuthLevel;
import domain.vehicle.v1.models.UserSetAutoKeyModeResp;
import domain.vehicle.v1.models.UserSetSecurityModeReq;
import domain.vehicle.v1.models.UserUpdateUserListAll;
import domain.vehicle.v1.models.UserValidateSPINReq;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mitetec.app.Service;
import mitetec.content.SharedPreferences;
import mitetec.os.Bundle;
import mitetec.os.Handler;
import mitetec.os.RemoteException;
import mitetec.os.ServiceManager;
import mitetec.util.Log;
import mitetec.util.Pair;
import mitetec.util.SubscriptionHandler;

import pubsub.PubSubMsgId;
import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

/** Service class for managing user data, user admin requests and connecting to backend. **/
public class UserListManagerService extends Service implements IUserListManager {


    /* For audi placeholder -> user, for IAA or VW placeholder -> mbb_id */
    public static final String USER_PLACEHOLDER_VW = "mbb_id";
    public static final String USER_PLACEHOLDER_AUDI = "user";

    final public static String COUNT_FAILED_OFFLINE_CHECKS = "countFailedOfflineChecks";


    /**
     * Carries the response id and operation kind for an asynchronous request, so the component
     * doing the work can answer later without knowing the topic. It is an inner, non-static class
     * so it can reach the service's mMessenger and mActiveOperations. Publishing through either
     * method also removes its operation from mActiveOperations, which lets a later request of the
     * same kind start cleanly.
     */
    class UserVehicleRespObject {
        /**
         * Defaults to 0, so publishResponse(short) reports car id 0 unless setUserCarId ran first.
         */
        private int mUserCarId = 0;
        private final PubSubId mPubsubId;
        private final ActiveOperation mOperation;

        private UserVehicleRespObject(PubSubId pubsubId, ActiveOperation operation) {
            super();
            this.mPubsubId = pubsubId;
            this.mOperation = operation;
        }

        public void setUserCarId(int carId) {
            mUserCarId = carId;
        }

        public ActiveOperation getActiveOperation() {
            return mOperation;
        }

        /**
         * Wraps the result with mUserCarId in a UserCommonRespData. For example, after
         * setUserCarId(5), publishResponse((short) 0) sends (5, 0) on mPubsubId. The operation is
         * removed even when mMessenger is null, so a missing messenger cannot leave an operation
         * marked pending forever.
         */
        public void publishResponse(short result) {
            if (null != mMessenger) {
                UserCommonRespData resp = new UserCommonRespData(mUserCarId, result);
                mMessenger.publish(Channel.VEHICLE_CHANNEL, mPubsubId, resp);
            }
            if (null != mOperation) {
                mActiveOperations.remove(mOperation);
            }
        }

        /**
         * Sends the given payload object unchanged on mPubsubId, for responses that do not fit the
         * common car-id/result shape, then clears the operation just like the short variant.
         */
        public void publishResponse(Object responseData) {
            if (null != mMessenger) {
                mMessenger.publish(Channel.VEHICLE_CHANNEL, mPubsubId, responseData);
            }
            if (null != mOperation) {
                mActiveOperations.remove(mOperation);
            }
        }
    }

    /**
     * Kinds of asynchronous request that can be in flight. Because they are stored in an EnumSet,
     * at most one entry per kind exists, so tracking is per kind and not per request.
     */
    enum ActiveOperation {
        FACTORY_RESET,
        USER_LOGIN,
        USER_CHANGE,
        USER_RESET,
        SPIN_VERIFY

    }

    /**
     * Ties each user operation to the broker topic that publishUserOperation sends the UserElement
     * on. Adding a value requires a matching topic argument.
     */
    enum UserOperationEnum {
        CREATE(SystemPubSubTopic.User.UserClient.USER_CREATE_REQ),
        UPDATE(SystemPubSubTopic.User.UserClient.USER_UPDATE_REQ),
        DELETE(SystemPubSubTopic.User.UserClient.USER_DELETE_REQ);

        private final PubSubTopic mPubSubTopic;

        UserOperationEnum(PubSubTopic pubSubTopic) {
            mPubSubTopic = pubSubTopic;
        }

        PubSubTopic getPubSubTopic() {
            return mPubSubTopic;
        }
    }

    /**
     * Holds the kinds of asynchronous operation currently running. Handlers add an entry before
     * starting the work, and UserVehicleRespObject.publishResponse removes it. The login handler
     * reads USER_LOGIN to detect an overlapping login, and notifyUserDeleted reads FACTORY_RESET
     * to skip republishing the list.
     */
    private final EnumSet<ActiveOperation> mActiveOperations = EnumSet.noneOf(ActiveOperation.class);

    /**
     * Maps each subscribed message id to its handler. A key is either a PubSubId, received on the
     * vehicle channel through Messenger, or a PubSubTopic, received through MessageBroker.
     * initMsgHandler relies on the key's runtime type to pick the bus, and both listeners look
     * handlers up here. A second put on the same id replaces the earlier handler.
     */
    private final Map<PubSubMsgId, UserMessageHandler> mVehicleChannelHandler = new HashMap<>();

    /**
     * Stays UNKNOWN until the provisioning listener reports a state, so login requests are
     * rejected until REGISTRATION_DONE has arrived.
     */
    private ProvisioningState mProvState = ProvisioningState.UNKNOWN;

    /**
     * Sentinel stored in mLastAuthLevel so that the next auth-level check publishes, unless
     * getAuthLevel itself returns -1.
     */
    private final short AUTH_LEVEL_UNKNOWN = -1;
    /**
     * Last auth level published for the active user. Only publishUserAuthLevelChangedToVAL updates
     * it, and resetLastAuthLevel clears it back to the sentinel.
     */
    private short mLastAuthLevel;
    /**
     * Fixed at construction: it is true unless the IAA_NOT_PUBLISH_USER_TO_VEHICLE feature flag is
     * set. When it is false, the outbound vehicle publish methods return early and
     * publishGetUserListAll asks the broker for the list instead.
     */
    private final boolean mIsPublishUserToVehicle;

    /**
     * Remains UNKNOWN until onCreate reads it from SystemConfigData.
     */
    private SystemConfigData.BackendType mBackendType = SystemConfigData.BackendType.UNKNOWN;

    /**
     * Callback stored in the dispatch table. Each implementation receives the raw payload and
     * casts it to the model type it expects, so a payload of another type throws
     * ClassCastException inside the listener callback.
     */
    interface UserMessageHandler {
        void handleMessage(Object msg);
    }


    private final UserManagement mUserManagement;

    /**
     * Most recent login attempt. It is closed only when a new login request arrives while
     * USER_LOGIN is still pending.
     */
    private UserLoginWithPassword mLastUserLoginWithPassword = null;
    private UserNKeyOwnerVerification mUserNKeyOwnerVerification = null;
    private ConfigurationManager mConfigurationManager;
    private IProvisioningManager mProvisioningManager = null;

    private static final String LOG_TAG = "UserListManagerService";
    private final SubscriptionHandler<String, IUserListListener> mUserListListeners = new SubscriptionHandler<>();
    private final Handler mHandler = new Handler();

    /**
     * Last enable state seen for USER_LIST_SERVICE. Starting at false means the first enabled
     * notification is treated as a false-to-true transition.
     */
    private boolean mSubscriptionEnabled = false;

    private final SubscriptionListener mSubscriptionListener = new SubscriptionListener() {

        @Override
        public void onSubscriptionChanged(OnlineServiceId onlineService, Subscription subscription) {
            // Only USER_LIST_SERVICE is handled. On a false-to-true transition a spin-key
            // registration is sent if the backend list reports the key as not ready; true-to-false
            // only logs. The stored flag is updated after the comparison, so a repeated enabled
            // notification (true to true) sends nothing.
            if (onlineService.equals(OnlineServiceId.USER_LIST_SERVICE)) {
                if (!mSubscriptionEnabled && subscription.isEnabled()) {
                    Log.d(LOG_TAG, "Updating subscription: service enabled");
                    if (!mUserManagement.getUserBackendList().isSpinKeyReady()) {
                        mUserManagement.getUserBackendList().sendRegisterSpinKeyRequest();
                    }
                } else if (mSubscriptionEnabled && !subscription.isEnabled()) {
                    Log.d(LOG_TAG, "Updating subscription: service disabled");
                }
                mSubscriptionEnabled = subscription.isEnabled();
            }
        }
    };

    /* Listener for receiving Provisioning states */
    private final ProvisioningListener mProvisioningListener = new ProvisioningListener() {
        @Override
        public void onIsProvisioningStateChanged(ProvisioningState state) {
            // The state is stored before any branching, so getProvisioningState reflects every
            // report, including those that trigger no user change.
            mProvState = state;
            Log.d(LOG_TAG, "ProvisioningState changed: " + state.name());
            // activate AnonymousGuest instead if the user logouts
            if (ProvisioningState.NOT_REGISTERED.equals(state)) {
                UserDataBackend userData = mUserManagement.getActiveUserData();
                Log.d(LOG_TAG, "ProvisioningState NOT_REGISTERED. Changing to ANONYMOUS_GUEST - activeUser: " + userData);
                // The condition reduces to "no active user data, or the active user is online".
                // Either case switches to car id 1, which is the id getAnonymousUser reads, while
                // an active offline user stays active.
                if ((null != userData && userData.isOnlineUser()) || null == userData) {
                    mUserManagement.getUserVehicleList().setActiveCarUserId(1);
                }
            }
        }
    };

    /**
     * Reads the flag from shared preferences on every call, with false when the key is absent. A
     * value written elsewhere therefore takes effect on the next publish or reset request without
     * restarting the service.
     */
    private boolean isPrimaryUserRuRV1Enabled() {
        final String userLoginTypeRuRv1Active="userLoginTypeRuRv1Active";
        String USER_INFOS_PERSIST_NAME = "RuRUserInfoPersistence";
        SharedPreferences sp = getSharedPreferences(USER_INFOS_PERSIST_NAME, 0);

        return sp.getBoolean(userLoginTypeRuRv1Active, false);
    }

    private Messenger mMessenger = null;
    private MessageBroker mMessageBroker = null;

    /**
     * Create UserListManagerService.
     */
    public UserListManagerService() {
        super();
        // Read before the messenger is built, because mIsPublishUserToVehicle is final and is
        // consulted by every outbound publish method.
        mIsPublishUserToVehicle = !SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.IAA_NOT_PUBLISH_USER_TO_VEHICLE);
        mMessenger = new Messenger(this);
        mMessageBroker = new MessageBroker();
        // UserManagement receives this service before onCreate has run; its initialize call is
        // deferred to onCreate, so it must not rely on service state during construction.
        mUserManagement = new UserManagement(this);
        mLastAuthLevel = AUTH_LEVEL_UNKNOWN;
    }

    @Override
    public void onCreate() {
        Log.d(LOG_TAG, "At onCreate - publishUserToVehicle: " + isPublishUserToVehicle());
        // The backend type and UserManagement initialization come first, because later steps such
        // as the clamp replay and publishGetUserListAll call into UserManagement.
        mBackendType = SystemConfigData.getInstance().getBackendType();
        // initialize members and objects

        mUserManagement.initialize();
        mUserNKeyOwnerVerification = new UserNKeyOwnerVerification(this);

        // The provisioning manager is obtained asynchronously, so mProvState can stay UNKNOWN for
        // a while after onCreate returns.
        subscribeToProvisioningService();

        mConfigurationManager = new ConfigurationManager(this);
        mConfigurationManager.addSubscriptionListener(OnlineServiceId.USER_LIST_SERVICE, mSubscriptionListener);

        // determine potentially missed messages
        handleClamp15(getLastClamp15());
        // Both clamp states are replayed from the messenger's stored values before initMsgHandler
        // subscribes, because a change published before subscription would otherwise go unseen.
        // handleClamp15 and handleClampS both accept null.
        handleClampS(mMessenger.get(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.CLAMP_S));

        // The dispatch table is built before the binder service is registered and before the list
        // request is sent, so replies that arrive immediately find their handlers.
        initMsgHandler();

        ServiceManager.addService("userListService", new UserListManagerProxy(this).asBinder());

        // Takes effect only when vehicle publishing is disabled; otherwise it does nothing.
        publishGetUserListAll();
    }

    /**
     * Return latest Clamp15 state if there is one from Vehicle.
     *
     * @return the last published state.
     */
    Object getLastClamp15() {
        // Package-private so UserManagement-side code can query the same stored value that
        // onCreate replays.
        return mMessenger.get(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.CLAMP_15);
    }

    /**
     * Defers getting the provisioning manager until the observer reports SERVICES_STARTUP_READY
     * for "provisioningService". Until then mProvisioningManager is null and onDestroy skips
     * removeListener. The observer lookup is cast and used directly, so it must be available when
     * onCreate runs.
     */
    private void subscribeToProvisioningService() {
        String[] b = new String[]{"provisioningService"};
        IServiceMangagerObserver observer
                = (IServiceMangagerObserver) ServiceManager.getSystemServiceInterfaceEx("serviceManagerObserver");
        // finish loading once the provisioning service is ready
        observer.addServicesReadyObserver(Arrays.asList(b), (channel, id, message, metaData) -> {
            if (SystemPubSubId.ModSystemState.SERVICES_STARTUP_READY.equals(id)) {
                mProvisioningManager = (IProvisioningManager)
                        ServiceManager.getSystemServiceInterfaceEx("provisioningService");
                // set the Iproxy into client
                mProvisioningManager.addListener(mProvisioningListener.getInterface());
            }
        });
    }

    /**
     * Subscribe to user list changes.
     *
     * @param listener listener for user changes
     */
    @Override
    public void addUserListListener(IUserListListener listener) {
        // Null listeners are ignored. Every listener is stored under this class's name, and the
        // notify methods iterate that same key, so all clients form one group.
        if (null != listener) {
            mUserListListeners.addListener(getClass().getName(), listener);
        }
    }

    /**
     * Unsubscribe to user list.
     *
     * @param listener listener from user changes
     */
    @Override
    public void removeUserListListener(IUserListListener listener) {
        // Removes by listener identity; a null argument is ignored.
        if (null != listener) {
            mUserListListeners.removeListener(listener);
        }
    }

    /**
     * Get the list of known users.
     *
     * @return list of all users
     */
    @Override
    public UserDataCsApi[] getUserList() {
        // Merges vehicle-side entries with backend data into the CS API form, so the result
        // reflects both lists at call time.
        return mUserManagement.getUserVehicleList().getCsApiUserDataArray(mUserManagement.getUserBackendList());
    }

    /**
     * Gets the active vehicle user ID.
     *
     * @return user id of active user
     */
    @Override
    public int getActiveVehicleId() {
        return mUserManagement.getActiveCarUserId();
    }

    /**
     * Gets the MBB ID of the active user.
     *
     * @return MBB ID of active user
     */
    @Override
    public String getActiveUserMbbId() {
        // Resolves the MBB ID through the active car id, so it follows any active-user change
        // immediately.
        return mUserManagement.getUserVehicleList().getMBBID(mUserManagement.getActiveCarUserId());
    }

    /**
     * Get a user by given carId.
     *
     * @param carId user the given carId.
     * @return the user object identified by the carId
     */
    @Override
    public UserData getUser(int carId) {
        return mUserManagement.getUserVehicleList().getCsApiUserData(carId, mUserManagement.getUserBackendList());
    }

    /**
     * Get a user by given mbbId.
     *
     * @param mbbId user the given mbbId.
     * @return the user object identified by the mbbId
     */
    @Override
    public UserData getUser(String mbbId) {
        return mUserManagement.getUserVehicleList().getCsApiUserData(mbbId, mUserManagement.getUserBackendList());
    }

    /**
     * Get the current active user.
     *
     * @return the reference to the current active user
     */
    @Override
    public UserData getActiveUser() {
        return mUserManagement.getUserVehicleList().getCsApiUserData(mUserManagement.getActiveCarUserId(),
                mUserManagement.getUserBackendList());
    }

    /**
     * Get the anonymous user.
     *
     * @return the reference to the temporary user
     */
    @Override
    public UserData getAnonymousUser() {
        // Car id 1 is the fixed id used here and as the fallback in the provisioning listener and
        // the delete handler.
        return mUserManagement.getUserVehicleList().getCsApiUserData(1,
                mUserManagement.getUserBackendList());
    }

    /**
     * Initialize the msg handler.
     */
    private void initMsgHandler() {
        // Unsubscribes and clears any earlier table first, so calling this again does not
        // double-subscribe. The table is filled completely before the subscription loop, so a
        // message delivered right after a subscribe already finds its handler.
        closeMsgHandler();
        mVehicleChannelHandler.put(SystemPubSubId.User.INDENTIFIED_USER_CHANGED,
                msg -> handleIdentifiedUserChanged(msg));
        mVehicleChannelHandler.put(SystemPubSubId.User.CHANGE_USER_REQ,
                msg -> handleChangeUserReq(msg));
        // The payload is ignored; any request republishes the full user list, which is still
        // subject to the vehicle-publish flag.
        mVehicleChannelHandler.put(SystemPubSubId.User.GET_USER_LIST_ALL,
                msg -> publishUserDataArrayToVAL());
        mVehicleChannelHandler.put(SystemPubSubId.User.CHANGE_NICKNAME_REQ,
                msg -> handleChangeNickNameReq(msg));
        mVehicleChannelHandler.put(SystemPubSubId.User.VALIDATE_SPIN_REQ,
                msg -> handleValidateSpinReq(msg));
        mVehicleChannelHandler.put(SystemPubSubId.User.CREATE_SPIN_REQ,
                msg -> handleCreateSpinReq(msg));
        mVehicleChannelHandler.put(SystemPubSubId.User.CHANGE_SPIN_REQ,
                msg -> handleChangeSpinReq(msg));
        mVehicleChannelHandler.put(SystemPubSubId.User.RESET_SPIN_REQ,
                msg -> handleResetSpinReq(msg));
        mVehicleChannelHandler.put(SystemPubSubId.User.GET_SPIN_STATUS_REQ,
                msg -> handleGetSpinStatusReq(msg));
        mVehicleChannelHandler.put(SystemPubSubId.User.LOGIN_WITH_PASSWORD_REQ,
                msg -> handleLoginWithPasswordReq(msg));
        mVehicleChannelHandler.put(SystemPubSubId.User.ADD_OFFLINE_USER_REQ,
                msg -> handleAddOffLineUserReq(msg));
        mVehicleChannelHandler.put(SystemPubSubId.User.DELETE_USER_REQ,
                msg -> handleDeleteUserReq(msg));
        mVehicleChannelHandler.put(SystemPubSubId.User.ASSIGN_KEY_TO_USER_REQ,
                msg -> handleAssignKeyToUserReq(msg));
        mVehicleChannelHandler.put(SystemPubSubId.User.GET_AUTH_LEVEL,
                msg -> handleGetAuthLevelReq(msg));
        mVehicleChannelHandler.put(SystemPubSubId.User.REQUEST_AUTH_LEVEL,
                msg -> handleRequestAuthLevel(msg));
        mVehicleChannelHandler.put(SystemPubSubId.User.LOG_OFF_ACTIVE_USER_REQ,
                msg -> handleLogOffActiveUserReq(msg));
        mVehicleChannelHandler.put(SystemPubSubId.User.RESET_PASSWORD_REQ,
                msg -> handleResetPasswordReq(msg));
        mVehicleChannelHandler.put(SystemPubSubId.User.SET_SECURITY_MODE_REQ,
                msg -> handleSetSecurityModeReq(msg));
        mVehicleChannelHandler.put(SystemPubSubId.User.SET_AUTO_KEY_MODE_REQ,
                msg -> handleSetAutoKeyModeReq(msg));
        mVehicleChannelHandler.put(SystemPubSubId.User.FACTORY_RESET_REQ,
                msg -> handleFactoryResetReq(msg));
        mVehicleChannelHandler.put(SystemPubSubId.User.RESET_PRIMARYROLE_REQ,
                msg -> handleResetPrimaryUserRoleReq(msg));
        mVehicleChannelHandler.put(SystemPubSubId.User.GET_KEY_REFERENCE_LIST,
                msg -> handleGetKeyReferenceList(msg));
        // These two requests also ignore their payload and reply from the current general status.
        mVehicleChannelHandler.put(SystemPubSubId.User.KEY_MODE_REQ,
                msg -> handleKeyModeToVAL());
        mVehicleChannelHandler.put(SystemPubSubId.User.GENERAL_STATUS,
                msg -> publishGeneralStatusToVAL());
        // The clamp ids go through the same handlers as the startup replay, so live changes and
        // replayed values are treated identically.
        mVehicleChannelHandler.put(PubSubId.Vehicle.CLAMP_15,
                msg -> handleClamp15(msg));
        mVehicleChannelHandler.put(PubSubId.Vehicle.CLAMP_S,
                msg -> handleClampS(msg));
        // These keys are broker topics, so the loop below subscribes them through MessageBroker
        // and not through Messenger.
        mVehicleChannelHandler.put(SystemPubSubTopic.User.UserClient.USER_STATUS_USERLIST_ALL,
                msg -> handleIncomingVehicleUserList(msg));
        mVehicleChannelHandler.put(SystemPubSubTopic.User.UserClient.USER_ACTIVE_USER_STATUS,
                msg -> handleActiveUserStatus(msg));
        mVehicleChannelHandler.put(SystemPubSubTopic.User.UserClient.USER_TRIGGER_USER_DOWNLOAD,
                msg -> handleUserDownload(msg));

        // Any key that is not a PubSubId is cast to PubSubTopic, so adding a third kind of
        // PubSubMsgId would fail here with ClassCastException.
        for (PubSubMsgId pubSubMsgId : mVehicleChannelHandler.keySet()) {
            if (pubSubMsgId instanceof PubSubId) {
                mMessenger.subscribe(Channel.VEHICLE_CHANNEL, (PubSubId) pubSubMsgId, mMessageListener);
            } else {
                mMessageBroker.subscribe((PubSubTopic) pubSubMsgId, mTopicListener);
            }
        }
    }

    /**
     * Close the msg handler.
     */
    private void closeMsgHandler() {
        // Unsubscribes with the same listener instances that were used to subscribe. On the first
        // call from initMsgHandler the table is empty and this does nothing.
        for (PubSubMsgId pubSubMsgId : mVehicleChannelHandler.keySet()) {
            if (pubSubMsgId instanceof PubSubId) {
                mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL, (PubSubId) pubSubMsgId, mMessageListener);
            } else {
                mMessageBroker.unsubscribe((PubSubTopic) pubSubMsgId, mTopicListener);
            }
        }
        mVehicleChannelHandler.clear();
    }

    @Override
    public void onDestroy() {
        // Handlers are detached first, so no vehicle message reaches the verification object or
        // backend list while they are being closed.
        closeMsgHandler();
        if (mUserNKeyOwnerVerification != null) {
            mUserNKeyOwnerVerification.close();
            mUserNKeyOwnerVerification = null;
        }

        if (mUserManagement != null && mUserManagement.getUserBackendList() != null) {
            mUserManagement.getUserBackendList().close();
        }

        if (null != mProvisioningManager) {
            mProvisioningManager.removeListener(mProvisioningListener.getInterface());
        }

        ServiceManager.removeService("userListService");
    }

    UserManagement getUserManagement() {
        return mUserManagement;
    }

    private void handleIdentifiedUserChanged(Object identifiedUserChangedReq) {
        // Asks the vehicle list to make the identified user active. Only USERCHANGE_FAILED
        // produces a publication here: the still-current active id with error code 0x42.
        int userCarId = ((UserIndentifiedUserChanged) identifiedUserChangedReq).getIdentifiedUserCarId();
        UserManagement.UserManagementResult userManagementResult =
                mUserManagement.getUserVehicleList().setActiveCarUserId(userCarId);
        if (userManagementResult.equals(UserManagement.UserManagementResult.USERCHANGE_FAILED)) {
            publishNewActiveUserToVAL(getActiveVehicleId(), (short) 0x42);
        }

    }

    private void handleChangeUserReq(Object userChangeUserReq) {
        UserChangeUserReq userChangeUserReqData = (UserChangeUserReq) userChangeUserReq;
        int targetUserId = userChangeUserReqData.getTargetUserCarId();
        // change user
        UserManagement.UserManagementResult userManagementResult =
                mUserManagement.getUserVehicleList().setActiveCarUserId(targetUserId);
        short valResult;
        if (userManagementResult.equals(UserManagement.UserManagementResult.SUCCESSFUL)
                || userManagementResult.equals(UserManagement.UserManagementResult.USER_ALREADY_ACTIVE)) {
            valResult = 0;
        } else {
            valResult = 0x42;
        }
        // create response
        UserCommonRespData resp = new UserCommonRespData(targetUserId, valResult);
        mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.User.CHANGE_USER_RESP, resp);
    }

    private void handleChangeNickNameReq(Object userChangeNickNameReq) {
        UserChangeNicknameReq userChangeNickNameReqData = (UserChangeNicknameReq) userChangeNickNameReq;
        // call USM
        UserManagement.UserManagementResult userManagementResult =
                mUserManagement.changeNickname(userChangeNickNameReqData.getNickName(), userChangeNickNameReqData.getUserCarId());
        short valResult;
        // Result mapping: SUCCESSFUL gives 0, OFFLINE_USER_ALREADY_EXITS gives 0x3C, and any other
        // result gives 0x01. handleAddOffLineUserReq uses the same mapping.
        switch (userManagementResult) {
            case SUCCESSFUL: {
                valResult = 0;
                break;
            }
            case OFFLINE_USER_ALREADY_EXITS: {
                valResult = 0x3C;
                break;
            }
            default: {
                valResult = 0x01;
                break;
            }
        }
        // create response
        UserCommonRespData resp = new UserCommonRespData(userChangeNickNameReqData.getUserCarId(), valResult);
        mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.User.CHANGE_NICKNAME_RESP, resp);
    }

    private void handleValidateSpinReq(Object userValidateSpinReq) {
        UserValidateSPINReq userValidateSPINReq = (UserValidateSPINReq) userValidateSpinReq;
        int userCarId = userValidateSPINReq.getUserCarId();
        String spin = userValidateSPINReq.getSPIN();
        // call USM and perform SPIN validation
        mUserManagement.validateSpin(userCarId, spin);
    }

    private void handleChangeSpinReq(Object userChangeSpinReq) {
        UserChangeSPINReq userChangeSPINReq = (UserChangeSPINReq) userChangeSpinReq;
        // create response
        UserCommonRespData resp = new UserCommonRespData(userChangeSPINReq.getUserCarId(), (short) 0x01);
        mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.User.CHANGE_SPIN_RESP, resp);
    }

    private void handleCreateSpinReq(Object userCreateSpinReq) {
        UserCreateSPINReq userCreateSPINReq = (UserCreateSPINReq) userCreateSpinReq;
        int userCarId = userCreateSPINReq.getUserCarId();
        // create response
        UserCommonRespData resp = new UserCommonRespData(userCarId, (short) 0x01);
        mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.User.CREATE_SPIN_RESP, resp);
    }

    private void handleResetSpinReq(Object userResetSpinReq) {
        // The payload is a UInt16 holding only the car id, and the reply is always error code
        // 0x01.
        int userCarId = ((UInt16) userResetSpinReq).getValue();
        // create response
        UserCommonRespData resp = new UserCommonRespData(userCarId, (short) 0x01);
        mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.User.RESET_SPIN_RESP, resp);
    }

    private void handleGetSpinStatusReq(Object userGetSpinStatusReq) {
        // The payload is a UInt16 car id; the status comes from UserManagement.checkSpinStatus and
        // is returned with that id.
        int userCarId = ((UInt16) userGetSpinStatusReq).getValue();
        // create response
        UserGetSPINStatusResp resp = new UserGetSPINStatusResp();
        resp.setUserCarId(userCarId);
        // get spin status and set in response
        resp.setSpinStatus(mUserManagement.checkSpinStatus(userCarId));
        mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.User.GET_SPIN_STATUS_RESP, resp);
    }

    private void handleLoginWithPasswordReq(Object userLoginWithPasswordReq) {
        UserLoginWithPasswordReq userLoginWithPasswordReqData = (UserLoginWithPasswordReq) userLoginWithPasswordReq;
        String userName = userLoginWithPasswordReqData.getUserLoginName();
        String password = userLoginWithPasswordReqData.getUserPassword();
        // only accept one login request at time
        if (mActiveOperations.contains(ActiveOperation.USER_LOGIN)) {
            Log.w(LOG_TAG, "Unexpected situation: previous UserLoginWithPasswordReq did " +
                    "not finished yet: " + mActiveOperations);
            if (null != mLastUserLoginWithPassword) {
                mLastUserLoginWithPassword.close();
            }
            mActiveOperations.remove(ActiveOperation.USER_LOGIN);
        }

        // only accept user login request if we are registered
        if (getProvisioningState().equals(ProvisioningState.REGISTRATION_DONE)) {
            // USER_LOGIN is added before loginUser runs. If loginUser completes synchronously,
            // publishResponse removes the mark afterwards; adding it later would leave the
            // operation marked pending.
            mActiveOperations.add(ActiveOperation.USER_LOGIN);
            // call USM to perform login
            mLastUserLoginWithPassword = new UserLoginWithPassword(mUserManagement);
            mLastUserLoginWithPassword.loginUser(userName, password, new UserVehicleRespObject(SystemPubSubId.User.LOGIN_WITH_PASSWORD_RESP,
                    ActiveOperation.USER_LOGIN));
        } else {
            Log.d(LOG_TAG, "handleLoginWithPasswordReq rejected. Unexpected provisioningState"
                                                + getProvisioningState().name());
            // A rejected login replies with error code 1 and no user data, and the provisioning
            // state is logged.
            UserLoginWithPasswordResp resp = new UserLoginWithPasswordResp();
            resp.setErrorCode((short) 1);
            mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.User.LOGIN_WITH_PASSWORD_RESP, resp);
        }
    }

    private void handleAddOffLineUserReq(Object addOfflineUserReq) {
        UserAddOfflineUserReq addOfflineUserReqData = (UserAddOfflineUserReq) addOfflineUserReq;
        // first holds the car id returned by UserManagement, which is echoed in the response even
        // on failure; second holds the result code, mapped as in the nickname handler.
        Pair<Integer, UserManagement.UserManagementResult> userCarId =
                mUserManagement.addOfflineUser(addOfflineUserReqData.getData());
        short valResult;
        switch (userCarId.second) {
            case SUCCESSFUL: {
                valResult = 0;
                break;
            }
            case OFFLINE_USER_ALREADY_EXITS: {
                valResult = 0x3C;
                break;
            }
            default: {
                valResult = 0x01;
                break;
            }
        }
        // create response
        UserCommonRespData resp = new UserCommonRespData(userCarId.first, valResult);
        mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.User.ADD_OFFLINE_USER_RESP, resp);
    }

    private void handleDeleteUserReq(Object deleteUserReq) {
        UserDeleteUserReq deleteUserReqData = (UserDeleteUserReq) deleteUserReq;
        // call USM
        int userCarId = deleteUserReqData.getUserCarId();
        short valResult;
        // The false argument is passed unchanged to deleteUser. A failed delete answers 0x01 and
        // skips the active-user check.
        if (!mUserManagement.deleteUser(userCarId, false)) {
            valResult = 0x01;
        } else {
            valResult = 0;
            // check if active user was deleted
            if (userCarId == mUserManagement.getActiveCarUserId()) {
                // fall back to the anonymous guest
                UserManagement.UserManagementResult userManagementResult =
                        mUserManagement.getUserVehicleList().setActiveCarUserId(1);
                if (!userManagementResult.equals(UserManagement.UserManagementResult.SUCCESSFUL) &&
                        !userManagementResult.equals(UserManagement.UserManagementResult.USER_ALREADY_ACTIVE)) {
                    valResult = 0x01;
                }
            }
        }

        UserCommonRespData resp = new UserCommonRespData(userCarId, valResult);
        mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.User.DELETE_USER_RESP, resp);
    }

    private void handleResetPrimaryUserRoleReq(Object primaryUserRole) {
        // With the RuRv1 flag set the request is only logged and no response is published.
        // Otherwise USER_RESET is marked before the asynchronous reset starts.
        if(!isPrimaryUserRuRV1Enabled()) {
            mActiveOperations.add(ActiveOperation.USER_RESET);
            // call USM to reset the primary user role
            mUserManagement.resetPrimaryUserRole(
                    new UserVehicleRespObject(SystemPubSubId.User.RESET_PRIMARYROLE_RESP,
                            ActiveOperation.USER_RESET));
        } else {
            Log.d(LOG_TAG,"At handleResetPrimaryUserRoleReq primary user RuRv1 is enabled");
        }
    }

    private void handleAssignKeyToUserReq(Object userAssignKeyToUserReq) {
        UserAssignKeyToUserReq userAssignKeyToUserReqData = (UserAssignKeyToUserReq) userAssignKeyToUserReq;
        byte[] keyRef = userAssignKeyToUserReqData.getKeyReference();
        int userCarId = userAssignKeyToUserReqData.getUserCarId();
        // call USM
        short result = 0;
        // The third argument is fixed at 1; any false return answers 0x01 with the requested car
        // id.
        if(!mUserManagement.assignKeyToUser(userCarId, keyRef, (short) 1)) {
            result = 0x01;
        }
        // create response
        UserCommonRespData resp = new UserCommonRespData(userCarId, result);
        mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.User.ASSIGN_KEY_TO_USER_RESP, resp);
    }

    private void handleGetAuthLevelReq(Object reqUserId) {
        UserCurrentAuthLevel resp = new UserCurrentAuthLevel();
        int userCarId = ((UInt16) reqUserId).getValue();
        resp.setUserCarId(userCarId);
        // get auth level and set it in response
        resp.setAuthLevel(mUserManagement.getAuthLevel(userCarId));
        EnumSet<UserDataBackend.AuthMethod> methods = mUserManagement.getAuthMethods(userCarId);
        resp.setConductedMethodDigitalKey(methods.contains(UserDataBackend.AuthMethod.DIGITAL_KEY));
        resp.setConductedMethodFFB(methods.contains(UserDataBackend.AuthMethod.FFB));
        resp.setConductedMethodPassword(methods.contains(UserDataBackend.AuthMethod.PASSWORD));
        resp.setConductedMethodSPIN(methods.contains(UserDataBackend.AuthMethod.SPIN));
        resp.setConductedMethodSecMode(methods.contains(UserDataBackend.AuthMethod.SECURITY_MODE));

        mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.User.CURRENT_AUTH_LEVEL, resp);
    }

    private void handleRequestAuthLevel(Object authLevelData) {
        // requested auth levels are not handled; always answer with an error
        UserRequestAuthLevel userRequestAuthLevel = (UserRequestAuthLevel) authLevelData;
        userRequestAuthLevel.getAuthLevel();
        // The response carries the requesting car id with error code 1.
        int userCarId = userRequestAuthLevel.getUserCarId();
        UserAuthRequired resp = new UserAuthRequired();
        resp.setUserCarId(userCarId);
        resp.setErrorCode((short) 1);
        mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.User.AUTH_REQUIRED, resp);
    }

    private void handleLogOffActiveUserReq(Object logOffActiveUserReq) {
        int userCarId = ((UInt16) logOffActiveUserReq).getValue();
        short result = 0;
        // call USM
        if(!mUserManagement.logOffUser(userCarId)) {
            result = 1;
        }
        // create response
        UserCommonRespData resp = new UserCommonRespData();
        resp.setUserCarId(userCarId);
        resp.setErrorCode(result);
        mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.User.LOG_OFF_ACTIVE_USER_RESP, resp);
    }

    private void handleResetPasswordReq(Object resetPasswordReq) {
        int userCarId = ((UInt16) resetPasswordReq).getValue();
        // create response
        UserCommonRespData resp = new UserCommonRespData(userCarId, (short) 0x01);
        mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.User.RESET_PASSWORD_RESP, resp);
    }

    private void handleSetSecurityModeReq(Object setSecurityModeReq) {
        UserSetSecurityModeReq userSetSecurityModeReq = (UserSetSecurityModeReq) setSecurityModeReq;
        int userCarId = userSetSecurityModeReq.getUserCarId();
        boolean secMode = userSetSecurityModeReq.getSecModeActive();
        // call USM
        short result = 0;
        // The requested mode is applied as-is; a false return answers 0x01.
        if(!mUserManagement.setSecurityMode(secMode, userCarId)) {
            result = 0x01;
        }
        // create response
        UserCommonRespData resp = new UserCommonRespData(userCarId, result);
        mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.User.SET_SECURITY_MODE_RESP, resp);
    }

    private void handleSetAutoKeyModeReq(Object setAutoKeyModeReq) {
        Log.d(LOG_TAG, "At handleSetAutoKeyModeReq");
        // The UInt16 value is narrowed to short and echoed back unchanged in the response, even
        // when it is rejected.
        short mode = (short) ((UInt16) setAutoKeyModeReq).getValue();
        short result = 0;
        KeyModeEnum keyMode = KeyModeEnum.getByValue(mode);
        // getByValue yields null for a value that matches no KeyModeEnum. Such a request answers
        // 0x01 without calling UserManagement; for example, an unknown mode m produces the
        // response (m, 1).
        if (null != keyMode) {
            // call USM
            if (!mUserManagement.setKeyAssignmentMode(keyMode)) {
                result = 0x01;
            }
        } else {
            result = 0x01;
        }
        // create response
        UserSetAutoKeyModeResp resp = new UserSetAutoKeyModeResp(mode, result);
        Log.d(LOG_TAG, "At handleSetAutoKeyModeReq mode: " + mode);
        mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.User.SET_AUTO_KEY_MODE_RESP, resp);
    }

    private void handleFactoryResetReq(Object factoryResetReq) {
        UInt16 resetType = (UInt16) factoryResetReq;
        // Only reset types 0 to 2 inclusive start a reset. For example, type 3 is answered at once
        // with UInt16(1). The type itself is only range-checked; factoryReset receives just the
        // response object.
        if (resetType.getValue() <= 2
                && resetType.getValue() >= 0) {
            // FACTORY_RESET is marked before the reset starts, which makes notifyUserDeleted skip
            // republishing the full list for the rest of the reset.
            mActiveOperations.add(ActiveOperation.FACTORY_RESET);
            // call USM to do factory reset
            mUserManagement.factoryReset(new UserVehicleRespObject(SystemPubSubId.User.FACTORY_RESET_RESP,
                    ActiveOperation.FACTORY_RESET));
        } else {
            mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.User.FACTORY_RESET_RESP, new UInt16(1));
        }
    }

    private void handleGetKeyReferenceList(Object keyRefListReq) {
        // get list of key references
        UserKeyReference[] keyRefArray = mUserManagement.getValKeyReferenceArray();
        KeyReferenceList keyRefList = new KeyReferenceList();
        keyRefList.setKeyReferenceList(keyRefArray);
        // send list of key references to VAL
        mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.User.UPDATE_KEY_REFERENCE_LIST, keyRefList);
    }

    private void handleKeyModeToVAL() {
        // get key mode
        GeneralStatusData generalStatusData = mUserManagement.getGeneralStatus();
        Log.d(LOG_TAG, "At UserKeyModeReq generalStatusData->keyAssignmentModeValue: " +
                generalStatusData.getKeyAssignmentMode().getValue());
        // send key mode to VAL
        mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.User.KEY_MODE_RESP, new UInt8(generalStatusData.getKeyAssignmentMode().getValue()));
    }

    private void publishGeneralStatusToVAL() {
        Log.d(LOG_TAG, "At publishGeneralStatusToVAL");
        // get general status
        UserGeneralStatus resp = new UserGeneralStatus();
        GeneralStatusData generalStatusData = mUserManagement.getGeneralStatus();
        // send to VAL
        resp.setPostRunTimeInMinutes(generalStatusData.getPostRunTimeInMinutes());
        Log.d(LOG_TAG, "At publishGeneralStatusToVAL generalStatus: " + resp);
        mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.User.GENERAL_STATUS,
                resp);
    }

    private void handleClamp15(Object message) {
        StatefulBool clamp15 = (StatefulBool) message;
        Log.d(LOG_TAG, "At handleClamp15 - clamp15: " + clamp15);
        // Only a valid state (0) with value false triggers the OFF callback. Null, value true and
        // any non-zero state are ignored, so there is no ON callback for clamp 15.
        if (null != clamp15
                && clamp15.getState() == 0
                && !clamp15.getValue()) {
            mUserManagement.onClamp15OFF();
        }
    }

    private void handleClampS(Object message) {
        StatefulBool clampS = (StatefulBool) message;
        Log.d(LOG_TAG, "At handleClampS - clampS: " + clampS);
        // State 0 with false calls onClampSOFF, and state 0 with true calls onClampSON. Null or
        // any non-zero state changes nothing.
        if (null != clampS
                && clampS.getState() == 0
                && !clampS.getValue()) {
            mUserManagement.onClampSOFF();
        } else if (null != clampS
                && clampS.getState() == 0
                && clampS.getValue()) {
            mUserManagement.onClampSON();
        }
    }

    private void handleActiveUserStatus(Object message) {
        Log.d(LOG_TAG, "At handleActiveUserStatus - active user status received from function master: " +
                (UserActiveUserStatus) message);
        // Only the active car id from the status message is passed on; the rest of the message is
        // used only for logging.
        int userCarId = ((UserActiveUserStatus) message).getActiveUserCarId();
        mUserManagement.onIncomingActiveUserStatus(userCarId);
    }

    private void handleUserDownload(Object message) {
        Log.d(LOG_TAG, "At handleUserDownload");
        // call USM
        mUserManagement.triggerUserDownload("mySsoId");
    }

    private void handleIncomingVehicleUserList(Object message) {
        Log.d(LOG_TAG, "At handleIncomingVehicleUserList");
        UserUpdateUserListAll userUpdateUserListAll = (UserUpdateUserListAll) message;
        // Hands the vehicle-side user list to UserManagement, which merges it; no response is
        // published here.
        mUserManagement.onIncomingVehicleUserList(userUpdateUserListAll.getUserList());
    }

    /**
     * Field initializers run before the constructor body, so this listener and mTopicListener
     * already exist when onCreate subscribes them. Messages on other channels, or with ids missing
     * from the table, are dropped silently.
     */
    private final MessageListener mMessageListener = new MessageListener() {
        @Override
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
            Log.d(LOG_TAG, "onMessage channel: " + channel + ", pubsub id: " + id);
            if (Channel.VEHICLE_CHANNEL.equals(channel)) {
                if (mVehicleChannelHandler.containsKey(id)) {
                    mVehicleChannelHandler.get(id).handleMessage(message);
                }
            }
        }
    };

    /**
     * Broker-side counterpart of mMessageListener, looking topics up in the same dispatch table.
     */
    private final pubsub.MessageListener mTopicListener = new pubsub.MessageListener() {
        @Override
        public void onMessage(PubSubTopic pst, Object message, Bundle metaData) {
            Log.d(LOG_TAG, "onMessage pubsubTopic: " + pst);
            if (mVehicleChannelHandler.containsKey(pst)) {
                mVehicleChannelHandler.get(pst).handleMessage(message);
            }
        }
    };

    // notification and publish methods - called by USM
    /**
     * This method is called when a user was added.
     *
     * @param user the user
     */
    void notifyUserAdded(UserDataVehicle user) {
        // Invalid or null users are only logged. For a valid user, the entry is published to the
        // vehicle first and the listeners are notified afterwards.
        if (null != user && UserVehicleList.isValidCarId(user.getCarId())) {
            publishUserDataEntryToVAL(user.getCarId());
            Iterator<IUserListListener> iterator = mUserListListeners.getIterator(getClass().getName());
            while (iterator.hasNext()) {
                IUserListListener listener = iterator.next();
                if (null != listener) {
                    try {
                        listener.onUserAdded(getUser(user.getCarId()));
                    } catch (RemoteException ex) {
                        // A RemoteException removes that listener through the iterator, so a dead
                        // client is dropped without stopping notification of the others.
                        iterator.remove();
                    }
                }
            }
        } else {
            Log.e(LOG_TAG, "notifyUserAdded - invalid user car id: " + user);
        }
    }

    /**
     * This method is called when active user changed.
     *
     * @param user marks the new active user
     */
    void notifyActiveUserChanged(UserDataVehicle user) {
        if (null != user && UserVehicleList.isValidCarId(user.getCarId())) {
            Log.d(LOG_TAG, "ACTIVE USER: " + user.getCarId() + " (carId), " + user.getMBBId() + " (mbbId)");
            // publish new active user
            publishNewActiveUserToVAL(user.getCarId(), (short) 0);

            // notify listeners
            Iterator<IUserListListener> iterator = mUserListListeners.getIterator(getClass().getName());
            while (iterator.hasNext()) {
                IUserListListener listener = iterator.next();
                if (null != listener) {
                    try {
                        listener.onActiveUserChanged(getUser(user.getCarId()));
                    } catch (RemoteException ex) {
                        iterator.remove();
                    }
                }
            }
        } else {
            Log.e(LOG_TAG, "notifyActiveUserChanged - invalid user car id: " + user);
        }
    }

    /**
     * This method is called when user data changed.
     *
     * @param user the user that was changed
     */
    void notifyUserDataChanged(UserDataVehicle user) {
        if (null != user && UserVehicleList.isValidCarId(user.getCarId())) {
            // publish user to VAL
            publishUserDataEntryToVAL(user.getCarId());
            // publish auth level to VAL
            publishUserAuthLevelChangedToVAL(user.getCarId());

            // notify changes
            Iterator<IUserListListener> iterator = mUserListListeners.getIterator(getClass().getName());
            while (iterator.hasNext()) {
                IUserListListener listener = iterator.next();
                if (null != listener) {
                    try {
                        listener.onUserChanged(getUser(user.getCarId()));
                    } catch (RemoteException ex) {
                        iterator.remove();
                    }
                }
            }
        } else {
            Log.e(LOG_TAG, "notifyUserChanged - invalid user car id: " + user);
        }
    }

    /**
     * This method is called when user deleted.
     *
     * @param user the deleted user
     */
    void notifyUserDeleted(UserDataVehicle user) {
        if (null != user && UserVehicleList.isValidCarId(user.getCarId())) {
            // publish user to VAL
            if (!mActiveOperations.contains(ActiveOperation.FACTORY_RESET)) {
                publishUserDataArrayToVAL();
            }
            // notify listeners
            Iterator<IUserListListener> iterator = mUserListListeners.getIterator(getClass().getName());
            while (iterator.hasNext()) {
                IUserListListener listener = iterator.next();
                if (null != listener) {
                    try {
                        // Listeners receive data from getCsApiLastDeletedUserData instead of
                        // getUser, built from the car id and the backend list.
                        listener.onUserDeleted(mUserManagement.getUserVehicleList().getCsApiLastDeletedUserData(user.getCarId(),
                                mUserManagement.getUserBackendList()));
                    } catch (RemoteException ex) {
                        iterator.remove();
                    }
                }
            }
        } else {
            Log.e(LOG_TAG, "notifyUserDeleted - invalid user car id: " + user);
        }
    }

    /**
     * This method is called when we like to publish the complete user array.
     */
    void notifyInitialUserDataArray() {
        // Republishes the complete list, followed by the primary user info, subject to the
        // vehicle-publish flag.
        publishUserDataArrayToVAL();
    }

    /*** publish to VAL ***/
    private void publishNewActiveUserToVAL(int userCarId, short result) {
        // When vehicle publishing is off, the active-user change is not sent at all, including the
        // 0x42 failure report.
        if (!isPublishUserToVehicle()) {
            return;
        }

        UserActiveUserChanged userChange = new UserActiveUserChanged();
        userChange.setActiveUserCarId(userCarId);
        userChange.setErrorCode(result);
        mMessenger.publish(Channel.VEHICLE_CHANNEL,
                SystemPubSubId.User.ACTIVE_USER_CHANGED, userChange);
    }

    private void publishUserDataEntryToVAL(int userCarId) {
        if (!isPublishUserToVehicle()) {
            return;
        }

        // A null element means nothing is published for the entry, but the primary-user check
        // below still runs.
        UserElement userElement = mUserManagement.getUserVehicleList().getValUserData(
                userCarId, mUserManagement.getUserBackendList());

        if (null != userElement) {
            mMessenger.publish(Channel.VEHICLE_CHANNEL,
                    SystemPubSubId.User.UPDATE_USER_LIST_ELEMENT, userElement);
        }

        //check if a primary user is affected
        UserDataBackend userDataBackend = mUserManagement.getUserData(userCarId);
        // Both PRIMARY and PRIMARY_USER_PRELIMINARY_SUSPENDED count as primary roles, so a change
        // to either also republishes the primary user info.
        if (null != userDataBackend &&
                (userDataBackend.getUserRole() == UserRoleEnum.PRIMARY ||
              userDataBackend.getUserRole() == UserRoleEnum.PRIMARY_USER_PRELIMINARY_SUSPENDED)) {
            publishUpdatePrimaryUserInfo();
        }
    }

    private void publishUserDataArrayToVAL() {
        if (!isPublishUserToVehicle()) {
            return;
        }

        // get list as array and send to VAL
        UserUpdateUserListAll userList = new UserUpdateUserListAll();
        userList.setUserList(mUserManagement.getUserVehicleList().getValUserDataArray(
                mUserManagement.getUserBackendList()));
        mMessenger.publish(Channel.VEHICLE_CHANNEL,
                SystemPubSubId.User.UPDATE_USER_LIST_ALL, userList);

        // Sent after every full list, so the vehicle receives primary info that matches the list,
        // subject to the checks in publishUpdatePrimaryUserInfo.
        publishUpdatePrimaryUserInfo();
    }

    void publishUserAuthLevelChangedToVAL(int userCarId) {
        if (!isPublishUserToVehicle()) {
            return;
        }

        // check if authLevel has really changed but consider only active user
        short authLevel = mUserManagement.getAuthLevel(userCarId);

        Log.d(LOG_TAG, "authLevel changed - userId: "+userCarId+", authLevel: "+authLevel);

        // Publishes only when the user is the active one and the level differs from the last one
        // sent; the payload is the car id, not the level. For example, with active user 3, last
        // level -1 and new level 2, it sends UInt16(3) and stores 2, and a repeat with level 2
        // sends nothing. For a non-active user it only logs.
        if (userCarId == mUserManagement.getActiveCarUserId()) {
            if (authLevel != mLastAuthLevel) {
                mMessenger.publish(Channel.VEHICLE_CHANNEL,
                        SystemPubSubId.User.AUTH_LEVEL_CHANGED, new UInt16(userCarId));
                mLastAuthLevel = authLevel;
            }
        }
    }

    void resetLastAuthLevel() {
        // Forces the next auth-level check for the active user to publish.
        mLastAuthLevel = AUTH_LEVEL_UNKNOWN;
    }

    /**
     * Sends the full key reference list, not only the entry that changed.
     */
    void notifyKeyRefDataChanged() {
        if (!isPublishUserToVehicle()) {
            return;
        }

        // get list as array and send to VAL
        UserKeyReference[] keyRefArray = mUserManagement.getValKeyReferenceArray();
        KeyReferenceList keyRefList = new KeyReferenceList();
        keyRefList.setKeyReferenceList(keyRefArray);
        mMessenger.publish(Channel.VEHICLE_CHANNEL,
                SystemPubSubId.User.UPDATE_KEY_REFERENCE_LIST, keyRefList);
    }

    void publishUpdatePrimaryUserInfo() {
        if (!isPublishUserToVehicle()) {
            return;
        }

        // Nothing is sent while the RuRv1 flag is set, and also while the backend list is still
        // processing, so a partly built primary-user state never goes out.
        if (!isPrimaryUserRuRV1Enabled()) {
            // if userlist is in process -> do not send intermediate user
            if (mUserManagement.getUserBackendList().isUserListProcessing()) {
                Log.d(LOG_TAG, "no primary user info until userlist processing is finished");
                return;
            }

            UserPrimaryUserInfo userPrimaryUserInfo = mUserManagement.getUserBackendList().getPrimaryUserInfo();
            mMessenger.publish(Channel.VEHICLE_CHANNEL,
                    SystemPubSubId.User.UPDATE_PRIMARY_USER_INFO, userPrimaryUserInfo);
        } else {
            Log.d(LOG_TAG,"At publishUpdatePrimaryUserInfo primary user RuRv1 is enabled");
        }
    }

    /**
     * The gate is the inverse of the other publish methods: the list is requested from the broker
     * only when vehicle publishing is disabled. The payload is null because the request carries no
     * data.
     */
    void publishGetUserListAll() {
        if (!isPublishUserToVehicle()) {
            mMessageBroker.publish(SystemPubSubTopic.User.UserClient.USER_GET_USERLIST_ALL,
                    null);//no payload, use null instead
        }
    }

    void publishUserOperation(UserOperationEnum userOperationEnum, UserElement userElement) {
        // A null element is logged and dropped; no topic is published.
        if(null != userElement) {
            mMessageBroker.publish(userOperationEnum.getPubSubTopic(), userElement);
        } else {
            Log.d(LOG_TAG, "At publishCreateUserRequest - user is NULL");
        }
    }

    Handler getHandler() {
        // Created as a field initializer on the service's construction thread.
        return mHandler;
    }

    ProvisioningState getProvisioningState() {
        return mProvState;
    }

    boolean isPublishUserToVehicle() {
        return mIsPublishUserToVehicle;
    }

    SystemConfigData.BackendType getBackendType() {
        return mBackendType;
    }

}
