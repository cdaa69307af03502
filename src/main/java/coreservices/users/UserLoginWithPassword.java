/*
 * Runs one user login with user name and password as a chain of asynchronous steps, and reports a
 * single short result code to the stored response object. After a local check of the credentials,
 * UserAuthentication yields the SSO and MBB ids. These drive a basic-profile request on the cloud
 * channel; its response triggers a SPIN request, the decrypted SPIN triggers a vehicle-user
 * request, and that response creates or updates the backend user. mSsoId, mMbbId, mUserProfileMap
 * and mSpin are filled in that order and read by later steps. Each failure and the final success
 * go through sendResultToVal, which publishes the result and calls close() to unsubscribe the
 * listener.
 */
package coreservices.users;

import coreservices.authentication.UserAuthentication;
import coreservices.authentication.UserAuthenticationResultListener;
import coreservices.pubsub.Channel;
import coreservices.pubsub.MessageListener;
import coreservices.pubsub.MessageObservable;
import coreservices.pubsub.MessageObserver;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.PublicationReport;
import coreservices.pubsub.SystemPubSubId;
import coreservices.users.util.SpinCoding;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.securitypin.GetSecurityPinRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.securitypin.SecurityPinResponse;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.securitypin.SecurityPinType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.userdata.GetVehicleUserRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.userdata.GetVehicleUserResponse;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.userdata.UserType;
import domain.vehicle.v1.models.UserLoginWithPasswordResp;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import mitetec.os.Bundle;
import mitetec.util.Log;

/**
 * State machine of one IAA user login using user name and password.
 */
public class UserLoginWithPassword {
    private static final String LOG_TAG = "UserLoginWithPassword";

    /**
     * Passed to the authentication listener's own onError when a success callback lacks an id; it
     * matches no case there, so the login reports result 1.
     */
    private static final int ERROR_CODE_WRONG_USER = 55; // Error code used for an invalid authentication response.
    /**
     * Put into the SPIN request's #Meta#TimeToLiveSeconds metadata entry.
     */
    private static final int SPIN_RETRIEVE_TTL_IN_SECONDS = 30; // TTL in seconds of a Spin request message.

    private final UserManagement mUserManagement;
    private final UserAuthentication mAuthenticationService;
    /**
     * Receiver of the single result; loginUser sets it and close() nulls it, so any later call to
     * sendResultToVal publishes nothing.
     */
    private UserListManagerService.UserVehicleRespObject mValResp;

    /**
     * Owned by this login: the constructor subscribes on it and close() unsubscribes.
     */
    private Messenger mMessenger = null;
    private String mSsoId = null; // SSO id from the authentication result (null until authentication succeeded)
    private String mMbbId = null; // MBB id from the authentication result (null until authentication succeeded)
    /**
     * Stays null if decryption fails, and the login then stops with result 57 before the user
     * request is sent.
     */
    private String mSpin = null; // The final obtained spin value.
    /**
     * Applied to the user in doUserLoginSucceed, after the user record has been created or
     * updated.
     */
    private Map mUserProfileMap = null; // Map containing all individual key-value pairs for a User after login/authentication.

    /**
     * Listener for the 3 incoming cloud responses of the login process.
     */
    private MessageListener mCloudMessageListener = new MessageListener() {
        @Override
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
            // One listener serves all three subscriptions, so the channel and id pair picks the
            // handler, and any other id is ignored.
            if (Channel.CLOUD_CHANNEL.equals(channel) && SystemPubSubId.User.Cloud.USER_GET_RESP.equals(id)) {
                handleGetUserResponse(message);
            } else if (Channel.CLOUD_CHANNEL.equals(channel) && SystemPubSubId.User.Cloud.BASIC_USER_LOGIN_PROFILE_RESPONSE.equals(id)) {
                handleBasicUserProfileResponse(message);
            } else if (Channel.CLOUD_CHANNEL.equals(channel) && SystemPubSubId.User.Cloud.RETRIEVE_SPIN_RESP.equals(id)) {
                handleGetSpinResponse(message);
            }
        }
    };

    /**
     * A message observer to observe the error status of USER_GET_REQ - publishing.
     */
    private final MessageObserver mBackendUserReqObserver = new MessageObserver() {

        @Override
        public void onError(int result, PublicationReport info) {
            Log.d(LOG_TAG, "Error sending VehicleUserRequest");
            handleError(info);
        }
    };

    /**
     * A message observer to observe the error status of BASIC_USER_LOGIN_PROFILE_REQUEST - publishing.
     */
    private final MessageObserver mBasicUserProfileRequestObserver = new MessageObserver() {

        @Override
        public void onError(int result, PublicationReport info) {
            Log.d(LOG_TAG, "Error sending BasicUserProfileRequest");
            handleError(info);
        }
    };

    /**
     * A message observer to observe the status of RETRIEVE_SPIN_REQ - publishing.
     */
    private final MessageObserver mGetSpinReqObserver = new MessageObserver() {

        @Override
        public void onSuccess(int result, PublicationReport info) {
            // A publication can succeed yet carry status 204, which the log treats as no SPIN
            // defined; the login then ends with 57 and closes, so no SPIN response is awaited.
            if (null != info && info.hasErrorCode() && info.getErrorCode() == 204) {
                Log.d(LOG_TAG, "No SPIN defined for user. NO_CONTENT_204 received - mbbId: " + mMbbId);
                sendResultToVal((short) 57);
            }
        }

        @Override
        public void onError(int result, PublicationReport info) {
            Log.d(LOG_TAG, "Error sending GetSpinRequest");
            handleError(info);
        }
    };

    /**
     * Map a publication error to a result code and send it.
     * @param info - the publication report.
     */
    private void handleError(PublicationReport info) {

        short errorCodeToVal;
        // Only an HTTP status of 403 maps to 22; any other status, a null report, or a report
        // without an error code gives 20.
        if (null != info && info.hasErrorCode()) {
            int httpStatusCode = info.getErrorCode();
            if (httpStatusCode == 403) {
                errorCodeToVal = 22;
            } else {
                errorCodeToVal = 20;
            }
        } else { // If info is null or it does not have errorCode.
            errorCodeToVal = 20;
        }
        sendResultToVal(errorCodeToVal);
    }

    /**
     * The subscriptions are made before any request is published, and they stay in place until
     * close() runs.
     */
    UserLoginWithPassword(UserManagement userManagement) {
        mUserManagement = userManagement;
        mAuthenticationService = new UserAuthentication();
        mMessenger = new Messenger();
        mMessenger.subscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.User.Cloud.USER_GET_RESP, mCloudMessageListener);
        mMessenger.subscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.User.Cloud.BASIC_USER_LOGIN_PROFILE_RESPONSE, mCloudMessageListener);
        mMessenger.subscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.User.Cloud.RETRIEVE_SPIN_RESP, mCloudMessageListener);
    }

    /**
     * Login an existing user to BACKEND with User name and password.
     * @param userName - the requested user name login for backend.
     * @param password - the requested user password for backend.
     * @param respObj - the UserVehicleRespObject for sending the response.
     */
    void loginUser(final String userName, final String password, final UserListManagerService.UserVehicleRespObject respObj) {

        Log.d(LOG_TAG, "LoginUser starting...");
        mValResp = respObj;

        // A null or empty user name or password ends the login at once with 30, without contacting
        // the authentication service.
        if (null == userName || 0 >= userName.length() || null == password || 0 >= password.length()) {
            // The password itself is never logged; only "null" or "***" appears.
            Log.d(LOG_TAG, "LoginUser userName or password is null -> User-> [" + userName + "], password ["
                    + (null == password ? "null" : "***") + "]");
            sendResultToVal((short) 30);
        } else {
            mAuthenticationService.requestUserAuthentication(userName, password, new UserAuthenticationResultListener() {
                @Override
                public void onSuccess(String ssoId, String mbbUserId) {
                    Log.d(LOG_TAG, "handleAuthenticationResp -> mSsoID -> [" + ssoId + "], mMbbUserId -> [" + mbbUserId + "]");
                    // Later requests need both ids. If either is missing, this listener's own
                    // onError runs with 55, which falls to the default case and reports 1.
                    if (null == ssoId || null == mbbUserId) {
                        onError(userName, ERROR_CODE_WRONG_USER, "invalid server response");
                    } else {
                        mSsoId = ssoId;
                        mMbbId = mbbUserId;
                        sendUserLoginProfileRequest();
                    }
                }

                @Override
                public void onError(String userId, int errCode, String errMessage) {
                    Log.d(LOG_TAG, "LoginUser handleError. " + "UserId -> [" + userId + "], errCode -> [" + errCode
                            + "], errMessage -> " + errMessage);
                    short result;
                    // Example: errCode 906 reports 53, 907 reports 30, and any other code, such as
                    // 500, reports 1.
                    switch (errCode) {
                        case 906:
                            result = 53;
                            break;
                        case 907:
                            result = 30;
                            break;
                        default:
                            result = 1;
                            break;
                    }
                    sendResultToVal(result);
                }
            });
        }
    }

    private void sendUserLoginProfileRequest() {
        Log.d(LOG_TAG, "sending sendBasicUserProfileRequest from UserLoginWithPassword **");

        // The profile request carries no payload; the GET method, the JSON Accept header, the
        // openid token scope, the MBB id and the SSO id under "id" all travel in the metadata.
        Bundle metaData = new Bundle();
        metaData.putString("#Meta#RequestMethod", "GET");
        Map<String,String> header = new HashMap<String, String>();
        header.put("Accept", "application/json");
        metaData.putObject("#Meta#RequestHeaders", header);
        metaData.putString("#Meta#RequestTokenScope", "openid");
        metaData.putString("#Meta#UserMbbId", mMbbId);
        metaData.putString("id",mSsoId);

        mMessenger.publish(Channel.CLOUD_CHANNEL, SystemPubSubId.User.Cloud.BASIC_USER_LOGIN_PROFILE_REQUEST, null,
                metaData, new MessageObservable(mBasicUserProfileRequestObserver));
    }

    private void handleBasicUserProfileResponse(Object message) {
        Log.d(LOG_TAG, "At handleBasicUserProfileResponse");
        // The cast assumes the response is a Map; an empty map is treated like null and ends the
        // login with 1.
        Map userProfileMap = (Map)message;
        if (null != userProfileMap && !userProfileMap.isEmpty()) {
            Log.d(LOG_TAG, "HandleBasicUserProfileResponse -> BasicUserProfileMap -> [" + userProfileMap + "]");
            mUserProfileMap = userProfileMap;
            sendGetSpinRequest();  // The SPIN is requested only after a valid profile response
        } else {
            Log.d(LOG_TAG, "HandleBasicUserProfileResponse -> userProfileMap is NULL !");
            sendResultToVal((short) 1);
        }
    }

    private void sendGetSpinRequest() {
        Log.d(LOG_TAG, "At sendGetSpinRequest. mbbId: " + mMbbId);
        Bundle metaData = new Bundle();
        metaData.putInt("#Meta#TimeToLiveSeconds", SPIN_RETRIEVE_TTL_IN_SECONDS);
        // The MBB id is set both as the placeholder through UserBackendList and as
        // #Meta#UserMbbId.
        UserBackendList.setMbbPlaceholder(metaData, mMbbId);
        GetSecurityPinRequest getSecurityPinRequest = new GetSecurityPinRequest();
        metaData.putString("#Meta#UserMbbId", mMbbId);
        mMessenger.publish(Channel.CLOUD_CHANNEL, SystemPubSubId.User.Cloud.RETRIEVE_SPIN_REQ, getSecurityPinRequest,
                metaData, new MessageObservable(mGetSpinReqObserver));
    }

    private void handleGetSpinResponse(Object message) {
        Log.d(LOG_TAG, "At handleGetSpinResponse ...");
        SecurityPinResponse securityPinResponse = (SecurityPinResponse) message;
        if (null != securityPinResponse) {
            SecurityPinType securityPinType = securityPinResponse.getSecurityPin();
            if (null != securityPinType) {
                // Decryption needs the spin key held by the user backend list; the response's SPIN
                // and initialization vector are decrypted through SpinCoding.decryptAES_128.
                if (mUserManagement.getUserBackendList().isSpinKeyReady()) {
                    mSpin = new SpinCoding().decryptAES_128(mUserManagement.getUserBackendList().getSpinKey(), securityPinType.getSpin(),
                            securityPinType.getInitializationVector());
                    if (null != mSpin) {
                        sendGetUserRequest();
                    } else {
                        sendResultToVal((short) 57);
                    }
                } else {
                    Log.d(LOG_TAG, "At handleGetSpinResponse. SPIN Key is not available - spinKey present: "
                            + (null != mUserManagement.getUserBackendList().getSpinKey()) + " - isKeyReady: "
                            + mUserManagement.getUserBackendList().isSpinKeyReady());
                    // The result is sent, which closes this login, before key registration is
                    // triggered, so this login does not wait for the key.
                    sendResultToVal((short) 57);
                    // Trigger register SpinKey now !!!
                    mUserManagement.getUserBackendList().sendRegisterSpinKeyRequest();
                }
                // Each branch with a non-null pin type has either sent a result or moved on to the
                // user request, so the fallback below must be skipped.
                return;
            }
        }
        Log.e(LOG_TAG, "handleGetSpinResponse -> securityPinResponse or securityPinType is null");
        // Reached only when the response or its pin type is null.
        sendResultToVal((short) 24);
    }

    private void sendGetUserRequest() {
        Log.d(LOG_TAG, "At sendGetUserRequest -> mMbbId -> " + mMbbId);
        Bundle metaData = new Bundle();
        // As in the SPIN request, the MBB id goes into both the placeholder and #Meta#UserMbbId.
        UserBackendList.setMbbPlaceholder(metaData, mMbbId);
        metaData.putString("#Meta#UserMbbId", mMbbId);
        GetVehicleUserRequest vehicleUserRequest = new GetVehicleUserRequest();
        mMessenger.publish(Channel.CLOUD_CHANNEL, SystemPubSubId.User.Cloud.USER_GET_REQ, vehicleUserRequest,
                metaData, new MessageObservable(mBackendUserReqObserver));
    }

    /**
     * At this point of login process, SSOID and MBBUSERID are already obtained from the initial authentication [mSsoId and mMbbId].
     * All fields of UserDataBackend will be filled from response and login finishes.
     * @param message - the BACKEND message.
     */
    private void handleGetUserResponse(Object message) {
        Log.d(LOG_TAG, "At handleGetUserResponse");
        GetVehicleUserResponse getVehicleUserResponse = (GetVehicleUserResponse)message;

        if (null != getVehicleUserResponse) {
            UserType userType = getVehicleUserResponse.getUser();
            if (null != userType) {
                String mbbId = userType.getMbbUserId();
                String ssoId = userType.getSsoId();

                Log.d(LOG_TAG, "handleGetUserResponse -> mbbId -> [" + mbbId + "], " + "mMbbId -> [" + mMbbId + "], " + "ssoid -> ["
                        + ssoId + "], " + "mSsoId -> [" + mSsoId + "]");

                // Both ids of the response have to match the ones obtained by the authentication.
                if (null != mbbId && mbbId.equals(mMbbId) && null != ssoId && ssoId.equals(mSsoId)) {
                    // Unknown users are created, known users are updated.
                    boolean isNewUser = !mUserManagement.getUserBackendList().hasUserWithMbbId(userType.getMbbUserId());
                    // isNewUser is decided before handleUser runs, because creating the user would
                    // make hasUserWithMbbId return true.
                    UserDataBackend userDataBackend = handleUser(userType, isNewUser);
                    if (null != userDataBackend) {
                        doUserLoginSucceed(userDataBackend, isNewUser);
                        return;
                    } else {
                        Log.d(LOG_TAG, "handleGetUserResponse -> user was neither created nor updated: " + userType);
                    }
                }
            }
        }
        // Reached when the response, its user or either id is missing, when an id differs from the
        // authenticated one, or when handleUser returns null; the user list is then left as it
        // was, apart from any change handleUser made.
        Log.d(LOG_TAG, "handleGetUserResponse -> IAA login process failed by handling with GetVehicleUserResponse. Returning INTERNALBACKENDERROR to VAL.");
        sendResultToVal((short) 24);
    }

    private void doUserLoginSucceed(UserDataBackend userDataBackend, boolean isNewUser) {
        // Uses the profile map stored in handleBasicUserProfileResponse, which is non-null and
        // non-empty on this path.
        userDataBackend.updateFromUserProfile(mUserProfileMap, false);

        // A new user takes security mode from the default setting, with SECURITY_MODE added to
        // PASSWORD when it is on. A returning user only gains PASSWORD, and its security mode is
        // left unchanged.
        if (isNewUser) {
            if (mUserManagement.getDefaultSecurityMode()) {
                userDataBackend.setSecurityModeActive(true);
                userDataBackend.getAuthLevelData().addAuthMethods(null, EnumSet.of(UserDataBackend.AuthMethod.SECURITY_MODE,
                        UserDataBackend.AuthMethod.PASSWORD));
            } else {
                userDataBackend.setSecurityModeActive(false);
                userDataBackend.getAuthLevelData().addAuthMethods(null, EnumSet.of(UserDataBackend.AuthMethod.PASSWORD));

            }
        } else {
            Log.d(LOG_TAG, "doUserLoginSucceed - relogin!");
            userDataBackend.getAuthLevelData().addAuthMethods(null, EnumSet.of(UserDataBackend.AuthMethod.PASSWORD));
        }

        userDataBackend.setTokenExpired(false);
        userDataBackend.setSpin(mSpin);

        Log.d(LOG_TAG, "doUserLoginSucceed -> ***** IAA User LOGIN SUCCEEDED ***** userDataBackend: " + userDataBackend.toString());
        // Listeners are notified before the success result 0 is published and the login closes.
        mUserManagement.onUserDataChanged(mMbbId);
        sendResultToVal((short) 0);
    }

    private UserDataBackend handleUser(UserType userType, boolean isNewUser) {
        Log.d(LOG_TAG, "At handleUser");
        if (isNewUser) {
            Log.d(LOG_TAG, "handleUser -> UserDataBackend will be created.");
            // Creation passes true, true and update passes false, true; the caller receives the
            // created or updated record, and a null return makes it report 24.
            return mUserManagement.getUserBackendList().createUserFromBackendUserType(userType, true, true);
        } else {
            Log.d(LOG_TAG, "handleUser -> UserDataBackend will be updated.");
            return mUserManagement.getUserBackendList().updateUserFromBackendUserType(userType, false, true);
        }
    }

    /**
     * Send the result of the login and close this login.
     * @param result - the result of the login.
     */
    private void sendResultToVal(short result) {
        Log.d(LOG_TAG, "At sendResultToVal - result: " + result);
        if (null != mValResp) {
            // The car user id is looked up from mMbbId, which is still null if authentication has
            // not succeeded; a null SSO id is sent as an empty string.
            UserLoginWithPasswordResp resp = new UserLoginWithPasswordResp(result, mUserManagement.getCarUserId(mMbbId),
                    null == mSsoId ? "" : mSsoId);
            mValResp.publishResponse(resp);
        }
        // close() runs even when there is no receiver, so every call here ends the login.
        close();
    }

    /**
     * Can run more than once: the listener is nulled after unsubscribing, so later calls skip the
     * unsubscribes. Afterwards this instance receives no cloud responses, so another login needs a
     * new instance.
     */
    void close() {
        mValResp = null;
        if (null != mCloudMessageListener) {
            mMessenger.unsubscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.User.Cloud.USER_GET_RESP, mCloudMessageListener);
            mMessenger.unsubscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.User.Cloud.BASIC_USER_LOGIN_PROFILE_RESPONSE, mCloudMessageListener);
            mMessenger.unsubscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.User.Cloud.RETRIEVE_SPIN_RESP, mCloudMessageListener);
            mCloudMessageListener = null;
        }
    }
}
