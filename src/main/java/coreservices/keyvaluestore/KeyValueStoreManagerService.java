/*
 * Runs a key-value store as a platform service: it keeps per-user items in one shared
 * KeyValStorage, serves read, create, update and subscribe calls through the binder built from
 * mImpl, and merges values that the backend manager pushes in through handleItemObjectFromJob and
 * handleLastUpdatedKeys. Reads and writes from the binder pass a user gate built from the active
 * user and the OKVS_USER_CHECK flag. Backend-originated changes go through isRightUserId instead.
 * onCreate must run first, because it picks the backend manager, creates the messenger and the
 * lists, and publishes the binder. Almost every path ends in sendStatusToDiagnostics, where 0
 * means success and any other code is written as a failure.
 */
package coreservices.keyvaluestore;

import coreservices.configuration.SystemConfigData;
import coreservices.diagnostics.DiagnosticManager;
import coreservices.pubsub.Channel;
import coreservices.pubsub.IMessageListener;
import coreservices.pubsub.IServiceMangagerObserver;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.SystemPubSubId;
import coreservices.time.Clock;
import coreservices.users.IUserListListener;
import coreservices.users.IUserListManager;
import coreservices.users.UserData;

import domain.vehicle.v1.models.DateTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Observer;

import mitetec.app.Service;
import mitetec.content.Intent;
import mitetec.os.Bundle;
import mitetec.os.IBinder;
import mitetec.os.ServiceManager;
import mitetec.util.Log;

/**
 * Bound service whose state is shared by the binder implementation, the user-list listener and the
 * callbacks the backend manager makes into it.
 */
public class KeyValueStoreManagerService extends Service {

    /**
     * Chosen in onCreate: KvsMbbManager for the MBB backend, KvsWCarManager for any other type,
     * UNKNOWN included.
     */
    private KvsBackendManager mKvsBackendManager;

    /**
     * Used only to read the instrument cluster time for diagnostic timestamps, so it must exist
     * before any status is sent.
     */
    private Messenger mMessenger;

    /**
     * Stays UNKNOWN until onCreate reads the configuration, and decides whether cached reads are
     * served and whether writes are saved locally first.
     */
    private SystemConfigData.BackendType mBackendType = SystemConfigData.BackendType.UNKNOWN;

    /**
     * Overwritten in onCreate by the OKVS_USER_CHECK feature flag. When false, the binder's read
     * and write gates always fail, while isRightUserId accepts every user id.
     */
    private boolean mIsUserCheck = true;

    /**
     * Holds every item and is also the single observable: observers are added to the storage as a
     * whole, so each notification reaches every subscriber whatever uuid it concerns.
     */
    KeyValStorage mKeyValuesPerUserMap = new KeyValStorage();

    /**
     * Uuids that callers have declared as actively watched. updateKeyAndNotify only notifies and
     * acknowledges the backend for uuids in this list.
     */
    private List<String> mCurrentUuidSubscriptions;

    /**
     * Uuids whose backend change was reported as having no subscriber. subscribe acknowledges them
     * to the backend once and then drops them.
     */
    private List<String> mUuidsWaitingForSubscription;
    private static final String LOG_TAG = "KeyValueStore";

    private IBinder mBinder;

    /**
     * Active user. It stays null when the user check is off or the user list service never became
     * ready, and then all user-gated binder calls answer 403.
     */
    UserData mUser;

    private IUserListManager mUserListManager;


    /**
     * Binder-facing implementation. Every method turns its KvsResponseObject into a map and
     * returns it, with HTTP-style codes in the response.
     */
    private final IKeyValueService mImpl = new IKeyValueService() {
        @Override
        public Map<String, Object> obtainValue(String uuidToGet) {
            // The empty default keeps the anonymous-guest comparison below from failing when there
            // is no user.
            String userMbbId = "";
            if (mUser != null) {
                userMbbId = mUser.getMBBId();
            }
            Log.d(LOG_TAG, " obtainValue of UUID " + uuidToGet);

            KvsResponseObject responseVal;
            // Gate shared with forwardValue: the check must be enabled and the user must exist,
            // not be offline and not be the anonymous guest; otherwise the else branch answers
            // 403.
            if (mIsUserCheck && mUser != null && !mUser.isOfflineUser() && !userMbbId.equals("#anonymousGuest#")) {
                if (uuidToGet == null) {
                    responseVal = KeyValueStoreUtil.createResponseFromUpdateKeyCode(403);
                    sendStatusToDiagnostics(40);
                    return KeyValueStoreUtil.kvsResponseObjToMap(responseVal);
                }
                // Looks the item up by uuid, not by name, so a caller must use the id returned at
                // creation.
                KvsItemObject aKeyValPair = mKeyValuesPerUserMap.getItemObjectByUuid(uuidToGet);
                if (aKeyValPair != null) {
                    Log.d(LOG_TAG, " inStorage " + aKeyValPair.getUpToDate());
                    // The cached value is served only on the MBB backend. With any other backend,
                    // an existing key always takes the 504 branch below and triggers a fetch.
                    if (aKeyValPair.getUpToDate() && (SystemConfigData.BackendType.MBB.equals(mBackendType))) {
                        responseVal = KeyValueStoreUtil.createResponseFromUpdateKeyCode(200);
                        responseVal.setData(KeyValueStoreUtil.kvsItemObjectToMap(aKeyValPair));
                        sendStatusToDiagnostics(0);
                        Log.d(LOG_TAG, "Returning the following ItemObject to ViWi: " + aKeyValPair.toString());
                    } else {
                        //request key value pair from backend
                        Log.d(LOG_TAG, "Gateway Timeout. Request key value pair from backend.");
                        // The caller gets no value now. The backend manager is asked to fetch the
                        // item for this user instead.
                        responseVal = KeyValueStoreUtil.createResponseFromUpdateKeyCode(504);
                        mKvsBackendManager.getRequest(aKeyValPair, userMbbId);
                    }
                } else {
                    Log.e(LOG_TAG, "Key does not exist");
                    responseVal = KeyValueStoreUtil.createResponseFromUpdateKeyCode(404);
                    sendStatusToDiagnostics(44);
                }
            } else {
                //not logged in
                Log.e(LOG_TAG, "Not logged in");
                responseVal = KeyValueStoreUtil.createResponseFromUpdateKeyCode(403);
                sendStatusToDiagnostics(42);
            }
            return KeyValueStoreUtil.kvsResponseObjToMap(responseVal);
        }


        @Override
        public Map<String, Object> obtainResource(String keyname, String owner, String upToDate) {
            // Unlike obtainValue, this listing applies no user gate and always answers 200, with
            // an empty list when nothing matches.
            ArrayList<KvsItemObject> tmpList = new ArrayList<>();
            KvsResponseObject response = KeyValueStoreUtil.createResponseFromUpdateKeyCode(200);
            ArrayList<Map<String, Object>> arr = new ArrayList<>();
            // Each non-null filter below copies the current list and removes non-matching items,
            // so the filters combine as AND. For example, keyname "a" with owner null keeps only
            // items named "a", of any owner.
            tmpList.addAll(mKeyValuesPerUserMap.getKvsMap().values());
            //filter by name
            if (null != keyname) {
                ArrayList<KvsItemObject> modList = new ArrayList<>(tmpList);
                for (KvsItemObject obj : tmpList) {
                    if (!obj.getName().equals(keyname)) {
                        modList.remove(obj);
                    }
                }
                tmpList = modList;
            }
            //filter by owner
            if (null != owner) {
                ArrayList<KvsItemObject> modList = new ArrayList<>(tmpList);
                for (KvsItemObject obj : tmpList) {
                    if (!obj.getOwner().equals(owner)) {
                        modList.remove(obj);
                    }
                }
                tmpList = modList;
            }
            //filter by upToDate
            if (null != upToDate) {
                ArrayList<KvsItemObject> modList = new ArrayList<>(tmpList);
                for (KvsItemObject obj : tmpList) {
                    // The flag is compared in string form, so only an exact "true" or "false" in
                    // upToDate can match.
                    if (!obj.getUpToDate().toString().equals(upToDate)) {
                        modList.remove(obj);
                    }
                }
                tmpList = modList;
            }
            tmpList.stream().forEach(obj -> arr.add(KeyValueStoreUtil.kvsItemObjectToMap(obj)));
            response.setData(arr);
            sendStatusToDiagnostics(0);
            Map<String, Object> listToReturn = KeyValueStoreUtil.kvsResponseObjToMap(response);
            Log.d(LOG_TAG, "Get on resource - returned list: " + listToReturn);
            return listToReturn;
        }

        @Override
        public Map<String, Object> forwardValue(Map<String, Object> itemObjectMap, KeyValueStoreRequestResultHandler requestResultHandler) {
            // The conversion result is null-checked below, and such input ends in 400 when the
            // user gate passes.
            KvsItemObject aKeyValPair = KeyValueStoreUtil.mapToKvsItemObject(itemObjectMap);
            KvsResponseObject response;
            String userMbbId = "";
            if (mUser != null) {
                userMbbId = mUser.getMBBId();
            }
            if (mIsUserCheck && mUser != null && !mUser.isOfflineUser() && !userMbbId.equals("#anonymousGuest#")) {
                if (null != aKeyValPair && null != aKeyValPair.getId() && null != aKeyValPair.getValue()) {
                    // Only known uuids can be written. New keys have to be created first through
                    // forwardResource.
                    if (mKeyValuesPerUserMap.hasUuid(aKeyValPair.getId())) {
                        //uuid exists in map
                        Log.d(LOG_TAG, "Post value: " + aKeyValPair.toString());
                        KvsItemObject objToPost = mKeyValuesPerUserMap.getItemObjectByUuid(aKeyValPair.getId());
                        // On the WIRELESSCAR backend the new value is stored locally before
                        // posting, and that stored copy is what is posted instead of the old item.
                        if (objToPost != null && SystemConfigData.BackendType.WIRELESSCAR.equals(mBackendType)) {
                            objToPost = saveItemLocally(objToPost, aKeyValPair.getValue());
                        }
                        // A true result means an update for a key is already queued. The caller
                        // then gets 403 with an explanatory message and nothing new is queued by
                        // this call.
                        boolean isAlreadyUpdating = mKvsBackendManager.postItem(objToPost, aKeyValPair.getValue(), userMbbId, requestResultHandler);
                        if (isAlreadyUpdating) {
                            Log.e(LOG_TAG, "POST from ViWi: There already is a key to be updated in the Queue");
                            response = KeyValueStoreUtil.createResponseFromUpdateKeyCode(403);
                            response.setMessage("There already is a key to be updated in the Queue.");
                            sendStatusToDiagnostics(666);
                        } else {
                            response = KeyValueStoreUtil.createResponseFromUpdateKeyCode(200);
                        }
                    } else {
                        Log.e(LOG_TAG, "Key does not exist");
                        response = KeyValueStoreUtil.createResponseFromUpdateKeyCode(404);
                        sendStatusToDiagnostics(44);
                    }
                } else {
                    Log.e(LOG_TAG, "Key or value is null.");
                    response = KeyValueStoreUtil.createResponseFromUpdateKeyCode(400);
                    sendStatusToDiagnostics(40);
                }
            } else {
                if (!mIsUserCheck) {
                    // With the user check off, the value is still saved locally on WIRELESSCAR for
                    // a known uuid, but nothing is posted and the caller still gets 403.
                    if (null != aKeyValPair && null != aKeyValPair.getId() && null != aKeyValPair.getValue() && mKeyValuesPerUserMap.hasUuid(aKeyValPair.getId())) {
                        Log.d(LOG_TAG, "Update value: " + aKeyValPair.toString());
                        KvsItemObject objToPost = mKeyValuesPerUserMap.getItemObjectByUuid(aKeyValPair.getId());
                        if (objToPost != null && SystemConfigData.BackendType.WIRELESSCAR.equals(mBackendType)) {
                            saveItemLocally(objToPost, aKeyValPair.getValue());
                        }
                    }
                    //not logged in
                    Log.w(LOG_TAG, "User not logged in.");
                    response = KeyValueStoreUtil.createResponseFromUpdateKeyCode(403);
                    sendStatusToDiagnostics(42);
                } else {
                    //not logged in
                    Log.e(LOG_TAG, "User not logged in.");
                    response = KeyValueStoreUtil.createResponseFromUpdateKeyCode(403);
                    sendStatusToDiagnostics(42);
                }
            }
            return KeyValueStoreUtil.kvsResponseObjToMap(response);
        }

        @Override
        public Map<String, Object> forwardResource(Map<String, Object> itemObjectMap) {
            // Creates an item from a caller-supplied name. It needs no user and ignores any id,
            // uri or owner in the map.
            KvsItemObject aKeyValPair = KeyValueStoreUtil.mapToKvsItemObject(itemObjectMap);
            KvsResponseObject response;

            if (null != aKeyValPair && null != aKeyValPair.getName()) {
                aKeyValPair.setNewJobFromBackend("false");
                aKeyValPair.setUpToDate(false);
                // The id is derived from the name alone, and the uri is built from that id as
                // "/onlinekvs/items/<id>".
                aKeyValPair.setId(KvsUuidType5.nameUUIDFromNamespaceAndString(KvsUuidType5.NAMESPACE_KVS, aKeyValPair.getName()).toString());
                aKeyValPair.setUri("/onlinekvs/items/" + aKeyValPair.getId());
                aKeyValPair.setOwner("user");
                // When a name's derived id is already stored, the existing item is kept untouched
                // and the answer is 200 instead of 201.
                if (!mKeyValuesPerUserMap.hasUuid(aKeyValPair.getId())) {
                    int status = mKeyValuesPerUserMap.updateKey(aKeyValPair.getId(), aKeyValPair);
                    if (status == 0) {
                        Log.d(LOG_TAG, "Key created");
                        response = KeyValueStoreUtil.createResponseFromUpdateKeyCode(201);
                        // On success the new item's uri is returned in the message so the caller
                        // can address it.
                        response.setMessage(aKeyValPair.getUri());
                    } else {
                        Log.d(LOG_TAG, "Key creation failed");
                        response = KeyValueStoreUtil.createResponseFromUpdateKeyCode(403);
                    }
                    // Whatever status updateKey returned is also the diagnostic status, so a
                    // failed creation reports that code.
                    sendStatusToDiagnostics(status);
                } else {
                    Log.d(LOG_TAG, "Key exists already");
                    response = KeyValueStoreUtil.createResponseFromUpdateKeyCode(200);
                    sendStatusToDiagnostics(0);
                }
            } else {
                Log.e(LOG_TAG, "Key is empty");
                response = KeyValueStoreUtil.createResponseFromUpdateKeyCode(403);
                sendStatusToDiagnostics(40);
            }
            return KeyValueStoreUtil.kvsResponseObjToMap(response);
        }

        @Override
        public Map<String, Object> subscribe(String uuidToSubscribe, Observer obs) {
            // Unknown uuids return null rather than a response map and report 40.
            if (mKeyValuesPerUserMap.hasUuid(uuidToSubscribe)) {
                mKeyValuesPerUserMap.addObserver(obs);
                Log.d(LOG_TAG, "Subscribe - Observer number " + mKeyValuesPerUserMap.countObservers());
                // A backend change held back for lack of a subscriber is acknowledged now, exactly
                // once, because the uuid is removed afterwards.
                if (mUuidsWaitingForSubscription.contains(uuidToSubscribe)) {
                    mKvsBackendManager.reportOkToBackend(mKeyValuesPerUserMap.getItemObjectByUuid(uuidToSubscribe));
                    mUuidsWaitingForSubscription.remove(uuidToSubscribe);
                }
                KvsItemObject itemObj = mKeyValuesPerUserMap.getItemObjectByUuid(uuidToSubscribe);
                sendStatusToDiagnostics(0);
                // The current item is returned so the subscriber starts from the stored value.
                return KeyValueStoreUtil.kvsItemObjectToMap(itemObj);
            } else {
                sendStatusToDiagnostics(40);
            }
            return null;
        }

        @Override
        public void deleteObserver(Observer obs) {
            // The observer count is only checked for being non-zero, and the call reports success
            // either way.
            if (mKeyValuesPerUserMap.countObservers() > 0) {
                mKeyValuesPerUserMap.deleteObserver(obs);
                Log.d(LOG_TAG, "Unsubscribe - Observer number " + mKeyValuesPerUserMap.countObservers());
            }
            sendStatusToDiagnostics(0);
        }

        @Override
        public void addToSubscriptionList(String uuid) {
            Log.d(LOG_TAG, "Added " + uuid + " to List of current subscriptions");
            // Duplicates are kept, and removeFromSubscriptionList removes one entry per call. A
            // uuid added twice therefore stays subscribed until it is removed twice.
            mCurrentUuidSubscriptions.add(uuid);
        }

        @Override
        public void removeFromSubscriptionList(String uuid) {
            Log.d(LOG_TAG, "Removed " + uuid + " from List of current subscriptions");
            mCurrentUuidSubscriptions.remove(uuid);
        }

        // Builds a new item instead of editing the stored one. It keeps id, uri, name and owner,
        // and stamps value, user, vehicle device type, current time and VIN. This device type and
        // device id are what handleSameTimestamp later compares against backend jobs.
        private KvsItemObject saveItemLocally(KvsItemObject objToPost, String value) {
            KvsItemObject tmpUpdatedKeyToSave = new KvsItemObject();
            tmpUpdatedKeyToSave.setId(objToPost.getId());
            tmpUpdatedKeyToSave.setValue(value);
            tmpUpdatedKeyToSave.setUri(objToPost.getUri());
            tmpUpdatedKeyToSave.setName(objToPost.getName());
            tmpUpdatedKeyToSave.setOwner(objToPost.getOwner());
            if (mUser != null) {
                tmpUpdatedKeyToSave.setUserId(mUser.getMBBId());
            } else {
                Log.d(LOG_TAG, "Could not set user id - no user");
            }
            tmpUpdatedKeyToSave.setDeviceType(KeyValueStoreConsts.DeviceType.VEHICLE.type());

            // The transaction id is cleared and the item is marked up to date and not a backend
            // job, because the value now comes from the vehicle itself.
            tmpUpdatedKeyToSave.setTransactionId(null);
            tmpUpdatedKeyToSave.setNewJobFromBackend(KeyValueStoreConsts.NewJobFromBackend.FALSE.value());
            tmpUpdatedKeyToSave.setUpToDate(Boolean.TRUE);

            tmpUpdatedKeyToSave.setUpdatedOn(Clock.getRealtimeClock().getTime());
            String vin = mKvsBackendManager.getVin();
            if (vin != null) {
                tmpUpdatedKeyToSave.setDeviceId(vin);
            } else {
                Log.d(LOG_TAG, "No VIN available. Cannot set DeviceId.");
            }
            // The replacement is returned even when updateKey reports a non-zero result. Only
            // success is logged.
            int result = mKeyValuesPerUserMap.updateKey(objToPost.getId(), tmpUpdatedKeyToSave);
            if (result == 0) {
                Log.d(LOG_TAG, "Succesfully saved item");
            }
           return tmpUpdatedKeyToSave;
        }
    };

    private final IUserListListener mUserListListener = new IUserListListener() {
        @Override
        public void onUserChanged(UserData user) {

        }

        @Override
        public void onActiveUserChanged(UserData pUser) {
            // The first user seen is adopted without clearing storage, because nothing belongs to
            // another user yet.
            if (mUser == null) {
                mUser = pUser;
                return;
            }
            // If either user or either MBB id is null, the event is ignored and the current user
            // is kept.
            if (mUser == null || null == pUser || mUser.getMBBId() == null || pUser.getMBBId() == null) {
                Log.d(LOG_TAG, "onActiveUserChanged: User is null.");
                return;
            }
            if (!mUser.getMBBId().equals(pUser.getMBBId())) {
                String userMbbId = mUser.getMBBId();
                Log.d(LOG_TAG, "New user logged in, remove values for previous user: " + userMbbId);
                // Storage is reset before mUser switches, and each remaining item is re-sent to
                // observers so subscribers see the reset values.
                mKeyValuesPerUserMap.resetKeyMap();
                mKeyValuesPerUserMap.getKvsMap().values().stream().forEach(itemObj ->
                        mKeyValuesPerUserMap.notifyChangedKeyValue(KeyValueStoreUtil.kvsItemObjectToMap(itemObj))
                );
                mUser = pUser;
            }
        }

        @Override
        public void onUserAdded(UserData user) {

        }

        @Override
        public void onUserDeleted(UserData user) {
            if (null == user || null == mUser) {
                Log.e(LOG_TAG, "onUserDeleted: User is null.");
                return;
            }
            // Only deleting the active user clears storage. mUser itself is left unchanged.
            if (mUser.getMBBId().equals(user.getMBBId())) {
                mKeyValuesPerUserMap.resetKeyMap();
                mKeyValuesPerUserMap.getKvsMap().values().stream().forEach(itemObj ->
                        mKeyValuesPerUserMap.notifyChangedKeyValue(KeyValueStoreUtil.kvsItemObjectToMap(itemObj))
                );
                Log.d(LOG_TAG, "onUserDeleted completed");
            }
        }
    };

    @Override
    public void onCreate() {
        Log.d(LOG_TAG, " onCreate started");

        // The backend type and feature flags are read once here. Later configuration changes are
        // not picked up.
        mBackendType = SystemConfigData.getInstance().getBackendType();
        if (SystemConfigData.BackendType.MBB.equals(mBackendType)) {
            mKvsBackendManager = new KvsMbbManager(this);
        } else {
            mKvsBackendManager = new KvsWCarManager(this);
        }

        mIsUserCheck = SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.OKVS_USER_CHECK);
        Log.d(LOG_TAG, "User check is available: " + mIsUserCheck);
        // Created before anything can call sendStatusToDiagnostics, because getDiagnosticTime
        // reads through it.
        mMessenger = new Messenger(KeyValueStoreManagerService.this);
        mBinder = new KeyValueServiceProxy(mImpl).asBinder();
        mKvsBackendManager.subscribeToPubSub();

        mKvsBackendManager.setIaaAvailability(mIsUserCheck);

        // Both lists are created before the binder is published below, so incoming calls always
        // find them.
        mUuidsWaitingForSubscription = new ArrayList<>();
        mCurrentUuidSubscriptions = new ArrayList<>();

        // From here on, clients can reach mImpl under "keyValueStoreService".
        ServiceManager.addService("keyValueStoreService", mBinder);


        IServiceMangagerObserver observer = (IServiceMangagerObserver) ServiceManager.getSystemServiceInterfaceEx("serviceManagerObserver");

        // The user list is wired up only when the user check is enabled. Otherwise mUser never
        // gets set.
        if (mIsUserCheck) {
            final String[] services = {"userListService"};
            observer.addServicesReadyObserver(Arrays.asList(services),
                    new IMessageListener() {
                        @Override
                        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
                            // wait until the user list service is ready
                            if (SystemPubSubId.ModSystemState.SERVICES_STARTUP_READY.equals(id)) {
                                onUserListServiceReady();
                            }
                        }
                    });
        }
    }

    /**
     * get User List Manager and register listener
     */
    public void onUserListServiceReady() {
        Log.d(LOG_TAG, " onUserListServiceReady");
        // If the user list service is not registered, nothing is wired and mUser stays null.
        IBinder binder = ServiceManager.getSystemService("userListService");
        if (null != binder) {
            mUserListManager = (IUserListManager) binder.queryInterface("coreservices.users.IUserListManager");
            mUserListManager.addUserListListener(mUserListListener);
            // The active user is read once here and is then tracked through mUserListListener.
            mUser = mUserListManager.getActiveUser();
        }
    }

    /**
     * Check if we are allowed to modify key-value-store of the user
     *
     * @param userId id of the user to check against
     * @return true if we are allowed, false otherwise
     */
    public boolean isRightUserId(String userId) {
        // With the check disabled, any user id, null included, is accepted. Otherwise the id must
        // equal the active user's MBB id; for example, "u1" matches only while the active user's
        // id is "u1".
        return !mIsUserCheck || (mUser != null && userId != null && userId.equals(mUser.getMBBId()));
    }


    /**
     * updates storage with data from itemObj provided, if user is correct
     *
     * @param itemObj received keyValuePair object
     * @param userId  userId of user for which to update the storage
     * @return HTTP response compatible response code
     */
    int updateStorageWithKey(KvsItemObject itemObj, String userId) {
        // The returned code reflects only the user check. A failed storage update still returns
        // 200 and shows up only as a non-zero diagnostic status.
        int responseCode = 200;
        if (isRightUserId(userId)) {
            int diagStatus = mKeyValuesPerUserMap.updateKey(itemObj.getId(), itemObj);
            if (diagStatus == 0) {
                // Observers are notified only after a successful write, so they never see a value
                // that was not stored.
                mKeyValuesPerUserMap.notifyChangedKeyValue(KeyValueStoreUtil.kvsItemObjectToMap(itemObj));
            }
            sendStatusToDiagnostics(diagStatus);
        } else {
            responseCode = 403;
        }
        return responseCode;
    }

    /**
     * Resolves a backend job against the stored item with the same name, using updatedOn as the
     * conflict rule.
     */
    void handleItemObjectFromJob(KvsItemObject jobItemObj) {
        Log.d(LOG_TAG, "Handle ItemObject from job: " + jobItemObj);
        KvsItemObject tmpObj;
        int diagStatus = 0;
        if (isRightUserId(jobItemObj.getUserId())) {
            // Matching is by name, not uuid, because the job's identity is its key name.
            if (mKeyValuesPerUserMap.hasKey(jobItemObj.getName())) {
                tmpObj = mKeyValuesPerUserMap.getItemObjectByKeyName(jobItemObj.getName());
                if (tmpObj != null) {
                    long timestampJob = jobItemObj.getUpdatedOn();
                    long timestampStored = tmpObj.getUpdatedOn();
                    // A stored timestamp of 0 or less counts as never stamped, so the job wins but
                    // keeps the stored item's backend-job flag. For example, stored 1000 with job
                    // 1500 updates, job 1000 goes to the tie handler, and job 900 is reported as
                    // discarded.
                    if (timestampStored > 0) {
                        if (timestampJob > timestampStored) {
                            diagStatus = updateKeyAndNotify(jobItemObj, tmpObj, jobItemObj.getNewJobFromBackend());
                        } else if (timestampJob == timestampStored) {
                            handleSameTimestamp(jobItemObj, tmpObj);
                        } else {
                            mKvsBackendManager.reportDiscardedOldTime(jobItemObj);
                        }
                    } else {
                        diagStatus = updateKeyAndNotify(jobItemObj, tmpObj, tmpObj.getNewJobFromBackend());
                    }
                }
            } else {
                //received new key from backend
                Log.d(LOG_TAG, "Received new key from backend: " + jobItemObj.toString());
                // An unknown name becomes a new user-owned item flagged as a backend job. It is
                // reported as having no subscriber and queued, so a later subscribe call
                // acknowledges it.
                KvsItemObject newItemObj = KeyValueStoreUtil.buildNewKvsItemObjFromJob(jobItemObj, KeyValueStoreConsts.Owner.USER.value(), KeyValueStoreConsts.NewJobFromBackend.TRUE.value(), true);
                mKeyValuesPerUserMap.updateKey(newItemObj.getId(), newItemObj);
                mKvsBackendManager.reportNoViWiSubscriber(jobItemObj);
                mUuidsWaitingForSubscription.add(newItemObj.getId());
                Log.d(LOG_TAG, "Add uuid for " + newItemObj.getName() + " to uuidList that wait for a subscription");
            }
        } else {
            mKvsBackendManager.reportWrongUser(jobItemObj);
        }
        // Only the update branches change diagStatus. Discarded, tie, new-key and wrong-user paths
        // report 0.
        sendStatusToDiagnostics(diagStatus);
    }


    /**
     * On a timestamp tie the job is discarded either way. The two reports only tell the backend
     * whether the job came from the same device, which needs both device type and device id to
     * match.
     */
    private void handleSameTimestamp(KvsItemObject jobItemObj, KvsItemObject storedItemObj) {
        if (storedItemObj.getDeviceType() != null && jobItemObj.getDeviceType() != null
                && storedItemObj.getDeviceId() != null && jobItemObj.getDeviceId() != null) {
            if (storedItemObj.getDeviceType().equals(jobItemObj.getDeviceType())
                    && storedItemObj.getDeviceId().equals(jobItemObj.getDeviceId())) {
                mKvsBackendManager.reportDiscardedSameSameTimeAndDevice(jobItemObj);
            } else {
                mKvsBackendManager.reportDiscaredSameTime(jobItemObj);
            }
        } else {
            // If any device field is null, only a log entry is written and nothing is reported to
            // the backend.
            Log.e(LOG_TAG, "DeviceType and DeviceId of job and stored ItemObject must not be null."
                    + "Abort handling job.");
        }
    }

    private int updateKeyAndNotify(KvsItemObject jobItemObj, KvsItemObject storedItemObj, String newJobFromBackendFlag) {
        //received new value for key from backend, notify via ViWi and report okToAccept
        Log.d(LOG_TAG, "Received new value from backend for key: " + jobItemObj.getName() + ". Notify via ViWi.");
        // The job's data is merged onto the stored item with the given backend-job flag, and the
        // result replaces the stored entry under its uuid.
        KvsItemObject kvsItemObject = KeyValueStoreUtil.copyJobItemObj(jobItemObj, storedItemObj, newJobFromBackendFlag);
        String currentUuid = kvsItemObject.getId();
        int diagStatus = mKeyValuesPerUserMap.updateKey(currentUuid, kvsItemObject);
        // For a watched uuid, the backend is acknowledged even if the write failed, but observers
        // are notified only on success.
        if (mCurrentUuidSubscriptions.contains(currentUuid)) {
            if (diagStatus == 0) {
                mKeyValuesPerUserMap.notifyChangedKeyValue(KeyValueStoreUtil.kvsItemObjectToMap(kvsItemObject));
            }
            mKvsBackendManager.reportOkToBackend(jobItemObj);
        } else {
            // For an unwatched uuid, the acknowledgement is deferred until subscribe sees this
            // uuid.
            mKvsBackendManager.reportNoViWiSubscriber(jobItemObj);
            mUuidsWaitingForSubscription.add(currentUuid);
            Log.d(LOG_TAG, "Put uuid of " + kvsItemObject.getName() + " to list of uuids waiting for subscription. No ViWi subscriber for stored obj.");
        }
        return diagStatus;
    }

    /**
     * Marks the listed key names as stale backend jobs, clears the backend-job flag on all other
     * flagged items, and creates items for names not yet stored. For example, with names [a, b]
     * and stored items a and c (c flagged "true"), a becomes stale and is notified, c is unflagged
     * and notified, and b is created.
     */
    public void handleLastUpdatedKeys(List<String> lastUpdatedKeys, String userId) {
        int diagStatus = 0;
        if (isRightUserId(userId)) {
            // This is the caller's own list, not a copy, so names matched here are removed from it
            // too. What remains afterwards is exactly the set of unknown names.
            List<String> tmpList = lastUpdatedKeys;
            mKeyValuesPerUserMap.getKvsMap().values().stream().forEach(obj -> {
                if (tmpList.contains(obj.getName())) {
                    obj.setUpToDate(false);
                    obj.setNewJobFromBackend("true");
                    tmpList.remove(obj.getName());
                    Log.d(LOG_TAG, "Notification for: " + obj.toString());
                    mKeyValuesPerUserMap.notifyChangedKeyValue(KeyValueStoreUtil.kvsItemObjectToMap(obj));
                } else if (obj.getNewJobFromBackend().equals("true")) {
                    obj.setNewJobFromBackend("false");
                    Log.d(LOG_TAG, "Notification for: " + obj.toString());
                    mKeyValuesPerUserMap.notifyChangedKeyValue(KeyValueStoreUtil.kvsItemObjectToMap(obj));
                }
            });

            // Each failed creation is reported on its own. Only when all succeed, or there is
            // nothing to create, is a single 0 status sent.
            boolean failure = false;
            for (String key : tmpList) {
                diagStatus = createNewItemObject(key);
                if (diagStatus != 0) {
                    Log.d(LOG_TAG, "Key creation failed");
                    failure = true;
                    sendStatusToDiagnostics(diagStatus);
                } else {
                    Log.d(LOG_TAG, "Key created");
                }
            }
            if (!failure) {
                sendStatusToDiagnostics(diagStatus);
            }
        } else {
            // No item is available here, so the wrong-user report carries null.
            mKvsBackendManager.reportWrongUser(null);
        }
    }


    /**
     * Builds the same kind of item as forwardResource, with an id derived from the name and the
     * matching uri. It is flagged as a backend job, attached to the active user when one exists,
     * and stored. The updateKey status is returned.
     */
    private int createNewItemObject(String keyName) {
        KvsItemObject kvsItemObj = new KvsItemObject();
        kvsItemObj.setName(keyName);
        kvsItemObj.setId(KvsUuidType5.nameUUIDFromNamespaceAndString(KvsUuidType5.NAMESPACE_KVS, kvsItemObj.getName()).toString());
        kvsItemObj.setNewJobFromBackend(KeyValueStoreConsts.NewJobFromBackend.TRUE.value());
        kvsItemObj.setUpToDate(false);
        kvsItemObj.setUri("/onlinekvs/items/" + kvsItemObj.getId());
        kvsItemObj.setOwner(KeyValueStoreConsts.Owner.USER.value());
        if (mUser != null) {
            kvsItemObj.setUserId(mUser.getMBBId());
        } else {
            Log.d(LOG_TAG, "Could not set UserId. No user available.");
        }

        return mKeyValuesPerUserMap.updateKey(kvsItemObj.getId(), kvsItemObj);
    }

    public IBinder onBind(Intent intent) {
        // Returns the binder created in onCreate, so binding before onCreate would yield null.
        return mBinder;
    }


    @Override
    public void onDestroy() {
        // The listener is removed only when it was registered and the user list service is still
        // reachable.
        if (mUserListManager != null && null != mUserListListener && null != ServiceManager.getSystemService("userListService")) {
            mUserListManager.removeUserListListener(mUserListListener);
        }
        mKvsBackendManager.unsubscribeFromPubSub();
    }


    public void sendStatusToDiagnostics(int status) {
        // When the DIAGNOSIS_ICAS1 flag is set, nothing is written at all.
        if (SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.DIAGNOSIS_ICAS1)) {
            Log.d(LOG_TAG, "Sending status to Diagnostics on  ICAS1 is disabled.");
            return;
        }
        // Two times are recorded: UTC from the realtime clock, and a diagnostic time that prefers
        // the instrument cluster clock.
        long utcTimestamp = Clock.getRealtimeClock().getTime();
        long diagTimestamp = getDiagnosticTime();
        // A new DiagnosticManager is created on every call. Status 0 goes to the success state and
        // every other value to the failure state.
        DiagnosticManager diagManager = new DiagnosticManager();
        if (status == 0) {
            Log.d(LOG_TAG, "Sending Success state to diagnostics : " + status);
            diagManager.writeServiceSuccessState(KeyValueStoreConsts.SERVICEID, status, diagTimestamp, utcTimestamp);
        } else {
            Log.d(LOG_TAG, "Sending Failure state to diagnostics : " + status);
            diagManager.writeServiceFailureState(KeyValueStoreConsts.SERVICEID, status, diagTimestamp, utcTimestamp);
        }
    }

    private long getDiagnosticTime() {
        // Reads the last instrument cluster time from the vehicle channel. It falls back to the
        // realtime clock when that time is absent or converts to a negative value.
        DateTime instrumentClusterTime = (DateTime) mMessenger.get(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.INSTRUMENTAL_CLUSTER_TIME);
        long result = Clock.getRealtimeClock().getTime();
        if (instrumentClusterTime != null) {
            // The cluster fields are set on a Calendar in the default time zone to get epoch
            // milliseconds.
            Calendar calendar = Calendar.getInstance();
            calendar.set(instrumentClusterTime.getYear(), instrumentClusterTime.getMonth(),
                    instrumentClusterTime.getDay(), instrumentClusterTime.getHour(),
                    instrumentClusterTime.getMinute(), instrumentClusterTime.getSecond());
            long timeInMillis = calendar.getTimeInMillis();
            // Negative millis, meaning a date before the epoch, are treated as invalid and logged,
            // and the realtime value is kept.
            if (timeInMillis >= 0) {
                result = timeInMillis;
            } else {
                Log.d(LOG_TAG, "Invalid Instrument time: millis=" + timeInMillis +
                        ", date=" + instrumentClusterTime.getYear() + "-" + instrumentClusterTime.getMonth() +
                        "-" + instrumentClusterTime.getDay() + " " + instrumentClusterTime.getHour() + ":" +
                        instrumentClusterTime.getMinute() + ":" + instrumentClusterTime.getSecond());
            }

        } else {
            Log.d(LOG_TAG, "No valid Instrument Cluster Time");
        }
        return result;
    }


}
