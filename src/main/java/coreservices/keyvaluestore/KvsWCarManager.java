package coreservices.keyvaluestore;

import com.google.protobuf.GeneratedMessageV3;

import coreservices.configuration.ConfigurationManager;
import coreservices.configuration.PubSubTopicState;
import coreservices.configuration.PubSubTopicStateListener;
import coreservices.keyvaluestore.KeyValueStoreConsts.DeviceType;
import coreservices.keyvaluestore.KeyValueStoreConsts.NewJobFromBackend;

import domain.backend.onlinekvs_v1.proto.OnlinekvsV1NotifyUpdatedKeyJobV2M0B1.NotifyUpdatedKeyJob;
import domain.backend.onlinekvs_v1.proto.OnlinekvsV1NotifyUpdatedKeyRequestV1M0B1.NotifyUpdatedKeyRequest;
import domain.backend.onlinekvs_v1.proto.OnlinekvsV1NotifyUpdatedKeyResultV1M1B0.NotifyUpdatedKeyResult;
import domain.backend.onlinekvs_v1.proto.OnlinekvsV1NotifyUpdatedKeyResultV1M1B0.NotifyUpdatedKeyResult.ResultCodeType;
import domain.backend.onlinekvs_v1.proto.OnlinekvsV1UpdateKeyV1M0B0.UpdateKey;
import domain.vehicle.v1.models.VIN;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import mitetec.os.Bundle;
import mitetec.util.Log;

import pubsub.MessageListener;
import pubsub.PubSubTopic;
import pubsub.PubSubTopic.Vehicle;
import pubsub.SystemPubSubTopic.KeyValueStoreMod4;
import pubsub.broker.MessageBroker;

/**
 * The manager of things related to KeyValueStore and the vehicle back-end.
 */
public class KvsWCarManager extends KvsBackendManager {
    private static final String LOG_TAG = KvsWCarManager.class.getSimpleName();

    private MessageBroker mMessageBroker;
    private String mVin;
    /**
     * Starts as false, so only NotifyUpdatedKeyResult messages can be sent until
     * setIaaAvailability(true) is called.
     */
    private boolean mIsIaaAvailable;
    private Map<PubSubTopic, PubSubTopicState> mPubSubTopicStateMap;
    private Set<PubSubTopic> mPubSubTopicSet;
    private ConfigurationManager mConfigurationManager;

    private MessageListener<Object> mBackendMessageListener = new MessageListener<Object>() {
        @Override
        public void onMessage(PubSubTopic topic, Object message, Bundle metadata) {
            // Any other message type on this topic is ignored without logging.
            if (message instanceof NotifyUpdatedKeyJob) {

                NotifyUpdatedKeyJob notifyUpdatedKeyJob = (NotifyUpdatedKeyJob)message;
                Log.d(LOG_TAG, "Received job from backend. Content is: "
                        + notifyUpdatedKeyJob.toString());



                KvsItemObject jobItemObj = new KvsItemObject();
                jobItemObj.setUserId(notifyUpdatedKeyJob.getUserId());
                jobItemObj.setDeviceId(notifyUpdatedKeyJob.getDeviceId());
                jobItemObj.setDeviceType(notifyUpdatedKeyJob.getDeviceType());
                jobItemObj.setName(notifyUpdatedKeyJob.getKeyName());
                jobItemObj.setValue(notifyUpdatedKeyJob.getKeyValue());
                jobItemObj.setTransactionId(notifyUpdatedKeyJob.getTransactionId());
                jobItemObj.setUpdatedOn(notifyUpdatedKeyJob.getUpdatedOn());
                // Marks the item as coming from a back-end job, so the service can tell it apart
                // from locally created values.
                jobItemObj.setNewJobFromBackend(NewJobFromBackend.TRUE.value());

                mKvsService.handleItemObjectFromJob(jobItemObj);

            }
        }
    };

    private PubSubTopicStateListener mPubSubTopicStateListener = new PubSubTopicStateListener() {
        @Override
        public  void  onStateChanged(Map<PubSubTopic, PubSubTopicState> pubSubTopicStateMap) {
            // This swaps in the listener's map as a whole rather than merging it. Any topic
            // missing from the new map has no state afterwards, and sendToBackend drops its
            // messages.
            mPubSubTopicStateMap = pubSubTopicStateMap;
        }
    };

    /**
     * Constructor of KvsWCarManager.
     * @param kvsService Instance of KeyValueStoreManagerService
     */
    public KvsWCarManager(KeyValueStoreManagerService kvsService) {
        super(kvsService);

        mConfigurationManager = new ConfigurationManager();
        mMessageBroker = new MessageBroker();
        // The VIN is read once, here. If the broker has no VIN yet, mVin stays null for the life
        // of this object, and requests and updates go out without a DeviceId.
        getVinFromBroker();
        // The map must exist before initializeStateMap fills it. The state listener is registered
        // only afterwards, so a later callback replaces these initial states.
        mPubSubTopicStateMap = new HashMap<PubSubTopic, PubSubTopicState>();
        mPubSubTopicSet = new HashSet<PubSubTopic>();
        mPubSubTopicSet.add(KeyValueStoreMod4.NOTIFY_UPDATED_KEY_REQUEST);
        mPubSubTopicSet.add(KeyValueStoreMod4.NOTIFY_UPDATED_KEY_RESULT);
        mPubSubTopicSet.add(KeyValueStoreMod4.UPDATE_KEY);
        initializeStateMap(mPubSubTopicSet);

        // Registered for the same topic set whose initial states were just loaded. The job topic
        // is not in this set because it is only subscribed to, never sent.
        mConfigurationManager.addStateListener(mPubSubTopicStateListener, mPubSubTopicSet);
    }

    /**
     * Initializes the state map of the topics used in the class.
     *
     * @param pubSubTopicSet Set of the topics used in the class.
     */
    private void initializeStateMap(Set<PubSubTopic> pubSubTopicSet) {
        for (PubSubTopic topic : pubSubTopicSet) {
            mPubSubTopicStateMap.put(topic, mConfigurationManager.getState(topic));
        }
    }

    /**
     * Subscribes to PubSub topics relevant for KeyValueStore.
     */
    @Override
    void subscribeToPubSub() {
        // Only the job topic is subscribed. The request, result and update-key topics are used
        // solely for publishing.
        mMessageBroker.subscribe(KeyValueStoreMod4.NOTIFY_UPDATED_KEY_JOB, mBackendMessageListener);
    }

    /**
     * Unsubscribes from PubSub topics relevant for KeyValueStore.
     */
    @Override
    void unsubscribeFromPubSub() {
        mMessageBroker.unsubscribe(KeyValueStoreMod4.NOTIFY_UPDATED_KEY_JOB, mBackendMessageListener);
        // The state listener is added only in the constructor. After this call the topic state map
        // stops following configuration changes, even if subscribeToPubSub runs again.
        mConfigurationManager.removeStateListener(mPubSubTopicStateListener);
    }

    /**
     * Reports successful processing of data to the back-end.
     *
     * @param itemObj KvsItemObject that refers to a successfully processed update in the back-end.
     */
    @Override
    void reportOkToBackend(KvsItemObject itemObj) {

        buildAndSendBackendResponse(itemObj, ResultCodeType.RESULTCODE_OK, "Data processed as expected to ViWi client");
    }


    /**
     * Reports that the wrong user is signed in in a car that received a new key-value pair from the
     * back end.
     *
     * @param itemObj KvsItemObject that refers to the key-value pair received by the back end.
     */
    @Override
    void reportWrongUser(KvsItemObject itemObj) {

        buildAndSendBackendResponse(itemObj, ResultCodeType.RESULTCODE_NOK_WRONG_USER, "Wrong user in car");
    }

    /**
     * Reports that there are no ViWi subscribers in a car that received a job from the back end.
     *
     * @param itemObj KvsItemObject that refers to the key-value pair received by the back end.
     */
    @Override
    void reportNoViWiSubscriber(KvsItemObject itemObj) {

        buildAndSendBackendResponse(itemObj, ResultCodeType.RESULTCODE_NOK_NO_VIWI_SUBSCRIBER, "No ViWi subscriber in vehicle");
    }


    /**
     * Reports that a KeyValueStore job from the back-end was discarded because the timestamp of the
     * key-value pair in the car was more recent than the one in the KeyValueStore job.
     * The decision if the KeyValueStore job is discarded is made before the job reaches
     * this method.
     *
     * @param itemObj KvsItemObject that refers to the discarded update.
     */
    @Override
    void reportDiscardedOldTime(KvsItemObject itemObj) {

        buildAndSendBackendResponse(itemObj, ResultCodeType.RESULTCODE_NOK_DISCARDED_BECAUSE_OF_TIMESTAMP, "Discarded update, local timestamp is more recent than updatedOn from notification, device created newer value locally");
    }


    /**
     * Reports that a KeyValueStore job from the back-end was discarded because the timestamp of the
     * key-value pair in the car was the same as the one in the KeyValueStore job.
     * The decision if the KeyValueStore job is discarded is made before the job reaches
     * this method.
     *
     * @param itemObj KvsItemObject that refers to the discarded update.
     */
    @Override
    void reportDiscaredSameTime(KvsItemObject itemObj) {
        // Uses the same result code as reportDiscardedOldTime. Only the description tells the
        // back-end whether the local timestamp was equal or newer.
        buildAndSendBackendResponse(itemObj, ResultCodeType.RESULTCODE_NOK_DISCARDED_BECAUSE_OF_TIMESTAMP,
                "Discarded update, local timestamp is equal to updatedOn from notification, device's value was not changed");
    }

    /**
     * Reports that a KeyValueStore job from the back-end was discarded because its timestamp, deviceId
     * and deviceType equal those of the already-stored key-value pair.
     * In this case, a positive result code is sent to the back-end.
     * The decision if the KeyValueStore job is discarded is made before the job reaches
     * this method.
     *
     * @param itemObj KvsItemObject that refers to the discarded update.
     */
    @Override
    void reportDiscardedSameSameTimeAndDevice(KvsItemObject itemObj) {


        // This is the only discard case that reports an OK result code, because the back-end
        // already holds this exact value.
        buildAndSendBackendResponse(itemObj, ResultCodeType.RESULTCODE_OK_DISCARDED_BECAUSE_VALUE_ALREADY_KNOWN,
                "Discarded update because client created updated itself");

        Log.d(LOG_TAG, "Timestamp, DeviceId and DeviceType of job and stored item are equal.");

    }



    /**
     * Retrieves the VIN from the broker.
     */
    private void getVinFromBroker() {
        VIN vin = (VIN) mMessageBroker.get(Vehicle.VIN);
        if (vin != null) {
            mVin = vin.getValue();
        }
    }

    /**
     * Builds and sends responses to the back-end including the result and an explanation.
     *
     * @param itemObj KvsItemObject that refers to the processed KeyValueStore job.
     * @param resultCodeType Result code sent to the back-end.
     * @param msgToBackend Description sent to the back-end.
     */

    private void buildAndSendBackendResponse(KvsItemObject itemObj, ResultCodeType resultCodeType, String msgToBackend) {


        Log.d(LOG_TAG, msgToBackend);

        NotifyUpdatedKeyResult notifyUpdatedKeyResult = buildNotifyUpdatedKeyResult(itemObj, resultCodeType, msgToBackend);

        PubSubTopic pubSubTopic = KeyValueStoreMod4.NOTIFY_UPDATED_KEY_RESULT;
        sendToBackend(pubSubTopic, notifyUpdatedKeyResult);
    }

    public static NotifyUpdatedKeyResult buildNotifyUpdatedKeyResult(KvsItemObject itemObj, ResultCodeType resultCode, String errorDescription) {
        NotifyUpdatedKeyResult.Builder builder = NotifyUpdatedKeyResult.newBuilder();
        // The transaction ID is the only field that ties this result to the job it answers. The
        // description is set for OK results as well as errors.
        builder.setTransactionId(itemObj.getTransactionId());
        builder.setResultCode(resultCode);
        builder.setErrorDescription(errorDescription);

        return builder.build();
    }

    /**
     * Sends a request to the back-end.
     *
     * @param itemObj KvsItemObject that refers to the key-value pair to request.
     * @param userId User ID sent as a part of the request.
     */
    @Override
    void getRequest(KvsItemObject itemObj, String userId) {
        NotifyUpdatedKeyRequest.Builder builder = NotifyUpdatedKeyRequest.newBuilder();
        builder.setUserId(userId);
        builder.setKeyName(itemObj.getName());
        builder.setDeviceType(DeviceType.VEHICLE.type());
        // Without a VIN the request is still sent, only without a DeviceId.
        if (mVin != null) {
            builder.setDeviceId(mVin);
        } else {
            Log.e(LOG_TAG, "No VIN available. Not setting DeviceId.");
        }

        NotifyUpdatedKeyRequest notifyUpdatedKeyRequest = builder.build();

        PubSubTopic pubSubTopic = KeyValueStoreMod4.NOTIFY_UPDATED_KEY_REQUEST;
        sendToBackend(pubSubTopic, notifyUpdatedKeyRequest);
    }

    /**
     * Posts a key-value pair to the back-end.
     *
     * @param objToPost KvsItemObject that has the necessary information for the key-value pair.
     * @param newValue String value of the key-value pair that will be posted.
     * @param userId User ID of the user that posted the key-value pair.
     * @param requestResultHandler The result objects to be handled.
     * @return always false.
     */
    @Override
    boolean postItem(KvsItemObject objToPost, String newValue, String userId, KeyValueStoreRequestResultHandler requestResultHandler) {
        UpdateKey.Builder updateKeyBuilder = UpdateKey.newBuilder();
        updateKeyBuilder.setDeviceType(DeviceType.VEHICLE.type());
        if (mVin != null) {
            updateKeyBuilder.setDeviceId(mVin);
        } else {
            Log.e(LOG_TAG, "No VIN available. Not setting DeviceId.");
        }
        updateKeyBuilder.setKeyName(objToPost.getName());
        updateKeyBuilder.setKeyValue(newValue);
        updateKeyBuilder.setUpdatedOn(objToPost.getUpdatedOn());
        updateKeyBuilder.setUserId(userId);
        // The notify flag is passed as the string "true", not as a boolean.
        updateKeyBuilder.setNotify("true");

        UpdateKey updateKey = updateKeyBuilder.build();

        PubSubTopic pubSubTopic = KeyValueStoreMod4.UPDATE_KEY;
        sendToBackend(pubSubTopic, updateKey);

        // Returns false whether or not sendToBackend actually published the message.
        return false;
    }

    /**
     * Sends data to the back-end.
     *
     * @param topic PubSubTopic on which the data is sent.
     * @param objToSend Object to send.
     */
    private void sendToBackend(PubSubTopic topic, GeneratedMessageV3 objToSend) {
        // The state map holds only the three topics registered in the constructor, unless a
        // listener callback has replaced it. A topic missing from the current map yields null
        // here, and the message is logged and dropped rather than published.
        PubSubTopicState pubSubTopicState = mPubSubTopicStateMap.get(topic);
        // The if block checks if there is a given PubSubTopic in the state map.
        if (pubSubTopicState != null) {
             // The if block below checks the state of the PubSubTopic. If it is enabled, the message is sent.
            if (pubSubTopicState.isEnabled()) {
                // Without IAA availability only NotifyUpdatedKeyResult messages are sent;
                // all other messages are dropped.
                if (!(mIsIaaAvailable)
                        && !(objToSend instanceof NotifyUpdatedKeyResult)) {
                    Log.d(LOG_TAG, "IAA is disabled and message is not 'notifyUpdateKeyResult'. Not sending " + topic + ".");
                } else {
                    mMessageBroker.publish(topic, objToSend);
                    Log.d(LOG_TAG, "Sent " + topic + " to backend: " + objToSend.toString());
                }
            } else {
                Log.e(LOG_TAG, "PubSubTopic: " + topic + " is disabled. Not sending...");
            }
        } else {
            Log.e(LOG_TAG, "State of PubSubTopic: " + topic + " is null. Not sending...");
        }
    }

    /**
     * Getter for VIN.
     *
     * @return VIN of the vehicle.
     */
    @Override
    public String getVin() {
        return mVin;
    }

    /**
     * Setter for isIaaAvailable.
     *
     * @param isIaaAvailable Boolean that represents the IAA availability.
     */
    @Override
    void setIaaAvailability(boolean isIaaAvailable) {
        mIsIaaAvailable = isIaaAvailable;
    }
}
