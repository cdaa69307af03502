/*
 * Serves the factory-reset service through the request handlers inherited from ViwiUrlData. GET
 * lists the service's single resource or its reset objects, POST with isFactoryDefault true starts
 * a reset, and PUT and DELETE are refused with 403. Reset objects live in the
 * ViwiServiceFactoryResetData singleton, and a successful subscribe registers this instance as its
 * observer. update copies each change notification into the atomic fields and then calls
 * startUpdateLimitTimer. sendOnDataChangeMessage later reads those fields together with
 * mSubscriptionUuid to decide whether to push the whole collection, one object, a 410 event, or
 * nothing.
 */
package coreservices.viwi;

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

import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.jsonconverter.ViwiObjectJsonConverter;
import viwi.common.v1_0.models.ResponseObject;
import viwi.common.v1_0.models.ServiceObject;
import viwi.common.v1_0.models.StatusState;
import viwi.common.v1_0.models.ViwiObject;
import viwi.factoryreset.FactoryReset;
import viwi.factoryreset.FactoryReset.Resources;
import viwi.factoryreset.v1_3_0.jsonconverter.ResetObjectJsonConverter;
import viwi.factoryreset.v1_3_0.models.ResetObject;

public class ViwiServiceFactoryReset extends ViwiUrlData implements Observer
{
    private static final String LOG_TAG = ViwiServiceFactoryReset.class.getSimpleName();

    private static final String RESOURCE_RESET_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_FACTORY_RESET);

    private static final String PUT_NOT_ALLOWED = "PUT is not allowed for this service";
    private static final String DELETE_NOT_ALLOWED = "DELETE is not allowed for this service";

    private final ResetObjectJsonConverter mResetObjectJsonConverter = new ResetObjectJsonConverter();
    private final ViwiServiceUtil mViwiServiceUtil = new ViwiServiceUtil();
    private final ViwiObjectJsonConverter mViwiObjectJsonConverter = new ViwiObjectJsonConverter();

    /**
     * Change details copied in by update and read by the non-periodic sender. Each field keeps the
     * last value a notification supplied for it, and mChangedUri stays null until a notification
     * with a String uri arrives.
     */
    private final AtomicReference<String> mChangedUuid = new AtomicReference<>();
    private final AtomicBoolean mResourceChanged = new AtomicBoolean(false);
    private final AtomicReference<String> mChangedUri = new AtomicReference<>();
    /**
     * Element from the most recent subscribe call, one value shared by all subscriptions of this
     * instance. An empty string means the whole collection, and doUnsubscribe resets it to empty.
     */
    private final AtomicReference<String> mSubscriptionUuid = new AtomicReference<>();

    /**
     * Built once at class load from the FactoryReset service id and version; doGet and
     * getServiceObject hand out this same object.
     */
    private static ServiceObject sServiceObject = constructServiceObject();

    @Override
    protected void doGet(String pathInfo, String element, Map<String, String[]> parameterMap, ViwiRequestResultHandler requestResultHandler)
    {
        // Stripping every slash lets "/<id>" and "/<id>/" both match the service root. This is
        // tested first because the branch below matches any path that merely contains the resource
        // id.
        if (pathInfo.replace("/", "").equals(FactoryReset.getInstance().getServiceId()))
        {
            ResponseObject responseObject = new ResponseObject();
            List<HashMap<String, Object>> dataResponseJsonList = new ArrayList<>();
            Map<String, String> resourceMap = new HashMap<>();
            // Only one resource is put in, so the loop emits a single entry whose id is generated
            // from the resource URI with slashes removed plus the resource id.
            resourceMap.put(FactoryReset.Resources.RESOURCE_RESETS.getResourceId(), RESOURCE_RESET_URI);
            for (Map.Entry<String, String> entry : resourceMap.entrySet())
            {
                ViwiObject viwiObject = new ViwiObject();
                viwiObject.setId(mViwiServiceUtil.generateUuid(entry.getValue().replaceAll("/", ""), entry.getKey()));
                viwiObject.setName(entry.getKey());
                viwiObject.setUri(entry.getValue());
                Map<String, Object> jasonMap = mViwiObjectJsonConverter.toJsonMap(viwiObject);
                dataResponseJsonList.add((HashMap<String, Object>) jasonMap);
            }
            responseObject.setData(dataResponseJsonList);
            responseObject.setStatus(StatusState.OK);
            // Exact match only: "/<id>" gets the service description attached, while "/<id>/" gets
            // the same data without it.
            if (pathInfo.equals("/" + FactoryReset.getInstance().getServiceId()))
            {
                responseObject.setService(sServiceObject);
            }
            requestResultHandler.set(responseObject);
        }
        else if (pathInfo.contains(Resources.RESOURCE_RESETS.getResourceId()))
        {
            handleDoGet(element, ViwiServiceFactoryResetData.getInstance().getResetObjectMap(), requestResultHandler);
        }
        else
        {
            mViwiServiceUtil.setResponseErrorMessage(400, "URL is wrong", requestResultHandler);
        }
    }

    @Override
    protected void doPost(String pathInfo, String element, Map<String, String[]> parameterMap, Object jsonPayload, ViwiRequestResultHandler requestResultHandler)
    {
        if (pathInfo.contains(Resources.RESOURCE_RESETS.getResourceId()))
        {
            // No JSON-Payload
            if (!(jsonPayload instanceof String))
            {
                mViwiServiceUtil.setResponseErrorMessage(400, "No JSON Payload", requestResultHandler);
                return;
            }
            String jsonPayloadString = (String) jsonPayload;

            Object payloadObject = mResetObjectJsonConverter.fromJsonString(jsonPayloadString);
            // JSON-Payload is no ResetObject
            if (!(payloadObject instanceof ResetObject) || ((ResetObject) payloadObject).getIsFactoryDefault() == null)
            {
                mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Error in JSON format", requestResultHandler);
                return;
            }
            ResetObject privacyResetObjectFromPayload = (ResetObject) payloadObject;
            // Exactly one id must come from the path or parameters. None or several ids give a 400
            // before any lookup.
            String[] uuids = mViwiServiceUtil.getIdsFromPath(element, parameterMap);
            
            if (uuids == null || uuids.length != 1)
            {
                // does not contain one uuid only
                mViwiServiceUtil.setResponseErrorMessage(400, "Bad Request: Only one element can be updated", requestResultHandler);
                return;
            }
            
            // Wrong UUID in path for ResetObject
            ResetObject privacyResetObject = ViwiServiceFactoryResetData.getInstance().getResetObjectMap().get(uuids[0]);
            if (privacyResetObject == null)
            {
                mViwiServiceUtil.setResponseErrorMessage(400, "Bad Request: Unknown element uuid received", requestResultHandler);
                return;
            }
            Boolean isFactoryDefaultFromPayload = privacyResetObjectFromPayload.getIsFactoryDefault();
            // Unboxing is safe because a null isFactoryDefault was rejected above. Only true
            // starts a reset, and the 202 result is set before startFactoryReset publishes the
            // in-progress message.
            if (isFactoryDefaultFromPayload)
            {
                mViwiServiceUtil.setResponseOkWithCodeMessage(202, requestResultHandler);
                ViwiServiceFactoryResetData.getInstance().startFactoryReset();
            }
            else
            {
                // False is answered with a plain OK and only logged; the stored reset object is
                // not changed here.
                Log.w(LOG_TAG, "Received given value for isFactoryDefault: " + isFactoryDefaultFromPayload);
                mViwiServiceUtil.setResponseOkMessage(requestResultHandler);
            }
        }
    }

    @Override
    protected void doPut(String pathInfo, String element, Map<String, String[]> parameterMap, Object jsonPayload, ViwiRequestResultHandler requestResultHandler)
    {
        mViwiServiceUtil.setResponseErrorMessage(403, PUT_NOT_ALLOWED, requestResultHandler);
    }

    @Override
    protected void doDelete(String pathInfo, String element, Map<String, String[]> parameterMap, ViwiRequestResultHandler requestResultHandler)
    {
        mViwiServiceUtil.setResponseErrorMessage(403, DELETE_NOT_ALLOWED, requestResultHandler);
    }

    @Override
    protected void doSubscribe(String eventUrl, String element, Map<String, String[]> parameterMap, ViwiRequestResultHandler requestResultHandler)
    {
        // Stored before the URL check, so even a rejected subscription replaces the tracked
        // element.
        mSubscriptionUuid.set(element);
        if (eventUrl.contains(Resources.RESOURCE_RESETS.getResourceId()))
        {
            handleDoSubscribe(element, ViwiServiceFactoryResetData.getInstance().getResetObjectMap(), requestResultHandler);
        }
        else
        {
            mViwiServiceUtil.setResponseEventErrorMessage(404, "Wrong event url: " + eventUrl, requestResultHandler);
        }
    }

    @Override
    protected void doUnsubscribe(String eventUrl, String element, Map<String, String[]> parameterMap)
    {
        Log.d(LOG_TAG, "doUnsubscribe " + eventUrl + " "+ element);
        // Resetting to empty makes the periodic sender treat later calls as a collection
        // subscription. Removing the observer stops update from being called.
        mSubscriptionUuid.set("");
        ViwiServiceFactoryResetData.getInstance().deleteObserver(this);
    }

    @Override
    public List<String> getResourceList()
    {
        // Returns a fresh list on each call, built with an anonymous ArrayList subclass whose
        // initializer adds the one resource id.
        return new ArrayList<String>()
        {
            {
                add(FactoryReset.Resources.RESOURCE_RESETS.getResourceId());
            }
        };
    }

    @Override
    public ServiceObject getServiceObject()
    {
        return sServiceObject;
    }

    @Override
    public void update(Observable o, Object messageObject)
    {
        // Notifications without a message are ignored
        if (null != messageObject)
        {
            // Starts true and is cleared by any missing or wrongly typed key. Fields whose keys
            // were valid are still overwritten, but the timer only starts when all three are
            // valid.
            boolean onChangeUpdate = true;
            // Expected to be the map built by setAndNotifyChanges, e.g. uuid as a String,
            // changedMap false and uri as the reset path plus uuid, which passes all three checks.
            Map<String, Object> messageMap = (Map<String, Object>) messageObject;

            Object uuidObject = messageMap.get("uuid");
            if (uuidObject instanceof String)
            {
                mChangedUuid.set((String) uuidObject);
            }
            else
            {
                onChangeUpdate = false;
            }
            
            Object mapChangedObject = messageMap.get("changedMap");
            if (mapChangedObject instanceof Boolean)
            {
                mResourceChanged.set((Boolean) mapChangedObject);
            }
            else
            {
                onChangeUpdate = false;
            }

            Object uriObject = messageMap.get("uri");
            if (uriObject instanceof String)
            {
                mChangedUri.set((String) uriObject);
            }
            else
            {
                onChangeUpdate = false;
            }
            
            if (onChangeUpdate)
            {
                Log.d(LOG_TAG, "Updated Object in FactoryReset: uuid: " + mChangedUuid.get()
                        + " Resource Changed: " + mResourceChanged.get()
                        + " URI: " + mChangedUri.get());
                startUpdateLimitTimer();
            }
        }
    }

    @Override
    protected synchronized void sendOnDataChangeMessage(String eventUrl, Map<String, String[]> parameterMap, Boolean periodicFlag, ViwiDataListener dataListener)
    {
        // Returns before any state is read when no listener is given.
        if (dataListener == null)
        {
            Log.d(LOG_TAG, "SendOnDataChangeMessage (" + eventUrl+"): No dataListener");
            return;
        }
        
        // The fields filter is only used in the log line below.
        String fieldsFilterElements = mViwiServiceUtil.getFieldFromEventUrl(eventUrl);
        
        Log.d(LOG_TAG, "SendOnDataChangeMessage (" + eventUrl + ") fields elemnts: " + fieldsFilterElements);
        // Periodic sends ignore the change fields and push the current state for the subscription.
        // Non-periodic sends require a recorded change whose URI appears in the event URL.
        if (periodicFlag)
        {
            if (eventUrl.contains(Resources.RESOURCE_RESETS.getResourceId()))
            {
                handleOnPeriodicDataChangeMessage(eventUrl, parameterMap, ViwiServiceFactoryResetData.getInstance().getResetObjectMap(), dataListener);
            }
        }
        else
        {
            // The recorded uri is the element URI, the reset path plus the uuid. Only event URLs
            // containing that element's URI pass this check.
            if (!eventUrl.contains(mChangedUri.get()))
            {
                Log.d(LOG_TAG, "SendOnDataChangeMessage: No message due to URL missmatch");
                return;
            }
            
            if (eventUrl.contains(Resources.RESOURCE_RESETS.getResourceId()))
            {
                handleOnNonPeriodicDataChangeMessage(eventUrl, parameterMap, ViwiServiceFactoryResetData.getInstance().getResetObjectMap(), dataListener);
            }
        }
    }
    
    /**
     * A null or empty element returns all non-null objects as a list. Otherwise a single lookup is
     * made, with 404 when the uuid is unknown.
     */
    private void handleDoGet(String element, Map<String, ? extends ViwiObject> elementMap, ViwiRequestResultHandler requestResultHandler)
    {
        if (null != element && !element.isEmpty())
        {
            ViwiObject viwiObject = elementMap.get(element);
            if (null != viwiObject)
            {
                requestResultHandler.set(viwiObject);
            }
            else
            {
                mViwiServiceUtil.setResponseErrorMessage(404, "Element (UUID) not found", requestResultHandler);
            }
        }
        else
        {
            requestResultHandler.set(elementMap.values().stream().filter(Objects::nonNull).collect(Collectors.toList()));
        }
    }
    
    /**
     * Uses the same lookup as handleDoGet but also registers this instance as observer on success.
     * Observable.addObserver ignores an observer that is already registered, so repeated
     * subscribes do not duplicate notifications.
     */
    private void handleDoSubscribe(String element, Map<String, ? extends ViwiObject> elementMap, ViwiRequestResultHandler requestResultHandler)
    {
        if (null != element && !element.isEmpty())
        {
            ViwiObject viwiObject = elementMap.get(element);
            if (null != viwiObject)
            {
                requestResultHandler.set(viwiObject);
                ViwiServiceFactoryResetData.getInstance().addObserver(this);
            }
            else
            {
                mViwiServiceUtil.setResponseEventErrorMessage(404, "Subscription uri invalid", requestResultHandler);
            }
        }
        else
        {
            requestResultHandler.set(elementMap.values().stream().filter(Objects::nonNull).collect(Collectors.toList()));
            ViwiServiceFactoryResetData.getInstance().addObserver(this);
        }
    }

    /**
     * An empty subscription sends the whole collection. Otherwise the subscribed object is sent,
     * or a 410 Gone event once it is no longer in the map.
     */
    private void handleOnPeriodicDataChangeMessage(String eventUrl, Map<String, String[]> parameterMap, Map<String, ? extends ViwiObject> elementMap, ViwiDataListener dataListener)
    {
        if (mSubscriptionUuid.get().isEmpty())
        {
            dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, elementMap.values().stream().filter(Objects::nonNull).collect(Collectors.toList()));
        }
        else
        {
            ViwiObject viwiObject = elementMap.get(mSubscriptionUuid.get());
            if (null != viwiObject)
            {
                dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, viwiObject);
            }
            else
            {
                mViwiServiceUtil.setWebsocketEventErrorMessage(410,
                        "Gone", eventUrl, parameterMap, dataListener);
            }
        }
    }

    /**
     * Collection subscribers get the whole map only when the change flagged the map itself.
     * Element subscribers get the object only when its uuid equals the changed uuid. Every other
     * combination sends nothing, e.g. subscription "" with changedMap false compares "" against
     * the changed uuid and fails.
     */
    private void handleOnNonPeriodicDataChangeMessage(String eventUrl, Map<String, String[]> parameterMap, Map<String, ? extends ViwiObject> elementMap, ViwiDataListener dataListener)
    {
        if (mSubscriptionUuid.get().isEmpty() && mResourceChanged.get())
        {
            // Send all elements of ResetMap
            dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, elementMap.values().stream().filter(Objects::nonNull).collect(Collectors.toList()));
        }
        else if (mSubscriptionUuid.get().contentEquals(mChangedUuid.get())) // WS subscription via UUID && correct UUID
        {
            ViwiObject viwiObject = elementMap.get(mChangedUuid.get());
            if (null != viwiObject)
            {
                dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, viwiObject);
            }
            else
            {
                mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
            }
        }

    }
    
    /**
     * Runs during static initialization, so FactoryReset.getInstance must be usable when this
     * class loads. The versions array holds exactly the one service version.
     */
    private static ServiceObject constructServiceObject()
    {
        ServiceObject serviceObject = constructCommonServiceObject(FactoryReset.getInstance().getServiceId());
        serviceObject.setVersions(new String[] { FactoryReset.getInstance().getServiceVersion() });
        return serviceObject;
    }
}
