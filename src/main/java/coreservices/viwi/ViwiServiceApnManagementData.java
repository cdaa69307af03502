package coreservices.viwi;

import coreservices.configuration.SystemConfigData;
import coreservices.configuration.type.DataPlanStatusEnum;
import coreservices.pubsub.Channel;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.SystemPubSubId;

import domain.backend.mbb.v1.models.dataplan_volume_v1.proto.DataplanVolumeV1NotifyCustomerDataplanJobV1M0B0;
import domain.backend.mbb.v1.models.notifycustomerdataplan.notifycustomerdataplanjob.NotifyCustomerDataplanJobType;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import mitetec.os.Bundle;
import mitetec.util.Log;

import pubsub.MessageListener;
import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

import viwi.apnmanagement.v1_0.ApnManagement;
import viwi.apnmanagement.v1_0.jsonconverter.ApnObjectJsonConverter;
import viwi.apnmanagement.v1_0.models.ApnObject;
import viwi.apnmanagement.v1_0.models.ApnState;
import viwi.common.v1_0.ViwiResource;

/**
 * Managing the Viwi Service ApnManagement Data.
 */
public class ViwiServiceApnManagementData extends Observable {

    /** The LOG_TAG. */
    private static final String LOG_TAG = ViwiServiceApnManagementData.class.getSimpleName();

    /** Our ApnAggregation instance. */
    private static ViwiServiceApnManagementData instance = null;

    /** the apn objects map. */
    private final Map<String, ApnObject> mApnObjectMap = new ConcurrentHashMap<>();

    /** the job expired times map. */
    private final Map<String, Integer> mJobExpiredTimeMap = new ConcurrentHashMap<>();

    /** APN namespace (related to Viwi root namespace) */
    private static final UUID NAMESPACE_APN = ViwiUUIDType5.nameUUIDFromNamespaceAndString(
            ViwiConsts.ROOT_UUID,
            ApnManagement.getInstance().getServiceId() + ApnManagement.Resources.RESOURCE_APNS.getResourceId());

    /** The root ApnAggregations path. */
    private static final String APNS_URI = ViwiServiceUtil.
            removeLastSlash(ViwiServiceUtil.getResourcePath(ViwiResource.CSM_APN));

    /** The filename for writting into files and reading from Files. */
    private static final String APN_FILE = "ViwiApnmanagement.json";

    /** APN Name. */
    private static final String APN_NAME = "CustomerDataplanJob";

    /** MessageBroker instance. */
    private final MessageBroker mMessageBroker = new MessageBroker();

    /** Messenger instance. */
    private final Messenger mMessenger = new Messenger();

    /** message listener to receive new Data Plan status updates via ProtoBuffer data format. */
    private MessageListener mMod3DataPlanProtoBufMessageListener = null;

    /** message listener to receive new Data Plan status updates via general Data Plan State. */
    private MessageListener mMod4DataPlanStatusMessageListener = null;

    /** message listener to receive new Data Plan status updates via Exi. */
    private coreservices.pubsub.MessageListener mDataPlanExiMessageListener = null;

    /** the ViwiServiceUtil. */
    private final ViwiServiceUtil mViwiServiceUtil = new ViwiServiceUtil();

    /** the ApnObjectJsonConverter. */
    private final ApnObjectJsonConverter mApnObjectJsonConverter = new ApnObjectJsonConverter();

    /** our map for changed keys. */
    private Map<String, Object> mMessageMap;

    /**
     * Constructs a new ViwiServiceApnManagementData instance.
     */
    private ViwiServiceApnManagementData(){
        // read the APN URI and name
        String apnUuid = getApnUuid(APN_NAME);
        // create APN object
        ApnObject apnObject = new ApnObject();
        // The same uuid is the map key and the last URI segment, giving APNS_URI + "/" + uuid.
        apnObject.setId(apnUuid);
        apnObject.setName(APN_NAME);
        apnObject.setUri(APNS_URI + "/" + apnUuid);
        // default for start is AVAILABLE
        apnObject.setApnState(ApnState.AVAILABLE);
        // default for start is FALSE (no info from backend about data plan state available)
        apnObject.setLowOnDataWarning(false);
        // store the APN object in our map
        mApnObjectMap.put(apnUuid, apnObject);
    }

    /**
     * Returns the unique instance of {@link ViwiServiceApnManagementData}, creating it on first use.
     *
     * @return our instance of {@link ViwiServiceApnManagementData}.
     */
    public static synchronized ViwiServiceApnManagementData getInstance() {
        // Creation happens inside this synchronized method, so concurrent first calls still
        // produce a single instance. The constructor uses NAMESPACE_APN and APNS_URI, which class
        // initialisation sets before this method can run.
        if (null == instance) {
            instance = new ViwiServiceApnManagementData();
        }
        return instance;
    }

    /** @return the apn objects map. */
    public Map<String, ApnObject> getApnObjectMap() {
        // This is the live map, not a copy. Changes made by callers affect what the listeners
        // update and what is saved to the file.
        return mApnObjectMap;
    }

    /**
     * Returns the Apn Object from mapKey as param.
     * @param uuid the uuid.
     * @return the Apn Object related to uuid.
     */
    public ApnObject getApnObject(final String uuid) {
        // ConcurrentHashMap.get(null) throws NullPointerException, so a null uuid is answered with
        // null here instead.
        return uuid != null ? mApnObjectMap.get(uuid) : null;
    }

    /**
     * This method recieves the value and uuid and notifies the {@code Observer}s, so that they can
     * set their changes.
     *
     * @param uuid the uuid.
     * @param changedMap the value which has been changed.
     * @param uri the uri, which has been changed.
     */
    public void setAndNotifyChanges(final String uuid, final boolean changedMap, final String uri){
        // A new map is built on each call, so a map handed to observers earlier is not changed by
        // later notifications.
        this.mMessageMap = new HashMap<>();
        this.mMessageMap.put("uuid", uuid);
        this.mMessageMap.put("changedMap", changedMap);
        this.mMessageMap.put("uri", uri);
        // Observable only delivers to observers when setChanged() was called first; without it
        // notifyObservers does nothing.
        this.setChanged();
        this.notifyObservers(this.mMessageMap);
    }

    /**
     * Derives the APN uuid from the APN namespace and the lower-cased name.
     *
     * @param shownName the APN name.
     * @return the uuid string, or {@code null} if the name is {@code null}.
     */
    private String getApnUuid(final String shownName) {
        String uuid = null;
        if (null != shownName) {
            // The id depends only on NAMESPACE_APN and the lower-cased name. So the constructor,
            // all three listeners and the restored file compute the same map key, and
            // "CustomerDataplanJob" and "customerdataplanjob" give the same id.
            uuid = ViwiUUIDType5.nameUUIDFromNamespaceAndString(
                    NAMESPACE_APN,
                    shownName.toLowerCase()).toString();
        }
        return uuid;
    }

    /**
     * Subscribe ApnAggregation for Dataplan job status.
     */
    public void subscribeForApnDataplanJob() {
        // MOD3 takes precedence: when both flags are set, only the ProtoBuf listener is registered
        // and the MOD4 branch is skipped.
        if (SystemConfigData.getInstance().
                isFeatureFlagSet(SystemConfigData.FeatureFlags.VIWI_SERVICE_APN_MANAGEMENT_MOD3)) {
            // A non-null listener marks an active subscription; repeated calls do not register
            // twice. The field is cleared again on unsubscribe.
            if (null == mMod3DataPlanProtoBufMessageListener) {

                mMod3DataPlanProtoBufMessageListener = new MessageListener() {
                    @Override
                    public void onMessage(final PubSubTopic topic, final Object message, final Bundle metaData) {

                        if (topic.equals(SystemPubSubTopic.ApnManagement.NOTIFY_CUSTOMER_DATA_PLAN)) {

                            Log.d(LOG_TAG, "Received ProtoBuf DataPlanJob: " + message);

                            // Payloads of any other type on this topic are ignored without a log
                            // warning.
                            if (message instanceof DataplanVolumeV1NotifyCustomerDataplanJobV1M0B0.notifyCustomerDataplanJob) {

                                boolean changedMap = false;

                                boolean hasChanged = false;

                                // create APN object from dataplan job definition
                                DataplanVolumeV1NotifyCustomerDataplanJobV1M0B0.notifyCustomerDataplanJob dataPlanJob =
                                        (DataplanVolumeV1NotifyCustomerDataplanJobV1M0B0.notifyCustomerDataplanJob) message;
                                // read the APN URI and name
                                String apnUuid = getApnUuid(APN_NAME);

                                // The entry is rebuilt only when it is missing, for example after
                                // removal through the live map. State and warning are then set
                                // from the message below.
                                ApnObject apnObject = mApnObjectMap.get(apnUuid);
                                if (null == apnObject) {
                                    apnObject = new ApnObject();
                                    apnObject.setId(apnUuid);
                                    apnObject.setName(APN_NAME);
                                    apnObject.setUri(APNS_URI + "/" + apnUuid);
                                    mApnObjectMap.put(apnUuid, apnObject);
                                    changedMap = true;
                                }

                                // check whether we get valid status information with dataplan job
                                if (null != dataPlanJob.getStatus()) {
                                    ApnState apnState = getApnStateFromJob(dataPlanJob.getStatus());
                                    Boolean isLowOnDataWarning = isLowOnDataWarningFromJob(dataPlanJob.getStatus());

                                    // now update APN object from dataplan job definition
                                    if (!apnState.equals(apnObject.getApnState())) {
                                        apnObject.setApnState(apnState);
                                        hasChanged = true;
                                    }
                                    // Objects.equals handles a null warning stored on the object,
                                    // which a plain equals call on that value would not.
                                    if (!Objects.equals(isLowOnDataWarning, apnObject.getLowOnDataWarning())) {
                                        apnObject.setLowOnDataWarning(isLowOnDataWarning);
                                        hasChanged = true;
                                    }
                                } else {
                                    // Log warning - no data plan status received from Backend!
                                    Log.w(LOG_TAG, "Received ProtoBuf DataPlanJob: No dataPlan status from Backend");
                                }

                                // Check if we got meta data for TTL
                                if (null != metaData) {
                                    final Object ttlObj = metaData.get("#Meta#TimeToLiveSeconds");
                                    if (ttlObj instanceof Integer) {
                                        Log.d(LOG_TAG, "Set ProtoBuf Dataplan Job " + APN_NAME + " Time To Live = " + ttlObj.toString());
                                        // set/update the job expired time (used for related sub operations)
                                        int timestampInSeconds = (int) (System.currentTimeMillis() / 1000);
                                        // Expiry is an absolute time in epoch seconds, held as an
                                        // int. For example, now = 1000 s and a TTL of 3600 give
                                        // 4600. Only Integer TTL values are taken; any other type
                                        // keeps the previous expiry.
                                        int expiredTime = timestampInSeconds + ((Integer)ttlObj).intValue();
                                        mJobExpiredTimeMap.put(apnUuid, Integer.valueOf(expiredTime));
                                    }
                                }

                                // Saving runs on every accepted message, even when nothing
                                // changed. The file holds only the APN objects, not the expiry
                                // times.
                                saveApnObjectsToJsonFile();
                                // Observers hear only about a change of state or warning; a
                                // TTL-only update is stored and saved but not announced.
                                // changedMap tells them whether the entry had to be recreated.
                                if (hasChanged) {
                                    setAndNotifyChanges(apnUuid, changedMap, APNS_URI);
                                }
                            }
                        }
                    }
                };
                Log.d(LOG_TAG,
                        "Subscribe for ProtoBuf Dataplan Job: " +
                                SystemPubSubTopic.ApnManagement.NOTIFY_CUSTOMER_DATA_PLAN.toString());
                mMessageBroker.subscribe(SystemPubSubTopic.ApnManagement.NOTIFY_CUSTOMER_DATA_PLAN,
                        mMod3DataPlanProtoBufMessageListener);
            } else {
                Log.d(LOG_TAG,
                        "Subscribtion for ProtoBuf Dataplan Job already done: " +
                                SystemPubSubTopic.ApnManagement.NOTIFY_CUSTOMER_DATA_PLAN.toString());
            }
        } else if (SystemConfigData.getInstance().
                isFeatureFlagSet(SystemConfigData.FeatureFlags.VIWI_SERVICE_APN_MANAGEMENT_MOD4)) {
            if (null == mMod4DataPlanStatusMessageListener) {

                mMod4DataPlanStatusMessageListener = new MessageListener() {
                    @Override
                    public void onMessage(final PubSubTopic topic, final Object message, final Bundle metaData) {

                        if (topic.equals(SystemPubSubTopic.CoreServiceManagemenet.DATA_PLAN_STATUS)) {
                            // A payload that is not a DataPlanStatusEnum only logs a warning; the
                            // APN object and the file stay untouched.
                            if (message instanceof DataPlanStatusEnum) {
                                Log.d(LOG_TAG, "Received DataPlanStatus: " + (DataPlanStatusEnum) message);

                                boolean changedMap = false;
                                boolean hasChanged = false;

                                // create APN object from dataplan job definition
                                DataPlanStatusEnum dataPlanStatus = (DataPlanStatusEnum) message;

                                // read the APN URI and name
                                String apnUuid = getApnUuid(APN_NAME);

                                ApnObject apnObject = mApnObjectMap.get(apnUuid);
                                if (null == apnObject) {
                                    apnObject = new ApnObject();
                                    apnObject.setId(apnUuid);
                                    apnObject.setName(APN_NAME);
                                    apnObject.setUri(APNS_URI + "/" + apnUuid);
                                    mApnObjectMap.put(apnUuid, apnObject);
                                    changedMap = true;
                                }

                                // check whether we get valid status information with dataplan job
                                if (null != dataPlanStatus) {
                                    ApnState apnState = getApnStateFromJob(dataPlanStatus);
                                    Boolean isLowOnDataWarning = isLowOnDataWarningFromJob(dataPlanStatus);

                                    // now update APN object from dataplan job definition
                                    if (!apnState.equals(apnObject.getApnState())) {
                                        apnObject.setApnState(apnState);
                                        hasChanged = true;
                                    }

                                    if (!Objects.equals(isLowOnDataWarning, apnObject.getLowOnDataWarning())) {
                                        apnObject.setLowOnDataWarning(isLowOnDataWarning);
                                        hasChanged = true;
                                    }
                                } else {
                                    // Log warning - no data plan status received from Backend!
                                    Log.w(LOG_TAG, "Received DataPlanJob: No dataPlan status from Backend");
                                }

                                // Check if we got meta data for TTL
                                if (null != metaData) {
                                    final Object ttlObj = metaData.get("#Meta#TimeToLiveSeconds");
                                    if (ttlObj instanceof Integer) {
                                        Log.d(LOG_TAG, "Set MQTT Dataplan Job " + APN_NAME + " Time To Live = " + ttlObj.toString());
                                        // set/update the job expired time (used for related sub operations)
                                        int timestampInSeconds = (int) (System.currentTimeMillis() / 1000);
                                        int expiredTime = timestampInSeconds + ((Integer) ttlObj).intValue();
                                        mJobExpiredTimeMap.put(apnUuid, Integer.valueOf(expiredTime));
                                    }
                                }
                                saveApnObjectsToJsonFile();

                                if (hasChanged) {
                                    setAndNotifyChanges(apnUuid, changedMap, APNS_URI);
                                }
                            } else {
                                Log.w(LOG_TAG, "Received DataPlan Status not valid");
                            }
                        }
                    }
                };
                Log.d(LOG_TAG,
                        "Subscribe for Customer Dataplan Status: " +
                                SystemPubSubTopic.CoreServiceManagemenet.DATA_PLAN_STATUS.toString());
                mMessageBroker.subscribe(SystemPubSubTopic.CoreServiceManagemenet.DATA_PLAN_STATUS,
                        mMod4DataPlanStatusMessageListener);
            } else {
                Log.d(LOG_TAG,
                        "Subscribtion for Customer Dataplan Status already done: " +
                                SystemPubSubTopic.CoreServiceManagemenet.DATA_PLAN_STATUS.toString());
            }
        }

        // always subscribe for Exi notifications
        if (null == mDataPlanExiMessageListener) {

            mDataPlanExiMessageListener = new coreservices.pubsub.MessageListener() {
                @Override
                public void onMessage(final Channel channel, final PubSubId id, final Object message, final Bundle metaData) {

                    // Only this id is handled; other ids on the cloud channel are ignored.
                    if (SystemPubSubId.ApnManagement.NOTIFY_CUSTOMER_DATA_PLAN_EXI.equals(id)) {

                        Log.d(LOG_TAG, "Received Exi DataPlanJob: " + message);

                        if (message instanceof NotifyCustomerDataplanJobType) {

                            boolean changedMap = false;

                            boolean hasChanged = false;

                            // create APN object from dataplan job definition
                            NotifyCustomerDataplanJobType dataPlanJob =
                                    (NotifyCustomerDataplanJobType) message;
                            // read the APN URI and name
                            String apnUuid = getApnUuid(APN_NAME);

                            ApnObject apnObject = mApnObjectMap.get(apnUuid);
                            if (null == apnObject) {
                                apnObject = new ApnObject();
                                apnObject.setId(apnUuid);
                                apnObject.setName(APN_NAME);
                                apnObject.setUri(APNS_URI + "/" + apnUuid);
                                mApnObjectMap.put(apnUuid, apnObject);
                                changedMap = true;
                            }

                            long dataplanState = dataPlanJob.getStatus();

                            ApnState apnState = getApnStateFromExiJob(dataplanState);

                            Boolean isLowOnDataWarning = false;
                            // Codes 1 and 2 are the only ones that raise the warning. Both also
                            // map to AVAILABLE, while code 7 maps to AVAILABLE without the
                            // warning.
                            if ((dataplanState == 1) || (dataplanState == 2)) {
                                isLowOnDataWarning = true;
                            }

                            // now update APN object from dataplan job definition
                            if (!apnState.equals(apnObject.getApnState())) {
                                apnObject.setApnState(apnState);
                                hasChanged = true;
                            }

                            if (!Objects.equals(isLowOnDataWarning, apnObject.getLowOnDataWarning())) {
                                apnObject.setLowOnDataWarning(isLowOnDataWarning);
                                hasChanged = true;
                            }

                            // Check if we got meta data for TTL
                            if (null != metaData) {
                                final Object ttlObj = metaData.get("#Meta#TimeToLiveSeconds");
                                if (ttlObj instanceof Integer) {
                                    Log.d(LOG_TAG, "Set Exi Dataplan Job " + APN_NAME + " Time To Live = " + ttlObj.toString());
                                    // set/update the job expired time (used for related sub operations)
                                    int timestampInSeconds = (int) (System.currentTimeMillis() / 1000);
                                    // Same expiry rule as the other listeners, e.g. now = 1000 s
                                    // plus TTL 60 gives 1060. It is keyed by the same uuid, so the
                                    // last message from any source wins.
                                    int expiredTime = timestampInSeconds + ((Integer) ttlObj).intValue();
                                    mJobExpiredTimeMap.put(apnUuid, Integer.valueOf(expiredTime));
                                }
                            }

                            saveApnObjectsToJsonFile();
                            if (hasChanged) {
                                setAndNotifyChanges(apnUuid, changedMap, APNS_URI);
                            }
                        }
                    }
                }
            };

            Log.d(LOG_TAG,
                    "Subscribe for Exi Dataplan Job: " +
                            SystemPubSubId.ApnManagement.NOTIFY_CUSTOMER_DATA_PLAN_EXI.toString());
            mMessenger.subscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.ApnManagement.NOTIFY_CUSTOMER_DATA_PLAN_EXI,
                    mDataPlanExiMessageListener);
        } else {
            Log.d(LOG_TAG,
                    "Subscribtion for Exi Dataplan Job already done: " +
                            SystemPubSubId.ApnManagement.NOTIFY_CUSTOMER_DATA_PLAN_EXI.toString());
        }

    }

    /**
     * Unsubscribe ApnAggregation from Dataplan job status.
     */
    public synchronized void unsubscribeApnDataplanJob() {
        // Uses the same flag precedence as the subscribe method, so it releases the listener
        // registered under the flag currently set.
        if (SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.VIWI_SERVICE_APN_MANAGEMENT_MOD3)){
            if (null != mMod3DataPlanProtoBufMessageListener) {
                Log.d(LOG_TAG,
                        "Unsubscribe for ProtoBuf Dataplan Job: " +
                                SystemPubSubTopic.ApnManagement.NOTIFY_CUSTOMER_DATA_PLAN.toString());
                mMessageBroker.unsubscribe(SystemPubSubTopic.ApnManagement.NOTIFY_CUSTOMER_DATA_PLAN,
                        mMod3DataPlanProtoBufMessageListener);
                // Clearing the field lets a later subscribe call register a fresh listener.
                mMod3DataPlanProtoBufMessageListener = null;
            }
        } else if (SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.VIWI_SERVICE_APN_MANAGEMENT_MOD4)){
            if (null != mMod4DataPlanStatusMessageListener) {
                Log.d(LOG_TAG,
                        "Unsubscribe for Customer DataPlan Status: " +
                                SystemPubSubTopic.CoreServiceManagemenet.DATA_PLAN_STATUS.toString());
                mMessageBroker.unsubscribe(SystemPubSubTopic.CoreServiceManagemenet.DATA_PLAN_STATUS,
                        mMod4DataPlanStatusMessageListener);
                mMod4DataPlanStatusMessageListener = null;
            }
        }

        // always do unsubscribe for Exi notifications for APN object
        if (null != mDataPlanExiMessageListener) {
            Log.d(LOG_TAG,
                    "Unsubscribe for Exi Dataplan Job: " +
                            SystemPubSubId.ApnManagement.NOTIFY_CUSTOMER_DATA_PLAN_EXI.toString());
            mMessenger.unsubscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.ApnManagement.NOTIFY_CUSTOMER_DATA_PLAN_EXI,
                    mDataPlanExiMessageListener);
            mDataPlanExiMessageListener = null;
        }

    }

    /**
     * Saves APNs to Json File.
     * @return {@code true} if json file was successfully saved, otherwise {@code false}.
     */
    public synchronized boolean saveApnObjectsToJsonFile(){
        // Synchronized on this instance, so saves from different listener threads and a restore do
        // not overlap.
        return mViwiServiceUtil.
                saveViwiDataToJsonFile(APN_FILE, mApnObjectJsonConverter, mApnObjectMap);
    }

    /**
     * Restore Apns from File.
     */
    public synchronized void restoreApnObjectsFromFile() {

        final Object loadedApn = mViwiServiceUtil.
                getViwiDataFromJsonFile(APN_FILE, mApnObjectJsonConverter);

        if (loadedApn instanceof Map) {
            //noinspection unchecked
            final Map<String, ApnObject> apnMap = (Map<String, ApnObject>) loadedApn;
            // putAll merges into the existing map. Entries in the file replace those with the same
            // uuid, including the default built in the constructor, and other entries stay. A
            // result that is not a Map leaves the map as it was.
            mApnObjectMap.putAll(apnMap);
        }
        Log.d(LOG_TAG, "Passed readAndSetJobAndOperationEntriesFromFile");
    }

    /**
     * Return the ApnState from Job status.
     * @param messageState the messageState from ProtoBuff data format.
     * @return the local ApnState.
     */
    private ApnState getApnStateFromJob(final DataplanVolumeV1NotifyCustomerDataplanJobV1M0B0
                                                .notifyCustomerDataplanJob.StatusType messageState){

        // The caller must pass a non-null status. LOW_DATA_BALANCE and TIME_IS_EXPIRING still
        // count as AVAILABLE; the low-data flag reports them separately.
        switch (messageState){
            case OK:
            case LOW_DATA_BALANCE:
            case TIME_IS_EXPIRING:
                return ApnState.AVAILABLE;
            case NO_DATA_BALANCE:
                return ApnState.VOLUMES_EXPIRED;
            case TIME_EXPIRED:
                return ApnState.TIME_EXPIRED;
            default:
                return ApnState.NA;
        }
    }

    /**
     * Return the ApnState from Exi Job data plan status.
     * @param messageState from revceived Exi Job.
     * @return the local ApnState.
     */
    private ApnState getApnStateFromExiJob(final long messageState){

        // Unlisted codes (0, negatives, 8 and above) fall through to NA, as does 5. Keep this
        // table in step with the warning check in the Exi listener.
        if (messageState == 1) return ApnState.AVAILABLE;
        if (messageState == 2) return ApnState.AVAILABLE;
        if (messageState == 3) return ApnState.VOLUMES_EXPIRED;
        if (messageState == 4) return ApnState.TIME_EXPIRED;
        if (messageState == 5) return ApnState.NA;
        if (messageState == 6) return ApnState.NOT_CONFIGURED;
        if (messageState == 7) return ApnState.AVAILABLE;

        return ApnState.NA;
    }

    /**
     * Return the ApnState from DataPlanStatusEnum.
     * @param messageState the messageState from MQTT Job.
     * @return the local ApnState.
     */
    private ApnState getApnStateFromJob(final DataPlanStatusEnum messageState){

        // The caller must pass a non-null value. The mapping matches the ProtoBuf variant, so MOD3
        // and MOD4 give the same ApnState for the same status.
        switch (messageState){
            case OK:
            case LOW_DATA_BALANCE:
            case TIME_IS_EXPIRING:
                return ApnState.AVAILABLE;
            case NO_DATA_BALANCE:
                return ApnState.VOLUMES_EXPIRED;
            case TIME_EXPIRED:
                return ApnState.TIME_EXPIRED;
            default:
                return ApnState.NA;
        }
    }

    /**
     * Return the isLowOnDataWarning (Boolean) from received status of ProtoBuf notifyCustomerDataplanJob.
     * @param messageState the messageState from ProtoBuff data format.
     * @return true if LOW_DATA_BALANCE or TIME_IS_EXPIRING, otherwise false.
     */
    private boolean isLowOnDataWarningFromJob(final DataplanVolumeV1NotifyCustomerDataplanJobV1M0B0
                                                      .notifyCustomerDataplanJob.StatusType messageState){

        // True exactly for the two statuses that getApnStateFromJob maps to AVAILABLE despite a
        // limit, so the APN stays usable but carries a warning.
        if (messageState.equals(DataplanVolumeV1NotifyCustomerDataplanJobV1M0B0.notifyCustomerDataplanJob.StatusType.LOW_DATA_BALANCE) ||
                messageState.equals(DataplanVolumeV1NotifyCustomerDataplanJobV1M0B0.notifyCustomerDataplanJob.StatusType.TIME_IS_EXPIRING)) {
            return true;
        }

        return false;
    }

    /**
     * Return the isLowOnDataWarning (Boolean) from types.DataPlanStatusEnum.
     * @param messageState the messageState from MQTT Job.
     * @return true if LOW_DATA_BALANCE or TIME_IS_EXPIRING, otherwise false.
     */
    private boolean isLowOnDataWarningFromJob(final DataPlanStatusEnum messageState){

        // Mirrors the ProtoBuf variant for DataPlanStatusEnum: LOW_DATA_BALANCE or
        // TIME_IS_EXPIRING gives true, any other status false.
        if (messageState.equals(DataPlanStatusEnum.LOW_DATA_BALANCE) ||
                messageState.equals(DataPlanStatusEnum.TIME_IS_EXPIRING)) {
            return true;
        }

        return false;
    }

}
