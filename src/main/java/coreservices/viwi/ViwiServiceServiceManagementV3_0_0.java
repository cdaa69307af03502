/*
 * Serves a read-only service over five resources: transaction types, HTTP operation types, MQTT
 * operation types, transaction activation types and connection states. It reads every object from
 * the ViwiServiceServiceManagementDataV3_0_0 singleton. A GET either lists the five resources with
 * generated ids, when the path is the service id, or returns one element or a whole collection;
 * POST, PUT and DELETE are answered with 403. A successful subscribe stores the requested element
 * and registers this instance as an Observer of the data singleton. Its update() records the
 * changed uuid, flag and uri and starts the inherited update-limit timer, and
 * sendOnDataChangeMessage then reads that shared state to push snapshots or change events to the
 * data listener.
 */
package coreservices.viwi;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import mitetec.util.Log;

import org.eclipse.jetty.util.ajax.JSON;
import org.eclipse.jetty.util.ajax.JSONObjectConvertor;

import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.jsonconverter.ViwiObjectJsonConverter;
import viwi.common.v1_0.models.ResponseObject;
import viwi.common.v1_0.models.ServiceObject;
import viwi.common.v1_0.models.StatusState;
import viwi.common.v1_0.models.ViwiObject;
import viwi.servicemanagement.v3_0_0.ServiceManagement;
import viwi.servicemanagement.v3_0_0.models.ConnectionStateObject;
import viwi.servicemanagement.v3_0_0.models.HttpOperationTypeObject;
import viwi.servicemanagement.v3_0_0.models.MqttOperationTypeObject;
import viwi.servicemanagement.v3_0_0.models.TransactionActivationTypeObject;
import viwi.servicemanagement.v3_0_0.models.TransactionTypeObject;

/**
 * Overrides the request hooks of ViwiUrlData and implements Observer, so the data singleton can
 * hand change messages to update(). All subscription state lives in single instance fields, so
 * every subscription handled by one instance shares the same element and change data.
 */
public class ViwiServiceServiceManagementV3_0_0 extends ViwiUrlData implements Observer {
    private static final String LOG_TAG = ViwiServiceServiceManagementV3_0_0.class.getSimpleName();
    /**
     * Resource paths are resolved once at class load. doGet uses each path both as the listed uri
     * and, with slashes removed, as an input to the generated id.
     */
    private static final String VIWI_TRANSACTION_TYPES_URI =
            ViwiServiceUtil.getResourcePath(ViwiResource.CSM_TRANSACTION_TYPE);
    private static final String VIWI_HTTP_OPERATION_TYPES_URI =
            ViwiServiceUtil.getResourcePath(ViwiResource.CSM_HTTP_OPERATION_TYPE);
    private static final String VIWI_MQTT_OPERATION_TYPES_URI =
            ViwiServiceUtil.getResourcePath(ViwiResource.CSM_MQTT_OPERATION_TYPE);
    private static final String VIWI_CONNECTION_STATES_URI =
            ViwiServiceUtil.getResourcePath(ViwiResource.CSM_CONNECTION_STATE);
    private static final String VIWI_TRANSACTION_ACTIVATION_TYPES_URI =
            ViwiServiceUtil.getResourcePath(ViwiResource.CSM_TRANSACTION_ACTIVATION_TYPE);

    /**
     * Helper that builds the error responses and ids. Every 400, 403, 404 and 410 answer in this
     * class goes through it.
     */
    private final ViwiServiceUtil mViwiServiceUtil;
    /**
     * Turns each listed ViwiObject into a map in doGet before it is added to the response data.
     */
    private final ViwiObjectJsonConverter mViwiObjectJsonConverter;
    /**
     * Element given by the latest doSubscribe call; an empty string means the whole collection.
     * Because there is one field per instance, a later subscribe overwrites an earlier one, and
     * doUnsubscribe resets it to "". The periodic and change senders read it.
     */
    private final AtomicReference<String> mSubscriptionUuid;
    /**
     * The "uuid" of the last change message from update(). The change-event senders compare it
     * with mSubscriptionUuid to decide whether a single subscribed element changed.
     */
    private final AtomicReference<String> mChangedUuid;
    /**
     * The "changedMap" flag of the last change message. It only gates the whole-collection branch
     * of the change-event senders, not the single-element branch.
     */
    private final AtomicBoolean mResourceChanged;
    /**
     * The "uri" of the last change message. Change events are sent only when the decoded event url
     * contains this value.
     */
    private final AtomicReference<String> mChangedUri;

    /**
     * Built once during class initialisation and shared by all instances. For this reason the
     * ServiceManagement singleton must already answer getServiceId and getServiceVersion when this
     * class is first loaded.
     */
    private static ServiceObject sServiceObject = constructServiceObject();

    /**
     * Creates the helpers and empty atomic holders. mResourceChanged starts false, so no
     * whole-collection change event goes out before update() has set it.
     */
    public ViwiServiceServiceManagementV3_0_0() {
        mViwiServiceUtil = new ViwiServiceUtil();
        mViwiObjectJsonConverter = new ViwiObjectJsonConverter();
        mSubscriptionUuid = new AtomicReference<String>();
        mChangedUuid = new AtomicReference<String>();
        mResourceChanged = new AtomicBoolean(false);
        mChangedUri = new AtomicReference<String>();
        // JSON.registerConvertor writes to Jetty's static convertor registry. Each new instance
        // registers the same three convertors again, so these types are serialised through their
        // getters wherever Jetty's JSON class is used.
        JSON.registerConvertor(ViwiObject.class, new JSONObjectConvertor());
        JSON.registerConvertor(HttpOperationTypeObject.class, new JSONObjectConvertor());
        JSON.registerConvertor(MqttOperationTypeObject.class, new JSONObjectConvertor());
    }

    /**
     * Picks the branch from pathInfo. The service listing runs when pathInfo with all slashes
     * removed equals the service id. Otherwise the first resource whose id occurs anywhere in
     * pathInfo wins, so the order of the else-if chain matters if one resource id contains
     * another. A path matching neither gets a 400. The element lookups use the non-websocket
     * overloads, so a missing element becomes a plain 404 "Element (UUID) not found".
     */
    @Override
    protected void doGet(String pathInfo, String element, Map<String, String[]> parameterMap, ViwiRequestResultHandler requestResultHandler) {
        if(pathInfo.replace("/","").contentEquals(ServiceManagement.getInstance().getServiceId())) {
            //ServiceId
            ResponseObject responseObject = new ResponseObject();
            // Typed as a list of HashMap because the cast at the add below assumes toJsonMap
            // returns a HashMap instance.
            List<HashMap<String, Object>> dataResponseJsonList = new ArrayList<HashMap<String, Object>>();

            // A HashMap keyed by resource id. The listed resources therefore come out in hash
            // iteration order, not in the order they are put here.
            Map<String, String> resourceMap = new HashMap<String, String>();
            resourceMap.put(ViwiResource.CSM_TRANSACTION_TYPE.getResourceId(), VIWI_TRANSACTION_TYPES_URI);
            resourceMap.put(ViwiResource.CSM_HTTP_OPERATION_TYPE.getResourceId(), VIWI_HTTP_OPERATION_TYPES_URI);
            resourceMap.put(ViwiResource.CSM_MQTT_OPERATION_TYPE.getResourceId(), VIWI_MQTT_OPERATION_TYPES_URI);
            resourceMap.put(ViwiResource.CSM_TRANSACTION_ACTIVATION_TYPE.getResourceId(), VIWI_TRANSACTION_ACTIVATION_TYPES_URI);
            resourceMap.put(ViwiResource.CSM_CONNECTION_STATE.getResourceId(), VIWI_CONNECTION_STATES_URI);

            for (Map.Entry<String, String> entry : resourceMap.entrySet()) {
                ViwiObject viwiObject = new ViwiObject();
                // The id is generated from the resource path with every slash removed plus the
                // resource id. Each resource thus passes the same pair to generateUuid on every
                // request.
                viwiObject.setId(mViwiServiceUtil.generateUuid(entry.getValue().replaceAll("/", ""), entry.getKey()));
                viwiObject.setName(entry.getKey());
                viwiObject.setUri(entry.getValue());
                Map<String, Object> jasonMap = mViwiObjectJsonConverter.toJsonMap(viwiObject);
                dataResponseJsonList.add((HashMap<String, Object>) jasonMap);
            }
            // The data holds exactly one entry per resource, five in all, whatever element or
            // parameters were given.
            responseObject.setData(dataResponseJsonList);
            responseObject.setStatus(StatusState.OK);
            // Only an exact "/" + service id path gets the service object attached. For a service
            // id "abc", "/abc" includes it, while "/abc/" passes the first test but returns the
            // listing without it.
            if (pathInfo.contentEquals("/" + ServiceManagement.getInstance().getServiceId())) {
                responseObject.setService(sServiceObject);
            }
            // The listing is handed to the result handler in one call, and no error message is set
            // on this branch.
            requestResultHandler.set(responseObject);
        }
        //Resources
        else if (pathInfo.contains(ViwiResource.CSM_TRANSACTION_TYPE.getResourceId())) {
            //TransactionType
            sendTransactionTypeResponse(element, requestResultHandler, getExpandLevel(parameterMap), "Element (UUID) not found");
        }
        else if (pathInfo.contains(ViwiResource.CSM_HTTP_OPERATION_TYPE.getResourceId())) {
            //HttpOperationType
            sendHttpOperationTypeResponse(element, requestResultHandler, "Element (UUID) not found");
        }
        else if (pathInfo.contains(ViwiResource.CSM_MQTT_OPERATION_TYPE.getResourceId())) {
            //MqttOperationType
            sendMqttOperationTypeResponse(element, requestResultHandler, "Element (UUID) not found");
        }
        else if (pathInfo.contains(ViwiResource.CSM_TRANSACTION_ACTIVATION_TYPE.getResourceId())) {
            //TransactionActivationType
            sendTransactionActivationTypeResponse(element, requestResultHandler, "Element (UUID) not found");
        }
        else if (pathInfo.contains(ViwiResource.CSM_CONNECTION_STATE.getResourceId())) {
            //ConnectionState
            sendConnectionStateResponse(element, requestResultHandler, "Element (UUID) not found");
        }
        else {
            //No Service nor Resource
            mViwiServiceUtil.setResponseErrorMessage(400, "URL is wrong", requestResultHandler);
        }

    }

    /**
     * Every write hook answers 403 whatever the path, so nothing in the data singleton is changed
     * through this class.
     */
    @Override
    protected void doPost(String pathInfo, String element, Map<String, String[]> parameterMap, Object jsonPayload, ViwiRequestResultHandler requestResultHandler) {
        mViwiServiceUtil.setResponseErrorMessage(403, "POST Request on VTTL is Forbidden", requestResultHandler);
    }

    /**
     * Same fixed 403 as POST, with its own message text.
     */
    @Override
    protected void doPut(String pathInfo, String element, Map<String, String[]> parameterMap, Object jsonPayload, ViwiRequestResultHandler requestResultHandler) {
        mViwiServiceUtil.setResponseErrorMessage(403, "PUT Request on VTTL is Forbidden", requestResultHandler);
    }

    /**
     * DELETE is refused for the service and every resource alike.
     */
    @Override
    protected void doDelete(String pathInfo, String element, Map<String, String[]> parameterMap, ViwiRequestResultHandler requestResultHandler) {
        mViwiServiceUtil.setResponseErrorMessage(403, "DELETE is not allowed for this service", requestResultHandler);
    }

    /**
     * Dispatches on the event url with the same resource order as doGet. It uses the five-argument
     * overloads with the websocket flag set, so a missing element becomes a 404 event error rather
     * than a plain one. An unknown event url also gets a 404 event error and returns early.
     */
    @Override
    protected void doSubscribe(String eventUrl, String element, Map<String, String[]> parameterMap, ViwiRequestResultHandler requestResultHandler) {
        boolean responseSent;
        // Stored before any check, so the element stays recorded even when the url is unknown or
        // the lookup fails. The periodic senders use it from then on.
        mSubscriptionUuid.set(element);
        Log.d(LOG_TAG, " doSubscribe on eventUrl=" + eventUrl + ", element=" + element);

        if (eventUrl.contains(ViwiResource.CSM_TRANSACTION_TYPE.getResourceId())) {
            //TransactionType
            responseSent = sendTransactionTypeResponse(element, requestResultHandler, getExpandLevel(parameterMap), "Subscription uri invalid", true);
        }
        else if (eventUrl.contains(ViwiResource.CSM_HTTP_OPERATION_TYPE.getResourceId())) {
            //HttpOperationType
            responseSent = sendHttpOperationTypeResponse(element, requestResultHandler, "Subscription uri invalid", true);
        }
        else if (eventUrl.contains(ViwiResource.CSM_MQTT_OPERATION_TYPE.getResourceId())) {
            //MqttOperationType
            responseSent = sendMqttOperationTypeResponse(element, requestResultHandler, "Subscription uri invalid", true);
        }
        else if (eventUrl.contains(ViwiResource.CSM_TRANSACTION_ACTIVATION_TYPE.getResourceId())) {
            //TransactionActivationType
            responseSent = sendTransactionActivationTypeResponse(element, requestResultHandler, "Subscription uri invalid", true);
        }
        else if (eventUrl.contains(ViwiResource.CSM_CONNECTION_STATE.getResourceId())) {
            //ConnectionState
            responseSent = sendConnectionStateResponse(element, requestResultHandler, "Subscription uri invalid", true);
        }
        else {
            //No Resource
            mViwiServiceUtil.setResponseEventErrorMessage(404,"Wrong event url: " + eventUrl, requestResultHandler);
            // Returning here skips the observer registration below, so an unknown event url never
            // leads to update() calls.
            return;
        }

        // False only when a single element was asked for and the data singleton had no object for
        // it; the 404 has then already been set.
        if (responseSent) {
            // java.util.Observable.addObserver ignores an observer that is already registered.
            // Subscribing again therefore does not cause duplicate update() calls.
            ViwiServiceServiceManagementDataV3_0_0.getInstance().addObserver(this);
        }
    }

    /**
     * Clears the stored element to "" rather than null, because the senders call isEmpty and
     * contentEquals on it. It then detaches from the data singleton so no further change messages
     * arrive.
     */
    @Override
    protected void doUnsubscribe(String eventUrl, String element, Map<String, String[]> parameterMap) {
        Log.d(LOG_TAG, "doUnsubscribe " + eventUrl + " " + element);
        mSubscriptionUuid.set("");
        ViwiServiceServiceManagementDataV3_0_0.getInstance().deleteObserver(this);
    }

    /**
     * Synchronized on this instance, so a periodic send and a change send never interleave their
     * reads of the shared atomic fields. A missing listener is only logged, and nothing is sent.
     */
    @Override
    protected synchronized void sendOnDataChangeMessage(String eventUrl, Map<String, String[]> parameterMap, Boolean periodicFlag, ViwiDataListener dataListener) {
        if (dataListener == null) {
            Log.d(LOG_TAG, "SendOnDataChangeMessage (" + eventUrl + "):" + " No dataListener");
            return;
        }
        // The periodic path sends the current state of the matching resource every time, whatever
        // the last change message said.
        if (periodicFlag) { //periodicUpdate
            if (eventUrl.contains(ViwiResource.CSM_TRANSACTION_TYPE.getResourceId())) {
                //TransactionType
                sendTransactionTypePeriodicUpdates(eventUrl, parameterMap, dataListener);
            }
            else if (eventUrl.contains(ViwiResource.CSM_HTTP_OPERATION_TYPE.getResourceId())) {
                //HttpOperationType
                sendHttpOperationTypePeriodicUpdates(eventUrl, parameterMap, dataListener);
            }
            else if (eventUrl.contains(ViwiResource.CSM_MQTT_OPERATION_TYPE.getResourceId())) {
                //MqttOperationType
                sendMqttOperationTypePeriodicUpdates(eventUrl, parameterMap, dataListener);
            }
            else if (eventUrl.contains(ViwiResource.CSM_TRANSACTION_ACTIVATION_TYPE.getResourceId())) {
                //TransactionActivationType
                sendTransactionActivationTypePeriodicUpdates(eventUrl, parameterMap, dataListener);
            }
            else if (eventUrl.contains(ViwiResource.CSM_CONNECTION_STATE.getResourceId())) {
                //ConnectionState
                sendConnectionStatePeriodicUpdates(eventUrl, parameterMap, dataListener);
            }
        } else { //Change Event
            // The change path needs the url decoded before comparing it with mChangedUri, which
            // update() took unencoded from the change message.
            try {
                // Decoding turns escapes such as %2F back into "/" and %23 into "#", so the split
                // below sees the real fragment separator.
                String decodeEventUri = URLDecoder.decode(eventUrl, "UTF-8");
                // Drops everything from the first "#" and appends "/". An event url "/svc/res#evt"
                // becomes "/svc/res/", which then contains a changed uri of "/svc/res/" or
                // "/svc/".
                decodeEventUri = decodeEventUri.split("#")[0] + "/";
                // Only urls under the changed uri go on to the per-resource senders. The resource
                // is then picked from the raw eventUrl, not the decoded one.
                if (decodeEventUri.contains(mChangedUri.get())) {
                    if (eventUrl.contains(ViwiResource.CSM_TRANSACTION_TYPE.getResourceId())) {
                        //TransactionType
                        sendTransactionTypeUpdatesOnChangeEvent(eventUrl, parameterMap, dataListener);
                    }
                    else if (eventUrl.contains(ViwiResource.CSM_HTTP_OPERATION_TYPE.getResourceId())) {
                        //HttpOperationType
                        sendHttpOperationTypeUpdatesOnChangeEvent(eventUrl, parameterMap, dataListener);
                    }
                    else if (eventUrl.contains(ViwiResource.CSM_MQTT_OPERATION_TYPE.getResourceId())) {
                        //MqttOperationType
                        sendMqttOperationTypeUpdatesOnChangeEvent(eventUrl, parameterMap, dataListener);
                    }
                    else if (eventUrl.contains(ViwiResource.CSM_TRANSACTION_ACTIVATION_TYPE.getResourceId())) {
                        //TransactionActivationType
                        sendTransactionActivationTypeUpdatesOnChangeEvent(eventUrl, parameterMap, dataListener);
                    }
                    else if (eventUrl.contains(ViwiResource.CSM_CONNECTION_STATE.getResourceId())) {
                        //ConnectionState
                        sendConnectionStateUpdatesOnChangeEvent(eventUrl, parameterMap, dataListener);
                    }
                }
            } catch (UnsupportedEncodingException ex) {
                // Every Java platform must support UTF-8, so this branch only meets the checked
                // exception declared by URLDecoder.decode.
                Log.w(LOG_TAG, " eventURL was not encoded" + eventUrl);
                return;
            }
        }
    }

    /**
     * Expects the change message to be a Map with a String "uuid", a Boolean "changedMap" and a
     * String "uri". A null message is ignored.
     */
    @Override
    public void update(Observable o, Object messageObject) {
        if (null != messageObject) {
            // Each valid value is stored even when another key is missing or has the wrong type,
            // but the timer starts only if all three are valid. A partial message can therefore
            // change the state that the next timer-driven send reads.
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
                mResourceChanged.set((boolean) mapChangedObject);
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
                // Starts the inherited update-limit timer only for a complete message; sending is
                // left to that timer rather than done here.
                this.startUpdateLimitTimer();
            }
        }
    }

    /**
     * Copies the non-null values of the singleton's map into a new list, in the map's iteration
     * order. Callers can pass the list on without holding the map, and an empty map yields an
     * empty list rather than null.
     */
    private List<TransactionTypeObject> retrieveTransactionTypeObjectList() {
        List<TransactionTypeObject> transactionTypeObjectList = new ArrayList<>();

        // The map is fetched again on every call, so each response reflects the singleton's
        // contents at that moment.
        for (Map.Entry<String, TransactionTypeObject> entry : ViwiServiceServiceManagementDataV3_0_0.getInstance().getTransactionTypeObjectMap().entrySet()) {
            TransactionTypeObject transactionTypeObject = entry.getValue();
            if (null != transactionTypeObject) {
                transactionTypeObjectList.add(transactionTypeObject);
            }
        }
        return transactionTypeObjectList;
    }

    /**
     * Same copy-out of non-null values as for transaction types, for HTTP operation types.
     */
    private List<HttpOperationTypeObject> retrieveHttpOperationTypeObjectList() {
        List<HttpOperationTypeObject> httpOperationTypeObjectList = new ArrayList<>();

        for (Map.Entry<String, HttpOperationTypeObject> entry : ViwiServiceServiceManagementDataV3_0_0.getInstance().getHttpOperationTypeObjectMap().entrySet()) {
            HttpOperationTypeObject httpOperationTypeObject = entry.getValue();
            if (null != httpOperationTypeObject) {
                httpOperationTypeObjectList.add(httpOperationTypeObject);
            }
        }
        return httpOperationTypeObjectList;
    }

    /**
     * Same copy-out for MQTT operation types; null values in the map are skipped.
     */
    private List<MqttOperationTypeObject> retrieveMqttOperationTypeObjectList() {
        List<MqttOperationTypeObject> mqttOperationTypeObjectList = new ArrayList<>();

        for (Map.Entry<String, MqttOperationTypeObject> entry : ViwiServiceServiceManagementDataV3_0_0.getInstance().getMqttOperationTypeObjectMap().entrySet()) {
            MqttOperationTypeObject mqttOperationTypeObject = entry.getValue();
            if (null != mqttOperationTypeObject) {
                mqttOperationTypeObjectList.add(mqttOperationTypeObject);
            }
        }
        return mqttOperationTypeObjectList;
    }

    /**
     * Same copy-out for transaction activation types.
     */
    private List<TransactionActivationTypeObject> retrieveTransactionActivationTypeObjectList() {
        List<TransactionActivationTypeObject> transactionActivationTypeObjectList = new ArrayList<>();

        for (Map.Entry<String, TransactionActivationTypeObject> entry : ViwiServiceServiceManagementDataV3_0_0.getInstance().getTransactionActivationTypeObjectMap().entrySet()) {
            TransactionActivationTypeObject transactionActivationTypeObject = entry.getValue();
            if (null != transactionActivationTypeObject) {
                transactionActivationTypeObjectList.add(transactionActivationTypeObject);
            }
        }
        return transactionActivationTypeObjectList;
    }

    /**
     * Same copy-out for connection states. It reads getConnectionStateTypeObjectMap, the map that
     * the single-element lookups use as well.
     */
    private List<ConnectionStateObject> retrieveConnectionStateTypeObjectList() {
        List<ConnectionStateObject> connectionStateObjectList = new ArrayList<>();

        for (Map.Entry<String, ConnectionStateObject> entry : ViwiServiceServiceManagementDataV3_0_0.getInstance().getConnectionStateTypeObjectMap().entrySet()) {
            ConnectionStateObject connectionStateObject = entry.getValue();
            if (null != connectionStateObject) {
                connectionStateObjectList.add(connectionStateObject);
            }
        }
        return connectionStateObjectList;
    }

    /**
     * Send a TransactionTypeObject response to the client
     * @param element The element to send the response for, if empty return all
     * @param requestResultHandler convenience instance to handle websocket events
     * @param expandLevel Expand Level to be considered
     */
    private boolean sendTransactionTypeResponse(String element, ViwiRequestResultHandler requestResultHandler, int expandLevel, String responseErrorMessage) {
        // GET form: the false flag makes a missing element produce a plain 404 instead of an event
        // error.
        return sendTransactionTypeResponse(element, requestResultHandler, expandLevel, responseErrorMessage, false);
    }
    /**
     * Returns true once a result is on the handler and false after a 404. doSubscribe relies on
     * this to decide whether to register as an observer. The expandLevel argument is accepted but
     * not used in the body.
     */
    private boolean sendTransactionTypeResponse(String element, ViwiRequestResultHandler requestResultHandler, int expandLevel, String responseErrorMessage, boolean isWebSocketErrorMessage) {
        //TODO consider Expand Level

        //Get
        if (null == element || element.isEmpty()) { //All
            // A null or empty element returns the whole collection, which may be an empty list,
            // and always counts as success.
            List<TransactionTypeObject> transactionTypeObjectList = retrieveTransactionTypeObjectList();
            requestResultHandler.set(transactionTypeObjectList);
        } else { //One Element
            // The element string is passed straight to the data singleton as the lookup key.
            TransactionTypeObject transactionTypeObject = ViwiServiceServiceManagementDataV3_0_0.getInstance().getTransactionTypeObject(element);
            if (null == transactionTypeObject) {
                // The error carries whichever message the caller chose, "Element (UUID) not found"
                // for GET or "Subscription uri invalid" for subscribe.
                updateResponseErrorMessage(responseErrorMessage, requestResultHandler, isWebSocketErrorMessage);
                return false;
            }
            requestResultHandler.set(transactionTypeObject);
        }
        return true;
    }

    /**
     * Send a HttpOperationTypeObject response to the client
     * @param element The element to send the response for, if empty return all
     * @param requestResultHandler convenience instance to handle websocket events
     */
    private boolean sendHttpOperationTypeResponse(String element, ViwiRequestResultHandler requestResultHandler, String responseErrorMessage) {
        // GET form for HTTP operation types, with no expand level because doGet passes none for
        // this resource.
        return sendHttpOperationTypeResponse(element, requestResultHandler, responseErrorMessage, false);
    }
    /**
     * Same all-or-one pattern: true after a list or a found element, false after the 404 from
     * updateResponseErrorMessage.
     */
    private boolean sendHttpOperationTypeResponse(String element, ViwiRequestResultHandler requestResultHandler, String responseErrorMessage, boolean isWebSocketErrorMessage) {
        //Get
        if (null == element || element.isEmpty()) { //All
            List<HttpOperationTypeObject> httpOperationTypeObjectList = retrieveHttpOperationTypeObjectList();
            requestResultHandler.set(httpOperationTypeObjectList);
        } else { //One Element
            HttpOperationTypeObject httpOperationTypeObject = ViwiServiceServiceManagementDataV3_0_0.getInstance().getHttpOperationTypeObject(element);
            if (null == httpOperationTypeObject) {
                updateResponseErrorMessage(responseErrorMessage, requestResultHandler, isWebSocketErrorMessage);
                return false;
            }
            requestResultHandler.set(httpOperationTypeObject);
        }
        return true;
    }

    /**
     * Send a MqttOperationTypeObject response to the client
     * @param element The element to send the response for, if empty return all
     * @param requestResultHandler convenience instance to handle websocket events
     */
    private boolean sendMqttOperationTypeResponse(String element, ViwiRequestResultHandler requestResultHandler, String responseErrorMessage) {
        // GET form for MQTT operation types; the false flag selects the plain 404.
        return sendMqttOperationTypeResponse(element, requestResultHandler, responseErrorMessage, false);
    }
    /**
     * Same all-or-one pattern for MQTT operation types, with the same true or false result used by
     * doSubscribe.
     */
    private boolean sendMqttOperationTypeResponse(String element, ViwiRequestResultHandler requestResultHandler, String responseErrorMessage, boolean isWebSocketErrorMessage) {
        //Get
        if (null == element || element.isEmpty()) { //All
            List<MqttOperationTypeObject> mqttOperationTypeObjectList = retrieveMqttOperationTypeObjectList();
            requestResultHandler.set(mqttOperationTypeObjectList);
        } else { //One Element
            MqttOperationTypeObject mqttOperationTypeObject = ViwiServiceServiceManagementDataV3_0_0.getInstance().getMqttOperationTypeObject(element);
            if (null == mqttOperationTypeObject) {
                updateResponseErrorMessage(responseErrorMessage, requestResultHandler, isWebSocketErrorMessage);
                return false;
            }
            requestResultHandler.set(mqttOperationTypeObject);
        }
        return true;
    }

    /**
     * Send a TransactionActivationTypeObject response to the client
     * @param element The element to send the response for, if empty return all
     * @param requestResultHandler convenience instance to handle websocket events
     * @param viwiResponseErrorMessage404 an TransactionActivationType error message
     */
    private boolean sendTransactionActivationTypeResponse(String element, ViwiRequestResultHandler requestResultHandler, String viwiResponseErrorMessage404) {
        // GET form for transaction activation types, passing the caller's 404 text through
        // unchanged.
        return sendTransactionActivationTypeResponse(element, requestResultHandler, viwiResponseErrorMessage404, false);
    }
    /**
     * Same all-or-one pattern; viwiResponseErrorMessage404 is used only when a single element is
     * missing.
     */
    private boolean sendTransactionActivationTypeResponse(String element, ViwiRequestResultHandler requestResultHandler, String viwiResponseErrorMessage404, boolean isWebSocketErrorMessage) {
        //Get
        if (null == element || element.isEmpty()) { //All
            List<TransactionActivationTypeObject> transactionActivationTypeObjectList = retrieveTransactionActivationTypeObjectList();
            requestResultHandler.set(transactionActivationTypeObjectList);
        } else { //One Element
            TransactionActivationTypeObject transactionActivationTypeObject = ViwiServiceServiceManagementDataV3_0_0.getInstance().getTransactionActivationTypeObject(element);
            if (null == transactionActivationTypeObject) {
                updateResponseErrorMessage(viwiResponseErrorMessage404, requestResultHandler, isWebSocketErrorMessage);
                return false;
            }
            requestResultHandler.set(transactionActivationTypeObject);
        }
        return true;
    }

    /**
     * Send a ConnectionStateObject response to the client
     * @param element The element to send the response for, if empty return all
     * @param requestResultHandler convenience instance to handle websocket events
     * @param viwiResponseErrorMessage404 an ConnectionState error message
     */
    private boolean sendConnectionStateResponse(String element, ViwiRequestResultHandler requestResultHandler, String viwiResponseErrorMessage404) {
        // GET form for connection states; the false flag selects the plain 404.
        return sendConnectionStateResponse(element, requestResultHandler, viwiResponseErrorMessage404, false);
    }
    /**
     * Same all-or-one pattern for connection states, with lookups going through
     * getConnectionStateTypeObject.
     */
    private boolean sendConnectionStateResponse(String element, ViwiRequestResultHandler requestResultHandler, String viwiResponseErrorMessage404, boolean isWebSocketErrorMessage) {
        //Get
        if (null == element || element.isEmpty()) { //All
            List<ConnectionStateObject> connectionStateObjectList = retrieveConnectionStateTypeObjectList();
            requestResultHandler.set(connectionStateObjectList);
        } else { //One Element
            ConnectionStateObject connectionStateObject = ViwiServiceServiceManagementDataV3_0_0.getInstance().getConnectionStateTypeObject(element);
            if (null == connectionStateObject) {
                updateResponseErrorMessage(viwiResponseErrorMessage404, requestResultHandler, isWebSocketErrorMessage);
                return false;
            }
            requestResultHandler.set(connectionStateObject);
        }
        return true;
    }

    /**
     *
     * @param responseErrorMessage error message to be displayed
     * @param requestResultHandler convenience instance to handle websocket events
     * @param isWebSocketErrorMessage true in case of an event, false in case of normal request
     */
    private void updateResponseErrorMessage(String responseErrorMessage, ViwiRequestResultHandler requestResultHandler, boolean isWebSocketErrorMessage) {
        // The status is always 404 here. Only the channel differs: an event error for
        // subscriptions and a normal error response for GET.
        if(isWebSocketErrorMessage) {
            //Send Event Error
            mViwiServiceUtil.setResponseEventErrorMessage(404, responseErrorMessage, requestResultHandler);
        }
        else {
            //Send error message
            mViwiServiceUtil.setResponseErrorMessage(404, responseErrorMessage, requestResultHandler);
        }
    }

    /**
     * Send TransactionType Updates to the client
     *
     * @param eventUrl event to generate/send updates for
     * @param parameterMap the corresponding event params.
     * @param dataListener convenience instance to handle websocket
     */
    private void sendTransactionTypePeriodicUpdates(String eventUrl, Map<String, String[]> parameterMap, ViwiDataListener dataListener) {
        // An empty stored element means the subscription covers the whole collection; otherwise
        // only that element is reported on each tick.
        if (mSubscriptionUuid.get().isEmpty()) { //Get all
            List<TransactionTypeObject> transactionTypeObjectList = retrieveTransactionTypeObjectList();
            //TODO consider Expand Level
            List<TransactionTypeObject> newTransactionTypeObjectList = new ArrayList<>(transactionTypeObjectList.size());
            for (TransactionTypeObject transactionTypeObject : transactionTypeObjectList) {
                newTransactionTypeObjectList.add(transactionTypeObject);
            }
            dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, newTransactionTypeObjectList);
        } else { //Get specific event
            // Looks up the element stored at subscribe time. If it has been removed from the data
            // singleton since then, the else branch answers 410 "Gone" over the websocket instead
            // of sending data.
            TransactionTypeObject transactionTypeObject = ViwiServiceServiceManagementDataV3_0_0.getInstance().getTransactionTypeObject(mSubscriptionUuid.get());
            if (null != transactionTypeObject) {
                dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, transactionTypeObject);
            } else {
                //Send Event Error
                //TODO: Should not be possible to get - after subscription retrieval should already have failed!
                mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
            }
        }
    }

    /**
     * Send HttpOperationType Updates to the client
     *
     * @param eventUrl event to generate/send updates for
     * @param parameterMap the corresponding event params.
     * @param dataListener convenience instance to handle websocket
     */
    private void sendHttpOperationTypePeriodicUpdates(String eventUrl, Map<String, String[]> parameterMap, ViwiDataListener dataListener) {
        // Same periodic pattern as for transaction types, without the extra list copy: the whole
        // collection when no element was subscribed, otherwise the stored element or a 410.
        if (mSubscriptionUuid.get().isEmpty()) { //Get all
            List<HttpOperationTypeObject> httpOperationTypeObjectList = retrieveHttpOperationTypeObjectList();
            dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, httpOperationTypeObjectList);
        } else { //Get specific event
            HttpOperationTypeObject httpOperationTypeObject = ViwiServiceServiceManagementDataV3_0_0.getInstance().getHttpOperationTypeObject(mSubscriptionUuid.get());
            if (null != httpOperationTypeObject) {
                dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, httpOperationTypeObject);
            } else {
                mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
            }
        }
    }

    /**
     * Send MqttOperationType Updates to the client
     *
     * @param eventUrl event to generate/send updates for
     * @param parameterMap the corresponding event params.
     * @param dataListener convenience instance to handle websocket
     */
    private void sendMqttOperationTypePeriodicUpdates(String eventUrl, Map<String, String[]> parameterMap, ViwiDataListener dataListener) {
        // Periodic send for MQTT operation types; an element removed since subscribing gives a 410
        // event error.
        if (mSubscriptionUuid.get().isEmpty()) { //Get all
            List<MqttOperationTypeObject> mqttOperationTypeObjectList = retrieveMqttOperationTypeObjectList();
            dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, mqttOperationTypeObjectList);
        } else { //Get specific event
            MqttOperationTypeObject mqttOperationTypeObject = ViwiServiceServiceManagementDataV3_0_0.getInstance().getMqttOperationTypeObject(mSubscriptionUuid.get());
            if (null != mqttOperationTypeObject) {
                dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, mqttOperationTypeObject);
            } else {
                mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
            }
        }
    }

    /**
     * Send TransactionActivationType Updates to the client
     *
     * @param eventUrl event to generate/send updates for
     * @param parameterMap the corresponding event params.
     * @param dataListener convenience instance to handle websocket
     */
    private void sendTransactionActivationTypePeriodicUpdates(String eventUrl, Map<String, String[]> parameterMap, ViwiDataListener dataListener) {
        // Periodic send for transaction activation types, following the same all-or-one rule on
        // mSubscriptionUuid.
        if (mSubscriptionUuid.get().isEmpty()) { //Get all
            List<TransactionActivationTypeObject> transactionActivationTypeObjectList = retrieveTransactionActivationTypeObjectList();
            dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, transactionActivationTypeObjectList);
        } else { //Get specific event
            TransactionActivationTypeObject transactionActivationTypeObject = ViwiServiceServiceManagementDataV3_0_0.getInstance().getTransactionActivationTypeObject(mSubscriptionUuid.get());
            if (null != transactionActivationTypeObject) {
                dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, transactionActivationTypeObject);
            } else {
                mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
            }
        }
    }

    /**
     * Send ConnectionState Updates to the client
     *
     * @param eventUrl event to generate/send updates for
     * @param parameterMap the corresponding event params.
     * @param dataListener convenience instance to handle websocket
     */
    private void sendConnectionStatePeriodicUpdates(String eventUrl, Map<String, String[]> parameterMap, ViwiDataListener dataListener) {
        // Periodic send for connection states, following the same all-or-one rule on
        // mSubscriptionUuid.
        if (mSubscriptionUuid.get().isEmpty()) { //Get all
            List<ConnectionStateObject> connectionStateObjectList = retrieveConnectionStateTypeObjectList();
            dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, connectionStateObjectList);
        } else { //Get specific event
            ConnectionStateObject connectionStateObject = ViwiServiceServiceManagementDataV3_0_0.getInstance().getConnectionStateTypeObject(mSubscriptionUuid.get());
            if (null != connectionStateObject) {
                dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, connectionStateObject);
            } else {
                mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
            }
        }
    }

    /**
     * Send TransactionType Updates to the client
     *
     * @param eventUrl event to generate/send updates for
     * @param parameterMap the corresponding event params.
     * @param dataListener convenience instance to handle websocket
     */
    private void sendTransactionTypeUpdatesOnChangeEvent(String eventUrl, Map<String, String[]> parameterMap, ViwiDataListener dataListener) {
        // Sends the whole collection only when no element was subscribed and the last message
        // flagged a map change. If no element was subscribed but changedMap was false, the next
        // test compares "" with the changed uuid, so nothing is sent unless that uuid is empty
        // too.
        if (mSubscriptionUuid.get().isEmpty() && mResourceChanged.get()) { //Get all
            List<TransactionTypeObject> transactionTypeObjectList = retrieveTransactionTypeObjectList();
            dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, transactionTypeObjectList);
        } else if (mSubscriptionUuid.get().equals(mChangedUuid.get())) { //Get specific event
            // Looks up by the changed uuid, which equals the subscribed element at this point. A
            // missing object means it was removed, answered with 410.
            TransactionTypeObject transactionTypeObject = ViwiServiceServiceManagementDataV3_0_0.getInstance().getTransactionTypeObject(mChangedUuid.get());
            if (null != transactionTypeObject) {
                dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, transactionTypeObject);
            } else {
                //Send Event Error
                //TODO: Should not be possible to get - after subscription retrieval should already have failed!
                mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
            }
        }
    }

    /**
     * Send HttpOperationType Updates to the client
     *
     * @param eventUrl event to generate/send updates for
     * @param parameterMap the corresponding event params.
     * @param dataListener convenience instance to handle websocket
     */
    private void sendHttpOperationTypeUpdatesOnChangeEvent(String eventUrl, Map<String, String[]> parameterMap, ViwiDataListener dataListener) {
        // Same change rule for HTTP operation types: the whole collection when
        // unsubscribed-to-element and changedMap is true, or the one element whose uuid matches
        // the subscription.
        if (mSubscriptionUuid.get().isEmpty() && mResourceChanged.get()) { //Get all
            List<HttpOperationTypeObject> httpOperationTypeObjectList = retrieveHttpOperationTypeObjectList();
            dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, httpOperationTypeObjectList);
        } else if (mSubscriptionUuid.get().contentEquals(mChangedUuid.get())) { //Get specific event
            HttpOperationTypeObject httpOperationTypeObject = ViwiServiceServiceManagementDataV3_0_0.getInstance().getHttpOperationTypeObject(mChangedUuid.get());
            if (null != httpOperationTypeObject) {
                dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, httpOperationTypeObject);
            } else {
                mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
            }
        }
    }

    /**
     * Send MqttOperationType Updates to the client
     *
     * @param eventUrl event to generate/send updates for
     * @param parameterMap the corresponding event params.
     * @param dataListener convenience instance to handle websocket
     */
    private void sendMqttOperationTypeUpdatesOnChangeEvent(String eventUrl, Map<String, String[]> parameterMap, ViwiDataListener dataListener) {
        // Change events for MQTT operation types follow the same two tests on mSubscriptionUuid,
        // mResourceChanged and mChangedUuid.
        if (mSubscriptionUuid.get().isEmpty() && mResourceChanged.get()) { //Get all
            List<MqttOperationTypeObject> mqttOperationTypeObjectList = retrieveMqttOperationTypeObjectList();
            dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, mqttOperationTypeObjectList);
        } else if (mSubscriptionUuid.get().contentEquals(mChangedUuid.get())) { //Get specific event
            MqttOperationTypeObject mqttOperationTypeObject = ViwiServiceServiceManagementDataV3_0_0.getInstance().getMqttOperationTypeObject(mChangedUuid.get());
            if (null != mqttOperationTypeObject) {
                dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, mqttOperationTypeObject);
            } else {
                mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
            }
        }
    }

    /**
     * Send TransactionActivationType Updates to the client
     *
     * @param eventUrl event to generate/send updates for
     * @param parameterMap the corresponding event params.
     * @param dataListener convenience instance to handle websocket
     */
    private void sendTransactionActivationTypeUpdatesOnChangeEvent(String eventUrl, Map<String, String[]> parameterMap, ViwiDataListener dataListener) {
        // Change events for transaction activation types; nothing is sent when neither test holds.
        if (mSubscriptionUuid.get().isEmpty() && mResourceChanged.get()) { //Get all
            List<TransactionActivationTypeObject> transactionActivationTypeObjectList = retrieveTransactionActivationTypeObjectList();
            dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, transactionActivationTypeObjectList);
        } else if (mSubscriptionUuid.get().contentEquals(mChangedUuid.get())) { //Get specific event
            TransactionActivationTypeObject transactionActivationTypeObject = ViwiServiceServiceManagementDataV3_0_0.getInstance().getTransactionActivationTypeObject(mChangedUuid.get());
            if (null != transactionActivationTypeObject) {
                dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, transactionActivationTypeObject);
            } else {
                mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
            }
        }
    }

    /**
     * Send ConnectionState Updates to the client
     *
     * @param eventUrl event to generate/send updates for
     * @param parameterMap the corresponding event params.
     * @param dataListener convenience instance to handle websocket
     */
    private void sendConnectionStateUpdatesOnChangeEvent(String eventUrl, Map<String, String[]> parameterMap, ViwiDataListener dataListener) {
        // Change events for connection states; a matching uuid whose object is gone yields a 410
        // event error.
        if (mSubscriptionUuid.get().isEmpty() && mResourceChanged.get()) { //Get all
            List<ConnectionStateObject> connectionStateObjectList = retrieveConnectionStateTypeObjectList();
            dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, connectionStateObjectList);
        } else if (mSubscriptionUuid.get().contentEquals(mChangedUuid.get())) { //Get specific event
            ConnectionStateObject connectionStateObject = ViwiServiceServiceManagementDataV3_0_0.getInstance().getConnectionStateTypeObject(mChangedUuid.get());
            if (null != connectionStateObject) {
                dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, connectionStateObject);
            } else {
                mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
            }
        }
    }

    /**
     * Reads the first value of "$expand" as an int and falls back to 0. NumberFormatException
     * extends IllegalArgumentException, so "$expand=2" gives 2 while "$expand=all" or a missing
     * key gives 0. Only the transaction-type calls pass the result on.
     */
    private int getExpandLevel(Map<String, String[]> params){
        try {
            if(params == null || params.size() <= 0 || !params.containsKey("$expand")){
                return 0;
            }
            return Integer.parseInt(params.get("$expand")[0]);
        } catch (IllegalArgumentException e)
        {
            return 0;
        }
    }

    /**
     * Returns the same static instance on every call, built once at class load.
     */
    @Override
    public ServiceObject getServiceObject() {
        return sServiceObject;
    }

    /**
     * Builds a new list on each call through an anonymous ArrayList subclass with an instance
     * initializer. The order is fixed as written here, unlike the hash order of the listing in
     * doGet.
     */
    @Override
    public List<String> getResourceList() {
        return new ArrayList<String>() {
            {
                add(ViwiResource.CSM_HTTP_OPERATION_TYPE.getResourceId());
                add(ViwiResource.CSM_MQTT_OPERATION_TYPE.getResourceId());
                add(ViwiResource.CSM_TRANSACTION_TYPE.getResourceId());
                add(ViwiResource.CSM_TRANSACTION_ACTIVATION_TYPE.getResourceId());
                add(ViwiResource.CSM_CONNECTION_STATE.getResourceId());
            }
        };
    }

    /**
     * Runs during static initialisation of sServiceObject. It starts from the inherited common
     * service object for the service id and sets a one-element versions array holding the current
     * service version.
     */
    private static ServiceObject constructServiceObject() {
        ServiceObject serviceObject  = constructCommonServiceObject(ServiceManagement.getInstance().getServiceId());
        serviceObject.setVersions(new String[]{ServiceManagement.getInstance().getServiceVersion()});

        return serviceObject;
    }
}
