/*
 * Links the key-value store service to the cloud backend through two pub/sub paths: a Messenger on
 * the cloud channel for request/response traffic, and a MessageBroker for key-updated job
 * notifications. A job notification for the right user triggers a request for that user's last
 * updated keys, and the cloud responses are handed to mKvsService. Writes go through postItem,
 * which allows one update in flight at a time. That update is held in the tmp fields until the
 * update observer's onSuccess or onError clears them and reports a response code to the stored
 * result handler.
 */
package coreservices.keyvaluestore;

import coreservices.pubsub.Channel;
import coreservices.pubsub.MessageObservable;
import coreservices.pubsub.MessageObserver;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.PublicationReport;
import coreservices.pubsub.SystemPubSubId;

import domain.backend.mbb.v1.models.keyvaluestore.kvsgetkeyrequest.KvsGetKeyRequest;
import domain.backend.mbb.v1.models.keyvaluestore.kvsgetkeyrequest.KvsGetKeyRequestType;
import domain.backend.mbb.v1.models.keyvaluestore.kvsgetkeyresponse.KvsGetKeyResponse;
import domain.backend.mbb.v1.models.keyvaluestore.kvsgetkeyresponse.KvsGetKeyResponseType;
import domain.backend.mbb.v1.models.keyvaluestore.kvsgetlastupdatedkeysrequest.KvsGetLastUpdatedKeysRequest;
import domain.backend.mbb.v1.models.keyvaluestore.kvsgetlastupdatedkeysrequest.KvsGetLastUpdatedKeysRequestType;
import domain.backend.mbb.v1.models.keyvaluestore.kvsgetlastupdatedkeysresponse.KvsGetLastUpdatedKeysResponse;
import domain.backend.mbb.v1.models.keyvaluestore.kvsgetlastupdatedkeysresponse.KvsGetLastUpdatedKeysResponseType;
import domain.backend.mbb.v1.models.keyvaluestore.kvsupdatekeyrequest.KvsUpdateKeyRequest;
import domain.backend.mbb.v1.models.keyvaluestore.kvsupdatekeyrequest.KvsUpdateKeyRequestType;
import domain.backend.mbb.v1.models.onlinekvs_v1.proto.OnlinekvsV1KeyUpdatedJobV1M0B0;

import java.util.List;

import mitetec.os.Bundle;
import mitetec.util.Log;

import pubsub.MessageListener;
import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

/**
 * Of the discard and availability hooks, the overrides here are empty, and the report hooks only
 * write a log line.
 */
public class KvsMbbManager extends KvsBackendManager {

    private static final String LOG_TAG = KvsMbbManager.class.getSimpleName();
    private Messenger mMessenger;
    private MessageBroker mMessageBroker;
    /**
     * Copy of the key being written; while it is non-null, an update is in flight and postItem
     * refuses new ones.
     */
    private KvsItemObject tmpUpdatedKeyToSave;
    /**
     * User id paired with tmpUpdatedKeyToSave; it is set and cleared together with it.
     */
    private String tmpUserIdToSave;
    /**
     * Result handler of the update that is in flight; it is replaced only when postItem accepts a
     * new update.
     */
    private KeyValueStoreRequestResultHandler mRequestResultHandler;

    /**
     * Each manager gets its own Messenger and MessageBroker; nothing is subscribed until
     * subscribeToPubSub runs.
     */
    public KvsMbbManager(final KeyValueStoreManagerService kvsMngrService) {
        super(kvsMngrService);
        mMessenger = new Messenger();
        mMessageBroker = new MessageBroker();
    }

    /**
     * One cloud listener serves both response ids and tells them apart by pubSubId; the broker
     * listener handles only the key-updated job topic.
     */
    @Override
    void subscribeToPubSub() {
        mMessenger.subscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.KeyValueStore.KVS_GET_KEY_RESPONSE, mCloudMessageListener);
        mMessenger.subscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.KeyValueStore.KVS_GET_LAST_UPDATED_KEYS_RESPONSE, mCloudMessageListener);
        mMessageBroker.subscribe(SystemPubSubTopic.KeyValueStore.KEY_UPDATED_JOB, mBackendMessageListener);
    }
    
    /**
     * Mirrors subscribeToPubSub with the same channel, ids, topic and listener instances, so the
     * same registrations are removed.
     */
    @Override
    void unsubscribeFromPubSub() {
        mMessenger.unsubscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.KeyValueStore.KVS_GET_KEY_RESPONSE, mCloudMessageListener);
        mMessenger.unsubscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.KeyValueStore.KVS_GET_LAST_UPDATED_KEYS_RESPONSE, mCloudMessageListener);
        mMessageBroker.unsubscribe(SystemPubSubTopic.KeyValueStore.KEY_UPDATED_JOB, mBackendMessageListener);
    }

    /**
     * Only logs; nothing is sent back to the backend.
     */
    @Override
    void reportOkToBackend(KvsItemObject item) {
        Log.d(LOG_TAG, "Processed job from backend.");
    }

    @Override
    void reportWrongUser(KvsItemObject item) {
        Log.d(LOG_TAG, "Wrong user from backend.");
    }

    @Override
    void reportNoViWiSubscriber(KvsItemObject item) {
        Log.d(LOG_TAG, "No ViWi subscriber.");
    }

    @Override
    void reportDiscardedOldTime(KvsItemObject item) {

    }

    @Override
    void reportDiscaredSameTime(KvsItemObject item) {
    }

    @Override
    void reportDiscardedSameSameTimeAndDevice(KvsItemObject item) {
        
    }

    /**
     * Fire-and-forget publish with no observer; the answer arrives later as KVS_GET_KEY_RESPONSE
     * in mCloudMessageListener, not as a return value.
     */
    @Override
    void getRequest(KvsItemObject item, String userId) {
        final KvsGetKeyRequest kvsGetKeyRequest = new KvsGetKeyRequest();
        final KvsGetKeyRequestType keyRequest = new KvsGetKeyRequestType();
        keyRequest.setKeyName(item.getName());
        keyRequest.setUserId(userId);
        kvsGetKeyRequest.setKvsGetKeyRequest(keyRequest);
        mMessenger.publish(Channel.CLOUD_CHANNEL, SystemPubSubId.KeyValueStore.KVS_GET_KEY_REQUEST, kvsGetKeyRequest);
    }

    /**
     * Returns false when the update request was published, and true when an earlier update is
     * still pending. In that case the new value and handler are not kept or sent.
     */
    @Override
    boolean postItem(KvsItemObject item, String value, String userId, KeyValueStoreRequestResultHandler requestResultHandler) {
        boolean isUpdating = false;
        if (null == tmpUpdatedKeyToSave) {
            mRequestResultHandler = requestResultHandler;
            // Builds a fresh object rather than keeping item, so the pending copy carries the new
            // value while id, uri, name and owner come from item.
            tmpUpdatedKeyToSave = new KvsItemObject();
            tmpUpdatedKeyToSave.setId(item.getId());
            tmpUpdatedKeyToSave.setValue(value);
            tmpUpdatedKeyToSave.setUri(item.getUri());
            tmpUpdatedKeyToSave.setName(item.getName());
            tmpUpdatedKeyToSave.setOwner(item.getOwner());
            tmpUserIdToSave = userId;
            final KvsUpdateKeyRequest kvsUpdateKeyRequest = new KvsUpdateKeyRequest();
            final KvsUpdateKeyRequestType updKeyRequest = new KvsUpdateKeyRequestType();
            updKeyRequest.setKeyName(tmpUpdatedKeyToSave.getName());
            updKeyRequest.setUserId(tmpUserIdToSave);
            updKeyRequest.setValue(tmpUpdatedKeyToSave.getValue());
            updKeyRequest.setNotify("true");
            kvsUpdateKeyRequest.setKvsUpdateKeyRequest(updKeyRequest);
            // The observer tied to this publication delivers the outcome to
            // mUpdateKeyRequestObserver's onSuccess or onError.
            final MessageObservable obsvr = new MessageObservable(mUpdateKeyRequestObserver);
            mMessenger.publish(Channel.CLOUD_CHANNEL, SystemPubSubId.KeyValueStore.KVS_UPDATE_KEY_REQUEST, kvsUpdateKeyRequest, obsvr);
        } else {
            isUpdating = true;
        }
        return isUpdating;
    }

    /**
     * Callback when the listener receives a published event.
     */
    private MessageListener<Object> mBackendMessageListener = new MessageListener<Object>() {
        @Override
        public void onMessage(final PubSubTopic topic, final Object message, final Bundle parameters) {
            // Other message types on the topic are ignored.
            if (message instanceof OnlinekvsV1KeyUpdatedJobV1M0B0.keyUpdatedJob) {
                final OnlinekvsV1KeyUpdatedJobV1M0B0.keyUpdatedJob newKeyUpdatedJobMessage = (OnlinekvsV1KeyUpdatedJobV1M0B0.keyUpdatedJob) message;
                // ask the backend for the last updated keys of this user
                final String userId = newKeyUpdatedJobMessage.getUserId();
                // Jobs for another user are dropped without any request.
                if (mKvsService.isRightUserId(userId)) {
                    final KvsGetLastUpdatedKeysRequest kvsGetLastUpdatedKeysRequest = new KvsGetLastUpdatedKeysRequest();
                    final KvsGetLastUpdatedKeysRequestType kvsGetLastUpdatedKeysRequestType = new KvsGetLastUpdatedKeysRequestType();
                    kvsGetLastUpdatedKeysRequestType.setUserId(userId);
                    kvsGetLastUpdatedKeysRequest.setKvsGetLastUpdatedKeysRequest(kvsGetLastUpdatedKeysRequestType);
                    mMessenger.publish(Channel.CLOUD_CHANNEL, SystemPubSubId.KeyValueStore.KVS_GET_LAST_UPDATED_KEYS_REQUEST, kvsGetLastUpdatedKeysRequest);
                }
            }
        }
    };

    private MessageObserver mUpdateKeyRequestObserver = new MessageObserver() {

        @Override
        public void onSuccess(final int requestId, final PublicationReport publicationReport) {
            // The code stays 200 unless the report is non-null and has no response. Only then is
            // the key written to storage, and the code becomes the result of updateStorageWithKey,
            // or 400 if the pending state is missing. Example: a report that has a response yields
            // 200 with no storage write.
            int responseCode = 200;
            if (null != publicationReport && !publicationReport.hasResponse()) {
                final String debugDescription = publicationReport.getDescription();
                Log.d(LOG_TAG, "HTTP 200 OK " + debugDescription);
                if (null != tmpUpdatedKeyToSave && null != tmpUserIdToSave) {
                    final String userId = tmpUserIdToSave;
                    tmpUpdatedKeyToSave.setUpToDate(true);
                    // Marks the stored copy as written by this device rather than received as a
                    // backend job.
                    tmpUpdatedKeyToSave.setNewJobFromBackend(KeyValueStoreConsts.NewJobFromBackend.FALSE.value());
                    responseCode = mKvsService.updateStorageWithKey(tmpUpdatedKeyToSave, userId);
                } else {
                    responseCode = 400;
                    Log.e(LOG_TAG, "Key or user to save is empty");
                }
            }
            // Pending state is cleared before the handler is called, so a postItem made from
            // inside the handler is accepted.
            tmpUpdatedKeyToSave = null;
            tmpUserIdToSave = null;
            mRequestResultHandler.set(KeyValueStoreUtil.kvsResponseObjToMap(KeyValueStoreUtil.createResponseFromUpdateKeyCode(responseCode)));
        }

        @Override
        public void onError(final int requestId, final PublicationReport exception) {
            // Defaults apply when there is no error code or it matches no case. Example: error 500
            // gives response 403 and diagnostics code 52, while 504 gives 504 and 50.
            int responseCode = 403;
            int errorCode = 52;
            if (exception.hasErrorCode()) {
                switch (exception.getErrorCode()) {
                    case 404:
                        Log.e(LOG_TAG, "HTTP 404 NOT FOUND ERROR = " + exception.getDescription());
                        responseCode = 404;
                        break;
                    // A decode failure is reported to the caller as 404 but to diagnostics with
                    // the same code as a timeout.
                    case 902: // response decode error
                        Log.e(LOG_TAG, "RESPONSE DECODE ERROR - Could not parse response data");
                        responseCode = 404;
                        errorCode = 50;
                        break;
                    case 504:
                        Log.e(LOG_TAG, "HTTP 504 GATEWAY TIMEOUT ERROR = " + exception.getDescription());
                        responseCode = 504;
                        errorCode = 50;
                        break;
                    default:
                        break;
                }
            }
            tmpUpdatedKeyToSave = null;
            tmpUserIdToSave = null;
            // Diagnostics receive a status on every error, including the default case.
            mKvsService.sendStatusToDiagnostics(errorCode);
            mRequestResultHandler.set(KeyValueStoreUtil.kvsResponseObjToMap(KeyValueStoreUtil.createResponseFromUpdateKeyCode(responseCode)));
        }
        
    };

    private coreservices.pubsub.MessageListener mCloudMessageListener = new coreservices.pubsub.MessageListener() {

        @Override
        public void onMessage( final Channel channel, final PubSubId pubSubId,
                final Object message, final Bundle parameters) {
            // Messages on any other channel are ignored.
            if (null != channel && channel.equals(Channel.CLOUD_CHANNEL)) {
                // The instanceof check also rejects a null message.
                if (null != pubSubId && pubSubId.equals(SystemPubSubId.KeyValueStore.KVS_GET_KEY_RESPONSE)
                        && message instanceof KvsGetKeyResponse) {
                    final KvsGetKeyResponse KvsCoreServicesGetKeyResponse = (KvsGetKeyResponse) message;
                    if (null != KvsCoreServicesGetKeyResponse.getKvsGetKeyResponse()) {
                        final KvsGetKeyResponseType kvsGetKeyResponse = KvsCoreServicesGetKeyResponse.getKvsGetKeyResponse();
                        final String userId = kvsGetKeyResponse.getUserId();
                        // Responses for another user are logged and not applied.
                        if (mKvsService.isRightUserId(userId)) {
                            final KvsItemObject jobItemObj = new KvsItemObject();
                            jobItemObj.setUserId(userId);
                            jobItemObj.setValue(kvsGetKeyResponse.getValue());
                            jobItemObj.setName(kvsGetKeyResponse.getKeyName());
                            // The value came straight from the backend, so it is marked up to date
                            // before the service handles it like a job item.
                            jobItemObj.setUpToDate(true);
                            mKvsService.handleItemObjectFromJob(jobItemObj);
                        } else {
                            Log.e(LOG_TAG, "Wrong User in get key response");                            
                        }
                    } else {
                        Log.e(LOG_TAG, "Error 400 bad getKey response");
                    }
                } else if (null != pubSubId && pubSubId.equals(SystemPubSubId.KeyValueStore.KVS_GET_LAST_UPDATED_KEYS_RESPONSE)) {
                    final KvsGetLastUpdatedKeysResponse kvsGetLastUpdatedKeysResponse = (KvsGetLastUpdatedKeysResponse) message;
                    // A null message fails this check and is logged as a bad response.
                    if (null != kvsGetLastUpdatedKeysResponse && null != kvsGetLastUpdatedKeysResponse.getKvsGetLastUpdatedKeysResponse()) {
                        final KvsGetLastUpdatedKeysResponseType backendLastUpdatedKeysResponse = kvsGetLastUpdatedKeysResponse.getKvsGetLastUpdatedKeysResponse();
                        final String userId = backendLastUpdatedKeysResponse.getUserId();
                        final List<String> lastUpdatedKeys = backendLastUpdatedKeysResponse.getLastUpdatedKey();
                        // The user id is not checked here; it is passed to handleLastUpdatedKeys
                        // with the key list.
                        mKvsService.handleLastUpdatedKeys(lastUpdatedKeys, userId);
                    } else {
                        Log.e(LOG_TAG, "Error 400 bad lastUpdatedKeys response");
                    }
                }
            }
        }

    };

    /**
     * Returns the same constant on every call and reads no state.
     */
    @Override
    String getVin() {
        return "";
    }

    /**
     * The availability flag is ignored.
     */
    @Override
    void setIaaAvailability(boolean isIaaAvailable) {
    }
}
