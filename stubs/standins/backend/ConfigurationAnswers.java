// Part of the backend stand-in (standins.Backend): the MBB service management operations that
// coreservices.configuration.ConfigurationManagerService calls. The backend keeps the installed base the unit PUTs
// and answers the service list GET with it: one service list per installed base (id = diagnostic address), one
// enabled service per service entry, one HTTP operation per HTTP operation entry at Backend.url(service, operation),
// one MQTT operation per MQTT job or operation entry on the backend's broker (standins.Broker), topic
// <diagnostic address>/<service>/<operation>, its token scope the service id.
// What the backend's own catalogue adds (privacy groups, licences, a service it disables) is set with setPrivacyGroups,
// setLicense and disableService. A licence expiry confirmation names the licence in its URL's query (the placeholders
// the unit fills): the backend logs the licence it holds with the state confirmed and refuses (400) one it does not
// hold. The GET URL carries the unit's combined installed base checksum ($(checksum)): without an installed base, or
// for another checksum than the one of the installed base it holds, the GET gets 404 (the unit then PUTs its installed
// base); a GET whose If-None-Match matches the list's ETag gets 304.
// An ATC unit sends both in JSON (AtcPubSubIdMappings.json): the GET gets the service list as JSON, an unknown installed
// base or an unchanged list as its "slResponseCode", and the ATC backend offers each HTTP operation also over MQTT, on
// vehicle/<diagnostic address>/<service>/<operation>/vehicleOperation/request of the ATC broker (standins.MqttBackend).
package standins.backend;

import domain.backend.mbb.v1.jsonconverter.coreservices.coreservicemanagement.servicemanagement.installedbase.InstalledBasePutRequestJsonConverter;
import domain.backend.mbb.v1.jsonconverter.coreservices.coreservicemanagement.servicemanagement.servicelist.ServiceListResponseJsonConverter;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.License;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.Ltype;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.State;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.AbstractOperationEntryType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.OperationEntryType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.ServiceEntryType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.enabledisableservicestate.EnableDisableServiceState;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.enabledisableservicestate.ServiceStatusType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.enabledisableservicestate.StatusReasonType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.InstalledBaseCollectionType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.InstalledBaseType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelist.ServiceListResponse;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.AuthenticationType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.BrokerType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.HttpOperationType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.MqttOperationType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.PrivacyGroupType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.PrivacyGroupsType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.ServiceListCollectionType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.ServiceListType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.ServiceType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import mitetec.util.Log;

import org.bouncycastle.util.encoders.Hex;

import standins.Backend;
import standins.Broker;
import standins.VehiclePeer;

public final class ConfigurationAnswers {
    private static final String LOG_TAG = "ConfigurationAnswers";

    public static final String SERVICE_LIST_SERVICE_ID = "servicelist_v1";
    private static final String BROKER_ID = "mbbBroker";
    /** The query of an operation's URL in the service list, with the placeholders the unit fills. */
    private static final Map<String, String> QUERIES = Map.of("getServiceList", "checksum=$(checksum)",
            "reportCommunicationParametersError", "errorCode=$(errorCode)",
            "confirmLicenseExpiry", "licenseNo=$(licenseNo)&serviceId=$(serviceId)&licenseState=$(licenseState)"
                    + "&confirmationTimestamp=$(confirmationTimestamp)");

    private static volatile InstalledBaseCollectionType sInstalledBase;
    private static final Map<String, PrivacyGroupType[]> sPrivacyGroups = new ConcurrentHashMap<>();
    private static final Map<String, License> sLicenses = new ConcurrentHashMap<>();
    private static final Map<String, StatusReasonType[]> sDisableReasons = new ConcurrentHashMap<>();

    private ConfigurationAnswers() {
    }

    /**
     * Plugs the answers of the service list GET and the installed base PUT.
     */
    public static void install() {
        Backend.handle("InstalledBaseGetRequest", request -> {
            InstalledBaseCollectionType installedBase = sInstalledBase;
            if (request.getModel() instanceof Map) {
                return atcServiceList((Map<String, Object>) request.getModel(), installedBase);
            }
            String query = request.getQuery();
            if (installedBase == null || query == null || !query.equals("checksum=" + checksum(installedBase))) {
                return Backend.Reply.status(404);
            }
            ServiceListResponse response = serviceListResponse(installedBase, false);
            String eTag = eTag(response);
            if (eTag.equals(request.header("If-None-Match"))) {
                return Backend.Reply.status(304);
            }
            return Backend.Reply.model(request, response).header("ETag", eTag);
        });
        Backend.handle("InstalledBasePutRequest", request -> {
            Object model = request.getModel();
            if (model instanceof Map) {
                model = new InstalledBasePutRequestJsonConverter().fromJsonMap((Map<String, Object>) model);
            }
            Object installedBase = Models.get(model, "installedBaseCollection");
            if (!(installedBase instanceof InstalledBaseCollectionType)) {
                return Backend.Reply.status(400);
            }
            sInstalledBase = (InstalledBaseCollectionType) installedBase;
            // the new service list is ready: the unit is told to fetch it
            return Backend.Reply.status(200).header("X-NOTIFY", "SL");
        });
        Backend.handle("ConfirmLicenseExpiry", request -> {
            Map<String, String> query = request.getQueryParameters();
            String serviceId = query.get("serviceId");
            License license = (serviceId != null) ? sLicenses.get(serviceId) : null;
            if (license == null || !license.getId().equals(query.get("licenseNo"))) {
                Log.w(LOG_TAG, "licence " + query.get("licenseNo") + " of " + serviceId + " refused: not held");
                return Backend.Reply.status(400);
            }
            Log.i(LOG_TAG, "licence " + license.getId() + " of " + serviceId + " (" + license.getState()
                    + ") confirmed: " + query.get("licenseState") + " at " + query.get("confirmationTimestamp"));
            return Backend.Reply.status(200);
        });
        // "backend service <service> <reason> ...", "backend privacy <service> <group> ...",
        // "backend licence <service> <licence id> <state> <expires yyyyMMddHHmm'Z'> <warn>"
        VehiclePeer.command("backend service", words -> {
            StatusReasonType[] reasons = new StatusReasonType[words.length - 1];
            for (int i = 1; i < words.length; i++) {
                reasons[i - 1] = StatusReasonType.valueOf(words[i]);
            }
            disableService(words[0], reasons);
        });
        VehiclePeer.command("backend privacy", words -> {
            PrivacyGroupType[] groups = new PrivacyGroupType[words.length - 1];
            for (int i = 1; i < words.length; i++) {
                groups[i - 1] = PrivacyGroupType.valueOf(words[i]);
            }
            setPrivacyGroups(words[0], groups);
        });
        VehiclePeer.command("backend licence", words ->
                setLicense(words[0], words[1], State.valueOf(words[2]), words[3], Boolean.parseBoolean(words[4])));
    }

    /**
     * Forgets the installed base (the next GET gets 404).
     */
    public static void forgetInstalledBase() {
        sInstalledBase = null;
    }

    public static InstalledBaseCollectionType getInstalledBase() {
        return sInstalledBase;
    }

    /**
     * The privacy groups the backend's catalogue gives a service.
     */
    public static void setPrivacyGroups(String serviceId, PrivacyGroupType... groups) {
        sPrivacyGroups.put(serviceId, groups);
    }

    /**
     * The backend disables a service for the reasons (e.g. Deactivated); none enable it again.
     */
    public static void disableService(String serviceId, StatusReasonType... reasons) {
        sDisableReasons.put(serviceId, reasons);
    }

    /**
     * The licence the backend holds for a service (expires: yyyyMMddHHmm'Z').
     */
    public static void setLicense(String serviceId, String licenseId, State state, String expires, boolean warn) {
        License license = new License();
        Models.set(license, "id", licenseId);
        Models.set(license, "ltype", Ltype.values()[0]);
        Models.set(license, "state", state);
        Models.set(license, "expires", expires);
        Models.set(license, "warn", warn);
        sLicenses.put(serviceId, license);
    }

    /**
     * The service list service (getServiceList, putInstalledBase) as the backend lists it in the initial service list
     * it gives with the registration answer.
     */
    public static ServiceType serviceListService() {
        ServiceType service = new ServiceType();
        Models.set(service, "serviceId", SERVICE_LIST_SERVICE_ID);
        ServiceStatusType status = new ServiceStatusType();
        Models.set(status, "status", EnableDisableServiceState.Enabled);
        Models.set(service, "serviceStatus", status);
        for (String operationId : new String[] {"getServiceList", "putInstalledBase"}) {
            HttpOperationType operation = new HttpOperationType();
            Models.set(operation, "id", operationId);
            Models.set(operation, "url", withQuery(Backend.url(SERVICE_LIST_SERVICE_ID, operationId), operationId));
            service.getHttpOperation().add(operation);
        }
        return service;
    }

    /** ATC: the service list, or its "slResponseCode" for an unknown installed base or an unchanged list, as JSON. */
    private static Backend.Reply atcServiceList(Map<String, Object> json, InstalledBaseCollectionType installedBase)
            throws Exception {
        Map<String, Object> answer = new HashMap<>();
        ServiceListResponse response = (installedBase != null) ? serviceListResponse(installedBase, true) : null;
        if (response == null) {
            answer.put("slResponseCode", "installedBaseUnknown");
        } else if (eTag(response).equals(json.get("If-None-Match"))) {
            answer.put("slResponseCode", "serviceListNoChange");
        } else {
            answer = new ServiceListResponseJsonConverter().toJsonMap(response);
            answer.put("ETag", eTag(response));
        }
        answer.put("tid", json.get("tid"));
        answer.put("type", "serviceListResponse");
        return Backend.Reply.json(answer);
    }

    private static ServiceListResponse serviceListResponse(InstalledBaseCollectionType installedBases, boolean atc) {
        ServiceListCollectionType collection = new ServiceListCollectionType();
        for (InstalledBaseType installedBase : installedBases.getInstalledBase()) {
            ServiceListType serviceList = new ServiceListType();
            Models.set(serviceList, "id", installedBase.getId());
            boolean mqtt = false;
            for (ServiceEntryType entry : installedBase.getServiceEntry()) {
                ServiceType service = service(entry, installedBase.getId(), atc);
                mqtt |= !service.getMqttOperation().isEmpty();
                serviceList.getService().add(service);
            }
            if (mqtt) {
                BrokerType broker = new BrokerType();
                Models.set(broker, "id", BROKER_ID);
                Models.set(broker, "url", Broker.URL);
                Models.set(broker, "userName", installedBase.getId());
                Models.set(broker, "keepAlive", 60L);
                Models.set(broker, "cleanSession", true);
                serviceList.getBroker().add(broker);
            }
            collection.getServiceList().add(serviceList);
        }
        ServiceListResponse response = new ServiceListResponse();
        Models.set(response, "serviceListCollection", collection);
        return response;
    }

    private static ServiceType service(ServiceEntryType entry, String diagnosticAddress, boolean atc) {
        ServiceType service = new ServiceType();
        Models.set(service, "serviceId", entry.getId());
        ServiceStatusType status = new ServiceStatusType();
        StatusReasonType[] reasons = sDisableReasons.getOrDefault(entry.getId(), new StatusReasonType[0]);
        Models.set(status, "status", reasons.length > 0 ? EnableDisableServiceState.Disabled
                : EnableDisableServiceState.Enabled);
        status.getReason().addAll(Arrays.asList(reasons));
        Models.set(service, "serviceStatus", status);
        for (OperationEntryType operationEntry : entry.getOperationEntry()) {
            if ("HTTP".equals(operationEntry.getProtocol())) {
                HttpOperationType operation = new HttpOperationType();
                Models.set(operation, "id", operationEntry.getId());
                Models.set(operation, "url", UserAnswers.withUser(withQuery(AuthTimeAnswers.withQuery(
                    Backend.url(entry.getId(), operationEntry.getId()), operationEntry.getId()), operationEntry.getId()),
                    entry.getId()));
                service.getHttpOperation().add(operation);
                if (atc) {
                    MqttOperationType mqtt = new MqttOperationType();
                    Models.set(mqtt, "id", operationEntry.getId());
                    Models.set(mqtt, "brokerId", BROKER_ID);
                    Models.set(mqtt, "baseTopic", "vehicle/" + diagnosticAddress + "/" + entry.getId() + "/"
                            + operationEntry.getId());
                    Models.set(mqtt, "topic", "vehicleOperation/request");
                    Models.set(mqtt, "qos", "QoS_1");
                    service.getMqttOperation().add(mqtt);
                }
            }
        }
        List<AbstractOperationEntryType> entries = new ArrayList<>(entry.getJobEntry());
        entries.addAll(entry.getOperationEntry());
        for (AbstractOperationEntryType operationEntry : entries) {
            if ("MQTT".equals(operationEntry.getProtocol())) {
                MqttOperationType operation = new MqttOperationType();
                Models.set(operation, "id", operationEntry.getId());
                Models.set(operation, "brokerId", BROKER_ID);
                Models.set(operation, "baseTopic", diagnosticAddress + "/" + entry.getId());
                Models.set(operation, "topic", operationEntry.getId());
                Models.set(operation, "qos", "QoS_1");
                Models.set(operation, "permission", "granted");
                AuthenticationType authentication = new AuthenticationType();
                Models.set(authentication, "scope", entry.getId());
                operation.getAuthentication().add(authentication);
                service.getMqttOperation().add(operation);
            }
        }
        PrivacyGroupType[] groups = sPrivacyGroups.get(entry.getId());
        if (groups != null) {
            PrivacyGroupsType privacyGroups = new PrivacyGroupsType();
            privacyGroups.getPrivacyGroup().addAll(Arrays.asList(groups));
            Models.set(service, "privacyGroups", privacyGroups);
        }
        License license = sLicenses.get(entry.getId());
        if (license != null) {
            Models.set(service, "licenseRequired", true);
            service.getLicense().add(license);
        }
        return service;
    }

    /** The combined checksum of the installed bases, as the unit computes it: their checksums by id, SHA-1 hex. */
    private static String checksum(InstalledBaseCollectionType installedBases) throws Exception {
        Map<String, String> checksums = new TreeMap<>();
        for (InstalledBaseType installedBase : installedBases.getInstalledBase()) {
            checksums.put(installedBase.getId(), installedBase.getChecksum());
        }
        return sha1Hex(String.join("", checksums.values()));
    }

    /** The list's ETag: the SHA-1 of its content (its JSON form). */
    private static String eTag(ServiceListResponse response) throws Exception {
        return "\"" + sha1Hex(String.valueOf(new ServiceListResponseJsonConverter().toJsonMap(response))) + "\"";
    }

    private static String sha1Hex(String text) throws Exception {
        return Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String withQuery(String url, String operationId) {
        String query = QUERIES.get(operationId);
        return query != null ? url + (url.contains("?") ? "&" : "?") + query : url;
    }
}
