/*
 * Serves the service-management resources (services, service changes, operations, licenses and
 * service-list sync states) through the request and subscription hooks inherited from ViwiUrlData,
 * backed by static concurrent maps that every instance shares.
 * readServiceListAndSetViwiServiceObjects pulls the active service list per diagnosis address from
 * the configuration manager, rebuilds service, operation and license objects under name-based
 * UUIDs, and records what it touched in changed maps and per-resource flags. doGet and doSubscribe
 * answer from the stored maps, while sendOnDataChangeMessage sends full snapshots on periodic
 * calls and otherwise only what the change state reports. POST on licenses and services forwards
 * expiry confirmation and enable or disable requests to the configuration manager. Each read first
 * clears the change state, so change notifications reflect only the latest read.
 */
package coreservices.viwi;

import coreservices.configuration.IConfigurationManagerIntern;
import coreservices.configuration.SystemConfigData;
import coreservices.configuration.type.DisableReasonEnum;
import coreservices.configuration.type.PrivacyGroupEnum;
import coreservices.models.HttpOperation;
import coreservices.models.MqttOperation;
import coreservices.models.OnlineServiceListModel;
import coreservices.models.OnlineServiceModel;
import coreservices.token.ITokenService;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.License;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.State;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import mitetec.os.ServiceManager;
import mitetec.util.Log;

import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.jsonconverter.ViwiObjectJsonConverter;
import viwi.common.v1_0.models.ResponseObject;
import viwi.common.v1_0.models.StatusState;
import viwi.common.v1_0.models.ViwiObject;
import viwi.privacysetup.v1_0.models.PrivacyGroupObject;
import viwi.servicemanagement.v1_0.ServiceManagement;
import viwi.servicemanagement.v1_0.jsonconverter.LicenseObjectJsonConverter;
import viwi.servicemanagement.v1_0.jsonconverter.OperationObjectJsonConverter;
import viwi.servicemanagement.v1_0.jsonconverter.ServiceObjectJsonConverter;
import viwi.servicemanagement.v1_0.models.ApnType;
import viwi.servicemanagement.v1_0.models.DisableReasons;
import viwi.servicemanagement.v1_0.models.LicenseObject;
import viwi.servicemanagement.v1_0.models.OperationObject;
import viwi.servicemanagement.v1_0.models.PrivacyGroups;
import viwi.servicemanagement.v1_0.models.Requires;
import viwi.servicemanagement.v1_0.models.ServiceListSyncStateObject;
import viwi.servicemanagement.v1_0.models.ServiceObject;
import viwi.servicemanagement.v1_0.models.Type;
import viwi.tokenmanagement.v1_0.jsonconverter.AccessTokenObjectJsonConverter;
import viwi.tokenmanagement.v1_0.models.AccessTokenObject;

/**
 * Viwi service Service Management
 */
public class ViwiServiceServiceManagement extends ViwiUrlData {
    /**
     * Tag passed to every Log call in this class.
     */
    private final static String LOG_TAG = ViwiServiceServiceManagement.class.getSimpleName(); //$NON-NLS-1$

    // Map(UUID, type Object)
    private final static Map<String, ServiceObject> sServiceMap = new ConcurrentHashMap<>();
    /**
     * Services added or rebuilt by the latest read, keyed by service UUID; cleared at the start of
     * each read and served by the service-changes resource.
     */
    private final static Map<String, ServiceObject> sServiceChangedMap = new ConcurrentHashMap<>();
    /**
     * Operations keyed by operation UUID; an entry is overwritten whenever its service is rebuilt
     * and is only dropped when its service disappears from a list.
     */
    private final static Map<String, OperationObject> sOperationMap = new ConcurrentHashMap<>();
    /**
     * Licenses keyed by license UUID, which is derived from the service id alone, so one entry per
     * service id whatever the diagnosis address.
     */
    private final static Map<String, LicenseObject> sLicenseMap = new ConcurrentHashMap<>();
    /**
     * Holds the sync state objects; the constructor seeds it with the single default entry under
     * SYNC_STATE_UUID.
     */
    private final static Map<String, ServiceListSyncStateObject> sServiceListSyncStateMap = new ConcurrentHashMap<>();
    /**
     * Mixed-type map of services, operations and licenses touched by the latest read or by
     * setMonitoringFlag, keyed by UUID; element subscriptions look their object up here to decide
     * what to send.
     */
    private final static Map<String, Object> sViwiObjectChangedMap = new ConcurrentHashMap<>();
    /**
     * Sync state objects marked by setServiceListSyncState; unlike the other changed maps it is
     * not cleared by a read, only by clearServiceListSyncStateChangedMap.
     */
    private final static Map<String, ServiceListSyncStateObject> sServiceListSyncStateChangedMap = new ConcurrentHashMap<>();
    // used to store active monitoring state per service
    private final static Map<String, Boolean> sMonitoringFlagMap = new ConcurrentHashMap<>();
    /**
     * Per-resource change flags, reset to false at the start of each read and checked by
     * non-periodic collection notifications; a read raises the service, operation and license
     * flags only when it stores a UUID that was absent or removes an entry, so rebuilding an
     * existing entry leaves them false.
     */
    private final static AtomicBoolean sResourceChangedService= new AtomicBoolean(false);
    private final static AtomicBoolean sResourceChangedLicense = new AtomicBoolean(false);
    private final static AtomicBoolean sResourceChangedOperation = new AtomicBoolean(false);
    private final static AtomicBoolean sResourceChangedSyncState = new AtomicBoolean(false);

    // Store hashCode of whole service List object per diagnosis address: Map (diagnosisAddress, Map(serviceId, hashCode))
    private final static Map<String, HashMap<String, Integer>> sCombinedServiceHashCodeMap = new ConcurrentHashMap<>();
    /**
     * Last service list seen per diagnosis address; its keys are the addresses that
     * setMonitoringFlag and notifyMonitorFlagChanged walk to rebuild service UUIDs.
     */
    private final static Map<String, OnlineServiceListModel> sLatestDiagnosisServiceListMap = new ConcurrentHashMap<>();

    /**
     * Each resource gets its own type-5 namespace derived from the root UUID and the service id
     * joined with the resource id, so the same name yields different UUIDs under services,
     * licenses, operations and sync states.
     */
    private final static UUID NAMESPACE_SERVICE = ViwiUUIDType5.nameUUIDFromNamespaceAndString(
            ViwiConsts.ROOT_UUID, ServiceManagement.getInstance().getServiceId() + ServiceManagement.Resources.RESOURCE_SERVICES.getResourceId());
    private final static UUID NAMESPACE_LICENSES = ViwiUUIDType5.nameUUIDFromNamespaceAndString(
            ViwiConsts.ROOT_UUID, ServiceManagement.getInstance().getServiceId() + ServiceManagement.Resources.RESOURCE_LICENSES.getResourceId());
    private final static UUID NAMESPACE_OPERATIONS = ViwiUUIDType5.nameUUIDFromNamespaceAndString(
            ViwiConsts.ROOT_UUID, ServiceManagement.getInstance().getServiceId() + ServiceManagement.Resources.RESOURCE_OPERATIONS.getResourceId());
    private final static UUID NAMESPACE_SYNC_STATES = ViwiUUIDType5.nameUUIDFromNamespaceAndString(
            ViwiConsts.ROOT_UUID, ServiceManagement.getInstance().getServiceId() + ServiceManagement.Resources.RESOURCE_SERVICELIST_SYNC_STATES.getResourceId());

    /**
     * URI prefixes per resource; element URIs are built as prefix plus UUID with nothing in
     * between.
     */
    private final static String SERVICES_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_SERVICE);
    private final static String SERVICE_CHANGES_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_SERVICE_CHANGES);
    private final static String OPERATIONS_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_OPERATION);
    private final static String LICENSES_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_LICENSE);
    private final static String SERVICELIST_SYNC_STATES_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_SERVICE_LIST_SYNC_STATE);

    /**
     * Texts for 404 and 403 error replies; the 403 text is used when a single element of the
     * service-changes resource is requested.
     */
    private final static String ERROR_MESSAGE_404 = "Element (UUID) not found"; //$NON-NLS-1$
    private final static String ERROR_MESSAGE_403 = "Element (UUID) access forbidden"; //$NON-NLS-1$
    /**
     * Name of the only sync state entry; it is lowercased before hashing into SYNC_STATE_UUID,
     * while the stored object keeps this spelling.
     */
    private final static String DEFAULT_SYNC_STATE_NAME = "serviceListSyncState"; //$NON-NLS-1$
    /**
     * Fixed id computed once per class load, so every instance looks up and seeds the same sync
     * state entry.
     */
    private final static String SYNC_STATE_UUID =
            ViwiUUIDType5.nameUUIDFromNamespaceAndString(NAMESPACE_SYNC_STATES, DEFAULT_SYNC_STATE_NAME.toLowerCase())
                    .toString();

    /**
     * Per-instance helpers: path and parameter parsing, error replies, and the JSON converters
     * that turn model objects into the map form embedded as references.
     */
    private final ViwiServiceUtil mViwiServiceUtil = new ViwiServiceUtil();
    private final ServiceObjectJsonConverter mServiceObjectJsonConverter = new ServiceObjectJsonConverter();
    private final LicenseObjectJsonConverter mLicenseObjectJsonConverter = new LicenseObjectJsonConverter();
    private final OperationObjectJsonConverter mOperationObjectJsonConverter = new OperationObjectJsonConverter();
    private final AccessTokenObjectJsonConverter mAccessTokenObjectJsonConverter = new AccessTokenObjectJsonConverter();
    private final ViwiObjectJsonConverter mViwiObjectJsonConverter = new ViwiObjectJsonConverter();
    /**
     * Resolves and creates access-token objects by scope and diagnosis address while operations
     * are built, and prunes unused tokens at the end of each read.
     */
    private final ViwiServiceTokenManagement mTokenManagement = new ViwiServiceTokenManagement();
    /**
     * Resolved lazily by getConfigManager on first use and kept afterwards.
     */
    private IConfigurationManagerIntern mConfigManager = null;

    /**
     * Own diagnosis address, read once at construction; lists from other addresses get
     * online-status subscription and MQTT job listeners, lists for this address do not.
     */
    private final String mDiagnosisAddress;
    // Parameter for subscription
    private final AtomicReference<String> mSubscriptionUuid = new AtomicReference<>("");
    /**
     * Expand filter of the most recent doGet, doSubscribe or sendOnDataChangeMessage call on this
     * instance; each of those overwrites it before building its reply.
     */
    private final AtomicReference<String> mExpandFilter = new AtomicReference<>("");
    /**
     * Event URL of the latest doSubscribe; together with mSubscriptionUuid this instance remembers
     * one subscription at a time, and a new subscribe replaces both values.
     */
    private final AtomicReference<String> mSubscriptionUri = new AtomicReference<>("");
    /**
     * Static descriptor of this service, built once when the class loads and returned by
     * getServiceObject.
     */
    private static viwi.common.v1_0.models.ServiceObject sServiceObject = constructServiceObject();

    /**
     * Constructor
     */
    public ViwiServiceServiceManagement() {
        // SystemConfigData is read here, so the address must be available when the first instance
        // is created.
        mDiagnosisAddress = SystemConfigData.getInstance().getDeviceDiagnosticAddress();

        // initialize default sync state if not exisits
        if (!sServiceListSyncStateMap.containsKey(SYNC_STATE_UUID)) {
            // Because the map is static, only the first instance finds the entry missing and
            // builds it; later instances reuse the existing object and keep any synchronisation
            // state set on it.
            ServiceListSyncStateObject serviceListSyncStateObject = new ServiceListSyncStateObject();
            serviceListSyncStateObject.setId(SYNC_STATE_UUID);
            serviceListSyncStateObject.setUri(SERVICELIST_SYNC_STATES_URI + SYNC_STATE_UUID);
            serviceListSyncStateObject.setName(DEFAULT_SYNC_STATE_NAME);
            // Starts out not synchronised; setServiceListSyncState changes this value in place.
            serviceListSyncStateObject.setServiceListSynchronisation(false);
            sServiceListSyncStateMap.put(SYNC_STATE_UUID, serviceListSyncStateObject);
        }
    }

    /**
     * Routes by substring match on pathInfo in a fixed order: operations, licenses, sync states,
     * service changes, services, and finally the root listing; service changes is tested before
     * services, so a path matching both is served as service changes. An empty uuid returns the
     * whole collection, a non-empty one a single element or a 404.
     */
    @Override
    protected void doGet(final String pathInfo, final String element,
                         final Map<String, String[]> parameterMap,
                         final ViwiRequestResultHandler requestResultHandler) {

        // get uuid from path and parameter map
        String uuid = mViwiServiceUtil.getIdFromPath(element, parameterMap);
        // get expand filter from parameter map
        mExpandFilter.set(mViwiServiceUtil.getExpandFilterFromPath(parameterMap));

        // Filter is refreshed from this request before any branch uses it, since the field is
        // shared by every call on this instance.
        if (pathInfo.contains(ServiceManagement.Resources.RESOURCE_OPERATIONS.getResourceId())) {
            if (uuid.isEmpty()) {
                List<OperationObject> operationObjectList = new ArrayList<>();
                for (Map.Entry<String, OperationObject> entry : sOperationMap.entrySet()) {
                    // getExpandedOperationObject returns null only for a null input, so this check
                    // only drops absent entries.
                    OperationObject operationObject = getExpandedOperationObject(entry.getValue(), mExpandFilter.get());
                    if (null != operationObject) {
                        operationObjectList.add(operationObject);
                    }
                }
                requestResultHandler.set(operationObjectList);
            } else {
                // A uuid missing from the map gives null from get, which becomes a 404 reply.
                OperationObject operationObject = getExpandedOperationObject(sOperationMap.get(uuid), mExpandFilter.get());
                if (null != operationObject) {
                    requestResultHandler.set(operationObject);
                } else {
                    mViwiServiceUtil.setResponseErrorMessage(404, ERROR_MESSAGE_404, requestResultHandler);
                }
            }
        } else if (pathInfo.contains(ServiceManagement.Resources.RESOURCE_LICENSES.getResourceId())) {
            if (uuid.isEmpty()) {
                List<LicenseObject> licenseObjectList = new ArrayList<>();
                for (Map.Entry<String, LicenseObject> entry : sLicenseMap.entrySet()) {
                    // Licenses go out as stored, with no expand step.
                    LicenseObject licenseObject = entry.getValue();
                    if (null != licenseObject) {
                        licenseObjectList.add(licenseObject);
                    }
                }
                requestResultHandler.set(licenseObjectList);
            } else {
                // Lookup is by exact UUID string; license UUIDs depend only on the service id.
                LicenseObject licenseObject = sLicenseMap.get(uuid);
                if (null != licenseObject) {
                    requestResultHandler.set(licenseObject);
                } else {
                    mViwiServiceUtil.setResponseErrorMessage(404, ERROR_MESSAGE_404, requestResultHandler);
                }
            }
        } else if (pathInfo.contains(ServiceManagement.Resources.RESOURCE_SERVICELIST_SYNC_STATES.getResourceId())) {
            // Normally one entry, the default sync state seeded by the constructor.
            if (uuid.isEmpty()) {
                List<ServiceListSyncStateObject> serviceListSyncStateObjectList = new ArrayList<>();
                for (Map.Entry<String, ServiceListSyncStateObject> entry : sServiceListSyncStateMap.entrySet()) {
                    ServiceListSyncStateObject serviceListSyncStateObject = entry.getValue();
                    if (null != serviceListSyncStateObject) {
                        serviceListSyncStateObjectList.add(serviceListSyncStateObject);
                    }
                }
                requestResultHandler.set(serviceListSyncStateObjectList);
            } else {
                ServiceListSyncStateObject serviceListSyncStateObject = sServiceListSyncStateMap.get(uuid);
                if (null != serviceListSyncStateObject) {
                    requestResultHandler.set(serviceListSyncStateObject);
                } else {
                    mViwiServiceUtil.setResponseErrorMessage(404, ERROR_MESSAGE_404, requestResultHandler);
                }
            }
        } else if (pathInfo.contains(ServiceManagement.Resources.RESOURCE_SERVICE_CHANGES.getResourceId())) {
            // Only the whole change list is served; requesting an element of it returns 403.
            if (uuid.isEmpty()) {
                List<ServiceObject> serviceObjectList = new ArrayList<>();
                for (Map.Entry<String, ServiceObject> serviceEntry : sServiceChangedMap.entrySet()) {
                    // Returns services rebuilt in the latest read, expanded with the current
                    // filter.
                    ServiceObject serviceObject = getExpandedServiceObject(serviceEntry.getValue(), mExpandFilter.get());
                    if (null != serviceObject) {
                        serviceObjectList.add(serviceObject);
                    }
                }
                requestResultHandler.set(serviceObjectList);
            } else {
                mViwiServiceUtil.setResponseErrorMessage(403, ERROR_MESSAGE_403, requestResultHandler);
            }
        } else if (pathInfo.contains(ServiceManagement.Resources.RESOURCE_SERVICES.getResourceId())) {
            if (uuid.isEmpty()) {
                List<ServiceObject> serviceObjectList = new ArrayList<>();
                for (Map.Entry<String, ServiceObject> serviceEntry : sServiceMap.entrySet()) {
                    // Expansion writes the resulting license and operation arrays back into the
                    // stored service object, so the map entry itself changes with every expanded
                    // read.
                    ServiceObject serviceObject = getExpandedServiceObject(serviceEntry.getValue(), mExpandFilter.get());
                    if (null != serviceObject) {
                        serviceObjectList.add(serviceObject);
                    }
                }
                requestResultHandler.set(serviceObjectList);
            } else {
                // A missing UUID passes null into getExpandedServiceObject, which returns null,
                // giving a 404.
                ServiceObject serviceObject = getExpandedServiceObject(sServiceMap.get(uuid), mExpandFilter.get());
                if (null != serviceObject) {
                    requestResultHandler.set(serviceObject);
                } else {
                    mViwiServiceUtil.setResponseErrorMessage(404, ERROR_MESSAGE_404, requestResultHandler);
                }
            }
        } else {
            // Any other path answers with the resource index: one entry per resource with an id,
            // name and URI, wrapped in an OK response object.
            ResponseObject responseObject = new ResponseObject();
            List<HashMap<String, Object>> dataResponseJsonList = new ArrayList<>();
            Map<String, String> resourceMap = new HashMap<>();
            resourceMap.put(ServiceManagement.Resources.RESOURCE_SERVICES.getResourceId(), SERVICES_URI);
            resourceMap.put(ServiceManagement.Resources.RESOURCE_SERVICE_CHANGES.getResourceId(), SERVICE_CHANGES_URI);
            resourceMap.put(ServiceManagement.Resources.RESOURCE_OPERATIONS.getResourceId(), OPERATIONS_URI);
            resourceMap.put(ServiceManagement.Resources.RESOURCE_LICENSES.getResourceId(), LICENSES_URI);
            resourceMap.put(ServiceManagement.Resources.RESOURCE_SERVICELIST_SYNC_STATES.getResourceId(), SERVICELIST_SYNC_STATES_URI);

            for (Map.Entry<String, String> entry : resourceMap.entrySet()) {
                ViwiObject viwiObject = new ViwiObject();
                // Entry id comes from generateUuid with the URI stripped of every slash and the
                // resource id, so each resource gets a stable id across calls.
                viwiObject.setId(mViwiServiceUtil.generateUuid(entry.getValue().replaceAll("/", ""), entry.getKey()));
                viwiObject.setName(entry.getKey());
                viwiObject.setUri(entry.getValue());
                Map<String, Object> jasonMap = mViwiObjectJsonConverter.toJsonMap(viwiObject);
                // The raw cast relies on toJsonMap returning a HashMap; any other Map type would
                // raise a ClassCastException here.
                dataResponseJsonList.add((HashMap) jasonMap);
            }
            responseObject.setData(dataResponseJsonList);
            responseObject.setStatus(StatusState.OK);
            requestResultHandler.set(responseObject);
        }
    }

    @Override
    protected void doPost(final String pathInfo, final String element,
                          final Map<String, String[]> parameterMap, final Object jsonPayload,
                          final ViwiRequestResultHandler requestResultHandler) {
        // POST only acts on licenses and services; any other path gets a 404 "not implemented"
        // reply.
        String uuid = mViwiServiceUtil.getIdFromPath(element, parameterMap);
        if (pathInfo.contains(ServiceManagement.Resources.RESOURCE_LICENSES.getResourceId())) {
            // The converter returns null for unparsable JSON, which is answered with 400 before
            // any map is touched.
            LicenseObject licenseObjectFromPayload = (LicenseObject) mLicenseObjectJsonConverter.fromJsonString(jsonPayload.toString());
            if (null == licenseObjectFromPayload) {
                mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Error in JSON format", requestResultHandler);
                return;
            }
            // check for required element confirmLicenseExpiryWarning
            if (null == licenseObjectFromPayload.getConfirmLicenseExpiryWarning()) {
                // confirmLicenseExpiryWarning is the one property read from the payload; every
                // other field in it is ignored.
                mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Missing required property confirmLicenseExpiryWarning",
                        requestResultHandler);
                return;
            }
            // The stored object is updated in place, so the new flag is visible to later GETs and
            // notifications without a read.
            LicenseObject storedLicenseObject = sLicenseMap.get(uuid);
            if (null != storedLicenseObject) {
                storedLicenseObject.setConfirmLicenseExpiryWarning(licenseObjectFromPayload.getConfirmLicenseExpiryWarning());
                // Only a true flag reaches the configuration manager; false is stored on the
                // object but triggers nothing else.
                if (storedLicenseObject.getConfirmLicenseExpiryWarning()) {
                    getConfigManager().confirmLicenseExpiryWarning(storedLicenseObject.getName(), storedLicenseObject.getLicenseId());
                }
                mViwiServiceUtil.setResponseOkMessage(requestResultHandler);
            } else {
                mViwiServiceUtil.setResponseErrorMessage(404, ERROR_MESSAGE_404, requestResultHandler);
            }
        } else if (pathInfo.contains(ServiceManagement.Resources.RESOURCE_SERVICES.getResourceId())) {
            // Same parse check as for licenses; only disableReasons is used from the service
            // payload.
            ServiceObject serviceObjectFromPayload = (ServiceObject) mServiceObjectJsonConverter.fromJsonString(jsonPayload.toString());
            if (null == serviceObjectFromPayload) {
                mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Error in JSON format", requestResultHandler);
                return;
            }
            // check for required element disableReasons
            if (null == serviceObjectFromPayload.getDisableReasons()) {
                mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Missing required property DisableReasons",
                        requestResultHandler);
                return;
            }
            // The uuid comes from the request path; an unknown UUID yields 404 after the payload
            // has already been validated.
            ServiceObject storedServiceObject = sServiceMap.get(uuid);
            if (null != storedServiceObject) {
                String serviceName = storedServiceObject.getName();
                // The host address stored on the object tells the configuration manager which
                // diagnosis address the service belongs to.
                String diagAddr = storedServiceObject.getServiceHostSystem();

                // Empty array enables, any array containing LOCAL_VEHICLE_DISABLED disables even
                // alongside other reasons, and anything else is 400; for example [] enables,
                // [LOCAL_VEHICLE_DISABLED, X] disables, [X] is rejected.
                List<DisableReasons> payloadDisableReasonsList = Arrays.asList(serviceObjectFromPayload.getDisableReasons());
                if (payloadDisableReasonsList.isEmpty()) {
                    // enable service
                    Log.d(LOG_TAG, "Enable service " + serviceName + " by user for diagAddr: " + diagAddr);
                    // A false result from setServiceState becomes a 500 and returns before the OK
                    // reply; the stored object's disableReasons are not changed here, only a later
                    // rebuild in readServiceListAndSetViwiServiceObjects rewrites them.
                    if (!getConfigManager().setServiceState(serviceName, diagAddr, true)) {
                        mViwiServiceUtil.setResponseErrorMessage(500, "Error in enabling service " + serviceName, requestResultHandler);
                        Log.e(LOG_TAG, "Error in enabling service " + serviceName);
                        return;
                    }
                } else if (payloadDisableReasonsList.contains(DisableReasons.LOCAL_VEHICLE_DISABLED)) {
                    // disable service
                    Log.d(LOG_TAG, "Disable service " + serviceName + " by user: DisableReasons = localVehicleDisabled for diagAddr: " + diagAddr);
                    if (!getConfigManager().setServiceState(serviceName, diagAddr, false)) {
                        mViwiServiceUtil.setResponseErrorMessage(500, "Error in disabling service " + serviceName, requestResultHandler);
                        Log.e(LOG_TAG, "Error in disabling service " + serviceName);
                        return;
                    }
                } else {
                    mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Wrong entries!", requestResultHandler);
                    Log.w(LOG_TAG, "Bad JSON Payload: No supported entries");
                    return;
                }
                // Reached only after a successful enable or disable; every failure path has
                // already returned.
                mViwiServiceUtil.setResponseOkMessage(requestResultHandler);
            } else {
                mViwiServiceUtil.setResponseErrorMessage(404, ERROR_MESSAGE_404, requestResultHandler);
            }
        } else {
            // Reply uses 404 rather than a method-not-allowed code for unsupported POST targets.
            mViwiServiceUtil.setResponseErrorMessage(404, "POST is not implemented", requestResultHandler);
            Log.d(LOG_TAG, "doPost is not supported.");
        }
    }

    @Override
    protected void doPut(final String pathInfo, final String element,
                         final Map<String, String[]> parameterMap, final Object jsonPayload,
                         final ViwiRequestResultHandler requestResultHandler) {
        // PUT is refused for every resource.
        mViwiServiceUtil.setResponseErrorMessage(404, "PUT is not implemented", requestResultHandler);
        Log.d(LOG_TAG, "doPut is not supported.");
    }

    @Override
    protected void doDelete(final String pathInfo, final String element,
                            final Map<String, String[]> parameterMap,
                            final ViwiRequestResultHandler requestResultHandler) {
        // DELETE is refused for every resource.
        mViwiServiceUtil.setResponseErrorMessage(404, "DELETE is not implemented", requestResultHandler);
        Log.d(LOG_TAG, "doDelete is not supported.");
    }

    /**
     * Stores element and eventUrl as this instance's subscription, then sends the current state as
     * the initial payload. Branch order and the collection versus element split follow doGet, but
     * errors go through setResponseEventErrorMessage and a null element is treated like an empty
     * one.
     */
    @Override
    protected void doSubscribe(final String eventUrl, final String element,
                               final Map<String, String[]> parameterMap,
                               final ViwiRequestResultHandler requestResultHandler) {
        // Overwrites any previous subscription, so sendOnDataChangeMessage and
        // notifyMonitorFlagChanged only ever see the latest one.
        mSubscriptionUuid.set(element);
        mSubscriptionUri.set(eventUrl);
        // get expand filter from parameter map
        mExpandFilter.set(mViwiServiceUtil.getExpandFilterFromPath(parameterMap));

        if (eventUrl.contains(ServiceManagement.Resources.RESOURCE_OPERATIONS.getResourceId())) {
            if (null != element && !element.isEmpty()) {
                OperationObject operationObject = getExpandedOperationObject(sOperationMap.get(element), mExpandFilter.get());
                if (null != operationObject) {
                    requestResultHandler.set(operationObject);
                } else {
                    mViwiServiceUtil.setResponseEventErrorMessage(404, "Subscription uri invalid", requestResultHandler);
                }
            } else {
                List<OperationObject> operationObjectList = new ArrayList<>();
                for (Map.Entry<String, OperationObject> entry : sOperationMap.entrySet()) {
                    OperationObject operationObject = getExpandedOperationObject(entry.getValue(), mExpandFilter.get());
                    if (null != operationObject) {
                        operationObjectList.add(operationObject);
                    }
                }
                requestResultHandler.set(operationObjectList);
            }
        } else if (eventUrl.contains(ServiceManagement.Resources.RESOURCE_LICENSES.getResourceId())) {
            if (null != element && !element.isEmpty()) {
                LicenseObject licenseObject = sLicenseMap.get(element);
                if (null != licenseObject) {
                    requestResultHandler.set(licenseObject);
                } else {
                    mViwiServiceUtil.setResponseEventErrorMessage(404, "Subscription uri invalid", requestResultHandler);
                }
            } else {
                List<LicenseObject> licenseObjectList = new ArrayList<>();
                for (Map.Entry<String, LicenseObject> entry : sLicenseMap.entrySet()) {
                    LicenseObject licenseObject = entry.getValue();
                    if (null != licenseObject) {
                        licenseObjectList.add(licenseObject);
                    }
                }
                requestResultHandler.set(licenseObjectList);
            }
        } else if (eventUrl.contains(ServiceManagement.Resources.RESOURCE_SERVICELIST_SYNC_STATES.getResourceId())) {
            if (null != element && !element.isEmpty()) {
                ServiceListSyncStateObject serviceListSyncStateObject = sServiceListSyncStateMap.get(element);
                if (null != serviceListSyncStateObject) {
                    requestResultHandler.set(serviceListSyncStateObject);
                } else {
                    mViwiServiceUtil.setResponseEventErrorMessage(404, "Subscription uri invalid", requestResultHandler);
                }
            } else {
                List<ServiceListSyncStateObject> serviceListSyncStateObjectList = new ArrayList<>();
                for (Map.Entry<String, ServiceListSyncStateObject> entry : sServiceListSyncStateMap.entrySet()) {
                    ServiceListSyncStateObject serviceListSyncStateObject = entry.getValue();
                    if (null != serviceListSyncStateObject) {
                        serviceListSyncStateObjectList.add(serviceListSyncStateObject);
                    }
                }
                requestResultHandler.set(serviceListSyncStateObjectList);
            }
        } else if (eventUrl.contains(ServiceManagement.Resources.RESOURCE_SERVICE_CHANGES.getResourceId())) {
            // As in doGet, single elements of service changes are refused with 403.
            if (null != element && !element.isEmpty()) {
                mViwiServiceUtil.setResponseEventErrorMessage(403, ERROR_MESSAGE_403, requestResultHandler);
            } else {
                // Initial payload here is the full service map rather than the change map; later
                // non-periodic notifications send the change map.
                List<ServiceObject> serviceObjectList = new ArrayList<>();
                for (Map.Entry<String, ServiceObject> serviceEntry : sServiceMap.entrySet()) {
                    ServiceObject serviceObject = getExpandedServiceObject(serviceEntry.getValue(), mExpandFilter.get());
                    if (null != serviceObject) {
                        serviceObjectList.add(serviceObject);
                    }
                }
                requestResultHandler.set(serviceObjectList);
            }
        } else if (eventUrl.contains(ServiceManagement.Resources.RESOURCE_SERVICES.getResourceId())) {
            if (null != element && !element.isEmpty()) {
                ServiceObject serviceObject = getExpandedServiceObject(sServiceMap.get(element), mExpandFilter.get());
                if (null != serviceObject) {
                    requestResultHandler.set(serviceObject);
                } else {
                    mViwiServiceUtil.setResponseEventErrorMessage(404, "Subscription uri invalid", requestResultHandler);
                }
            } else {
                List<ServiceObject> serviceObjectList = new ArrayList<>();
                for (Map.Entry<String, ServiceObject> serviceEntry : sServiceMap.entrySet()) {
                    ServiceObject serviceObject = getExpandedServiceObject(serviceEntry.getValue(), mExpandFilter.get());
                    if (null != serviceObject) {
                        serviceObjectList.add(serviceObject);
                    }
                }
                requestResultHandler.set(serviceObjectList);
            }
        } else {
            // An event URL matching no resource id is rejected with 404 and the text includes the
            // URL.
            mViwiServiceUtil.setResponseEventErrorMessage(404, "Wrong event url: " + eventUrl, requestResultHandler);
        }
    }

    @Override
    protected void doUnsubscribe(final String eventUrl, final String element,
                                 final Map<String, String[]> parameterMap) {
        // Clearing the element UUID turns later notifications into collection notifications;
        // mSubscriptionUri and the expand filter keep their last values.
        Log.d(LOG_TAG, "doUnsubscribe " + eventUrl + " " + element);
        mSubscriptionUuid.set("");
    }

    /**
     * Synchronized on the instance, so notifications from one instance do not interleave. A
     * periodic call sends the current state whatever changed; a non-periodic call sends only when
     * the change flags or changed maps show something for the subscribed resource. periodicFlag is
     * unboxed, so a null value throws a NullPointerException.
     */
    @Override
    protected synchronized void sendOnDataChangeMessage(final String eventUrl,
                                                        final Map<String, String[]> parameterMap, final Boolean periodicFlag,
                                                        final ViwiDataListener dataListener) {
        // Without a listener nothing can be delivered, so the call ends before any state is read.
        if (dataListener == null) {
            Log.d(LOG_TAG, "SendOnDataChangeMessage (" + eventUrl + "): No dataListener");
            return;
        }

        // get expand filter from parameter map
        mExpandFilter.set(mViwiServiceUtil.getExpandFilterFromPath(parameterMap));
        // get fields filter list from url
        String fieldsFilterElements = mViwiServiceUtil.getFieldFromEventUrl(eventUrl);
        Log.d(LOG_TAG, "SendOnDataChangeMessage (" + eventUrl + ") fields elemnts: " + fieldsFilterElements);

        if (periodicFlag) {
            if (eventUrl.contains(ServiceManagement.Resources.RESOURCE_OPERATIONS.getResourceId())) {
                // Empty subscription UUID means the whole collection was subscribed; otherwise
                // only the subscribed element is sent, and its absence is reported as 410 Gone.
                if (mSubscriptionUuid.get().isEmpty()) {
                    List<OperationObject> operationObjectList = new ArrayList<>();
                    for (Map.Entry<String, OperationObject> entry : sOperationMap.entrySet()) {
                        OperationObject operationObject = getExpandedOperationObject(entry.getValue(), mExpandFilter.get());
                        if (null != operationObject) {
                            operationObjectList.add(operationObject);
                        }
                    }
                    dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, operationObjectList);
                } else {
                    OperationObject operationObject = getExpandedOperationObject(sOperationMap.get(mSubscriptionUuid.get()), mExpandFilter.get());
                    if (null != operationObject) {
                        dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, operationObject);
                    } else {
                        mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
                    }
                }
            } else if (eventUrl.contains(ServiceManagement.Resources.RESOURCE_LICENSES.getResourceId())) {
                if (mSubscriptionUuid.get().isEmpty()) {
                    List<LicenseObject> licenseObjectList = new ArrayList<>();
                    for (Map.Entry<String, LicenseObject> entry : sLicenseMap.entrySet()) {
                        LicenseObject licenseObject = entry.getValue();
                        if (null != licenseObject) {
                            licenseObjectList.add(licenseObject);
                        }
                    }
                    dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, licenseObjectList);
                } else {
                    LicenseObject licenseObject = sLicenseMap.get(mSubscriptionUuid.get());
                    if (null != licenseObject) {
                        dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, licenseObject);
                    } else {
                        mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
                    }
                }
            } else if (eventUrl.contains(ServiceManagement.Resources.RESOURCE_SERVICELIST_SYNC_STATES.getResourceId())) {
                if (mSubscriptionUuid.get().isEmpty()) {
                    List<ServiceListSyncStateObject> serviceListSyncStateObjectList = new ArrayList<>();
                    for (Map.Entry<String, ServiceListSyncStateObject> entry : sServiceListSyncStateMap.entrySet()) {
                        ServiceListSyncStateObject serviceListSyncStateObject = entry.getValue();
                        if (null != serviceListSyncStateObject) {
                            serviceListSyncStateObjectList.add(serviceListSyncStateObject);
                        }
                    }
                    dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, serviceListSyncStateObjectList);
                } else {
                    ServiceListSyncStateObject serviceListSyncStateObject = sServiceListSyncStateMap.get(mSubscriptionUuid.get());
                    if (null != serviceListSyncStateObject) {
                        dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, serviceListSyncStateObject);
                    } else {
                        mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
                    }
                }
            } else if (eventUrl.contains(ServiceManagement.Resources.RESOURCE_SERVICE_CHANGES.getResourceId())) {
                // Periodic service-changes snapshots use the change map of the latest read, which
                // may be empty and then sends an empty list.
                if (mSubscriptionUuid.get().isEmpty()) {
                    List<ServiceObject> serviceObjectList = new ArrayList<>();
                    for (Map.Entry<String, ServiceObject> serviceEntry : sServiceChangedMap.entrySet()) {
                        ServiceObject serviceObject = getExpandedServiceObject(serviceEntry.getValue(), mExpandFilter.get());
                        if (null != serviceObject) {
                            serviceObjectList.add(serviceObject);
                        }
                    }
                    dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, serviceObjectList);
                } else {
                    // Element subscriptions on service changes are answered with 403, as in doGet
                    // and doSubscribe.
                    mViwiServiceUtil.setWebsocketEventErrorMessage(403, ERROR_MESSAGE_403, eventUrl, parameterMap, dataListener);
                }
            } else if (eventUrl.contains(ServiceManagement.Resources.RESOURCE_SERVICES.getResourceId())) {
                if (mSubscriptionUuid.get().isEmpty()) {
                    List<ServiceObject> serviceObjectList = new ArrayList<>();
                    for (Map.Entry<String, ServiceObject> serviceEntry : sServiceMap.entrySet()) {
                        ServiceObject serviceObject = getExpandedServiceObject(serviceEntry.getValue(), mExpandFilter.get());
                        if (null != serviceObject) {
                            serviceObjectList.add(serviceObject);
                        }
                    }
                    dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, serviceObjectList);
                } else {
                    // A service removed by a later read is no longer in the map, so the subscriber
                    // gets 410 Gone instead of data.
                    ServiceObject serviceObject = getExpandedServiceObject(sServiceMap.get(mSubscriptionUuid.get()), mExpandFilter.get());
                    if (null != serviceObject) {
                        dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, serviceObject);
                    } else {
                        mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
                    }
                }
            }
        } else {
            // Non-periodic collection notifications: each resource is sent only when its change
            // flag is set, except service changes, which are sent when the change map is
            // non-empty, and services filtered by name, which are sent when matching changed
            // services exist.
            if (mSubscriptionUuid.get().isEmpty()) {
                if (eventUrl.contains(ServiceManagement.Resources.RESOURCE_OPERATIONS.getResourceId())) {
                    if (!sResourceChangedOperation.get()) {
                        Log.d(LOG_TAG, "No changes in resource Operations");
                        return;
                    }
                    List<OperationObject> operationObjectList = new ArrayList<>();
                    for (Map.Entry<String, OperationObject> entry : sOperationMap.entrySet()) {
                        OperationObject operationObject = getExpandedOperationObject(entry.getValue(), mExpandFilter.get());
                        if (null != operationObject) {
                            operationObjectList.add(operationObject);
                        }
                    }
                    dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, operationObjectList);
                } else if (eventUrl.contains(ServiceManagement.Resources.RESOURCE_LICENSES.getResourceId())) {
                    if (!sResourceChangedLicense.get()) {
                        Log.d(LOG_TAG, "No changes in resource Licenses");
                        return;
                    }
                    List<LicenseObject> licenseObjectList = new ArrayList<>();
                    for (Map.Entry<String, LicenseObject> entry : sLicenseMap.entrySet()) {
                        // No null check is needed here since ConcurrentHashMap holds no null
                        // values.
                        licenseObjectList.add(entry.getValue());
                    }
                    dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, licenseObjectList);
                } else if (eventUrl.contains(ServiceManagement.Resources.RESOURCE_SERVICELIST_SYNC_STATES.getResourceId())) {
                    if (!sResourceChangedSyncState.get()) {
                        Log.d(LOG_TAG, "No changes in resource ServiceListSyncStates");
                        return;
                    }
                    List<ServiceListSyncStateObject> serviceListSyncStateObjectList = new ArrayList<>();
                    for (Map.Entry<String, ServiceListSyncStateObject> entry : sServiceListSyncStateMap.entrySet()) {
                        serviceListSyncStateObjectList.add(entry.getValue());
                    }
                    dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, serviceListSyncStateObjectList);
                } else if (eventUrl.contains(ServiceManagement.Resources.RESOURCE_SERVICE_CHANGES.getResourceId())) {
                    // Gated on the change map rather than a flag, so rebuilds of existing
                    // services, which raise no flag, still notify here.
                    if (sServiceChangedMap.isEmpty()) {
                        Log.d(LOG_TAG, "No changes in resource serviceChanges");
                        return;
                    }
                    List<ServiceObject> serviceObjectList = new ArrayList<>();
                    for (Map.Entry<String, ServiceObject> entry : sServiceChangedMap.entrySet()) {
                        ServiceObject serviceObject = getExpandedServiceObject(entry.getValue(), mExpandFilter.get());
                        if (null != serviceObject) {
                            serviceObjectList.add(serviceObject);
                        }
                    }
                    dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, serviceObjectList);
                } else {
                    // Fallback for every remaining event URL, which is treated as the services
                    // resource.
                    List<ServiceObject> serviceObjectList = new ArrayList<>();
                    // With a name query the flag is ignored and only changed services with exactly
                    // that name are sent; e.g. name=foo rebuilt for two diagnosis addresses sends
                    // a list of two, while an unchanged foo sends nothing.
                    String serviceName = mViwiServiceUtil.getQueryValueFromParameterMap("name", parameterMap);
                    if (!serviceName.isEmpty()) {
                        // filter Services by name
                        for (Map.Entry<String, Object> entry : sViwiObjectChangedMap.entrySet()) {
                            if (entry.getValue() instanceof ServiceObject) {
                                ServiceObject serviceObject =
                                        getExpandedServiceObject((ServiceObject) entry.getValue(), mExpandFilter.get());
                                if (null != serviceObject && serviceName.contentEquals(serviceObject.getName())) {
                                    serviceObjectList.add(serviceObject);
                                }
                            }
                        }
                        if (!serviceObjectList.isEmpty()) {
                            Log.d(LOG_TAG, "Changes in resource Services for " + serviceName);
                            dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, serviceObjectList);
                        } else {
                            Log.d(LOG_TAG, "No changes in resource Services for " + serviceName);
                        }
                    } else {
                        // Without a name filter the whole service map goes out, but only after a
                        // read added or removed a service.
                        if (!sResourceChangedService.get()) {
                            Log.d(LOG_TAG, "No changes in resource Services");
                            return;
                        }
                        for (Map.Entry<String, ServiceObject> entry : sServiceMap.entrySet()) {
                            ServiceObject serviceObject = getExpandedServiceObject(entry.getValue(), mExpandFilter.get());
                            if (null != serviceObject) {
                                serviceObjectList.add(serviceObject);
                            }
                        }
                        dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, serviceObjectList);
                    }
                }
            } else if (eventUrl.contains(ServiceManagement.Resources.RESOURCE_SERVICELIST_SYNC_STATES.getResourceId())) {
                // Element notification for sync states reads the sync-state change map, which only
                // setServiceListSyncState fills.
                if (sServiceListSyncStateChangedMap.isEmpty()) {
                    Log.d(LOG_TAG, "No change objects for ServiceListSyncState");
                    return;
                }
                // A non-empty change map without this UUID gives 410 Gone even if the sync state
                // still exists.
                ServiceListSyncStateObject serviceListSyncStateObject = sServiceListSyncStateChangedMap.get(mSubscriptionUuid.get());
                if (null != serviceListSyncStateObject) {
                    dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, serviceListSyncStateObject);
                } else {
                    mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
                }
            } else {
                // Remaining element subscriptions look up the latest read's change map; an empty
                // map means nothing changed and nothing is sent.
                if (sViwiObjectChangedMap.isEmpty()) {
                    Log.d(LOG_TAG, "No change objects in ServiceManagement");
                    return;
                }
                Object viwiObject = sViwiObjectChangedMap.get(mSubscriptionUuid.get());
                // Dispatch on the stored object's runtime type, since the change map mixes
                // services, operations and licenses under one key space.
                if (viwiObject instanceof ServiceObject) {
                    ServiceObject serviceObject = getExpandedServiceObject((ServiceObject) viwiObject, mExpandFilter.get());
                    dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, serviceObject);
                } else if (viwiObject instanceof OperationObject) {
                    OperationObject operationObject = getExpandedOperationObject((OperationObject) viwiObject, mExpandFilter.get());
                    dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, operationObject);
                } else if (viwiObject instanceof LicenseObject) {
                    dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, (LicenseObject) viwiObject);
                } else {
                    // Subscribed element did not change: if it still exists nothing is sent, and
                    // if the resource map no longer has it the subscriber gets 410 Gone; event
                    // URLs matching none of the three resources also end in 410.
                    boolean elementExisting = false;
                    if (eventUrl.contains(ServiceManagement.Resources.RESOURCE_SERVICES.getResourceId())) {
                        elementExisting = sServiceMap.containsKey(mSubscriptionUuid.get());
                    } else if (eventUrl.contains(ServiceManagement.Resources.RESOURCE_OPERATIONS.getResourceId())) {
                        elementExisting = sOperationMap.containsKey(mSubscriptionUuid.get());
                    } else if (eventUrl.contains(ServiceManagement.Resources.RESOURCE_LICENSES.getResourceId())) {
                        elementExisting = sLicenseMap.containsKey(mSubscriptionUuid.get());
                    }
                    if (!elementExisting) {
                        mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
                    }
                }
            }
        }
    }

    /**
     * Parses the filter, then replaces the object's licenses and operations arrays with their
     * expanded forms and returns the same instance; null input gives null. A single digit sets the
     * depth ("2" gives 2), any other text is a property name ("12" or "licenses"), and an empty or
     * null filter leaves the depth at 0.
     */
    private ServiceObject getExpandedServiceObject(final ServiceObject serviceObject, final String expandFilter) {
        int expandFilterNumber = 0;
        // expandFilter is either an expandable property name
        // or a single-digit n to expand (n levels deep)
        String expandFilterProperty = "";

        if (null == serviceObject) {
            return null;
        }

        if (null != expandFilter && !expandFilter.isEmpty()) {
            // Both conditions are needed: "7" is depth 7, while "7a" and "10" fall through to the
            // property-name branch and match no property.
            if (Character.isDigit(expandFilter.charAt(0)) && expandFilter.length() == 1) {
                expandFilterNumber = Character.getNumericValue(expandFilter.charAt(0));
            } else {
                expandFilterProperty = expandFilter;
            }
        }

        // Expand Licenses
        if (null != serviceObject.getLicenses()) {
            Object[] licenseArray;
            // Naming "licenses" expands licenses one level regardless of depth; any other value
            // passes the numeric depth, 0 when the filter was a name.
            if (expandFilterProperty.contentEquals("licenses")) {
                licenseArray = mViwiServiceUtil.getExpandedViwiObjects(1,
                        mLicenseObjectJsonConverter, serviceObject.getLicenses(), sLicenseMap);
            } else {
                licenseArray = mViwiServiceUtil.getExpandedViwiObjects(expandFilterNumber,
                        mLicenseObjectJsonConverter, serviceObject.getLicenses(), sLicenseMap);
            }
            serviceObject.setLicenses(licenseArray);
        }

        // Expand Operations
        if (null != serviceObject.getOperations()) {
            Object[] operationArray;
            // Naming "operations" expands one level; depth above 1 builds the list by hand below
            // so each operation also goes through getExpandedOperationObject with the same filter.
            if (expandFilterProperty.contentEquals("operations")) {
                operationArray = mViwiServiceUtil.getExpandedViwiObjects(1,
                        mOperationObjectJsonConverter, serviceObject.getOperations(), sOperationMap);
            } else if (expandFilterNumber > 1) {
                // Each element must be a Map in reference form, as fromJsonMap receives it through
                // a raw cast; a reference whose converted object is null or whose id has no stored
                // operation is dropped from the result.
                ArrayList<Object> elementList = new ArrayList<>(Arrays.asList(serviceObject.getOperations()));
                List<HashMap<String, Object>> jsonList = new ArrayList<>();
                for (Object element : elementList) {
                    ViwiObject viwiObject = (ViwiObject) mViwiObjectJsonConverter.fromJsonMap((Map) element);
                    if (viwiObject != null) {
                        String operationUuid = viwiObject.getId();
                        OperationObject operationObject = getExpandedOperationObject(sOperationMap.get(operationUuid), expandFilter);
                        if (null != operationObject) {
                            Map<String, Object> jasonMap = mOperationObjectJsonConverter.toJsonMap(operationObject);
                            // Unchecked cast to HashMap, relying on toJsonMap returning that type.
                            jsonList.add((HashMap) jasonMap);
                        }
                    }
                }
                // set array for expand Services.Operations
                operationArray = jsonList.toArray();
            } else {
                operationArray = mViwiServiceUtil.getExpandedViwiObjects(expandFilterNumber,
                        mOperationObjectJsonConverter, serviceObject.getOperations(), sOperationMap);
            }
            // Written back into the object passed in, which for most callers is the live map
            // entry.
            serviceObject.setOperations(operationArray);
        }

        return serviceObject;
    }

    /**
     * Returns the given operation unchanged, or null for null input; callers rely on the null
     * result to skip entries or reply 404 or 410.
     */
    private OperationObject getExpandedOperationObject(final OperationObject operationObject, final String expandFilter) {
        int expandFilterNumber = 0;
        // expandFilter is either an expandable property name
        // or a single-digit n to expand (n levels deep)
        String expandFilterProperty = "";

        if (null == operationObject) {
            return null;
        }
        if (null != expandFilter && !expandFilter.isEmpty()) {
            if (Character.isDigit(expandFilter.charAt(0)) && expandFilter.length() == 1) {
                expandFilterNumber = Character.getNumericValue(expandFilter.charAt(0));
            } else {
                expandFilterProperty = expandFilter;
            }
        }

        return operationObject;
    }

    /**
     * Send onDataChange Callback message if service list is changes
     * by starting the update limit timer
     */
    public void startUpdateTimerAndSendOnDataChangeMsg() {
        // Logs and starts the inherited update limit timer; no data is assembled here.
        Log.d(LOG_TAG, "notifyServiceListChanged");
        startUpdateLimitTimer();
    }


    /**
     * Set the activeMonitoringServiceState of cached service to given state
     *
     * @param serviceId                 Unique service id
     * @param activeMonitoringServiceState boolean
     */
    public void setMonitoringFlag(final String serviceId, final boolean activeMonitoringServiceState) {
        // monitoring flag for each service
        sMonitoringFlagMap.put(serviceId, activeMonitoringServiceState);
        // The flag map entry is keyed by service id alone, while service objects are keyed per
        // diagnosis address, so every known address is tried and only services present in the map
        // are updated; a later rebuild reads the flag back from sMonitoringFlagMap.
        for (Map.Entry<String, OnlineServiceListModel> entry : sLatestDiagnosisServiceListMap.entrySet()) {
            String diagnosisAddress = entry.getKey();
            String serviceUuid = generateUuidforServices(serviceId, diagnosisAddress);
            ServiceObject serviceObject = sServiceMap.get(serviceUuid);
            if (null != serviceObject) {
                Boolean oldState = serviceObject.getActiveMonitoringService();
                // A stored null counts as different, so the first explicit state is always written
                // and recorded as a change.
                if (null != oldState && oldState.equals(activeMonitoringServiceState)) {
                    continue;
                }
                serviceObject.setActiveMonitoringService(activeMonitoringServiceState);
                Log.d(LOG_TAG, serviceId + " changed ActiveMonitoringServiceState: " + activeMonitoringServiceState);
                // Putting the object in the change map makes element subscriptions on this service
                // send it on the next non-periodic notification.
                sViwiObjectChangedMap.put(serviceUuid, serviceObject);
            }
        }
    }

    /**
     * Call onDataChange Callback if activeMonitoringService flag was changed
     *
     * @param serviceId Unique id for service
     */
    public void notifyMonitorFlagChanged(final String serviceId) {
        // ActiveMonitoringService is service attribute, therefore a service change must be notified
        for (Map.Entry<String, OnlineServiceListModel> entry : sLatestDiagnosisServiceListMap.entrySet()) {
            // Starts the update timer once per diagnosis address whose service UUID is in the
            // change map and whose id or UUID occurs in the subscribed URI; e.g. one service on
            // two matching addresses starts it twice, and an empty URI starts it never.
            String diagnosisAddress = entry.getKey();
            String serviceUuid = generateUuidforServices(serviceId, diagnosisAddress);
            // Is serviceURI or service uuid in changedlist?
            if (!mSubscriptionUri.get().isEmpty() && sViwiObjectChangedMap.containsKey(serviceUuid) &&
                    (mSubscriptionUri.get().contains(serviceId) || mSubscriptionUri.get().contains(serviceUuid))) {
                Log.d(LOG_TAG, "notifyMonitorFlagChanged " + serviceId + ": " + serviceUuid);
                startUpdateLimitTimer();
            }
        }
    }

    /**
     * Set ServiceListSyncState object
     *
     * @param state Is initial loading state of service list
     */
    public void setServiceListSyncState(final boolean state) {
        // Updates the shared default sync state in place, so GETs see the new value at once, then
        // marks it changed for element subscriptions.
        ServiceListSyncStateObject syncStateObject = sServiceListSyncStateMap.get(SYNC_STATE_UUID);
        if (null == syncStateObject) {
            // Logged as an error and dropped; nothing is marked changed.
            Log.e(LOG_TAG, "No syncStateObject avaiable");
            return;
        }
        syncStateObject.setServiceListSynchronisation(state);
        Log.d(LOG_TAG, "ServiceListSyncState was set to " + state);
        // Stays marked until clearServiceListSyncStateChangedMap is called; a read does not clear
        // it.
        sServiceListSyncStateChangedMap.put(syncStateObject.getId(), syncStateObject);
    }

    /**
     * Delete all changes in ServiceListSyncStateChangedMap
     */
    public void clearServiceListSyncStateChangedMap() {
        Log.d(LOG_TAG, "clearServiceListSyncStateChangedMap");
        sServiceListSyncStateChangedMap.clear();
    }

    /**
     * Reads the service list from the online service list and set the VIWI service objects
     *
     * @return TRUE if successful, otherwise FALSE
     */
    public boolean readServiceListAndSetViwiServiceObjects() {
        // Rebuilds every changed service of every diagnosis address and records all changes for
        // notification; returns false only when the configuration manager supplies no lists.
        // Services whose hash is unchanged are skipped, so they appear in no change map.
        Log.d(LOG_TAG, "readServiceListAndSetViwiServiceObjects");
        // Change state is reset before the early return below, so an empty result also leaves
        // nothing marked as changed.
        sViwiObjectChangedMap.clear();
        sServiceChangedMap.clear();
        sResourceChangedService.set(false);
        sResourceChangedLicense.set(false);
        sResourceChangedOperation.set(false);
        sResourceChangedSyncState.set(false);

        // active service list per diagnosis address
        Map<String, OnlineServiceListModel> serviceListMap = getConfigManager().getActiveServiceList();

        // A null or empty map ends the read before the privacy groups or any stored maps are
        // touched.
        if (serviceListMap == null || serviceListMap.isEmpty()) {
            Log.w(LOG_TAG, "No VIWIServiceList avaiable from configuration manager");
            return false;
        }

        // Set PrivacyGroups from EnumSet to PrivacyGroupObject
        Log.d(LOG_TAG, "Get PrivacyGroupSettings and check for changes");
        // Privacy groups are synced on every successful read; the helper returns false for a null
        // object, so no notification follows in that case.
        final String privacyGroupUuid = ViwiServicePrivacySetupData.getInstance().getPrivacyGroupUuid("privacyGroups");
        final PrivacyGroupObject privacyGroupObject = ViwiServicePrivacySetupData.getInstance().getPrivacyGroupObject(privacyGroupUuid);
        final EnumSet<PrivacyGroupEnum> privacyGroupEnumSet = getConfigManager().getEnabledPrivacyGroups();
        if (setPrivacyGroupObjectfromEnumSet(privacyGroupEnumSet, privacyGroupObject)) {
            // Notification is sent only when at least one privacy flag actually changed value.
            ViwiServicePrivacySetupData.getInstance().notifyChangedPrivacyGroupObject(privacyGroupObject.getId());
        }

        // read through service list for every diagnosis address from serviceListMap
        for (String diagnosisAddress : serviceListMap.keySet()) {
            // Entries with a null list or an empty address are skipped without touching stored
            // state for that address.
            OnlineServiceListModel newOnlineServiceList = serviceListMap.get(diagnosisAddress);
            if (null == newOnlineServiceList) {
                Log.w(LOG_TAG, "newOnlineServiceList is NULL: Go to next ServiceList object");
                // Get next ServiceList object
                continue;
            }
            // read Service list objects and synchronize with map
            if (null == diagnosisAddress || diagnosisAddress.isEmpty()) {
                // Get next ServiceList object
                continue;
            }
            // subscribe online status for diagnosis addresses other than the own one
            if (!mDiagnosisAddress.contentEquals(diagnosisAddress)) {
                // Every other diagnosis address is refreshed on each read, whether or not its list
                // changed.
                ViwiServiceBackendJobsData.getInstance().updateOnlineStatusAndSubscribe(diagnosisAddress);
            }

            // save the latest diagnosis service list
            sLatestDiagnosisServiceListMap.put(diagnosisAddress, newOnlineServiceList);

            // remove services that are no longer part of services list
            if (!sCombinedServiceHashCodeMap.isEmpty()) {
                // Removal pass: services recorded for this address but absent from the new list
                // are dropped together with operations and licenses named after them, which raises
                // the affected flags.
                HashMap<String, Integer> serviceHashCodeMap = sCombinedServiceHashCodeMap.get(diagnosisAddress);
                if (null != serviceHashCodeMap) {
                    final Iterator<Map.Entry<String, Integer>> serviceHashCodeMapIt =
                            serviceHashCodeMap.entrySet().iterator();
                    while (serviceHashCodeMapIt.hasNext()) {
                        // Keys of the hash map are service ids, the same value passed as serviceId
                        // when the UUID was generated.
                        String serviceName = serviceHashCodeMapIt.next().getKey();
                        OnlineServiceModel newService =
                                newOnlineServiceList.getOnlineService(serviceName);
                        // Is service not part of new serviceList?
                        if (newService == null) {
                            Log.w(LOG_TAG, serviceName + " service was deleted in new serviceList");
                            // UUID is recomputed from id and address since the hash map stores
                            // only ids.
                            String uuid = generateUuidforServices(serviceName, diagnosisAddress);
                            Log.w(LOG_TAG, "Service entry is removed: uuid = " + uuid + " , name = " + serviceName);
                            sServiceMap.remove(uuid);
                            sResourceChangedService.set(true);
                            // Remove associated operation object from operation map
                            final Iterator<Map.Entry<String, OperationObject>> operationIterator = sOperationMap.entrySet().iterator();
                            while (operationIterator.hasNext()) {
                                final Map.Entry<String, OperationObject> entry = operationIterator.next();
                                // Operations and licenses carry the service id as their name,
                                // which is how they are matched to the removed service.
                                String operationName = entry.getValue().getName();
                                if (null != operationName && operationName.contentEquals(serviceName)) {
                                    Log.w(LOG_TAG, "Operation entry is removed: uuid = " + entry.getKey() + " , name = " + operationName);
                                    // Removal through the iterator keeps the loop over the
                                    // concurrent map valid.
                                    operationIterator.remove();
                                    sResourceChangedOperation.set(true);
                                    // Remove MQTT job listener because the operation was removed
                                    ViwiServiceBackendJobsData.getInstance().removeListenerForMqttJob(diagnosisAddress, serviceName, operationName);
                                }
                            }
                            // Remove associated license object from license map
                            final Iterator<Map.Entry<String, LicenseObject>> licenseIterator = sLicenseMap.entrySet().iterator();
                            while (licenseIterator.hasNext()) {
                                final Map.Entry<String, LicenseObject> entry = licenseIterator.next();
                                String licenseName = entry.getValue().getName();
                                if (null != licenseName && licenseName.contentEquals(serviceName)) {
                                    Log.w(LOG_TAG, "License entry is removed: uuid = " + entry.getKey() + " , name = " + licenseName);
                                    licenseIterator.remove();
                                    sResourceChangedLicense.set(true);
                                }
                            }
                            Log.w(LOG_TAG, "ServiceHashCode entry is removed: name = " + serviceName);
                            // Removing the hash entry through its iterator avoids a
                            // ConcurrentModificationException on this plain HashMap.
                            serviceHashCodeMapIt.remove();
                        }
                    }
                }
            }


            // read every service from newOnlineServiceList.getAll()
            List<HttpOperation> httpOperationList;
            List<MqttOperation> mqttOperationList;
            List<License> licenseList;
            // Each service with a new or changed hash is rebuilt from scratch; a new object
            // replaces the stored one rather than being merged.
            for (OnlineServiceModel onlineService : newOnlineServiceList.getAll()) {
                String serviceId = onlineService.getServiceId();
                // Services without an id cannot get a UUID or a hash entry and are skipped.
                if (null == serviceId) {
                    Log.w(LOG_TAG, "Service ID was not set from MBB");
                    // Get next service object
                    continue;
                }

                // calculate unique hashcode for the online service model for compareration
                int newServiceHashCode = onlineService.hashCode(false);

                // Compare the hash code of new and old onlineService to check whether there is a change
                HashMap<String, Integer> serviceHashCodeMap = sCombinedServiceHashCodeMap.get(diagnosisAddress);
                // A new per-address hash map is only created here and stored after the first
                // changed service, so addresses whose every service lacks an id never get one.
                if (null == serviceHashCodeMap) {
                    serviceHashCodeMap = new HashMap<>();
                }
                Integer oldServiceHashCode = serviceHashCodeMap.get(serviceId);

                // check whether service was already part of the list and compare HashCode
                if (null != oldServiceHashCode && oldServiceHashCode == newServiceHashCode) {
                    // Service was not changed
                    Log.d(LOG_TAG, "Service " + serviceId + " was not changed");
                    // Get next service object
                    continue;
                }
                // Hash is stored before the object is built; e.g. a first read records 17 and
                // rebuilds, a second read seeing 17 skips, and one seeing 23 rebuilds and stores
                // 23.
                serviceHashCodeMap.put(serviceId, newServiceHashCode);
                sCombinedServiceHashCodeMap.put(diagnosisAddress, serviceHashCodeMap);

                // Create viwi service object
                ServiceObject viwiServiceObject = new ServiceObject();
                // Host address is what doPost later passes to setServiceState.
                viwiServiceObject.setServiceHostSystem(diagnosisAddress);
                // set service name
                viwiServiceObject.setName(serviceId);
                // generate and set service uuid (with service id and diagnosis address)
                String serviceUuid = generateUuidforServices(serviceId, diagnosisAddress);
                viwiServiceObject.setId(serviceUuid);
                // generate and set uri
                viwiServiceObject.setUri(SERVICES_URI + serviceUuid);
                // setBaseUrl
                String baseUrl = onlineService.getUrl();
                viwiServiceObject.setBaseUrl(baseUrl);
                // setBlocksDisabling
                Boolean blockDisabling = onlineService.getBlocksDisabling();
                viwiServiceObject.setBlocksDisabling(blockDisabling);
                // set Type
                List<Type> typeList = new ArrayList<>();
                // The type array always has exactly one element, the converted service type.
                typeList.add(onlineService.getServiceType().getViwiValue());
                Type[] typeArray = new Type[typeList.size()];
                typeArray = typeList.toArray(typeArray);
                viwiServiceObject.setType(typeArray);

                // set Active Monitoring Service if there is an attached flag in monitoring flag map
                Boolean activeMonitoringFlag = sMonitoringFlagMap.get(serviceId);
                // Monitoring state survives rebuilds by coming from sMonitoringFlagMap; a service
                // without an entry starts as FALSE.
                if (null != activeMonitoringFlag) {
                    viwiServiceObject.setActiveMonitoringService(activeMonitoringFlag);
                } else {
                    viwiServiceObject.setActiveMonitoringService(Boolean.FALSE);
                }

                // setPrivacyGroups
                List<PrivacyGroups> viwiPrivacyGroupsList = convertPrivacyGroupTypes(onlineService.getPrivacyGroups());
                // Privacy groups are mapped one to one by convertPrivacyGroupTypes, and groups
                // with no mapping are dropped.
                PrivacyGroups[] viwiPrivacyGroupsArray = new PrivacyGroups[viwiPrivacyGroupsList.size()];
                viwiPrivacyGroupsArray = viwiPrivacyGroupsList.toArray(viwiPrivacyGroupsArray);
                viwiServiceObject.setPrivacyGroups(viwiPrivacyGroupsArray);

                // set disableReasons
                List<DisableReasons> disableReasonsList =
                        DisableReasonEnum.convertToViwiDisableReasons(onlineService.getDisableReasons());
                // Logging only; a privacy conflict is reported through disableReasons like any
                // other reason.
                if (onlineService.getDisableReasons().contains(DisableReasonEnum.PRIVACY_CONFLICT) && Log.isDebug()) {
                    Log.d(LOG_TAG, "Service list id: " + onlineService.getServiceId() + " has Privacy Conflict!");
                }
                // Disable reasons are converted by DisableReasonEnum; the resulting array is what
                // doPost's payload is compared against on the client side.
                DisableReasons[] disableReasonsArray = new DisableReasons[disableReasonsList.size()];
                disableReasonsArray = disableReasonsList.toArray(disableReasonsArray);
                viwiServiceObject.setDisableReasons(disableReasonsArray);

                // set Requires
                List<Requires> requiresList = new ArrayList<>();
                // Each true requirement adds one entry in a fixed order: license, terms and
                // conditions, primary user.
                if (onlineService.getLicenseRequired()) {
                    requiresList.add(Requires.LICENSE_REQUIRED);
                }
                if (onlineService.getTermsAndConditionsRequired()) {
                    requiresList.add(Requires.TERMS_AND_CONDITIONS_REQUIRED);
                }
                if (onlineService.getPrimaryUserRequired()) {
                    requiresList.add(Requires.PRIMARY_USER_REQUIRED);
                }
                Requires[] requiresArray = new Requires[requiresList.size()];
                requiresArray = requiresList.toArray(requiresArray);
                viwiServiceObject.setRequires(requiresArray);

                // Set token per service if one HTTP or MQTT operation is available
                Map<String, Object> tokenReferenceForServiceJsonMap = null;

                // get operations
                List<HashMap<String, Object>> operationJsonList = new ArrayList<>();
                // HTTP operations are handled first and MQTT operations second, which fixes their
                // order in the operations array.
                httpOperationList = onlineService.getHttpOperation();
                if (null != httpOperationList) {
                    for (HttpOperation httpOperation : httpOperationList) {
                        if (null == httpOperation) {
                            // Get next httpOperation object
                            continue;
                        }
                        // search for search operation with operation id
                        String operationId = httpOperation.getOperationId();
                        // Operations without an id get no UUID and are left out entirely.
                        if (null != operationId && !operationId.isEmpty()) {
                            // create operation entry
                            OperationObject operationObject = new OperationObject();
                            // generate and set operation uuid (with service id and operation id and diagnosis address)
                            String httpOperationUuid = generateUuidforOperations(serviceId, operationId, diagnosisAddress);
                            operationObject.setId(httpOperationUuid);
                            // generate and set uri
                            operationObject.setUri(OPERATIONS_URI + httpOperationUuid);
                            // set name
                            operationObject.setName(serviceId);
                            // set referenced operation HashMap
                            Map<String, Object> jasonMap = mOperationObjectJsonConverter.toJsonMap(operationObject);
                            // Reference map is taken before authentication, URL and token are set,
                            // so the service's operations array holds only id, URI and name while
                            // the full object goes into the operation map.
                            operationJsonList.add((HashMap) jasonMap);
                            // extAuth
                            operationObject.setExternalAuth(httpOperation.getExtAuth().getViwiValue());
                            // http invocationUrl
                            String invocationUrl = httpOperation.getUrl();
                            operationObject.setInvocationUrl(invocationUrl);
                            // add operationId
                            operationObject.setOperationId(operationId);
                            // get scope/audience from operation and get token uuid
                            String scope = httpOperation.getScope();
                            if (null != scope) {
                                Log.d(LOG_TAG, "Get TokenScope from HTTP Operation: " + operationId + " " + scope);

                                // An existing token object for the same scope and address is
                                // reused; only when none exists is a new one created with the
                                // operation's auth type.
                                String uuid = mTokenManagement.getAccessTokenUuid(scope, diagnosisAddress);
                                AccessTokenObject accessToken = mTokenManagement.getAccessTokenObject(uuid);
                                if (null == accessToken) {
                                    accessToken = mTokenManagement.setNewAccessTokenObject(scope, diagnosisAddress, httpOperation.getAuthType());
                                }
                                // add accessToken referenceURI to operation
                                Map<String, Object> tokenJasonMap = mAccessTokenObjectJsonConverter.toJsonMap(accessToken);
                                // Each operation stores its token in JSON map form.
                                operationObject.setAccessToken(tokenJasonMap);

                                // Store first scope as token for service object
                                if (null == tokenReferenceForServiceJsonMap && null != tokenJasonMap) {
                                    // create new HashMap to avoid token cycle reference
                                    tokenReferenceForServiceJsonMap = new HashMap<>(tokenJasonMap);
                                    Log.d(LOG_TAG, "Set Token for Service from HTTP Operation: " + operationId + " scope: " + scope);
                                }
                            } else {
                                Log.w(LOG_TAG, "No TokenScope from HTTP Operation: " + operationId);
                                // An empty map is set rather than null when no scope is given.
                                operationObject.setAccessToken(new HashMap<String, Object>());
                            }
                            // set operation in operation map
                            if (!sOperationMap.containsKey(httpOperationUuid)) {
                                sResourceChangedOperation.set(true);
                            }
                            sOperationMap.put(httpOperationUuid, operationObject);
                            sViwiObjectChangedMap.put(httpOperationUuid, operationObject);
                        }
                    }
                }

                mqttOperationList = onlineService.getMqttOperation();
                // get operations
                if (null != mqttOperationList) {
                    for (MqttOperation mqttOperation : mqttOperationList) {
                        if (null == mqttOperation) {
                            // Get next mqttOperation object
                            continue;
                        }
                        // search for search operation with operation id
                        String operationId = mqttOperation.getOperationId();
                        if (null != operationId && !operationId.isEmpty()) {
                            // create operation entry
                            OperationObject operationObject = new OperationObject();
                            // generate and set operation uuid (with service id and operation id and diagnosis address)
                            String mqttOperationUuid = generateUuidforOperations(serviceId, operationId, diagnosisAddress);
                            // MQTT operation UUIDs share the namespace and inputs of HTTP ones, so
                            // an MQTT and an HTTP operation with the same id on one service map to
                            // one entry and the later one wins.
                            operationObject.setId(mqttOperationUuid);
                            // generate and set uri
                            operationObject.setUri(OPERATIONS_URI + mqttOperationUuid);
                            // set name
                            operationObject.setName(serviceId);
                            // set referenced operation HashMap
                            Map<String, Object> jasonMap = mOperationObjectJsonConverter.toJsonMap(operationObject);
                            operationJsonList.add((HashMap) jasonMap);
                            // extAuth
                            operationObject.setExternalAuth(mqttOperation.getExtAuth().getViwiValue());
                            // create MQTT job listener for diagnosis addresses other than the own one
                            if (!diagnosisAddress.contentEquals(mDiagnosisAddress)) {
                                Log.d(LOG_TAG, "MQTT Operation found: " + operationId);
                                if (!ViwiServiceBackendJobsData.getInstance().createListenerForMqttJob(
                                        diagnosisAddress, serviceId, operationId)) {
                                    Log.w(LOG_TAG, "Fail: Create listener for MIB Job " + operationId + " not possible");
                                }
                            }
                            // add operationId
                            operationObject.setOperationId(operationId);
                            // get scope/audience from operation and get token uuid
                            String scope = mqttOperation.getScope();
                            if (null != scope) {
                                Log.d(LOG_TAG, "Get TokenScope from MQTT Operation: " + operationId + " " + scope);

                                String uuid = mTokenManagement.getAccessTokenUuid(scope, diagnosisAddress);
                                AccessTokenObject accessToken = mTokenManagement.getAccessTokenObject(uuid);
                                if (null == accessToken) {
                                    // With no existing token, the auth type follows
                                    // isUserAuthentication: USER when true, DEVICE otherwise.
                                    ITokenService.AuthType authType = mqttOperation.isUserAuthentication()
                                            ? ITokenService.AuthType.USER : ITokenService.AuthType.DEVICE;
                                    accessToken = mTokenManagement.setNewAccessTokenObject(scope, diagnosisAddress, authType);
                                }
                                // add accessToken referenceURI to operation
                                Map<String, Object> tokenJasonMap = mAccessTokenObjectJsonConverter.toJsonMap(accessToken);
                                operationObject.setAccessToken(tokenJasonMap);

                                // Store first scope as token for service object
                                if (null == tokenReferenceForServiceJsonMap && null != tokenJasonMap) {
                                    // create new HashMap to avoid token cycle reference
                                    tokenReferenceForServiceJsonMap = new HashMap<>(tokenJasonMap);
                                    Log.d(LOG_TAG, "Set Token for Service from MQTT Operation: " + operationId + " scope: " + scope);
                                }
                            } else {
                                Log.w(LOG_TAG, "No TokenScope from MQTT Operation: " + operationId);
                                operationObject.setAccessToken(new HashMap<String, Object>());
                            }
                            // set operation in operation map
                            if (!sOperationMap.containsKey(mqttOperationUuid)) {
                                sResourceChangedOperation.set(true);
                            }
                            sOperationMap.put(mqttOperationUuid, operationObject);
                            sViwiObjectChangedMap.put(mqttOperationUuid, operationObject);
                        }
                    }
                }
                // Holds references to every HTTP and MQTT operation with an id, in processing
                // order.
                viwiServiceObject.setOperations(operationJsonList.toArray());
                // Service token is a copy of the first non-null token map from any operation with
                // a scope; without one the service gets an empty map.
                if (null != tokenReferenceForServiceJsonMap) {
                    Log.d(LOG_TAG, "Set token refernce for service " + serviceId);
                    viwiServiceObject.setAccessToken(tokenReferenceForServiceJsonMap);
                } else {
                    viwiServiceObject.setAccessToken(new HashMap<String, Object>());
                }

                // convert APN
                if (0 != onlineService.getApn()) {
                    ApnType viwiApnType = getApnType(onlineService.getApn());
                    if (null != viwiApnType) {
                        viwiServiceObject.setApnType(viwiApnType);
                    }
                }

                // get licenses and store them in the license map
                List<HashMap<String, Object>> licenseJsonList = new ArrayList<>();
                // License UUIDs come from the service id alone, so every license of this service,
                // and the same service on any address, shares one map entry and the last one
                // written stays; the reference list still gets one entry per license.
                licenseList = onlineService.getLicense();
                if (null != licenseList) {
                    for (License license : licenseList) {
                        if (null == license) {
                            // Get next license object
                            continue;
                        }
                        // create license entry
                        LicenseObject licenseObject = new LicenseObject();
                        // generate and set license uuid (with service id)
                        String licenseUuid = generateUuidforLicenses(serviceId);
                        licenseObject.setId(licenseUuid);
                        // generate and set uri
                        licenseObject.setUri(LICENSES_URI + licenseUuid);
                        // set name
                        licenseObject.setName(serviceId);
                        // set referenced License HashMap
                        Map<String, Object> jasonMap = mLicenseObjectJsonConverter.toJsonMap(licenseObject);
                        // As with operations, the reference is captured before warning, dates and
                        // state are filled in.
                        licenseJsonList.add((HashMap) jasonMap);

                        // warn
                        Boolean licenseWarning = license.getWarn();
                        // Backend warn flag becomes the "confirmation needed" field; doPost stores
                        // the client's confirmation separately.
                        licenseObject.setLicenseExpiryWarningConfirmationNeeded(licenseWarning);

                        // duration
                        String duration = license.getDuration();
                        licenseObject.setDuration(duration);

                        // licenseId
                        String licenseId = license.getId();
                        licenseObject.setLicenseId(licenseId);

                        // licenseState
                        State licenseState = license.getState();
                        viwi.servicemanagement.v1_0.models.State viwiLicenseState = convertLicenseState(licenseState);
                        // States outside the five known values leave the license state unset.
                        if (null != viwiLicenseState) {
                            licenseObject.setState(viwiLicenseState);
                        }

                        // validFrom
                        String validFrom = license.getActivation();
                        licenseObject.setValidFrom(validFrom);

                        // validUntil
                        String validUntil = license.getExpires();
                        licenseObject.setValidUntil(validUntil);

                        // store license object in map
                        if (!sLicenseMap.containsKey(licenseUuid)) {
                            sResourceChangedLicense.set(true);
                        }
                        sLicenseMap.put(licenseUuid, licenseObject);
                        sViwiObjectChangedMap.put(licenseUuid, licenseObject);
                    }
                }
                // set license array for service
                viwiServiceObject.setLicenses(licenseJsonList.toArray());

                // check whether service must be  added or updated
                String updateStatus;
                // Only a service whose UUID is new raises the service flag; rebuilds reach
                // subscribers through the change maps instead.
                if (!sServiceMap.containsKey(serviceUuid)) {
                    updateStatus = "added";
                    sResourceChangedService.set(true);
                } else {
                    updateStatus = "updated";
                }
                // put service object in service map
                sServiceMap.put(serviceUuid, viwiServiceObject);
                // Service goes into the service-changes map and the mixed change map, which feed
                // collection and element notifications respectively.
                sServiceChangedMap.put(serviceUuid, viwiServiceObject);
                // set viwi service for notification map
                sViwiObjectChangedMap.put(serviceUuid, viwiServiceObject);
                Log.d(LOG_TAG,
                        "Service " + viwiServiceObject.getName() + " was " + updateStatus
                                + ". Id = " + viwiServiceObject.getId()
                                + " ServiceHost = " + viwiServiceObject.getServiceHostSystem()
                                + " BlocksDisabling = " + viwiServiceObject.getBlocksDisabling()
                                + " DisableReasons = " + Arrays.toString(viwiServiceObject.getDisableReasons())
                                + " ActiveMonitoringService = " + viwiServiceObject.getActiveMonitoringService());


            }
        }
        // Remove all Access Token entries from tokenReference map that no longer used
        mTokenManagement.deleteUnusedTokenFromTokenMap(sOperationMap);

        // True even when every list or service was skipped; it only signals that lists were
        // available.
        return true;
    }

    /**
     * Generate a new unique id based on serviceId
     *
     * @param serviceId         the id of the service
     * @param diagnosisAddress  the diagnosisAddress of the service
     * @return new uuid
     */
    private String generateUuidforServices(final String serviceId, final String diagnosisAddress) {
        // Builds the name from lowercased service id followed directly by lowercased address, so
        // case differences never yield a new UUID; a null part becomes an empty string with a
        // warning, e.g. ("Nav", "17") hashes the name "nav17".
        String serviceIdTmp;
        String diagnosisAddressTmp;
        // Check null pointer
        if (null == serviceId) {
            Log.w(LOG_TAG, "GenerateUuidforServices Warning: ServiceId is null");
            serviceIdTmp = "";
        } else {
            serviceIdTmp = serviceId;
        }
        if (null == diagnosisAddress) {
            Log.w(LOG_TAG, "GenerateUuidforServices Warning: DiagnosisAddress is null");
            diagnosisAddressTmp = "";
        } else {
            diagnosisAddressTmp = diagnosisAddress;
        }
        return ViwiUUIDType5.nameUUIDFromNamespaceAndString(NAMESPACE_SERVICE,
                serviceIdTmp.toLowerCase() + diagnosisAddressTmp.toLowerCase()).toString();
    }

    /**
     * Generate a new unique id based on serviceId and operationId
     *
     * @param serviceId         the id of the service
     * @param diagnosisAddress  the diagnosisAddress of the service
     * @param operationId input operationId
     * @return new uuid
     */
    private String generateUuidforOperations(final String serviceId, final String operationId, final String diagnosisAddress) {
        // Name is service id, operation id and address lowercased and joined in that order without
        // separators, hashed under the operations namespace; null parts become empty strings.
        String serviceIdTmp;
        String operationIdTmp;
        String diagnosisAddressTmp;
        // Check null pointer
        if (null == serviceId) {
            Log.w(LOG_TAG, "GenerateUuidforOperations Warning: ServiceId is null");
            serviceIdTmp = "";
        } else {
            serviceIdTmp = serviceId;
        }
        if (null == operationId) {
            Log.w(LOG_TAG, "GenerateUuidforOperations Warning: OperationId is null");
            operationIdTmp = "";
        } else {
            operationIdTmp = operationId;
        }
        if (null == diagnosisAddress) {
            Log.w(LOG_TAG, "GenerateUuidforOperations Warning: DiagnosisAddress is null");
            diagnosisAddressTmp = "";
        } else {
            diagnosisAddressTmp = diagnosisAddress;
        }

        return ViwiUUIDType5.nameUUIDFromNamespaceAndString(NAMESPACE_OPERATIONS,
                serviceIdTmp.toLowerCase() + operationIdTmp.toLowerCase() + diagnosisAddressTmp.toLowerCase()).toString();
    }

    /**
     * Generate a new unique id based on serviceId
     *
     * @param serviceId input serviceId
     * @return new uuid
     */
    private String generateUuidforLicenses(final String serviceId) {
        // Only the service id feeds the name, so license UUIDs are the same for every diagnosis
        // address and every license of one service.
        String serviceIdTmp;
        // Check null pointer
        if (null == serviceId) {
            Log.w(LOG_TAG, "GenerateUuidforLicenses Warning: ServiceId is null");
            serviceIdTmp = "";
        } else {
            serviceIdTmp = serviceId;
        }
        return ViwiUUIDType5.nameUUIDFromNamespaceAndString(NAMESPACE_LICENSES,
                serviceIdTmp.toLowerCase()).toString();
    }

    /**
     * Get APN representation as ApnType enum
     *
     * @param apnNumber the response apn number
     * @return viwiApnType Is of type ApnType
     */
    private ApnType getApnType(final long apnNumber) {
        // Numbers 1 to 3 map to the three APN types; any other value returns null and the caller
        // leaves the field unset.
        if (apnNumber == 1) {
            return ApnType.OEM_PAID_APN1;
        } else if (apnNumber == 2) {
            return ApnType.CUSTOMER_PAID_APN2;
        } else if (apnNumber == 3) {
            return ApnType.PERSONALIZED_USER_PAID_APN3;
        } else {
            return null;
        }
    }

    /**
     * Declaration of license state values
     *
     * @param state State as Object from MbbGateway package
     * @return viwiState Is a viwi state representation as object
     */
    private viwi.servicemanagement.v1_0.models.State convertLicenseState(final Object state) {
        // convert State parameters
        if (state instanceof State) {
            // Input typed as Object; anything that is not a State, or a State outside these five,
            // returns null.
            if (State.NotLicensed.equals(state)) {
                return viwi.servicemanagement.v1_0.models.State.NOT_LICENSED;
            } else if (State.NotActivated.equals(state)) {
                return viwi.servicemanagement.v1_0.models.State.NOT_ACTIVATED;
            } else if (State.Activated.equals(state)) {
                return viwi.servicemanagement.v1_0.models.State.ACTIVATED;
            } else if (State.Offered.equals(state)) {
                return viwi.servicemanagement.v1_0.models.State.OFFERED;
            } else if (State.Expired.equals(state)) {
                return viwi.servicemanagement.v1_0.models.State.EXPIRED;
            }
        }
        return null;
    }

    /**
     * Convert all privacy groups from given osam type to viwi type
     *
     * @param osamPrivacyGroups is EnumSet of osam types
     * @return viwiPrivacyGroupsList is List of viwi types
     */
    private List<PrivacyGroups> convertPrivacyGroupTypes(final EnumSet<PrivacyGroupEnum> osamPrivacyGroups) {

        // Each input group adds at most one output group; constants without a case are ignored,
        // and the output follows the set's iteration order.
        List<PrivacyGroups> viwiPrivacyGroupsList = new ArrayList<>();
        // collect all types and add to list
        for (PrivacyGroupEnum privacyGroup : osamPrivacyGroups) {
            switch (privacyGroup) {
                // ANONYMOUS_DATA maps to PERSONAL_VEHICLE, matching the personalVehicle field set
                // for the same constant in setPrivacyGroupObjectfromEnumSet.
                case ANONYMOUS_DATA:
                    viwiPrivacyGroupsList.add(PrivacyGroups.PERSONAL_VEHICLE);
                    break;
                case LOCATION_DATA:
                    viwiPrivacyGroupsList.add(PrivacyGroups.PSEUDONYMOUS_GPS);
                    break;
                // ANONYMOUS_CONSENT_DATA maps to BASED_ON_BALANCED_INTEREST_DATA and
                // ANONYMOUS_INTEREST_DATA to BASED_ON_CONSENT_DATA, the same pairing used for the
                // privacy group object fields.
                case ANONYMOUS_CONSENT_DATA:
                    viwiPrivacyGroupsList.add(PrivacyGroups.BASED_ON_BALANCED_INTEREST_DATA);
                    break;
                case ANONYMOUS_INTEREST_DATA:
                    viwiPrivacyGroupsList.add(PrivacyGroups.BASED_ON_CONSENT_DATA);
                    break;
                case PERSONAL_DATA:
                    viwiPrivacyGroupsList.add(PrivacyGroups.PERSONAL_USER);
                    break;
                case TRACKING_DATA:
                    viwiPrivacyGroupsList.add(PrivacyGroups.PERSONAL_GPS);
                    break;
                case DORMANT_DATA:
                    viwiPrivacyGroupsList.add(PrivacyGroups.DORMANT_SERVICE);
                    break;
                default:
                    break;
            }
        }
        return viwiPrivacyGroupsList;
    }

    /**
     * Set values in privacyGroupObject based on privacyGroupSet
     *
     * @param privacyGroupSet    enabled privacy groups
     * @param privacyGroupObject object to update
     * @return boolean to indicate if there was a change in any privacy group
     */
    private boolean setPrivacyGroupObjectfromEnumSet(final EnumSet<PrivacyGroupEnum> privacyGroupSet,
                                                     final PrivacyGroupObject privacyGroupObject) {
        // Walks every PrivacyGroupEnum constant, sets the matching field to whether it is in the
        // enabled set, and reports whether any field changed; a null object returns false before
        // anything is written.
        if (null == privacyGroupObject) {
            Log.w(LOG_TAG, "PrivacyGroupObject is null");
            return false;
        }
        boolean changedPrivacy = false;
        for (PrivacyGroupEnum entry : PrivacyGroupEnum.values()) {
            // Value is used only in log text.
            String osamValueStr = entry.getOsamValue().toString();
            Boolean value = false;
            // A null set counts as no group enabled, so every field is driven to false.
            if (privacyGroupSet != null && privacyGroupSet.contains(entry)) {
                value = true;
            }
            Log.d(LOG_TAG, "Trying to update " + osamValueStr + " to " + value + " for PrivacyGroupObject");
            switch (entry) {
                case ANONYMOUS_CONSENT_DATA:
                    Boolean storedPrivacyGroupValue = privacyGroupObject.getBasedOnBalancedInterestData();
                    // A stored null counts as different; e.g. set {LOCATION_DATA} with
                    // pseudonymousGps null sets it true and reports a change, while personalGps
                    // already false stays and adds nothing.
                    if (null != storedPrivacyGroupValue && storedPrivacyGroupValue.equals(value)) {
                        break;
                    }
                    privacyGroupObject.setBasedOnBalancedInterestData(value);
                    Log.d(LOG_TAG, "Update basedOnBalancedInterestData: " + value);
                    changedPrivacy = true;
                    break;
                case ANONYMOUS_INTEREST_DATA:
                    storedPrivacyGroupValue = privacyGroupObject.getBasedOnConsentData();
                    if (null != storedPrivacyGroupValue && storedPrivacyGroupValue.equals(value)) {
                        break;
                    }
                    privacyGroupObject.setBasedOnConsentData(value);
                    Log.d(LOG_TAG, "Update basedOnConsentData: " + value);
                    changedPrivacy = true;
                    break;
                case DORMANT_DATA:
                    storedPrivacyGroupValue = privacyGroupObject.getDormantService();
                    if (null != storedPrivacyGroupValue && storedPrivacyGroupValue.equals(value)) {
                        break;
                    }
                    privacyGroupObject.setDormantService(value);
                    Log.d(LOG_TAG, "Update dormantService: " + value);
                    changedPrivacy = true;
                    break;
                case TRACKING_DATA:
                    storedPrivacyGroupValue = privacyGroupObject.getPersonalGps();
                    if (null != storedPrivacyGroupValue && storedPrivacyGroupValue.equals(value)) {
                        break;
                    }
                    privacyGroupObject.setPersonalGps(value);
                    Log.d(LOG_TAG, "Update personalGps: " + value);
                    changedPrivacy = true;
                    break;
                case PERSONAL_DATA:
                    storedPrivacyGroupValue = privacyGroupObject.getPersonalUser();
                    if (null != storedPrivacyGroupValue && storedPrivacyGroupValue.equals(value)) {
                        break;
                    }
                    privacyGroupObject.setPersonalUser(value);
                    Log.d(LOG_TAG, "Update personalUser: " + value);
                    changedPrivacy = true;
                    break;
                case ANONYMOUS_DATA:
                    storedPrivacyGroupValue = privacyGroupObject.getPersonalVehicle();
                    if (null != storedPrivacyGroupValue && storedPrivacyGroupValue.equals(value)) {
                        break;
                    }
                    privacyGroupObject.setPersonalVehicle(value);
                    Log.d(LOG_TAG, "Update personalVehicle: " + value);
                    changedPrivacy = true;
                    break;
                case LOCATION_DATA:
                    storedPrivacyGroupValue = privacyGroupObject.getPseudonymousGps();
                    if (null != storedPrivacyGroupValue && storedPrivacyGroupValue.equals(value)) {
                        break;
                    }
                    privacyGroupObject.setPseudonymousGps(value);
                    Log.d(LOG_TAG, "Update pseudonymousGps: " + value);
                    changedPrivacy = true;
                    break;
                default:
                    // Constants without a case are logged and left out of the change result.
                    Log.w(LOG_TAG, "PrivacyGroupObject " + osamValueStr + " is unknown and cannot be set");
                    break;
            }
        }
        return changedPrivacy;
    }

    /**
     * Get ConfigurationManager
     *
     * @return IConfigurationManagerIntern
     */
    private IConfigurationManagerIntern getConfigManager() {
        // Lazy lookup on first use; the result is cached in the field for later calls.
        if (mConfigManager == null) {
            mConfigManager = (IConfigurationManagerIntern) ServiceManager.getSystemServiceInterfaceEx("configurationService");
        }
        return mConfigManager;
    }

    @Override
    public viwi.common.v1_0.models.ServiceObject getServiceObject() {
        // Shared static descriptor built once at class load.
        return sServiceObject;
    }

    @Override
    public List<String> getResourceList() {
        // Double-brace initialisation creates an anonymous ArrayList subclass; each call returns a
        // new list of the five resource ids.
        return new ArrayList<String>() {{
            add(ServiceManagement.Resources.RESOURCE_LICENSES.getResourceId());
            add(ServiceManagement.Resources.RESOURCE_OPERATIONS.getResourceId());
            add(ServiceManagement.Resources.RESOURCE_SERVICELIST_SYNC_STATES.getResourceId());
            add(ServiceManagement.Resources.RESOURCE_SERVICES.getResourceId());
            add(ServiceManagement.Resources.RESOURCE_SERVICE_CHANGES.getResourceId());
        }};
    }

    private static viwi.common.v1_0.models.ServiceObject constructServiceObject() {
        // Common descriptor for this service id, with the version list set to this service's
        // single version.
        final viwi.common.v1_0.models.ServiceObject serviceObject = constructCommonServiceObject(ServiceManagement.getInstance().getServiceId());
        serviceObject.setVersions(new String[]{ServiceManagement.getInstance().getServiceVersion()});
        return serviceObject;
    }
}
