/*
 * Implements the capabilities-management service's request handlers: GET describes the service or
 * reads capabilities, POST creates or updates a capability or triggers a test capability, DELETE
 * removes one, and PUT is refused. Capabilities live in the map held by the
 * ViwiServiceCapabilitiesManagementData singleton, and every handler reads and changes that map
 * directly. A successful subscribe registers this instance as an Observer on the singleton; update
 * then records the changed uuid, whether the map itself changed, and the uri, and starts the
 * update limit timer. sendOnDataChangeMessage uses those recorded values together with the
 * subscribed element to decide what, if anything, is pushed to the data listener.
 */
package coreservices.viwi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import mitetec.util.Log;

import viwi.capabilitiesmanagement.v1_0.CapabilitiesManagement;
import viwi.capabilitiesmanagement.v1_0.jsonconverter.CapabilityObjectJsonConverter;
import viwi.capabilitiesmanagement.v1_0.models.CapabilityObject;
import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.jsonconverter.ViwiObjectJsonConverter;
import viwi.common.v1_0.models.ResponseObject;
import viwi.common.v1_0.models.ServiceObject;
import viwi.common.v1_0.models.StatusState;
import viwi.common.v1_0.models.ViwiObject;

public class ViwiServiceCapabilitiesManagement
        extends ViwiUrlData implements Observer {
    private static final String LOG_TAG = ViwiServiceCapabilitiesManagement.class.getSimpleName();

    /**
     * Collection path for capabilities; it is used as the uri in the GET service listing and as
     * the prefix of each new capability's uri in doPost.
     */
    private static final String CAPABILITIES_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_CAPABILITY);
    private static final String TEST_ELEMENT_NAME = "test"; // Element to get a test capabilities

    /**
     * Stateless helpers for error and OK responses, uuid generation and event-url parsing, shared
     * by all handlers of this instance.
     */
    private final ViwiServiceUtil mViwiServiceUtil  = new ViwiServiceUtil();
    private final CapabilityObjectJsonConverter mCapJsonConverter = new CapabilityObjectJsonConverter();
    private final ViwiObjectJsonConverter mViwiObjectJsonConverter = new ViwiObjectJsonConverter();

    /**
     * Last change reported through update: the uuid of the changed capability.
     * sendOnDataChangeMessage compares it with the subscribed element on the non-periodic path.
     */
    private final AtomicReference<String> mChangedUuid = new AtomicReference<>();
    /**
     * True when the last reported change added or removed a map entry rather than editing one;
     * only then do collection subscribers get the full list on a change event.
     */
    private final AtomicBoolean mResourceChanged = new AtomicBoolean(false);
    /**
     * Uri of the last reported change; a non-periodic event is sent only when the event url
     * contains it.
     */
    private final AtomicReference<String> mChangedUri = new AtomicReference<>();

    /**
     * Element given at subscribe time: a capability uuid for a single-object subscription, or
     * null/empty for the whole collection. doUnsubscribe resets it to an empty string.
     */
    private final AtomicReference<String> mSubscriptionUuid = new AtomicReference<>();

    /**
     * Built once during class initialisation, so the CapabilitiesManagement singleton must already
     * answer getServiceId and getServiceVersion at that point.
     */
    private static ServiceObject sServiceObject = constructServiceObject();

    @Override
    protected void doGet(String pathInfo, String element, Map<String, String[]> parameterMap, ViwiRequestResultHandler requestResultHandler) {
        // Slashes are stripped before the compare, so "/X/", "/X" and "X" all match a service id
        // of "X"; a match means the request targets the service root rather than a resource.
        if (pathInfo.replace("/","").equals(CapabilitiesManagement.getInstance().getServiceId())) {
            ResponseObject responseObject = new ResponseObject();

            List<HashMap<String, Object>> dataResponseJsonList = new ArrayList<>();
            // Only one resource is listed, the capabilities collection, keyed by its resource id.
            Map<String, String> resourceMap = new HashMap<>();
            resourceMap.put(CapabilitiesManagement.Resources.RESOURCE_CAPABILITIES.getResourceId(), CAPABILITIES_URI);

            for (Map.Entry<String, String> entry : resourceMap.entrySet()) {
                ViwiObject viwiObject = new ViwiObject();
                // The id is derived from the slash-free resource path plus the resource id, so the
                // same resource yields the same id on every call.
                viwiObject.setId(mViwiServiceUtil.generateUuid(entry.getValue().replaceAll("/",""), entry.getKey()));
                viwiObject.setName(entry.getKey());
                viwiObject.setUri(entry.getValue());
                Map<String, Object> jasonMap = mViwiObjectJsonConverter.toJsonMap(viwiObject);
                dataResponseJsonList.add((HashMap<String, Object>) jasonMap);
            }

            responseObject.setData(dataResponseJsonList);
            responseObject.setStatus(StatusState.OK);
            requestResultHandler.set(responseObject);
        } else if (pathInfo.contains(CapabilitiesManagement.Resources.RESOURCE_CAPABILITIES.getResourceId())){
            if (null != element && !element.isEmpty()) {
                CapabilityObject capabilityObject =
                        ViwiServiceCapabilitiesManagementData.getInstance().getCapabilityObjectMap().get(element);
                if (null != capabilityObject) {
                    requestResultHandler.set(capabilityObject);
                } else {
                    mViwiServiceUtil.setResponseErrorMessage(404, "Element (UUID) not found", requestResultHandler);
                }
            } else {
                // Null map values are skipped, so the returned list can be shorter than the map.
                List<CapabilityObject> capabilityObjectList = new ArrayList<>();
                for (Map.Entry<String, CapabilityObject> entry : ViwiServiceCapabilitiesManagementData.getInstance().getCapabilityObjectMap().entrySet()) {
                    CapabilityObject capabilityObject = entry.getValue();
                    if (null != capabilityObject) {
                        capabilityObjectList.add(capabilityObject);
                    }
                }
                requestResultHandler.set(capabilityObjectList);
            }
        } else {
            // Any path that is neither the service root nor contains the capabilities resource id
            // is a 400.
            mViwiServiceUtil.setResponseErrorMessage(400, "URL is wrong", requestResultHandler);
        }
    }

    @Override
    protected void doPost(String pathInfo, String element, Map<String, String[]> parameterMap, Object jsonPayload, ViwiRequestResultHandler requestResultHandler) {
        // Set only on the create branch so the response becomes 201 instead of a plain OK.
        boolean setOKwithHttp201 = false;
        Boolean objectChanged = false;
        // True only when a new entry was put into the map; passed on so subscribers of the whole
        // collection learn that the list itself changed.
        boolean mapChanged = false;

        // The test request is handled before any payload validation: the payload, if present, is
        // used as a diagnosis address string, and null is passed on when there is none.
        if (mViwiServiceUtil.getIdFromPath(element, parameterMap).contains(TEST_ELEMENT_NAME)) {
            // send a test capability to a given address to initialise diag

            String diagnosisAddress = null;
            if (null != jsonPayload) {
                diagnosisAddress = jsonPayload.toString();
            }

            if (ViwiServiceCapabilitiesManagementData.getInstance().createMbbTestCapabilities(diagnosisAddress)) {
                mViwiServiceUtil.setResponseOkWithCodeMessage(201, requestResultHandler);
            } else {
                mViwiServiceUtil.setResponseErrorMessage(500, "Internal Error", requestResultHandler);
            }
            return;
        }

        if (null == jsonPayload) {
            mViwiServiceUtil.setResponseErrorMessage(400, "No JSON Payload", requestResultHandler);
            return;
        }

        // Parsing failures show up as a null result here and give a 400; the four required fields
        // are then checked first for null, then for emptiness.
        CapabilityObject capabilityObjectFromPayload = (CapabilityObject) mCapJsonConverter.fromJsonString(jsonPayload.toString());
        if (null == capabilityObjectFromPayload) {
            mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Error in JSON format", requestResultHandler);
            return;
        }
        if (null == capabilityObjectFromPayload.getName() ||
                null == capabilityObjectFromPayload.getValue() ||
                null == capabilityObjectFromPayload.getServiceId() ||
                null == capabilityObjectFromPayload.getServiceHostSystem()) {
            mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Missing required properties", requestResultHandler);
            return;
        }
        if (capabilityObjectFromPayload.getName().isEmpty() ||
        capabilityObjectFromPayload.getValue().isEmpty() ||
        capabilityObjectFromPayload.getServiceId().isEmpty() ||
        capabilityObjectFromPayload.getServiceHostSystem().isEmpty()) {
            mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: No valid required properties", requestResultHandler);
            return;
        }

        // When an element is given, it must already exist; POST with an element updates, POST
        // without one creates.
        if (null != element && !element.isEmpty()) {
            if (!ViwiServiceCapabilitiesManagementData.getInstance()
                    .getCapabilityObjectMap().containsKey(element)) {
                mViwiServiceUtil.setResponseErrorMessage(404, "Element (UUID) not found", requestResultHandler);
                return;
            }
        }

        // Store given Capabilities into installed base data
        if (!ViwiServiceCapabilitiesManagementData.getInstance().setInstalledBaseCapability(capabilityObjectFromPayload)) {
            mViwiServiceUtil.setResponseErrorMessage(400, "Non valid properties in JSON Payload. Properties are not equal with installed base.", requestResultHandler);
            return;
        }

        String changedUuid;

        if (null != element && !element.isEmpty()) {
            // Use given UUID
            CapabilityObject storedCapabilityObject =
                    ViwiServiceCapabilitiesManagementData.getInstance().getCapabilityObjectMap().get(element);
            // Guards the stored entry again right before use; an entry removed between the
            // containsKey check and this get still yields a 404.
            if (null == storedCapabilityObject) {
                mViwiServiceUtil.setResponseErrorMessage(404, "Element (UUID) not found", requestResultHandler);
                return;
            }
            changedUuid = element;

            // Only serviceHostSystem, serviceId and value are compared and copied; the stored name
            // is left as it is. For example, stored value "1" and payload value "2" set
            // objectChanged, leave mapChanged false, and end in a plain OK response.
            String serviceHostSystem = capabilityObjectFromPayload.getServiceHostSystem();
            if (!storedCapabilityObject.getServiceHostSystem().contentEquals(serviceHostSystem)) {
                storedCapabilityObject.setServiceHostSystem(serviceHostSystem);
                objectChanged = true;
                Log.d(LOG_TAG, "Set Capabilities: " + serviceHostSystem);
            }

            String serviceId = capabilityObjectFromPayload.getServiceId();
            if (!storedCapabilityObject.getServiceId().contentEquals(serviceId)) {
                storedCapabilityObject.setServiceId(serviceId);
                objectChanged = true;
                Log.d(LOG_TAG, "Set Capabilities: " + serviceId);
            }

            String value = capabilityObjectFromPayload.getValue();
            if (!storedCapabilityObject.getValue().contentEquals(value)) {
                storedCapabilityObject.setValue(value);
                objectChanged = true;
                Log.d(LOG_TAG, "Set Capabilities: " + value);
            }
        } else {
            // generate new UUID
            String uuid = ViwiServiceCapabilitiesManagementData.getInstance().getCapabilityObjectUuid(capabilityObjectFromPayload.getName(),
                    capabilityObjectFromPayload.getServiceHostSystem(), capabilityObjectFromPayload.getServiceId());
            capabilityObjectFromPayload.setId(uuid);
            // The uri is the collection path with the uuid appended, so GET with that uuid as
            // element returns this object.
            capabilityObjectFromPayload.setUri(CAPABILITIES_URI + uuid);
            ViwiServiceCapabilitiesManagementData.getInstance().getCapabilityObjectMap().put(uuid, capabilityObjectFromPayload);
            changedUuid = uuid;
            objectChanged = true;
            setOKwithHttp201 = true;
            mapChanged = true;
        }

        // Register the service host system as diagnosis address for the online state
        String diagnosisAddress = capabilityObjectFromPayload.getServiceHostSystem();
        if (!ViwiServiceBackendJobsData.getInstance().setDiagAddressForOnlineState(diagnosisAddress)) {
            mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Missing required ServiceHostSystem", requestResultHandler);
            return;
        }

        // Nothing is flagged or announced when an update payload matches the stored fields, yet
        // the request still succeeds.
        if (objectChanged) {
            Log.d(LOG_TAG, "doPost: Changed Capabilities " + objectChanged);
            // Set changed installed base data
            ViwiServiceCapabilitiesManagementData.getInstance().setInstalledBaseDataChanged(true);

            // Notify observers about the change
            ViwiServiceCapabilitiesManagementData.getInstance().setAndNotifyChanges(changedUuid, mapChanged, pathInfo);

            ViwiServiceCapabilitiesManagementData.getInstance().notifyCapabilitiesChanged();
        } else {
            Log.d(LOG_TAG, "doPost: No capabilities changed " + objectChanged);
        }

        if (true == setOKwithHttp201) {
            mViwiServiceUtil.setResponseOkWithCodeMessage(201, requestResultHandler);
        } else {
            mViwiServiceUtil.setResponseOkMessage(requestResultHandler);
        }
    }

    @Override
    protected void doPut(String pathInfo, String element, Map<String, String[]> parameterMap, Object jsonPayload, ViwiRequestResultHandler requestResultHandler) {
        // Every PUT is answered with 404, whatever the path or payload.
        mViwiServiceUtil.setResponseErrorMessage(404, "PUT is not implemented", requestResultHandler);
        Log.d(LOG_TAG, "doPut is not supported.");
    }

    @Override
    protected void doDelete(String pathInfo, String element, Map<String, String[]> parameterMap, ViwiRequestResultHandler requestResultHandler) {
        if (null != element && !element.isEmpty()) {
            // Both a missing and an unknown element end in the same 404 message.
            if (ViwiServiceCapabilitiesManagementData.getInstance().getCapabilityObjectMap().containsKey(element)) {
                // delete capability from installed base
                ViwiServiceCapabilitiesManagementData.getInstance().getCapabilityObjectMap().remove(element);

                // Set changed installed base data
                ViwiServiceCapabilitiesManagementData.getInstance().setInstalledBaseDataChanged(true);

                // Notify observers about the change
                ViwiServiceCapabilitiesManagementData.getInstance().setAndNotifyChanges(element, true, pathInfo);

                // Renew all installed base data
                if (!ViwiServiceCapabilitiesManagementData.getInstance().renewInstalledBaseCollectionFromCapabilities()) {
                    mViwiServiceUtil.setResponseErrorMessage(500, "Changed capabilities cannot be reset", requestResultHandler);
                    return;
                }

                ViwiServiceCapabilitiesManagementData.getInstance().notifyCapabilitiesChanged();
                mViwiServiceUtil.setResponseOkMessage(requestResultHandler);
            } else {
                mViwiServiceUtil.setResponseErrorMessage(404, "Element (UUID) not found", requestResultHandler);
            }
        } else {
            mViwiServiceUtil.setResponseErrorMessage(404, "Element (UUID) not found", requestResultHandler);
        }
    }

    @Override
    protected void doSubscribe(String eventUrl, String element, Map<String, String[]> parameterMap, ViwiRequestResultHandler requestResultHandler) {
        // Recorded before the url is checked, so even a rejected subscribe replaces the previous
        // element.
        mSubscriptionUuid.set(element);

        if (eventUrl.contains(CapabilitiesManagement.Resources.RESOURCE_CAPABILITIES.getResourceId())){
            // As in doGet, a non-empty element subscribes to one capability and an empty one to
            // the whole collection; the current state is returned immediately as the first result.
            if (null != element && !element.isEmpty()) {
                CapabilityObject capabilityObject =
                        ViwiServiceCapabilitiesManagementData.getInstance().getCapabilityObjectMap().get(element);
                if (null != capabilityObject) {
                    requestResultHandler.set(capabilityObject);
                } else {
                    mViwiServiceUtil.setResponseErrorMessage(404, "Subscription uri invalid", requestResultHandler);
                    // Returns before the observer is added, so an unknown uuid gives no later
                    // change events.
                    return;
                }
            } else {
                List<CapabilityObject> capabilityObjectList = new ArrayList<>();
                for (Map.Entry<String, CapabilityObject> entry : ViwiServiceCapabilitiesManagementData.getInstance().getCapabilityObjectMap().entrySet()) {
                    CapabilityObject capabilityObject = entry.getValue();
                    if (null != capabilityObject) {
                        capabilityObjectList.add(capabilityObject);
                    }
                }
                requestResultHandler.set(capabilityObjectList);
            }

            // add observer
            ViwiServiceCapabilitiesManagementData.getInstance().addObserver(this);
        } else {
            mViwiServiceUtil.setResponseEventErrorMessage(404, "Wrong event url: "  + eventUrl, requestResultHandler);
        }
    }

    @Override
    protected void doUnsubscribe(String eventUrl, String element, Map<String, String[]> parameterMap) {
        Log.d(LOG_TAG, "doUnsubscribe " + eventUrl + " " + element);
        // Resetting to "" rather than null keeps the isEmpty and contentEquals calls in
        // sendOnDataChangeMessage working; it reads as a collection subscription.
        mSubscriptionUuid.set("");

        ViwiServiceCapabilitiesManagementData.getInstance().deleteObserver(this);
    }

    @Override
    protected synchronized void sendOnDataChangeMessage(String eventUrl, Map<String, String[]> parameterMap, Boolean periodicFlag, ViwiDataListener dataListener) {
        if (dataListener == null) {
            Log.d(LOG_TAG, "SendOnDataChangeMessage (" + eventUrl + "): No dataListener");
            return;
        }

        String fieldsFilterElements = mViwiServiceUtil.getFieldFromEventUrl(eventUrl);
        Log.d(LOG_TAG, "SendOnDataChangeMessage (" + eventUrl + ") fields elemnts: " + fieldsFilterElements);

        // Periodic sends report current state regardless of what changed; change sends depend on
        // the values recorded by update.
        if (periodicFlag) {
            if (eventUrl.contains(CapabilitiesManagement.Resources.RESOURCE_CAPABILITIES.getResourceId())) {
                // Empty element means a collection subscription, so the full list is sent;
                // otherwise only the subscribed capability, or 410 Gone once it is no longer in
                // the map.
                if (mSubscriptionUuid.get().isEmpty()) {
                    List<CapabilityObject> capabilityObjectList = new ArrayList<>();
                    for (Map.Entry<String, CapabilityObject> entry : ViwiServiceCapabilitiesManagementData.getInstance().getCapabilityObjectMap().entrySet()) {
                        CapabilityObject capabilityObject = entry.getValue();
                        if (null != capabilityObject) {
                            capabilityObjectList.add(capabilityObject);
                        }
                    }
                    dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, capabilityObjectList);
                } else {
                    CapabilityObject capabilityObject = ViwiServiceCapabilitiesManagementData.getInstance().getCapabilityObjectMap().get(mSubscriptionUuid.get());
                    if (null != capabilityObject) {
                        dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, capabilityObject);
                    } else {
                        mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
                    }
                }
            }
        } else {
            // Filters out changes made under another path; for example, a change recorded with uri
            // "/a/b" is sent to an event url containing "/a/b" and skipped for all others.
            if (!eventUrl.contains(mChangedUri.get())) {
                Log.d(LOG_TAG, "SendOnDataChangeMessage: No message due to URL missmatch");
                return;
            }

            if (eventUrl.contains(CapabilitiesManagement.Resources.RESOURCE_CAPABILITIES.getResourceId())) {
                // The full list goes to collection subscribers only when the map changed; a pure
                // field edit with no element subscribed falls through to the uuid compare and
                // sends nothing unless the changed uuid is empty.
                if (mSubscriptionUuid.get().isEmpty() && mResourceChanged.get()) {
                    List<CapabilityObject> capabilityObjectList = new ArrayList<>();
                    for (Map.Entry<String, CapabilityObject> entry : ViwiServiceCapabilitiesManagementData.getInstance().getCapabilityObjectMap().entrySet()) {
                        CapabilityObject capabilityObject = entry.getValue();
                        if (null != capabilityObject) {
                            capabilityObjectList.add(capabilityObject);
                        }
                    }
                    dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, capabilityObjectList);
                } else if (mSubscriptionUuid.get().contentEquals(mChangedUuid.get())) {
                    CapabilityObject capabilityObject = ViwiServiceCapabilitiesManagementData.getInstance().getCapabilityObjectMap().get(mChangedUuid.get());
                    if (null != capabilityObject) {
                        dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, capabilityObject);
                    } else {
                        mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
                    }
                }
            }
        }
    }

    @Override
    public void update(Observable o, Object messageObject) {
        // The message is expected to be a map with keys "uuid" (String), "changedMap" (Boolean)
        // and "uri" (String); a null message is ignored.
        if (null != messageObject) {
            boolean onChangeUpdate = true;
            Map<String, Object> messageMap = (Map<String, Object>) messageObject;
            Object uuidObject = messageMap.get("uuid");
            // Each key is read on its own, so valid keys are stored even when another key is
            // missing or of the wrong type.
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

            // The timer starts only when all three keys had the expected type.
            if (onChangeUpdate) {
                Log.d(LOG_TAG, "Updated Object in Capabilities: uuid: " + mChangedUuid.get() + " Resource Changed: " + mResourceChanged.get() +
                        " URI: " + mChangedUri.get());
                startUpdateLimitTimer();
            }
        }
    }

    @Override
    public ServiceObject getServiceObject() {
        return sServiceObject;
    }

    @Override
    public List<String> getResourceList() {
        // Builds a new anonymous ArrayList on each call, holding just the capabilities resource
        // id.
        return new ArrayList<String>() {{
            add(CapabilitiesManagement.Resources.RESOURCE_CAPABILITIES.getResourceId());
        }};
    }

    /**
     * -----------------------------------------------------------
     * Static methods for Backend Object
     * -----------------------------------------------------------
     */
    private static ServiceObject constructServiceObject() {
        // Starts from the shared service object built for this service id and then sets its single
        // supported version.
        ServiceObject serviceObject = constructCommonServiceObject(CapabilitiesManagement.getInstance().getServiceId());
        serviceObject.setVersions(new String[]{CapabilitiesManagement.getInstance().getServiceVersion()});
        return serviceObject;
    }
}
