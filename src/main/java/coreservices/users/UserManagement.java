/*
 * Coordinates vehicle users by keeping four parts in step: a vehicle-side user list, a backend
 * user list, a key-assignment list and general status data. Each part is loaded from its own
 * shared-preferences file in initialize. Most changes go through onUserDataChanged, which persists
 * the backend record and notifies the service when the user sits in the vehicle list.
 * Authentication methods are added and removed per user, which changes each user's auth level. A
 * post-run timer started at clamp S off, and corrected when either clock changes, strips the
 * active user's login methods if security mode is on. Key references read while driving are
 * buffered and, in automatic mode, assigned to the active user later. initialize loads everything
 * and registers the clock listeners, so it runs after construction.
 */
package coreservices.users;

import static coreservices.users.UserManagement.UserManagementResult.NOT_SUCCESSFUL;
import static coreservices.users.UserManagement.UserManagementResult.OFFLINE_USER_ALREADY_EXITS;
import static coreservices.users.UserManagement.UserManagementResult.SUCCESSFUL;
import static coreservices.users.UserManagement.UserManagementResult.USER_ALREADY_ACTIVE;

import coreservices.configuration.SystemConfigData;
import coreservices.provisioning.ProvisioningState;
import coreservices.time.Clock;
import coreservices.time.ClockListener;
import coreservices.users.UserDataBackend.AuthMethod;
import coreservices.users.UserKeyAssignmentList.KeyType;
import coreservices.users.UserListManagerService.UserOperationEnum;

import domain.vehicle.v1.models.StatefulBool;
import domain.vehicle.v1.models.UInt16;
import domain.vehicle.v1.models.UserElement;
import domain.vehicle.v1.models.UserKeyReference;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import mitetec.content.SharedPreferences;
import mitetec.os.ServiceManager;
import mitetec.util.Log;
import mitetec.util.Pair;

public class UserManagement {

	private static final String    LOG_TAG = "UserManagement";

	/**
	 * Outcome codes for user operations; deletePrimaryUserData and onIncomingActiveUserStatus also
	 * treat USER_ALREADY_ACTIVE as acceptable in some paths.
	 */
	enum UserManagementResult {
		SUCCESSFUL,
		NOT_SUCCESSFUL,
		USERCHANGE_FAILED,
		USER_ALREADY_ACTIVE,
		OFFLINE_USER_ALREADY_EXITS
	}

	static final int LENGTH_OF_KEYREF_LIST = 255;
	static final short KEY_TYPE_FFB	= 1;

	/**
	 * Names of the shared-preferences files that initialize opens through the service with mode 0,
	 * one per managed list plus general status.
	 */
	static final String USER_VEHICLE_LIST_PREFS = "UserVehicleListPrefs";
	static final String USER_BACKEND_LIST_PREFS = "UserBackendListPrefs";
	static final String USER_KEY_ASSIGNMENT_LIST_PREFS = "UserKeyAssignmentListPrefs";
	static final String USER_GENERAL_STATUS_PREFS = "UserGeneralStatusPrefs";

	// 30 sec
	private static final long AUTH_LEVEL_3_TIME_MSEC = 30000; // msec

	/**
	 * Service used for preferences, the handler that runs all timers, and every outward
	 * notification.
	 */
	private final UserListManagerService mUserListService;
	private final UserVehicleList mUserVehicleList;
	private final UserBackendList mUserBackendList;
	private final UserKeyAssignmentList mKeyReferenceList;
	/**
	 * Last key reference accepted by assignKeyToUser, kept with mActiveKeyType until the next
	 * accepted call; onClamp15OFF and onActiveUserChanged assign it to the active user when key
	 * mode is AUTOMATIC.
	 */
	private byte[] mActiveKeyReference = null;
	private KeyType mActiveKeyType;
	private final GeneralStatusData mGeneralStatus;

	private Clock mSystemClock = null;
	private Clock mRealtimeClock = null;

	/**
	 * Post-run task now on the handler, or null when none is pending; startPostRunTimer always
	 * removes the old one first, so at most one is pending.
	 */
	private Runnable mPostRunTask = null;
	/**
	 * Wall-clock time in ms when clamp S off started the post-run timer; 0 means no run in
	 * progress, so the clock listeners do nothing.
	 */
	private long mPostRunLastStartTime = 0;
	/**
	 * True while clamp S is on; starting true lets the first clamp S off start the timer, and
	 * repeated OFF events are ignored until onClampSON sets it again.
	 */
	private boolean mLastClampS = true;

	/**
	 * Only builds the parts; the vehicle and backend lists get this manager, and the key list gets
	 * the service. Nothing is read from storage until initialize.
	 */
	public UserManagement(UserListManagerService userListService) {
		Log.d( LOG_TAG, "At UserManagement");
		mUserListService = userListService;
		mUserVehicleList = new UserVehicleList(this);
		mUserBackendList = new UserBackendList(this);
		mKeyReferenceList = new UserKeyAssignmentList(userListService);
		mGeneralStatus = new GeneralStatusData();
	}

	void initialize() {
		Log.d( LOG_TAG, "At UserManagement initialize");
		SharedPreferences prefsUserVehicleList = null;
		SharedPreferences prefsUserBackendList = null;
		SharedPreferences prefsUserKeyAssignmentList = null;
		SharedPreferences prefsIAA = null;
		SharedPreferences prefsUserGeneralStatus = null;

		if ( null != mUserListService ) {
			prefsUserVehicleList = mUserListService.getSharedPreferences(USER_VEHICLE_LIST_PREFS, 0);
			prefsUserBackendList = mUserListService.getSharedPreferences(USER_BACKEND_LIST_PREFS, 0);
			prefsUserKeyAssignmentList = mUserListService.getSharedPreferences(USER_KEY_ASSIGNMENT_LIST_PREFS, 0);
			prefsIAA = mUserListService.getSharedPreferences("IAA", 0);
			prefsUserGeneralStatus = mUserListService.getSharedPreferences(USER_GENERAL_STATUS_PREFS, 0);
		}

		// All lists are loaded before the two notifications below, so the initial user array and
		// key reference data that are published reflect stored state. General status reads two
		// preference files, one of them named "IAA".
		mKeyReferenceList.initialize(prefsUserKeyAssignmentList);
		mUserBackendList.initialize(prefsUserBackendList);
		mUserVehicleList.initialize(prefsUserVehicleList);
		mGeneralStatus.initialize(prefsIAA, prefsUserGeneralStatus);

		mUserListService.notifyInitialUserDataArray();
		mUserListService.notifyKeyRefDataChanged();

		ServiceManager.getSystemServiceInterfaceEx("clockService");
		mRealtimeClock = Clock.getRealtimeClock();
		// On a realtime clock change, a pending post-run run is reposted with zero delay, so its
		// task runs on the next handler pass instead of after the remaining time.
		mRealtimeClock.addListener(new ClockListener(){
			@Override
			public void onTimeChanged() {
				Log.d( LOG_TAG, "At RealtimeClock onTimeChanged -> lastStart: " + mPostRunLastStartTime);
				if (mPostRunLastStartTime > 0) {
					startPostRunTimer(0);
				}
			}

		});

		mSystemClock = Clock.getSystemClock();
		// On a system clock change, the remaining time is recomputed from wall-clock time.
		// Example: a post-run time of 5 min gives 300000 ms; started at T and now T+120000,
		// elapsed is 120000 and the task is reposted for 180000. If elapsed is not positive, as
		// when the clock moved back before the start, or has reached the limit, it runs at once.
		mSystemClock.addListener(new ClockListener(){
			@Override
			public void onTimeChanged() {
				Log.d( LOG_TAG, "At SystemClock onTimeChanged -> lastStart: " + mPostRunLastStartTime);
				if (mPostRunLastStartTime > 0) {
					long currentRealTime = System.currentTimeMillis();
					Log.d( LOG_TAG, "At SystemClock onTimeChanged -> currentRealTime: " + currentRealTime);
					long elapsedTimeSinceStartTime = currentRealTime - mPostRunLastStartTime;
					if (elapsedTimeSinceStartTime > 0 && elapsedTimeSinceStartTime < getAuthLevelValidTimeInMillis()) {
						long restTime = getAuthLevelValidTimeInMillis() - elapsedTimeSinceStartTime;
						startPostRunTimer(restTime);
					}
					else {
						startPostRunTimer(0);
					}
				}
			}
		});
	}

	long getAuthLevelValidTimeInMillis() {
		// Minutes to milliseconds, e.g. 5 minutes gives 5 * 60 * 1000 = 300000.
		return getGeneralStatus().getPostRunTimeInMinutes() * 60 * 1000;
	}

	boolean getDefaultSecurityMode() {
		return getGeneralStatus().getDefaultSecurityMode();
	}

	UserVehicleList getUserVehicleList() {
		return mUserVehicleList;
	}

	UserBackendList getUserBackendList() {
		return mUserBackendList;
	}

	ProvisioningState getProvisioningState() {
		return mUserListService.getProvisioningState();
	}

	int getActiveCarUserId() {
		return mUserVehicleList.getActiveCarUserId();
	}

	UserDataBackend getActiveUserData() {
		// Two lookups: car id to MBB id in the vehicle list, then MBB id to record in the backend
		// list. The result can be null, which callers in this class check.
		return mUserBackendList.getUserWithMbbId(mUserVehicleList.getMBBID(getActiveCarUserId()));
	}

	int getCarUserId(String mbbId) {
		return mUserVehicleList.getUserCarIdForMbbId(mbbId);
	}

	UserDataBackend getUserData(int userCarId) {
		return mUserBackendList.getUserWithMbbId(mUserVehicleList.getMBBID(userCarId));
	}

	boolean isAuthWithSecurityMode() {
		// True for any user who is not an online user, and for an online user whose security mode
		// is off; false when the active user has no backend record.
		UserDataBackend userData = getUserData(mUserVehicleList.getActiveCarUserId());
		// null check required
		if ( null != userData) {
			if (!userData.getUserRole().isOnlineUser()) {
				return true;
			}
			else {
				return !userData.isSecurityModeActive();
			}
		}

		return false;

	}

	UserKeyReference[] getValKeyReferenceArray() {
		// Builds a flat array in vehicle-list order with one entry per key id of each user,
		// converting each key type with getValKeyType. Users without keys add nothing, and the
		// result is an empty array when no keys exist.
		List<UserKeyReference> keyRefList = new ArrayList<>();

		for (Integer userCarId : mUserVehicleList.getUserCarIdList() ) {
			List<String> keyIds = mKeyReferenceList.getKeyIdListForUser(mUserVehicleList.getMBBID(userCarId));
			if ( null != keyIds && !keyIds.isEmpty() ) {
				for (String keyId : keyIds ) {
					UserKeyReference keyRef = new UserKeyReference ();
					keyRef.setUserCarId(userCarId);
					keyRef.setKeyType(mKeyReferenceList.getKeyType(keyId).getValKeyType());
					keyRef.setKeyReference(mKeyReferenceList.getKeyReference(keyId));
					keyRefList.add(keyRef);
				}
			}
		}

		return keyRefList.toArray(new UserKeyReference [0]);
	}

	GeneralStatusData getGeneralStatus() {
		return mGeneralStatus;
	}

	short getAuthLevel(int userCarId) {
		// Returns 0 when the car id has no backend record.
		UserDataBackend userData = getUserData(userCarId);

		if ( null != userData) {
			return userData.getAuthLevelData().getAuthLevel ();
		}
		return 0;
	}

	EnumSet<UserDataBackend.AuthMethod> getAuthMethods(int userCarId) {
		// Returns an empty set, not null, when the car id has no backend record.
		UserDataBackend userData = getUserData(userCarId);

		if ( null != userData) {
			return userData.getAuthLevelData().getAuthMethods ();
		}
		return EnumSet.noneOf(UserDataBackend.AuthMethod.class);
	}

	void addAuthMethods(int userCarId, UserDataBackend.AuthMethod authMethod, EnumSet<UserDataBackend.AuthMethod> authMethods) {
		// Resolves the car id to an MBB id and uses the MBB id overload.
		addAuthMethods(mUserVehicleList.getMBBID(userCarId), authMethod, authMethods);
	}

	void addAuthMethods(String mbbId, UserDataBackend.AuthMethod authMethod, EnumSet<UserDataBackend.AuthMethod> authMethods) {
		// Does nothing when no backend user has this MBB id. resetAuthLevel and the auth-level
		// timer call it with null for both method and set, to have the level recomputed.
		UserDataBackend userData = mUserBackendList.getUserWithMbbId(mbbId);

		if ( null != userData) {
			userData.getAuthLevelData().addAuthMethods(authMethod, authMethods);
		}
	}

	void deleteAuthMethods(int userCarId, EnumSet<UserDataBackend.AuthMethod> authMethods) {
		// Does nothing when the car id has no backend record.
		UserDataBackend userData = getUserData(userCarId);

		if ( null != userData ) {
			userData.getAuthLevelData().deleteAuthMethods(authMethods);
		}
	}

	/**
	 * Returns the new car id with the result, or -1 on any failure. The name is checked against
	 * other offline users first, then a fresh MBB id is generated and checked for validity and
	 * collisions before the user is created and appended.
	 */
	Pair<Integer, UserManagementResult> addOfflineUser(String nickname) {
		int userCarId = -1;

		if (getUserBackendList().hasOfflineUserWithName(nickname)) {
			Log.d(LOG_TAG, "at addOfflineUser - nickname already exists: " + nickname);
			return new Pair<>(userCarId, OFFLINE_USER_ALREADY_EXITS);
		}
		String mbbId = UserBackendList.createMbbIdForOfflineUser();

		if (null == nickname || nickname.isEmpty() || !UserBackendList.isValidMbbId(mbbId) || mUserBackendList.hasUserWithMbbId(mbbId)) {
			Log.d(LOG_TAG, "at addOfflineUser - wrong nickname: " + nickname + " or existing mbbId: " + mbbId);
			return new Pair<>(userCarId, NOT_SUCCESSFUL);

		}
		else {
			// The generated MBB id fills both of the first two identifiers, and the role is
			// OFFLINE_USER.
			UserDataBackend newUser = new UserDataBackend(this, mbbId, mbbId, UserRoleEnum.OFFLINE_USER);
			newUser.setNickname(nickname);

			// setSecurityMode only changes the mode for online users, so an offline user keeps
			// this value.
			newUser.setSecurityModeActive(false);
			userCarId = addUserToVehicle(newUser, -1);
			if (UserVehicleList.isValidCarId(userCarId)) {
				return new Pair<>(userCarId, SUCCESSFUL);
			}
			else {
				return new Pair<>(userCarId, NOT_SUCCESSFUL);
			}
		}
	}

	/**
	 * Adds the user in two steps with rollback: the backend list first, then the vehicle list at
	 * the given index. addOfflineUser passes -1. If the vehicle list returns an invalid car id,
	 * the backend entry is deleted again with deleteRole false, so neither list keeps a half-added
	 * user. Returns -1 when either step fails.
	 */
	int addUserToVehicle(UserDataBackend newUser, int index) {
		// add to backend list
		if (mUserBackendList.addUser(newUser)) {
			// add to User List
			String mbbId = newUser.getMBBId();
			int carId = mUserVehicleList.addUser(mbbId, index);
			if (UserVehicleList.isValidCarId(carId)) {
				return carId;
			}
			else {
				mUserBackendList.deleteUser(mbbId, false);
			}
		}
		return -1;
	}

	/**
	 * Name uniqueness is enforced only among offline users, so an online user can take any
	 * non-empty name. On success the change is persisted and published through onUserDataChanged.
	 */
	UserManagementResult changeNickname(String newNickname, int userCarId) {
		UserDataBackend userData = getUserData(userCarId);

		if ( null == userData || null == newNickname || newNickname.isEmpty() ) {
			Log.d(LOG_TAG, "changeNickname rejected. userData or nickname is null - userCarId: " + userCarId + " nickname: " + newNickname);
			return NOT_SUCCESSFUL;
		}
		else if (!userData.isOnlineUser() && getUserBackendList().hasOfflineUserWithName(newNickname)) {
			Log.d(LOG_TAG, "changeNickname for offline user rejected. nickname already exists: " + newNickname);
			return OFFLINE_USER_ALREADY_EXITS;
		}
		else {
			userData.setNickname(newNickname);
			onUserDataChanged(userData.getMBBId());
			return SUCCESSFUL;
		}
	}

	/**
	 * Only the active user with an online role may change the mode. Setting the current value
	 * returns true with no change. Enabling always succeeds. Disabling succeeds only at auth level
	 * 3, so an active online user at level 2 asking for false gets false.
	 */
	boolean setSecurityMode(boolean secMode, int userCarId) {
		Log.d( LOG_TAG, "At setSecurityMode - secMode: " + secMode + " carId: " + userCarId );

		// only active car user allowed to change onSecurityMode
		if ( userCarId == mUserVehicleList.getActiveCarUserId()) {
			UserDataBackend userData = getUserData( userCarId );
			Log.d( LOG_TAG, "At setSecurityMode - given user is active");
			// only online users are allowed to change securityMode
			if ( null != userData && null != userData.getUserRole() && userData.getUserRole().isOnlineUser() ) {
				boolean currentSecMode = userData.isSecurityModeActive();
				Log.d( LOG_TAG, "At setSecurityMode - given user has data and is online user");
				if ( currentSecMode == secMode ) {
					Log.d( LOG_TAG, "At setSecurityMode - securityMode identical with previous value");
					return true;
				}
				else if ( secMode ) {
					Log.d( LOG_TAG, "At setSecurityMode - set to true");
					// Enabling adds SECURITY_MODE together with TEMP_CONFORT_MODE, and disabling
					// later removes the same pair.
					addAuthMethods(userData.getMBBId(), AuthMethod.SECURITY_MODE, EnumSet.of(AuthMethod.SECURITY_MODE, AuthMethod.TEMP_CONFORT_MODE));
					userData.setSecurityModeActive(secMode);
					onUserDataChanged(userData.getMBBId());
					return true;
				}
				else if (!secMode && 3 == getAuthLevel( userCarId ) ) {
					Log.d( LOG_TAG, "At setSecurityMode - set to false during authLevel is to 3");
					deleteAuthMethods(userCarId, EnumSet.of(AuthMethod.SECURITY_MODE, AuthMethod.TEMP_CONFORT_MODE));
					userData.setSecurityModeActive(secMode);
					onUserDataChanged(userData.getMBBId());
					return true;
				}
			}
		}
		Log.d( LOG_TAG, "leaving setSecurityMode with false ");
		return false;
	}

	/**
	 * Returns false only for a null mode. Switching to OFF also clears every stored key assignment
	 * before the mode is saved.
	 */
	boolean setKeyAssignmentMode (KeyModeEnum mode) {
		if (null != mode && null != mGeneralStatus) {
			if ( mode.equals(KeyModeEnum.OFF) ) {
				mKeyReferenceList.resetKeyAssignmentList();
			}
			mGeneralStatus.setKeyAssignmentMode(mode);
			return true;
		}
		else {
			return false;
		}
	}
	
	boolean logOffUser(int userCarId) {
		// only active car user can be logged off
		if ( userCarId == mUserVehicleList.getActiveCarUserId()) {
			// Removes only the login methods; ACTIVATED and SECURITY_MODE stay, so the user
			// remains the active user.
			deleteAuthMethods(userCarId, EnumSet.of(
				AuthMethod.SPIN, 
				AuthMethod.PASSWORD, 
				AuthMethod.DIGITAL_KEY, 
				AuthMethod.TEMP_CONFORT_MODE ));
			onUserDataChanged(mUserVehicleList.getMBBID(userCarId));
			return true;
		}
		else {
			return false;
		}
	}

	boolean uninviteSecondaryUser(int userCarId) {
		// Only an attached SECONDARY user is changed, and becomes GUEST_USER; any other role
		// returns false.
		if (mUserVehicleList.hasUserAttached(userCarId)) {
			UserDataBackend userDataBackend = getUserData(userCarId);
			if ( null != userDataBackend && userDataBackend.getUserRole().equals(UserRoleEnum.SECONDARY)) {
				userDataBackend.setUserRole(UserRoleEnum.GUEST_USER);
				onUserDataChanged(userDataBackend.getMBBId());
				return true;
			}
		}
		return false;
	}

	void factoryReset(UserListManagerService.UserVehicleRespObject respObj) {
		// With a primary user, the reset first goes through the backend primary-role reset request
		// and respObj is passed on for that path to answer; without one, all data is deleted
		// locally at once.
		if (null != mUserBackendList.getPrimaryUser()) {
			mUserBackendList.sendResetPrimaryUserRole(respObj);
		}
		else {
			deleteAllUserData(respObj);
		}
	}

	void deleteAllUserData(UserListManagerService.UserVehicleRespObject respObj) {
		// Clears the vehicle list, backend list, general status and key assignments, then
		// re-registers the spin key, clears both backend processing flags and republishes the
		// empty user array. This class publishes 0 on completion and 1 on failure.
		Log.d(LOG_TAG, "At doFactoryReset");
		// delete UserVehicleList
		mUserVehicleList.resetUserVehicleList();
		// delete UserBackendList
		mUserBackendList.resetUserMBBList();
		// reset general status settings
		if ( null != mGeneralStatus) {
			mGeneralStatus.resetGeneralStatusSettings();
		}
		// delete UserKeyAssignmentList
		mKeyReferenceList.resetKeyAssignmentList();
		// publish spin key to backend
		mUserBackendList.sendRegisterSpinKeyRequest();

		// reset primary user reset and user list processing flags
		mUserBackendList.setIsPrimaryUserReset(false);
		mUserBackendList.setIsUserListProcessing(false);

		mUserListService.notifyInitialUserDataArray();
		respObj.publishResponse(new UInt16(0));
	}

	void resetPrimaryUserRole(UserListManagerService.UserVehicleRespObject respObj) {
		// Same routing as factoryReset, except that with no primary user it answers 1 at once
		// instead of deleting anything.
		if (null != mUserBackendList.getPrimaryUser()) {
			mUserBackendList.sendResetPrimaryUserRole(respObj);
		}
		else {
			Log.d(LOG_TAG, "At resetPrimaryUser - there is NO primary user at backendlist");
			respObj.publishResponse(new UInt16(1));
		}
	}

	void deletePrimaryUserData(UserListManagerService.UserVehicleRespObject respObj) {

		Log.d(LOG_TAG, "At doResetPrimaryUser");
		// The primary-reset flag is set during the deletion and cleared again on each path through
		// this branch. A primary user in the vehicle list is deleted with its role. One who is not
		// has its keys and backend entry removed directly. respObj may be null here.
		UserDataBackend userDataBackend = mUserBackendList.getPrimaryUser();
		if ( null != userDataBackend) {
			// mark primary user reset as in progress
			mUserBackendList.setIsPrimaryUserReset(true);
			int userCarId = getUserVehicleList().getUserCarIdForMbbId(userDataBackend.getMBBId());
			if (userCarId != -1) {
				if (!deleteUser(userCarId, true)) {
					// error
					Log.d(LOG_TAG, "At resetPrimaryUserRole - error from deleteUser id: " + userCarId);
					mUserBackendList.setIsPrimaryUserReset(false);
					if (null != respObj) {
						respObj.publishResponse(new UInt16(1));
					}
					return;
				}
				else if (userCarId == getActiveCarUserId()) {
					// If the deleted primary user was active, car id 1 becomes active, the same id
					// resetAuthLevel leaves untouched; USER_ALREADY_ACTIVE counts as success.
					UserManagementResult userManagementResult = getUserVehicleList().setActiveCarUserId(1);
					if (!userManagementResult.equals(SUCCESSFUL) && !userManagementResult.equals(USER_ALREADY_ACTIVE)) {
						Log.d(LOG_TAG, "At resetPrimaryUserRole - error from setActiveCarUserId to anonymoud_guest");
						mUserBackendList.setIsPrimaryUserReset(false);
						if (null != respObj) {
							respObj.publishResponse(new UInt16(1));
						}
						return;
					}
				}
			}
			else {
				// primary user is not in the vehicle list
				// delete all connected keyIds
				getKeyReferenceList().deleteKeysForUser(userDataBackend.getMBBId());
				// delete primary user in BackendList
				mUserBackendList.deleteUser(userDataBackend.getMBBId(), true);
			}

			// reset primary user reset flag
			mUserBackendList.setIsPrimaryUserReset(false);
			// publish response
			if ( null != respObj) {
				respObj.publishResponse(new UInt16(0));
			}
		}
		else {
			Log.d(LOG_TAG, "At doResetPrimaryUserRole - there is NO primary user at backendlist");
			if (null != respObj) {
				respObj.publishResponse(new UInt16(1));
			}
		}
	}

	short checkSpinStatus(int userCarId) {
		UserDataBackend userData = getUserData(userCarId);
		if ( null != userData) {
			// Returns 1 when the car id has no backend record, otherwise the user's SPIN VAL
			// status.
			return userData.getSpinStatus().getUserSpinVALStatus();
		}
		else {
			return 1;
		}
	}

	void validateSpin(int userCarId, String spinValue) {
		// Passes both the car id and its MBB id to the backend list.
		mUserBackendList.validateSpin(userCarId, mUserVehicleList.getMBBID(userCarId), spinValue);
	}

	/**
	 *
	 * @param userCarId		current userCarId => 0 or valid userCarId will be accepted
	 * @param keyRef		key reference to assign
	 * @param keyType		key type of the key reference
	 *
	 * @return	true  - if setKeyRef was successful, use setResponse with ok msg
	 *			false - if setKeyRef was not successful, use setResponse with nok msg
	 */
	boolean assignKeyToUser(int userCarId, byte[] keyRef, short keyType) {
		// Accepts car id 0 or a valid car id and a non-empty key reference. The key is buffered
		// before the mode is checked, so it is kept even in OFF mode, where the call returns
		// false. Car id 0 in AUTOMATIC mode defers assignment and returns true. Otherwise
		// AUTOMATIC or MANUAL assigns the key now.
		Log.d(LOG_TAG, "At assignKeyToUser - userCarId: " + userCarId);

		if ((0 == userCarId || UserVehicleList.isValidCarId(userCarId)) && null != keyRef && keyRef.length > 0 && null != mGeneralStatus) {
			KeyModeEnum keyMode = mGeneralStatus.getKeyAssignmentMode();

			// save current keyRef
			mActiveKeyReference = keyRef;
			mActiveKeyType = KeyType.getValueOf(keyType);

			if (0 == userCarId && KeyModeEnum.AUTOMATIC == keyMode) {
				// key is assigned later to the active user
				return true;
			}

			// assign key if automatic or manual mode is on
			if (KeyModeEnum.AUTOMATIC == keyMode || keyMode.equals(KeyModeEnum.MANUAL)) {
				// assign new key to current userCarId
				return mKeyReferenceList.assignKeyToUser(mUserVehicleList.getMBBID(userCarId),
					keyRef, KeyType.getValueOf(keyType));
			}
		}
		return false;
	}

	void onClamp15OFF() {
		// In AUTOMATIC mode the buffered key goes to the active user and the change is published.
		// The buffer is not cleared, so a later user change can assign it again.
		int carUserId = mUserVehicleList.getActiveCarUserId();
		Log.d(LOG_TAG, "At onClamp15OFF - userCarId: " + carUserId);
		String mbbIdActiveUser = mUserVehicleList.getMBBID(carUserId);
		// check if there are keyRefs to assign
		if ( null != mActiveKeyReference && null != mActiveKeyType ) {
			// check if automaticMode is on
			if ( mGeneralStatus.getKeyAssignmentMode() == KeyModeEnum.AUTOMATIC ) {
				// assign keys to active
				mKeyReferenceList.assignKeyToUser(mbbIdActiveUser,
					mActiveKeyReference, mActiveKeyType);
				onUserDataChanged(mbbIdActiveUser);
			}
		}
	}

	void onClampSOFF() {
		// Acts only on the transition from clamp S on. It resets auth levels, then posts the
		// post-run task with the full time, e.g. 300000 ms for 5 minutes, and records the start
		// time the clock listeners use to correct it.
		Log.d( LOG_TAG, "At onClampSOFF - mLastClampS: " + mLastClampS);
		if ( mLastClampS ) {
			resetAuthLevel();
			startPostRunTimer(getAuthLevelValidTimeInMillis());
			mPostRunLastStartTime = System.currentTimeMillis();
			mLastClampS = false;
		}
	}

	void resetAuthLevel () {
		// For every vehicle user except car id 1, the active user's level is recomputed and every
		// other user loses the login methods. A change is published only when the level differs.
		// The log collects "id: old->new (securityMode)" for each user with backend data.
		StringBuilder authLevelLog = new StringBuilder();
		int activeCarUserId = getActiveCarUserId();

		for (Integer userCarId : mUserVehicleList.getUserCarIdList() ) {
			UserDataBackend userData = getUserData(userCarId);
			if ( null != userData ) {

				// for authLevelLog
				authLevelLog.append(" " + userCarId + ": " + userData.getAuthLevelData().getAuthLevel());

				// Car id 1 is logged but its auth methods are never changed here.
				if ( userCarId != 1 ) {
					short prevAuthLevel = userData.getAuthLevelData().getAuthLevel();

					if ( userCarId == activeCarUserId ) {
						addAuthMethods(activeCarUserId, null, null);
					}
					else {
						deleteAuthMethods(userCarId, EnumSet.of(
							AuthMethod.SPIN,
							AuthMethod.PASSWORD,
							AuthMethod.DIGITAL_KEY,
							AuthMethod.TEMP_CONFORT_MODE ));
					}

					// firing onUserDataChanged event for qpa only if authLevel has been changed
					short currentAuthLevel = userData.getAuthLevelData().getAuthLevel();
					if ( prevAuthLevel != currentAuthLevel ) {
						onUserDataChanged(getUserVehicleList().getMBBID(userCarId));
					}
				}

				// for authLevelLog
				authLevelLog.append("->" + userData.getAuthLevelData().getAuthLevel() + " (" + userData.isSecurityModeActive() + ")");
			}
		}
		Log.d( LOG_TAG, "authlevel reset" + authLevelLog.toString());
	}

	void onClampSON() {
		// Cancels any pending post-run task and clears the start time so clock changes no longer
		// repost it, then rearms onClampSOFF.
		Log.d( LOG_TAG, "At onClampSON - mLastClampS: " + mLastClampS);
		removePostRunTimer();
		mPostRunLastStartTime = 0;
		mLastClampS = true;
	}

	boolean hasKeyReference(int carId) {
		return mKeyReferenceList.hasKeyReference(mUserVehicleList.getMBBID(carId));
	}

	UserKeyAssignmentList getKeyReferenceList() {
		return mKeyReferenceList;
	}

	boolean deleteUser(int userCarId, boolean deleteRole) {
		// Delegates to the vehicle list; deleteRole is forwarded unchanged.
		return mUserVehicleList.deleteUser(userCarId, deleteRole);
	}

	UserManagementResult onActiveUserChanged(int oldUserCarId, UserDataVehicle user) {
		// The old user, if any, loses every method including ACTIVATED, and is published only
		// while still attached. The new user gains ACTIVATED. The buffered key is assigned only
		// while the last clamp 15 value has state 0 and value true and the mode is AUTOMATIC. The
		// active-user notification goes out only on success.
		Log.d( LOG_TAG, "At onActiveUserChanged from: " + oldUserCarId + " to: " + user.getCarId());

		mUserListService.resetLastAuthLevel();

		// car id is change to active user
		// delete authLevels from old user
		if ( -1 != oldUserCarId) {
			deleteAuthMethods(oldUserCarId, EnumSet.of(
				AuthMethod.ACTIVATED,
				AuthMethod.SPIN,
				AuthMethod.PASSWORD,
				AuthMethod.DIGITAL_KEY,
				AuthMethod.TEMP_CONFORT_MODE ));

			if (mUserVehicleList.hasUserAttached(oldUserCarId)) {
				onUserDataChanged(getUserVehicleList().getMBBID(oldUserCarId));
			}
		}

		UserDataBackend userData = mUserBackendList.getUserWithMbbId(user.getMBBId());
		if ( null != userData ) {
			// add authEvents ACTIVATED for new user
			addAuthMethods(userData.getMBBId(), AuthMethod.ACTIVATED, EnumSet.of(AuthMethod.ACTIVATED));

			// Assign last Key if available
			if ( null != mActiveKeyReference && null != mActiveKeyType ) {
				final StatefulBool clamp15 = (StatefulBool) mUserListService.getLastClamp15();

				Log.d( LOG_TAG, "At onActiveUserChanged getLastClamp15: " + clamp15 + " userCarId: " + user.getCarId());

				// check if setClamp15 is still active
				if ( null != clamp15 && clamp15.getState() == 0 && clamp15.getValue()
						// check if automaticMode is on
						&& mGeneralStatus.getKeyAssignmentMode() == KeyModeEnum.AUTOMATIC ) {
					// assign keys to active
					mKeyReferenceList.assignKeyToUser(userData.getMBBId(),
						mActiveKeyReference, mActiveKeyType);
				}
			}
			onUserDataChanged(user.getMBBId());
		}
		else {
			// fatal error!!
			Log.e( LOG_TAG, "onActiveUserChanged - invalid user car id: " + user);
			// reset carId to old user => otherwise uul server does not know, what is the active user
			mUserVehicleList.setActiveCarUserId(oldUserCarId);
			return NOT_SUCCESSFUL;
		}

		// send activeUserChanged to ua
		mUserListService.notifyActiveUserChanged(user);
		return SUCCESSFUL;
	}

	void onUserAdded(UserDataVehicle user) {
		// send userDataChanged to ua
		mUserListService.notifyUserAdded(user);
	}

	/**
	 * The deletion is announced first, then the user's key assignments and finally the backend
	 * entry are removed, with deleteRole deciding how the backend list handles the role.
	 */
	void onUserDeleted(UserDataVehicle user, boolean deleteRole) {
		// send userDataChanged to ua
		mUserListService.notifyUserDeleted(user);

		// delete all connected keyIds
		mKeyReferenceList.deleteKeysForUser(user.getMBBId());

		// delete user from BackendList
		mUserBackendList.deleteUser(user.getMBBId(), deleteRole);
	}

	/**
	 * Always persists the backend record, but notifies only when the MBB id maps to a car id,
	 * since a user outside the vehicle list has no vehicle data to send.
	 */
	void onUserDataChanged(String mbbId) {

		int userCarId = mUserVehicleList.getUserCarIdForMbbId(mbbId); 

		// save userChanges to backend
		mUserBackendList.persist(mbbId);

		// send userDataChanged to ua
		if ( -1 != userCarId ) {
			mUserListService.notifyUserDataChanged(mUserVehicleList.getUserDataVehicle(userCarId));
		}
	}

	void onPrimaryUserChanged() {
		mUserListService.publishUpdatePrimaryUserInfo();
	}

	boolean isInVehicle(String mbbId) {
		// True when the MBB id maps to any car id other than -1.
		return (getCarUserId(mbbId) != -1);
	}

	/**
	 * Replaces any pending post-run task. When it runs, the active user loses the login methods
	 * only if security mode is on. The start time is always cleared, so later clock changes do not
	 * repost it. A delay of 0 runs it on the next handler pass.
	 */
	private void startPostRunTimer(long waitingTime) {
		Log.d( LOG_TAG, "At startPostRunTimer - restTime: " + waitingTime);

		removePostRunTimer();
		mPostRunTask = new Runnable() {
			@Override
			public void run() {
				UserDataBackend userDataBackend = getUserData(getActiveCarUserId());
				Log.d( LOG_TAG, "At startPostRunTimer - running task");
				if ( null != userDataBackend ) {
					if ( userDataBackend.isSecurityModeActive() ) {
						Log.d( LOG_TAG, "At startPostRunTimer - decreasing authLevel");
						// remove authentication methods of the active user
						deleteAuthMethods(getActiveCarUserId(), EnumSet.of(
							AuthMethod.SPIN, 
							AuthMethod.PASSWORD, 
							AuthMethod.DIGITAL_KEY, 
							AuthMethod.TEMP_CONFORT_MODE ));
						onUserDataChanged(userDataBackend.getMBBId());
					}
				}
				mPostRunLastStartTime = 0;
			}
		};
		mUserListService.getHandler().postDelayed(mPostRunTask, waitingTime);
	}

	private void removePostRunTimer() {
		// Cancels and forgets the pending post-run task; it does nothing when none is pending.
		if ( null != mPostRunTask ) {
			mUserListService.getHandler().removeCallbacks(mPostRunTask);
			mPostRunTask = null;
		}
	}
 
	/**
	 * Posts a one-shot task that recomputes the given user's auth level after
	 * AUTH_LEVEL_3_TIME_MSEC, i.e. 30000 ms. Unlike the post-run task it is not kept in a field,
	 * so several can be pending, and the caller must keep the returned runnable to cancel it with
	 * removeAuthLevelTimer.
	 */
	Runnable startAuthLevelTimer(String mbbId) {
		Runnable authLevelTask = new Runnable() {
			// The MBB id is captured when the task is built, so the task acts on that user even if
			// the active user changes first.
			String mMbbId = mbbId;
			@Override
			public void run() {
				// recalculate auth level
				addAuthMethods(mMbbId, null, null);
				int userCarId = mUserVehicleList.getUserCarIdForMbbId(mMbbId); 
				
				// send userDataChanged to qpa
				if ( -1 != userCarId ) {
					onUserDataChanged(mMbbId);
				}
			}
		};
		mUserListService.getHandler().postDelayed(authLevelTask, AUTH_LEVEL_3_TIME_MSEC);
		return authLevelTask;
	}

	void removeAuthLevelTimer (Runnable authLevelTask) {
		// A null task is ignored, so a caller may pass a runnable it never started.
		if ( null != authLevelTask ) {
			mUserListService.getHandler().removeCallbacks(authLevelTask);
		}
	}

	void publishGetUserListAll() {
		mUserListService.publishGetUserListAll();
	}

	void publishUserOperation(UserOperationEnum operation, UserElement userElement) {
		mUserListService.publishUserOperation(operation, userElement);
	}

    boolean isPublishUserToVehicle () {
        return mUserListService.isPublishUserToVehicle();
    }

	void onIncomingVehicleUserList(UserElement[] userList) {
		// A backend sync is sent only when merging the incoming list reports a change.
		if (mUserVehicleList.synchronizeIncomingUserList(userList)) {
			mUserBackendList.sendSynchronizeUserListWithBackend();
		}
	}

	void onIncomingActiveUserStatus(int userCarId) {
		// Sync runs when the active user really changed, or when the user was already active but
		// the backend list is not yet initialized, so the first status after startup still
		// triggers one.
		UserManagementResult userManagementResult = mUserVehicleList.setActiveCarUserId(userCarId);
		if (userManagementResult.equals(SUCCESSFUL)
				|| (userManagementResult.equals(USER_ALREADY_ACTIVE) && !mUserBackendList.isBackendInitialized())) {
			mUserBackendList.sendSynchronizeUserListWithBackend();
		}
	}

	SystemConfigData.BackendType getBackendType() {
		return mUserListService.getBackendType();
	}

	void triggerUserDownload(String ssoid) {
		// Forwards the identifier unchanged to the backend list's download request.
		mUserBackendList.sendUserDownloadRequestToBackend(ssoid);
	}
}
