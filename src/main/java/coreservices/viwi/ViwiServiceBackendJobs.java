/*
 * Serves the backend-jobs service over GET, POST, DELETE and subscriptions for three resources:
 * jobs, job entries and operation entries. All of their data lives in the
 * ViwiServiceBackendJobsData singleton, and job and operation entries are also written to or
 * removed from the installed base in ViwiServiceCapabilitiesManagementData before the local map
 * changes. A POST or DELETE that changes data calls setAndNotifyChanges with the uuid, a
 * map-changed flag and the request path. While subscribed, this instance is an observer of that
 * store, and update records the three values from a notification in atomics and starts the update
 * limit timer. sendOnDataChangeMessage then reads those atomics and the subscribed uuid from
 * doSubscribe to decide what to push. Acknowledging a job either deletes it at once on the ATC
 * backend or first publishes a result message over the cloud MQTT channel and deletes it only when
 * the publish succeeds.
 */
package coreservices.viwi;

import coreservices.configuration.IConfigurationManagerIntern;
import coreservices.configuration.SystemConfigData;

import domain.backend.mbb.v1.models.core.proto.ResultV1M0B1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import mitetec.os.Bundle;
import mitetec.os.ServiceManager;
import mitetec.util.Log;

import pubsub.MessageObservable;
import pubsub.MessageObserver;
import pubsub.PubSubChannel;
import pubsub.PublicationReport;
import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

import viwi.backendjobs.v1_0.BackendJobs;
import viwi.backendjobs.v1_0.jsonconverter.JobEntryObjectJsonConverter;
import viwi.backendjobs.v1_0.jsonconverter.JobObjectJsonConverter;
import viwi.backendjobs.v1_0.jsonconverter.OperationEntryObjectJsonConverter;
import viwi.backendjobs.v1_0.models.JobAcknowledgeState;
import viwi.backendjobs.v1_0.models.JobEntryObject;
import viwi.backendjobs.v1_0.models.JobObject;
import viwi.backendjobs.v1_0.models.OperationEntryObject;
import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.jsonconverter.ViwiObjectJsonConverter;
import viwi.common.v1_0.models.ResponseObject;
import viwi.common.v1_0.models.ServiceObject;
import viwi.common.v1_0.models.StatusState;
import viwi.common.v1_0.models.ViwiObject;

/**
 * Several handler methods and the change-notification path share the per-instance atomics below,
 * so update and sendOnDataChangeMessage can read and write them from separate calls. The instance
 * registers itself as an Observer in doSubscribe and removes itself in doUnsubscribe or when a
 * subscription fails.
 */
public class ViwiServiceBackendJobs extends ViwiUrlData implements Observer {
    private static final String LOG_TAG = ViwiServiceBackendJobs.class.getSimpleName();

    /**
     * These resource paths serve two purposes: they are the URIs listed at service level, and they
     * are the prefixes of element URIs. doPost appends the uuid to them with no separator added in
     * between.
     */
    private final static String JOB_ENTRIES_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_JOB_ENTRY);
    private final static String JOBS_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_JOB);
    private final static String OPERATION_ENTRIES_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_OPERATION_ENTRY);

    private final ViwiServiceUtil mViwiServiceUtil = new ViwiServiceUtil();
    private final JobObjectJsonConverter mJobObjectJsonConverter = new JobObjectJsonConverter();
    private final JobEntryObjectJsonConverter mJobEntryObjectJsonConverter = new JobEntryObjectJsonConverter();
    private final OperationEntryObjectJsonConverter mOperationEntryObjectJsonConverter = new OperationEntryObjectJsonConverter();
    private final ViwiObjectJsonConverter mViwiObjectJsonConverter = new ViwiObjectJsonConverter();
    /**
     * Uuid from the last valid change notification. In the non-periodic path it is compared with
     * mSubscriptionUuid, so element-level subscribers receive only changes to their own element.
     */
    private final AtomicReference<String> mChangedUuid = new AtomicReference<>();
    /**
     * The changedMap flag from the last notification. It is true when an entry was created or
     * deleted and false when an existing entry only changed content. Resource-level subscribers
     * get a full list only while it is true.
     */
    private final AtomicBoolean mResourceChanged = new AtomicBoolean(false);
    /**
     * Request path of the last change. Non-periodic messages are suppressed for event URLs that do
     * not contain it.
     */
    private final AtomicReference<String> mChangedUri = new AtomicReference<>();
    /**
     * Element uuid of the latest subscription, or an empty string for a resource-level one. It is
     * a single value for this instance, and doUnsubscribe resets it to empty.
     */
    private final AtomicReference<String> mSubscriptionUuid = new AtomicReference<>();
    /**
     * The broker and result builder are used only by publishJobResult. The builder is cleared
     * before each use, so no field carries over from an earlier result.
     */
    private final MessageBroker mMessageBroker = new MessageBroker();
    private final ResultV1M0B1.Result.Builder mResultBuilder = ResultV1M0B1.Result.newBuilder();
    /**
     * Filled lazily by getConfigManager on first use.
     */
    private IConfigurationManagerIntern mConfigManager = null;
    /**
     * Built once when the class is initialised, from the BackendJobs service id and version. Every
     * instance returns this same object from getServiceObject.
     */
    protected static ServiceObject sServiceObject = constructServiceObject();

    /**
     * Each construction first prunes expired jobs from the shared store, so a new instance never
     * starts with jobs that are already out of date.
     */
    public ViwiServiceBackendJobs() {
        ViwiServiceBackendJobsData.getInstance().checkAndRemoveExpiredJobs();
    }

    /**
     * Branches are tried in this order with substring checks: service level, job entries,
     * operation entries, then jobs. If one resource id were contained in another, the first
     * matching branch would win, so reordering them could change routing. An element selects a
     * single object and answers 404 if it is absent; no element lists every non-null value in the
     * store.
     */
    @Override
    protected void doGet(String pathInfo, String element, Map<String, String[]> parameterMap, ViwiRequestResultHandler requestResultHandler) {
        // Service-level request. Slashes are stripped before comparing, so a pathInfo of
        // "/<serviceId>/" becomes "<serviceId>" and matches exactly.
        if (pathInfo.replace("/", "").contentEquals(BackendJobs.getInstance().getServiceId())) {
            ResponseObject responseObject = new ResponseObject();
            List<HashMap<String, Object>> dataResponseJsonList = new ArrayList<>();
            // A HashMap has no defined order, so the three resource descriptors may appear in any
            // order in the response.
            Map<String, String> resourceMap = new HashMap<>();
            resourceMap.put(BackendJobs.Resources.RESOURCE_JOBS.getResourceId(), JOBS_URI);
            resourceMap.put(BackendJobs.Resources.RESOURCE_JOB_ENTRIES.getResourceId(), JOB_ENTRIES_URI);
            resourceMap.put(BackendJobs.Resources.RESOURCE_OPERATION_ENTRIES.getResourceId(), OPERATION_ENTRIES_URI);
            for (Map.Entry<String, String> entry : resourceMap.entrySet()) {
                ViwiObject viwiObject = new ViwiObject();
                // The id is generated from the resource URI with every slash removed plus the
                // resource name.
                viwiObject.setId(mViwiServiceUtil.generateUuid(entry.getValue().replaceAll("/", ""), entry.getKey()));
                viwiObject.setName(entry.getKey());
                viwiObject.setUri(entry.getValue());
                Map<String, Object> jasonMap = mViwiObjectJsonConverter.toJsonMap(viwiObject);
                // The cast requires toJsonMap to return a HashMap, because the response list is
                // typed with HashMap elements.
                dataResponseJsonList.add((HashMap<String, Object>) jasonMap);
            }
            responseObject.setData(dataResponseJsonList);
            responseObject.setStatus(StatusState.OK);
            requestResultHandler.set(responseObject);
        } else if (pathInfo.contains(BackendJobs.Resources.RESOURCE_JOB_ENTRIES.getResourceId())) {
            // A non-null, non-empty element means a single job entry is requested by uuid.
            if (null != element && !element.isEmpty()) {
                JobEntryObject jobEntryObject = ViwiServiceBackendJobsData.getInstance().getJobEntryObject(element);
                if (null != jobEntryObject) {
                    requestResultHandler.set(jobEntryObject);
                } else {
                    mViwiServiceUtil.setResponseErrorMessage(404, "Element (UUID) not found", requestResultHandler);
                }
            } else {
                List<JobEntryObject> jobEntryObjectList = new ArrayList<>();
                // Null values in the store are skipped, so the list holds only real entries and
                // may be empty.
                for (Map.Entry<String, JobEntryObject> entry : ViwiServiceBackendJobsData.getInstance().getJobEntryObjectMap().entrySet()) {
                    JobEntryObject jobEntryObject = entry.getValue();
                    if (null != jobEntryObject) {
                        jobEntryObjectList.add(jobEntryObject);
                    }
                }
                requestResultHandler.set(jobEntryObjectList);
            }
        } else if (pathInfo.contains(BackendJobs.Resources.RESOURCE_OPERATION_ENTRIES.getResourceId())) {
            if (null != element && !element.isEmpty()) {
                OperationEntryObject operationEntryObject = ViwiServiceBackendJobsData.getInstance().getOperationEntryObject(element);
                if (null != operationEntryObject) {
                    requestResultHandler.set(operationEntryObject);
                } else {
                    mViwiServiceUtil.setResponseErrorMessage(404, "Element (UUID) not found", requestResultHandler);
                }
            } else {
                List<OperationEntryObject> operationEntryObjectList = new ArrayList<>();
                for (Map.Entry<String, OperationEntryObject> entry : ViwiServiceBackendJobsData.getInstance().getOperationEntryObjectMap().entrySet()) {
                    OperationEntryObject operationEntryObject = entry.getValue();
                    if (null != operationEntryObject) {
                        operationEntryObjectList.add(operationEntryObject);
                    }
                }
                requestResultHandler.set(operationEntryObjectList);
            }
        } else if (pathInfo.contains(BackendJobs.Resources.RESOURCE_JOBS.getResourceId())) {
            if (null != element && !element.isEmpty()) {
                JobObject jobObject = ViwiServiceBackendJobsData.getInstance().getJobObject(element);
                if (null != jobObject) {
                    requestResultHandler.set(jobObject);
                } else {
                    mViwiServiceUtil.setResponseErrorMessage(404, "Element (UUID) not found", requestResultHandler);
                }
            } else {
                List<JobObject> jobObjectList = new ArrayList<>();
                for (Map.Entry<String, JobObject> entry : ViwiServiceBackendJobsData.getInstance().getJobObjectMap().entrySet()) {
                    JobObject jobObject = entry.getValue();
                    if (null != jobObject) {
                        jobObjectList.add(jobObject);
                    }
                }
                requestResultHandler.set(jobObjectList);
            }
        } else {
            // A path that matches neither the service nor any resource is answered with 400.
            mViwiServiceUtil.setResponseErrorMessage(400, "URL is wrong", requestResultHandler);
        }
    }

    /**
     * Three flags drive the outcome of a create or update. setOKwithHttp201 picks 201 instead of
     * the plain OK for a new entry. objectChanged decides whether subscribers are notified at all.
     * mapChanged tells them the set of entries changed and not only one entry's content.
     */
    @Override
    protected void doPost(String pathInfo, String element, Map<String, String[]> parameterMap, Object jsonPayload, ViwiRequestResultHandler requestResultHandler) {
        boolean setOKwithHttp201 = false;
        boolean objectChanged = false;
        boolean mapChanged = false;

        // Only a String payload is processed; any other payload type gets the 400 "No JSON
        // Payload" answer at the end.
        if (jsonPayload instanceof String) {
            String jsonPayloadString = (String) jsonPayload;

            if (pathInfo.contains(BackendJobs.Resources.RESOURCE_JOB_ENTRIES.getResourceId())) {
                // Entries are created or replaced only by a POST on the resource itself. The
                // server derives the element uuid, so a POST that names an element is refused.
                if (null != element && !element.isEmpty()) {
                    mViwiServiceUtil.setResponseErrorMessage(400, "Element found: Only POST on resource level is allowed", requestResultHandler);
                    return;
                }

                // The instanceof check treats both a null result and an object of the wrong type
                // as malformed JSON and answers 400.
                Object payloadObject = mJobEntryObjectJsonConverter.fromJsonString(jsonPayloadString);
                if (!(payloadObject instanceof JobEntryObject)) {
                    mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Error in JSON format", requestResultHandler);
                    return;
                }

                JobEntryObject jobEntryObjectfromPayload = (JobEntryObject) payloadObject;
                // Required fields are checked one at a time, and only the first missing one is
                // reported. String fields are rejected when null or empty, while payloadFormat and
                // protocol are rejected only when null.
                if (null == jobEntryObjectfromPayload.getName() || jobEntryObjectfromPayload.getName().isEmpty()) {
                    mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Missing name as required properties", requestResultHandler);
                    return;
                }
                if (null == jobEntryObjectfromPayload.getServiceId() || jobEntryObjectfromPayload.getServiceId().isEmpty()) {
                    mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Missing serviceId as required properties", requestResultHandler);
                    return;
                }
                if (null == jobEntryObjectfromPayload.getServiceHostSystem() || jobEntryObjectfromPayload.getServiceHostSystem().isEmpty()) {
                    mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Missing serviceHostSystem as required properties", requestResultHandler);
                    return;
                }
                if (null == jobEntryObjectfromPayload.getPayloadFormat()) {
                    mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Missing payloadFormat as required properties", requestResultHandler);
                    return;
                }
                if (null == jobEntryObjectfromPayload.getPayloadSchema() || jobEntryObjectfromPayload.getPayloadSchema().isEmpty()) {
                    mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Missing payloadSchema as required properties", requestResultHandler);
                    return;
                }
                if (null == jobEntryObjectfromPayload.getProtocol()) {
                    mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Missing protocol as required properties", requestResultHandler);
                    return;
                }

                // The installed base is updated before the local store. If it refuses the entry,
                // nothing is stored locally and no notification is sent.
                if (!ViwiServiceCapabilitiesManagementData.getInstance().setInstalledBasedJobEntry(jobEntryObjectfromPayload)) {
                    mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Properties cannot be set in the installed base", requestResultHandler);
                    return;
                }

                // The uuid comes from the entry's name, service host system and service id, and it
                // selects the stored entry that this POST creates or replaces.
                String changedUuid = ViwiServiceBackendJobsData.getInstance().getJobEntryUuid(jobEntryObjectfromPayload.getName(), jobEntryObjectfromPayload.getServiceHostSystem(), jobEntryObjectfromPayload.getServiceId());
                // Any id or uri sent by the client is overwritten before the comparison below.
                // Client-supplied values therefore never count as a change.
                jobEntryObjectfromPayload.setId(changedUuid);
                jobEntryObjectfromPayload.setUri(JOB_ENTRIES_URI + changedUuid);

                JobEntryObject storedJobEntryObject = ViwiServiceBackendJobsData.getInstance().getJobEntryObject(changedUuid);
                if (null != storedJobEntryObject) {
                    // Change detection compares toString output, so only differences that appear
                    // in toString mark the entry as changed.
                    if (!jobEntryObjectfromPayload.toString().contentEquals(storedJobEntryObject.toString())) {
                        objectChanged = true;
                    }
                } else {
                    // No entry found --> a new one must be added
                    objectChanged = true;
                    setOKwithHttp201 = true;
                    mapChanged = true;
                }

                // The payload object replaces the stored one even when nothing changed; only the
                // notification below depends on the comparison.
                ViwiServiceBackendJobsData.getInstance().getJobEntryObjectMap().put(changedUuid, jobEntryObjectfromPayload);

                // Subscribers are told only about new or changed entries. mapChanged is true only
                // when the entry was created.
                if (objectChanged) {
                    ViwiServiceCapabilitiesManagementData.getInstance().setInstalledBaseDataChanged(true);
                    ViwiServiceBackendJobsData.getInstance().setAndNotifyChanges(changedUuid, mapChanged, pathInfo);
                }

                // A new entry is answered with 201 and an update with the plain OK response.
                if (true == setOKwithHttp201) {
                    mViwiServiceUtil.setResponseOkWithCodeMessage(201, requestResultHandler);
                } else {
                    mViwiServiceUtil.setResponseOkMessage(requestResultHandler);
                }
            } else if (pathInfo.contains(BackendJobs.Resources.RESOURCE_OPERATION_ENTRIES.getResourceId())) {
                // Operation entries follow the same rules as job entries: they are posted only at
                // resource level, the same fields are required, and the same create-or-replace and
                // notification logic applies.
                if (null != element && !element.isEmpty()) {
                    mViwiServiceUtil.setResponseErrorMessage(400, "Element found: Only POST on resource level is allowed", requestResultHandler);
                    return;
                }

                Object payloadObject = mOperationEntryObjectJsonConverter.fromJsonString(jsonPayloadString);
                if (!(payloadObject instanceof OperationEntryObject)) {
                    mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Error in JSON format", requestResultHandler);
                    return;
                }

                OperationEntryObject operationEntryObjectfromPayload = (OperationEntryObject) payloadObject;
                if (null == operationEntryObjectfromPayload.getName() || operationEntryObjectfromPayload.getName().isEmpty()) {
                    mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Missing name as required properties", requestResultHandler);
                    return;
                }
                if (null == operationEntryObjectfromPayload.getServiceId() || operationEntryObjectfromPayload.getServiceId().isEmpty()) {
                    mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Missing serviceId as required properties", requestResultHandler);
                    return;
                }
                if (null == operationEntryObjectfromPayload.getServiceHostSystem() || operationEntryObjectfromPayload.getServiceHostSystem().isEmpty()) {
                    mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Missing serviceHostSystem as required properties", requestResultHandler);
                    return;
                }
                if (null == operationEntryObjectfromPayload.getPayloadFormat()) {
                    mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Missing payloadFormat as required properties", requestResultHandler);
                    return;
                }
                if (null == operationEntryObjectfromPayload.getPayloadSchema() || operationEntryObjectfromPayload.getPayloadSchema().isEmpty()) {
                    mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Missing payloadSchema as required properties", requestResultHandler);
                    return;
                }
                if (null == operationEntryObjectfromPayload.getProtocol()) {
                    mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Missing protocol as required properties", requestResultHandler);
                    return;
                }

                // As with job entries, a refusal from the installed base stops the request before
                // the local map is touched.
                if (!ViwiServiceCapabilitiesManagementData.getInstance().setInstalledBasedOperationEntry(operationEntryObjectfromPayload)) {
                    mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Properties cannot be set in the installed base", requestResultHandler);
                    return;
                }

                // The operation-entry uuid is derived from the same three fields as a job-entry
                // uuid, but through the store's operation-entry method.
                String changedUuid = ViwiServiceBackendJobsData.getInstance().getOperationEntryUuid(operationEntryObjectfromPayload.getName(), operationEntryObjectfromPayload.getServiceHostSystem(), operationEntryObjectfromPayload.getServiceId());
                operationEntryObjectfromPayload.setId(changedUuid);
                operationEntryObjectfromPayload.setUri(OPERATION_ENTRIES_URI + changedUuid);

                // A missing stored entry means this POST creates one. That leads to a 201 answer
                // and a notification with mapChanged set.
                OperationEntryObject storedOperationEntryObject = ViwiServiceBackendJobsData.getInstance().getOperationEntryObject(changedUuid);
                if (null != storedOperationEntryObject) {
                    if (!operationEntryObjectfromPayload.toString().contentEquals(storedOperationEntryObject.toString())) {
                        objectChanged = true;
                    }
                } else {
                    // No entry found --> a new one must be added
                    objectChanged = true;
                    setOKwithHttp201 = true;
                    mapChanged = true;
                }

                ViwiServiceBackendJobsData.getInstance().getOperationEntryObjectMap().put(changedUuid, operationEntryObjectfromPayload);

                if (objectChanged) {
                    ViwiServiceCapabilitiesManagementData.getInstance().setInstalledBaseDataChanged(true);
                    ViwiServiceBackendJobsData.getInstance().setAndNotifyChanges(changedUuid, mapChanged, pathInfo);
                }

                if (true == setOKwithHttp201) {
                    mViwiServiceUtil.setResponseOkWithCodeMessage(201, requestResultHandler);
                } else {
                    mViwiServiceUtil.setResponseOkMessage(requestResultHandler);
                }
            } else if (pathInfo.contains(BackendJobs.Resources.RESOURCE_JOBS.getResourceId())) {
                // The jobAcknowledgeState can only be posted on a single job, identified by its UUID
                if (null == element || element.isEmpty()) {
                    mViwiServiceUtil.setResponseErrorMessage(400, "POST is not allowed on resource level", requestResultHandler);
                    return;
                }

                // Only jobAcknowledgeState is read from the parsed job. Any other fields in the
                // payload are ignored.
                Object payloadObject = mJobObjectJsonConverter.fromJsonString(jsonPayloadString);
                if (!(payloadObject instanceof JobObject)) {
                    mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Error in JSON format", requestResultHandler);
                    return;
                }

                JobObject jobObjectfromPayload = (JobObject) payloadObject;
                if (null == jobObjectfromPayload.getJobAcknowledgeState()) {
                    mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Missing jobAcknowledgeState as required properties", requestResultHandler);
                    return;
                }

                // The URI for posting the jobAcknowledgeState already includes the UUID of the job
                JobObject storedJobObject = ViwiServiceBackendJobsData.getInstance().getJobObject(element);
                // Only a job already in the store can be acknowledged; otherwise the answer is
                // 404.
                if (null != storedJobObject) {
                    // On the ATC backend type the job is removed right away and no result message
                    // is published.
                    if (SystemConfigData.BackendType.ATC.equals(SystemConfigData.getInstance().getBackendType())) {
                        Log.d(LOG_TAG, "Remove Job " + element + " ; Received JobAcknowledgeState = " + jobObjectfromPayload.getJobAcknowledgeState());
                        deleteJobAndSetResponse(element, requestResultHandler);
                    } else {
                        // On other backends the HTTP response is deferred. It is set from inside
                        // this observer once the broker reports whether the result message was
                        // published.
                        MessageObserver mqttResponseObserver = new MessageObserver() {
                            @Override
                            public void onSuccess(int id, PublicationReport report) {
                                Log.d(LOG_TAG, "publishJobResult: Successful published job result for " + report.getResponse());

                                // Remove the job only after successful MQTT notification
                                deleteJobAndSetResponse(element, requestResultHandler);
                            }

                            @Override
                            public void onError(int id, PublicationReport error) {
                                Log.e(LOG_TAG, "publishJobResult: Received Error Code when published job result for " + error.getResponse() + " code = " + error.getErrorCode());
                                // Don't remove the job if the result was not successfully sent via MQTT
                                mViwiServiceUtil.setResponseErrorMessage(503, "Received error code " + error.getErrorCode() + " from MQTT broker when published job result", requestResultHandler);
                            }
                        };

                        // Observer id 1 is passed to MessageObservable together with the callback,
                        // and the acknowledge state is converted to a result code before
                        // publishing.
                        publishJobAcknowledgeState(element, jobObjectfromPayload.getJobAcknowledgeState(), 1, mqttResponseObserver);
                    }
                } else {
                    mViwiServiceUtil.setResponseErrorMessage(404, "Element (UUID) not found or wrong query-parameters inside URL", requestResultHandler);
                }
            } else {
                // A JSON POST to a path that matches none of the three resources gets 404.
                mViwiServiceUtil.setResponseErrorMessage(404, "POST for this URL is not supported", requestResultHandler);
            }
        } else {
            mViwiServiceUtil.setResponseErrorMessage(400, "No JSON Payload", requestResultHandler);
        }
    }

    /**
     * PUT is not offered for any resource; every call is answered with 404.
     */
    @Override
    protected void doPut(String pathInfo, String element, Map<String, String[]> parameterMap, Object jsonPayload, ViwiRequestResultHandler requestResultHandler) {
        mViwiServiceUtil.setResponseErrorMessage(404, "PUT is not implemented", requestResultHandler);
        Log.d(LOG_TAG, "doPut is not supported yet");
    }

    /**
     * Deleting always needs an element uuid. Entries are removed from the installed base first and
     * from the local map only if that succeeds, and then a notification with mapChanged true is
     * sent. Jobs are removed through the store's own notifying method, without touching the
     * installed base.
     */
    @Override
    protected void doDelete(String pathInfo, String element, Map<String, String[]> parameterMap, ViwiRequestResultHandler requestResultHandler) {
        if (null != element && !element.isEmpty()) {
            if (pathInfo.contains(BackendJobs.Resources.RESOURCE_JOB_ENTRIES.getResourceId())) {
                // The key is checked with containsKey first, so an unknown uuid answers 404 before
                // the installed base is consulted.
                if (ViwiServiceBackendJobsData.getInstance().getJobEntryObjectMap().containsKey(element)) {
                    JobEntryObject jobEntryObject = ViwiServiceBackendJobsData.getInstance().getJobEntryObject(element);

                    if (ViwiServiceCapabilitiesManagementData.getInstance().deleteInstalledBasedJobEntry(jobEntryObject)) {
                        ViwiServiceBackendJobsData.getInstance().getJobEntryObjectMap().remove(element);
                        ViwiServiceCapabilitiesManagementData.getInstance().setInstalledBaseDataChanged(true);
                        ViwiServiceBackendJobsData.getInstance().setAndNotifyChanges(element, true, pathInfo);
                    } else {
                        // If the installed base refuses, the local entry stays in place and the
                        // answer is 500.
                        mViwiServiceUtil.setResponseErrorMessage(500, "jobEntry cannot be deleted in InstalledBase", requestResultHandler);
                        return;
                    }
                } else {
                    mViwiServiceUtil.setResponseErrorMessage(404, element + " not found", requestResultHandler);
                    return;
                }
            } else if (pathInfo.contains(BackendJobs.Resources.RESOURCE_OPERATION_ENTRIES.getResourceId())) {
                if (ViwiServiceBackendJobsData.getInstance().getOperationEntryObjectMap().containsKey(element)) {
                    OperationEntryObject operationEntryObject = ViwiServiceBackendJobsData.getInstance().getOperationEntryObject(element);

                    if (ViwiServiceCapabilitiesManagementData.getInstance().deleteInstalledBasedOperationEntry(operationEntryObject)) {
                        ViwiServiceBackendJobsData.getInstance().getOperationEntryObjectMap().remove(element);
                        ViwiServiceCapabilitiesManagementData.getInstance().setInstalledBaseDataChanged(true);
                        ViwiServiceBackendJobsData.getInstance().setAndNotifyChanges(element, true, pathInfo);
                    } else {
                        mViwiServiceUtil.setResponseErrorMessage(500, "operationEntry cannot be deleted in InstalledBase", requestResultHandler);
                        return;
                    }
                } else {
                    mViwiServiceUtil.setResponseErrorMessage(404, element + " not found", requestResultHandler);
                    return;
                }
            } else if (pathInfo.contains(BackendJobs.Resources.RESOURCE_JOBS.getResourceId())) {
                if (ViwiServiceBackendJobsData.getInstance().getJobObjectMap().containsKey(element)) {
                    // For jobs, removal and the change notification are both handled by the data
                    // store.
                    ViwiServiceBackendJobsData.getInstance().removeJobAndSendOnChangeNotification(element);
                } else {
                    mViwiServiceUtil.setResponseErrorMessage(404, element + " not found", requestResultHandler);
                    return;
                }
            }

            // One shared OK response is sent after whichever branch removed its object.
            mViwiServiceUtil.setResponseOkMessage(requestResultHandler);
        } else {
            mViwiServiceUtil.setResponseErrorMessage(400, "No elemnt UUID found", requestResultHandler);
        }
    }

    /**
     * The element is stored as the subscription target, then the instance registers as an observer
     * before the path is checked. Each failing branch removes the observer again. A valid
     * subscription receives the current data at once: a list at resource level or the single
     * object at element level.
     */
    @Override
    protected void doSubscribe(String eventUrl, String element, Map<String, String[]> parameterMap, ViwiRequestResultHandler requestResultHandler) {
        // An empty subscription UUID marks a subscription on resource level
        mSubscriptionUuid.set(null != element ? element : "");

        // Registering before the lookup means a failed subscription must undo it, which is why
        // every error branch below calls deleteObserver.
        ViwiServiceBackendJobsData.getInstance().addObserver(this);
        // Entry resources are checked before the service-level test, and jobs are checked last
        // with a leading slash, unlike in doGet.
        if (eventUrl.contains(BackendJobs.Resources.RESOURCE_JOB_ENTRIES.getResourceId())) {
            if (null != element && !element.isEmpty()) {
                JobEntryObject jobEntryObject = ViwiServiceBackendJobsData.getInstance().getJobEntryObject(element);
                if (null != jobEntryObject) {
                    requestResultHandler.set(jobEntryObject);
                } else {
                    mViwiServiceUtil.setResponseEventErrorMessage(404, "Subscription uri invalid", requestResultHandler);
                    ViwiServiceBackendJobsData.getInstance().deleteObserver(this);
                }
            } else {
                List<JobEntryObject> jobEntryObjectList = new ArrayList<>();
                for (Map.Entry<String, JobEntryObject> entry : ViwiServiceBackendJobsData.getInstance().getJobEntryObjectMap().entrySet()) {
                    JobEntryObject jobEntryObject = entry.getValue();
                    if (null != jobEntryObject) {
                        jobEntryObjectList.add(jobEntryObject);
                    }
                }
                requestResultHandler.set(jobEntryObjectList);
            }
        } else if (eventUrl.contains(BackendJobs.Resources.RESOURCE_OPERATION_ENTRIES.getResourceId())) {
            if (null != element && !element.isEmpty()) {
                OperationEntryObject operationEntryObject = ViwiServiceBackendJobsData.getInstance().getOperationEntryObject(element);
                if (null != operationEntryObject) {
                    requestResultHandler.set(operationEntryObject);
                } else {
                    mViwiServiceUtil.setResponseEventErrorMessage(404, "Subscription uri invalid", requestResultHandler);
                    ViwiServiceBackendJobsData.getInstance().deleteObserver(this);
                }
            } else {
                List<OperationEntryObject> operationEntryObjectList = new ArrayList<>();
                for (Map.Entry<String, OperationEntryObject> entry : ViwiServiceBackendJobsData.getInstance().getOperationEntryObjectMap().entrySet()) {
                    OperationEntryObject operationEntryObject = entry.getValue();
                    if (null != operationEntryObject) {
                        operationEntryObjectList.add(operationEntryObject);
                    }
                }
                requestResultHandler.set(operationEntryObjectList);
            }
        } else if (eventUrl.replace("/", "").equals(BackendJobs.getInstance().getServiceId())) {
            mViwiServiceUtil.setResponseEventErrorMessage(404, "Wrong event url: " + eventUrl, requestResultHandler);
            ViwiServiceBackendJobsData.getInstance().deleteObserver(this);
        } else if (eventUrl.contains("/" + BackendJobs.Resources.RESOURCE_JOBS.getResourceId())) {
            if (null != element && !element.isEmpty()) {
                JobObject jobObject = ViwiServiceBackendJobsData.getInstance().getJobObject(element);
                if (null != jobObject) {
                    requestResultHandler.set(jobObject);
                } else {
                    mViwiServiceUtil.setResponseEventErrorMessage(404, "Subscription uri invalid", requestResultHandler);
                    ViwiServiceBackendJobsData.getInstance().deleteObserver(this);
                    // Only this branch returns early, so sendOnlineStatusAndSubscribe runs only
                    // for a jobs subscription that found its data.
                    return;
                }
            } else {
                List<JobObject> jobObjectList = new ArrayList<>();
                for (Map.Entry<String, JobObject> entry : ViwiServiceBackendJobsData.getInstance().getJobObjectMap().entrySet()) {
                    JobObject jobObject = entry.getValue();
                    if (null != jobObject) {
                        jobObjectList.add(jobObject);
                    }
                }
                requestResultHandler.set(jobObjectList);
            }
            // Both element-level and resource-level jobs subscriptions trigger this call once the
            // initial data has been set.
            ViwiServiceBackendJobsData.getInstance().sendOnlineStatusAndSubscribe();
        } else {
            mViwiServiceUtil.setResponseEventErrorMessage(404, "Wrong event url: " + eventUrl, requestResultHandler);
            ViwiServiceBackendJobsData.getInstance().deleteObserver(this);
        }
    }

    /**
     * Undoes doSubscribe: the target falls back to resource level and the observer is removed. A
     * jobs URL also triggers sendOfflineStatusForAllDa, which pairs with
     * sendOnlineStatusAndSubscribe in doSubscribe.
     */
    @Override
    protected void doUnsubscribe(String eventUrl, String element, Map<String, String[]> parameterMap) {
        Log.d(LOG_TAG, "doUnsubscribe " + eventUrl + " " + element);
        mSubscriptionUuid.set("");
        ViwiServiceBackendJobsData.getInstance().deleteObserver(this);
        if (eventUrl.contains("/" + BackendJobs.Resources.RESOURCE_JOBS.getResourceId())) {
            ViwiServiceBackendJobsData.getInstance().sendOfflineStatusForAllDa();
        }
    }

    /**
     * With periodicFlag set, the current state of the subscribed resource or element is pushed.
     * Without it, only the last recorded change is considered, and a message goes out only if it
     * concerns this subscriber. The method is synchronized on the instance, so two sends never
     * interleave their reads of the shared atomics.
     */
    @Override
    protected synchronized void sendOnDataChangeMessage(String eventUrl, Map<String, String[]> parameterMap, Boolean periodicFlag, ViwiDataListener dataListener) {
        if (dataListener == null) {
            Log.d(LOG_TAG, "SendOnDataChangeMessage (" + eventUrl + "): No dataListener");
            return;
        }

        // The fields filter taken from the event URL is only logged; the pushed objects are not
        // filtered by it.
        String fieldsFilterElements = mViwiServiceUtil.getFieldFromEventUrl(eventUrl);
        Log.d(LOG_TAG, "SendOnDataChangeMessage (" + eventUrl + ") fields elemnts: " + fieldsFilterElements);

        // Periodic mode: a resource-level subscription gets every non-null entry. An element-level
        // one gets its object, or 410 Gone once that element has left the store.
        if (periodicFlag) {
            if (eventUrl.contains(BackendJobs.Resources.RESOURCE_JOB_ENTRIES.getResourceId())) {
                if (mSubscriptionUuid.get().isEmpty()) {
                    List<JobEntryObject> jobEntryObjectList = new ArrayList<>();
                    for (Map.Entry<String, JobEntryObject> entry : ViwiServiceBackendJobsData.getInstance().getJobEntryObjectMap().entrySet()) {
                        JobEntryObject jobEntryObject = entry.getValue();
                        if (null != jobEntryObject) {
                            jobEntryObjectList.add(jobEntryObject);
                        }
                    }
                    dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, jobEntryObjectList);
                } else {
                    JobEntryObject jobEntryObject = ViwiServiceBackendJobsData.getInstance().getJobEntryObject(mSubscriptionUuid.get());
                    if (null != jobEntryObject) {
                        dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, jobEntryObject);
                    } else {
                        mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
                    }
                }
            } else if (eventUrl.contains(BackendJobs.Resources.RESOURCE_OPERATION_ENTRIES.getResourceId())) {
                if (mSubscriptionUuid.get().isEmpty()) {
                    List<OperationEntryObject> operationEntryObjectList = new ArrayList<>();
                    for (Map.Entry<String, OperationEntryObject> entry : ViwiServiceBackendJobsData.getInstance().getOperationEntryObjectMap().entrySet()) {
                        OperationEntryObject operationEntryObject = entry.getValue();
                        if (null != operationEntryObject) {
                            operationEntryObjectList.add(operationEntryObject);
                        }
                    }
                    dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, operationEntryObjectList);
                } else {
                    OperationEntryObject operationEntryObject = ViwiServiceBackendJobsData.getInstance().getOperationEntryObject(mSubscriptionUuid.get());
                    if (null != operationEntryObject) {
                        dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, operationEntryObject);
                    } else {
                        mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
                    }
                }
            } else if (eventUrl.contains(BackendJobs.Resources.RESOURCE_JOBS.getResourceId())) {
                if (mSubscriptionUuid.get().isEmpty()) {
                    List<JobObject> jobObjectList = new ArrayList<>();
                    for (Map.Entry<String, JobObject> entry : ViwiServiceBackendJobsData.getInstance().getJobObjectMap().entrySet()) {
                        JobObject jobObject = entry.getValue();
                        if (null != jobObject) {
                            jobObjectList.add(jobObject);
                        }
                    }
                    dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, jobObjectList);
                } else {
                    JobObject jobObject = ViwiServiceBackendJobsData.getInstance().getJobObject(mSubscriptionUuid.get());
                    if (null != jobObject) {
                        dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, jobObject);
                    } else {
                        mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
                    }
                }
            }
        } else {
            // The event URL must contain the path of the last change. For example, a change
            // recorded with the job-entries path never reaches a subscriber whose event URL holds
            // only the jobs path.
            if (!eventUrl.contains(mChangedUri.get())) {
                Log.d(LOG_TAG, "SendOnDataChangeMessage: No message due to URL missmatch");
                return;
            }

            if (eventUrl.contains(BackendJobs.Resources.RESOURCE_JOB_ENTRIES.getResourceId())) {
                // A resource-level subscriber gets a full list only when the set of entries
                // changed. For a pure content change, e.g. subscription "" with mChangedUuid "u1"
                // and mResourceChanged false, control falls to the else branch, where "" does not
                // match "u1", so nothing is sent.
                if (mSubscriptionUuid.get().isEmpty() && mResourceChanged.get()) {
                    List<JobEntryObject> jobEntryObjectList = new ArrayList<>();
                    for (Map.Entry<String, JobEntryObject> entry : ViwiServiceBackendJobsData.getInstance().getJobEntryObjectMap().entrySet()) {
                        JobEntryObject jobEntryObject = entry.getValue();
                        if (null != jobEntryObject) {
                            jobEntryObjectList.add(jobEntryObject);
                        }
                    }
                    dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, jobEntryObjectList);
                } else {
                    // An element-level subscriber is notified only for its own uuid. If that
                    // element was deleted, the lookup returns null and 410 Gone is pushed instead.
                    if (mSubscriptionUuid.get().contentEquals(mChangedUuid.get())) {
                        JobEntryObject jobEntryObject = ViwiServiceBackendJobsData.getInstance().getJobEntryObject(mChangedUuid.get());
                        if (null != jobEntryObject) {
                            dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, jobEntryObject);
                        } else {
                            mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
                        }
                    }
                }
            } else if (eventUrl.contains(BackendJobs.Resources.RESOURCE_OPERATION_ENTRIES.getResourceId())) {
                // Same rule as for job entries: the full operation-entry list is sent only for a
                // resource-level subscription after an entry was added or removed.
                if (mSubscriptionUuid.get().isEmpty() && mResourceChanged.get()) {
                    List<OperationEntryObject> operationEntryObjectList = new ArrayList<>();
                    for (Map.Entry<String, OperationEntryObject> entry : ViwiServiceBackendJobsData.getInstance().getOperationEntryObjectMap().entrySet()) {
                        OperationEntryObject operationEntryObject = entry.getValue();
                        if (null != operationEntryObject) {
                            operationEntryObjectList.add(operationEntryObject);
                        }
                    }
                    dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, operationEntryObjectList);
                } else {
                    if (mSubscriptionUuid.get().contentEquals(mChangedUuid.get())) {
                        OperationEntryObject operationEntryObject = ViwiServiceBackendJobsData.getInstance().getOperationEntryObject(mChangedUuid.get());
                        if (null != operationEntryObject) {
                            dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, operationEntryObject);
                        } else {
                            mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
                        }
                    }
                }
            } else if (eventUrl.contains(BackendJobs.Resources.RESOURCE_JOBS.getResourceId())) {
                // Same rule for jobs, using the jobs map and job lookups.
                if (mSubscriptionUuid.get().isEmpty() && mResourceChanged.get()) {
                    List<JobObject> jobObjectList = new ArrayList<>();
                    for (Map.Entry<String, JobObject> entry : ViwiServiceBackendJobsData.getInstance().getJobObjectMap().entrySet()) {
                        JobObject jobObject = entry.getValue();
                        if (null != jobObject) {
                            jobObjectList.add(jobObject);
                        }
                    }
                    dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, jobObjectList);
                } else {
                    if (mSubscriptionUuid.get().contentEquals(mChangedUuid.get())) {
                        JobObject jobObject = ViwiServiceBackendJobsData.getInstance().getJobObject(mChangedUuid.get());
                        if (null != jobObject) {
                            dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, jobObject);
                        } else {
                            mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
                        }
                    }
                }
            }
        }
    }

    /**
     * Expects messageObject to be a Map holding "uuid" as a String, "changedMap" as a Boolean and
     * "uri" as a String; a non-Map object would fail at the cast. Each valid value is stored as it
     * is read, so a bad later key still leaves the earlier atomics updated. For example, {uuid
     * "u1", changedMap true, uri missing} sets the uuid and the flag but starts no timer.
     */
    @Override
    public void update(Observable o, Object messageObject) {
        if (null != messageObject) {
            boolean onChangeUpdate = true;
            Map<String, Object> messageMap = (Map<String, Object>) messageObject;
            Object uuidObject = messageMap.get("uuid");
            if (uuidObject instanceof String) {
                mChangedUuid.set((String) uuidObject);
            } else {
                onChangeUpdate = false;
            }

            Object mapChangedObject = messageMap.get("changedMap");
            if (mapChangedObject instanceof Boolean) {
                mResourceChanged.set((Boolean) mapChangedObject);
            } else {
                onChangeUpdate = false;
            }

            Object uriObject = messageMap.get("uri");
            if (uriObject instanceof String) {
                mChangedUri.set((String) uriObject);
            } else {
                onChangeUpdate = false;
            }

            // The timer starts only when all three values were valid in this message.
            if (onChangeUpdate) {
                Log.d(LOG_TAG, "Updated Object in BackendJobs: uuid: " + mChangedUuid.get() + " Resource Changed: " + mResourceChanged.get() + " URI: " + mChangedUri.get());
                startUpdateLimitTimer();
            }
        }
    }

    /**
     * Maps each named acknowledge state to the result code of the same name; any other state
     * becomes UNRECOGNIZED. The state must not be null, since equals is called on it; doPost
     * rejects a null state before this point.
     */
    private void publishJobAcknowledgeState(String uuid, JobAcknowledgeState jobAcknowledgeState, int observerId, MessageObserver mqttResponseObserver) {
        if (null == uuid) {
            Log.w(LOG_TAG, "publishJobAcknowledgeState: No uuid");
            return;
        }

        ResultV1M0B1.Result.ResultCode resultCode;
        if (jobAcknowledgeState.equals(JobAcknowledgeState.SUCCESS)) {
            resultCode = ResultV1M0B1.Result.ResultCode.SUCCESS;
        } else if (jobAcknowledgeState.equals(JobAcknowledgeState.UNKNOWN_ERROR)) {
            resultCode = ResultV1M0B1.Result.ResultCode.UNKNOWN_ERROR;
        } else if (jobAcknowledgeState.equals(JobAcknowledgeState.UNSUPPORTED)) {
            resultCode = ResultV1M0B1.Result.ResultCode.UNSUPPORTED;
        } else if (jobAcknowledgeState.equals(JobAcknowledgeState.DEACTIVATED)) {
            resultCode = ResultV1M0B1.Result.ResultCode.DEACTIVATED;
        } else if (jobAcknowledgeState.equals(JobAcknowledgeState.INVALID_PAYLOAD)) {
            resultCode = ResultV1M0B1.Result.ResultCode.INVALID_PAYLOAD;
        } else if (jobAcknowledgeState.equals(JobAcknowledgeState.OVERFLOW)) {
            resultCode = ResultV1M0B1.Result.ResultCode.OVERFLOW;
        } else if (jobAcknowledgeState.equals(JobAcknowledgeState.EXPIRED)) {
            resultCode = ResultV1M0B1.Result.ResultCode.EXPIRED;
        } else {
            resultCode = ResultV1M0B1.Result.ResultCode.UNRECOGNIZED;
        }

        publishJobResult(uuid, resultCode, observerId, mqttResponseObserver);
    }

    /**
     * Publishes only when the uuid, the stored job, its metadata bundle and both metadata ids are
     * all present. At the first missing one it logs a warning and returns without publishing, so
     * neither callback of the observer runs.
     */
    private void publishJobResult(String uuid, ResultV1M0B1.Result.ResultCode resultCode, int observerId, MessageObserver mqttResponseObserver) {
        if (null == uuid) {
            Log.w(LOG_TAG, "publishJobResult fail: No uuid");
            return;
        }

        JobObject job = ViwiServiceBackendJobsData.getInstance().getJobObject(uuid);
        if (null == job) {
            Log.w(LOG_TAG, "publishJobResult fail: No job found for uuid = " + uuid);
            return;
        }

        Bundle metadata = ViwiServiceBackendJobsData.getInstance().getJobMetaData(uuid);
        if (null == metadata) {
            Log.w(LOG_TAG, "publishJobResult fail: No metadata found for " + job.getName() + " ; uuid = " + uuid);
            return;
        }

        // The wire message id from the job's metadata becomes the result's message id, and the
        // pubsub id selects the topic on the cloud MQTT channel.
        String wireMsgId = metadata.getString("#Meta#WireMsgId");
        if (null == wireMsgId) {
            Log.w(LOG_TAG, "publishJobResult fail: No wireMsgId found for " + job.getName() + " ; uuid = " + uuid);
            return;
        }

        String pubSubId = metadata.getString("#Meta#JobPubsubId");
        if (null == pubSubId) {
            Log.w(LOG_TAG, "publishJobResult fail: No PubsubId found for " + job.getName() + " ; uuid = " + uuid);
            return;
        }

        // The shared builder is cleared first so that no message id or code left from an earlier
        // publish leaks into this result.
        ResultV1M0B1.Result result = mResultBuilder.clear()
                .setMessageId(wireMsgId)
                .setResultCode(resultCode)
                .build();

        Log.d(LOG_TAG, "publishJobResult for " + job.getName() + " ; uuid = " + uuid + " ; resultCode = " + resultCode.name());

        // The job's metadata bundle is passed along with the result. The MessageObservable carries
        // the observer through which doPost learns whether to delete the job or answer 503.
        mMessageBroker.publish(SystemPubSubTopic.getPubSubTopicForString(pubSubId, PubSubChannel.CLOUD_MQTT), result, metadata, new MessageObservable(observerId, mqttResponseObserver));
    }

    /**
     * Looked up once and cached. If the service manager returns null, the lookup is repeated on
     * the next call.
     */
    private IConfigurationManagerIntern getConfigManager() {
        if (mConfigManager == null) {
            mConfigManager = (IConfigurationManagerIntern) ServiceManager.getSystemServiceInterface("configurationService");
        }
        return mConfigManager;
    }

    /**
     * Returns the static service object shared by all instances.
     */
    @Override
    public ServiceObject getServiceObject() {
        return sServiceObject;
    }

    /**
     * A fresh list is built on each call, always in the order jobs, job entries, operation
     * entries, using an anonymous ArrayList subclass with an instance initialiser.
     */
    @Override
    public List<String> getResourceList() {

        return new ArrayList<String>() {
            {
                add(BackendJobs.Resources.RESOURCE_JOBS.getResourceId());
                add(BackendJobs.Resources.RESOURCE_JOB_ENTRIES.getResourceId());
                add(BackendJobs.Resources.RESOURCE_OPERATION_ENTRIES.getResourceId());
            }
        };
    }

    /**
     * Runs during class initialisation through the static field, so BackendJobs.getInstance must
     * already be usable when this class is first loaded.
     */
    private static ServiceObject constructServiceObject() {
        ServiceObject serviceObject = constructCommonServiceObject(BackendJobs.getInstance().getServiceId());
        serviceObject.setVersions(new String[]{BackendJobs.getInstance().getServiceVersion()});
        return serviceObject;
    }

    /**
     * The job is removed and the store sends its change notification before the OK response is
     * set. Both the ATC path and the MQTT success callback use this.
     */
    private void deleteJobAndSetResponse(String uuid, ViwiRequestResultHandler requestResultHandler) {
        ViwiServiceBackendJobsData.getInstance().removeJobAndSendOnChangeNotification(uuid);
        mViwiServiceUtil.setResponseOkMessage(requestResultHandler);
    }
}
