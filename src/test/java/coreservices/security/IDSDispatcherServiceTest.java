package coreservices.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import coreservices.configuration.ProgramRun;
import coreservices.viwi.ViwiHttp;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mitetec.os.Bundle;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pubsub.MessageListener;
import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

import standins.VehiclePeer;
import standins.peer.Fields;

/**
 * Issues 19 and 25, IDS dispatcher of the icas variant: each event kind of the IDS master (played by the system peer)
 * reaches its sensor topic and the resource of the ViWi IDS sensor service the program serves; the IDS master status
 * follows the WebSocket subscriptions to both sensor services.
 */
public class IDSDispatcherServiceTest {

    private static final String VIWI = "127.0.0.1:29773";

    /** Per event type: the sensor topic and the ViWi resource it shows in. */
    private static final Object[][] EVENTS = {
        {SystemPubSubTopic.IDSMaster.IDS_SEC_ENFORCER_AUTHORIZATION_ERRORS_REPORTS,
            "/idssecenforcersensor/authorizationerrorreports/"},
        {SystemPubSubTopic.IDSMaster.IDS_SEC_ENFORCER_TRANSPORT_SECURITY_FAIL_REPORTS,
            "/idssecenforcersensor/transportsecurityfailurereports/"},
        {SystemPubSubTopic.IDSMaster.IDS_SEC_ENFORCER_VTTL_CHECK_ERRORS_REPORTS,
            "/idssecenforcersensor/vttlcheckerrorsreports/"},
        {SystemPubSubTopic.IDSMaster.IDS_MOBILE_COM_VTTL_UPDATE, "/idsmobilecomsensor/vttlreports/"},
        {SystemPubSubTopic.IDSMaster.IDS_MOBILE_COM_APN_CONFIG_UPDATE,
            "/idsmobilecomsensor/apnconfigurationchangereports/"},
        {SystemPubSubTopic.IDSMaster.IDS_MOBILE_COM_SMS_LOG_REPORT, "/idsmobilecomsensor/smslogreports/"},
        {SystemPubSubTopic.IDSMaster.IDS_MOBILE_COM_FIREWALL_LOG_REPORT, "/idsmobilecomsensor/firewallfilterreports/"},
        {SystemPubSubTopic.IDSMaster.IDS_MOBILE_COM_SMACK_LOG_REPORT, "/idsmobilecomsensor/smackauditreports/"},
        {SystemPubSubTopic.IDSMaster.IDS_MOBILE_COM_OS_LOG_REPORT, "/idsmobilecomsensor/oslogreports/"},
        {SystemPubSubTopic.IDSMaster.IDS_MOBILE_COM_PROCESS_START_STOP, "/idsmobilecomsensor/vmprocessreports/"},
        {SystemPubSubTopic.IDSMaster.IDS_MOBILE_COM_PROCESS_PERFORMANCE,
            "/idsmobilecomsensor/vmprocessperformancereports/"},
        {SystemPubSubTopic.IDSMaster.IDS_MOBILE_COM_NAT_UPDATE, "/idsmobilecomsensor/natupdatereports/"},
    };

    private static final BlockingQueue<String> sReports = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startProgram() throws Exception {
        // the icas variant: the ViWi server of an ICAS1 instance on 127.0.0.1 (9773 moved by 20000 for Mod3)
        ProgramRun.variant("icas");

        ProgramRun.start();
        ProgramRun.await(30000, "viwiServerService", "messengerService");
        assertTrue("ViWi server", ProgramRun.until(20000, () -> (int) get("/idsmobilecomsensor/")[0] == 200));
        assertTrue(ProgramRun.until(10000, () -> VehiclePeer.isConnected(false)));
        MessageBroker broker = new MessageBroker();
        for (Object[] event : EVENTS) {
            broker.subscribe((PubSubTopic) event[0], new MessageListener<Object>() {
                @Override
                public void onMessage(PubSubTopic topic, Object message, Bundle metaData) {
                    sReports.add(topic + ":" + message);
                }
            });
        }
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        ProgramRun.stop();
    }

    @Test(timeout = 60000)
    public void eachEventReachesItsTopicAndSensorResource() throws Exception {
        for (int type = 0; type < EVENTS.length; type++) {
            String name = "idsEvent" + type;
            String data = "{\"name\":\"" + name + "\"}";
            assertTrue(VehiclePeer.send("IdsMasterNotification",
                    VehiclePeer.model("IdsMasterNotification", "eventType", type, "eventData", data)));
            assertEquals(EVENTS[type][0] + ":" + data, sReports.poll(10, TimeUnit.SECONDS));
            String resource = (String) EVENTS[type][1];
            assertTrue(resource, ProgramRun.until(5000, () -> ((String) get(resource)[1]).contains(name)));
        }
        // an unknown kind goes nowhere
        VehiclePeer.send("IdsMasterNotification",
                VehiclePeer.model("IdsMasterNotification", "eventType", 12, "eventData", "{\"name\":\"x\"}"));
        assertEquals(null, sReports.poll(1, TimeUnit.SECONDS));
    }

    @Test(timeout = 60000)
    public void statusFollowsSensorSubscriptions() throws Exception {
        VehiclePeer.clear("IdsMasterStatus");
        VehiclePeer.send("IdsMasterStatusReq", null);
        assertEquals(2, status());

        WebSocketClient client = new WebSocketClient();
        client.start();
        try {
            BlockingQueue<String> received = new LinkedBlockingQueue<>();
            Session session = client.connect(new WebSocketAdapter() {
                @Override
                public void onWebSocketText(String message) {
                    received.add(message);
                }
            }, new URI("ws://" + VIWI + "/"), new ClientUpgradeRequest()).get(10, TimeUnit.SECONDS);
            subscribe(session, received, "subscribe", "/idsmobilecomsensor/smslogreports/");
            assertEquals(2, status());
            subscribe(session, received, "subscribe", "/idssecenforcersensor/authorizationerrorreports/");
            assertEquals(1, status());
            subscribe(session, received, "unsubscribe", "/idsmobilecomsensor/smslogreports/");
            assertEquals(2, status());
            session.close();
        } finally {
            client.stop();
        }
    }

    /** The next IdsMasterStatus the program sends the IDS master. */
    private static long status() throws InterruptedException {
        Object status = VehiclePeer.await("IdsMasterStatus", 10000);
        assertNotNull("IdsMasterStatus", status);
        return Fields.getLong(status, "status");
    }

    private static void subscribe(Session session, BlockingQueue<String> received, String type, String event)
            throws Exception {
        session.getRemote().sendString("{\"type\":\"" + type + "\",\"event\":\"" + event + "\"}");
        String answer;
        do {
            answer = received.poll(10, TimeUnit.SECONDS);
            assertNotNull("no answer to " + type + " " + event, answer);
        } while (!answer.contains("\"type\":\"" + type + "\""));
        assertTrue(answer, answer.contains("\"status\":\"ok\""));
    }

    /** @return {status code, body}; status -1 if the server does not answer */
    private static Object[] get(String path) {
        return ViwiHttp.request("GET", "http://" + VIWI + path, null, 10000);
    }
}
