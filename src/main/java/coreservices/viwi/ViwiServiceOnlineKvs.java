/*
 * Exposes key-value items as a ViWi-style REST service and hands every operation to a key-value
 * service looked up from the ServiceManager. GET on the items resource either queries items,
 * optionally filtered by name, owner and upToDate, or reads one value by element id. GET on the
 * service root lists the service's resources. POST forwards one or more values, or a whole
 * resource, and PUT and DELETE are always rejected. Subscriptions keep element ids in a shared
 * list: update() buffers changed items for those ids in mPendingItemObjects, and
 * sendOnDataChangeMessage later drains that buffer to the data listener. The ViWi version check
 * ("1.6.0" or not) selects error codes, multi-id POST handling and whether the ServiceObject is
 * returned.
 */
package coreservices.viwi;

import coreservices.keyvaluestore.IKeyValueService;
import coreservices.keyvaluestore.KeyValueStoreRequestResultHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import mitetec.os.ServiceManager;
import mitetec.util.Log;

import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.jsonconverter.ViwiObjectJsonConverter;
import viwi.common.v1_0.models.ResponseObject;
import viwi.common.v1_0.models.ServiceObject;
import viwi.common.v1_0.models.StatusState;
import viwi.common.v1_0.models.ViwiObject;
import viwi.onlinekvs.v1_0.OnlineKvs;
import viwi.onlinekvs.v1_0.jsonconverter.ItemObjectJsonConverter;
import viwi.onlinekvs.v1_0.models.ItemObject;
import viwi.onlinekvs.v1_0.models.NewJobFromBackend;
import viwi.onlinekvs.v1_0.models.Owner;

public class ViwiServiceOnlineKvs extends ViwiUrlData implements Observer {

    /**
     * JSON key value
     */
    private static final String KEYNAME = "name";
    /**
     * JSON value
     */
    private static final String VALNAME = "value";
    /**
     * JSON UUID
     */
    private static final String UUIDNAME = "id";

    private static final String LOG_TAG = ViwiServiceOnlineKvs.class.getSimpleName();

    /**
     * URL Data
     */
    public static final String NAME_OWNER = "owner";
    /**
     * Used both as a GET query parameter name and as a key in the item maps exchanged with the
     * key-value service, so both sides must use the same spelling.
     */
    public static final String NAME_UPTODATE = "upToDate";
    public static final String VIWI_OBJECT_URL = "uri";

    /**
     * Key for the newJobFromBackend field in those same item maps; mapToItemObject parses its
     * value with NewJobFromBackend.fromString.
     */
    public static final String KVS_NEWJOBFROMBACKEND_NAME = "newJobFromBackend";

    /**
     * ResponseObject data names
     */
    public static final String NAME_CODE = "code";
    public static final String NAME_STATUS = "status";
    public static final String NAME_DATA = "data";
    /**
     * mapToResponseObject casts the code and timestamp entries with (int), so the key-value
     * service must supply them as Integer; any other type throws ClassCastException.
     */
    public static final String NAME_TIMESTAMP = "timestamp";
    public static final String NAME_MESSAGE = "message";

    public final String ERROR_STATUS = "error";
    public final String OK_STATUS = "ok";

    /**
     * doPost multiplies this by 1000 before waiting on the backend result, so the wait is 5 * 1000
     * = 5000 ms; if that wait yields a null or empty map, the response becomes null and the client
     * gets 429.
     */
    public final int POST_BACKEND_TIMEOUT = 5; // in seconds

    private final ViwiServiceUtil mViwiServiceUtil = new ViwiServiceUtil();

    /**
     * Looked up by name once for each instance as the field is initialised; the cast requires the
     * registered object to implement IKeyValueService, and every handler below goes through this
     * reference.
     */
    private final IKeyValueService mKeyValService =
            (IKeyValueService) ServiceManager.getSystemServiceInterface("keyValueStoreService");

    /**
     * Path of the items resource; it is the uri in the root listing and the substring that
     * sendOnDataChangeMessage requires in an event URL.
     */
    private static final String KVS_ITEMS_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_ITEM);

    /**
     * Newest unsent change for each subscribed id: update() puts it, and sendOnDataChangeMessage
     * removes it when firing. A second change for the same id before a send overwrites the first,
     * so only the latest is delivered.
     */
    private final Map<String, ItemObject> mPendingItemObjects = new ConcurrentHashMap<>();

    /**
     * Subscribed element ids, kept free of duplicates by the contains check in doSubscribe. Being
     * copy-on-write, loops over it run on a snapshot, so removing during iteration in
     * doUnsubscribe does not throw.
     */
    private final List<String> mSubscriptionUuidsList = new CopyOnWriteArrayList<>();

    private final ViwiObjectJsonConverter mViwiObjectJsonConverter = new ViwiObjectJsonConverter();

    /**
     * Built once when the class loads and shared by all instances; getServiceObject returns it,
     * and root GETs attach it outside ViWi 1.6.0.
     */
    private static ServiceObject sServiceObject = constructServiceObject();

    /**
     * Routes on pathInfo in this order: any path containing the items resource id is handled as an
     * item request, a path equal to the service id once every slash is removed gets the resource
     * listing, and anything else gets 400.
     */
    @Override
    protected void doGet(String pathInfo, String element, Map<String, String[]> parameterMap,
                         ViwiRequestResultHandler requestResultHandler) {
        Log.d(LOG_TAG, "doGet in " + getClass().getSimpleName() + " element: " + element);
        ResponseObject responseGet = null;
        String uuidInRequest = element;
        if (pathInfo.contains(OnlineKvs.Resources.RESOURCE_ITEMS.getResourceId())) {
            if (uuidInRequest == null || uuidInRequest.isEmpty()) {
                String keyName;
                String owner;
                String upToDate;

                // Only the first value of each parameter is used, so name=a&name=b filters by "a".
                // A missing filter is passed as null; a query holding only unrelated parameters
                // therefore behaves like an unfiltered one.
                if (parameterMap.size() > 0) {
                    String[] keyNameArray = parameterMap.get(KEYNAME);
                    String[] ownerArray = parameterMap.get(NAME_OWNER);
                    String[] upToDateArray = parameterMap.get(NAME_UPTODATE);

                    if (null != keyNameArray && keyNameArray.length > 0) {
                        keyName = keyNameArray[0];
                    } else {
                        keyName = null;
                    }
                    if (null != ownerArray && ownerArray.length > 0) {
                        owner = ownerArray[0];
                    } else {
                        owner = null;
                    }
                    if (null != upToDateArray && upToDateArray.length > 0) {
                        upToDate = upToDateArray[0];
                    } else {
                        upToDate = null;
                    }
                    responseGet = mapToResponseObject(mKeyValService.obtainResource(keyName, owner, upToDate));
                } else {
                    // no parameters found, query without filters
                    responseGet = mapToResponseObject(mKeyValService.obtainResource(null, null, null));
                }
                // For a successful query, data that is not a List is replaced by an empty list, so
                // clients always get a list; list elements are cast without checking.
                if (null != responseGet && StatusState.OK.equals(responseGet.getStatus())) {
                    List<HashMap<String, Object>> dataList = new ArrayList<>();
                    Object data = responseGet.getData();
                    if (data instanceof List) {
                        dataList = (List<HashMap<String, Object>>) data;
                    }
                    responseGet.setData(dataList);
                }


            } else {
                // element was found
                responseGet = mapToResponseObject(mKeyValService.obtainValue(uuidInRequest));

                // A successful single-value read must carry a Map or null as data; any other type
                // makes this cast throw ClassCastException.
                if (null != responseGet && StatusState.OK.equals(responseGet.getStatus())) {
                    responseGet.setData((Map<String, Object>) responseGet.getData());
                }
            }
        } else if (pathInfo.replace("/", "").contentEquals(OnlineKvs.getInstance().getServiceId())) {
            responseGet = new ResponseObject();

            // Add all resources of this service to the responseObject
            List<HashMap<String, Object>> dataResponseJsonList = new ArrayList<>();

            Map<String , String> resourceMap = new HashMap<>();
            resourceMap.put(OnlineKvs.Resources.RESOURCE_ITEMS.getResourceId(), KVS_ITEMS_URI);

            for (Map.Entry<String, String> entry : resourceMap.entrySet()) {
                ViwiObject viwiObject = new ViwiObject();
                // The id is built from the resource path with all slashes removed plus the
                // resource name, so it depends only on those two strings.
                viwiObject.setId(mViwiServiceUtil.generateUuid(entry.getValue().replaceAll("/", ""), entry.getKey()));
                viwiObject.setName(entry.getKey());
                viwiObject.setUri(entry.getValue());
                Map<String, Object> jsonMap = mViwiObjectJsonConverter.toJsonMap(viwiObject);
                dataResponseJsonList.add((HashMap<String, Object>) jsonMap);
            }

            responseGet.setData(dataResponseJsonList);
            responseGet.setStatus(StatusState.OK);
            // Add the ServiceObject (ViWi versions other than 1.6.0)
            if(!isViWi_1_6_0() && pathInfo.contentEquals("/" + OnlineKvs.getInstance().getServiceId())) {
                responseGet.setService(sServiceObject);
            }


            // The handler is already set here; returning skips the shared set at the end, which
            // would otherwise set it a second time.
            requestResultHandler.set(responseGet);
            return;

            // HTTP 400 if wrong http uri
        } else {
            responseGet = setResponseErrorMessage(400, "Bad request. Request not on resource or element level.");
        }
        requestResultHandler.set(responseGet);
    }

    /**
     * Chooses among three POST paths: outside 1.6.0 with ids found in the path or parameters, each
     * id is forwarded; with an element, one value is forwarded and the backend result is awaited;
     * otherwise the payload is forwarded as a new resource. Any null response on these paths
     * becomes 429.
     */
    @Override
    protected void doPost(String pathInfo, String element, Map<String, String[]> parameterMap, Object jsonPayload,
                          ViwiRequestResultHandler requestResultHandler) {

        ResponseObject responsePost = null;

        if (pathInfo.contains(OnlineKvs.getInstance().getServiceId() + "/" + OnlineKvs.Resources.RESOURCE_ITEMS.getResourceId())) {
            Log.d(LOG_TAG, "do Post in " + getClass().getSimpleName());
            ItemObject item = new ItemObject();
            String[] ids = null;
            // In ViWi 1.6.0 ids stays null, so a request that names an element always takes the
            // single-element branch.
            if(!isViWi_1_6_0()) {
                ids = mViwiServiceUtil.getIdsFromPath(element, parameterMap);
            }

            if(!isViWi_1_6_0() && ids != null) {
                responsePost = forwardElements(jsonPayload, ids, item);
             } else if (null != element && !element.isEmpty()) {
                // Without a payload the item is an empty ItemObject, and only the id set below is
                // forwarded.
                if (null != jsonPayload) {
                    // payload was found
                    item = (ItemObject) new ItemObjectJsonConverter().fromJsonString(jsonPayload.toString());
                }
                // return result from keyval service
                KeyValueStoreRequestResultHandler kvsRequestResultHandler = new KeyValueStoreRequestResultHandler();
                item.setId(element);
                responsePost = mapToResponseObject(mKeyValService.forwardValue(itemObjectToMap(item), kvsRequestResultHandler));
                // A 200 from forwardValue only means the value was accepted; the thread then
                // blocks up to POST_BACKEND_TIMEOUT seconds, and the backend's result map replaces
                // the first response.
                if (null != responsePost && responsePost.getCode() == 200) {
                    Map<String, Object> objectMap = kvsRequestResultHandler.get(POST_BACKEND_TIMEOUT * 1000);
                    responsePost = mapToResponseObject(objectMap);
                }
            } else {
                // Answers 403 and returns at once, so this case never reaches the 429 fallback
                // below.
                if (null == jsonPayload) {
                    Log.e(LOG_TAG, "HTTP 403: Parameters are missing");
                    ResponseObject responseError = setResponseErrorMessage(403, "Parameters are missing");
                    requestResultHandler.set(responseError);
                    return;
                } else {
                    item = (ItemObject) new ItemObjectJsonConverter().fromJsonString(jsonPayload.toString());
                    responsePost = mapToResponseObject(mKeyValService.forwardResource(itemObjectToMap(item)));
                }
            }
        } else {
            Log.e(LOG_TAG, "Request not on resource or element level.");
            // HTTP 400 if wrong http uri
            responsePost = setResponseErrorMessage(400, "Request not on resource or element level.");
        }
        // Null covers every failure seen here: the key-value service returned a null or empty map,
        // or the backend wait produced none.
        if (null == responsePost) {
            Log.w(LOG_TAG, "Response timeout: Set http 429 error - too many requests");
            responsePost = setResponseErrorMessage(429, "Too many requests");
        }
        requestResultHandler.set(responsePost);
    }

    /**
     * Applies the same payload to each id in turn, without a result handler, and stops at the
     * first null or non-200 response. With ids [a, b, c] and a 404 for b, c is never forwarded and
     * the 404 is returned, while a stays forwarded. An empty ids array returns the blank
     * ResponseObject created below.
     */
    private ResponseObject forwardElements(Object jsonPayload, String[] ids, ItemObject item) {
        ResponseObject responsePost = new ResponseObject();
        if (null != jsonPayload) {
            item = (ItemObject) new ItemObjectJsonConverter().fromJsonString(jsonPayload.toString());
        }
        for (String uuid : ids) {
            item.setId(uuid);
            responsePost = mapToResponseObject(mKeyValService.forwardValue(itemObjectToMap(item), null));
            Log.d(LOG_TAG, "Forwarded element " + uuid + " to keyValueService");
            if (null == responsePost || responsePost.getCode() != 200) {
                return responsePost;
            }
        }
        return responsePost;
    }

    @Override
    protected void doPut(String pathInfo, String element, Map<String, String[]> parameterMap, Object jsonPayload,
                         ViwiRequestResultHandler requestResultHandler) {
        // 404 under ViWi 1.6.0 and 403 for every other version; doDelete uses the same rule.
        int status = 404;
        if(!isViWi_1_6_0()) {
            status = 403;
        }
        mViwiServiceUtil.setResponseErrorMessage(status, "PUT is not allowed for this service", requestResultHandler);
    }

    @Override
    protected void doDelete(String pathInfo, String element, Map<String, String[]> parameterMap, ViwiRequestResultHandler requestResultHandler) {
        int status = 404;
        if(!isViWi_1_6_0()) {
            status = 403;
        }
        mViwiServiceUtil.setResponseErrorMessage(status, "DELETE is not allowed for this service", requestResultHandler);
    }

    /**
     * Special for PUSH communication. Subscribes to a specific UUID.
     */
    @Override
    protected void doSubscribe(String eventUrl, String element, Map<String, String[]> parameterMap,
                               ViwiRequestResultHandler requestResultHandler) {
        Log.d(LOG_TAG, "doSubscribe " + eventUrl + " " + element);

        if (element != null && !element.isEmpty()) {
            // Passes this object to the key-value service; a null or empty result map means the
            // key or user is unknown and leads to 404.
            ItemObject subscribeObj = mapToItemObject(mKeyValService.subscribe(element, this));
            if (subscribeObj != null) {
                // Only the first subscription for an element adds it to both lists; repeating the
                // request still returns the item without duplicating the entry.
                if (!mSubscriptionUuidsList.contains(element)) {
                    Log.d(LOG_TAG, "Add element " + element + " to subscriptionList");
                    mSubscriptionUuidsList.add(element);
                    mKeyValService.addToSubscriptionList(element);
                }
                // send success feedback
                requestResultHandler.set(subscribeObj);
            } else {
                // subscribe not possible, key or user do not exist
                Log.d(LOG_TAG, "Subscribe not possible, key or user do not exist in user map. ");
                mViwiServiceUtil.setResponseEventErrorMessage(
                        404, "Subscription uri invalid", requestResultHandler);
            }
        } else if (eventUrl.contains(OnlineKvs.Resources.RESOURCE_ITEMS.getResourceId())) {
            // wrong endpoint for subscription / event (no UUID found)
            mViwiServiceUtil.setResponseEventErrorMessage(
                    400, "SUBSCRIBE is not allowed on resource level", requestResultHandler);
        } else {
            // The element is checked before the URL, so this branch is reached only when there is
            // no element and the URL lacks the items resource id.
            mViwiServiceUtil.setResponseEventErrorMessage(
                    404, "Wrong event url: " + eventUrl, requestResultHandler);
        }
    }

    /**
     * Special for PUSH communication. Unsubscribes a specific uuid.
     */
    @Override
    protected void doUnsubscribe(String eventUrl, String element, Map<String, String[]> parameterMap) {
        Log.d(LOG_TAG, "doUnsubscribe " + eventUrl + " " + element);

        if (element != null && !element.isEmpty()) {
            // Ids are unique in the list, so at most one entry matches and is removed.
            for (String unsubscribeUuid : mSubscriptionUuidsList) {

                if (unsubscribeUuid.equals(element)) {

                    mSubscriptionUuidsList.remove(element);
                    mKeyValService.removeFromSubscriptionList(element);
                    Log.d(LOG_TAG, "Remove " + element + " from subscriptionlist.");
                }
            }
            // Runs after any unsubscribe with an element, even an unknown one: once no ids are
            // left, this object is removed as an observer of the key-value service.
            if (mSubscriptionUuidsList.isEmpty()) {
                mKeyValService.deleteObserver(this);
            }
        } else {
            Log.e(LOG_TAG, "Unsubscribe request malformed, no element for unsubscribe found ");
        }
    }

    /**
     * Builds an error response carrying only status, code and message, for callers here that
     * return it rather than set it on a handler directly.
     */
    private ResponseObject setResponseErrorMessage(final int errorCode, final String errorMessage) {
        ResponseObject resp = new ResponseObject();
        resp.setStatus(StatusState.ERROR);
        resp.setCode(errorCode);
        resp.setMessage(errorMessage);
        return resp;
    }

    /**
     * Copies only non-null fields, so an absent field has no key in the map at all; a null item
     * gives null, which is what forwardValue or forwardResource then receives.
     */
    private Map<String, Object> itemObjectToMap(final ItemObject itemObj) {
        if (itemObj == null) {
            Log.d(LOG_TAG, "ItemObject is null. Cannot create Map.");
            return null;
        }
        Map<String, Object> itemObjMap = new HashMap<>();
        if (itemObj.getName() != null) {
            itemObjMap.put(KEYNAME, itemObj.getName());
        }
        if (itemObj.getUpToDate() != null) {
            itemObjMap.put(NAME_UPTODATE, itemObj.getUpToDate());
        }
        if (itemObj.getId() != null) {
            itemObjMap.put(UUIDNAME, itemObj.getId());
        }
        if (itemObj.getOwner() != null) {
            itemObjMap.put(NAME_OWNER, itemObj.getOwner());
        }
        if (itemObj.getUri() != null) {
            itemObjMap.put(VIWI_OBJECT_URL, itemObj.getUri());
        }
        if (itemObj.getValue() != null) {
            itemObjMap.put(VALNAME, itemObj.getValue());
        }
        if (itemObj.getNewJobFromBackend() != null) {
            itemObjMap.put(KVS_NEWJOBFROMBACKEND_NAME, itemObj.getNewJobFromBackend());
        }
        return itemObjMap;
    }

    /**
     * Returns null for a null or empty map, and callers treat that null as a failure. Keys that
     * are absent leave their fields unset.
     */
    private ResponseObject mapToResponseObject(final Map<String, Object> map) {
        if (null == map || map.isEmpty()) {
            return null;
        }
        ResponseObject respObj = new ResponseObject();

        if (map.containsKey(NAME_CODE)) {
            respObj.setCode((int) map.get(NAME_CODE));
        }
        if (map.containsKey(NAME_DATA)) {
            respObj.setData(map.get(NAME_DATA));
        }
        if (map.containsKey(NAME_MESSAGE)) {
            respObj.setMessage(map.get(NAME_MESSAGE).toString());
        }
        if (map.containsKey(NAME_STATUS)) {
            String status = map.get(NAME_STATUS).toString();
            respObj.setStatus(StatusState.fromString(status));
        }
        if (map.containsKey(NAME_TIMESTAMP)) {
            respObj.setTimestamp((int) map.get(NAME_TIMESTAMP));
        }
        return respObj;
    }

    /**
     * Reverse of itemObjectToMap. upToDate must already be a Boolean, while owner and
     * newJobFromBackend are parsed from their string forms.
     */
    private ItemObject mapToItemObject(final Map<String, Object> map) {
        if (map == null || map.isEmpty()) {
            return null;
        }
        ItemObject itemObj = new ItemObject();

        if (map.containsKey(KEYNAME)) {
            itemObj.setName(map.get(KEYNAME).toString());
        }
        if (map.containsKey(VIWI_OBJECT_URL)) {
            itemObj.setUri(map.get(VIWI_OBJECT_URL).toString());
        }
        if (map.containsKey(UUIDNAME)) {
            itemObj.setId(map.get(UUIDNAME).toString());
        }
        if (map.containsKey(NAME_OWNER)) {
            itemObj.setOwner(Owner.fromString(map.get(NAME_OWNER).toString()));
        }
        if (map.containsKey(NAME_UPTODATE)) {
            itemObj.setUpToDate((Boolean) map.get(NAME_UPTODATE));
        }
        if (map.containsKey(VALNAME)) {
            itemObj.setValue(map.get(VALNAME).toString());
        }
        if (map.containsKey(KVS_NEWJOBFROMBACKEND_NAME)) {
            itemObj.setNewJobFromBackend(NewJobFromBackend.fromString(map.get(KVS_NEWJOBFROMBACKEND_NAME).toString()));
        }

        return itemObj;
    }

    /**
     * Sends only when periodicFlag is explicitly false (null counts as no) and the event URL
     * contains the items path. Each subscribed id with a pending change fires one event, and that
     * change is removed so it is not sent again.
     */
    @Override
    protected void sendOnDataChangeMessage(String eventUrl, Map<String, String[]> parameterMap, final Boolean periodicFlag, ViwiDataListener dataListener) {


        if (dataListener == null) {
            Log.d(LOG_TAG, "SendOnDataChangeMessage (" + eventUrl + "): No dataListener");
            return;
        }

        // only non-periodic changes on the items resource are sent
        if ((null != periodicFlag && !periodicFlag.booleanValue()) && null != eventUrl && eventUrl.contains(KVS_ITEMS_URI)) {
            if (!mSubscriptionUuidsList.isEmpty()) {
                for (String subscribedKey : mSubscriptionUuidsList) {
                    ItemObject updatedItemObject = mPendingItemObjects.remove(subscribedKey);
                    if (null != updatedItemObject) {
                        dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, updatedItemObject);
                    }
                }
            }
            // Drops pending changes for ids that were unsubscribed between update() and this send;
            // otherwise a stale change would be delivered if that id were subscribed again.
            mPendingItemObjects.keySet().retainAll(mSubscriptionUuidsList);
        }
    }

    @Override
    public void update(Observable obs, Object arg) {
        // Arguments that are not maps are ignored. Nothing is sent from here: a change for a
        // subscribed id waits in mPendingItemObjects until sendOnDataChangeMessage drains it.
        if (arg instanceof Map) {
            ItemObject itemObj = mapToItemObject((Map<String, Object>) arg);

            if (itemObj != null) {
                if (mSubscriptionUuidsList != null && mSubscriptionUuidsList.size() > 0) {
                    if (mSubscriptionUuidsList.contains(itemObj.getId())) {
                        mPendingItemObjects.put(itemObj.getId(), itemObj);
                        Log.d(LOG_TAG, "Updated Object with UUID: " + itemObj.getId() + " and keyname " + itemObj.getName());
                        startUpdateLimitTimer();
                    } else {
                        Log.e(LOG_TAG, ": No subscription for uuid: " + itemObj.getId() + " registered.");
                    }
                } // else : no subscriptions available, do nothing
            } else {
                Log.e(LOG_TAG, "Updated ItemObject is null.");
            }
        }
    }

    @Override
    public ServiceObject getServiceObject() {
        return sServiceObject;
    }

    /**
     * Returns a new list on each call, holding the single items resource id, so callers may change
     * it without affecting this service.
     */
    @Override
    public List<String> getResourceList() {
        return new ArrayList<String>() {{
            add(OnlineKvs.Resources.RESOURCE_ITEMS.getResourceId());
        }};
    }

    /**
     * Builds the common ServiceObject for this service id and sets its versions to exactly one
     * entry, the service's own version.
     */
    private static ServiceObject constructServiceObject() {
        ServiceObject serviceObject = constructCommonServiceObject(OnlineKvs.getInstance().getServiceId());
        serviceObject.setVersions(new String[]{OnlineKvs.getInstance().getServiceVersion()});
        return serviceObject;
    }

    /**
     * Exact string match against the current ViWi version; doGet, doPost, doPut and doDelete use
     * it to pick their version-specific behaviour.
     */
    private boolean isViWi_1_6_0() {
        return "1.6.0".contentEquals(getCurrentViwiVersion());

    }
}
