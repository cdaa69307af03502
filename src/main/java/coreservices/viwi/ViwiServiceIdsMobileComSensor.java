/*
 * Serves one ViWi service as a read-only set of nine report resources whose objects live in
 * per-resource maps on the ViwiServiceIdsMobileComSensorData singleton. GET on the service root
 * lists the resources, GET on a resource returns all or one of its objects, and POST, PUT and
 * DELETE are answered with 403. A subscription stores the requested element as a filter, registers
 * this instance as an Observer of the data singleton and raises a class-wide subscriber count,
 * whose moves between zero and one publish a SubscriberState on the message broker. Observer
 * notifications are unpacked in update(), which stores the change and calls startUpdateLimitTimer;
 * sendOnDataChangeMessage then picks the matching resource map and pushes a full list or a single
 * object to the listener.
 */
package coreservices.viwi;

import coreservices.models.SubscriberState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import mitetec.util.Log;

import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.jsonconverter.ViwiObjectJsonConverter;
import viwi.common.v1_0.models.ResponseObject;
import viwi.common.v1_0.models.ServiceObject;
import viwi.common.v1_0.models.StatusState;
import viwi.common.v1_0.models.ViwiObject;
import viwi.idsmobilecomsensor.v0_2_0.IDSMobileComSensor;

/**
 * Each instance keeps its own subscription filter and last-change state, while the subscriber
 * count, broker and service object are static and shared by every instance.
 */
public class ViwiServiceIdsMobileComSensor extends ViwiUrlData implements Observer {

    private static final String LOG_TAG = ViwiServiceIdsMobileComSensor.class.getSimpleName();

    /**
     * Resource paths for the nine report types; besides routing, doGet uses them as the uri of
     * each listed resource and, with slashes removed, as input to its generated id.
     */
    private static final String RESOURCE_APN_CONFIGURATION_CHANGE_REPORTS_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_APN_CONFIGURATION_CHANGE_REPORT);
    private static final String RESOURCE_FIREWALL_FILTER_REPORTS_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_FIREWALL_FILTER_REPORT);
    private static final String RESOURCE_NAT_UPDATE_REPORTS_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_NAT_UPDATE_REPORT);
    private static final String RESOURCE_OS_LOG_REPORTS_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_OS_LOG_REPORT);
    private static final String RESOURCE_SMACK_AUDIT_REPORTS_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_SMACK_AUDIT_REPORT);
    private static final String RESOURCE_SMS_LOG_REPORTS_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_SMS_LOG_REPORT);
    private static final String RESOURCE_VM_PROCESS_PERFORMANCE_REPORTS_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_VM_PROCESS_PERFORMANCE_REPORT);
    private static final String RESOURCE_VM_PROCESS_REPORTS_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_VM_PROCESS_REPORT);
    private static final String RESOURCE_VTTL_REPORTS_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_VTTL_REPORT);

    /**
     * Bodies of the 403 answers sent for the write methods this service rejects.
     */
    private static final String POST_NOT_ALLOWED = "POST is not allowed for this service";
    private static final String PUT_NOT_ALLOWED = "PUT is not allowed for this service";
    private static final String DELETE_NOT_ALLOWED = "DELETE is not allowed for this service";

    private final ViwiServiceUtil mViwiServiceUtil = new ViwiServiceUtil();
    private final ViwiObjectJsonConverter mViwiObjectJsonConverter = new ViwiObjectJsonConverter();
    /**
     * UUID of the last changed object, written only by update() and compared with the subscription
     * filter in the non-periodic push.
     */
    private final AtomicReference<String> mChangedUuid = new AtomicReference<>();
    /**
     * Value of the "changedMap" flag from the last notification; together with an empty filter it
     * allows the whole list to be pushed.
     */
    private final AtomicBoolean mResourceChanged = new AtomicBoolean(false);
    /**
     * URI from the last notification; a non-periodic push only goes out when the event URL
     * contains it.
     */
    private final AtomicReference<String> mChangedUri = new AtomicReference<>();
    /**
     * Element of the last doSubscribe on this instance, reset to "" by doUnsubscribe; an empty
     * value means the whole collection is sent, any other value selects one object by key.
     */
    private final AtomicReference<String> mSubscriptionUuid = new AtomicReference<>();

    /**
     * Built once at class initialisation, so IDSMobileComSensor.getInstance() must already be
     * usable when this class loads.
     */
    private static ServiceObject sServiceObject = constructServiceObject();

    // Message broker used to publish the subscriber status of this service.
    private static MessageBroker mMessenger;

    // Count the subscribers for this service.
    private static int subscriberCount = 0;

    /**
     * The broker is static, so only the first instance created finds it null and creates it; later
     * instances reuse it.
     */
    public ViwiServiceIdsMobileComSensor() {
        if (mMessenger == null) {
            mMessenger = new MessageBroker();
        }
    }

    @Override
    protected void doGet(final String pathInfo, final String element, final Map<String, String[]> parameterMap, final ViwiRequestResultHandler requestResultHandler) {
        // All slashes are stripped before comparing, so "/svc", "svc/" and "/svc/" all count as
        // the service root when the service id is "svc".
        if (pathInfo.replace("/", "").equals(IDSMobileComSensor.getInstance().getServiceId())) {
            final ResponseObject responseObject = new ResponseObject();
            final List<HashMap<String, Object>> dataResponseJsonList = new ArrayList<>();
            // Maps each resource id to its path; as a HashMap it sets no order for the listed
            // entries.
            final Map<String, String> resourceMap = new HashMap<>();
            resourceMap.put(IDSMobileComSensor.Resources.RESOURCE_APN_CONFIGURATION_CHANGE_REPORTS.getResourceId(), RESOURCE_APN_CONFIGURATION_CHANGE_REPORTS_URI);
            resourceMap.put(IDSMobileComSensor.Resources.RESOURCE_FIREWALL_FILTER_REPORTS.getResourceId(), RESOURCE_FIREWALL_FILTER_REPORTS_URI);
            resourceMap.put(IDSMobileComSensor.Resources.RESOURCE_NAT_UPDATE_REPORTS.getResourceId(), RESOURCE_NAT_UPDATE_REPORTS_URI);
            resourceMap.put(IDSMobileComSensor.Resources.RESOURCE_OS_LOG_REPORTS.getResourceId(), RESOURCE_OS_LOG_REPORTS_URI);
            resourceMap.put(IDSMobileComSensor.Resources.RESOURCE_SMACK_AUDIT_REPORTS.getResourceId(), RESOURCE_SMACK_AUDIT_REPORTS_URI);
            resourceMap.put(IDSMobileComSensor.Resources.RESOURCE_SMS_LOG_REPORTS.getResourceId(), RESOURCE_SMS_LOG_REPORTS_URI);
            resourceMap.put(IDSMobileComSensor.Resources.RESOURCE_VM_PROCESS_PERFORMANCE_REPORTS.getResourceId(), RESOURCE_VM_PROCESS_PERFORMANCE_REPORTS_URI);
            resourceMap.put(IDSMobileComSensor.Resources.RESOURCE_VM_PROCESS_REPORTS.getResourceId(), RESOURCE_VM_PROCESS_REPORTS_URI);
            resourceMap.put(IDSMobileComSensor.Resources.RESOURCE_VTTL_REPORTS.getResourceId(), RESOURCE_VTTL_REPORTS_URI);

            for (final Map.Entry<String, String> entry : resourceMap.entrySet()) {
                final ViwiObject viwiObject = new ViwiObject();
                // The id is derived from the path without slashes plus the resource id, so each
                // resource gets the same inputs on every call.
                viwiObject.setId(mViwiServiceUtil.generateUuid(entry.getValue().replaceAll("/", ""), entry.getKey()));
                viwiObject.setName(entry.getKey());
                viwiObject.setUri(entry.getValue());
                final Map<String, Object> jasonMap = mViwiObjectJsonConverter.toJsonMap(viwiObject);
                // The cast requires toJsonMap to return a HashMap instance; any other Map type
                // would throw ClassCastException here.
                dataResponseJsonList.add((HashMap<String, Object>) jasonMap);
            }
            responseObject.setData(dataResponseJsonList);
            responseObject.setStatus(StatusState.OK);

            // The service description is added only for the exact form "/" + id; with id "svc",
            // "/svc" gets it while "/svc/" gets only the resource list.
            if (pathInfo.contentEquals("/" + IDSMobileComSensor.getInstance().getServiceId())) {
                responseObject.setService(sServiceObject);
            }

            requestResultHandler.set(responseObject);
        } else if (pathInfo.contains(IDSMobileComSensor.Resources.RESOURCE_APN_CONFIGURATION_CHANGE_REPORTS.getResourceId())) {
            handleDoGet(element, ViwiServiceIdsMobileComSensorData.getInstance().getApnConfigurationChangeReportObjectMap(), requestResultHandler);
        } else if (pathInfo.contains(IDSMobileComSensor.Resources.RESOURCE_FIREWALL_FILTER_REPORTS.getResourceId())) {
            handleDoGet(element, ViwiServiceIdsMobileComSensorData.getInstance().getFirewallFilterReportObjectMap(), requestResultHandler);
        } else if (pathInfo.contains(IDSMobileComSensor.Resources.RESOURCE_NAT_UPDATE_REPORTS.getResourceId())) {
            handleDoGet(element, ViwiServiceIdsMobileComSensorData.getInstance().getNatUpdateReportObjectMap(), requestResultHandler);
        } else if (pathInfo.contains(IDSMobileComSensor.Resources.RESOURCE_OS_LOG_REPORTS.getResourceId())) {
            handleDoGet(element, ViwiServiceIdsMobileComSensorData.getInstance().getOsLogReportObjectMap(), requestResultHandler);
        } else if (pathInfo.contains(IDSMobileComSensor.Resources.RESOURCE_SMACK_AUDIT_REPORTS.getResourceId())) {
            handleDoGet(element, ViwiServiceIdsMobileComSensorData.getInstance().getSmackAuditReportObjectMap(), requestResultHandler);
        } else if (pathInfo.contains(IDSMobileComSensor.Resources.RESOURCE_SMS_LOG_REPORTS.getResourceId())) {
            handleDoGet(element, ViwiServiceIdsMobileComSensorData.getInstance().getSmsLogReportObjectMap(), requestResultHandler);
        } else if (pathInfo.contains(IDSMobileComSensor.Resources.RESOURCE_VM_PROCESS_PERFORMANCE_REPORTS.getResourceId())) {
            handleDoGet(element, ViwiServiceIdsMobileComSensorData.getInstance().getVmProcessPerformanceReportObjectMap(), requestResultHandler);
        } else if (pathInfo.contains(IDSMobileComSensor.Resources.RESOURCE_VM_PROCESS_REPORTS.getResourceId())) {
            handleDoGet(element, ViwiServiceIdsMobileComSensorData.getInstance().getVmProcessReportObjectMap(), requestResultHandler);
        } else if (pathInfo.contains(IDSMobileComSensor.Resources.RESOURCE_VTTL_REPORTS.getResourceId())) {
            handleDoGet(element, ViwiServiceIdsMobileComSensorData.getInstance().getVttlReportObjectMap(), requestResultHandler);
        } else {
            // A path that is neither the root nor contains any known resource id gets 400.
            mViwiServiceUtil.setResponseErrorMessage(400, "URL is wrong", requestResultHandler);
        }
    }

    /**
     * The service is read-only for clients; every write method answers 403 whatever the path or
     * payload.
     */
    @Override
    protected void doPost(final String pathInfo, final String element, final Map<String, String[]> parameterMap, final Object jsonPayload, final ViwiRequestResultHandler requestResultHandler) {
        mViwiServiceUtil.setResponseErrorMessage(403, POST_NOT_ALLOWED, requestResultHandler);
    }

    @Override
    protected void doPut(final String pathInfo, final String element, final Map<String, String[]> parameterMap, final Object jsonPayload, final ViwiRequestResultHandler requestResultHandler) {
        mViwiServiceUtil.setResponseErrorMessage(403, PUT_NOT_ALLOWED, requestResultHandler);
    }

    @Override
    protected void doDelete(final String pathInfo, final String element, final Map<String, String[]> parameterMap, final ViwiRequestResultHandler requestResultHandler) {
        mViwiServiceUtil.setResponseErrorMessage(403, DELETE_NOT_ALLOWED, requestResultHandler);
    }

    @Override
    protected void doSubscribe(final String eventUrl, final String element, Map<String, String[]> parameterMap, final ViwiRequestResultHandler requestResultHandler) {
        // The element becomes the filter used by both push handlers; one value is held per
        // instance, so each new subscription replaces the previous one.
        mSubscriptionUuid.set(element);
        if (eventUrl.contains(IDSMobileComSensor.Resources.RESOURCE_APN_CONFIGURATION_CHANGE_REPORTS.getResourceId())) {
            handleDoSubscribe(element, ViwiServiceIdsMobileComSensorData.getInstance().getApnConfigurationChangeReportObjectMap(), requestResultHandler);
        } else if (eventUrl.contains(IDSMobileComSensor.Resources.RESOURCE_FIREWALL_FILTER_REPORTS.getResourceId())) {
            handleDoSubscribe(element, ViwiServiceIdsMobileComSensorData.getInstance().getFirewallFilterReportObjectMap(), requestResultHandler);
        } else if (eventUrl.contains(IDSMobileComSensor.Resources.RESOURCE_NAT_UPDATE_REPORTS.getResourceId())) {
            handleDoSubscribe(element, ViwiServiceIdsMobileComSensorData.getInstance().getNatUpdateReportObjectMap(), requestResultHandler);
        } else if (eventUrl.contains(IDSMobileComSensor.Resources.RESOURCE_OS_LOG_REPORTS.getResourceId())) {
            handleDoSubscribe(element, ViwiServiceIdsMobileComSensorData.getInstance().getOsLogReportObjectMap(), requestResultHandler);
        } else if (eventUrl.contains(IDSMobileComSensor.Resources.RESOURCE_SMACK_AUDIT_REPORTS.getResourceId())) {
            handleDoSubscribe(element, ViwiServiceIdsMobileComSensorData.getInstance().getSmackAuditReportObjectMap(), requestResultHandler);
        } else if (eventUrl.contains(IDSMobileComSensor.Resources.RESOURCE_SMS_LOG_REPORTS.getResourceId())) {
            handleDoSubscribe(element, ViwiServiceIdsMobileComSensorData.getInstance().getSmsLogReportObjectMap(), requestResultHandler);
        } else if (eventUrl.contains(IDSMobileComSensor.Resources.RESOURCE_VM_PROCESS_PERFORMANCE_REPORTS.getResourceId())) {
            handleDoSubscribe(element, ViwiServiceIdsMobileComSensorData.getInstance().getVmProcessPerformanceReportObjectMap(), requestResultHandler);
        } else if (eventUrl.contains(IDSMobileComSensor.Resources.RESOURCE_VM_PROCESS_REPORTS.getResourceId())) {
            handleDoSubscribe(element, ViwiServiceIdsMobileComSensorData.getInstance().getVmProcessReportObjectMap(), requestResultHandler);
        } else if (eventUrl.contains(IDSMobileComSensor.Resources.RESOURCE_VTTL_REPORTS.getResourceId())) {
            handleDoSubscribe(element, ViwiServiceIdsMobileComSensorData.getInstance().getVttlReportObjectMap(), requestResultHandler);
        } else {
            // Unknown event URLs get a 404 event error and leave the observer registration and
            // subscriber count unchanged.
            mViwiServiceUtil.setResponseEventErrorMessage(404, "Wrong event url: " + eventUrl, requestResultHandler);
        }
    }

    @Override
    protected void doUnsubscribe(final String eventUrl, final String element, final Map<String, String[]> parameterMap) {
        Log.d(LOG_TAG, "doUnsubscribe " + eventUrl + " " + element);
        // Clearing the filter to "" makes later pushes from this instance treat it as a
        // whole-collection subscription.
        mSubscriptionUuid.set("");
        // Detaching first stops further update() calls on this instance, then the shared count is
        // lowered and may publish that no subscribers remain.
        ViwiServiceIdsMobileComSensorData.getInstance().deleteObserver(this);
        unsubscribeEvent();
    }

    @Override
    public void update(final Observable o, final Object messageObject) {
        // A null notification is ignored; otherwise the message must be a Map with "uuid" and
        // "uri" as Strings and "changedMap" as a Boolean.
        if (null != messageObject) {
            boolean onChangeUpdate = true;

            // Unchecked cast: a non-Map message throws ClassCastException here.
            final Map<String, Object> messageMap = (Map<String, Object>) messageObject;
            final Object uuidObject = messageMap.get("uuid");
            if (uuidObject instanceof String) {
                // Each well-typed value is stored even if another key is wrong, but the timer
                // starts only when all three are valid; e.g. a map with "uuid"="u1" and
                // "changedMap"=true but no "uri" stores u1 and true yet starts nothing.
                mChangedUuid.set((String) uuidObject);
            } else {
                onChangeUpdate = false;
            }
            final Object mapChangedObject = messageMap.get("changedMap");
            if (mapChangedObject instanceof Boolean) {
                mResourceChanged.set((Boolean) mapChangedObject);
            } else {
                onChangeUpdate = false;
            }
            final Object uriObject = messageMap.get("uri");
            if (uriObject instanceof String) {
                mChangedUri.set((String) uriObject);
            } else {
                onChangeUpdate = false;
            }
            if (onChangeUpdate) {
                Log.d(LOG_TAG, "Updated Object in IdsMobileComSensor: uuid: " + mChangedUuid.get() + " Resource Changed: " + mResourceChanged.get() + " URI: " + mChangedUri.get());
                startUpdateLimitTimer();
            }
        }
    }

    /**
     * Synchronized per instance, so pushes of one instance do not interleave with each other.
     */
    @Override
    protected synchronized void sendOnDataChangeMessage(String eventUrl, Map<String, String[]> parameterMap, Boolean periodicFlag, final ViwiDataListener dataListener) {
        if (dataListener == null) {
            Log.d(LOG_TAG, "SendOnDataChangeMessage (" + eventUrl + "): No dataListener");
            return;
        }

        // The fields part of the URL is only logged here and does not filter what is sent.
        String fieldsFilterElements = mViwiServiceUtil.getFieldFromEventUrl(eventUrl);
        Log.d(LOG_TAG, "SendOnDataChangeMessage (" + eventUrl + ") fields elemnts: " + fieldsFilterElements);

        // Periodic pushes send current data regardless of the last change; the Boolean is unboxed,
        // so a null flag throws NullPointerException.
        if (periodicFlag) {
            if (eventUrl.contains(IDSMobileComSensor.Resources.RESOURCE_APN_CONFIGURATION_CHANGE_REPORTS.getResourceId())) {
                handleOnPeriodicDataChangeMessage(eventUrl, parameterMap, ViwiServiceIdsMobileComSensorData.getInstance().getApnConfigurationChangeReportObjectMap(), dataListener);
            } else if (eventUrl.contains(IDSMobileComSensor.Resources.RESOURCE_FIREWALL_FILTER_REPORTS.getResourceId())) {
                handleOnPeriodicDataChangeMessage(eventUrl, parameterMap, ViwiServiceIdsMobileComSensorData.getInstance().getFirewallFilterReportObjectMap(), dataListener);
            } else if (eventUrl.contains(IDSMobileComSensor.Resources.RESOURCE_NAT_UPDATE_REPORTS.getResourceId())) {
                handleOnPeriodicDataChangeMessage(eventUrl, parameterMap, ViwiServiceIdsMobileComSensorData.getInstance().getNatUpdateReportObjectMap(), dataListener);
            } else if (eventUrl.contains(IDSMobileComSensor.Resources.RESOURCE_OS_LOG_REPORTS.getResourceId())) {
                handleOnPeriodicDataChangeMessage(eventUrl, parameterMap, ViwiServiceIdsMobileComSensorData.getInstance().getOsLogReportObjectMap(), dataListener);
            } else if (eventUrl.contains(IDSMobileComSensor.Resources.RESOURCE_SMACK_AUDIT_REPORTS.getResourceId())) {
                handleOnPeriodicDataChangeMessage(eventUrl, parameterMap, ViwiServiceIdsMobileComSensorData.getInstance().getSmackAuditReportObjectMap(), dataListener);
            } else if (eventUrl.contains(IDSMobileComSensor.Resources.RESOURCE_SMS_LOG_REPORTS.getResourceId())) {
                handleOnPeriodicDataChangeMessage(eventUrl, parameterMap, ViwiServiceIdsMobileComSensorData.getInstance().getSmsLogReportObjectMap(), dataListener);
            } else if (eventUrl.contains(IDSMobileComSensor.Resources.RESOURCE_VM_PROCESS_PERFORMANCE_REPORTS.getResourceId())) {
                handleOnPeriodicDataChangeMessage(eventUrl, parameterMap, ViwiServiceIdsMobileComSensorData.getInstance().getVmProcessPerformanceReportObjectMap(), dataListener);
            } else if (eventUrl.contains(IDSMobileComSensor.Resources.RESOURCE_VM_PROCESS_REPORTS.getResourceId())) {
                handleOnPeriodicDataChangeMessage(eventUrl, parameterMap, ViwiServiceIdsMobileComSensorData.getInstance().getVmProcessReportObjectMap(), dataListener);
            } else if (eventUrl.contains(IDSMobileComSensor.Resources.RESOURCE_VTTL_REPORTS.getResourceId())) {
                handleOnPeriodicDataChangeMessage(eventUrl, parameterMap, ViwiServiceIdsMobileComSensorData.getInstance().getVttlReportObjectMap(), dataListener);
            }
        } else {
            // Change pushes are limited to the resource that changed: with a stored uri
            // "/svc/reportsA/", an event URL for reportsA passes and one for reportsB is only
            // logged.
            if (eventUrl.contains(mChangedUri.get())) {
                if (eventUrl.contains(IDSMobileComSensor.Resources.RESOURCE_APN_CONFIGURATION_CHANGE_REPORTS.getResourceId())) {
                    handleOnNonPeriodicDataChangeMessage(eventUrl, parameterMap, ViwiServiceIdsMobileComSensorData.getInstance().getApnConfigurationChangeReportObjectMap(), dataListener);
                } else if (eventUrl.contains(IDSMobileComSensor.Resources.RESOURCE_FIREWALL_FILTER_REPORTS.getResourceId())) {
                    handleOnNonPeriodicDataChangeMessage(eventUrl, parameterMap, ViwiServiceIdsMobileComSensorData.getInstance().getFirewallFilterReportObjectMap(), dataListener);
                } else if (eventUrl.contains(IDSMobileComSensor.Resources.RESOURCE_NAT_UPDATE_REPORTS.getResourceId())) {
                    handleOnNonPeriodicDataChangeMessage(eventUrl, parameterMap, ViwiServiceIdsMobileComSensorData.getInstance().getNatUpdateReportObjectMap(), dataListener);
                } else if (eventUrl.contains(IDSMobileComSensor.Resources.RESOURCE_OS_LOG_REPORTS.getResourceId())) {
                    handleOnNonPeriodicDataChangeMessage(eventUrl, parameterMap, ViwiServiceIdsMobileComSensorData.getInstance().getOsLogReportObjectMap(), dataListener);
                } else if (eventUrl.contains(IDSMobileComSensor.Resources.RESOURCE_SMACK_AUDIT_REPORTS.getResourceId())) {
                    handleOnNonPeriodicDataChangeMessage(eventUrl, parameterMap, ViwiServiceIdsMobileComSensorData.getInstance().getSmackAuditReportObjectMap(), dataListener);
                } else if (eventUrl.contains(IDSMobileComSensor.Resources.RESOURCE_SMS_LOG_REPORTS.getResourceId())) {
                    handleOnNonPeriodicDataChangeMessage(eventUrl, parameterMap, ViwiServiceIdsMobileComSensorData.getInstance().getSmsLogReportObjectMap(), dataListener);
                } else if (eventUrl.contains(IDSMobileComSensor.Resources.RESOURCE_VM_PROCESS_PERFORMANCE_REPORTS.getResourceId())) {
                    handleOnNonPeriodicDataChangeMessage(eventUrl, parameterMap, ViwiServiceIdsMobileComSensorData.getInstance().getVmProcessPerformanceReportObjectMap(), dataListener);
                } else if (eventUrl.contains(IDSMobileComSensor.Resources.RESOURCE_VM_PROCESS_REPORTS.getResourceId())) {
                    handleOnNonPeriodicDataChangeMessage(eventUrl, parameterMap, ViwiServiceIdsMobileComSensorData.getInstance().getVmProcessReportObjectMap(), dataListener);
                } else if (eventUrl.contains(IDSMobileComSensor.Resources.RESOURCE_VTTL_REPORTS.getResourceId())) {
                    handleOnNonPeriodicDataChangeMessage(eventUrl, parameterMap, ViwiServiceIdsMobileComSensorData.getInstance().getVttlReportObjectMap(), dataListener);
                }
            } else {
                Log.d(LOG_TAG, "SendOnDataChangeMessage: No message due to URL missmatch");
            }
        }
    }

    /**
     * Null or empty element returns every non-null value of the map as a list; otherwise the
     * element is looked up as a key and a miss yields 404.
     */
    private void handleDoGet(final String element, final Map<String, ? extends ViwiObject> elementMap, final ViwiRequestResultHandler requestResultHandler) {
        final ViwiObject viwiObject;
        if ((null == element) || (element.isEmpty())) {
            requestResultHandler.set(elementMap.values().stream().filter(Objects::nonNull).collect(Collectors.toList()));
        } else {
            viwiObject = elementMap.get(element);
            if (null != viwiObject) {
                requestResultHandler.set(viwiObject);
            } else {
                mViwiServiceUtil.setResponseErrorMessage(404, "Element (UUID) not found", requestResultHandler);
            }
        }
    }

    /**
     * Mirrors handleDoGet, but a successful lookup also registers the observer and counts a
     * subscriber; a missing element gives a 404 event error with neither step taken.
     */
    private void handleDoSubscribe(final String element, final Map<String, ? extends ViwiObject> elementMap, final ViwiRequestResultHandler requestResultHandler) {
        final ViwiObject viwiObject;
        if ((null == element) || (element.isEmpty())) {
            requestResultHandler.set(elementMap.values().stream().filter(Objects::nonNull).collect(Collectors.toList()));
            // Observable.addObserver keeps a single entry per observer, while subscribeEvent
            // counts every successful call.
            ViwiServiceIdsMobileComSensorData.getInstance().addObserver(this);
            subscribeEvent();
        } else {
            viwiObject = elementMap.get(element);
            if (null != viwiObject) {
                requestResultHandler.set(viwiObject);
                ViwiServiceIdsMobileComSensorData.getInstance().addObserver(this);
                subscribeEvent();
            } else {
                mViwiServiceUtil.setResponseEventErrorMessage(404, "Subscription uri invalid", requestResultHandler);
            }
        }
    }

    /**
     * Empty filter pushes every non-null object of the resource; a set filter pushes just that
     * object, or a 410 "Gone" event when it is no longer in the map.
     */
    private void handleOnPeriodicDataChangeMessage(final String eventUrl, final Map<String, String[]> parameterMap, final Map<String, ? extends ViwiObject> elementMap, final ViwiDataListener dataListener) {
        // The filter is only reset to "" by doUnsubscribe, so this check relies on doSubscribe
        // having stored an element first.
        if (mSubscriptionUuid.get().isEmpty()) {
            dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, elementMap.values().stream().filter(Objects::nonNull).collect(Collectors.toList()));
        } else {
            final ViwiObject viwiObject = elementMap.get(mSubscriptionUuid.get());
            if (null != viwiObject) {
                dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, viwiObject);
            } else {
                mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
            }
        }
    }

    /**
     * Sends the full list only when the filter is empty and the last notification flagged the map
     * as changed; otherwise it sends one object only when the filter equals the changed UUID, and
     * else sends nothing.
     */
    private void handleOnNonPeriodicDataChangeMessage(final String eventUrl, final Map<String, String[]> parameterMap, final Map<String, ? extends ViwiObject> elementMap, final ViwiDataListener dataListener) {
        if (mSubscriptionUuid.get().isEmpty() && mResourceChanged.get()) {
            dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, elementMap.values().stream().filter(Objects::nonNull).collect(Collectors.toList()));
        } else if (mSubscriptionUuid.get().contentEquals(mChangedUuid.get())) {
            final ViwiObject viwiObject = elementMap.get(mChangedUuid.get());
            if (null != viwiObject) {
                dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, viwiObject);
            } else {
                mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
            }
        }
    }

    // Subscriber counting: the subscriber status is published when the first subscriber arrives
    // and when the last one leaves.

    private static synchronized void subscribeEvent() {
        // Static and synchronized on the class, so the count covers subscriptions across all
        // instances of this service.
        subscriberCount++;

        Log.d(LOG_TAG, "Subscriber count++: " + subscriberCount);
        // Only the transition from zero to one publishes; a second subscriber raises the count to
        // 2 and publishes nothing.
        if (subscriberCount == 1) {
            publishSubscriberStatus(true);
        }
    }

    private static synchronized void unsubscribeEvent() {
        subscriberCount--;

        Log.d(LOG_TAG, "Subscriber count--: " + subscriberCount);
        // Publishes "no subscribers" only when the count reaches exactly zero.
        if (subscriberCount == 0) {
            publishSubscriberStatus(false);
        }
    }

    /**
     * Publishes the service id with the boolean on the shared subscription-status topic, using the
     * broker created by the first constructor.
     */
    private static void publishSubscriberStatus(boolean hasSubscribers) {
        SubscriberState state = new SubscriberState(IDSMobileComSensor.getInstance().getServiceId(), hasSubscribers);
        Log.d(LOG_TAG, "Publishing new state: " + state);
        mMessenger.publish(SystemPubSubTopic.Viwi.SUBSCRIPTION_STATUS, state);
    }

    @Override
    public ServiceObject getServiceObject() {
        return sServiceObject;
    }

    @Override
    public List<String> getResourceList() {
        // Double-brace initialisation builds a fresh anonymous ArrayList subclass on each call,
        // holding the same nine resource ids that doGet lists, so callers may modify the result
        // without affecting the service.
        return new ArrayList<String>() {{
            add(IDSMobileComSensor.Resources.RESOURCE_APN_CONFIGURATION_CHANGE_REPORTS.getResourceId());
            add(IDSMobileComSensor.Resources.RESOURCE_FIREWALL_FILTER_REPORTS.getResourceId());
            add(IDSMobileComSensor.Resources.RESOURCE_NAT_UPDATE_REPORTS.getResourceId());
            add(IDSMobileComSensor.Resources.RESOURCE_OS_LOG_REPORTS.getResourceId());
            add(IDSMobileComSensor.Resources.RESOURCE_SMACK_AUDIT_REPORTS.getResourceId());
            add(IDSMobileComSensor.Resources.RESOURCE_SMS_LOG_REPORTS.getResourceId());
            add(IDSMobileComSensor.Resources.RESOURCE_VM_PROCESS_PERFORMANCE_REPORTS.getResourceId());
            add(IDSMobileComSensor.Resources.RESOURCE_VM_PROCESS_REPORTS.getResourceId());
            add(IDSMobileComSensor.Resources.RESOURCE_VTTL_REPORTS.getResourceId());
        }};
    }

    private static ServiceObject constructServiceObject() {
        // Starts from the common service description for this service id and adds exactly one
        // supported version.
        final ServiceObject serviceObject = constructCommonServiceObject(IDSMobileComSensor.getInstance().getServiceId());
        serviceObject.setVersions(new String[]{IDSMobileComSensor.getInstance().getServiceVersion()});
        return serviceObject;
    }
}
