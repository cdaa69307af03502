/*
 * Holds one backend user's identity, profile names, role, authentication methods and SPIN state.
 * It also runs SPIN validation and converts the user to and from a flat serialized string.
 * Validation starts in validateSpin, which either answers locally or publishes a hashed SPIN
 * request on the cloud channel. The request's observer routes the backend reply either to
 * handleSpinValidation or to an offline comparison against the stored SPIN. handleSpinValidation
 * updates the auth level, fail counter and lock state, publishes a response on the vehicle
 * channel, and notifies UserManagement. parse must read fields in exactly the order serialize
 * writes them.
 */
package coreservices.users;

import coreservices.codec.Codec;
import coreservices.pubsub.Channel;
import coreservices.pubsub.MessageObservable;
import coreservices.pubsub.MessageObserver;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PublicationReport;
import coreservices.pubsub.SystemPubSubId;
import coreservices.users.util.SimpleSerializer;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.rarfault.FaultType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.rarfault.RarFaultResponse;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.rarfault.SecurityPinValidationFailureType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.rolesandrightssync2.ReportSPINOfflineFails;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.securitypinvalidation.CheckSecurityPinRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.securitypinvalidation.SecurityPinValidationType;
import domain.vehicle.v1.models.UserElement;
import domain.vehicle.v1.models.UserValidateSPINResp;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.Map;

import mitetec.os.Bundle;
import mitetec.util.Log;

/**
 * AuthLevelData is a non-static inner class because its level calculation reads the outer
 * mUserManagement and mMBBId to start the auth level timer.
 */
public class UserDataBackend {
    private static final String LOG_TAG = "UserDataBackend";
    /**
     * Offline failures are counted up to this value, and reaching it sets the SPIN status to
     * LOCKED_OFFLINE, so two wrong offline checks in a row lock the SPIN.
     */
    static final int SPIN_FAIL_COUNTER_MAX = 2;
    /**
     * Written into the request metadata as the time-to-live, in seconds, of the online SPIN
     * validation request.
     */
    private final static int SPIN_SECONDS_FOR_FIRST_ONLINE_ATTEMPT = 5;
    /**
     * Keys looked up in the profile map handed to updateFromUserProfile.
     */
    static final String USER_PROFILE_NICKNAME = "nickname";
    static final String USER_PROFILE_LASTNAME = "lastName";
    static final String USER_PROFILE_FIRSTNAME = "firstName";
    static final String USER_PROFILE_DISPLAYNAME = "displayname";
    /**
     * May be null, which is why calculateAuthLevel checks it before touching the auth level timer.
     */
    private final UserManagement mUserManagement;


    /**
     * parse restores these constants with AuthMethod.valueOf from the persisted strings, so
     * renaming a constant makes previously persisted users unreadable.
     */
    public enum AuthMethod {ACTIVATED, FFB, SPIN, PASSWORD, SECURITY_MODE, DIGITAL_KEY, TEMP_CONFORT_MODE};


    /**
     * Keeps the set of authentication methods a user has passed, and derives an auth level from 1
     * to 3 from it.
     */
    public class AuthLevelData {

        private short mAuthLevel;
        /**
         * A non-null set passed to the constructor is kept as this field itself, so later adds and
         * removes change that caller's set too.
         */
        private final EnumSet<AuthMethod> mAuthMethods;
        /**
         * Handle returned by startAuthLevelTimer; it is handed back to removeAuthLevelTimer before
         * each restart and stays null until the first strong authentication.
         */
        private Runnable mAuthLevelTimer;

        public AuthLevelData(EnumSet<AuthMethod> authMethods) {
            // Substituting an empty set lets addAll, removeAll and contains run without null
            // checks.
            mAuthMethods = (null != authMethods) ? authMethods : EnumSet.noneOf(AuthMethod.class);
            // Passing null never takes the strong branch, so no timer is started at construction
            // and the level starts at 1 or 2.
            calculateAuthLevel(null);
            mAuthLevelTimer = null;
        }

        short getAuthLevel() {
            return mAuthLevel;
        }

        EnumSet<AuthMethod> getAuthMethods() {
            return mAuthMethods;
        }

        /**
         * Adds the methods, then recalculates with onAuthMethod as the trigger. If only ACTIVATED
         * is added on ACTIVATED, the level is left alone. Without that skip, a level of 3 reached
         * through SPIN would drop back to 2, because ACTIVATED goes through the non-strong branch.
         */
        void addAuthMethods(AuthMethod onAuthMethod, EnumSet<AuthMethod> authMethods) {
            if (null != authMethods) {
                mAuthMethods.addAll(authMethods);
            }
            //do not recalculate the auth level if only ACTIVATED is added on ACTIVATED
            if (onAuthMethod != AuthMethod.ACTIVATED ||
                    null == authMethods ||
                    authMethods.size() != 1 ||
                    !authMethods.contains(AuthMethod.ACTIVATED)) {
                calculateAuthLevel(onAuthMethod);
            }
        }

        /**
         * Recalculates with a null trigger, so a level of 3 falls to 1 or 2 here; the running auth
         * level timer is not removed by this method.
         */
        void deleteAuthMethods(EnumSet<AuthMethod> authMethods) {
            if (null != authMethods) {
                mAuthMethods.removeAll(authMethods);
            }
            calculateAuthLevel(null);
        }

        /**
         * A SPIN, PASSWORD or DIGITAL_KEY trigger gives level 3. Otherwise the stored set decides:
         * {SECURITY_MODE} gives 1, {SECURITY_MODE, SPIN} gives 2, {SECURITY_MODE,
         * TEMP_CONFORT_MODE} gives 2, and an empty set gives 2.
         */
        private void calculateAuthLevel(AuthMethod onAuthMethod) {
            if (onAuthMethod == AuthMethod.SPIN
                    || onAuthMethod == AuthMethod.PASSWORD
                    || onAuthMethod == AuthMethod.DIGITAL_KEY) {
                //On SPIN use it
                mAuthLevel = 3;
                if (null != mUserManagement) {
                    // if strong authlevel user re-starts auth level timer
                    mUserManagement.removeAuthLevelTimer(mAuthLevelTimer);
                    mAuthLevelTimer = mUserManagement.startAuthLevelTimer(mMBBId);
                }
            } else {
                if (mAuthMethods.contains(AuthMethod.SECURITY_MODE) && !mAuthMethods.contains(AuthMethod.TEMP_CONFORT_MODE) ) {
                    if (mAuthMethods.contains(AuthMethod.SPIN) || mAuthMethods.contains(AuthMethod.PASSWORD) || mAuthMethods.contains(AuthMethod.DIGITAL_KEY)) {
                        mAuthLevel = 2;
                    } else {
                        mAuthLevel = 1;
                    }
                } else {
                    mAuthLevel = 2;
                }
            }
        }

    }




    /**
     * Used both to send requests on the cloud channel and to publish SPIN responses on the vehicle
     * channel.
     */
    private Messenger mMessenger = null;
    private final String mMBBId;
    private final String mSSOId;
    private final AuthLevelData mAuthLevelData;
    private String mIdpId = "";
    private UserRoleEnum mUserRole;
    private SecurityLevelEnum mSecurityLevel;
    private UserStatusEnum mUserStatus;
    private Calendar mPrimaryUserNominationDate;
    private String mNickname;
    private String mFirstName;
    private String mLastName;
    private String mDisplayableName;
    private int mPictureTag;
    /**
     * Defaults to true, so a user built without profile data counts as being in security mode.
     */
    private boolean mSecurityModeActive = true;

    /**
     * Wall-clock milliseconds, set to the current time by updateLastSync or restored by parse.
     */
    private long mTimeLastBackendSync;
    private boolean mTokenExpired;
    private String mSpin = null; //for persisted SPIN
    private int mSpinOfflineFailCounter = 0; //to count offline failed attempts
    private SpinStatusEnum mSpinStatus; //for persisted SpinStatus
    /**
     * Zero means no lock; getSpinLockedDuration treats any value at or before the current time as
     * unlocked.
     */
    private long mSpinLockedEndTime = 0; //for persisted absolute time when locking time ends

    /**
     * Passes null auth methods, which AuthLevelData turns into an empty set.
     */
    public UserDataBackend(UserManagement um, String ssoID, String mbbID, UserRoleEnum role) {
        this(um,ssoID,mbbID,role,null);
    }

    /**
     * The SPIN status starts as NONE. handleSpinValidation treats NONE as "no SPIN defined" and
     * never counts failures or sets locks for it.
     */
    private UserDataBackend(UserManagement um, String ssoID, String mbbID, UserRoleEnum role, EnumSet<AuthMethod> authMethods) {
        mMessenger = new Messenger();
        mMBBId = mbbID;
        mSSOId = ssoID;

        setUserRole(role); // implicitly use default user role if requested user role not set

        mUserManagement = um;
        setSpinStatus(SpinStatusEnum.NONE);
        mAuthLevelData = new AuthLevelData(authMethods);
    }

    public boolean isOnlineUser() {
        // getUserRole never returns null because setUserRole substitutes the default role, so this
        // call cannot fail on a missing role.
        return (getUserRole().isOnlineUser());
    }

    public String getDisplayableName() {
        return mDisplayableName;
    }

    public void setDisplayableName(String nickname) {
        mDisplayableName = nickname;
    }

    /**
     * Null names are returned as empty strings; the same holds for getLastName and getNickname.
     */
    public String getFirstName() { return (null != mFirstName) ? mFirstName : ""; }

    public void setFirstName(String firstName) {
        this.mFirstName = firstName;
    }

    public String getLastName() {
        return (null != mLastName) ? mLastName : "";
    }

    public void setLastName(String lastName) {
        this.mLastName = lastName;
    }

    public int getPicturetag() {
        return mPictureTag;
    }

    public void setPicturetag(int picturetag) {
        this.mPictureTag = picturetag;
    }

    public String getIdPID() {
        return mIdpId;
    }

    public void setIdPID(String idPID) {
        this.mIdpId = idPID;
    }

    public Calendar getPrimaryUserNominationDate() {
        return mPrimaryUserNominationDate;
    }

    public void setPrimaryUserNominationDate(Calendar primaryUserNominationDate) {
        this.mPrimaryUserNominationDate = primaryUserNominationDate;
    }

    public SecurityLevelEnum getSecurityLevel() {
        return mSecurityLevel;
    }

    public void setSecurityLevel(SecurityLevelEnum securityLevel) {
        this.mSecurityLevel = securityLevel;
    }

    public SpinStatusEnum getSpinStatus() {
        return mSpinStatus;
    }

    public final void setSpinStatus(SpinStatusEnum spinStatus) {
        mSpinStatus = spinStatus;
    }

    /**
     * Negative values are ignored and the previous count is kept; parse feeds the persisted
     * counter through here.
     */
    private void setSpinOfflineFailCounter(int spinFailCounter) {
        if (spinFailCounter < 0) return;
        mSpinOfflineFailCounter = spinFailCounter;
    }

    /**
     * Starting at 0, a failure raises the counter to 1 and sends a report. A second failure raises
     * it to 2, sends a report and sets LOCKED_OFFLINE. At 2, further failures send no report and
     * only set LOCKED_OFFLINE again.
     */
    private void increaseSpinOfflineFailCounter() {
        if (mSpinOfflineFailCounter < SPIN_FAIL_COUNTER_MAX) {
            mSpinOfflineFailCounter = mSpinOfflineFailCounter + 1;
            sendReportSpinOfflineFailsRequest();
        }
        if (mSpinOfflineFailCounter >= SPIN_FAIL_COUNTER_MAX) {
            setSpinStatus(SpinStatusEnum.LOCKED_OFFLINE);
        }
    }

    int getSpinOfflineFailCounter() {
        return mSpinOfflineFailCounter;
    }

    /**
     * returns non-null user role - default value in rare non-plausible cases
     */
    public UserRoleEnum getUserRole() {
        return mUserRole;
    }

    /**
     * sets non-null user role - default value in rare non-plausible cases
     */
    public final void setUserRole(UserRoleEnum value) {
        this.mUserRole = (null != value) ? value : UserRoleEnum.getDefaultUserRole();
    }

    public String getNickname() {
        return (null != mNickname) ? mNickname : "";
    }

    public void setNickname(String nickname) {
        // The stored value is whatever UserVehicleList.calculateNickname returns for the argument,
        // not the raw argument itself.
        mNickname = UserVehicleList.calculateNickname(nickname);
    }

    public String getMBBId() {
        return mMBBId;
    }

    public String getSSOID() {
        return mSSOId;
    }

    public long getLastBackendSync() {
        return mTimeLastBackendSync;
    }

    /**
     * Only parse calls this, to restore the persisted sync time; the return value is the argument
     * unchanged.
     */
    private long setLastBackendSync(long timeLastBackendSync) {
        this.mTimeLastBackendSync = timeLastBackendSync;
        return timeLastBackendSync;
    }

    public void updateLastSync() {
        mTimeLastBackendSync = System.currentTimeMillis();
    }

    /**
     * sets spin and clears offline-fail counter
     *
     * @param spin spin to set
     * @return true if a spin with 4 characters was set
     */
    public final boolean setSpin(String spin) {
        Log.d(LOG_TAG, "At setSpin - mbbId: " + getMBBId());
        boolean success = false;
        // Anything other than exactly four characters clears the stored SPIN. For example, "12345"
        // leaves mSpin null and returns false.
        if (null == spin || spin.length() != 4) {
            mSpin = null;
        } else {
            mSpin = spin;
            success = true;
        }

        // The counter is reset whether or not the SPIN was accepted.
        setSpinOfflineFailCounter(0);
        return success;
    }

    /**
     * toString prints only "****" or null in place of this value.
     */
    String getSpin() {
        return mSpin;
    }

    public boolean isSecurityModeActive() {
        return mSecurityModeActive;
    }

    public void setSecurityModeActive(boolean active) {
        mSecurityModeActive = active;
    }

    public boolean isTokenExpired() {
        return mTokenExpired;
    }

    public void setTokenExpired(boolean state) {
        this.mTokenExpired = state;
    }

    public UserStatusEnum getUserStatus() {
        return mUserStatus;
    }

    public void setUserStatus(UserStatusEnum userStatus) {
        this.mUserStatus = userStatus;
    }

    private long getSpinLockedEndTime() {
        return mSpinLockedEndTime;
    }

    private void setSpinLockedEndTime(long endTime) {
        Log.d(LOG_TAG, "At setSpinLockedEndTime - currentTime: " + System.currentTimeMillis() + " endTime: " + endTime);
        mSpinLockedEndTime = endTime;
    }

    void resetSpinLockedEndTime() {
        // Zero is always in the past, so after this call getSpinLockedDuration returns 0 and
        // validateSpin contacts the backend again.
        setSpinLockedEndTime(0);
    }

    private long getSpinLockedDuration() {
        long currentTime = System.currentTimeMillis();
        Log.d(LOG_TAG, "At getSpinLockedDuration - currentTime: " + currentTime + " endTime: " + getSpinLockedEndTime());
        long spinLockedDuration = getSpinLockedEndTime() - currentTime;
        if (spinLockedDuration > 0) {
            // Rounds the remaining time up to whole seconds: 2500 ms left becomes 3000 ms, and 1
            // ms left becomes 1000 ms.
            spinLockedDuration = (long) Math.ceil((double) spinLockedDuration / 1000) * 1000;
            //round up to full seconds
        } else {
            spinLockedDuration = 0;
        }
        return spinLockedDuration;
    }

    /**
     * Returns false only for a null map; otherwise it updates the nickname, possibly the names,
     * and the sync time, then returns true.
     */
    boolean updateFromUserProfile(Map<String, String> userProfile, boolean roamingProfile) {
        if (null == userProfile) {
            return false;
        }
        String displayName = userProfile.get(USER_PROFILE_DISPLAYNAME);
        // A non-empty display name takes precedence over the nickname entry as the source for the
        // nickname.
        if (null == displayName || displayName.isEmpty()) {
            setNickname(userProfile.get(USER_PROFILE_NICKNAME));
        } else {
            setNickname(displayName);
        }
        // getNickname never returns null, so in effect this tests for an empty nickname after
        // normalisation.
        if (null == getNickname() || getNickname().isEmpty()) {
            if (null != getMBBId() && !getMBBId().isEmpty()) {
                int carUserId = mUserManagement.getCarUserId(getMBBId());

                // remove a pending device user
                if (mUserManagement.deleteUser(carUserId, false)) {
                    if (carUserId
                            == mUserManagement.getActiveCarUserId()) {
                        mUserManagement.getUserVehicleList().setActiveCarUserId(1);
                    }
                }
            }
        }
        // A roaming profile updates only the nickname, leaving first and last name untouched.
        if (!roamingProfile) {
            setLastName(userProfile.get(USER_PROFILE_LASTNAME));
            setFirstName(userProfile.get(USER_PROFILE_FIRSTNAME));
        }
        updateLastSync();
        return true;
    }

    public AuthLevelData getAuthLevelData() {
        return mAuthLevelData;
    }

    @Override
    public String toString() {
        return "UserDataBackend{" +
                "mMBBId=" + mMBBId +
                ", mSSOId=" + mSSOId +
                ", mSpin=" + (null != getSpin() ? "****" : null) +
                ", mSpinStatus=" + mSpinStatus +
                ", mIdpId=" + mIdpId +
                ", mUserRole=" + mUserRole +
                ", mSeRefDigitalKey=" +
                ", mSecurityLevel=" + mSecurityLevel +
                ", mUserStatus=" + mUserStatus +
                ", mPrimaryUserNominationDate=" + mPrimaryUserNominationDate +
                ", mNickname=" + mNickname +
                ", mFirstName=" + mFirstName +
                ", mLastName=" + mLastName +
                ", mDisplayableName=" + mDisplayableName +
                ", mSecurityModeActive=" + mSecurityModeActive +
                ", mTimeLastBackendSync=" + mTimeLastBackendSync +
                ", mTokenExpired=" + mTokenExpired +
                ", mSpinLockedEndTime=" + getSpinLockedEndTime() +
                ", mPictureTag=" + mPictureTag +
                '}';
    }

    /**
     * Calculates a hash for all user profile data belonging to an sso id.
     */
    String calculateProfileHash() {
        // The hash input concatenates the SSO id, nickname, picture tag and backend role number in
        // that order, so changing any of them changes the hash.
        StringBuffer profileString = new StringBuffer();
        if (null != getSSOID()) profileString.append(getSSOID());
        if (null != getNickname()) profileString.append(getNickname());

        profileString.append(getPicturetag());

        //use backend role for SHA-256
        if (null != getUserRole().getBackendRole()) {
            profileString.append(getUserRole().getBackendRole().getNumber());
        } else {
            // When the role has no backend role, the default role's string form is appended
            // instead of a number.
            profileString.append(UserRoleEnum.getDefaultUserRole());

        }

        try {
            String profileHash = new String(Codec.sha256(profileString.toString().getBytes("UTF-8")), "UTF-8");
            return profileHash;
        } catch (UnsupportedEncodingException ex) {
            Log.d(LOG_TAG, "At calculateProfileHash - profileString: " + "[" + profileString.toString() + "]" + " - Exception: " + ex.getMessage());
        }
        // Reached only if UTF-8 encoding throws, in which case the hash is the empty string.
        return "";
    }


    /**
     * method to perform complete SPIN check - first online and then offline check
     *
     * @param spinValue SPIN to test
     */
    void validateSpin(String spinValue) {
        // The lock is checked first, so no backend request is sent while a previous online lock is
        // still running.
        long spinLockedDuration = getSpinLockedDuration();
        Log.d(LOG_TAG, "At validateSpin - spinLockedDuration: " + spinLockedDuration);
        if (spinLockedDuration > 0) {
            // No online validation request since SPIN is still locked
            handleSpinValidation(false, true, null, spinLockedDuration);

        } else if (null == spinValue || spinValue.equals("")) {
            //empty SPIN is reported as incorrect
            handleSpinValidation(false, false, null, 0);
        } else {
            // SPIN Validation at Backend
            sendValidateSpinRequest(spinValue);
        }
    }

    /**
     * Only the lowercase-or-uppercase hex of the SHA-256 of the SPIN's UTF-8 bytes is sent. The
     * plain SPIN stays in the observer for a possible offline fallback.
     */
    private void sendValidateSpinRequest(String spinValue) {
        Log.d(LOG_TAG, "At sendValidateSpinRequest ...");

        SecurityPinValidationType securityPinValidationType = new SecurityPinValidationType();
        try {
            String spinHash = Codec.encodeHexString(Codec.sha256(spinValue.getBytes("UTF-8")));
            Log.d(LOG_TAG, "At sendValidateSpinRequest ... - SPIN Hash (SHA256) calculated");
            securityPinValidationType.setSecurityPinHash(spinHash);
        } catch (UnsupportedEncodingException e) {
            Log.d(LOG_TAG, "At sendValidateSpinRequest -> exception by string.getBytes(UTF-8)." + e.getMessage());
            // The encoding failure is reported as an online failure, so it does not increase the
            // offline fail counter.
            handleSpinValidation(false, true, null, 0);
            return;
        }

        CheckSecurityPinRequest checkSecurityPinRequest = new CheckSecurityPinRequest();
        checkSecurityPinRequest.setSecurityPinValidation(securityPinValidationType);

        Bundle metaData = new Bundle();
        // Attaches the time-to-live and the user's MBB id to the request so the cloud side can
        // address this user.
        metaData.putInt("#Meta#TimeToLiveSeconds", SPIN_SECONDS_FOR_FIRST_ONLINE_ATTEMPT);
        UserBackendList.setMbbPlaceholder(metaData, getMBBId());
        metaData.putString("#Meta#UserMbbId", getMBBId());
        MessageObserver mValidateSpinRequestObserver = new ValidateSpinRequestObserver(spinValue);
        mMessenger.publish(Channel.CLOUD_CHANNEL,
                SystemPubSubId.User.Cloud.VALIDATE_SPIN_REQ,
                checkSecurityPinRequest,
                metaData, new MessageObservable(mValidateSpinRequestObserver));
    }

    /**
     * A new observer is created per request, so each reply is checked against the SPIN that was
     * actually sent.
     */
    private class ValidateSpinRequestObserver extends MessageObserver {
        private final String mValidatingSpin;

        ValidateSpinRequestObserver(String spin) {
            mValidatingSpin = spin;
        }

        @Override
        public void onSuccess(int pubId, PublicationReport publicationReport) {
            Log.d(LOG_TAG, "At onSuccess ValidateSpinRequestObserver ...");
            // Success counts as a valid online validation.
            handleSpinValidation(true, true, null, 0);
        }

        @Override
        public void onError(int pubId, PublicationReport publicationReport) {

            // Only a 403 carrying a RarFaultResponse with full fault detail and one of the two
            // listed error codes ends as an online failure with backend failure data. Every other
            // error falls back to comparing against the locally stored SPIN.
            if (publicationReport.hasErrorCode() && publicationReport.getErrorCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                Object reportResponse = publicationReport.getResponse();
                if (reportResponse instanceof RarFaultResponse) {
                    RarFaultResponse faultResponse = (RarFaultResponse) reportResponse;
                    FaultType rarFault = faultResponse.getRarFault();
                    if (faultResponse.hasRarFault() &&
                            rarFault.hasSecurityPinValidationFailure() &&
                            rarFault.hasDetail() &&
                            rarFault.getDetail().hasErrorCode()) {
                        String errorCode = faultResponse.getRarFault().getDetail().getErrorCode();
                        Log.d(LOG_TAG, "onError http 403 -> errorCode: " + errorCode);
                        if ("mbbc.rolesandrights.invalidSecurityPin".equals(errorCode) || "mbbc.rolesandrights.securityPinLocked".equals(errorCode)) {
                            handleSpinValidation(false, true, faultResponse.getRarFault().getSecurityPinValidationFailure(), 0);
                        } else {
                            //other 403 errors need offline-validation
                            validateSpinOffline(mValidatingSpin);
                        }
                    } else {
                        Log.d(LOG_TAG, "onError http 403 -> unexpected faultResponse: " + faultResponse);
                        //In case the error name cannot be resolved/no response was received -> We just fallback to offline check
                        validateSpinOffline(mValidatingSpin);
                    }
                } else {
                    Log.d(LOG_TAG, "onError http 403 -> unexpected reportResponse: " + reportResponse);
                    //In case the error name cannot be resolved/no response was received -> We just fallback to offline check
                    validateSpinOffline(mValidatingSpin);
                }
            } else {
                //Other Error than 403, validation of SPIN passed to offline-validation
                Log.d(LOG_TAG, "onError other than 403-> httpCode: " + publicationReport.getErrorCode()
                        + " - pubId: " + pubId
                        + " - result: " + publicationReport.getResult()
                        + " - description: " + publicationReport.getDescription());
                validateSpinOffline(mValidatingSpin);
            }
        }
    }

    /**
     * The check succeeds only when a SPIN is stored, it equals the entered value, and the status
     * is neither LOCKED_OFFLINE nor LOCKED_ONLINE. The local mSpin variable shadows the field of
     * the same name.
     */
    private void validateSpinOffline(String spin) {
        Log.d(LOG_TAG, "At validateSpinOffline ...");
        String mSpin = getSpin();

        if (null != mSpin && mSpin.equals(spin)
                && !(getSpinStatus() == SpinStatusEnum.LOCKED_OFFLINE)
                && !(getSpinStatus() == SpinStatusEnum.LOCKED_ONLINE)) {
            Log.d(LOG_TAG, "At validateSpinOffline SPIN validation SUCCEEDED ...");
            handleSpinValidation(true, false, null, 0);
        } else {
            Log.d(LOG_TAG, "At validateSpinOffline SPIN validation FAILED ... "
                    + "getSpinStatus: " + getSpinStatus().getDescription());
            handleSpinValidation(false, false, null, 0);
        }
    }

    /**
     * valide says whether the SPIN matched and online whether the backend answered. The failure
     * type carries backend retry data when present. spinLockedDuration is the remaining local lock
     * in milliseconds, or 0.
     */
    private void handleSpinValidation(
            boolean valide,
            boolean online,
            SecurityPinValidationFailureType securityPinValidationFailureType,
            long spinLockedDuration) {

        Log.d(LOG_TAG, "At handleSpinValidatation - valide: " + valide + " - online: " + online);
        UserValidateSPINResp resp;
        int carId = mUserManagement.getUserVehicleList().getUserCarIdForMbbId(mMBBId);
        if (valide) {
            // SPIN as trigger raises the auth level to 3 and restarts the auth level timer before
            // the level is copied into the response.
            getAuthLevelData().addAuthMethods(AuthMethod.SPIN, EnumSet.of(AuthMethod.SPIN));
            setSpinOfflineFailCounter(0);
            setSpinStatus(SpinStatusEnum.DEFINED);
            resp = new UserValidateSPINResp(carId, 0, getAuthLevelData().getAuthLevel(), 0);

        } else {
            //Handle incorrect SPIN
            if (this.getSpinStatus() == SpinStatusEnum.NONE) {
                resp = new UserValidateSPINResp(carId, 57, getAuthLevelData().getAuthLevel(), 0);
            } else {
                /*increase offline fail counter only if the request is offline and if the spin status is not locked */
                if (!online && spinLockedDuration==0) {
                    increaseSpinOfflineFailCounter();
                }
                resp = new UserValidateSPINResp(carId, 57, getAuthLevelData().getAuthLevel(), 0);


                // Still inside a local lock: the status becomes LOCKED_ONLINE and the waiting time
                // is sent in seconds, for example 3000 ms gives 3.
                if (spinLockedDuration > 0) {
                    setSpinStatus(SpinStatusEnum.LOCKED_ONLINE);
                    resp.setSpinLockedWaitingTimeInSeconds(spinLockedDuration / 1000);
                    resp.setErrorCode(55);
                } else if (null != securityPinValidationFailureType) {
                    Log.d(LOG_TAG, "At handleSpinValidatation - securityPinValidationFailure: " + securityPinValidationFailureType);
                    resp.setSpinLockedWaitingTimeInSeconds(securityPinValidationFailureType.getSpinLockedWaitingTimeInSeconds());
                    // With no tries left, the lock end time becomes now plus the backend waiting
                    // time. For example, 60 seconds is stored as now + 60000 ms. Otherwise the
                    // error code is 40 plus the remaining tries, so 2 tries gives 42.
                    if (securityPinValidationFailureType.getRemainingTries() < 1) {
                        setSpinLockedEndTime(System.currentTimeMillis()
                                + securityPinValidationFailureType.getSpinLockedWaitingTimeInSeconds() * 1000L);
                        setSpinStatus(SpinStatusEnum.LOCKED_ONLINE);
                        resp.setErrorCode(55);
                    } else {
                        resp.setErrorCode(40 + (int) securityPinValidationFailureType.getRemainingTries());
                    }
                } else {
                    // lock by local offline check
                    if (getSpinStatus() == SpinStatusEnum.LOCKED_ONLINE) {
                        resp.setErrorCode(55);
                    } else if (getSpinStatus() == SpinStatusEnum.LOCKED_OFFLINE) {
                        resp.setErrorCode(56); //Offline locking
                    } else if (!online) {
                        //fallback to invalid spin
                        //received by offline NOK
                        resp.setErrorCode(39);
                    }
                }
            }
        }

        //publish system response
        mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.User.VALIDATE_SPIN_RESP, resp);
        //publish updates of user data
        mUserManagement.onUserDataChanged(mMBBId);
    }

    private void sendReportSpinOfflineFailsRequest() {

        Log.d(LOG_TAG, "Sending ReportSpinOfflineFailsRequest ...");

        // The request body is empty; the failure count travels only in the metadata.
        ReportSPINOfflineFails reportSpinOfflineFails = new ReportSPINOfflineFails();

        Bundle metaData = new Bundle();
        UserBackendList.setMbbPlaceholder(metaData, getMBBId());
        metaData.putString("#Meta#UserMbbId", getMBBId());
        // Every counted offline failure sends its own report with count 1, so the backend adds up
        // the failures rather than receiving a running total.
        final int countFailedOfflineChecks = 1; // Attention: countFailedOfflineChecks needs to be sent with value = 1. For every new fail, we need to send only 1 to backend.
        metaData.putString("countFailedOfflineChecks", "" + countFailedOfflineChecks);

        mMessenger.publish(Channel.CLOUD_CHANNEL,
                SystemPubSubId.User.Cloud.REPORT_OFFLINE_FAILS_REQ,
                reportSpinOfflineFails,
                metaData, new MessageObservable(mReportSpinOfflineFailsObserver));
    }


    /**
     * Only logs send errors; a failed report is not retried and the local counter is not rolled
     * back.
     */
    private final MessageObserver mReportSpinOfflineFailsObserver = new MessageObserver() {
        @Override
        public void onError(int pubId, PublicationReport report) {
            Log.d(LOG_TAG, "Error sending ReportSpinOfflineFailsRequest");
        }
    };

    /**
     * The identity provider id is used as both the SSO id and the MBB id of the new user. A null
     * element returns null.
     */
    static UserDataBackend getUserDataFromUserElement(UserManagement um, UserElement userElement) {
        if (null != userElement) {
            UserDataBackend userData = new UserDataBackend(um, userElement.getIdentityProviderId(),
                    userElement.getIdentityProviderId(), UserRoleEnum.fromVal((short) userElement.getUserRole()));
            userData.setNickname(userElement.getNickName());
            userData.setPicturetag(userElement.getPictureTag());
            userData.setSecurityModeActive(userElement.getSecurityModeActive());
            return userData;
        } else {
            Log.w(LOG_TAG, "At getUserDataFromUserElement - unexpected userElement=NULL");
            return null;
        }
    }


    /**
     * Copies only the nickname, picture tag, security mode flag, SPIN status and role. Names, auth
     * methods and SPIN are kept. The backend list is then persisted under the other user's MBB id.
     */
    void updateFromUserData(UserDataBackend nuser) {
        Log.d(LOG_TAG, "At updateFromUserData new: " + nuser);
        if (null == nuser) {
            Log.w(LOG_TAG, "At updateFromUserData - unexpected data=NULL");
            return;
        }
        setNickname(nuser.getNickname());
        setPicturetag(nuser.getPicturetag());
        setSecurityModeActive(nuser.isSecurityModeActive());
        setSpinStatus(nuser.getSpinStatus());
        setUserRole(nuser.getUserRole());
        updateLastSync();
        mUserManagement.getUserBackendList().persist(nuser.getMBBId());
        Log.d(LOG_TAG, "At updateFromUserData updated: " + this);
    }


    /**
     * The SPIN is passed in separately because serialize never writes it. Any missing field makes
     * the whole parse return null.
     */
    public static UserDataBackend parse(String serialized, String spin, UserManagement um) {
        SimpleSerializer ds = new SimpleSerializer(serialized);
        Calendar primaryUserNominationDate = null;
        try {
            String mbbId = ds.getNextString();
            String ssoId = ds.getNextString();
            UserRoleEnum userRole = UserRoleEnum.fromString(ds.getNextString());
            String[] authMethodArray = ds.getNextStringArray();
            EnumSet<AuthMethod> authMethods = EnumSet.noneOf(AuthMethod.class);
            for (String a: authMethodArray) {
                if (null != a) {
                    // valueOf throws IllegalArgumentException for an unknown name, which the catch
                    // below does not handle.
                    authMethods.add(AuthMethod.valueOf(a));
                }
            }

            UserDataBackend result = new UserDataBackend(um, ssoId, mbbId, userRole, authMethods);
            // setSpin resets the fail counter to 0, so it must run before the persisted counter is
            // restored on the next line.
            result.setSpin(spin);
            result.setSpinOfflineFailCounter(ds.getNextInt());
            result.setSpinStatus(SpinStatusEnum.fromString(ds.getNextString()));
            result.setSecurityLevel(SecurityLevelEnum.fromString(ds.getNextString()));
            result.setUserStatus(UserStatusEnum.fromString(ds.getNextString()));
            long pun = ds.getNextLong();
            // serialize writes -1 for a missing nomination date, and any negative value is read
            // back as null.
            if (pun >= 0) {
                primaryUserNominationDate = Calendar.getInstance();
                primaryUserNominationDate.setTimeInMillis(pun);
            }
            result.setPrimaryUserNominationDate(primaryUserNominationDate);
            result.setNickname(ds.getNextString());
            result.setFirstName(ds.getNextString());
            result.setLastName(ds.getNextString());
            result.setDisplayableName(ds.getNextString());
            result.setLastBackendSync(ds.getNextLong());
            result.setTokenExpired(ds.getNextBool());
            result.setIdPID(ds.getNextString());
            result.setSecurityModeActive(ds.getNextBool());
            result.setSpinLockedEndTime(ds.getNextLong());
            result.setPicturetag(ds.getNextInt());
            return result;
        } catch (NoSuchFieldException ex) {
            Log.e(LOG_TAG, "Could not parse object: " + serialized + ", " + ex.getMessage());
            return null;
        }
    }


    /**
     * Writes the fields in the exact order parse reads them; enums are stored by their
     * descriptions and a missing nomination date as -1. The SPIN is not included.
     */
    public String serialize() {
        SimpleSerializer ds = new SimpleSerializer();
        return ds
                .addString(mMBBId)
                .addString(mSSOId)
                .addString(mUserRole != null? mUserRole.getDescription(): null)
                .addArray(mAuthLevelData.getAuthMethods().toArray())
                .addInt(mSpinOfflineFailCounter)
                .addString(mSpinStatus != null? mSpinStatus.getDescription() : null)
                .addString(mSecurityLevel != null? mSecurityLevel.getDescription() : null)
                .addString(mUserStatus != null? mUserStatus.getDescription() : null)
                .addLong(mPrimaryUserNominationDate != null? mPrimaryUserNominationDate.getTimeInMillis() : -1L)
                .addString(mNickname)
                .addString(mFirstName)
                .addString(mLastName)
                .addString(mDisplayableName)
                .addLong(mTimeLastBackendSync)
                .addBool(mTokenExpired)
                .addString(mIdpId)
                .addBool(mSecurityModeActive)
                .addLong(getSpinLockedEndTime())
                .addInt(mPictureTag)
                .toString();
    }

}
