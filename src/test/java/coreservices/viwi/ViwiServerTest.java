package coreservices.viwi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import coreservices.configuration.ProgramRun;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mitetec.content.ComponentName;
import mitetec.content.Intent;
import mitetec.os.IServiceManager;
import mitetec.os.ServiceManager;

import org.eclipse.jetty.util.ajax.JSON;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ViWi server started by ViwiServerService answers the capabilities management service over HTTP
 * (ViwiRequestServlet) and WebSocket (ViwiSocket). The services it waits for run for real, started by the
 * ServiceManager; the config folder is a copy of the shipped one with the ViWi server on 127.0.0.1:29773 (9773 moved
 * by 20000 for Mod3) serving only capabilitiesmanagement v1_0.
 */
public class ViwiServerTest {

    private static final String BASE = "http://127.0.0.1:29773";
    private static final String CAPABILITIES = "/capabilitiesmanagement/capabilities/";

    private static IServiceManager sManager;

    @BeforeClass
    public static void startViwiServer() throws Exception {
        // the MOD3 server (127.0.0.1) starts Jetty on an ICAS1 instance
        Path config = ProgramRun.copyConfigIcas1("VIWI_SERVICE_REGISTRY_MOD4");
        Files.write(config.resolve("ViwiSystemConfiguration.json"), ("{\"viwiVersion\": \"1.8.1\", "
                + "\"serviceRegistryPort\": 9799, \"maxSubscriptionCount\": 10, \"viwiServices\": [{\"service\": "
                + "\"capabilitiesmanagement\", \"serverPort\": 9773, \"version\": \"v1_0\", "
                + "\"serviceClass\": \"ViwiServiceCapabilitiesManagement\"}]}").getBytes(StandardCharsets.UTF_8));
        System.setProperty("mos.dataDir", Files.createTempDirectory("viwi-data").toString());

        coreservices.codec.CodecIntern.setAsCodec();
        coreservices.util.JsonIntern.setAsJson();
        mitetec.os.SystemClockNative.setAsSystemClock();
        new ServiceManager().start();
        sManager = ServiceManager.getSystemServiceInterfaceEx("serviceManager");
        // the messenger registers once the handlers it waits for are there
        sManager.startSystemService(intent("coreservices.pubsub", "MessengerService", "messengerService"));
        awaitService("serviceManagerObserver");
        for (String name : new String[] {"cloudPusherService", "mqttService", "vehicleService", "sysCompService",
            "aracomServicePubSub", "diagAraServicePubSub", "viwiPubsub", "icasServicePubSub"}) {
            ServiceManager.addService(name, null);
        }
        awaitService("messengerService");
        ServiceManager.addService("userListService", new coreservices.users.UserListManagerDummy().asBinder());
        start("coreservices.io", "SecureFileStorageService", "secureFileStorageService", null);
        start("coreservices.time", "ClockService", "clockService", null);
        start("coreservices.power", "OcuPowerManagerService", "powerManager", null);
        start("coreservices.configuration", "ConfigurationManagerService", "configurationService",
                new ArrayList<>(Arrays.asList("servicelist_v1")));
        start("coreservices.token", "TokenService", "tokenService", null);
        start("coreservices.viwi", "ViwiServerService", "viwiServerService", null);

        long deadline = System.currentTimeMillis() + 20000;
        while (!Integer.valueOf(200).equals(request("GET", "/", null)[0]) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
    }

    @AfterClass
    public static void stopViwiServer() {
        if (sManager != null) {
            sManager.stopSystemService(intent("coreservices.viwi", "ViwiServerService", "viwiServerService"));
        }
    }

    /** GET, a POST that changes a capability, the GET that shows it, and the status of bad requests. */
    @Test(timeout = 60000)
    public void requestChangesCapability() throws Exception {
        Object[] created = request("POST", CAPABILITIES,
                "{\"name\":\"swVersion\",\"value\":\"0815\",\"serviceId\":\"ecucapability\",\"serviceHostSystem\":\"0019\"}");
        assertEquals(201, created[0]);
        Map<String, Object> capability = findCapability("0019");
        assertEquals("0815", capability.get("value"));

        String uri = (String) capability.get("uri");
        assertEquals(200, request("POST", uri,
                "{\"name\":\"swVersion\",\"value\":\"0816\",\"serviceId\":\"ecucapability\",\"serviceHostSystem\":\"0019\"}")[0]);
        Object[] changed = request("GET", uri, null);
        assertEquals(200, changed[0]);
        assertEquals("0816", ((Map<?, ?>) ((Map<?, ?>) JSON.parse((String) changed[1])).get("data")).get("value"));

        Object[] missing = request("POST", CAPABILITIES, "{\"name\":\"swVersion\",\"value\":\"0817\"}");
        assertEquals(400, missing[0]);
        assertTrue((String) missing[1], ((String) missing[1]).contains("Missing required properties"));
        assertEquals(404, request("GET", CAPABILITIES + "00000000-0000-5000-8000-000000000000", null)[0]);
        assertEquals(501, request("GET", CAPABILITIES + "?$sortby=name,uri", null)[0]);
    }

    /** A WebSocket subscription to the capabilities gets the data event when a POST adds one. */
    @Test(timeout = 60000)
    public void subscriptionGetsChangedCapabilities() throws Exception {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        WebSocketClient client = new WebSocketClient();
        client.start();
        try {
            Session session = client.connect(new WebSocketAdapter() {
                @Override
                public void onWebSocketText(String message) {
                    received.add(message);
                }
            }, new URI("ws://127.0.0.1:29773/"), new ClientUpgradeRequest()).get(10, TimeUnit.SECONDS);
            session.getRemote().sendString("{\"type\":\"subscribe\",\"event\":\"" + CAPABILITIES + "\"}");
            String subscribed = received.poll(10, TimeUnit.SECONDS);
            assertNotNull(subscribed);
            assertTrue(subscribed, subscribed.contains("\"type\":\"subscribe\"") && subscribed.contains("\"status\":\"ok\""));

            assertEquals(201, request("POST", CAPABILITIES,
                    "{\"name\":\"partNumber\",\"value\":\"5WA035\",\"serviceId\":\"ecucapability\",\"serviceHostSystem\":\"001A\"}")[0]);
            String event;
            do {
                event = received.poll(10, TimeUnit.SECONDS);
                assertNotNull("no data event with the new capability", event);
            } while (!event.contains("5WA035"));
            assertTrue(event, event.contains("\"type\":\"data\"") && event.contains("\"event\":\"" + CAPABILITIES + "\""));
            session.close();
        } finally {
            client.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> findCapability(String serviceHostSystem) throws Exception {
        Object[] response = request("GET", CAPABILITIES, null);
        assertEquals(200, response[0]);
        for (Object element : (Object[]) ((Map<String, Object>) JSON.parse((String) response[1])).get("data")) {
            if (serviceHostSystem.equals(((Map<String, Object>) element).get("serviceHostSystem"))) {
                return (Map<String, Object>) element;
            }
        }
        throw new AssertionError("no capability of " + serviceHostSystem + " in " + response[1]);
    }

    /** @return {status code, body}; status -1 if the server does not answer */
    private static Object[] request(String method, String path, String json) {
        return ViwiHttp.request(method, BASE + path, json, 40000);
    }

    private static void start(String pkg, String cls, String name, ArrayList<String> serviceIds) throws Exception {
        Intent intent = intent(pkg, cls, name);
        if (serviceIds != null) {
            intent.putExtra("serviceIdList", serviceIds);
        }
        sManager.startSystemService(intent);
        awaitService(name);
    }

    private static Intent intent(String pkg, String cls, String name) {
        return new Intent().setComponent(new ComponentName(pkg, cls, "")).putExtra("processName", "main")
                .putExtra("serviceName", name);
    }

    private static void awaitService(String name) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (ServiceManager.getSystemService(name) == null) {
            assertTrue("no " + name, System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }
}
