// Stand-in for the in-car ViWi units the ViWi connector talks to: the ViWi service registry on [::1]:<serviceRegistryPort
// of config/ViwiSystemConfiguration.json> (the address ViwiServiceRegistryService uses), where the unit's own ViWi server
// registers its services (PUT/DELETE/HEAD /<name>/) and whose service list the connector subscribes to, and the CSM, a
// ViWi server on [::1]:CSM_PORT serving servicemanagement 3.0.0 (transaction types, HTTP/MQTT operation types,
// transaction activation types, connection states), vehiclelanguage 0.1.0 (states), capabilitiesmanagement 2.0.0
// (ECU capabilities), and the charging of the high-voltage battery: chargingmanagementcore 0.1.0 (immediate actions
// with their switch and value controls) and chargingmanagementextended 0.2.0 (charging profiles). The run gives the
// data (setters); answers and notifications are computed from it and from the requests (name filters, subscriptions,
// posted elements).
package standins;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mitetec.os.Environment;

import org.eclipse.jetty.util.ajax.JSON;

import standins.viwi.ViwiPeer;

public final class ViwiPeers {

    public static final int CSM_PORT = 9780;
    public static final String CSM_URL = "http://[::1]:" + CSM_PORT + "/";

    public static final String REGISTRY_SERVICES = "/serviceregistry/services/";
    public static final String TRANSACTION_TYPES = "/servicemanagement/transactiontypes/";
    public static final String HTTP_OPERATION_TYPES = "/servicemanagement/httpoperationtypes/";
    public static final String MQTT_OPERATION_TYPES = "/servicemanagement/mqttoperationtypes/";
    public static final String ACTIVATION_TYPES = "/servicemanagement/transactionactivationtypes/";
    public static final String CONNECTION_STATES = "/servicemanagement/connectionstates/";
    public static final String LANGUAGE_STATES = "/vehiclelanguage/states/";
    public static final String ECU_CAPABILITIES = "/capabilitiesmanagement/ecucapabilities/";
    public static final String IMMEDIATE_ACTIONS = "/chargingmanagementcore/immediateactions/";
    public static final String SWITCH_CONTROLS = "/chargingmanagementcore/switchcontrols/";
    public static final String VALUE_CONTROLS = "/chargingmanagementcore/valuecontrols/";
    public static final String CHARGING_PROFILES = "/chargingmanagementextended/chargingprofiles/";
    public static final String DATAPLAN = "TTBUNCON-CustomerDataplan";
    /** The MQTT operation (topic) of the customer data plan job. */
    public static final String DATAPLAN_OPERATION = DATAPLAN + "_NotifyCustomerDataplanJob";

    /** The services of the CSM and their versions, as it registers them. */
    private static final String[][] CSM_SERVICES = {
        {"servicemanagement", "3.0.0"}, {"vehiclelanguage", "0.1.0"}, {"capabilitiesmanagement", "2.0.0"},
        {"chargingmanagementcore", "0.1.0"}, {"chargingmanagementextended", "0.2.0"}};

    private static ViwiPeer sRegistry;
    private static ViwiPeer sCsm;

    private ViwiPeers() {
    }

    /** Starts the registry and the CSM (no-op if running); the CSM's services are in the registry's list. */
    public static synchronized void start() throws Exception {
        if (sRegistry != null) {
            return;
        }
        sRegistry = new Registry(registryPort());
        sCsm = new ViwiPeer("CSM", CSM_PORT);
        sRegistry.start();
        sCsm.start();
        for (String[] service : CSM_SERVICES) {
            register(service[0], service[1]);
        }
    }

    public static synchronized void stop() {
        if (sRegistry != null) {
            sRegistry.stop();
            sCsm.stop();
            sRegistry = null;
            sCsm = null;
        }
    }

    public static ViwiPeer registry() {
        return sRegistry;
    }

    public static ViwiPeer csm() {
        return sCsm;
    }

    // ---- registry ----

    /** Lists a CSM service in the registry (its subscribers get the new list). */
    public static void register(String name, String version) {
        Map<String, Object> service = new LinkedHashMap<>();
        service.put("name", name);
        service.put("uri", CSM_URL + name + "/");
        service.put("versions", new Object[] {version});
        sRegistry.put(REGISTRY_SERVICES, service);
    }

    /** Takes a service out of the registry's list (its subscribers get the new list). */
    public static boolean unregister(String name) {
        return sRegistry.remove(REGISTRY_SERVICES, ViwiPeer.idOf(REGISTRY_SERVICES, name));
    }

    // ---- CSM data ----

    /** Puts an MQTT operation type; the operation id is its name. */
    public static String mqttOperation(String operationId) {
        return sCsm.put(MQTT_OPERATION_TYPES, element(operationId));
    }

    /** Puts an HTTP operation type with its URL (vehicle authorization, no token scope). */
    public static String httpOperation(String operationId, String url) {
        Map<String, Object> operation = element(operationId);
        operation.put("uniformResourceLocator", url);
        operation.put("authorizationLevel", "vehicle");
        return sCsm.put(HTTP_OPERATION_TYPES, operation);
    }

    /** Puts the activation type of a transaction: active without disabled reasons. */
    public static String activation(String transactionId, String... disabledReasons) {
        Map<String, Object> activation = element(transactionId);
        activation.put("disabledReason", disabledReasons);
        return sCsm.put(ACTIVATION_TYPES, activation);
    }

    /**
     * Puts a transaction type with its activation (active) and references to its connection state and to the
     * operation types of these ids (put before as MQTT or HTTP operations).
     */
    public static String transaction(String transactionId, String connectionState, String... operationIds) {
        activation(transactionId);
        Map<String, Object> transaction = element(transactionId);
        List<Object> operations = new ArrayList<>();
        for (String operationId : operationIds) {
            String path = sCsm.get(HTTP_OPERATION_TYPES, ViwiPeer.idOf(HTTP_OPERATION_TYPES, operationId)) != null
                    ? HTTP_OPERATION_TYPES : MQTT_OPERATION_TYPES;
            operations.add(reference(path, operationId));
        }
        transaction.put("attachedOperations", operations);
        transaction.put("transactionActivationType", reference(ACTIVATION_TYPES, transactionId));
        transaction.put("connectionState", reference(CONNECTION_STATES, connectionState));
        return sCsm.put(TRANSACTION_TYPES, transaction);
    }

    /**
     * Puts the transactions of Mod4 transaction management (TTVI-TransactionManagement: VTTL, VTATL, installed base
     * request and upload, hashes and their acknowledgement) and of the transaction activation report (report and
     * acknowledgement) with their MQTT operations, on a connected connection state. The operation ids are those of
     * the Mod4 variant's CloudMessageConfig.json/CloudJobConfig.json as the unit asks for them under IntegrationTest
     * ('.' as '_').
     */
    public static void transactionManagement(String connectionState) {
        String management = "TTVI-TransactionManagement";
        String report = "TTVI-TransactionActivationReport";
        String[] managementOperations = {"VehicleTransactionTypeList", "VehicleTransactionActivationTypeList",
            "RequestVehicleInstalledBase", "UploadVehicleInstalledBase", "Hashes", "HashesAck"};
        String[] reportOperations = {"TransactionActivationReport", "TransactionActivationAcknowledge"};
        connectionState(connectionState, true);
        transaction(management, connectionState, operations(management, managementOperations));
        transaction(report, connectionState, operations(report, reportOperations));
    }

    /**
     * Puts the transaction of the customer data plan (TTBUNCON-CustomerDataplan) with its MQTT operation (the job
     * NotifyCustomerDataplanJob of the Mod4 variant's CloudJobConfig.json) on a connected connection state.
     */
    public static void customerDataplan(String connectionState) {
        connectionState(connectionState, true);
        transaction(DATAPLAN, connectionState, operations(DATAPLAN, "NotifyCustomerDataplanJob"));
    }

    private static String[] operations(String transactionId, String... names) {
        String[] operationIds = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            operationIds[i] = transactionId + "_" + names[i];
            mqttOperation(operationIds[i]);
        }
        return operationIds;
    }

    /** Removes a transaction type (subscribers are told it is gone). */
    public static boolean removeTransaction(String transactionId) {
        return sCsm.remove(TRANSACTION_TYPES, ViwiPeer.idOf(TRANSACTION_TYPES, transactionId));
    }

    /** Puts a connection state ("b2b", "b2c", ...), connected or temporarily disconnected. */
    public static String connectionState(String name, boolean connected) {
        Map<String, Object> state = element(name);
        state.put("connectionState", connected ? "connectionStateConnected" : "connectionStateTempDisconnected");
        return sCsm.put(CONNECTION_STATES, state);
    }

    /** Puts the vehicle language state with the index of the main language. */
    public static String vehicleLanguage(int index) {
        Map<String, Object> state = element("vehiclelanguage");
        Map<String, Object> language = new LinkedHashMap<>();
        language.put("index", index);
        state.put("mainLanguage", language);
        return sCsm.put(LANGUAGE_STATES, state);
    }

    /**
     * Puts the immediate action of the charging management: the start/stop switch (charging or not) and the value
     * controls of time (min), range (km) and state of charge (%, 0..100; the others from 0 on) that it references.
     */
    public static String immediateAction(boolean charging, double timeMin, double rangeKm, double soc) {
        Map<String, Object> action = element("immediateaction");
        Map<String, Object> startStop = element("startStopCharging");
        startStop.put("switchValue", charging);
        sCsm.put(SWITCH_CONTROLS, startStop);
        action.put("startStopCharging", reference(SWITCH_CONTROLS, "startStopCharging"));
        String[] names = {"immediateActionTime", "immediateActionRange", "immediateActionSoc"};
        double[] values = {timeMin, rangeKm, soc};
        for (int i = 0; i < names.length; i++) {
            Map<String, Object> control = element(names[i]);
            control.put("currentValue", values[i]);
            control.put("minValue", 0);
            control.put("maxValue", i == 2 ? 100 : Integer.MAX_VALUE);
            sCsm.put(VALUE_CONTROLS, control);
            action.put(names[i], reference(VALUE_CONTROLS, names[i]));
        }
        return sCsm.put(IMMEDIATE_ACTIONS, action);
    }

    private static Map<String, Object> element(String name) {
        Map<String, Object> element = new LinkedHashMap<>();
        element.put("name", name);
        return element;
    }

    private static Map<String, Object> reference(String resourcePath, String name) {
        String id = ViwiPeer.idOf(resourcePath, name);
        Map<String, Object> reference = new LinkedHashMap<>();
        reference.put("id", id);
        reference.put("name", name);
        reference.put("uri", resourcePath + id);
        return reference;
    }

    @SuppressWarnings("unchecked")
    private static int registryPort() throws Exception {
        File file = new File(new File(Environment.getRootDirectory(), "config"), "ViwiSystemConfiguration.json");
        Map<String, Object> config = (Map<String, Object>) JSON.parse(
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        return ((Number) config.get("serviceRegistryPort")).intValue();
    }

    /**
     * The service registry: its list is the resource /serviceregistry/services/ (GET, also at "/"); a ViWi server
     * registers a service with PUT /<name>/ (201, Location with the id), takes it out with DELETE and checks it with
     * HEAD (404 when not listed).
     */
    private static final class Registry extends ViwiPeer {

        Registry(int port) {
            super("ServiceRegistry", port);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected Reply handle(String method, String path, Map<String, String> parameters, String body) {
            String[] parts = path.split("/");
            if (path.startsWith(REGISTRY_SERVICES) || parts.length < 2) {
                return super.handle(method, REGISTRY_SERVICES + (parts.length > 3 ? parts[3] : ""), parameters, body);
            }
            // a ViWi server's own registration: /<name>/ (PUT, HEAD) or /<id>/ (DELETE)
            String name = parts[1];
            String id = get(REGISTRY_SERVICES, name) != null ? name : idOf(REGISTRY_SERVICES, "registered " + name);
            switch (method) {
                case "PUT":
                case "POST":
                    Object json = body == null || body.isEmpty() ? null : JSON.parse(body);
                    Map<String, Object> service = json instanceof Map
                            ? new LinkedHashMap<>((Map<String, Object>) json) : new LinkedHashMap<>();
                    service.put("id", id);
                    service.put("name", name);
                    // a relative uri is on the registering server: its address and its port
                    Object uri = service.get("uri");
                    if (uri instanceof String && ((String) uri).startsWith("/") && service.get("port") instanceof Number) {
                        String address = parameters.get(REMOTE_ADDRESS);
                        address = address.contains(":") ? "[" + address + "]" : address;
                        service.put("uri", "http://" + address + ":" + service.get("port") + uri);
                    }
                    put(REGISTRY_SERVICES, service);
                    return new Reply(201, ok(null)).header("Location", REGISTRY_SERVICES + id);
                case "DELETE":
                    return remove(REGISTRY_SERVICES, id) ? new Reply(200, ok(null)) : new Reply(404, error("not listed"));
                case "HEAD":
                case "GET":
                    Map<String, Object> listed = get(REGISTRY_SERVICES, id);
                    return listed != null ? new Reply(200, ok(listed)) : new Reply(404, error("not listed"));
                default:
                    return new Reply(405, error(method + " not allowed"));
            }
        }
    }
}
