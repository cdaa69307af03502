package coreservices.keyvaluestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import coreservices.configuration.ProgramRun;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import mitetec.os.ServiceManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.Backend;
import standins.Broker;
import standins.MqttBackend;
import standins.VehiclePeer;
import standins.backend.KvsAnswers;
import standins.backend.Models;
import standins.backend.UserAnswers;
import standins.peer.CaimanMqttResponders;
import standins.peer.Fields;

/**
 * The online key-value store (MBB) of the registered program, as the ViWi onlinekvs service uses it, with the
 * backend's service list (the MQTT broker stand-in running, the CAIMAN forwarding to it): the vehicle's user logs in
 * with password and becomes the active user; a key the backend updates is announced by a keyUpdatedJob and then
 * fetched from the backend stand-in (KvsGetKeyRequest); an update of a key goes to it (KvsUpdateKeyRequest).
 */
public class KeyValueStoreManagerServiceTest {

    private static final long T = 20000;
    private static final String USER = "mbb-anna";

    private static IKeyValueService sKvs;

    @BeforeClass
    public static void startProgram() throws Exception {
        ProgramRun.start();
        Broker.start();
        CaimanMqttResponders.install();
        UserAnswers.install();
        KvsAnswers.install();
        ProgramRun.vehicleAwake();
        ProgramRun.awaitServiceList();
        assertNotNull("SPIN key", Backend.await("IAARegisterSpinKeyRequest", T));
        UserAnswers.setSpin("anna", "1234");
        VehiclePeer.send("UserLoginWithPasswordReq", VehiclePeer.model("UserLoginWithPasswordReq",
                "userLoginName", "anna", "userPassword", "secret"));
        Object login = VehiclePeer.await("UserLoginWithPasswordResp", T);
        assertEquals(0, Fields.getLong(login, "errorCode"));
        VehiclePeer.send("UserChangeUserReq", VehiclePeer.model("UserChangeUserReq",
                "targetUserCarId", Fields.getLong(login, "userCarId")));
        assertEquals(0, Fields.getLong(VehiclePeer.await("UserChangeUserResp", T), "errorCode"));
        sKvs = (IKeyValueService) ServiceManager.getSystemServiceInterface("keyValueStoreService");
        assertNotNull("unit not online over MQTT", MqttBackend.start().await("+/presence_v1/updateVehicleState", T));
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        ProgramRun.stop();
        Broker.stop();
    }

    @Test(timeout = 60000)
    public void keyUpdatedAtBackendIsFetched() throws Exception {
        KvsAnswers.update(USER, "seatPosition", "left");   // stored by another device of the user
        assertNotNull("no last updated keys request", Backend.await("KvsGetLastUpdatedKeysRequest", T));
        // the job's key comes into the store; once asked for, its value is fetched from the backend
        String id = id("seatPosition");
        assertTrue(ProgramRun.until(T, () -> code(sKvs.obtainValue(id)) == 504));
        Backend.Request get = Backend.await("KvsGetKeyRequest", T);
        assertNotNull("no get request", get);
        Object request = Models.get(get.getModel(), "kvsGetKeyRequest");
        assertEquals("seatPosition", Models.get(request, "keyName"));
        assertEquals(USER, Models.get(request, "userId"));
        assertTrue(ProgramRun.until(T, () -> code(sKvs.obtainValue(id)) == 200));
        assertEquals("left", value(sKvs.obtainValue(id)));
        // a key the store does not have
        assertEquals(404, code(sKvs.obtainValue(id("unknownKey"))));
    }

    @Test(timeout = 60000)
    public void keyUpdateGoesToBackend() throws Exception {
        Map<String, Object> item = new HashMap<>();
        item.put("id", createKey("mirrorFold"));
        item.put("value", "folded");
        KeyValueStoreRequestResultHandler result = new KeyValueStoreRequestResultHandler();
        // refused (403) until the active user is known
        assertTrue(ProgramRun.until(T, () -> code(sKvs.forwardValue(item, result)) == 200));
        Map<String, Object> backendResult = result.get((int) T);
        assertNotNull("no backend result", backendResult);
        assertEquals(200, code(backendResult));
        Backend.Request update = Backend.await("KvsUpdateKeyRequest", T);
        assertNotNull("no update request", update);
        assertEquals(USER, Models.get(Models.get(update.getModel(), "kvsUpdateKeyRequest"), "userId"));
        assertEquals("folded", KvsAnswers.get(USER, "mirrorFold"));
        assertEquals(200, code(sKvs.obtainValue((String) item.get("id"))));
        assertEquals("folded", value(sKvs.obtainValue((String) item.get("id"))));
    }

    @Test(timeout = 60000)
    public void updateWhileAnotherIsPendingKeepsTheFirstResult() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        Backend.handle("KvsUpdateKeyRequest", request -> {
            release.await();
            return Backend.Reply.status(200);
        });
        try {
            Map<String, Object> item = new HashMap<>();
            item.put("id", createKey("seatHeating"));
            item.put("value", "on");
            KeyValueStoreRequestResultHandler first = new KeyValueStoreRequestResultHandler();
            assertTrue(ProgramRun.until(T, () -> code(sKvs.forwardValue(item, first)) == 200));
            // refused while the first is pending (the backend holds it); the first caller still gets its result
            assertEquals(403, code(sKvs.forwardValue(item, new KeyValueStoreRequestResultHandler())));
            release.countDown();
            Map<String, Object> backendResult = first.get((int) T);
            assertNotNull("no backend result for the first update", backendResult);
            assertEquals(200, code(backendResult));
            assertNotNull("no update request", Backend.await("KvsUpdateKeyRequest", T));
        } finally {
            release.countDown();
            KvsAnswers.install();
        }
    }

    /** Creates the key as the ViWi service does and returns its id (the last segment of its URI). */
    private static String createKey(String name) {
        Map<String, Object> created = sKvs.forwardResource(new HashMap<>(Collections.singletonMap("name", name)));
        assertEquals(201, code(created));
        String uri = (String) created.get("message");
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    /** The id the store gives a key of this name. */
    private static String id(String name) {
        return KvsUuidType5.nameUUIDFromNamespaceAndString(KvsUuidType5.NAMESPACE_KVS, name).toString();
    }

    private static int code(Map<String, Object> response) {
        return (Integer) response.get("code");
    }

    @SuppressWarnings("unchecked")
    private static Object value(Map<String, Object> response) {
        return ((Map<String, Object>) response.get("data")).get("value");
    }
}
