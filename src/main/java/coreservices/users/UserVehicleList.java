package coreservices.users;

import coreservices.configuration.SystemConfigData;
import coreservices.provisioning.ProvisioningState;

import domain.vehicle.v1.models.UserElement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import mitetec.content.SharedPreferences;
import mitetec.util.Log;

/**
 * This class contains the list of users that are attached to
 * the vehicle. Each vehicle user has a unique userIndex (1 .. mLengthOfVehicleUserList - 1)
 * The position in the array of the corresponding userIndex holds the corresponding UserDataVehicle object
 */
public class UserVehicleList
{
   private static final String LOG_TAG = "UserVehicleList";
   private static final byte LENGTH_OF_STANDARD_VEHICLE_USER_LIST = 16;
   /**
    * Static, yet reassigned by each constructor, and static isValidCarId reads it. Slot 0 is never
    * used, so valid ids run from 1 to this value minus 1. The default of 16 gives ids 1..15; a
    * small list of 5 gives a length of 6 and ids 1..5.
    */
   static int mLengthOfVehicleUserList = LENGTH_OF_STANDARD_VEHICLE_USER_LIST;
   static final int MAX_UTF8_LENGTH_NICKNAME = 22;
   static final int USERID_NONE = -1;
   static final int USERID_ANONYMOUS_GUEST = 1;
   static final int USERINDEX_DEFAULT = -1; // index == -1: Auto selected userCarId (User will be added to first free userCarId)

   private final UserDataVehicle[] mUserCarArray;
   private final Map <String, Integer> mMbbIdMapping;
   private int mActiveUserId;
   private SharedPreferences mSharedPrefs;
   private final String KEY_ACTIVE_USER_ID = "KeyActiveUserId"; // Shared Pref Key
   private final UserManagement mUserManagment;
   private UserDataVehicle mLastDeletedUser;

   UserVehicleList (final UserManagement userManagment)
   {
      mUserManagment = userManagment;
      final int lengthOfSmallUserList = SystemConfigData.getInstance()
            .getLengthOfSmallVehicleUserList();
      if (lengthOfSmallUserList > 0)
      {
         // +1 because allocation starts with index 1
         mLengthOfVehicleUserList =
               lengthOfSmallUserList + 1;
      }
      // Sized only after the length is settled, so every id that isValidCarId accepts is a legal
      // array index.
      mUserCarArray = new UserDataVehicle[mLengthOfVehicleUserList];
      mMbbIdMapping = new HashMap <String, Integer> ();
   }

   static boolean isValidCarId (final int userCarId)
   {
      return ((userCarId > 0) && (userCarId < mLengthOfVehicleUserList));
   }

   /**
    * Invalid ids are logged as errors; an empty slot is only logged at debug level.
    */
   boolean hasUserAttached (final int userCarId)
   {
      if (!isValidCarId (userCarId))
      {
         Log.e (LOG_TAG, "UserCarId= " + userCarId + " is not valid.");
         return false;
      }

      if (null == mUserCarArray[userCarId])
      {
         Log.d (LOG_TAG, "There is no user for UserCarId=" + userCarId + ".");
         return false;
      }

      if (!UserBackendList.isValidMbbId (mUserCarArray[userCarId].getMBBId ()))
      {
         Log.e (LOG_TAG, "MBBId= " + mUserCarArray[userCarId].getMBBId () + " is not valid.");
         return false;
      }
      return true;
   }

   void initialize (final SharedPreferences sharedPrefs)
   {
      mSharedPrefs = sharedPrefs;
      // Sets mActiveUserId from storage, so it must run before the active-user checks below.
      loadList ();
      // index 0 not used
      mUserCarArray[0] = null;

      // create anonymousGuest user
      if (!hasUserAttached (USERID_ANONYMOUS_GUEST))
      {
         mUserCarArray[USERID_ANONYMOUS_GUEST] = new UserDataVehicle (USERID_ANONYMOUS_GUEST,
               "#anonymousGuest#");
         persist (USERID_ANONYMOUS_GUEST);
      }
      // The guest is mapped unconditionally, whether it was loaded or just created.
      mMbbIdMapping.put ("#anonymousGuest#", USERID_ANONYMOUS_GUEST);

      // Slots that hold no valid MBB id are emptied, and their stored entries are removed.
      for (int i = 2; i < mLengthOfVehicleUserList; i++)
      {
         if (hasUserAttached (i))
         {
            mMbbIdMapping.put (mUserCarArray[i].getMBBId (), i);
         }
         else
         {
            mUserCarArray[i] = null;
            persist (i);
         }
      }

      // fall back to anonymousGuest if the stored active user is not attached
      if (!hasUserAttached (mActiveUserId))
      {
         mActiveUserId = USERID_ANONYMOUS_GUEST;
         persistActiveUserId ();
      }

      // After the fallback above, the active id is either an attached user or the guest slot.
      mUserCarArray[mActiveUserId].setLastUsage ();
      persist (mActiveUserId);
      // Reported as a change from the guest, because no earlier active user is known at this
      // point.
      mUserManagment.onActiveUserChanged (
            USERID_ANONYMOUS_GUEST, mUserCarArray[mActiveUserId]);
   }

   protected UserDataVehicle getUserDataVehicle (final int carUserId)
   {
      if (isValidCarId (carUserId))
      {
         return mUserCarArray[carUserId];
      }
      else
      {
         return null;
      }
   }

   /**
    *
    * Returns a list of attached user ids to the vehicleI am
    *
    * @return a List<Integer> of primary user id's
    */
   List <Integer> getUserCarIdList ()
   {
      final List <Integer> carIds = new ArrayList <Integer> ();
      // index 0 not used
      for (int i = 1; i < mUserCarArray.length; i++)
      {
         if (null != mUserCarArray[i] && UserBackendList.isValidMbbId (mUserCarArray[i].getMBBId ()))
         {
            carIds.add (i);
         }
      }

      return carIds;
   }

   /**
    *
    * Returns the number of all attached users of the vehicleI am <br>
    * (including the anonymousGuest)
    *
    * @return a integer that states the number of the attached users
    */
   int getNumberOfCarUsers ()
   {
      int counter = 0;
      // index 0 not used
      for (int i = 1; i < mUserCarArray.length; i++)
      {
         if (null != mUserCarArray[i] && UserBackendList.isValidMbbId (mUserCarArray[i].getMBBId ()))
         {
            counter++;
         }
      }

      return counter;
   }

   /**
    * Adds the user to the list of attached users, but does not takeover any user related
    * data.<br>
    * If index==-1: User will be added at first free userCarId or overwrite exists user if list is full.
    *
    * @param mbbId
    * @return User ID (or -1 if mbbId or index is invalid)
    */
   int addUser (final String mbbId, final int index)
   {
      if (UserBackendList.isValidMbbId (mbbId))
      {
         // An mbbId that is already mapped is not added again; its existing userCarId is returned.
         if (!isValidCarId (getUserCarIdForMbbId (mbbId)))
         {
            // Get ID for new user
            int newCarId = index; // index for new user (by handlePrepareUserForAddInVehicle) or selected manually
            if (USERINDEX_DEFAULT == index)
            {
               newCarId = getFreeUserIndexCarArray ();
               if (!isValidCarId (newCarId))
               {
                  // Replace oldest user - assign userCarId to new user
                  newCarId = getCarUserIdWithOldestLastUsage ();
                  // Frees the slot of the least recently used user. The slot is reused even though
                  // deleteUser is called without forced deletion.
                  deleteUser (newCarId, false);
               }
            }
            else if (isValidCarId (index))
            {
               if (null != mUserCarArray[index])
               {
                  deleteUser (index, false);
               }
            }
            else
            {
               Log.e (LOG_TAG, "At addUser - Unexpected index: " + index + " mbb: " + mbbId);
               return -1;
            }

            // Create vehicle user
            final UserDataVehicle user = new UserDataVehicle (newCarId, mbbId);

            mUserCarArray[newCarId] = user;
            persist (newCarId);
            mMbbIdMapping.put (mbbId, newCarId);

            // publish OnUserAdded
            mUserManagment.onUserAdded (user);
            return newCarId;
         }
         Log.d (LOG_TAG, "user with mbbid=" + mbbId + " was not added to UserVehicleList"
               + " because it is already in list.");
         return getUserCarIdForMbbId (mbbId);
      }
      Log.d (LOG_TAG, "not valid MBBId");
      return -1;
   }

   /**
    *
    * Removes the user from the list of attached users and from the MBB id mapping.<br>
    * Takes over forced deletion of user. Otherwise active user is just tagged as deleted and will be
    * deleted as soon as active user is changed.<br>
    *
    * @param carId
    * @param forcedDeletion
    * @return true if the user was deleted or tagged for deletion
    */
   boolean deleteUser (final int carId, boolean forcedDeletion)
   {
      if ((USERID_ANONYMOUS_GUEST != carId) && hasUserAttached (carId))
      {
         // The guest and the active user are never removed here. The active user keeps its slot
         // and mapping and is only tagged; the tag and the forced flag are replayed when another
         // user becomes active.
         if (carId == mActiveUserId)
         {
            // Active user won't be deleted. Instead it will just be tagged as deleted
            // Deletion will be processed when new active user is set
            mUserCarArray[carId].setTaggedForDeletion (true);
            mUserCarArray[carId].setForcedDeletion (forcedDeletion);
         }
         else
         {
            // Kept after removal so getCsApiLastDeletedUserData can still describe this user. Each
            // later deletion replaces it.
            mLastDeletedUser = mUserCarArray[carId];
            mUserCarArray[carId] = null;
            mMbbIdMapping.remove (mLastDeletedUser.getMBBId ());
            // publish OnUserDeleted
            mUserManagment.onUserDeleted (mLastDeletedUser, forcedDeletion);
         }
         // In both branches the stored entry follows the slot: the tagged active user is
         // rewritten, and a removed user's key is dropped.
         persist (carId);
         return true;
      }
      return false;
   }

   UserManagement.UserManagementResult setActiveCarUserId (final int userCarId)
   {
      UserManagement.UserManagementResult result;
      final UserDataBackend userData = mUserManagment.getUserData (userCarId);

      if ((null != userData) && UserBackendList.isValidMbbId (userData.getMBBId ()))
      {
         // Online users can become active only once provisioning is REGISTRATION_DONE; offline
         // users are accepted in any provisioning state.
         boolean rejectProvisioningState =
               (!mUserManagment.getProvisioningState ()
                     .equals (ProvisioningState.REGISTRATION_DONE) && userData.isOnlineUser ());
         if (rejectProvisioningState)
         {
            Log.d (LOG_TAG, "setActiveCarUserId rejected. Unexpected provisioningState "
                  + mUserManagment.getProvisioningState ().name ());
            result = UserManagement.UserManagementResult.USERCHANGE_FAILED;
         }
         else
         {
            if (getActiveCarUserId () == userCarId)
            {
               // carId is already active user
               Log.d (LOG_TAG, "setActiveCarUserId - carId already active: " + userCarId);
               result = UserManagement.UserManagementResult.USER_ALREADY_ACTIVE;
            }
            else
            {
               final int oldActiveUser = mActiveUserId;
               mActiveUserId = userCarId;
               // The new active id and its last usage are stored before listeners are told about
               // the change.
               persistActiveUserId ();
               mUserCarArray[mActiveUserId].setLastUsage ();
               persist (mActiveUserId);

               result =
                     mUserManagment.onActiveUserChanged (oldActiveUser, mUserCarArray[mActiveUserId]);

               // Delete oldActiveUser, if it is tagged as deleted and new user has been activated
               if (hasUserAttached (oldActiveUser) && mUserCarArray[oldActiveUser].isTaggedForDeletion ())
               {
                  deleteUser (oldActiveUser, mUserCarArray[oldActiveUser].isForcedDeletion ());
               }
            }
         }
      }
      else
      {
         // Triggers a fresh publication of all users, because the requested id has no usable
         // backend data.
         Log.d (LOG_TAG, "setActiveCarUserId - unexpected userData: " + userData);
         mUserManagment.publishGetUserListAll ();
         result = UserManagement.UserManagementResult.USERCHANGE_FAILED;
      }
      return result;
   }

   int getActiveCarUserId ()
   {
      // Returns -1 instead of an id that isValidCarId would reject.
      if (isValidCarId (mActiveUserId))
      {
         return mActiveUserId;
      }
      return -1;
   }

   /**
    * Returns the first empty slot from index 2 on, or -1 when every slot is taken.
    */
   private int getFreeUserIndexCarArray ()
   {
      // userIndex 0 : wildcard userIndex
      // userIndex 1 : reserved for anonymous guest
      for (int i = 2; i < mUserCarArray.length; i++)
      {
         if (null == mUserCarArray[i])
         {
            return i;
         }
      }
      return -1;
   }

   /**
    *
    * @return userCarId of the user in the mUserCarArray with
    *         the eldest lastUsage. if there is an empty userIndex in
    *         the mUserCarArray, we take this one.
    */
   private int getCarUserIdWithOldestLastUsage ()
   {
      int oldestId = -1;
      // Starting from the current time, only users whose last usage lies strictly in the past can
      // be chosen. Returns -1 if no slot from index 2 on qualifies.
      long tLastUsage = System.currentTimeMillis ();

      for (int i = 2; i < mUserCarArray.length; i++)
      {
         // An empty slot is taken at once, ahead of any occupied one.
         if (null == mUserCarArray[i])
         {
            oldestId = i;
            break;
         }

         if (mUserCarArray[i].getLastUsage () < tLastUsage)
         {
            tLastUsage = mUserCarArray[i].getLastUsage ();
            oldestId = i;
         }
      }
      return oldestId;
   }

   int getUserCarIdForMbbId (final String mbbId)
   {
      if (mMbbIdMapping.containsKey (mbbId))
      {
         return mMbbIdMapping.get (mbbId);
      }
      return -1;
   }

   String getMBBID (final int carId)
   {
      if (isValidCarId (carId))
      {
         if (null != mUserCarArray[carId])
         {
            return mUserCarArray[carId].getMBBId ();
         }
      }
      return null;
   }

   void resetUserVehicleList ()
   {
      // Done first because the active user would otherwise only be tagged by the forced deletions
      // below. The switch also deletes a previously tagged active user.
      setActiveCarUserId (USERID_ANONYMOUS_GUEST);
      for (int i = 2; i < mLengthOfVehicleUserList; i++)
      {
         deleteUser (i, true);
      }
   }

   private String createDateTimeStringFromMillis (final long millis)
   {
      // A new formatter is built on each call because SimpleDateFormat is not thread-safe. For
      // example, millis 0 gives "197001010000+0000".
      final SimpleDateFormat dateFormater = new SimpleDateFormat ("yyyyMMddHHmmZ");
      dateFormater.setTimeZone (TimeZone.getTimeZone ("UTC"));

      // set actual Date:
      final Calendar calendar = Calendar.getInstance (TimeZone.getTimeZone ("UTC"));
      calendar.setTimeInMillis (millis);

      final String dateTimeString = dateFormater.format (calendar.getTime ());

      return dateTimeString;
   }

   /**
    * calculate nickname (shorten if necessary)
    */
   final static String calculateNickname (final String nickname)
   {
      String correctedNickname;

      // The limit is checked against String.length(), that is UTF-16 code units. A 30-character
      // name becomes its first 19 characters plus "...", 22 in all. Names of up to 22 characters,
      // and null, are returned unchanged.
      if ((null != nickname) && (nickname.length () > MAX_UTF8_LENGTH_NICKNAME))
      {
         correctedNickname = nickname.substring (0, MAX_UTF8_LENGTH_NICKNAME - 3) + "...";
      }
      else
      {
         correctedNickname = nickname;
      }

      return correctedNickname;
   }

   /**
    * Returns the VAL based data representation of a user
    *
    * @param userCarId
    * @param userBackendList
    * @return VAL representation of user data
    */
   UserElement getValUserData (final int userCarId, final UserBackendList userBackendList)
   {
      UserElement valUser = null;

      if (isValidCarId (userCarId))
      {
         // Yields null unless the slot holds a valid MBB id and the backend list knows that user.
         if ((null != userBackendList) && (null != mUserCarArray[userCarId])
               && UserBackendList.isValidMbbId (mUserCarArray[userCarId].getMBBId ()))
         {
            final String mbbId = mUserCarArray[userCarId].getMBBId ();
            final UserDataBackend user = userBackendList.getUserWithMbbId (mbbId);
            if (null != user)
            {
               valUser = new UserElement ();
               valUser.setUserCarId (userCarId);
               valUser.setMbbId (mbbId);
               valUser.setIdentityProviderId (user.getSSOID ());
               valUser.setDateOfLastUsage (
                     createDateTimeStringFromMillis (mUserCarArray[userCarId].getLastUsage ()));
               valUser.setNickName (user.getNickname ());
               // The picture tag is always 0.
               valUser.setPictureTag (0);
               valUser.setSpinStatus (user.getSpinStatus ().getUserSpinVALStatus ());
               valUser.setTaggedAsDeleted (mUserCarArray[userCarId].isTaggedForDeletion ());
               valUser.setSecurityModeActive (user.isSecurityModeActive ());
               valUser.setTokenExpired (user.isTokenExpired ());
               valUser.setUserRole (user.getUserRole ().getUserRoleVal ());
            }
         }
      }

      return valUser;
   }

   /**
    * provides all vehicle-user related data in a VAL based representation
    *
    * @return list of UserData
    */
   UserElement[] getValUserDataArray (final UserBackendList userBackendList)
   {
      final List <UserElement> userVALList = new ArrayList <UserElement> ();

      // index 0 not used
      for (int i = 1; i < mUserCarArray.length; i++)
      {
         final UserElement user = getValUserData (i, userBackendList);
         if (null != user)
         {
            userVALList.add (user);
         }
      }

      return userVALList.toArray
            (new UserElement [0]);
   }

   UserDataCsApi getCsApiUserData (final int userCarId, final UserBackendList userBackendList)
   {
      return (isValidCarId (userCarId))
            ? createCsApiUserData (mUserCarArray[userCarId], userBackendList)
            : null;
   }

   UserDataCsApi getCsApiUserData (final String mbbId, final UserBackendList userBackendList)
   {
      final int userCarId = getUserCarIdForMbbId (mbbId);
      // An unmapped mbbId maps to -1, which is invalid, so null is returned.
      return (isValidCarId (userCarId)) ? createCsApiUserData (mUserCarArray[userCarId],
            userBackendList) : null;
   }

   UserDataCsApi getCsApiLastDeletedUserData (final int userCarId,
         final UserBackendList userBackendList)
   {
      // Matches only the most recently deleted user.
      if ((null != mLastDeletedUser) && (userCarId == mLastDeletedUser.getCarId ()))
      {
         return createCsApiUserData (mLastDeletedUser, userBackendList);
      }
      return null;
   }

   private UserDataCsApi createCsApiUserData (final UserDataVehicle carUser,
         final UserBackendList userBackendList)
   {
      UserDataCsApi csUser = null;

      // Returns null unless the user, its id, the backend list and its MBB id are all present and
      // valid, and the backend list holds that user.
      if ((null != carUser) && isValidCarId (carUser.getCarId ()) && (null != userBackendList)
            && UserBackendList.isValidMbbId (carUser.getMBBId ()))
      {
         final UserDataBackend user = userBackendList.getUserWithMbbId (carUser.getMBBId ());
         if (null != user)
         {
            csUser = new UserDataCsApi (carUser.getCarId ());
            csUser.setMBBId (user.getMBBId ());
            csUser.setSSOId (user.getSSOID ());
            csUser.setAuthLevel (mUserManagment.getAuthLevel (carUser.getCarId ()));
            csUser.setHasKeyIdentification (mUserManagment.hasKeyReference (carUser.getCarId ()));
            csUser.setIsOfflineUser (!user.isOnlineUser ());
         }
      }

      return csUser;
   }

   UserDataCsApi[] getCsApiUserDataArray (final UserBackendList userBackendList)
   {
      // Transform list to array
      final List <UserDataCsApi> csUserList = new ArrayList <UserDataCsApi> ();

      // index 0 not used
      for (int i = 1; i < mUserCarArray.length; i++)
      {
         final UserDataCsApi user = getCsApiUserData (i, userBackendList);
         if (null != user)
         {
            csUserList.add (user);
         }
      }

      return csUserList.toArray
            (new UserDataCsApi [0]);
   }

   private boolean loadList ()
   {
      if (null != mSharedPrefs)
      {
         // each vehicle user is stored under its userCarId as key
         for (int i = 0; i < mUserCarArray.length; i++)
         {
            // Each user is stored under its userCarId as the key, for example "3". Entries that
            // are missing or cannot be parsed leave their slot null, and keys at or above the
            // array length are never read.
            final String userDataVehicleAsString = mSharedPrefs.getString (String.valueOf (i), null);
            if (null != userDataVehicleAsString)
            {
               final UserDataVehicle userDataVehicle = UserDataVehicle.parse (userDataVehicleAsString);
               if (null != userDataVehicle)
               {
                  mUserCarArray[i] = userDataVehicle;
               }
            }
         }

         // Without a stored active id, the guest becomes active.
         final int activeUserId = mSharedPrefs.getInt (KEY_ACTIVE_USER_ID, USERID_NONE);
         if (USERID_NONE != activeUserId)
         {
            mActiveUserId = activeUserId;
         }
         else
         {
            mActiveUserId = USERID_ANONYMOUS_GUEST;
         }

         return true;
      }
      else
      {
         return false;
      }
   }

   /**
    *
    * Synchronizes user list with incoming vehicle user list
    *
    * @param newUserList
    *           (array of UserElement)
    * @return true if changes were done; false if no changes were necessary
    */
   boolean synchronizeIncomingUserList (final UserElement[] newUserList)
   {
      boolean hasChanges = false;
      // get newUserList as array with userCarId as index
      final UserElement[] newUserArray = new UserElement[mLengthOfVehicleUserList];

      // initialize array with unique userCarId as index
      for (final UserElement newUser : newUserList)
      {
         if (null != newUser)
         {
            final int newUserCarId = newUser.getUserCarId ();
            if (isValidCarId (newUserCarId))
            {
               if (null == newUserArray[newUserCarId])
               {
                  if (UserBackendList.isValidSsoId (newUser.getIdentityProviderId ()))
                  {
                     newUserArray[newUserCarId] = newUser;
                  }
                  else
                  {
                     Log.e (LOG_TAG, "Wrong ssoId: " + newUser);
                  }
               }
               else
               {
                  Log.e (LOG_TAG, "User exists already - exists: " + newUserArray[newUserCarId]
                        + " - new: " + newUser);
               }
            }
            else
            {
               Log.e (LOG_TAG, "Unexpected userCarId: " + newUser);
            }
         }
         else
         {
            Log.e (LOG_TAG, "incoming user is NULL");
         }
      }

      // check existing users against incoming users
      for (final UserDataVehicle oldUserData : mUserCarArray)
      {
         if ((null != oldUserData) && (USERID_ANONYMOUS_GUEST != oldUserData.getCarId ()))
         {
            final int oldUserCarId = oldUserData.getCarId ();
            final UserDataBackend oldBackendUser = mUserManagment.getUserData (oldUserCarId);
            // An existing non-guest user survives only if the incoming list holds a user at the
            // same userCarId with the same SSO id. A missing incoming entry, a missing backend
            // user or a different SSO id all lead to a forced deletion.
            if ((null == newUserArray[oldUserCarId])
                  || (null == newUserArray[oldUserCarId].getIdentityProviderId ())
                  || (null == oldBackendUser)
                  || !newUserArray[oldUserCarId].getIdentityProviderId ().equals (
                        oldBackendUser.getSSOID ()))
            {
               // Delete oldUser from userList if newUserArray[index] is NULL OR it has a different ssoId
               Log
                     .d (LOG_TAG, "Synchronizing incoming userlist - DELETING userCarId: "
                           + oldUserCarId);
               if (deleteUser (oldUserCarId, true))
               {
                  // For the active user, deleteUser only tagged it. Switching to the guest lets
                  // setActiveCarUserId carry out the pending deletion.
                  if (oldUserCarId == mActiveUserId)
                  {
                     setActiveCarUserId (USERID_ANONYMOUS_GUEST);
                  }
               }
               // Counted as a change even when deleteUser returned false.
               hasChanges = true;
            }
         }
      }

      // add new users or update existing users
      for (final UserElement newUserElement : newUserArray)
      {
         // The guest slot is never added or updated from incoming data.
         if ((null != newUserElement) && (USERID_ANONYMOUS_GUEST != newUserElement.getUserCarId ()))
         {
            final UserDataBackend newUserData =
                  UserDataBackend.getUserDataFromUserElement (mUserManagment, newUserElement);

            if (null == newUserData)
            {
               Log.e (LOG_TAG, "unexpected newUserData=NULL");
            }
            else
            {
               final int newUserCarId = newUserElement.getUserCarId ();
               if (null == mUserCarArray[newUserCarId])
               {
                  // add new user
                  Log.d (LOG_TAG, "Synchronizing incoming userlist - ADDING userCarId: "
                        + newUserCarId + " - added data: " + newUserData);
                  mUserManagment.addUserToVehicle (newUserData, newUserCarId);
                  hasChanges = true;
               }
               else
               {
                  // get Hashs of existing and incoming user
                  final UserDataBackend oldUserData =
                        mUserManagment.getUserData (newUserCarId);
                  if (null != oldUserData)
                  {
                     final String oldUserHash = oldUserData.calculateProfileHash ();
                     final String newUserHash = newUserData.calculateProfileHash ();
                     // Only a differing profile hash triggers a merge into the existing backend
                     // user; equal hashes leave it untouched.
                     if (!oldUserHash.equals (newUserHash))
                     {
                        // existing user is modified (hash has changed); Do update/merge with incoming
                        // user
                        oldUserData.updateFromUserData (newUserData);
                        Log.d (LOG_TAG, "Synchronizing incoming userlist - UPDATING userCarId: "
                              + newUserCarId + " - updated data: " + oldUserData);
                        hasChanges = true;
                     }
                     else
                     {
                        // user has not modified
                        Log.d (LOG_TAG, "Synchronizing incoming userlist - NO CHANGES userCarId: "
                              + newUserCarId + " - data: "
                              + oldUserData);
                     }
                  }
                  else
                  {
                     Log.e (LOG_TAG, "UNEXPECTED NULL oldUser - userCarId: " + newUserCarId
                           + " - incomingUser: " + newUserElement);
                     mUserManagment.addUserToVehicle (newUserData, newUserCarId);
                     hasChanges = true;
                  }
               }
            }
         }
      }

      return hasChanges;
   }

   /**
    *
    * Persists the vehicle user stored at the given carId, or removes
    * its entry if there is no user at that index.
    *
    * @return true if shared preferences are available
    */
   private boolean persist (final int carId)
   {
      if (null != mSharedPrefs)
      {
         final SharedPreferences.Editor editor = mSharedPrefs.edit ();

         // If serialize returns null, the previously stored entry stays as it was.
         if (null != mUserCarArray[carId])
         {
            final String userDataVehicleAsString = mUserCarArray[carId].serialize ();
            if (null != userDataVehicleAsString)
            {
               editor.putString (String.valueOf (carId), userDataVehicleAsString);
            }
         }
         else
         {
            editor.remove (String.valueOf (carId));
         }
         // commit writes synchronously, so the stored state matches memory when persist returns.
         editor.commit ();
         return true;
      }
      else
      {
         return false;
      }
   }

   private boolean persistActiveUserId ()
   {
      if (null != mSharedPrefs)
      {
         final SharedPreferences.Editor editor = mSharedPrefs.edit ();
         editor.putInt (KEY_ACTIVE_USER_ID, mActiveUserId);
         editor.commit ();
         return true;
      }
      else
      {

         return false;
      }
   }
}
