package coreservices.viwi;

import coreservices.configuration.IConfigurationManagerIntern;
import coreservices.configuration.OnlineServiceId;
import coreservices.configuration.SystemConfigData;
import coreservices.util.JsonConverter;

import domain.backend.mbb.v1.models.core.proto.ResultV1M0B1;
import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;
import domain.backend.mbb.v1.models.presence_v1.proto.PresenceV1TypesV1M0B0;
import domain.backend.mbb.v1.models.presence_v1.proto.PresenceV1VehicleStateV1M0B0;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import mitetec.content.Context;
import mitetec.content.SharedPreferences;
import mitetec.os.Bundle;
import mitetec.os.ServiceManager;
import mitetec.util.Log;

import pubsub.MessageListener;
import pubsub.MessageObservable;
import pubsub.MessageObserver;
import pubsub.PubSubChannel;
import pubsub.PubSubTopic;
import pubsub.PublicationReport;
import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

import viwi.backendjobs.v1_0.BackendJobs;
import viwi.backendjobs.v1_0.jsonconverter.JobEntryObjectJsonConverter;
import viwi.backendjobs.v1_0.jsonconverter.JobObjectJsonConverter;
import viwi.backendjobs.v1_0.jsonconverter.OperationEntryObjectJsonConverter;
import viwi.backendjobs.v1_0.models.JobEntryObject;
import viwi.backendjobs.v1_0.models.JobObject;
import viwi.backendjobs.v1_0.models.OperationEntryObject;
import viwi.common.v1_0.ViwiResource;

/**
 * Depicts a class to store all Viwi Backend Jobs Data.
 *
 */

public class ViwiServiceBackendJobsData extends Observable {
    private static final String LOG_TAG = ViwiServiceBackendJobsData.class.getSimpleName();
    private static ViwiServiceBackendJobsData instance;
    /**
     * This map is not final because restoreJobDataFromPreferences replaces it.
     */
    private Map<String, JobObject> mJobObjectMap = new ConcurrentHashMap<>();
    /**
     * Stores all job entries (installed jobs) that are supported by installed ecu services
     */
    private final Map<String, JobEntryObject> mJobEntryObjectMap = new ConcurrentHashMap<>();
    /**
     * Stores all operation entries (installed job operations) that are supported by installed ecu services
     */
    private final Map<String, OperationEntryObject> mOperationEntryObjectMap = new ConcurrentHashMap<>();
    /**
     * It maps job uuid to expiry time in seconds since the epoch. It is replaced on restore.
     */
    private Map<String, Integer> mJobExpiredTimeMap = new ConcurrentHashMap<>();
    /**
     * This map stores the bundle metadata from the MQTT messages reg. the key jobUuid.
     * It is needed for publishing job results to the remote backend.
     */
    private Map<String, Bundle> mJobMetaDataMap = new ConcurrentHashMap<>();

    /**
     * Maps pubSubId to its job listener, whether it is subscribed yet or not.
     */
    private final Map<String, MessageListener> mExiJobListenerMap = new ConcurrentHashMap<>();
    /**
     * Holds the pubSubIds that currently have a broker subscription on CLOUD_MQTT.
     */
    private final List<String> mSubscribtionMarkerList = new CopyOnWriteArrayList<>();
    /**
     * Holds the last state per diagnosis address that the broker confirmed.
     */
    private final Map<String, PresenceV1TypesV1M0B0.OnlineState> mOnlineStateMap = new ConcurrentHashMap<>();
    /**
     * Stores all diagnosisAddress sent with capabilities.
     * Used for publishing vehicle states and subscribing MQTT jobs.
     */
    private final List<String> mDiagAddressListFromCap = new CopyOnWriteArrayList<>();

    /**
     * Each resource (jobs, job entries, operation entries) gets its own namespace, built from the
     * root uuid plus service id and resource id. The same name therefore yields different uuids
     * per resource.
     */
    private static final UUID NAMESPACE_JOBS = ViwiUUIDType5.nameUUIDFromNamespaceAndString(ViwiConsts.ROOT_UUID, BackendJobs.getInstance().getServiceId()+BackendJobs.Resources.RESOURCE_JOBS.getResourceId());
    private static final UUID NAMESPACE_JOB_ENTRIES = ViwiUUIDType5.nameUUIDFromNamespaceAndString(ViwiConsts.ROOT_UUID, BackendJobs.getInstance().getServiceId()+BackendJobs.Resources.RESOURCE_JOB_ENTRIES.getResourceId());
    private static final UUID NAMESPACE_OPERATION_ENTRIES = ViwiUUIDType5.nameUUIDFromNamespaceAndString(ViwiConsts.ROOT_UUID, BackendJobs.getInstance().getServiceId()+BackendJobs.Resources.RESOURCE_OPERATION_ENTRIES.getResourceId());
    private static final String JOB_ENTRIES_FILE = "ViwiJobEntries.json";
    private static final String OPERATION_ENTRIES_FILE = "ViwiOperationEntries.json";
    public static final String PREFS_VIWI_BACKEND_JOBS = "ViwiBackendJobs";
    public static final String PREFS_JOB_DATA_GROUP = "ViwiJobs";
    public static final String PREFS_JOB_META_GROUP = "ViwiJobMetaData";
    public static final String PREFS_JOB_EXPIERED_GROUP = "ViwiJobExpieredTime";
    public static final String PREFS_KEY_SEPARATOR = "/";
    /**
     * Optional extra for Bundle to save the original viwi job PubSub ID of the MQTT Request.
     */
    public static final String JOB_PUBSUB_ID = "#Meta#JobPubsubId";
    /**
     * The trailing slash is removed so job URIs are built as JOBS_URI + "/" + uuid.
     */
    private static final String JOBS_URI = ViwiServiceUtil.removeLastSlash(ViwiServiceUtil.getResourcePath(ViwiResource.CSM_JOB));

    private IConfigurationManagerIntern mConfigManager;
    private SharedPreferences mPreferences;
    private final ViwiServiceUtil mViwiServiceUtil = new ViwiServiceUtil();
    private final JobObjectJsonConverter mJobObjectJsonConverter = new JobObjectJsonConverter();
    private final JobEntryObjectJsonConverter mJobEntryObjectJsonConverter = new JobEntryObjectJsonConverter();
    private final OperationEntryObjectJsonConverter mOperationEntryObjectJsonConverter = new OperationEntryObjectJsonConverter();
    private final MessageBroker mMessageBroker = new MessageBroker();
    private final ResultV1M0B1.Result.Builder mResultBuilder = ResultV1M0B1.Result.newBuilder();
    private final PresenceV1VehicleStateV1M0B0.VehicleState.Builder mVehicleStateBuilder
            = PresenceV1VehicleStateV1M0B0.VehicleState.newBuilder();
    /**
     * The backend type is read once, when the singleton is created.
     */
    private final SystemConfigData.BackendType mBackendType = SystemConfigData.getInstance().getBackendType();

    private ViwiServiceBackendJobsData() {
    }

    /**
     * @return singleton instance of ViwiServiceBackendJobsData class
     */
    public static synchronized ViwiServiceBackendJobsData getInstance() {
        if (instance == null) {
            instance = new ViwiServiceBackendJobsData();
        }

        return instance;
    }

    /**
     * @return JobObject map
     */
    public Map<String, JobObject> getJobObjectMap() {
        return mJobObjectMap;
    }

    /**
     * @return JobEntryObject map
     */
    public Map<String, JobEntryObject> getJobEntryObjectMap() {
        return mJobEntryObjectMap;
    }

    /**
     * @return OperationEntryObject map
     */
    public Map<String, OperationEntryObject> getOperationEntryObjectMap() {
        return mOperationEntryObjectMap;
    }

    /**
     * Get a JobObject with jobUuid out of the JobObject map
     * @param jobUuid uuid of the JobObject
     * @return JobObject or null
     */
    public JobObject getJobObject(String jobUuid) {
        return jobUuid != null ? mJobObjectMap.get(jobUuid) : null;
    }

    /**
     * Get a JobEntryObject with jobEntryUuid out of the JobEntryObject map
     * @param jobEntryUuid uuid of the JobEntryObject
     * @return JobEntryObject or null
     */
    public JobEntryObject getJobEntryObject(String jobEntryUuid) {
        return jobEntryUuid != null ? mJobEntryObjectMap.get(jobEntryUuid) : null;
    }

    /**
     * Get a OperationEntryObject with operationEntryUuid out of the OperationEntryObject map
     * @param operationEntryUuid uuid of the OperationEntryObject
     * @return OperationEntryObject or null
     */
    public OperationEntryObject getOperationEntryObject(String operationEntryUuid) {
        return operationEntryUuid != null ? mOperationEntryObjectMap.get(operationEntryUuid) : null;
    }

    /**
     * Get the JobMetaData out of the JobMetaData from the map
     * @param jobUuid uuid of the JobMetaData
     * @return JobMetaData or null
     */
    public Bundle getJobMetaData(String jobUuid) {
        return jobUuid != null ? mJobMetaDataMap.get(jobUuid) : null;
    }

    /**
     * Stores the diagnosis addresses from the capabilities.
     * @param diagnosisAddress from the capabilities
     * @return if there was a valid diagnosis address
     */
    public boolean setDiagAddressForOnlineState(String diagnosisAddress) {
        // A null or empty address is rejected, and the method returns false.
        if (null == diagnosisAddress || diagnosisAddress.isEmpty()) {
            Log.w(LOG_TAG, "Set DiagAddress for OnlineState Fail: No diagnosisAddress");
            return false;
        } else {
            // Duplicates are ignored, and the list keeps the order in which the addresses were
            // first seen.
            if(!mDiagAddressListFromCap.contains(diagnosisAddress)) {
                Log.d(LOG_TAG, "Set DiagAddress for OnlineState " + diagnosisAddress);
                mDiagAddressListFromCap.add(diagnosisAddress);
            }
        }
        return true;
    }

    /**
     * Notifies all observers that the ecu installation data(jobs, job entries,
     * operations) was updated.
     * @param changedUuid changed object
     * @param changedMap true if the set of stored resources was changed
     * @param uri changed object
     */
    public void setAndNotifyChanges(String changedUuid, boolean changedMap, String uri) {
        // Observers read the keys "uuid", "changedMap" and "uri" from this map.
        Map<String, Object> messageMap = new HashMap<>();
        messageMap.put("uuid", changedUuid);
        messageMap.put("changedMap", changedMap);
        messageMap.put("uri", uri);
        // java.util.Observable notifies observers only after setChanged(), so dropping this line
        // silences notifications.
        setChanged();
        notifyObservers(messageMap);
    }

    /**
     * Generate the job uuid
     * @param jobName pubSubId + job id
     * @return uuid of the JobObject
     */
    public String getJobUuid(String jobName){
        // Lowercasing makes the uuid independent of case: "Topic42" and "topic42" give the same
        // job uuid.
        if(null != jobName){
            return ViwiUUIDType5.nameUUIDFromNamespaceAndString(NAMESPACE_JOBS,
                    jobName.toLowerCase()).toString();
        }
        return null;
    }

    /**
     * Generate the job entry uuid
     * @param ecuDiagnosisAddress ecu diagnosis address from an installed service
     * @param serviceId installed service id
     * @param operationId installed operation id
     * @return uuid of the JobEntryObject
     */
    public String getJobEntryUuid(String ecuDiagnosisAddress, String serviceId, String operationId){
        if(null != ecuDiagnosisAddress && null != serviceId && null != operationId) {
            // The three parts are joined without a separator, so only the lowercase concatenation
            // counts. ("a1","b","c") and ("a","1b","c") give the same uuid.
            return ViwiUUIDType5.nameUUIDFromNamespaceAndString(NAMESPACE_JOB_ENTRIES,
                    ecuDiagnosisAddress.toLowerCase() + serviceId.toLowerCase() + operationId.toLowerCase()).toString();
        }
        return null;
    }

    /**
     * Generate the operation entry uuid
     * @param ecuDiagnosisAddress ecu diagnosis address from an installed service
     * @param serviceId installed service id
     * @param operationId installed operation id
     * @return uuid of the OperationEntryObject
     */
    public String getOperationEntryUuid(String ecuDiagnosisAddress, String serviceId, String operationId){
        if(null != ecuDiagnosisAddress && null != serviceId && null != operationId){
            // The inputs are the same as for getJobEntryUuid, but the separate namespace gives a
            // different uuid for the operation entry.
            return ViwiUUIDType5.nameUUIDFromNamespaceAndString(NAMESPACE_OPERATION_ENTRIES, ecuDiagnosisAddress.toLowerCase()
                    + serviceId.toLowerCase() + operationId.toLowerCase()).toString();
        }
        return null;
    }

    /**
     * Unsubscribes and deletes the listener for an MQTT job.
     * @param ecuDiagnosisAddress from installed ecu service
     * @param serviceId from installed ecu service
     * @param operationId from installed ecu service
     * @return false if a parameter is missing, otherwise true
     */
    public boolean removeListenerForMqttJob(String ecuDiagnosisAddress, String serviceId, String operationId){
        if(null == ecuDiagnosisAddress || ecuDiagnosisAddress.isEmpty()) {
            Log.w(LOG_TAG, "Failed removeListenerForMqttJob: No diagnosisAddress");
            return false;
        }
        if(null == serviceId || serviceId.isEmpty()) {
            Log.w(LOG_TAG, "Failed removeListenerForMqttJob: No serviceId");
            return false;
        }
        if(null == operationId || operationId.isEmpty()) {
            Log.w(LOG_TAG, "Failed removeListenerForMqttJob: No operationId");
            return false;
        }

        String pubSubId;
        // Presence services get no job listener, since presence is only published through
        // publishOnlineVehicleState. This still counts as success.
        if (serviceId.contains(OnlineServiceId.PRESENCE.toString())) {
            Log.w(LOG_TAG, serviceId + " found. No Listener needed for operation " + operationId);
            return true;
        }

        // If no pubSubId is mapped, nothing is removed and the method still returns true.
        pubSubId = getConfigManager().getPubSubIdForOperationId(ecuDiagnosisAddress, serviceId, operationId);
        if (pubSubId != null) {
            // assumption is that a listener only exists if the pubsub id was in our operations list
            // -> JobEntryObject exists for this pubSubId
            if (mExiJobListenerMap.containsKey(pubSubId)) {
                unsubscribeMqttJob(pubSubId, mExiJobListenerMap.get(pubSubId));
                Log.d(LOG_TAG, "Job listener was removed for " + pubSubId);
                // The listener is dropped from the map after unsubscribing, so a later
                // createListenerForMqttJob builds a new one.
                mExiJobListenerMap.remove(pubSubId);
            }
        }
        return true;
    }

    /**
     * This method creates a MessageListener per MQTT job for the MQTT broker and stores the
     * PubsubId with the created listener.
     * If the capabilities with the reg. diagnosisAddress were already set,
     * the MQTT broker will subscribe this job directly.
     *
     * The uuid per job will be set from the PubsubId and the reg. MQTT Message JobId.
     * The jobs@messageId is set to the diagnosis address and the operation id.
     *
     * @param ecuDiagnosisAddress the diagnosis address from the ecu which is installed via ecu
     *                            services
     * @param serviceId id of the installed ecu service (json), which contains the mapping from
     *                  operationId to pubSubId
     * @param operationId the viwi operation id from an installed ecu service
     * @return if create listener was successful
     */
    public boolean createListenerForMqttJob(final String ecuDiagnosisAddress,
                                            final String serviceId,
                                            final String operationId){
        if(null == ecuDiagnosisAddress || ecuDiagnosisAddress.isEmpty()) {
            Log.w(LOG_TAG, "Failed createListenerForMqttJob: No diagnosisAddress");
            return false;
        }
        if(null == serviceId || serviceId.isEmpty()) {
            Log.w(LOG_TAG, "Failed createListenerForMqttJob: No serviceId");
            return false;
        }
        if(null == operationId || operationId.isEmpty()) {
            Log.w(LOG_TAG, "Failed createListenerForMqttJob: No operationId");
            return false;
        }

        String pubSubId;
        if (serviceId.contains(OnlineServiceId.PRESENCE.toString())) {
            Log.w(LOG_TAG, serviceId + " found. No Listener needed for operation " + operationId);
            return true;
        }

        pubSubId = getConfigManager().getPubSubIdForOperationId(ecuDiagnosisAddress, serviceId, operationId);
        if (pubSubId != null) {
            // There is only one listener per pubSubId. A later operation that maps to the same
            // pubSubId keeps the first listener with its operationId and diagnosis address.
            if (!mExiJobListenerMap.containsKey(pubSubId)) {
                MessageListener exiJobListener = new MessageListener() {
                    private final String mPubSubId = pubSubId;
                    private final String mOperationId = operationId;
                    private final String mDiagnosisAddress = ecuDiagnosisAddress;

                    @Override
                    public void onMessage(PubSubTopic pubSubId, Object msg, Bundle bundle) {
                        // The listener handles only its own topic and ignores messages for any
                        // other pubSubId.
                        if (null != pubSubId && pubSubId.toString().equals(this.mPubSubId)) {
                            Log.d(LOG_TAG, "Incoming MQTT Job for viwi: " + this.mPubSubId + " message:\n" + msg);
                            // check if there are jobs which has a time to live expiry
                            checkAndRemoveExpiredJobs();

                            // Without metadata no result can be published, so the message is
                            // dropped silently toward the backend.
                            if(null == bundle){
                                Log.e(LOG_TAG, "Job Error: No MetaData for MQTT Job " + this.mPubSubId);
                                return;
                            }
                            //needed for linking a attempt result to the mqtt job
                            bundle.putString(ViwiServiceBackendJobsData.JOB_PUBSUB_ID, this.mPubSubId);

                            // The cap is checked before the uuid lookup, so once 100 jobs are
                            // stored even a repeated message for an already stored job gets
                            // OVERFLOW. Expired jobs were purged just above, so they do not count
                            // toward the 100.
                            if (mJobObjectMap.size() >= 100) {
                                Log.w(LOG_TAG, "JobObjectMap max size is reached: 100");
                                publishJobResult(this.mPubSubId, bundle, ResultV1M0B1.Result.ResultCode.OVERFLOW);
                                return;
                            }

                            String jobPayload = null;
                            boolean NewJobObjectWasCreated = false;
                            long msgId = 0;

                            // check the job message id
                            if (msg instanceof AbstractJob) {
                                AbstractJob abstractJob = (AbstractJob) msg;
                                msgId = abstractJob.getId();
                                try {
                                    JsonConverter jsonConverter = mViwiServiceUtil.getMsgJsonConverter(msg);
                                    jobPayload = jsonConverter.toJsonString(msg);
                                } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                                    Log.e(LOG_TAG, "JOB Error: Payload for MQTT Job " + this.mPubSubId + " could not set. Jsonconverter is missing!");
                                    publishJobResult(this.mPubSubId, bundle, ResultV1M0B1.Result.ResultCode.UNSUPPORTED);
                                    return;
                                }
                            } else {
                                // This branch needs the id as a Long, and any other type or a
                                // missing value is rejected with UNKNOWN_ERROR.
                                Object jobId = bundle.get("#Meta#JobMsgId");
                                if (jobId instanceof Long) {
                                    msgId = (long)jobId;
                                } else {
                                    Log.e(LOG_TAG, "Backend Error: MQTT Job " + this.mPubSubId + " has no JobId: " + jobId);
                                    publishJobResult(this.mPubSubId, bundle, ResultV1M0B1.Result.ResultCode.UNKNOWN_ERROR);
                                    return;
                                }
                            }
                            // The job name is the pubSubId followed directly by the message id,
                            // for example "p" and 42 give "p42". getJobUuid lowercases it, so a
                            // repeated message with the same id finds the JobObject stored
                            // earlier.
                            String jobUuid = getJobUuid(this.mPubSubId + String.valueOf(msgId));

                            //create JobObject
                            JobObject jobObject = mJobObjectMap.get(jobUuid);

                            if (null == jobObject) {
                                jobObject = new JobObject();
                                jobObject.setId(jobUuid);
                                jobObject.setName(this.mOperationId);
                                // messageId has the form "<diagnosisAddress>/<operationId>".
                                jobObject.setMessageId(this.mDiagnosisAddress + "/" + this.mOperationId);
                                // JOBS_URI has no trailing slash, so this gives exactly one slash
                                // before the uuid.
                                jobObject.setUri(JOBS_URI + "/" + jobUuid);
                                jobObject.setJobId((int) msgId);
                                mJobObjectMap.put(jobUuid, jobObject);
                                NewJobObjectWasCreated = true;
                            }
                            // The payload is replaced even for an existing job. For messages that
                            // are not AbstractJob it is set to null.
                            jobObject.setJobPayload(jobPayload);

                            // set time to live expiry time
                            Object ttliveObj = bundle.get("#Meta#TimeToLiveSeconds");
                            int timeToLive;
                            // The time to live must be an Integer in the bundle, and anything else
                            // is rejected with UNKNOWN_ERROR.
                            if (ttliveObj instanceof Integer) {
                                timeToLive = (int) ttliveObj;
                            } else {
                                Log.e(LOG_TAG, "Backend Error: MQTT Job " + this.mPubSubId + " has no TimeToLive");
                                publishJobResult(this.mPubSubId, bundle, ResultV1M0B1.Result.ResultCode.UNKNOWN_ERROR);
                                return;
                            }
                            // Expiry is kept in whole seconds since the epoch as an int. Example:
                            // now 1000 and timeToLive 60 give 1060.
                            int nowSeconds = ((int)(System.currentTimeMillis() / 1000));
                            int expiredTimeSec = nowSeconds + timeToLive;
                            // A time to live of zero or less is rejected with UNKNOWN_ERROR. Only
                            // positive values reach the expiry map.
                            if (0 >= timeToLive) {
                                Log.e(LOG_TAG, "Backend Error: MQTT Job " + this.mPubSubId +" has TimeToLive = infinitely");
                                publishJobResult(this.mPubSubId, bundle, ResultV1M0B1.Result.ResultCode.UNKNOWN_ERROR);
                                return;
                            } else {
                                Log.d(LOG_TAG, "MQTT Job " + this.mPubSubId + " has TimeToLive = " + timeToLive);
                            }
                            // A repeated message resets the expiry based on the current time.
                            mJobExpiredTimeMap.put(jobUuid, (Integer)expiredTimeSec);

                            // save the metadata for sending job results to the remote backend
                            mJobMetaDataMap.put(jobUuid, bundle);

                            // changedMap is true only when a new JobObject was added. A repeated
                            // message only refreshes payload, expiry and metadata.
                            setAndNotifyChanges(jobUuid, NewJobObjectWasCreated, JOBS_URI);
                        }
                    }
                };
                Log.d(LOG_TAG, "Job listener was created for " + pubSubId);
                // The listener is stored even when it is not subscribed yet. If the capabilities
                // for this address arrive later, updateOnlineStatusAndSubscribe or
                // sendOnlineStatusAndSubscribe subscribe it.
                mExiJobListenerMap.put(pubSubId, exiJobListener);
                //check if the capabilities with this diagnosis address were already set
                if(mDiagAddressListFromCap.contains(ecuDiagnosisAddress)) {
                    subscribeMqttJob(pubSubId, exiJobListener);
                }
            } else {
                Log.d(LOG_TAG, "Job listener was already created for " + pubSubId);
            }
        }
        return true;
    }

    /**
     * Send all ONLINE vehicleStates and MQTT job subscribe for all diag addresses
     * from the capabilities
     *
     * @return if ONLINE state was sent successfully
     */
    public boolean sendOnlineStatusAndSubscribe(){
        if(mDiagAddressListFromCap.isEmpty()) {
            Log.d(LOG_TAG, "No Capabilities were set before! -> No ONLINE states and MQTT Job subscription");
            return false;
        }
        int subscriptionCounter = countObservers();
        Log.d(LOG_TAG, "Existing Job Subscriptions: " + subscriptionCounter);
        // This acts only when exactly one observer is registered. With none or several it returns
        // true without publishing or subscribing.
        if (subscriptionCounter == 1) {
            for (String diagAddress : mDiagAddressListFromCap) {
                // The first failed ONLINE publish returns at once, so addresses later in the list
                // are neither published nor subscribed.
                if(!publishOnlineVehicleState(diagAddress, PresenceV1TypesV1M0B0.OnlineState.ONLINE)){
                    Log.e(LOG_TAG, "Publish " + diagAddress + " VehicleState ONLINE fails");
                    return false;
                }
                for(Map.Entry<String, MessageListener> entry : mExiJobListenerMap.entrySet()) {
                    // Listeners are matched by substring: a listener is subscribed only if its
                    // pubSubId contains the diagnosis address text.
                    if(entry.getKey().contains(diagAddress)) {
                        subscribeMqttJob(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        return true;
    }

    /**
     * Set the ONLINE vehicle state and MQTT job subscribe for a diag address
     *
     * @param ecuDiagnosisAddress the diagnosis address from a received capabilities
     */
    public void updateOnlineStatusAndSubscribe(String ecuDiagnosisAddress){
        if(null == ecuDiagnosisAddress || ecuDiagnosisAddress.isEmpty()) {
            Log.w(LOG_TAG, "Failed updateOnlineStatus: No diagnosisAddress");
            return;
        }
        Log.d(LOG_TAG, "Check and publish VehicleState ONLINE for " + ecuDiagnosisAddress);

        if(mDiagAddressListFromCap.contains(ecuDiagnosisAddress)) {
            int subscriptionCounter = countObservers();
            // The ONLINE state depends on observers, but the job subscription below runs
            // regardless.
            if (subscriptionCounter > 0) {
                // Any recorded state for the address skips the publish here, and the entry exists
                // only after a confirmed publish.
                if (!mOnlineStateMap.containsKey(ecuDiagnosisAddress)) {
                    publishOnlineVehicleState(ecuDiagnosisAddress, PresenceV1TypesV1M0B0.OnlineState.ONLINE);
                } else {
                    Log.d(LOG_TAG, "VehicleState ONLINE already published for " + ecuDiagnosisAddress);
                }
            } else {
                Log.d(LOG_TAG, "No job subscriptions existing - VehicleState ONLINE was not published");
            }

            for(Map.Entry<String, MessageListener> entry : mExiJobListenerMap.entrySet()) {
                if(entry.getKey().contains(ecuDiagnosisAddress)) {
                    subscribeMqttJob(entry.getKey(), entry.getValue());
                }
            }
        } else {
            Log.d(LOG_TAG, "VehicleState ONLINE is not published for " + ecuDiagnosisAddress + " -> " +
                    "No capabilities was found or received via POST request");
       }
    }

    public void sendOfflineStatusForAllDa() {
        int subscriptionCounter = countObservers();
        Log.d(LOG_TAG, "Publish VehicleState OFFLINE: Subscriber Counter = " + subscriptionCounter);
        // OFFLINE is published only once no observer is left.
        if (subscriptionCounter == 0) {
            if (mDiagAddressListFromCap.isEmpty()) {
                Log.w(LOG_TAG, "VehicleState OFFLINE is not published - " +
                        "no diagnosis addresses from the capabilities");
            }
            else {
                for (String ecuAddress : mDiagAddressListFromCap) {
                    if (!publishOnlineVehicleState(ecuAddress, PresenceV1TypesV1M0B0.OnlineState.OFFLINE)) {
                        Log.e(LOG_TAG, "Publish VehicleState OFFLINE fails for " + ecuAddress);
                    }
                }
            }
        }
    }

    /**
     *
     * Copies all possible jobs from the installed ecu services to perform
     * (reg. diagnosis address) to a json file.
     *
     * Only one file will be created to cumulate all installed JobEntries.
     *
     * @return true if creation was successful, or false
     */
    public boolean saveJobEntriesToJsonFile(){
        return mViwiServiceUtil.saveViwiDataToJsonFile(JOB_ENTRIES_FILE, mJobEntryObjectJsonConverter, mJobEntryObjectMap);
    }

    /**
     *
     * Copies all installed possible operations from the ecu services to perform
     * (reg. diagnosis address and service id) to a json file.
     *
     * Only one file will be created to cumulate all installed job operations.
     *
     * @return true if creation was successful, or false
     */
    public boolean saveOperationEntriesToJsonFile(){
        return mViwiServiceUtil.saveViwiDataToJsonFile(OPERATION_ENTRIES_FILE, mOperationEntryObjectJsonConverter, mOperationEntryObjectMap);
    }

    /***
     * Restore and update all JobEntryObjects and OperationEntryObjects from Viwi Json Files
     */
    public void restoreJobAndOperationEntriesFromFile() {
        Object viwiData = mViwiServiceUtil.getViwiDataFromJsonFile(JOB_ENTRIES_FILE, mJobEntryObjectJsonConverter);
        if(viwiData instanceof Map) {
            Map<String, JobEntryObject> jobEntries = ((Map<String, JobEntryObject>) viwiData);
            // Entries from the file are added on top of those already in memory, and file entries
            // win on equal keys.
            mJobEntryObjectMap.putAll(jobEntries);

            for (Map.Entry<String, JobEntryObject> entry : mJobEntryObjectMap.entrySet())
            {
                // Every entry in the map is registered again, including those that were in memory
                // before the restore.
                if(!ViwiServiceCapabilitiesManagementData.getInstance().setInstalledBasedJobEntry(entry.getValue())) {
                    Log.w(LOG_TAG, "Failed readAndSetJobAndOperationEntriesFromFile in setJobEntry");
                }
            }
        }

        viwiData = mViwiServiceUtil.getViwiDataFromJsonFile(OPERATION_ENTRIES_FILE, mOperationEntryObjectJsonConverter);
        if(viwiData instanceof Map) {
            Map<String, OperationEntryObject> operationEntries = ((Map<String, OperationEntryObject>) viwiData);
            mOperationEntryObjectMap.putAll(operationEntries);

            for (Map.Entry<String, OperationEntryObject> entry : mOperationEntryObjectMap.entrySet())
            {
                if(!ViwiServiceCapabilitiesManagementData.getInstance().setInstalledBasedOperationEntry(entry.getValue())) {
                    Log.w(LOG_TAG, "Failed readAndSetJobAndOperationEntriesFromFile in setOperationEntry");
                }
            }
        }
        Log.d(LOG_TAG, "Passed readAndSetJobAndOperationEntriesFromFile");
    }

    /***
     * Save the current JobObject, JobMetaData and JobExpiredTime in preferences.
     * @param context needed for preferences.
     */
    public synchronized void saveJobDataToPrefernces(Context context) {
        if(null == context) {
            Log.e(LOG_TAG, "SaveJobDataToPrefernces Fail - No context");
            return;
        }
        if(null == mPreferences) {
            mPreferences = context.getSharedPreferences(PREFS_VIWI_BACKEND_JOBS, 0);
            Log.d(LOG_TAG, "PREF XML " + PREFS_VIWI_BACKEND_JOBS + " previous size: " + mPreferences.getAll().size());
        }
        SharedPreferences.Editor editor = mPreferences.edit();
        // Every old key is removed in the same editor before new values are written, so after the
        // commit only the current jobs remain in the file.
        if(mPreferences.getAll().size() > 0) {
            Log.d(LOG_TAG, "PREF XML -> Start removing old preferences");
            Map<String, ?> allEntries = mPreferences.getAll();
            for(Map.Entry<String, ?> entry : allEntries.entrySet()) {
                String key = entry.getKey();
                editor.remove(key);
                Log.d(LOG_TAG, "PREF REMOVE: " + key);
            }
            Log.d(LOG_TAG, "PREF XML -> Stop removing old preferences");
        }

        // With no jobs the commit still runs, which leaves the preferences empty.
        if(!mJobObjectMap.isEmpty()) {
            savePreferencesJobObjectMap(editor, mJobObjectMap);
            // Metadata and expiry times are saved only together with at least one job.
            savePreferencesJobMetaDataMap(editor, mJobMetaDataMap);
            savePreferencesJobExpiredTimeMap(editor, mJobExpiredTimeMap);
        } else {
            Log.d(LOG_TAG, "PREF XML -> No Job Data is existing for saving");
        }
        editor.commit();
    }

    /***
     * Restore the last known JobObject, JobMetaData and JobExpired from preferences.
     * @param context needed for preferences.
     */
    public synchronized void restoreJobDataFromPreferences(Context context) {
        if(null == context) {
            Log.e(LOG_TAG, "RestoreJobDataFromPrefernces Fail - No context");
            return;
        }
        if(null == mPreferences) {
            mPreferences = context.getSharedPreferences(PREFS_VIWI_BACKEND_JOBS, 0);
            Log.d(LOG_TAG, "PREF XML " + PREFS_VIWI_BACKEND_JOBS + " previous size: " + mPreferences.getAll().size());
        }
        Map<String, JobObject> jobObjectMap = loadPreferencesJobObjectMap(mPreferences);
        if(null != jobObjectMap && !jobObjectMap.isEmpty()) {
            // The maps are replaced, not merged. Code that kept a reference from getJobObjectMap
            // still sees the old map.
            mJobObjectMap = new ConcurrentHashMap<>(jobObjectMap);
        } else {
            Log.d(LOG_TAG, "No JobData found in Prefernces -> Data will not restore.");
            // Without stored jobs, expiry times and metadata are not loaded either.
            return;
        }
        Map<String, Integer> jobExpiredTimeMap = loadPreferencesJobExpiredTimeMap(mPreferences);
        if(null != jobExpiredTimeMap && !jobExpiredTimeMap.isEmpty()) {
            mJobExpiredTimeMap = new ConcurrentHashMap<>(jobExpiredTimeMap);
        } else {
            Log.e(LOG_TAG, "No JobExpiredTime found in Prefernces -> Data cannot be restored.");
        }
        Map<String, Bundle> jobMetaDataMap = loadPreferencesJobMetaDataMap(mPreferences);
        if(null != jobMetaDataMap && !jobMetaDataMap.isEmpty()) {
            mJobMetaDataMap = new ConcurrentHashMap<>(jobMetaDataMap);
        } else {
            Log.e(LOG_TAG, "No JobMetaDataMap found in Prefernces -> Data cannot be restored.");
        }
        Log.d(LOG_TAG, "restoreJobDataFromPrefernces was successful");
    }

    /**
     * This method checks if a viwi job has a time to live expiry and removes the
     * backend job object and data.
     * It removes from all internal backend job maps reg. the viwi job uuid
     */
    public void checkAndRemoveExpiredJobs() {
        Log.d(LOG_TAG, "Check and remove expired backend jobs");
        // The ConcurrentHashMap iterator allows iter.remove() and does not fail if the listener
        // adds jobs at the same time.
        Iterator<Map.Entry<String, JobObject>> iter = mJobObjectMap.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry<String, JobObject> entry = iter.next();
            Integer expiredTime = mJobExpiredTimeMap.get(entry.getKey());
            if(null != expiredTime) {
                int nowSeconds = ((int)(System.currentTimeMillis() / 1000));
                // Only positive expiry times count. A stored 0 or negative value never expires.
                // Example: expiry 1060 and now 1061 removes the job, and now 1060 keeps it.
                if (0 < expiredTime && expiredTime < nowSeconds) {
                    Log.d(LOG_TAG, "Time to live expiry: Job is removed with uuid = " + entry.getKey());
                    iter.remove();
                    // The EXPIRED result is published before the metadata is removed, because the
                    // metadata carries the wire message id and the topic needed for publishing.
                    // Swapping these lines would drop the result.
                    publishJobResult(entry.getKey(), mJobMetaDataMap.get(entry.getKey()), ResultV1M0B1.Result.ResultCode.EXPIRED);
                    mJobExpiredTimeMap.remove(entry.getKey());
                    mJobMetaDataMap.remove(entry.getKey());
                    setAndNotifyChanges(entry.getKey(), true, JOBS_URI);
                }
            } else {
                Log.w(LOG_TAG,  "No time to live for Job " + entry.getKey());
            }
        }
    }

    /**
     * Helper method for viwi service to remove all data of a job
     * @param uuid to remove all job data with the same uuid
     */
    public void removeJobAndSendOnChangeNotification(String uuid){
        if(null == uuid){
            Log.w(LOG_TAG, "removeJobAndData: No uuid");
            return;
        }
        Log.d(LOG_TAG, "removeJobAndData: Job " + uuid + " is removed");
        mJobObjectMap.remove(uuid);
        mJobExpiredTimeMap.remove(uuid);
        mJobMetaDataMap.remove(uuid);
        setAndNotifyChanges(uuid, true, JOBS_URI);
    }

    /**
     * Publish the ONLINE STATE or OFFLINE STATE of a da (diagnosis address)
     * This method checks the old online state and publishes only if the new state
     * differs from the old online state of the viwi service.
     * @param diagAddress received diagnosis address from the capabilities
     * @param newState to publish: ONLINE or OFFLINE
     * @return false if the diagnosis address is missing, otherwise true
     */
    private boolean publishOnlineVehicleState(String diagAddress, final PresenceV1TypesV1M0B0.OnlineState newState){
        // For the ATC backend the method returns true, so callers treat the skipped publish as
        // success.
        if (mBackendType == SystemConfigData.BackendType.ATC) {
            Log.d(LOG_TAG, "Publishing VehicleState is skipped: ATC Backend do not support vehicle state messages for DA " + diagAddress);
            return true;
        }

        if(null == diagAddress || diagAddress.isEmpty()) {
            Log.w(LOG_TAG, "Publishing VehicleState Fail: No diagnosisAddress");
            return false;
        }

        //check the old and new online state
        Object oldObj = mOnlineStateMap.get(diagAddress);

        // States are compared by protobuf number. Publishing stops when the last confirmed state
        // equals the new one.
        if(oldObj instanceof PresenceV1TypesV1M0B0.OnlineState &&
               ((PresenceV1TypesV1M0B0.OnlineState)oldObj).getNumber() == newState.getNumber()) {
            Log.d(LOG_TAG, "Publishing VehicleState: No change for " + diagAddress + " (" + newState.name() +  " is not published)");
            return true;
        }

        final String da = diagAddress;
        MessageObserver onlineStateResponseObserver = new MessageObserver() {

            @Override
            public void onSuccess(int id, PublicationReport report) {
                Log.d(LOG_TAG, "Publishing VehicleState Success: " + da + " is " + newState.name());
                // mOnlineStateMap records only states the broker confirmed as published.
                mOnlineStateMap.put(da, newState);
            }

            @Override
            public void onError(int id, PublicationReport error) {
                Log.e(LOG_TAG, "Publishing VehicleState Error: " + da +
                        " msg = " + error.getResponse() +
                        " code = " + error.getErrorCode());
                // Removing the entry on error lets the next call publish again instead of treating
                // it as unchanged.
                mOnlineStateMap.remove(da);
            }
        };

        String pubsubId = getConfigManager().getPubSubIdForOperationId(da, OnlineServiceId.PRESENCE.toString(), "vehicleState");
        // The shared builder is cleared so no field from an earlier message carries over.
        PresenceV1VehicleStateV1M0B0.VehicleState vehicleState = mVehicleStateBuilder.clear().setOnlineState(newState).build();

        Log.d(LOG_TAG, "Publishing VehicleState: " + diagAddress + " is " + newState.name());
        mMessageBroker.publish(SystemPubSubTopic.getPubSubTopicForString(pubsubId, PubSubChannel.CLOUD_MQTT), vehicleState, new MessageObservable(onlineStateResponseObserver));
        return true;
    }

    /**
     * Helper method to wrap the subscribe method of the MQTT broker.
     * The marker list contains already subscribed pubSubIds in CLOUD_MQTT.
     * @param pubSubId from the MQTT Message Broker
     * @param messageListener for the given pubSubId
     */
    private void subscribeMqttJob(String pubSubId, MessageListener messageListener) {
        if(null == pubSubId) {
            Log.w(LOG_TAG,"subscribeMqttJob: no pubSubId");
            return;
        }
        if(null == messageListener) {
            Log.w(LOG_TAG,"subscribeMqttJob: no listener");
            return;
        }
        // The marker list keeps one broker subscription per pubSubId, although several paths call
        // this method for the same id.
        if(!mSubscribtionMarkerList.contains(pubSubId)) {
            Log.d(LOG_TAG,"Subscribe for MQTT Job: " + pubSubId);
            mMessageBroker.subscribe(SystemPubSubTopic.getPubSubTopicForString(pubSubId, PubSubChannel.CLOUD_MQTT), messageListener);
            mSubscribtionMarkerList.add(pubSubId);
        }
        else
            Log.d(LOG_TAG,"Already subscribed for MQTT Job: " + pubSubId);
    }

    /**
     * Helper method to wrap the unsubscribe method of the MQTT broker.
     * The marker list contains already subscribed pubSubIds in CLOUD_MQTT.
     *
     * @param pubSubId from the MQTT Message Broker
     * @param messageListener for the given pubSubId
     */
    private void unsubscribeMqttJob(String pubSubId, MessageListener messageListener) {
        if(null == pubSubId) {
            Log.w(LOG_TAG,"unsubscribeMqttJob: no pubSubId");
            return;
        }
        if(null == messageListener) {
            Log.w(LOG_TAG,"unsubscribeMqttJob: no listener");
            return;
        }
        if(mSubscribtionMarkerList.contains(pubSubId)) {
            Log.d(LOG_TAG,"Unsubscribe for MQTT Job: " + pubSubId);
            mMessageBroker.unsubscribe(SystemPubSubTopic.getPubSubTopicForString(pubSubId, PubSubChannel.CLOUD_MQTT), messageListener);
            // The marker is dropped only after the broker unsubscribe, so a later subscribeMqttJob
            // subscribes again.
            mSubscribtionMarkerList.remove(pubSubId);
        }
        else
            Log.d(LOG_TAG,"Already unsubscribed for MQTT Job: " + pubSubId);
    }

    /**
     *
     * Publish the wire message id and a result code as payload.
     * The metadata object should contain at least the wireMsgId from the publisher and the
     * JobPubsubId which is the MQTT topic id.
     *
     * @param jobUuid internal uuid of the Viwi backend job
     * @param metadata containing the wire message id and the job PubSub ID
     * @param resultCode result code for the job attempt
     */
    private void publishJobResult(String jobUuid, Bundle metadata, ResultV1M0B1.Result.ResultCode resultCode) {
        // For the ATC backend no job result is published at all.
        if (mBackendType == SystemConfigData.BackendType.ATC) {
            Log.d(LOG_TAG, "publishJobResult is skipped: ATC Backend do not support job result messages(" + jobUuid + " - " + resultCode.name() + ")");
            return;
        }

        if (null == metadata) {
            Log.w(LOG_TAG, "publishJobResult fail: No metadata found for " + jobUuid);
            return;
        }

        //msgId needed for publishing
        String reqMsgId = metadata.getString("#Meta#WireMsgId");

        if (null == reqMsgId) {
            Log.w(LOG_TAG, "publishJobResult fail: No wireMsgId found for " + jobUuid);
            return;
        }

        //pubSubId needed for publishing
        String pubSubId = metadata.getString(JOB_PUBSUB_ID);

        if (null == pubSubId) {
            Log.w(LOG_TAG, "publishJobResult fail: No PubsubId found for " + jobUuid);
            return;
        }

        // The shared result builder is cleared before each result for the same reason.
        ResultV1M0B1.Result result = mResultBuilder.clear().setMessageId(reqMsgId).setResultCode(resultCode).build();

        Log.d(LOG_TAG, "publishJobResult for " + pubSubId + " ; resultCode = " + resultCode.name());
        // The request metadata is passed on with the result publish.
        mMessageBroker.publish(SystemPubSubTopic.getPubSubTopicForString(pubSubId, PubSubChannel.CLOUD_MQTT), result, metadata);
    }

    /**
     *
     * @return the ConfigurationManager object from the systemService
     */
    private IConfigurationManagerIntern getConfigManager() {
        if (mConfigManager == null) {
            // The configuration service is looked up on first use and cached once it is non-null.
            mConfigManager = (IConfigurationManagerIntern) ServiceManager
                    .getSystemServiceInterfaceEx("configurationService");
        }

        return mConfigManager;
    }


    /***
     * Stores JobObjects in preferences.
     *
     * @param editor preference editor
     * @param prefJobObjectMap JobObjectMap to save
     */
    private void savePreferencesJobObjectMap(SharedPreferences.Editor editor,
                                             Map<String, JobObject> prefJobObjectMap) {
        String prefKeyPrefix = PREFS_JOB_DATA_GROUP + PREFS_KEY_SEPARATOR;

        for (String mapKey : prefJobObjectMap.keySet()) {
            Object o = prefJobObjectMap.get(mapKey);
            if (o instanceof JobObject) {
                String value = mJobObjectJsonConverter.toJsonString(o);
                // The key has the form "ViwiJobs/<jobUuid>", and its value is the job as JSON.
                editor.putString(prefKeyPrefix + mapKey, value);
                Log.d(LOG_TAG, "PREF SAVE: " + prefKeyPrefix + mapKey + " " + value);
            } else {
                editor.remove(prefKeyPrefix + mapKey);
            }

        }
    }

    /**
     * Restore JobObjects from preferences.
     *
     * @param sharedPreferences preferences to read from
     */
    private Map<String, JobObject> loadPreferencesJobObjectMap(SharedPreferences sharedPreferences) {
        String prefKeyPrefix = PREFS_JOB_DATA_GROUP + PREFS_KEY_SEPARATOR;
        Map<String, JobObject> jobObjectMap = new HashMap<>();

        Map<String, ?> all = sharedPreferences.getAll();

        for (String prefKey: all.keySet()) {

            if (!prefKey.startsWith(prefKeyPrefix)) {
                continue;
            }

            // Removing the "ViwiJobs/" prefix gives back the job uuid used as the map key.
            String mapKey = prefKey.substring(prefKeyPrefix.length());
            Object o = all.get(prefKey);

            if (o != null && o instanceof String) {
                Object job = mJobObjectJsonConverter.fromJsonString((String)o);
                if(job instanceof JobObject) {
                    jobObjectMap.put(mapKey, (JobObject)job);
                    Log.d(LOG_TAG, "PREF LOAD: " + prefKey + " " + o);
                }
            }
        }
        return jobObjectMap;
    }

    /***
     * Stores JobExpiredTimes in preferences.
     *
     * @param editor preference editor
     * @param jobExpiredTimeMap JobExpiredTimeMap to save
     */
    private void savePreferencesJobExpiredTimeMap(SharedPreferences.Editor editor,
                                                  Map<String, Integer> jobExpiredTimeMap) {
        String prefKeyPrefix = PREFS_JOB_EXPIERED_GROUP + PREFS_KEY_SEPARATOR;

        for (String mapKey : jobExpiredTimeMap.keySet()) {
            Object ttlObj = jobExpiredTimeMap.get(mapKey);
            if (ttlObj == null) {
                editor.remove(prefKeyPrefix + mapKey);
            } else if (ttlObj instanceof Integer) {
                // The key has the form "ViwiJobExpieredTime/<jobUuid>", and its value is the
                // expiry time in seconds.
                editor.putInt(prefKeyPrefix + mapKey, (Integer) ttlObj);
                Log.d(LOG_TAG, "PREF SAVE: " + prefKeyPrefix + mapKey + " " + ttlObj);
            }
        }
    }

    /**
     * Restore JobExpiredTimes from preferences.
     *
     * @param sharedPreferences preferences to read from
     */
    private Map<String, Integer> loadPreferencesJobExpiredTimeMap(SharedPreferences sharedPreferences) {
        String prefKeyPrefix = PREFS_JOB_EXPIERED_GROUP + PREFS_KEY_SEPARATOR;
        Map<String, Integer> jobExpiredTimeMap = new HashMap<>();

        Map<String, ?> all = sharedPreferences.getAll();

        for (String prefKey: all.keySet()) {

            if (!prefKey.startsWith(prefKeyPrefix)) {
                continue;
            }

            String mapKey = prefKey.substring(prefKeyPrefix.length());
            Object o = all.get(prefKey);

            if (o != null && o instanceof Integer) {
                jobExpiredTimeMap.put(mapKey, (Integer) o);
                Log.d(LOG_TAG, "PREF LOAD: " + prefKey + " " + o);
            }
        }

        return jobExpiredTimeMap;
    }


    /***
     * Stores JobMetaData as bundle behind the current JobObject map in preferences.
     *
     * @param editor preference editor
     * @param jobMetaDataMap JobMetaDataMap to save
     */
    private void savePreferencesJobMetaDataMap(SharedPreferences.Editor editor,
                                               Map<String, Bundle> jobMetaDataMap) {
        String prefKeyPrefix = ViwiServiceBackendJobsData.PREFS_JOB_META_GROUP + ViwiServiceBackendJobsData.PREFS_KEY_SEPARATOR;

        for(String mapKey : jobMetaDataMap.keySet()) {
            Object bundle = jobMetaDataMap.get(mapKey);
            if(bundle == null) {
                editor.remove(prefKeyPrefix + mapKey);
            } else if(bundle instanceof Bundle) {
                Bundle prefBundle = (Bundle) bundle;
                // The key has the form "ViwiJobMetaData/<jobUuid>/<bundleKey>". Only Integer,
                // Long, Float, Boolean and String values are stored, and values of other types are
                // left out.
                String prefBundlePrefix = prefKeyPrefix + mapKey + PREFS_KEY_SEPARATOR;
                for(Iterator<String> bundleMapKeyIter = prefBundle.getKeyIterator(); bundleMapKeyIter.hasNext();) {

                    String bundleKey = bundleMapKeyIter.next();
                    Object o = prefBundle.get(bundleKey);
                    if (o == null) {
                        editor.remove(prefBundlePrefix + bundleKey);
                    } else if (o instanceof Integer) {
                        editor.putInt(prefBundlePrefix + bundleKey, (Integer) o);
                        Log.d(LOG_TAG, "PREF SAVE: " + prefBundlePrefix + bundleKey + " " + o);
                    } else if (o instanceof Long) {
                        editor.putLong(prefBundlePrefix + bundleKey, (Long) o);
                        Log.d(LOG_TAG, "PREF SAVE: " + prefBundlePrefix + bundleKey + " " + o);
                    } else if (o instanceof Float) {
                        editor.putFloat(prefBundlePrefix + bundleKey, (Float) o);
                        Log.d(LOG_TAG, "PREF SAVE: " + prefBundlePrefix + bundleKey + " " + o);
                    } else if (o instanceof Boolean) {
                        editor.putBoolean(prefBundlePrefix + bundleKey, (Boolean) o);
                        Log.d(LOG_TAG, "PREF SAVE: " + prefBundlePrefix + bundleKey + " " + o);
                    } else if (o instanceof String) {
                        editor.putString(prefBundlePrefix + bundleKey, (String) o);
                        Log.d(LOG_TAG, "PREF SAVE: " + prefBundlePrefix + bundleKey + " " + o);
                    }
                }
            }
        }
    }

    /**
     * Restore JobMetaData as bundle behind the current JobObject map from preferences.
     *
     * @param sharedPreferences preferences to read from
     */
    private Map<String, Bundle> loadPreferencesJobMetaDataMap(SharedPreferences sharedPreferences) {
        Map<String, Bundle> jobMetaDataMap = new HashMap<>();
        Map<String, ?> all = sharedPreferences.getAll();
        String prefKeyPrefix = ViwiServiceBackendJobsData.PREFS_JOB_META_GROUP + ViwiServiceBackendJobsData.PREFS_KEY_SEPARATOR;

        for (String prefKey : all.keySet()) {

            if (!prefKey.startsWith(prefKeyPrefix)) {
                continue;
            }

            String prefKeyOnlyIds = prefKey.substring(prefKeyPrefix.length());
            // The first separator after the prefix splits uuid from bundle key.
            // "ViwiJobMetaData/abc/#Meta#WireMsgId" gives map key "abc" and bundle key
            // "#Meta#WireMsgId".
            int pos = prefKeyOnlyIds.indexOf(ViwiServiceBackendJobsData.PREFS_KEY_SEPARATOR);

            // Keys without a bundle part are skipped.
            if (pos < 0) {
                continue;
            }

            String mapKey = prefKeyOnlyIds.substring(0, pos);
            // All keys of one job are collected into the same Bundle.
            Bundle bundle = jobMetaDataMap.get(mapKey);

            if (null == bundle) {
                bundle = new Bundle();
            }

            String bundleKey = prefKeyOnlyIds.substring(pos + ViwiServiceBackendJobsData.PREFS_KEY_SEPARATOR.length(), prefKeyOnlyIds.length());
            Object o = all.get(prefKey);

            if (o != null) {
                if (o instanceof Integer) {
                    bundle.putInt(bundleKey, (Integer) o);
                    Log.d(LOG_TAG, "PREF LOAD: " + prefKey + " " + o);
                } else if (o instanceof Long) {
                    bundle.putLong(bundleKey, (Long) o);
                    Log.d(LOG_TAG, "PREF LOAD: " + prefKey + " " + o);
                } else if (o instanceof Float) {
                    bundle.putFloat(bundleKey, (Float) o);
                    Log.d(LOG_TAG, "PREF LOAD: " + prefKey + " " + o);
                } else if (o instanceof Boolean) {
                    bundle.putBoolean(bundleKey, (Boolean) o);
                    Log.d(LOG_TAG, "PREF LOAD: " + prefKey + " " + o);
                } else if (o instanceof String) {
                    bundle.putString(bundleKey, (String) o);
                    Log.d(LOG_TAG, "PREF LOAD: " + prefKey + " " + o);
                }
            }

            jobMetaDataMap.put(mapKey, bundle);
        }
        return jobMetaDataMap;
    }
}
