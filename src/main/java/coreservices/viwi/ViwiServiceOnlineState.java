/*
 * Serves the online-state resources for GET, POST, DELETE and event subscriptions, and picks one
 * of two protocol variants once, at class load, from the configured service version. Each request
 * is matched against resource ids by substring and passed to a version-specific handler object,
 * which wraps a version-specific data singleton. A GET that matches no resource gets a list of
 * resource links instead. Change notices arrive through the Observer callback and are buffered in
 * a concurrent map. Later they are pushed to the data listener for the one stored subscription
 * uuid, and the delivered snapshot is then cleared from the buffer.
 */
package coreservices.viwi;

import static viwi.onlinestate.v1_0.OnlineState.Resources.RESOURCE_DNS_CONFIGURATION;
import static viwi.onlinestate.v1_0.OnlineState.Resources.RESOURCE_MODEM_DEVICES;
import static viwi.onlinestate.v1_0.OnlineState.Resources.RESOURCE_NETWORK_PROVIDERS;
import static viwi.onlinestate.v1_0.OnlineState.Resources.RESOURCE_SIM_DATA;
import static viwi.onlinestate.v2_0_1.OnlineState.Resources.RESOURCE_DEVICE_CONNECTIVITY_STATE;
import static viwi.onlinestate.v2_0_1.OnlineState.Resources.RESOURCE_EXTERNAL_DNS_CONFIGURATION;

import coreservices.configuration.SystemConfigData;
import coreservices.net.Http;
import coreservices.viwi.configuration.ViwiSystemConfiguration;
import coreservices.viwi.servicedata.onlinestate.ViwiOnlineStateConst;
import coreservices.viwi.servicedata.onlinestate.ViwiOnlineStateUtil;
import coreservices.viwi.servicedata.onlinestate.data.ViwiServiceOnlineStateDataBase;
import coreservices.viwi.servicedata.onlinestate.data.ViwiServiceOnlineStateDataV1_0;
import coreservices.viwi.servicedata.onlinestate.data.ViwiServiceOnlineStateDataV2_0_1;
import coreservices.viwi.servicedata.onlinestate.service.ViwiServiceOnlineStateBase;
import coreservices.viwi.servicedata.onlinestate.service.ViwiServiceOnlineStateV1_0;
import coreservices.viwi.servicedata.onlinestate.service.ViwiServiceOnlineStateV2_0_1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import mitetec.util.Log;

import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.jsonconverter.ViwiObjectJsonConverter;
import viwi.common.v1_0.models.ResponseObject;
import viwi.common.v1_0.models.ServiceObject;
import viwi.common.v1_0.models.StatusState;
import viwi.common.v1_0.models.ViwiObject;
import viwi.onlinestate.v1_0.OnlineState;
import viwi.onlinestate.v1_0.jsonconverter.DnsConfigurationObjectJsonConverter;
import viwi.onlinestate.v1_0.jsonconverter.NetworkProviderObjectJsonConverter;
import viwi.onlinestate.v1_0.models.DnsConfigurationObject;
import viwi.onlinestate.v1_0.models.ModemDeviceObject;
import viwi.onlinestate.v1_0.models.NetworkProviderObject;
import viwi.onlinestate.v1_0.models.SimDataObject;
import viwi.onlinestate.v2_0_1.models.DeviceConnectivityStateObject;
import viwi.onlinestate.v2_0_1.models.ExternalDnsConfigurationObject;

/**
 * Extends the shared URL-data base and also acts as an Observer, so the data object can report
 * changes to it. Every branch that depends on the variant compares SERVICE_VERSION with the exact
 * string "v2_0_1". Any other value, including the empty string used when no configuration exists,
 * gives the v1_0 behaviour.
 */
public class ViwiServiceOnlineState extends ViwiUrlData implements Observer {

    private static final String LOG_TAG = ViwiServiceOnlineState.class.getSimpleName();

    // Map to hold changed Objects
    private final Map<String, Object> mChangedViwiObjectMap = new ConcurrentHashMap<>();

    // URIs of the default resources which refer to CSM. These are returned when the GET path
    // does not address a specific resource
    private static final String NETWORK_URI =
            ViwiServiceUtil.getResourcePath(ViwiResource.CSM_NETWORK_PROVIDER);
    /**
     * Like NETWORK_URI, each of these static URIs is resolved once when the class loads and is
     * reused for every listing response.
     */
    private static final String MODEM_URI =
            ViwiServiceUtil.getResourcePath(ViwiResource.CSM_MODEM_DEVICE);
    private static final String SIM_URI =
            ViwiServiceUtil.getResourcePath(ViwiResource.CSM_SIM_DATA);
    private static final String DNS_URI =
            ViwiServiceUtil.getResourcePath(ViwiResource.CSM_DNS_CONFIGURATION);

    // Usable Util classes
    private final ViwiServiceUtil mViwiServiceUtil = new ViwiServiceUtil();

    // JsonConverter
    private final NetworkProviderObjectJsonConverter mNetworkProviderObjectJsonConverter =
            new NetworkProviderObjectJsonConverter();
    /**
     * The DNS and network-provider converters are only handed to the modem-device expansion in
     * sendOnDataChangeMessage; the generic converter is used for the GET listing.
     */
    private final DnsConfigurationObjectJsonConverter mDnsConfigurationObjectJsonConverter =
            new DnsConfigurationObjectJsonConverter();
    /**
     * Turns each synthetic ViwiObject in the GET listing into the map form placed in the response
     * data list.
     */
    private final ViwiObjectJsonConverter mViwiObjectJsonConverter = new ViwiObjectJsonConverter();

    // for event handling
    private volatile String mSubscriptionUuid;

    // Update values
    private final AtomicReference<String> mChangedUuid = new AtomicReference<>();
    /**
     * Set from the "changedMap" entry of v2_0_1 notices and passed to the periodic external-DNS
     * sender. It keeps its last value until another notice overwrites it.
     */
    private final AtomicBoolean mResourceChanged = new AtomicBoolean(false);
    /**
     * Written from v2_0_1 notices and read here only for logging, together with mChangedUuid.
     */
    private final AtomicReference<String> mChangedUri = new AtomicReference<>();

    /**
     * Must stay declared before sServiceObject. Static fields are initialised in text order, so
     * constructServiceObject would otherwise see null here and throw on the equals call.
     */
    private static final String SERVICE_VERSION = getServiceVersion();

    /**
     * Built once per class load and shared by all instances; it is returned by getServiceObject
     * and attached to root GET responses.
     */
    private static ServiceObject sServiceObject = constructServiceObject();

    /**
     * The version-specific singleton that holds the data and that this instance is removed from as
     * observer on unsubscribe.
     */
    private final ViwiServiceOnlineStateDataBase mServiceOnlineStateData;
    /**
     * One handler per instance, built around mServiceOnlineStateData; every resource-specific
     * request is delegated to it.
     */
    private final ViwiServiceOnlineStateBase mServiceOnlineState;

    /**
     * The data object is resolved before the handler because the handler is constructed around it;
     * swapping the two lines would pass null.
     */
    public ViwiServiceOnlineState() {
        super();
        mServiceOnlineStateData = getOnlineStateData();
        mServiceOnlineState = getOnlineStateServiceObject(mServiceOnlineStateData);
    }

    @Override
    protected void doGet(String pathInfo, String element, Map<String, String[]> parameterMap,
            ViwiRequestResultHandler requestResultHandler) {

        // The branches test pathInfo with contains, so the first resource id found anywhere in the
        // path wins. A path containing several ids goes to the earliest branch, so the order of
        // these checks matters.
        if (pathInfo.contains(RESOURCE_DNS_CONFIGURATION.getResourceId())) {
            // The handler writes the result into requestResultHandler itself; this method returns
            // nothing.
            mServiceOnlineState.doGet_DnsConfiguration(element, requestResultHandler);
        } else if (pathInfo.contains(RESOURCE_NETWORK_PROVIDERS.getResourceId())) {
            mServiceOnlineState.doGet_NetworkProvider(element, requestResultHandler);
        } else if (pathInfo.contains(RESOURCE_SIM_DATA.getResourceId())) {
            mServiceOnlineState.doGet_SimData(element, requestResultHandler);
        } else if (pathInfo.contains(RESOURCE_MODEM_DEVICES.getResourceId())) {
            // Modem devices are the only GET resource that also receives the query parameters.
            mServiceOnlineState.doGet_ModemDevice(element, parameterMap, requestResultHandler);
        } else if (pathInfo.contains(RESOURCE_DEVICE_CONNECTIVITY_STATE.getResourceId())
                && SERVICE_VERSION.equals("v2_0_1")) {
            // The two v2_0_1 resources are served only when the variant is v2_0_1. In v1_0 such a
            // path falls through to the listing branch below rather than getting an error.
            mServiceOnlineState.doGet_DeviceConnectivityState(element, requestResultHandler);
        } else if (pathInfo.contains(RESOURCE_EXTERNAL_DNS_CONFIGURATION.getResourceId())
                && SERVICE_VERSION.equals("v2_0_1")) {
            mServiceOnlineState.doGet_ExternalDnsConfiguration(element, requestResultHandler);
        } else {

            // Fallback for a path with no known resource id, usually the service root. It answers
            // with one link object per resource, all with status OK.
            ResponseObject responseObject = new ResponseObject();
            List<HashMap<String, Object>> dataResponseJsonList = new ArrayList<>();

            // A HashMap is used, so the order of the listed resources follows hash order, not the
            // order of the put calls.
            Map<String, String> resourceMap = new HashMap<>();
            resourceMap.put(OnlineState.Resources.RESOURCE_DNS_CONFIGURATION.getResourceId(),
                    DNS_URI);
            resourceMap.put(OnlineState.Resources.RESOURCE_NETWORK_PROVIDERS.getResourceId(),
                    NETWORK_URI);
            resourceMap.put(OnlineState.Resources.RESOURCE_MODEM_DEVICES.getResourceId(),
                    MODEM_URI);
            resourceMap.put(OnlineState.Resources.RESOURCE_SIM_DATA.getResourceId(), SIM_URI);

            // The listing gets four entries in v1_0 and six in v2_0_1, matching getResourceList.
            if (SERVICE_VERSION.equals("v2_0_1")) {
                resourceMap.put(
                        viwi.onlinestate.v2_0_1.OnlineState.Resources.RESOURCE_DEVICE_CONNECTIVITY_STATE
                                .getResourceId(), ViwiOnlineStateConst.DEVICE_CONNECTIVITY_URI);
                resourceMap.put(
                        viwi.onlinestate.v2_0_1.OnlineState.Resources.RESOURCE_EXTERNAL_DNS_CONFIGURATION
                                .getResourceId(), ViwiOnlineStateConst.EXTERNAL_DNS_CONFIGURATION_URI);
            }

            for (Map.Entry<String, String> entry : resourceMap.entrySet()) {
                ViwiObject viwiObject = new ViwiObject();
                // The id comes from the URI with every slash stripped plus the resource id. For
                // example, a URI "/x/y/" contributes "xy", so the same resource always gets the
                // same generated id.
                viwiObject.setId(mViwiServiceUtil.generateUuid(entry.getValue().replaceAll("/", ""),
                        entry.getKey()));
                viwiObject.setName(entry.getKey());
                viwiObject.setUri(entry.getValue());
                Map<String, Object> jasonMap = mViwiObjectJsonConverter.toJsonMap(viwiObject);
                dataResponseJsonList.add((HashMap<String, Object>) jasonMap);
            }

            responseObject.setData(dataResponseJsonList);
            responseObject.setStatus(StatusState.OK);

            // Under viwi version 1.6.0 the service object is never attached. Otherwise it is
            // attached only when pathInfo is exactly "/" plus the service id, so a trailing slash
            // or any extra segment leaves it out.
            if (!"1.6.0".contentEquals(getCurrentViwiVersion())) {
                // The service object is only added when the service root itself is requested
                if (pathInfo.contentEquals("/" + OnlineState.getInstance().getServiceId())) {
                    responseObject.setService(sServiceObject);
                }
            }

            // The response is handed over only after data, status and optional service object are
            // all set.
            requestResultHandler.set(responseObject);
        }
    }

    @Override
    protected void doPost(String pathInfo, String element, Map<String, String[]> parameterMap,
            Object jsonPayload, ViwiRequestResultHandler requestResultHandler) {

        // POST is accepted only for the two v2_0_1 resources. Every other path, and every path in
        // v1_0, gets the error branch.
        if (pathInfo.contains(RESOURCE_DEVICE_CONNECTIVITY_STATE.getResourceId())
                && SERVICE_VERSION.equals("v2_0_1")) {

            // The handler receives the raw JSON payload and the parameters, and parses them
            // itself.
            mServiceOnlineState
                    .doPost_DeviceConnectivityState(element, parameterMap, jsonPayload,
                            requestResultHandler);

        } else if (pathInfo.contains(RESOURCE_EXTERNAL_DNS_CONFIGURATION.getResourceId())
                && SERVICE_VERSION.equals("v2_0_1")) {

            mServiceOnlineState
                    .doPost_ExternalDnsConfiguration(element, parameterMap, jsonPayload,
                            requestResultHandler);

        } else {
            // doPost is not allowed
            mViwiServiceUtil
                    .setResponseErrorMessage(getNotImplementedStatusCode(Http.Method.POST),
                            "Bad Request", requestResultHandler);

            // The status sent is 404 under viwi 1.6.0 and 400 otherwise; see
            // getNotImplementedStatusCode.
            Log.d(LOG_TAG, "doPost is not allowed.");
        }
    }

    @Override
    protected void doPut(String pathInfo, String element, Map<String, String[]> parameterMap,
            Object jsonPayload, ViwiRequestResultHandler requestResultHandler) {

        // PUT is refused for every path, with 404 under viwi 1.6.0 and 403 otherwise.
        mViwiServiceUtil
                .setResponseErrorMessage(getNotImplementedStatusCode(Http.Method.PUT),
                        "PUT is not allowed for this service", requestResultHandler);
        Log.d(LOG_TAG, "doPut is not allowed for this service.");
    }

    @Override
    protected void doDelete(String pathInfo, String element, Map<String, String[]> parameterMap,
            ViwiRequestResultHandler requestResultHandler) {

        // Only the external DNS configuration can be deleted, and only in v2_0_1.
        if (pathInfo.contains(RESOURCE_EXTERNAL_DNS_CONFIGURATION.getResourceId())
                && SERVICE_VERSION.equals("v2_0_1")) {

            mServiceOnlineState
                    .doDelete_ExternalDnsConfiguration(element, parameterMap, requestResultHandler);

        } else {
            // Refused deletes get 404 under viwi 1.6.0 and 403 otherwise.
            mViwiServiceUtil
                    .setResponseErrorMessage(getNotImplementedStatusCode(Http.Method.DELETE),
                            "DELETE is not allowed",
                            requestResultHandler);
            Log.d(LOG_TAG, "doDelete is not allowed.");
        }
    }

    @Override
    protected void doSubscribe(String eventUrl, String element, Map<String, String[]> parameterMap,
            ViwiRequestResultHandler requestResultHandler) {

        // this variable holds the uuid of a ViwiObject which should be subscribed to
        mSubscriptionUuid = element;

        // The event URL is matched with contains in the same order as in doGet. The handler
        // receives this instance, the Observer whose update method buffers changes.
        if (eventUrl.contains(RESOURCE_MODEM_DEVICES.getResourceId())) {
            mServiceOnlineState
                    .doSubscribe_ModemDevices(this, element, parameterMap, requestResultHandler);

        } else if (eventUrl.contains(RESOURCE_NETWORK_PROVIDERS.getResourceId())) {
            mServiceOnlineState
                    .doSubscribe_NetworkProviders(this, element, requestResultHandler);

        } else if (eventUrl.contains(RESOURCE_DNS_CONFIGURATION.getResourceId())) {
            mServiceOnlineState
                    .doSubscribe_DnsConfiguration(this, element, requestResultHandler);

        } else if (eventUrl.contains(RESOURCE_SIM_DATA.getResourceId())) {
            mServiceOnlineState
                    .doSubscribe_SimData(this, element, requestResultHandler);

        } else if (eventUrl.contains(RESOURCE_DEVICE_CONNECTIVITY_STATE.getResourceId())
                && SERVICE_VERSION.equals("v2_0_1")) {
            mServiceOnlineState.
                    doSubscribe_DeviceConnectivityState(this, element, requestResultHandler);

        } else if (eventUrl.contains(RESOURCE_EXTERNAL_DNS_CONFIGURATION.getResourceId())
                && SERVICE_VERSION.equals("v2_0_1")) {
            mServiceOnlineState.
                    doSubscribe_ExternalDnsConfiguration(this, element, requestResultHandler);

        } else {
            // No known resource id in the event URL gives a 404 event error. The element has
            // already been stored in mSubscriptionUuid at that point, though.
            mViwiServiceUtil
                    .setResponseEventErrorMessage(404,
                            "Wrong event url: " + eventUrl,
                            requestResultHandler);
        }
    }

    /**
     * Every recognised resource does the same thing: it clears the single subscription uuid and
     * removes this instance from the one data object's observers. Unsubscribing from any resource
     * therefore stops the change buffering and the non-periodic delivery for all resources.
     */
    @Override
    protected void doUnsubscribe(String eventUrl, String element,
            Map<String, String[]> parameterMap) {

        Log.d(LOG_TAG, "doUnsubscribe " + eventUrl + " " + element);
        // With the uuid cleared, later non-periodic calls to sendOnDataChangeMessage only log and
        // deliver nothing.
        mSubscriptionUuid = null;

        if (eventUrl.contains(RESOURCE_MODEM_DEVICES.getResourceId())) {
            mServiceOnlineStateData.deleteObserver(this);

        } else if (eventUrl.contains(RESOURCE_NETWORK_PROVIDERS.getResourceId())) {
            mServiceOnlineStateData.deleteObserver(this);

        } else if (eventUrl.contains(RESOURCE_DNS_CONFIGURATION.getResourceId())) {
            mServiceOnlineStateData.deleteObserver(this);

        } else if (eventUrl.contains(RESOURCE_SIM_DATA.getResourceId())) {
            mServiceOnlineStateData.deleteObserver(this);

        } else if (eventUrl.contains(RESOURCE_DEVICE_CONNECTIVITY_STATE.getResourceId())
                && SERVICE_VERSION.equals("v2_0_1")) {
            mServiceOnlineStateData.deleteObserver(this);

        } else if (eventUrl.contains(RESOURCE_EXTERNAL_DNS_CONFIGURATION.getResourceId())
                && SERVICE_VERSION.equals("v2_0_1")) {
            mServiceOnlineStateData.deleteObserver(this);

        } else {
            // An unknown URL is only logged, but the subscription uuid has already been cleared
            // above.
            Log.w(LOG_TAG, "doUnsubscribe: Error in event url: " + eventUrl);
        }
    }

    /**
     * Synchronized so that two delivery calls cannot iterate over and clear the change buffer at
     * the same time. update is not synchronized and may keep adding entries meanwhile.
     */
    @Override
    protected synchronized void sendOnDataChangeMessage(String eventUrl,
            Map<String, String[]> parameterMap, Boolean periodicFlag, ViwiDataListener dataListener) {

        // A missing listener ends the call before anything is read or removed, so buffered changes
        // are kept for a later call.
        if (dataListener == null) {
            Log.d(LOG_TAG, "SendOnDataChangeMessage (" + eventUrl + "): No dataListener");
            return;
        }

        // The expand filter is only used for modem devices below.
        String expandFilter = mViwiServiceUtil.getExpandFilterFromPath(parameterMap);

        // Standard Filter
        String fieldsFilterElements = mViwiServiceUtil.getFieldFromEventUrl(eventUrl);
        Log.d(LOG_TAG,
                "SendOnDataChangeMessage (" + eventUrl + ") fields elemnts: " + fieldsFilterElements);

        // Periodic delivery sends the current state through the handler whatever is buffered. The
        // checks are independent ifs, so a URL that contains several resource ids triggers several
        // sends.
        if (periodicFlag) {

            if (eventUrl.contains(RESOURCE_MODEM_DEVICES.getResourceId())) {
                mServiceOnlineState
                        .sendOnDataChangeMessagePeriodic_ModemDevice(mSubscriptionUuid,
                                eventUrl, parameterMap, dataListener);
            }
            if (eventUrl.contains(RESOURCE_NETWORK_PROVIDERS.getResourceId())) {
                mServiceOnlineState.
                        sendOnDataChangeMessagePeriodic_NetworkProviders(mSubscriptionUuid,
                                eventUrl, parameterMap, dataListener);

            }
            if (eventUrl.contains(RESOURCE_DNS_CONFIGURATION.getResourceId())) {
                mServiceOnlineState
                        .sendOnDataChangeMessagePeriodic_DnsConfiguration(mSubscriptionUuid,
                                eventUrl, parameterMap, dataListener);
            }
            if (eventUrl.contains(RESOURCE_SIM_DATA.getResourceId())) {
                mServiceOnlineState
                        .sendOnDataChangeMessagePeriodic_SimData(mSubscriptionUuid,
                                eventUrl, parameterMap, dataListener);
            }
            if (eventUrl.contains(RESOURCE_DEVICE_CONNECTIVITY_STATE.getResourceId())
                    && SERVICE_VERSION.equals("v2_0_1")) {
                mServiceOnlineState
                        .sendOnDataChangeMessagePeriodic_DeviceConfigurationState(
                                mSubscriptionUuid, eventUrl, parameterMap, dataListener);
            }
            // Besides the usual arguments, the external-DNS sender also gets the latest
            // "changedMap" flag taken from notices.
            if (eventUrl.contains(RESOURCE_EXTERNAL_DNS_CONFIGURATION.getResourceId())) {
                mServiceOnlineState
                        .sendOnDataChangeMessagePeriodic_ExternalDnsConfiguration(
                                mSubscriptionUuid, eventUrl, parameterMap, dataListener,
                                mResourceChanged.get());
            }

        } else {

            // Non-periodic delivery sends only the buffered changed objects, and only while a
            // subscription uuid is set. Otherwise the buffer is left as it is and keeps growing
            // until a later delivery.
            if (null != mSubscriptionUuid) {
                // Works on a copy so that entries added by update during the loop are neither
                // missed nor iterated while they change.
                Map<String, Object> changedObjects = new HashMap<>(mChangedViwiObjectMap);
                // Each buffered value is matched by its runtime type against the resource named in
                // the URL. Values of other types are skipped, including the plain "uuid",
                // "changedMap" and "uri" entries that update copies in.
                for (Map.Entry<String, Object> entry : changedObjects.entrySet()) {

                    // ModemDevices
                    if (eventUrl.contains(RESOURCE_MODEM_DEVICES.getResourceId())
                            && entry.getValue() instanceof ModemDeviceObject) {
                        Log.d(LOG_TAG, "Changed element was found: " + entry.getKey());

                        // Modem devices are expanded with linked objects according to the expand
                        // filter before sending; a null result is skipped.
                        ModemDeviceObject modemDeviceObject = ViwiOnlineStateUtil
                                .getExpandedModemDeviceObject((ModemDeviceObject) entry.getValue(),
                                        expandFilter, mServiceOnlineStateData, mViwiServiceUtil,
                                        mDnsConfigurationObjectJsonConverter,
                                        mNetworkProviderObjectJsonConverter);

                        // The match is a substring test: the object is sent when the subscription
                        // string contains its id. A subscription element that lists several ids
                        // can therefore match several objects.
                        if ((null != modemDeviceObject) && mSubscriptionUuid
                                .contains(modemDeviceObject.getId())) {
                            dataListener
                                    .fireOnDataChangeEvent(eventUrl, parameterMap,
                                            modemDeviceObject);
                        }

                    }
                    // NetworkProviders
                    else if (eventUrl.contains(RESOURCE_NETWORK_PROVIDERS.getResourceId())
                            && entry.getValue() instanceof NetworkProviderObject) {
                        Log.d(LOG_TAG, "Changed element was found: " + entry.getKey());

                        NetworkProviderObject networkProviderObject =
                                (NetworkProviderObject) entry.getValue();

                        if (mSubscriptionUuid.contains(networkProviderObject.getId())) {
                            dataListener.fireOnDataChangeEvent(eventUrl, parameterMap,
                                    networkProviderObject);
                        }

                    }
                    // DnsConfig
                    else if (eventUrl.contains(RESOURCE_DNS_CONFIGURATION.getResourceId())
                            && entry.getValue() instanceof DnsConfigurationObject) {
                        Log.d(LOG_TAG, "Changed element was found: " + entry.getKey());

                        DnsConfigurationObject dnsConfigurationObject =
                                (DnsConfigurationObject) entry.getValue();

                        if (mSubscriptionUuid.contains(dnsConfigurationObject.getId())) {
                            dataListener.fireOnDataChangeEvent(eventUrl, parameterMap,
                                    dnsConfigurationObject);
                        }
                    }
                    // SimData
                    else if (eventUrl.contains(RESOURCE_SIM_DATA.getResourceId())
                            && entry.getValue() instanceof SimDataObject) {
                        Log.d(LOG_TAG, "Changed element was found: " + entry.getKey());

                        SimDataObject simDataObject = (SimDataObject) entry.getValue();

                        if (mSubscriptionUuid.contains(simDataObject.getId())) {
                            dataListener.fireOnDataChangeEvent(eventUrl, parameterMap,
                                    simDataObject);
                        }
                    }

                    // DeviceConnectivityState
                    else if (eventUrl.contains(RESOURCE_DEVICE_CONNECTIVITY_STATE.getResourceId())
                            && SERVICE_VERSION.equals("v2_0_1")
                            && entry.getValue() instanceof DeviceConnectivityStateObject) {
                        Log.d(LOG_TAG, "Changed element was found: " + entry.getKey());

                        DeviceConnectivityStateObject deviceConnectivityStateObject = (DeviceConnectivityStateObject) entry
                                .getValue();

                        if (mSubscriptionUuid.contains(deviceConnectivityStateObject.getId())) {
                            dataListener.fireOnDataChangeEvent(eventUrl, parameterMap,
                                    deviceConnectivityStateObject);
                        }
                    }

                    // ExternalDnsConfiguration
                    else if (eventUrl
                            .contains(RESOURCE_EXTERNAL_DNS_CONFIGURATION.getResourceId())
                            && SERVICE_VERSION.equals("v2_0_1")
                            && entry.getValue() instanceof ExternalDnsConfigurationObject) {
                        Log.d(LOG_TAG,
                                "Changed element was found for external dns configuration: " + entry.getKey());

                        ExternalDnsConfigurationObject externalDnsConfigurationObject = (ExternalDnsConfigurationObject) entry
                                .getValue();

                        if (mSubscriptionUuid.contains(externalDnsConfigurationObject.getId())) {
                            dataListener.fireOnDataChangeEvent(eventUrl, parameterMap,
                                    externalDnsConfigurationObject);
                        }
                    }
                }

                // Uses the two-argument remove(key, value). An entry is removed only if it still
                // holds the value from the snapshot, so a newer value stored by update during
                // delivery stays for the next round. Snapshot entries that matched nothing are
                // removed as well.
                changedObjects.forEach(mChangedViwiObjectMap::remove);
            } else {
                Log.d(LOG_TAG, " SubscriptionUUID is NULL");
            }

        }

    }

    /**
     * The unchecked cast assumes every notice is a map of string keys; any other non-null type
     * throws ClassCastException here.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void update(Observable observable, Object messageObject) {

        // A null notice is ignored, so nothing is buffered and the timer is not started.
        if (null == messageObject) {
            Log.d(LOG_TAG, "messageObject is null");
            return;
        }

        Log.d(LOG_TAG, "update");

        Map<String, Object> messageMap = (Map<String, Object>) messageObject;

        // Only v2_0_1 notices carry these metadata keys. Each key is taken only when its value has
        // the expected type, so a missing or mistyped key leaves the previous value in place.
        if (SERVICE_VERSION.equals("v2_0_1")) {
            Object uuidObject = messageMap.get("uuid");
            if (uuidObject instanceof String) {
                mChangedUuid.set((String) uuidObject);
            }

            Object mapChangedObject = messageMap.get("changedMap");
            if (mapChangedObject instanceof Boolean) {
                mResourceChanged.set((Boolean) mapChangedObject);
            }

            Object uriObject = messageMap.get("uri");
            if (uriObject instanceof String) {
                mChangedUri.set((String) uriObject);
            }

            Log.d(LOG_TAG,
                    "Updated Object in ViwiServiceOnlineState: uuid: " +
                            mChangedUuid.get() + " Resource Changed: " + mResourceChanged.get() +
                            " URI: " + mChangedUri.get());
        }

        // The whole notice, metadata keys included, is merged into the buffer. A key that appears
        // again replaces the older object before it is delivered, so only the latest value per key
        // is sent.
        mChangedViwiObjectMap.putAll(messageMap);

        // Called after the merge, so the new entries are already buffered when the inherited timer
        // starts.
        startUpdateLimitTimer();

    }

    @Override
    public ServiceObject getServiceObject() {
        return sServiceObject;
    }

    @Override
    public List<String> getResourceList() {
        // Double-brace initialisation creates an anonymous ArrayList subclass holding the four
        // v1_0 resource ids; a new list is built on every call.
        final List<String> resourceList = new ArrayList<String>() {
            {
                add(RESOURCE_DNS_CONFIGURATION.getResourceId());
                add(RESOURCE_MODEM_DEVICES.getResourceId());
                add(RESOURCE_NETWORK_PROVIDERS.getResourceId());
                add(RESOURCE_SIM_DATA.getResourceId());
            }
        };

        // v2_0_1 adds its two extra resources, giving six ids, the same set that the GET listing
        // advertises.
        if (SERVICE_VERSION.equals("v2_0_1")) {
            resourceList
                    .add(viwi.onlinestate.v2_0_1.OnlineState.Resources
                            .RESOURCE_DEVICE_CONNECTIVITY_STATE
                            .getResourceId());

            resourceList
                    .add(viwi.onlinestate.v2_0_1.OnlineState.Resources
                            .RESOURCE_EXTERNAL_DNS_CONFIGURATION
                            .getResourceId());
        }

        return resourceList;
    }

    /**
     * Runs during static initialisation and relies on SERVICE_VERSION having been set already. The
     * versions array always holds exactly one entry, taken from the OnlineState singleton of the
     * active variant.
     */
    private static ServiceObject constructServiceObject() {

        ServiceObject serviceObject =
                constructCommonServiceObject(OnlineState.getInstance().getServiceId());

        if (SERVICE_VERSION.equals("v2_0_1")) {
            serviceObject.setVersions(new String[] {viwi.onlinestate.v2_0_1.OnlineState.getInstance()
                    .getServiceVersion() });
        } else {
            serviceObject.setVersions(new String[] {OnlineState.getInstance().getServiceVersion() });
        }

        return serviceObject;
    }

    /**
     * Returns the empty string when no viwi system configuration exists, so the class falls back
     * to v1_0 instead of failing on a null version.
     */
    private static String getServiceVersion() {
        ViwiSystemConfiguration viwiSystemConfiguration =
                SystemConfigData.getInstance().getViwiSystemConfiguration();
        return null == viwiSystemConfiguration ? "" : viwiSystemConfiguration.getServiceVersion(
                OnlineState.getInstance().getServiceId());
    }

    /**
     * Maps refused methods to a status. Under viwi 1.6.0 every method gets 404. Otherwise POST
     * gets 400 and every other method, here PUT or DELETE, gets 403.
     */
    private int getNotImplementedStatusCode(Http.Method method) {
        int status = 404;
        if (!"1.6.0".contentEquals(getCurrentViwiVersion())) {

            if (Http.Method.POST == method) {
                status = 400;
            } else { // 403 for PUT and DELETE
                status = 403;
            }
        }
        return status;
    }

    /**
     * Both variants hand out a singleton, so all instances of this class share the same data
     * object for a given variant.
     */
    private ViwiServiceOnlineStateDataBase getOnlineStateData() {
        return (SERVICE_VERSION.equals("v2_0_1"))
                ? ViwiServiceOnlineStateDataV2_0_1.getInstance() : ViwiServiceOnlineStateDataV1_0
                .getInstance();
    }

    /**
     * Unlike the data object, a new handler is created per instance, always around the data
     * singleton passed in.
     */
    private ViwiServiceOnlineStateBase getOnlineStateServiceObject(ViwiServiceOnlineStateDataBase
            serviceOnlineStateData) {
        return (SERVICE_VERSION.equals("v2_0_1"))
                ? new ViwiServiceOnlineStateV2_0_1(serviceOnlineStateData) :
                new ViwiServiceOnlineStateV1_0(serviceOnlineStateData);
    }

}
