package coreservices.systeminfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import coreservices.configuration.ProgramRun;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.Broker;
import standins.Launcher;
import standins.MqttBackend;
import standins.VehiclePeer;
import standins.peer.CaimanMqttResponders;
import standins.peer.Fields;
import standins.peer.ModemResponders;

/**
 * ATC backend: the program as the README starts it with the ATC variant (config/variants/atc over the
 * shipped config/). The unit registers with the backend stand-in in JSON, takes the ATC broker and topics of
 * AtcConfiguration.json, and the ATC backend's jobs (standins.MqttBackend in JSON) reach SystemInfoService; the modem
 * and the CAIMAN are played by the system peer.
 */
public class SystemInfoServiceTest {
    private static final long TIMEOUT = 20000;

    private static MqttBackend sBackend;
    private static String sFirstTid;
    private static Map<String, Object> sFirstInfo;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("mos.rootDir", Launcher.variantRoot("atc", Files.createTempDirectory("atc")).toString());
        Broker.start();
        sBackend = MqttBackend.start();
        ProgramRun.start();
        CaimanMqttResponders.install();
        ProgramRun.vehicleAwake();

        // the backend asks until the unit has registered, subscribed its topics and answers
        long end = System.currentTimeMillis() + 90000;
        while (sFirstInfo == null && System.currentTimeMillis() < end) {
            sFirstTid = request("vehicleInfo", "vehicleInfoRequest");
            sFirstInfo = await("vehicleInfo", sFirstTid, 3000);
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        ProgramRun.stop();
        Broker.stop();
    }

    @Test
    public void vehicleInfoRequestGetsVinAndSimData() {
        assertNotNull("no vehicle info from the unit", sFirstInfo);
        assertEquals("vehicleInfoResponse", sFirstInfo.get("type"));
        assertEquals(ProgramRun.VIN, sFirstInfo.get("vin"));
        assertEquals("351234567890128", sFirstInfo.get("imei"));
        assertEquals("8949012345678901234", sFirstInfo.get("iccid"));
        assertEquals("262011234567890", sFirstInfo.get("imsi"));
        assertEquals("+4915112345678", sFirstInfo.get("msisdn"));
    }

    @Test
    public void smsSendRequestReachesModemAndResultGoesBack() throws Exception {
        assertNotNull("unit not answering", sFirstInfo);
        VehiclePeer.clear("MODEMCTRL_SMS_SEND_REQ");
        String tid = request("smsSend", "smsSendRequest", "destinationNummber", "+4917012345678",
                "payload", Base64.getEncoder().encodeToString("wake up".getBytes(StandardCharsets.UTF_8)));
        Object sms = VehiclePeer.await("MODEMCTRL_SMS_SEND_REQ", TIMEOUT);
        assertNotNull("no SMS at the modem", sms);
        assertTrue(new String((byte[]) Fields.get(sms, "destAdress"), StandardCharsets.US_ASCII)
                .startsWith("+4917012345678"));
        assertTrue(new String((byte[]) Fields.get(sms, "text"), StandardCharsets.UTF_8).startsWith("wake up"));
        Map<String, Object> result = await("smsSend", tid, TIMEOUT);
        assertNotNull("no SMS result", result);
        assertEquals("DELIVERED", result.get("smsSentStatusRaw"));

        // the modem refuses a destination that is no phone number
        tid = request("smsSend", "smsSendRequest", "destinationNummber", "nobody",
                "payload", Base64.getEncoder().encodeToString("x".getBytes(StandardCharsets.UTF_8)));
        result = await("smsSend", tid, TIMEOUT);
        assertNotNull("no SMS result", result);
        assertEquals("FAILED", result.get("smsSentStatusRaw"));
    }

    @Test
    public void configureUpstreamRequestIsAnswered() throws Exception {
        assertNotNull("unit not answering", sFirstInfo);
        String upstream = "tcp://upstream.atc.example:8883";
        request("configureUpstream", "configureUpstreamRequest", "upstreamAddress", new Object[] {upstream});
        Map<String, Object> response = await("configureUpstream", null, TIMEOUT);
        assertNotNull("no upstream configuration", response);
        Object[] configurations = (Object[]) response.get("upstreamConfiguration");
        assertEquals(1, configurations.length);
        Map<?, ?> configuration = (Map<?, ?>) configurations[0];
        assertEquals(upstream, configuration.get("upstreamAddress"));
        assertEquals("tcp://localhost:" + Broker.forward(upstream), configuration.get("localAddress"));
    }

    @Test
    public void smsFromTheModemReachesTheBackend() throws Exception {
        assertNotNull("unit not answering", sFirstInfo);
        ModemResponders.receiveSms("+4917099999999", "hello car");
        Map<String, Object> sms = await("smsReceive", "request", null, TIMEOUT);
        assertNotNull("no SMS at the backend", sms);
        assertEquals("+4917099999999", sms.get("orig"));
        assertEquals("hello car", new String(Base64.getMimeDecoder().decode((String) sms.get("smsMessagePayload")),
                StandardCharsets.UTF_8));
    }

    @Test
    public void processResponseLeadsToServiceInitWithTheAmpConfig() throws Exception {
        assertNotNull("unit not answering", sFirstInfo);
        Map<String, Object> process = await("process", "request", null, 45000);
        assertNotNull("no process request", process);
        assertEquals("ready", process.get("status"));
        publish("process", "response", "processResponse");
        Map<String, Object> serviceInit = await("serviceInit", "request", null, 45000);
        assertNotNull("no service init after the process response", serviceInit);
        // the AMP configuration the backend gave at register and pairing
        assertTrue(String.valueOf(serviceInit.get("ampConfig")).contains(ProgramRun.VIN));
    }

    @Test
    public void dataCallStateCallStateAndModemInfoReachTheBackend() throws Exception {
        assertNotNull("unit not answering", sFirstInfo);
        while (await("dataState", "notification", null, 0) != null) {
            // states reported before
        }
        ModemResponders.setDataCallStatus(5);
        Map<String, Object> state = await("dataState", "notification", null, TIMEOUT);
        assertNotNull("no data state notification", state);
        assertEquals("connected", state.get("status"));

        VehiclePeer.send("MODEMCTRL_VOICE_CALL_STATE_IND", VehiclePeer.model("MODEMCTRL_VOICE_CALL_STATE_IND",
                "callState", 0, "termReason", 4));
        Map<String, Object> call = await("voice", "notification", null, TIMEOUT);
        assertNotNull("no voice notification", call);
        assertEquals(4L, ((Number) call.get("reason")).longValue());

        String tid = request("modemInfo", "modemInfoRequest");
        Map<String, Object> info = await("modemInfo", tid, TIMEOUT);
        assertNotNull("no modem info", info);
        assertEquals(1L, ((Number) info.get("state")).longValue());
    }

    /** The backend's job on vehicle/0075/&lt;job&gt;/request (AtcConfiguration.json), with a new tid; returns the tid. */
    private static String request(String job, String type, Object... nameValues) throws Exception {
        return publish(job, "request", type, nameValues);
    }

    /** A message of the backend on vehicle/0075/&lt;job&gt;/&lt;kind&gt;, with a new tid; returns the tid. */
    private static String publish(String job, String kind, String type, Object... nameValues) throws Exception {
        Map<String, Object> message = new HashMap<>();
        String tid = UUID.randomUUID().toString();
        message.put("tid", tid);
        message.put("type", type);
        for (int i = 0; i < nameValues.length; i += 2) {
            message.put((String) nameValues[i], nameValues[i + 1]);
        }
        sBackend.publishJson("vehicle/0075/" + job + "/" + kind, message);
        return tid;
    }

    /** The unit's next answer on vehicle/0075/&lt;job&gt;/response with the tid (any if null), or null on timeout. */
    private static Map<String, Object> await(String job, String tid, long timeoutMs) throws Exception {
        return await(job, "response", tid, timeoutMs);
    }

    /** The unit's next message on vehicle/0075/&lt;job&gt;/&lt;kind&gt; with the tid (any if null), or null on timeout. */
    private static Map<String, Object> await(String job, String kind, String tid, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        for (long left = timeoutMs; left >= 0; left = end - System.currentTimeMillis()) {
            MqttBackend.Received received = sBackend.await("vehicle/0075/" + job + "/" + kind, left);
            if (received != null && received.json != null && (tid == null || tid.equals(received.json.get("tid")))) {
                return received.json;
            }
        }
        return null;
    }
}
