/*
 * Runs as a background service that keeps the vehicle's list of users in step with a backend and
 * handles pairing, user deletion, primary-role reset and F-PIN based primary-user nomination.
 * Vehicle requests arrive on the vehicle channel and are turned into cloud requests. The cloud
 * answers, or the publication observers, are then turned into response codes published back to the
 * vehicle side. The current user list and primary-user info live in fields, are restored from two
 * preference stores in onCreate and are written back after list changes. Nomination is a two-step
 * exchange, a challenge request and then a nominate request, guarded by an in-progress flag that
 * its success and error paths clear.
 */
package coreservices.rolesandrights;

import coreservices.codec.Codec;
import coreservices.codec.DecoderException;
import coreservices.configuration.ConfigurationManager;
import coreservices.configuration.OnlineServiceId;
import coreservices.configuration.Subscription;
import coreservices.configuration.SubscriptionListener;
import coreservices.configuration.SystemConfigData;
import coreservices.pubsub.Channel;
import coreservices.pubsub.MessageListener;
import coreservices.pubsub.MessageObservable;
import coreservices.pubsub.MessageObserver;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.PublicationReport;
import coreservices.pubsub.PublicationReportImpl;
import coreservices.pubsub.SystemPubSubId;
import coreservices.util.TypeConvertUtils;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.error.genericerror.ErrorResponse;
import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.error.genericerror.ErrorType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.devicereset.FactoryResetRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.fpinchallenge.FpiTransmissionPreparationRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.fpinchallenge.FpiTransmissionPreparationResponse;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.fpinchallenge.FpinChallenge;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.privilegedusers.NominateThePrimaryUserRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.privilegedusers.NominateThePrimaryUserResponse;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.privilegedusers.ReadableName;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.privilegedusers.ReadingVehicleUserListRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.privilegedusers.ReadingVehicleUserListResponse;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.privilegedusers.VehicleUserType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.privilegedusers.VehicleUsers;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.updatevehicleusersjob.UpdateVehicleUsersJob;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.vehiclemanagement.pairing.PairingType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.vehiclemanagement.pairing.Pid;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.vehiclemanagement.pairing.UserProxy;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.vehiclemanagement.vehiclemanagementsync.OwnerVerificationRequest;
import domain.vehicle.v1.models.IAAVehiclePinResp;
import domain.vehicle.v1.models.PairingCode;
import domain.vehicle.v1.models.UInt16;
import domain.vehicle.v1.models.UInt32;
import domain.vehicle.v1.models.UInt8;
import domain.vehicle.v1.models.UserListItem;
import domain.vehicle.v1.models.UserListUpdate;
import domain.vehicle.v1.models.UserPrimaryUserInfo;
import domain.vehicle.v1.models.VIN;
import domain.vehicle.v1.models.VehiclePin;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import mitetec.app.Service;
import mitetec.content.Intent;
import mitetec.content.SharedPreferences;
import mitetec.os.Bundle;
import mitetec.os.IBinder;
import mitetec.util.Log;

import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

public class RolesAndRightsServiceV1 extends Service {

    /**
     * Selects the nomination flavour of the request in progress. It picks the response topic the
     * F-PIN paths publish on and decides whether primary-user names are derived and published with
     * each list update. It is stored by name under userLoginType and restored on start.
     */
    public enum NominateUser {
        NOMINATE_USER,
        NOMINATE_USER_IAA_PSO
    }

    /**
     * Records which vehicle request started a device reset. mFactoryResetRequestObserver uses it
     * to answer either on DELETE_USER_RESPONSE with a UInt32 or on RESET_PRIMARYROLE_RESP with a
     * UInt16.
     */
    public enum FactoryResetRequestSource {
        RNR_DELETE_USER,
        IAA_RESET_PRIMARYROLE
    }

    private final static String LOG_TAG = "RolesAndRightsService";

    /**
     * mMessenger carries channel and id messages to and from the vehicle and the cloud, while
     * mMsgBroker is used here only for the owner-verification notification topic.
     */
    private Messenger mMessenger;
    private MessageBroker mMsgBroker;

    private final ConfigurationManager mConfigurationManager = new ConfigurationManager();

    /**
     * Two preference stores: the first holds one entry per listed user, the second holds the
     * primary-user fields and the nomination mode.
     */
    SharedPreferences mUserListPersistence = null;
    SharedPreferences mUserInfoPersistence = null;

    /* Save the current userlist */
    private UserListItem[] mCurrentUserList = new UserListItem[0];
    /**
     * Scratch array that checkForUserListChange fills from the backend users and, when it detects
     * a change, installs as mCurrentUserList.
     */
    private UserListItem[] mTempUserList;
    /**
     * True while an F-PIN nomination is in flight; a new nomination request is rejected while it
     * is set. mCurrentFpinUsername and mCurrentFpin hold the vehicle-supplied login and F-PIN from
     * the challenge request until the challenge arrives, and they are reset to empty strings
     * together with the flag.
     */
    private boolean mIsFpinTransmissionActive = false;
    private NominateUser mNominateUser;
    private String mCurrentFpinUsername = "";
    private String mCurrentFpin = "";

    /**
     * Backend error-code prefixes that getErrorCodeFromErrorMessage matches with startsWith.
     * LOGIN_INVALID is compared whole against the error description, and
     * VERIFICATION_OF_OWNER_WITH_VIN is matched as a prefix of the description.
     */
    private static final String INVALID_PAYLOAD = "mbbc.security.invalid.payload";
    private static final String REG_DATA_CORRUPT = "mbbc.management.security.SELF_REG_DATA_CORRUPT";
    private static final String REG_USER_LOCKED  = "mbbc.management.security.SELF_REG_USER_LOCKED";
    private static final String REG_EXPIRED_PAIRINGCODE = "mbbc.management.security.SELF_REG_EXPIRED_PAIRINGCODE";
    private static final String REG_NO_PAIRING = "mbbc.management.security.SELF_REG_NO_PAIRING";
    private static final String MALFORMED_REQUEST_URI = "mbbc.management.inventory.webapi.malformed.request.uri";
    private static final String RESOURCE_MISSING = "mbbc.management.inventory.webapi.resource.missing";
    private static final String COMMUNICATION_FAILED = "mbbc.management.inventory.webapi.communication";
    private static final String MBBC_WILDCARD = "mbbc.";
    private static final String LOGIN_INVALID = "LOGIN_INVALID";
    private static final String VERIFICATION_OF_OWNER_WITH_VIN = "Verification of owner for vehicle with VIN";
    private FactoryResetRequestSource mFactoryResetRequestSource;

    /**
     * Translates the codes computed in sendFpinErrorResponseToVal into the codes sent on the IAA
     * PSO response; a code without an entry falls back to 1. For example, a 404 gives 0x0A, which
     * is key 10 and is sent as 38. invalidFPin.9 gives 0x19, which is key 25 and is sent as 49.
     * Keys 11 and 14 both map to 21.
     */
    private static final Map<Short, Short> ENI_IAA_ERROR_MAPPING = new HashMap<>();
    static {
        ENI_IAA_ERROR_MAPPING.put((short)10, (short)38);
        ENI_IAA_ERROR_MAPPING.put((short)9, (short)20);
        ENI_IAA_ERROR_MAPPING.put((short)11, (short)21);
        ENI_IAA_ERROR_MAPPING.put((short)12, (short)22);
        ENI_IAA_ERROR_MAPPING.put((short)13, (short)23);
        ENI_IAA_ERROR_MAPPING.put((short)14, (short)21);
        ENI_IAA_ERROR_MAPPING.put((short)15, (short)39);
        ENI_IAA_ERROR_MAPPING.put((short)16, (short)40);
        ENI_IAA_ERROR_MAPPING.put((short)17, (short)41);
        ENI_IAA_ERROR_MAPPING.put((short)18, (short)42);
        ENI_IAA_ERROR_MAPPING.put((short)19, (short)43);
        ENI_IAA_ERROR_MAPPING.put((short)20, (short)44);
        ENI_IAA_ERROR_MAPPING.put((short)21, (short)45);
        ENI_IAA_ERROR_MAPPING.put((short)22, (short)46);
        ENI_IAA_ERROR_MAPPING.put((short)23, (short)47);
        ENI_IAA_ERROR_MAPPING.put((short)24, (short)48);
        ENI_IAA_ERROR_MAPPING.put((short)25, (short)49);
    }

    /**
     * Primary-user name and login sent to the vehicle in IAA PSO mode. It is null after loading in
     * plain nomination mode. It is replaced by sendUserListToVal and sendFpinSuccessResponse, and
     * cleared on the IAA PSO error path.
     */
    private UserPrimaryUserInfo mCurrentPrimaryUserInfo;

    /**
     * User-type and login-state values written into UserListItem entries; the type is also
     * persisted as the leading digit of each stored user string.
     */
    private static final short BAP_PRIMARY_USER_TYPE = 0;
    private static final short BAP_SECONDARY_USER_TYPE = 1;
    private static final short BAP_VEHICLE_USER_ACTIVE = 1;

    /**
     * Last known enabled state of the VEHICLE_USERS subscription, kept so the subscription
     * listener reacts only to a change from disabled to enabled.
     */
    private boolean mSubscriptionEnabled;

    /**
     * Returns null, so no client binds to this service; all work arrives through the messenger and
     * broker subscriptions made in onCreate.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        // Both preference stores must be opened before loadCurrentUserList reads them further
        // down, and the messenger must exist before the initial list is sent.
        Log.d(LOG_TAG, "onCreate");

        /* Get Shared Preferences object */
        mUserListPersistence = getSharedPreferences("RuRUserListPersistence", 0);

        /* Get user info persistence */
        mUserInfoPersistence = getSharedPreferences("RuRUserInfoPersistence", 0);

        /* Initialize service messaging. */
        mMessenger = new Messenger(this);
        mMsgBroker = new MessageBroker(this);

        /* Subscribe for notifications for the RolesAndRights service. */
        mMessenger.subscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.RolesAndRights.RUR_UPDATE_VEHICLE_USERS_JOB,
                mCloudMessageListener);
        mMessenger.subscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.RolesAndRights.RUR_NOMINATE_THE_PRIMARY_USER_RESPONSE,
                mCloudMessageListener);
        mMessenger.subscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.RolesAndRights.RUR_READING_VEHICLE_USER_RESPONSE,
                mCloudMessageListener);
        mMessenger.subscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.RolesAndRights.RUR_FPIN_CHALLENGE_RESPONSE,
                mCloudMessageListener);
        mMessenger.subscribe(Channel.VEHICLE_CHANNEL, SystemPubSubId.RolesAndRights.DELETE_USER_REQUEST,
                mVehicleMessageListener);
        mMessenger.subscribe(Channel.VEHICLE_CHANNEL, SystemPubSubId.RolesAndRights.PAIR_USER_REQUEST,
                mVehicleMessageListener);
        mMessenger.subscribe(Channel.VEHICLE_CHANNEL, SystemPubSubId.RolesAndRights.NOMINATE_USER_REQUEST,
                mVehicleMessageListener);
        mMessenger.subscribe(Channel.VEHICLE_CHANNEL, SystemPubSubId.RolesAndRights.NOMINATE_USER_IAA_PSO_REQUEST,
                mVehicleMessageListener);
        mMessenger.subscribe(Channel.VEHICLE_CHANNEL, SystemPubSubId.User.RESET_PRIMARYROLE_REQ,
                mVehicleMessageListener);
        mMsgBroker.subscribe(SystemPubSubTopic.User.OWNER_VERIFICATION_NOTIFY, mOVNotifyListener);

        // The enabled state is read before the listener is registered, so the listener's first
        // callback compares against a real value rather than the default false.
        mSubscriptionEnabled = mConfigurationManager
                .getSubscription(OnlineServiceId.VEHICLE_USERS)
                .isEnabled();

        mConfigurationManager.addSubscriptionListener(
                OnlineServiceId.VEHICLE_USERS,
                mSubscriptionListener
        );

        /* Load Current User List from Persistence on creation */
        loadCurrentUserList();

        /* Send User List (from Persistence) to VAL at start of service */
        sendUserListToVal();

        // The persisted list is sent to the vehicle first so it has a list at once. A fresh
        // backend list is requested only when the user-list subscription is on, and its answer
        // replaces the list already sent.
        if (mSubscriptionEnabled) {
            startUserListUpdateProcess();
        }

    }

    @Override
    public void onDestroy() {
        // Drops the same nine messenger subscriptions and the broker subscription that onCreate
        // made.
        Log.d(LOG_TAG, "onDestroy");

        /* Unsubscribe from service notifications. */
        mMessenger.unsubscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.RolesAndRights.RUR_UPDATE_VEHICLE_USERS_JOB,
                mCloudMessageListener);
        mMessenger.unsubscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.RolesAndRights.RUR_NOMINATE_THE_PRIMARY_USER_RESPONSE,
                mCloudMessageListener);
        mMessenger.unsubscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.RolesAndRights.RUR_READING_VEHICLE_USER_RESPONSE,
                mCloudMessageListener);
        mMessenger.unsubscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.RolesAndRights.RUR_FPIN_CHALLENGE_RESPONSE,
                mCloudMessageListener);
        mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL, SystemPubSubId.RolesAndRights.NOMINATE_USER_REQUEST,
                mVehicleMessageListener);
        mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL, SystemPubSubId.RolesAndRights.NOMINATE_USER_IAA_PSO_REQUEST,
                mVehicleMessageListener);
        mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL, SystemPubSubId.RolesAndRights.DELETE_USER_REQUEST,
                mVehicleMessageListener);
        mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL, SystemPubSubId.RolesAndRights.PAIR_USER_REQUEST,
                mVehicleMessageListener);
        mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL, SystemPubSubId.User.RESET_PRIMARYROLE_REQ,
                mVehicleMessageListener);
        mMsgBroker.unsubscribe(SystemPubSubTopic.User.OWNER_VERIFICATION_NOTIFY, mOVNotifyListener);
    }

    /**
     * This class handle incoming cloud messages for the service
     */
    private final MessageListener mCloudMessageListener = new MessageListener() {
        // Dispatches cloud results by id. A list answer can carry either response type, and both
        // feed handleUserListUpdateFromBackend. An update job triggers a new list read tagged with
        // the job id. A challenge answer drives the second nomination step, and a nominate answer
        // ends the F-PIN exchange.
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
            if (SystemPubSubId.RolesAndRights.RUR_READING_VEHICLE_USER_RESPONSE.equals(id)) {
                if (message instanceof ReadingVehicleUserListResponse) {
                    final VehicleUsers vehicleUsers = ((ReadingVehicleUserListResponse)message).getVehicleUsers();
                    handleUserListUpdateFromBackend(vehicleUsers);
                } else if (message instanceof NominateThePrimaryUserResponse) {
                    final VehicleUsers vehicleUsers = ((NominateThePrimaryUserResponse)message).getVehicleUsers();
                    handleUserListUpdateFromBackend(vehicleUsers);
                }
            } else if (SystemPubSubId.RolesAndRights.RUR_UPDATE_VEHICLE_USERS_JOB.equals(id)) {
                startUserListUpdateProcess((UpdateVehicleUsersJob)message);
            } else if (SystemPubSubId.RolesAndRights.RUR_FPIN_CHALLENGE_RESPONSE.equals(id)) {
                // A challenge answer without a challenge, or a payload of another type, is
                // reported as status 404, which sendFpinErrorResponseToVal turns into code 0x0A.
                if (message instanceof FpiTransmissionPreparationResponse) {
                    if (((FpiTransmissionPreparationResponse) message).hasFpinChallenge()) {
                        nominatePrimaryUserViaFpin(((FpiTransmissionPreparationResponse) message).getFpinChallenge());
                    } else {
                        sendFpinErrorResponseToVal(new PublicationReportImpl(404));
                    }
                } else {
                    setFpiTransmissionState(false, "", "");
                    sendFpinErrorResponseToVal(new PublicationReportImpl(404));
                }
            } else if (SystemPubSubId.RolesAndRights.RUR_NOMINATE_THE_PRIMARY_USER_RESPONSE.equals(id)) {
                if (message instanceof NominateThePrimaryUserResponse) {
                    VehicleUsers vehicleUsers = ((NominateThePrimaryUserResponse)message).getVehicleUsers();
                    // In IAA PSO mode the success response is sent before the list update. That
                    // call stores primary info that includes the login name. sendUserListToVal
                    // then keeps that same object when the names it derives from the list match,
                    // so the login name survives into persistence.
                    if (mNominateUser == NominateUser.NOMINATE_USER_IAA_PSO) {
                        sendFpinSuccessResponse(vehicleUsers);
                    }
                    setFpiTransmissionState(false, "", "");
                    handleUserListUpdateFromBackend(vehicleUsers);
                }
            }
        }
    };

    /**
     * This class handles incoming vehicle messages for the service
     */
    private final MessageListener mVehicleMessageListener = new MessageListener() {
        @Override
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
            // Maps each request type to one backend flow. For delete and primary-role reset, the
            // source is stored before startResetDevice because the reset observer reads it later
            // to pick its response. For nominations, the mode is set before the challenge request,
            // so even a rejected request is answered on the topic of its own flavour.
            if (SystemPubSubId.RolesAndRights.PAIR_USER_REQUEST.equals(id)) {
                sendingPairingRequestToBackend((PairingCode) message);
            } else if (SystemPubSubId.RolesAndRights.DELETE_USER_REQUEST.equals(id)) {
                mFactoryResetRequestSource = FactoryResetRequestSource.RNR_DELETE_USER;
                startResetDevice();
            } else if (id.equals(SystemPubSubId.RolesAndRights.NOMINATE_USER_REQUEST)) {
                mNominateUser = NominateUser.NOMINATE_USER;
                sendFpinChallengeRequestToBackend((VehiclePin) message);
            } else if (id.equals(SystemPubSubId.RolesAndRights.NOMINATE_USER_IAA_PSO_REQUEST)) {
                mNominateUser = NominateUser.NOMINATE_USER_IAA_PSO;
                sendFpinChallengeRequestToBackend((VehiclePin) message);
            } else if (id.equals(SystemPubSubId.User.RESET_PRIMARYROLE_REQ)) {
                // A primary-role reset runs only when the PRIMARY_USER subscription is enabled;
                // otherwise nothing is published in reply.
                boolean isPrimaryUserV1Enabled = mConfigurationManager.getSubscription(OnlineServiceId.PRIMARY_USER).isEnabled();
                Log.d(LOG_TAG, "At handleResetPrimaryUserRoleReq isPrimaryUserV1Enabled: " + isPrimaryUserV1Enabled);
                if (isPrimaryUserV1Enabled) {
                    mFactoryResetRequestSource = FactoryResetRequestSource.IAA_RESET_PRIMARYROLE;
                    startResetDevice();
                }
            }
        }
    };

    /**
     * This class handles incoming owner verification notifications.
     */
    private final pubsub.MessageListener<Void> mOVNotifyListener = new pubsub.MessageListener<Void>() {
        @Override
        public void onMessage(PubSubTopic topic, Void message, Bundle metadata) {
            // The notification carries no payload; it only triggers a fresh read of the vehicle
            // users.
            Log.d(LOG_TAG,"received owner verification notify");
            startUserListUpdateProcess();
        }
    };

    /**
     * Empties and persists the local list before the backend is asked to reset, so the local list
     * stays empty even if the request fails. The observer then publishes the response and re-reads
     * the list in both outcomes.
     */
    private void startResetDevice() {
        Log.d(LOG_TAG, "Start deleting user list in device.");
        mCurrentUserList = new UserListItem[0];
        saveUserListPersistence();

        mMessenger.publish(Channel.CLOUD_CHANNEL,
                SystemPubSubId.RolesAndRights.RUR_FACTORY_RESET_REQUEST, new FactoryResetRequest(),
                new MessageObservable(mFactoryResetRequestObserver));
    }

    /**
     * Builds an owner-verification request from the vehicle's VIN and the vehicle-supplied pairing
     * code. The VIN must be present with state 0; otherwise the vehicle gets PAIR_USER_RESPONSE 1
     * at once and nothing is sent to the backend.
     */
    private void sendingPairingRequestToBackend(PairingCode pairingCodeParingReq) {
        Log.d(LOG_TAG, "Start pairing main user.");
        VIN vinMsg = (VIN) mMessenger.get(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.VIN);

        if (null != vinMsg &&
                0 == vinMsg.getState()) {
            String vin = vinMsg.getValue();

            Pid pid = new Pid();
            pid.setPType(UserProxy.INTERN);
            pid.setPrimitiveTypeValue("");

            PairingType pairingType = new PairingType();
            pairingType.setBg(SystemConfigData.getInstance().getDeviceDiagnosticAddress());
            // The hash is the hex SHA-256 of the VIN, the proxy type name and the pairing code,
            // joined in that order. If hashing fails, an empty string is sent as the hash.
            pairingType.setHash(
                    computeHashForPairingCode(
                            vin,
                            UserProxy.INTERN.toString(),
                            pairingCodeParingReq.getPairingCode()));
            pairingType.setPid(pid);
            // The VIN fills both the serial-number field and the VIN field of the pairing.
            pairingType.setSnr(vin);
            pairingType.setVin(vin);

            OwnerVerificationRequest ovr = new OwnerVerificationRequest();
            ovr.setPairing(pairingType);

            /* Request to backend to start pairing */
            mMessenger.publish(Channel.CLOUD_CHANNEL,
                    SystemPubSubId.RolesAndRights.RUR_OWNER_VERIFICATION_REQUEST,
                    ovr,
                    new MessageObservable(mOwnerVerficationRequestObserver));
        } else {
            mMessenger.publish(Channel.VEHICLE_CHANNEL,
                    SystemPubSubId.RolesAndRights.PAIR_USER_RESPONSE, new UInt32(1L));
        }
    }

    /**
     * mOwnerVerficationRequestObserver is to handle successful and unsuccessful request sent to backend
     */
    private final MessageObserver mOwnerVerficationRequestObserver = new MessageObserver() {
        // Answers the pair request with 0 on success, or with the code from
        // getErrorCodeFromErrorMessage on failure. In both cases it then requests the user list so
        // the vehicle sees the outcome of the pairing.
        public void onSuccess(int id, PublicationReport report) {
            mMessenger.publish(Channel.VEHICLE_CHANNEL,
                    SystemPubSubId.RolesAndRights.PAIR_USER_RESPONSE, new UInt32(0L));

            /* Request for VehicleUsers */
            startUserListUpdateProcess();
        }

        public void onError(int id, PublicationReport report) {
            /* Extract Error Code from Exception Report */
            long errorCode = getErrorCodeFromErrorMessage(report);
            mMessenger.publish(Channel.VEHICLE_CHANNEL,
                    SystemPubSubId.RolesAndRights.PAIR_USER_RESPONSE, new UInt32(errorCode));

            /* Request for VehicleUsers */
            startUserListUpdateProcess();
        }
    };

    private final MessageObserver mFactoryResetRequestObserver = new MessageObserver() {
        // On success both request sources are answered with 0, each on its own topic and in its
        // own integer type.
        public void onSuccess(int id, PublicationReport report) {
            if (mFactoryResetRequestSource == FactoryResetRequestSource.RNR_DELETE_USER) {
                mMessenger.publish(Channel.VEHICLE_CHANNEL,
                        SystemPubSubId.RolesAndRights.DELETE_USER_RESPONSE, new UInt32(0L));
            } else if (mFactoryResetRequestSource == FactoryResetRequestSource.IAA_RESET_PRIMARYROLE) {
                mMessenger.publish(Channel.VEHICLE_CHANNEL,
                        SystemPubSubId.User.RESET_PRIMARYROLE_RESP, new UInt16(0));
            }
            /* Request for VehicleUsers */
            startUserListUpdateProcess();
        }

        // On failure, a delete is answered with the mapped error code as a UInt32, while a
        // primary-role reset is answered with a fixed 1 as a UInt16.
        public void onError(int id, PublicationReport report) {
            if (mFactoryResetRequestSource == FactoryResetRequestSource.RNR_DELETE_USER) {
                long errorCode = getErrorCodeFromErrorMessage(report);
                mMessenger.publish(Channel.VEHICLE_CHANNEL,
                        SystemPubSubId.RolesAndRights.DELETE_USER_RESPONSE, new UInt32(errorCode));
            } else if (mFactoryResetRequestSource == FactoryResetRequestSource.IAA_RESET_PRIMARYROLE) {
                mMessenger.publish(Channel.VEHICLE_CHANNEL,
                        SystemPubSubId.User.RESET_PRIMARYROLE_RESP, new UInt16(1));
            }

            /* Request for VehicleUsers */
            startUserListUpdateProcess();
        }
    };

    /**
     * A 204 result is taken as an empty user list and applied as one, which empties the sent and
     * stored list. Other results publish nothing here; list contents come in through
     * RUR_READING_VEHICLE_USER_RESPONSE on the cloud listener.
     */
    private final MessageObserver mUserListRequestObserver = new MessageObserver() {
        public void onSuccess(int id, PublicationReport report) {
            if (report.hasErrorCode() && report.getErrorCode() == 204) {
                Log.d(LOG_TAG, "Received Empty user list response from backend, update user list");
                handleUserListUpdateFromBackend(new VehicleUsers());
            }
        }
    };

    private SubscriptionListener mSubscriptionListener = new SubscriptionListener() {

        @Override
        public void onSubscriptionChanged(OnlineServiceId onlineService, Subscription subscription) {
            if (onlineService.equals(OnlineServiceId.VEHICLE_USERS)) {
                // Only a change from disabled to enabled starts a list read; switching the service
                // off is just logged and keeps the current list. The field is updated after the
                // comparison so the next callback compares against this state.
                if (!mSubscriptionEnabled && subscription.isEnabled()) {
                    Log.d(LOG_TAG, "Updating subscription: service enabled");
                    startUserListUpdateProcess();
                } else if (mSubscriptionEnabled && !subscription.isEnabled()) {
                    Log.d(LOG_TAG, "Updating subscription: service disabled");
                }
                mSubscriptionEnabled = subscription.isEnabled();
            }
        }
    };

    /**
     * Sends to the vehicle before saving because sendUserListToVal is where mCurrentUserList and
     * mCurrentPrimaryUserInfo get replaced; saving first would persist the old values.
     */
    private void handleUserListUpdateFromBackend(VehicleUsers vehicleUsers) {
        /* Send List of Users to VAL */
        sendUserListToVal(vehicleUsers);

        /* Save to Persistence */
        saveUserListPersistence();
    }

    /**
     * Sends the current list unchanged with isNewUserList false, as done at start-up.
     */
    public void sendUserListToVal() {
        sendUserListToVal(null);
    }

    /**
     * Publishes mCurrentUserList and, in IAA PSO mode, the primary user's name. When backend users
     * are given, checkForUserListChange may replace mCurrentUserList first, and its result becomes
     * isNewUserList; without them the flag stays false. The item count always equals the array
     * length.
     */
    private void sendUserListToVal(VehicleUsers vehicleUsers) {

        final UserListUpdate userListUpdate = new UserListUpdate();

        // default: no new user list
        userListUpdate.setIsNewUserList(false);

        // check for change in user list; this updates mCurrentUserList if a change is detected
        if (vehicleUsers != null) {
            userListUpdate.setIsNewUserList(checkForUserListChange(vehicleUsers));
        }
        userListUpdate.setUserListItems(mCurrentUserList);
        userListUpdate.setSendItemCount(mCurrentUserList.length);

        mMessenger.publish(Channel.VEHICLE_CHANNEL,
                SystemPubSubId.RolesAndRights.USER_LIST_UPDATE, userListUpdate);

        // The name comes from the first list entry of primary type and is split on single spaces.
        // Only the first two parts are used, so "first middle last" gives first name "first" and
        // family name "middle", and a single word gives an empty family name.
        if (mNominateUser == NominateUser.NOMINATE_USER_IAA_PSO) {

            String fullUserName = null;

            for (UserListItem userListItem: mCurrentUserList) {
                if (userListItem.getUserType() == BAP_PRIMARY_USER_TYPE) {
                    fullUserName = userListItem.getUserName();
                    break;
                }
            }

            if (fullUserName != null) {
                String firstname, lastname;
                String[] nameSplit = fullUserName.split(" ");
                firstname = nameSplit[0];

                if (nameSplit.length > 1) {
                    lastname = nameSplit[1];
                } else {
                    lastname = "";
                }

                // The existing info object is kept when both names match, which preserves its
                // login name. Any other case replaces it with a fresh object carrying only the two
                // names. With no primary entry, an empty object is published.
                if (mCurrentPrimaryUserInfo != null && mCurrentPrimaryUserInfo.getFirstName() != null && mCurrentPrimaryUserInfo.getFamilyName() != null &&
                        mCurrentPrimaryUserInfo.getFirstName().equals(firstname) && mCurrentPrimaryUserInfo.getFamilyName().equals(lastname)) {
                    // nop, nothing has changed
                } else {
                    mCurrentPrimaryUserInfo = new UserPrimaryUserInfo();
                    mCurrentPrimaryUserInfo.setFirstName(firstname);
                    mCurrentPrimaryUserInfo.setFamilyName(lastname);
                }
            } else {
                mCurrentPrimaryUserInfo = new UserPrimaryUserInfo();
            }

            mMessenger.publish(Channel.VEHICLE_CHANNEL,
                    SystemPubSubId.User.UPDATE_PRIMARY_USER_INFO, mCurrentPrimaryUserInfo);
        }
    }

    /**
     * Rebuilds the list from entries User$0, User$1 and so on, expecting as many entries as the
     * store holds. Each entry is a type digit followed by the name, so "0name" loads as a primary
     * user named "name" at position 1. A missing, empty or non-numeric entry stops the loop, and
     * the list is cut to the entries read before it.
     */
    private void loadCurrentUserList() {

        final int listSize = mUserListPersistence.getAll().size();
        Log.d(LOG_TAG, "Size of user list: " + listSize);

        final UserListItem[] loadedUserList = new UserListItem[listSize];
        String userString = null;
        int pos = 0;
        short userType = 1;
        for (pos = 0; pos < listSize; pos++) {

            // get (user type + user name) string from persistence
            userString = mUserListPersistence.getString("User$" + pos, null);

            // no more entries?
            if ((userString == null) || (userString.length() < 1)) {
                break;
            }

            // get user type
            try {
                userType = Short.parseShort(userString.substring(0, 1));
            } catch (NumberFormatException e) {
                break;
            }

            Log.d(LOG_TAG, "UserList["+pos+"]: " + userString.substring(1));

            loadedUserList[pos] = new UserListItem(
                    (short)(pos + 1),
                    userString.substring(1),
                    userType,
                    BAP_VEHICLE_USER_ACTIVE);
        }

        // If the loop stopped early, pos is the number of good entries, and the array is copied
        // down to that length so no null slot reaches the vehicle.
        if (pos == loadedUserList.length) {
            Log.d(LOG_TAG, "pos = loadedUserList: " + pos);
            mCurrentUserList = loadedUserList;
        } else {
            Log.d(LOG_TAG, "currentUserListSize: " + pos);
            mCurrentUserList = new UserListItem[pos];
            for (int i = 0; i < pos; i++) {
                mCurrentUserList[i] = loadedUserList[i];
            }
        }

        String firstname = mUserInfoPersistence.getString("firstname", "");
        String lastname = mUserInfoPersistence.getString("lastname", "");
        String loginName = mUserInfoPersistence.getString("loginName", "");
        // A missing or unknown stored mode name falls back to plain nomination. In that mode no
        // primary info is kept; otherwise the stored first name, family name and login are
        // restored.
        try {
            mNominateUser = NominateUser.valueOf(mUserInfoPersistence.getString("userLoginType", NominateUser.NOMINATE_USER.name()));
        } catch(Exception e) {
            mNominateUser = NominateUser.NOMINATE_USER;
        }

        if (mNominateUser == NominateUser.NOMINATE_USER) {
            mCurrentPrimaryUserInfo = null;
        } else {
            mCurrentPrimaryUserInfo = new UserPrimaryUserInfo();
            mCurrentPrimaryUserInfo.setFirstName(firstname);
            mCurrentPrimaryUserInfo.setFamilyName(lastname);
            mCurrentPrimaryUserInfo.setUserName(loginName);
        }
    }

    /**
     * Returns the SHA-256 of the three joined strings, hex encoded by TypeConvertUtils over the 32
     * bytes the digest writes. getBytes uses the platform default charset. Any exception is logged
     * and yields an empty string.
     */
    private String computeHashForPairingCode(
            String vin,
            String pType,
            String pairingCode) {

        try {
            MessageDigest messageDigest;

            try {
                messageDigest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }

            byte[] digest = new byte[80]; // buffer large enough for the digest

            String inputString = vin + pType + pairingCode;

            byte[] inputBytes = inputString.getBytes();
            messageDigest.update(inputBytes, 0, inputBytes.length);

            int digestLength = 0;

            try {
                digestLength = messageDigest.digest(digest, 0, digest.length);
            } catch (DigestException e) {
                throw new RuntimeException(e);
            }

            return TypeConvertUtils.getHexStringFromByteArray(digest, digestLength);

        } catch (Exception e) {
            Log.e(LOG_TAG, "computeHashForPairingCode() exception " + e.getMessage(), e);
            return "";
        }
    }

    /**
     * Builds the new user list from the backend users (at most 10 entries, the primary user is kept)
     * and replaces the current user list if it differs.
     * Returns whether a change was detected.
     */
    private boolean checkForUserListChange(VehicleUsers vehicleUsers) {
        Log.d(LOG_TAG, "Checking for change in user list. User list size: "
                + mCurrentUserList.length);

        // Positions are numbered from 1 in backend order. With 12 backend users and the primary as
        // the 12th, the first loop fills slots 0 to 9 from the first ten users and breaks when pos
        // reaches 10. The second loop then writes the primary into slot 0 with position number 10,
        // replacing the first user.
        if (vehicleUsers.getReadableName().size() < 10) {
            Log.d(LOG_TAG, "New user list size = " + vehicleUsers.getReadableName().size());
            mTempUserList = new UserListItem[vehicleUsers.getReadableName().size()];
        } else {
            Log.d(LOG_TAG, "New user list reached max data length: " + 10);
            mTempUserList = new UserListItem[10];
        }

        int pos = 1;
        boolean isHasMainUser = false;
        for (Object entry : vehicleUsers.getReadableName()) {
            ReadableName name = (ReadableName) entry;

            short userType = mapVehicleUserTypeFromOsamToBap(name.getVehicleUserType());
            short userLoginState = BAP_VEHICLE_USER_ACTIVE;

            mTempUserList[pos -1] = new UserListItem(
                    (short)pos,
                    name.getPrimitiveTypeValue(),
                    userType,
                    userLoginState);

            if (userType == BAP_PRIMARY_USER_TYPE) {
                isHasMainUser = true;
            }

            if (pos >= 10) {
                break;
            }

            ++pos;
        }

        /* If primary user is not in the latest 10 entries, so add it to the user list */
        if ((vehicleUsers.getReadableName().size() > 10)
                && (!isHasMainUser)) {
            for (Object entry : vehicleUsers.getReadableName()) {
                ReadableName user = (ReadableName) entry;
                short userType = mapVehicleUserTypeFromOsamToBap(user.getVehicleUserType());
                short userLoginState = BAP_VEHICLE_USER_ACTIVE;

                if (mapVehicleUserTypeFromOsamToBap(user.getVehicleUserType()) == BAP_PRIMARY_USER_TYPE) {
                    mTempUserList[0] = new UserListItem(
                            (short)pos,
                            user.getPrimitiveTypeValue(),
                            userType,
                            userLoginState);
                }
            }
        }

        // Lists of equal length are compared slot by slot on type, name and login state, so the
        // same users in a different order count as a change. Two empty lists are reported as
        // changed, so an empty backend list still reaches the vehicle flagged as new.
        if (mTempUserList.length == mCurrentUserList.length) {
            if (mTempUserList.length == 0) {
                mCurrentUserList = mTempUserList;
                return true;
            }

            for (int i = 0; i < mTempUserList.length; i++) {
                if ((mCurrentUserList[i].getUserType() != mTempUserList[i].getUserType())
                        || (!mCurrentUserList[i].getUserName().contentEquals(mTempUserList[i].getUserName()))
                        || (mCurrentUserList[i].getUserLoginState() != mTempUserList[i].getUserLoginState())) {
                    Log.d(LOG_TAG, "Change in user list detected: "
                            + mTempUserList[i].getUserName());
                    mCurrentUserList = mTempUserList;
                    return true;
                }
                Log.d(LOG_TAG, "No change in user list entry " + i + " detected: "
                        + mTempUserList[i].getUserName());
            }
            Log.d(LOG_TAG, "checking: there is no change in the userList");
            return false;
        }
        // Any change in size replaces the list outright.
        Log.d(LOG_TAG, "Change in user list size detected: New list is "
                + mTempUserList.length + " old user list is: " + mCurrentUserList.length);
        mCurrentUserList = mTempUserList;
        return true;
    }

    /**
     * Only Primary maps to type 0; Secondary, any other value and null all map to the secondary
     * type 1.
     */
    private short mapVehicleUserTypeFromOsamToBap(VehicleUserType input) {
        return VehicleUserType.Primary.equals(input)
                ? BAP_PRIMARY_USER_TYPE
                : VehicleUserType.Secondary.equals(input)
                ? BAP_SECONDARY_USER_TYPE
                : BAP_SECONDARY_USER_TYPE;
    }

    private void startUserListUpdateProcess() {
        startUserListUpdateProcess(null);
    }

    /**
     * The job id is attached only when the read was triggered by an update job from the cloud;
     * every other trigger sends a request without it. The answer arrives through the cloud
     * listener, or through mUserListRequestObserver for a 204.
     */
    private void startUserListUpdateProcess(UpdateVehicleUsersJob job) {
        ReadingVehicleUserListRequest req = new ReadingVehicleUserListRequest();
        if (job != null) {
            req.setJobId(job.getId());
        }

        /* Request for VehicleUsers */
        mMessenger.publish(Channel.CLOUD_CHANNEL,
                SystemPubSubId.RolesAndRights.RUR_READING_VEHICLE_USER_REQUEST, req,
                new MessageObservable(mUserListRequestObserver));
    }

    /**
     * Clears both stores before writing so entries from a longer earlier list do not linger and
     * reload as users. Each user is stored under User$index as its type digits followed by its
     * name, the format loadCurrentUserList parses.
     */
    private void saveUserListPersistence() {
        /* Save user list to Persistence */
        SharedPreferences.Editor editor = mUserListPersistence.edit();
        editor.clear();
        for (int i = 0; i < mCurrentUserList.length; i++) {

            //put two parts (userType + userName) in same entry
            editor.putString("User$" + i,
                    mCurrentUserList[i].getUserType()+""+mCurrentUserList[i].getUserName());
        }
        editor.commit();

        editor = mUserInfoPersistence.edit();
        editor.clear();

        if (mCurrentPrimaryUserInfo != null) {
            editor.putString("firstname", mCurrentPrimaryUserInfo.getFirstName());
            editor.putString("lastname", mCurrentPrimaryUserInfo.getFamilyName());
            editor.putString("loginName", mCurrentPrimaryUserInfo.getUserName());
        } else {
            editor.putString("firstname", null);
            editor.putString("lastname", null);
            editor.putString("loginName", null);
        }

        // The mode name is written so loadCurrentUserList can restore it, defaulting to plain
        // nomination when unset; userLoginTypeRuRv1Active records whether the mode is IAA PSO.
        editor.putString("userLoginType", mNominateUser != null ? mNominateUser.name() : NominateUser.NOMINATE_USER.name());
        editor.putBoolean("userLoginTypeRuRv1Active", mNominateUser == NominateUser.NOMINATE_USER_IAA_PSO);
        editor.commit();
    }

    /**
     * Maps the HTTP status and the backend error of a failed request to the error code sent to VAL.
     */
    private long getErrorCodeFromErrorMessage(PublicationReport report) {

        // Starts at 1, the fallback for any status or backend code not matched below. The backend
        // code and description come from an ErrorResponse body when present and stay empty
        // otherwise. For example, status 400 with a code starting with the expired-pairing-code
        // prefix yields 16, and status 503 or 901 yields 12 whatever the body says.
        long errorCode = 1;

        final int udsStatusCode = report.getErrorCode();

        String mbbErrorCodeString = "";
        String mbbErrorCodeDescription = "";

        final Object errorResponse = report.getResponse();
        if (errorResponse instanceof ErrorResponse) {
            final ErrorType error = ((ErrorResponse)errorResponse).getError();
            if (error != null) {
                mbbErrorCodeString = error.getErrorCode();
                mbbErrorCodeDescription = error.getDescription();
            }
        }

        // Failed due to client error
        if (udsStatusCode == 400) {
            // Prefixes are tried in order and the first hit wins. The description is checked
            // against LOGIN_INVALID only if no code prefix matched.
            if (mbbErrorCodeString.startsWith(INVALID_PAYLOAD)) {
                errorCode = 1;
            }
            else if (mbbErrorCodeString.startsWith(REG_DATA_CORRUPT)) {
                errorCode = 1;
            }
            else if (mbbErrorCodeString.startsWith(REG_USER_LOCKED)) {
                errorCode = 1;
            }
            else if (mbbErrorCodeString.startsWith(REG_EXPIRED_PAIRINGCODE)) {
                errorCode = 16;
            }
            else if (mbbErrorCodeString.startsWith(REG_NO_PAIRING)) {
                errorCode = 17;
            }
            else if (mbbErrorCodeString.startsWith(MALFORMED_REQUEST_URI)) {
                errorCode = 13;
            }
            else if (mbbErrorCodeDescription.equals(LOGIN_INVALID)) {
                errorCode = 15;
            }
        }
        // Failed due to server error
        else if (udsStatusCode == 500) {
            // A generic mbbc. code gives 13 only when the description starts with the
            // owner-verification text; otherwise a status 500 stays at 1.
            if (mbbErrorCodeString.startsWith(RESOURCE_MISSING)) {
                errorCode = 13;
            }
            else if (mbbErrorCodeString.startsWith(MBBC_WILDCARD)) {
                if (mbbErrorCodeDescription.startsWith(VERIFICATION_OF_OWNER_WITH_VIN)) {
                    errorCode = 13;
                }
            }
        }
        // Failed due to service unavailable or general cloud failure
        else if (udsStatusCode == 503 ||
                udsStatusCode == 901) {
            errorCode = 12;
        }
        // Failed due to communication error to the Portal
        else if ((udsStatusCode == 504) ||
                (udsStatusCode == 502)) {
            // Statuses 502 and 504 give 14 only with the communication-failure prefix; otherwise
            // the result stays 1.
            if (mbbErrorCodeString.startsWith(COMMUNICATION_FAILED)) {
                errorCode = 14;
            }
        }
        return errorCode;
    }

    /**
     * First step of nomination. It stores the vehicle-supplied F-PIN and login and sets the
     * in-progress flag before publishing, so they are in place when the challenge answer reaches
     * nominatePrimaryUserViaFpin. The observer handles only errors; the challenge itself arrives
     * on the cloud listener. A request while another is active goes through
     * sendFpinErrorResponseToVal with status 500, which maps to 0x01.
     */
    private void sendFpinChallengeRequestToBackend(VehiclePin vehiclePinParingReq) {
        if(!mIsFpinTransmissionActive) {
            MessageObserver mFpinChallengeObserver = new MessageObserver() {
                @Override
                public void onError(int id, PublicationReport exceptionReport) {
                    Log.e(LOG_TAG, "Sending of F-PIN Challenge Request failed. Error Code: " + exceptionReport.getErrorCode());
                    sendFpinErrorResponseToVal(exceptionReport);
                }
            };
            MessageObservable fPinChallengeObservable = new MessageObservable(mFpinChallengeObserver);

            setFpiTransmissionState(true, vehiclePinParingReq.getVehiclePin(), vehiclePinParingReq.getUserLogin());

            mMessenger.publish(Channel.CLOUD_CHANNEL,
                    SystemPubSubId.RolesAndRights.RUR_FPIN_CHALLENGE_REQUEST, new FpiTransmissionPreparationRequest(),
                    fPinChallengeObservable);
        } else {
            Log.e(LOG_TAG, "F-PIN Challenge Request rejected. Reason: Primary User nomination already in progress");
            sendFpinErrorResponseToVal(new PublicationReportImpl(500));
        }
    }

    /**
     * Second step: sends the nominate request with the stored login, the challenge as received and
     * the hash of the stored F-PIN with that challenge, all as metadata rather than in the request
     * body. It proceeds only while the flag set by the challenge request is on; otherwise it
     * answers with status 500.
     */
    private void nominatePrimaryUserViaFpin(FpinChallenge fPinChallenge) {
        Bundle metadata = new Bundle();
        metadata.putString("portalUser", mCurrentFpinUsername);
        metadata.putString("challenge", fPinChallenge.getChallenge());
        metadata.putString("f-pin-hash", computeHashForFpin(mCurrentFpin, fPinChallenge.getChallenge()));
        if(mIsFpinTransmissionActive) {
            MessageObserver nominateUserObserver = new MessageObserver() {
                @Override
                public void onSuccess(int id, PublicationReport report) {
                    Log.e(LOG_TAG, "F-PIN Request successfully sent to the backend");

                    // Plain nomination succeeds as soon as the request is accepted. In IAA PSO
                    // mode only a 204 is handled here: it clears the local users and primary info,
                    // sends and stores the empty list, and answers with code 75. Any other success
                    // waits for the nominate answer on the cloud listener.
                    if (mNominateUser == NominateUser.NOMINATE_USER) {
                        sendFpinSuccessResponse();
                    }
                    else if (mNominateUser == NominateUser.NOMINATE_USER_IAA_PSO) {
                        if (report.getErrorCode() == 204) {
                            Log.e(LOG_TAG, "Fleet Mode Login Success. Status Received : 204");
                            setFpiTransmissionState(false, "", "");
                            mCurrentUserList = new UserListItem[0];
                            mCurrentPrimaryUserInfo = null;

                            sendUserListToVal(new VehicleUsers());
                            saveUserListPersistence();

                            final short valErrorCode = 75;
                            // By this point sendUserListToVal, finding no primary entry, has
                            // replaced the cleared info with an empty UserPrimaryUserInfo, and
                            // that object goes into the response.
                            IAAVehiclePinResp resp = new IAAVehiclePinResp(valErrorCode, mCurrentPrimaryUserInfo);

                            mMessenger.publish(Channel.VEHICLE_CHANNEL,
                                    SystemPubSubId.RolesAndRights.NOMINATE_USER_IAA_PSO_RESPONSE, resp);
                        }
                    }
                }

                @Override
                public void onError(int id, PublicationReport exceptionReport) {
                    Log.e(LOG_TAG, "Sending of F-PIN Nominate User Request failed. Error Code: " + exceptionReport.getErrorCode());
                    sendFpinErrorResponseToVal(exceptionReport);
                }
            };
            mMessenger.publish(Channel.CLOUD_CHANNEL,
                    SystemPubSubId.RolesAndRights.RUR_NOMINATE_THE_PRIMARY_USER_REQUEST,
                    new NominateThePrimaryUserRequest(), metadata,
                    new MessageObservable(nominateUserObserver));
        } else {
            Log.e(LOG_TAG, "Invalid execution flow. F-PIN preparation should be done before nominating a user using F-PIN");
            sendFpinErrorResponseToVal(new PublicationReportImpl(500));
        }
    }

    /**
     * Ends the exchange by clearing the flag and the stored F-PIN. It then maps the HTTP status,
     * and for a 400 the backend error code, to a vehicle code sent on the topic of the current
     * mode.
     */
    private void sendFpinErrorResponseToVal(PublicationReport report) {
        setFpiTransmissionState(false, "", "");

        final int udsStatusCode = report.getErrorCode();

        String errCode = "";
        final Object errorResponse = report.getResponse();
        if (errorResponse instanceof ErrorResponse) {
            final ErrorType error = ((ErrorResponse)errorResponse).getError();
            if (error != null) {
                errCode = error.getErrorCode();
            }
        }

        short valErrorCode;

        switch (udsStatusCode) {
            case 400: // BAD REQUEST
                // Codes are tested from invalidFPin.9 down with contains, and the first hit wins.
                // fPinLocked shares 0x10 with invalidFPin.0, and any other 400 gives 0x0F.
                if (errCode.contains("invalidFPin.9")) {
                    valErrorCode = 0x19;
                } else if (errCode.contains("invalidFPin.8")) {
                    valErrorCode = 0x18;
                } else if (errCode.contains("invalidFPin.7")) {
                    valErrorCode = 0x17;
                } else if (errCode.contains("invalidFPin.6")) {
                    valErrorCode = 0x16;
                } else if (errCode.contains("invalidFPin.5")) {
                    valErrorCode = 0x15;
                } else if (errCode.contains("invalidFPin.4")) {
                    valErrorCode = 0x14;
                } else if (errCode.contains("invalidFPin.3")) {
                    valErrorCode = 0x13;
                } else if (errCode.contains("invalidFPin.2")) {
                    valErrorCode = 0x12;
                } else if (errCode.contains("invalidFPin.1")) {
                    valErrorCode = 0x11;
                } else if (errCode.contains("invalidFPin.0")) {
                    valErrorCode = 0x10;
                } else if (errCode.contains("fPinLocked")) {
                    valErrorCode = 0x10;
                } else if (errCode.contains("userNotVerified")) {
                    valErrorCode = 0x0A;
                } else {
                    valErrorCode = 0x0F;
                }
                break;
            case 401: // UNAUTHORIZED
                valErrorCode = 0x0B;
                break;
            case 403: // FORBIDDEN
                valErrorCode = 0x0D;
                break;
            case 404: // NOT FOUND
                valErrorCode = 0x0A;
                break;
            case 406: // NOT ACCEPTABLE
                valErrorCode = 0x07;
                break;
            case 415: // UNSUPPORTED MEDIA TYPE
                valErrorCode = 0x07;
                break;
            default: // Other
                valErrorCode = 0x01;
                break;
        }

        // Plain nomination sends the code as is. IAA PSO clears the primary info, translates the
        // code through ENI_IAA_ERROR_MAPPING and sends it with null info, so a 406, which gives
        // 0x07, has no entry and is sent as 1.
        if (mNominateUser == NominateUser.NOMINATE_USER) {
            mMessenger.publish(Channel.VEHICLE_CHANNEL,
                    SystemPubSubId.RolesAndRights.NOMINATE_USER_RESPONSE, new UInt8(valErrorCode));
        } else if (mNominateUser == NominateUser.NOMINATE_USER_IAA_PSO) {
            mCurrentPrimaryUserInfo = null;
            IAAVehiclePinResp resp = new IAAVehiclePinResp(ENI_IAA_ERROR_MAPPING.getOrDefault(valErrorCode, (short)0x01), mCurrentPrimaryUserInfo);
            mMessenger.publish(Channel.VEHICLE_CHANNEL,
                    SystemPubSubId.RolesAndRights.NOMINATE_USER_IAA_PSO_RESPONSE, resp);
        }
    }

    /**
     * Plain-mode success: clears the exchange state and answers NOMINATE_USER_RESPONSE with 0.
     */
    private void sendFpinSuccessResponse() {
        final short valSuccessCode = 0x00;
        Log.d(LOG_TAG, "F-PIN sent successfully and new primary user is registered");
        setFpiTransmissionState(false, "", "");
        mMessenger.publish(Channel.VEHICLE_CHANNEL,
                SystemPubSubId.RolesAndRights.NOMINATE_USER_RESPONSE, new UInt8(valSuccessCode));
    }

    /**
     * IAA PSO success: takes the first entry typed Primary that has a name, splits it on spaces as
     * sendUserListToVal does, and answers with status 0, the names and the stored portal login.
     * The login is read before setFpiTransmissionState empties it. The info is kept as
     * mCurrentPrimaryUserInfo for later list updates and persistence.
     */
    private void sendFpinSuccessResponse(VehicleUsers vehicleUsers) {
        String fullUserName = null;
        String firstname = "", lastname = "";

        for (Object entry : vehicleUsers.getReadableName()) {
            ReadableName readableName = (ReadableName) entry;
            if (readableName.hasVehicleUserType() &&
                    (VehicleUserType.Primary.equals(readableName.getVehicleUserType()) &&
                            readableName.hasPrimitiveTypeValue())) {
                fullUserName = readableName.getPrimitiveTypeValue();
                break;
            }
        }

        if (fullUserName != null && !fullUserName.isEmpty()) {
            String[] nameSplit = fullUserName.split(" ");
            firstname = nameSplit[0];

            if (nameSplit.length > 1) {
                lastname = nameSplit[1];
            }
        }

        short status = 0;

        UserPrimaryUserInfo userInfo = new UserPrimaryUserInfo();
        userInfo.setUserName(mCurrentFpinUsername);
        userInfo.setFirstName(firstname);
        userInfo.setFamilyName(lastname);

        IAAVehiclePinResp iAAVehiclePinResp = new IAAVehiclePinResp(status, userInfo);
        Log.d(LOG_TAG, "F-PIN sent successfully and new primary user is registered (BAP IAA PSO)");
        setFpiTransmissionState(false, "", "");
        mMessenger.publish(Channel.VEHICLE_CHANNEL,
                SystemPubSubId.RolesAndRights.NOMINATE_USER_IAA_PSO_RESPONSE, iAAVehiclePinResp);

        mCurrentPrimaryUserInfo = userInfo;
    }

    // SHA-256 over the F-PIN bytes with the 4 challenge bytes written after it, hex encoded
    private String computeHashForFpin(String fpin, String challengeAsHexString) {

        // A failure anywhere, including a challenge that is not valid hex or decodes to fewer than
        // four bytes, lands in the catch below, which reports status 406 and returns an empty
        // hash.
        try {
            MessageDigest messageDigest;

            try {
                messageDigest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }

            byte[] digest = new byte[80]; // buffer large enough for the digest

            // 4 spaces are appended to the F-PIN as room for the 4 byte challenge
            String inputString = fpin + "    ";
            byte[] challengeBytes = new byte[0];

            try {
                challengeBytes = Codec.decodeHex(challengeAsHexString.toCharArray());
            } catch (DecoderException ex) {
                throw new RuntimeException(ex);
            }

            // the byte representation of the F-PIN followed by the 4 spaces
            byte[] inputBytes = inputString.getBytes();

            /*
             * challenge should be concatenated with pin destructively meaning, the spaces are replaced
             * by challenge. for example, F-PIN = 123456 and challenge = 0x41 42 43 44,
             * therefore inputString should now be 123456ABCD
             */
            System.arraycopy(challengeBytes, 0, inputBytes, fpin.length(), 4);

            messageDigest.update(inputBytes, 0, inputBytes.length);

            int digestLength = 0;

            try {
                digestLength = messageDigest.digest(digest, 0, digest.length);
            } catch (DigestException e) {
                throw new RuntimeException(e);
            }

            // remove unused trailing digest bytes
            byte[] digestBytes = Arrays.copyOfRange(digest, 0, digestLength);

            // hex encode the result
            return Codec.encodeHexString(digestBytes);

        } catch (RuntimeException e) {
            // Status 406 maps to 0x07 in sendFpinErrorResponseToVal, which also clears the
            // exchange state.
            Log.e(LOG_TAG, "computeHashForFpin() exception: " + e.getMessage());
            sendFpinErrorResponseToVal(new PublicationReportImpl(406));
            return "";
        }
    }

    /**
     * The only writer of the three F-PIN fields. Callers pass true with the vehicle's F-PIN and
     * login to start an exchange, and false with empty strings to end it.
     */
    private void setFpiTransmissionState(boolean isFPinTransmissionActive, String fPin, String username) {
        mIsFpinTransmissionActive = isFPinTransmissionActive;
        mCurrentFpin = fPin;
        mCurrentFpinUsername = username;
    }
}
