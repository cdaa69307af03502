/*
 * Serves an HTTP-style capabilities service whose ECU capability objects live in the shared
 * ViwiServiceCapabilitiesManagementDataV2_0_0 singleton. GET either describes the service's one
 * resource or returns capabilities, POST creates or replaces a capability after validating its
 * JSON, DELETE removes capabilities by id, and PUT is refused. A subscribe call records the
 * subscribed element and registers this object as an Observer of the store. Each change message
 * then reaches update(), which stores its uuid, changed-map flag and uri and starts the
 * update-limit timer. sendOnDataChangeMessage reads those stored values together with the
 * subscribed element to decide what, if anything, to push to the data listener.
 */
package coreservices.viwi;

import static viwi.capabilitiesmanagement.v2_0_0.CapabilitiesManagement.Resources.RESOURCE_ECU_CAPABILITIES;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import mitetec.util.Log;

import viwi.capabilitiesmanagement.v2_0_0.CapabilitiesManagement;
import viwi.capabilitiesmanagement.v2_0_0.jsonconverter.EcuCapabilityObjectJsonConverter;
import viwi.capabilitiesmanagement.v2_0_0.models.EcuCapabilityObject;
import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.jsonconverter.ViwiObjectJsonConverter;
import viwi.common.v1_0.models.ResponseObject;
import viwi.common.v1_0.models.ServiceObject;
import viwi.common.v1_0.models.StatusState;
import viwi.common.v1_0.models.ViwiObject;

public class ViwiServiceCapabilitiesManagementV2_0_0  extends ViwiUrlData implements Observer {

    private static final String LOG_TAG = ViwiServiceCapabilitiesManagementV2_0_0.class.getSimpleName();

    /**
     * Path prefix of the capability resource; a successful create answers with this prefix
     * followed by the new uuid.
     */
    private static final String CAPABILITIES_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_ECU_CAPABILITY);

    private final ViwiServiceUtil mViwiServiceUtil = new ViwiServiceUtil();

    private final EcuCapabilityObjectJsonConverter mCapJsonConverter = new EcuCapabilityObjectJsonConverter();

    private final ViwiObjectJsonConverter mViwiObjectJsonConverter = new ViwiObjectJsonConverter();

    // Used by Update Method of Observer
    private final AtomicReference<String> mChangedUuid = new AtomicReference<>();

    /**
     * Holds the "changedMap" value of the last change message; a non-periodic send pushes the
     * whole collection only while this is true.
     */
    private final AtomicBoolean mResourceChanged = new AtomicBoolean(false);

    /**
     * Set from the "uri" key of change messages; in this class it is only read for logging.
     */
    private final AtomicReference<String> mChangedUri = new AtomicReference<>();

    /**
     * Element named by the latest subscribe; an empty string stands for a subscription to the
     * whole collection, and unsubscribe resets it to empty.
     */
    private final AtomicReference<String> mSubscriptionUuid = new AtomicReference<>();

    /**
     * Built once, when the class is initialised, from the service id and version; getServiceObject
     * returns it and GET on the bare service path attaches it.
     */
    private static ServiceObject sServiceObject = constructServiceObject();

    @Override
    protected void doGet(String pathInfo, String element, Map<String, String[]> parameterMap, ViwiRequestResultHandler requestResultHandler) {
        Log.i(LOG_TAG, "doGet:" + pathInfo);

        // Slashes are stripped before comparing, so "/id", "id/" and "/id/" all count as the
        // service root.
        if (pathInfo.replace("/", "").equals(CapabilitiesManagement.getInstance().getServiceId())) {
            ResponseObject responseObject = new ResponseObject();

            List<HashMap<String, Object>> dataResponseJsonList = new ArrayList<>();

            Map<String, String> resourceMap = new HashMap<>();
            // The map holds a single entry, so the data list in the response always describes
            // exactly one resource.
            resourceMap.put(RESOURCE_ECU_CAPABILITIES.getResourceId(), CAPABILITIES_URI);

            for (Map.Entry<String, String> entry : resourceMap.entrySet()) {
                ViwiObject viwiObject = new ViwiObject();
                // The resource id is derived from the URI with its slashes removed plus the
                // resource name, so the same resource gets the same id on every call.
                viwiObject.setId(mViwiServiceUtil.generateUuid(entry.getValue().replaceAll("/", ""), entry.getKey()));
                viwiObject.setName(entry.getKey());
                viwiObject.setUri(entry.getValue());
                Map<String, Object> jasonMap = mViwiObjectJsonConverter.toJsonMap(viwiObject);
                // The cast depends on toJsonMap handing back a HashMap.
                dataResponseJsonList.add((HashMap<String, Object>) jasonMap);
            }

            responseObject.setData(dataResponseJsonList);

            responseObject.setStatus(StatusState.OK);

            // The service description is added only when the path is exactly "/" plus the id; for
            // example, "/id/" still gets the resource list but no service object.
            if (pathInfo.contentEquals("/" + CapabilitiesManagement.getInstance().getServiceId())) {
                responseObject.setService(sServiceObject);
            }

            requestResultHandler.set(responseObject);
        } else if (pathInfo.contains(RESOURCE_ECU_CAPABILITIES.getResourceId())) {
            if (null != element && !element.isEmpty()) {
                // The element is used directly as the uuid key of the capability map; an unknown
                // key gives 404.
                EcuCapabilityObject capabilityObject = ViwiServiceCapabilitiesManagementDataV2_0_0.getInstance().getCapabilityObjectMap().get(element);
                if (null != capabilityObject) {
                    requestResultHandler.set(capabilityObject);
                } else {
                    mViwiServiceUtil.setResponseErrorMessage(404, "Element (UUID) not found", requestResultHandler);
                }
            } else {
                final List<EcuCapabilityObject> capabilityObjectList = new ArrayList<>();

                // Null map values are skipped, and an empty store yields an empty list rather than
                // an error.
                for (final Map.Entry<String, EcuCapabilityObject> entry : ViwiServiceCapabilitiesManagementDataV2_0_0.getInstance().getCapabilityObjectMap().entrySet()) {
                    final EcuCapabilityObject capabilityObject = entry.getValue();
                    if (null != capabilityObject) {
                        capabilityObjectList.add(capabilityObject);
                    }
                }
                requestResultHandler.set(capabilityObjectList);
            }
        } else {
            mViwiServiceUtil.setResponseErrorMessage(400, "URL is wrong", requestResultHandler);
        }
    }

    @Override
    protected void doPost(String pathInfo, String element, Map<String, String[]> parameterMap, Object jsonPayload, ViwiRequestResultHandler requestResultHandler) {
        // The checks run in order: payload present, JSON parses, required properties non-null, and
        // then non-empty. The first check that fails answers 400 and stops.
        if (null == jsonPayload) {
            mViwiServiceUtil.setResponseErrorMessage(400, "No JSON Payload", requestResultHandler);
            return;
        }

        EcuCapabilityObject ecuCapability = mCapJsonConverter.fromJsonString(jsonPayload.toString());

        if (null == ecuCapability) {
            mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Error in JSON format", requestResultHandler);
            return;
        }

        if (null == ecuCapability.getName() || null == ecuCapability.getPartNumber() || null == ecuCapability.getSoftwareVersion() || null == ecuCapability.getSupportedWireframeCompressionTypes()) {
            mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Missing required properties", requestResultHandler);
            return;
        }

        // The compression types are tested through their toString form, so a value whose text is
        // empty counts as missing.
        if (!ecuCapability.getName().isEmpty() && !ecuCapability.getPartNumber().isEmpty() && !ecuCapability.getSoftwareVersion().isEmpty() && !ecuCapability.getSupportedWireframeCompressionTypes().toString().isEmpty()) {

            // A null result means no id was given, so the request is a create. One id makes it an
            // update, and more than one is rejected.
            final String[] uuids = mViwiServiceUtil.getIdsFromPath(element, parameterMap);

            // Runs for every payload that passed validation, before the number of ids is examined.
            ViwiServiceCapabilitiesManagementDataV2_0_0.getInstance().checkEcuCapability(ecuCapability);

            if (uuids == null) {
                // The uuid is obtained from the capability's name alone, so a second create with
                // the same name finds the existing entry and is refused.
                final String uuid = ViwiServiceCapabilitiesManagementDataV2_0_0.getInstance().getCapabilityObjectUuid(ecuCapability.getName());
                final EcuCapabilityObject existingEcuCapability = ViwiServiceCapabilitiesManagementDataV2_0_0.getInstance().getCapabilityObjectMap().get(uuid);

                if (existingEcuCapability != null) {
                    mViwiServiceUtil.setResponseErrorMessage(400, "EcuCapability with this name already exists", requestResultHandler);
                } else {
                    ViwiServiceCapabilitiesManagementDataV2_0_0.getInstance().addEcuCapability(uuid, ecuCapability);
                    Log.d(LOG_TAG, "NEW CAPABILITY " + ecuCapability.toString());
                    ViwiServiceUtil.setResponseOkWithResponseCodeAndMessage(201, CAPABILITIES_URI + uuid, requestResultHandler);

                }
            } else if (uuids.length == 1) {
                final String uuid =  uuids[0];
                // An update never creates an entry: an unknown uuid answers 404 instead of adding
                // one.
                final EcuCapabilityObject existingEcuCapability = ViwiServiceCapabilitiesManagementDataV2_0_0.getInstance().getCapabilityObject(uuid);

                if (existingEcuCapability != null) {
                    // Storing under the existing uuid replaces the old object with the posted one.
                    ViwiServiceCapabilitiesManagementDataV2_0_0.getInstance().addEcuCapability(uuid, ecuCapability);
                    Log.d(LOG_TAG, "UPDATED CAPABILITY " + ecuCapability.toString());
                    mViwiServiceUtil.setResponseOkMessage(requestResultHandler);
                } else {
                    mViwiServiceUtil.setResponseErrorMessage(404, "Element (UUID) not found", requestResultHandler);
                }

            } else {
                mViwiServiceUtil.setResponseErrorMessage(400, "Bad Request", requestResultHandler);
            }
        } else {
            mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: No valid required properties", requestResultHandler);
            return;
        }
    }

    @Override
    protected void doPut(String pathInfo, String element, Map<String, String[]> parameterMap, Object jsonPayload, ViwiRequestResultHandler requestResultHandler) {
        // Every PUT is answered with 403, whatever its path or payload.
        mViwiServiceUtil.setResponseErrorMessage(403, "PUT is not allowed for this service", requestResultHandler);
        Log.d(LOG_TAG, "doPut is not supported.");
    }

    @Override
    protected void doDelete(String pathInfo, String element, Map<String, String[]> parameterMap, ViwiRequestResultHandler requestResultHandler) {
        String[] elements = null;
        if (pathInfo.contains(RESOURCE_ECU_CAPABILITIES.getResourceId())) {
            // Ids come from the path element or the parameters. When there are none, or the store
            // reports nothing deleted, the answer is 404.
            elements = mViwiServiceUtil.getIdsFromPath(element, parameterMap);

            if (null == elements) {
                mViwiServiceUtil.setResponseErrorMessage(404, "Element (UUID) not found", requestResultHandler);
            } else {
                if (ViwiServiceCapabilitiesManagementDataV2_0_0.getInstance().deleteEcuCapabilities(elements)) {
                    mViwiServiceUtil.setResponseOkMessage(requestResultHandler);
                } else {
                    mViwiServiceUtil.setResponseErrorMessage(404, "Element (UUID) not found", requestResultHandler);
                }
            }
        } else {
            mViwiServiceUtil.setResponseErrorMessage(400, "URL is wrong", requestResultHandler);
        }
    }

    @Override
    protected void doSubscribe(String eventUrl, String element, Map<String, String[]> parameterMap,  ViwiRequestResultHandler requestResultHandler) {
        // The element is stored before the URL is checked, so a subscribe with a wrong URL still
        // replaces the previous value.
        mSubscriptionUuid.set(element);
        Log.d(LOG_TAG, "doSubscribe: " + eventUrl);
        if (eventUrl.contains(RESOURCE_ECU_CAPABILITIES.getResourceId())) {
            if (null != element && !element.isEmpty()) {
                final EcuCapabilityObject capabilityObject = ViwiServiceCapabilitiesManagementDataV2_0_0.getInstance().getCapabilityObjectMap().get(element);
                if (null != capabilityObject) {
                    // The subscriber first receives the current object, or the whole list for a
                    // collection subscription, as its initial snapshot.
                    requestResultHandler.set(capabilityObject);
                } else {
                    mViwiServiceUtil.setResponseEventErrorMessage(404, "Subscription uri invalid", requestResultHandler);
                    // Returning here skips the observer registration, so a subscription to an
                    // unknown element receives no change updates.
                    return;
                }
            } else {
                final List<EcuCapabilityObject> capabilityObjectList = new ArrayList<>();

                for (final Map.Entry<String, EcuCapabilityObject> entry : ViwiServiceCapabilitiesManagementDataV2_0_0.getInstance().getCapabilityObjectMap().entrySet()) {
                    final EcuCapabilityObject capabilityObject = entry.getValue();
                    if (null != capabilityObject) {
                        capabilityObjectList.add(capabilityObject);
                    }
                }
                requestResultHandler.set(capabilityObjectList);
            }

            // java.util.Observable ignores an observer that is already registered, so subscribing
            // again does not lead to duplicate update calls.
            ViwiServiceCapabilitiesManagementDataV2_0_0.getInstance().addObserver(this);
        } else {
            mViwiServiceUtil.setResponseEventErrorMessage(404, "Wrong event url: " + eventUrl, requestResultHandler);
        }
    }

    @Override
    protected void doUnsubscribe(String eventUrl, String element, Map<String, String[]> parameterMap) {
        Log.d(LOG_TAG, "doUnsubscribe " + eventUrl + " " + element);
        mSubscriptionUuid.set("");
        // After removal, the store's change messages no longer reach update(), so no new on-change
        // timer is started from here.
        ViwiServiceCapabilitiesManagementDataV2_0_0.getInstance().deleteObserver(this);
    }

    @Override
    protected synchronized void sendOnDataChangeMessage(String eventUrl, Map<String, String[]> parameterMap, Boolean periodicFlag, ViwiDataListener dataListener) {
        if (dataListener == null) {
            Log.d(LOG_TAG, "SendOnDataChangeMessage (" + eventUrl + "): No dataListener");
            return;
        }

        // The field filter is only logged; the objects sent are not reduced by it.
        final String fieldsFilterElements = mViwiServiceUtil.getFieldFromEventUrl(eventUrl);

        Log.d(LOG_TAG, "SendOnDataChangeMessage (" + eventUrl + ") fields elemnts: " + fieldsFilterElements);

        // A periodic send pushes the current state whatever the change flags say. An element
        // subscription whose uuid has left the store gets a 410 event instead.
        if (periodicFlag) {
            if (eventUrl.contains(RESOURCE_ECU_CAPABILITIES.getResourceId())) {
                if (mSubscriptionUuid.get().isEmpty()) {
                    final List<EcuCapabilityObject> capabilityObjectList = new ArrayList<>();

                    for (final Map.Entry<String, EcuCapabilityObject> entry : ViwiServiceCapabilitiesManagementDataV2_0_0.getInstance().getCapabilityObjectMap().entrySet()) {
                        final EcuCapabilityObject capabilityObject = entry.getValue();
                        if (null != capabilityObject) {
                            capabilityObjectList.add(capabilityObject);
                        }
                    }
                    dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, capabilityObjectList);
                } else {
                    final EcuCapabilityObject capabilityObject = ViwiServiceCapabilitiesManagementDataV2_0_0.getInstance().getCapabilityObjectMap().get(mSubscriptionUuid.get());
                    if (null != capabilityObject) {
                        dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, capabilityObject);
                    } else {
                        mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
                    }
                }
            }

        } else {
            if (eventUrl.contains(RESOURCE_ECU_CAPABILITIES.getResourceId())) {
                // An on-change push of the collection needs both a collection subscription and a
                // true changed-map flag from the last update.
                if ((mSubscriptionUuid.get() != null) && mSubscriptionUuid.get().isEmpty() && mResourceChanged.get()) {
                    final List<EcuCapabilityObject> capabilityObjectList = new ArrayList<>();

                    for (final Map.Entry<String, EcuCapabilityObject> entry : ViwiServiceCapabilitiesManagementDataV2_0_0.getInstance().getCapabilityObjectMap().entrySet()) {
                        final EcuCapabilityObject capabilityObject = entry.getValue();
                        if (null != capabilityObject) {
                            capabilityObjectList.add(capabilityObject);
                        }
                    }
                    dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, capabilityObjectList);
                } else if ((mSubscriptionUuid.get() != null) && mSubscriptionUuid.get().contentEquals(mChangedUuid.get())) {
                    final EcuCapabilityObject capabilityObject = ViwiServiceCapabilitiesManagementDataV2_0_0.getInstance().getCapabilityObjectMap().get(mChangedUuid.get());
                    if (null != capabilityObject) {
                        dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, capabilityObject);
                    } else {
                        // A change whose uuid is no longer in the map means the entry was removed,
                        // and the subscriber is told 410.
                        mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
                    }
                }
            }
        }
    }

    @Override
    public void update(Observable o, Object messageObject) {
        // The message is read as a map with keys "uuid" (String), "changedMap" (Boolean) and "uri"
        // (String). Each key that has the right type is stored even when another key fails. For
        // example, a message without "uri" still updates the uuid and the flag but starts no
        // timer.
        if (null != messageObject) {
            boolean onChangeUpdate = true;
            //noinspection unchecked
            final Map<String, Object> messageMap = (Map) messageObject;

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

            if (onChangeUpdate) {
                Log.d(LOG_TAG, "Updated Object in Capabilities: uuid: " + mChangedUuid.get() + " Resource Changed: " + mResourceChanged.get() + " URI: " + mChangedUri.get());
                // The timer starts only after all three values are stored, so any send it leads to
                // sees one consistent change.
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
        // Each call builds a new single-element list, through an anonymous ArrayList subclass.
        return new ArrayList<String>() {{
            add(RESOURCE_ECU_CAPABILITIES.getResourceId());
        }};
    }

    /**
     * Runs during static initialisation, so the CapabilitiesManagement instance must already give
     * its id and version when this class loads.
     */
    private static ServiceObject constructServiceObject() {
        ServiceObject serviceObject = constructCommonServiceObject(CapabilitiesManagement.getInstance().getServiceId());

        // Only the current service version is advertised.
        serviceObject.setVersions(new String[] {CapabilitiesManagement.getInstance().getServiceVersion()});

        return serviceObject;
    }
}
