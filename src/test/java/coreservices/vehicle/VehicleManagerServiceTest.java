package coreservices.vehicle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import coreservices.pubsub.Channel;
import coreservices.pubsub.MessageListener;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.SystemPubSubId;
import coreservices.pubsub.configuration.MessageManager;

import domain.javasystem.v1.models.DiagmgrGetAdaptationRespds;
import domain.javasystem.v1.models.VkmsGetIdentityHashJrespds;
import domain.vehicle.v1.models.AuthenticTimeResp;
import domain.vehicle.v1.models.StatefulBool;
import domain.vehicle.v1.models.VIN;

import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import mitetec.content.ComponentName;
import mitetec.content.Intent;
import mitetec.os.Bundle;
import mitetec.os.IServiceManager;
import mitetec.os.ServiceManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

import standins.VehiclePeer;
import standins.peer.Fields;

/**
 * The vehicle/system links of the real VehicleManagerService (vehicle and system connector, started by the
 * ServiceManager as the startup does, with the real MessengerService and OcuPowerManagerService) against the peer.
 */
public class VehicleManagerServiceTest {

    private static final long TIMEOUT = 10000;
    private static final String[] UNUSED_HANDLERS = {"cloudPusherService", "mqttService", "aracomServicePubSub",
        "diagAraServicePubSub", "viwiPubsub", "icasServicePubSub"};

    private static MessageManager sMessageManager;

    @BeforeClass
    public static void startServices() throws Exception {
        System.setProperty("mos.dataDir", Files.createTempDirectory("vehicle-test").toString());
        VehiclePeer.start();
        new ServiceManager().start();
        VehicleConnectorFactory.setVehicleConnector(VehicleConnectorTestEnv.class);
        sMessageManager = new MessageManager();
        sMessageManager.parseFromResource("VehicleMessages.xml");
        sMessageManager.parseFromResource("SystemMessages.xml");

        Bundle messageManager = new Bundle();
        messageManager.putObject("messageManager", sMessageManager);
        Bundle channelMapping = new Bundle();
        channelMapping.putString(Channel.DIAGNOSTICS_CHANNEL.toString(), Channel.VEHICLE_CHANNEL.toString());
        IServiceManager manager = ServiceManager.getSystemServiceInterfaceEx("serviceManager");
        manager.startSystemService(new Intent()
                .setComponent(new ComponentName("coreservices.vehicle", "VehicleManagerService", "ConnectorOcuVehicle"))
                .putExtra("processName", "vehicle")
                .putExtra("connectorChannel", "ConnectorOcuVehicle")
                .putExtra("handshakeMsg", SystemPubSubId.CoreServiceManagemenet.VALCAR_READY.toString())
                .putExtra("handshakeChannel", Channel.VEHICLE_CHANNEL.toString())
                .putExtra("messageManager", messageManager)
                .putExtra("channelMappings", channelMapping)
                .putExtra("interfaceName", "vehicleService"));
        manager.startSystemService(new Intent()
                .setComponent(new ComponentName("coreservices.vehicle", "VehicleManagerService", "ConnectorOcuSystem"))
                .putExtra("processName", "vehicle")
                .putExtra("connectorChannel", "ConnectorOcuSystem")
                .putExtra("messageManager", messageManager)
                .putExtra("channelMappings", channelMapping)
                .putExtra("interfaceName", "sysCompService"));
        for (String name : UNUSED_HANDLERS) {
            ServiceManager.addService(name, null);
        }
        manager.startSystemService(new Intent()
                .setComponent(new ComponentName("coreservices.pubsub", "MessengerService", ""))
                .putExtra("processName", "main")
                .putExtra("serviceName", "messengerService"));
        ServiceManager.waitForSystemService("messengerService");
        manager.startSystemService(new Intent()
                .setComponent(new ComponentName("coreservices.power", "OcuPowerManagerService", ""))
                .putExtra("processName", "main")
                .putExtra("serviceName", "powerManager"));
        ServiceManager.waitForSystemService("powerManager");
        // the connectors retry every 10 s if the first attempt fails
        long end = System.currentTimeMillis() + 2 * TIMEOUT;
        while (!(VehiclePeer.isConnected(true) && VehiclePeer.isConnected(false)) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    @AfterClass
    public static void stopPeer() {
        VehiclePeer.stop();
    }

    @Test
    public void modelsRoundTripThroughTheirSerializerAndParser() throws Exception {
        VIN vin = (VIN) roundTrip("VIN", new VIN("WVWZZZ1KZAW000001", 1));
        assertEquals("WVWZZZ1KZAW000001", vin.getValue());
        assertEquals(1, vin.getState());

        DiagmgrGetAdaptationRespds resp = (DiagmgrGetAdaptationRespds) roundTrip("DIAGMGR_GET_ADAPTATION_RESP",
                new DiagmgrGetAdaptationRespds(169L, 7L, 3, new short[] {1, 0xFF, 42}));
        assertEquals(169L, resp.getAdaptationID());
        assertEquals(7L, Fields.getLong(resp, "transactionID"));
        assertArrayEquals(new short[] {1, 0xFF, 42}, resp.getData());
    }

    @Test
    public void everyMessageOfBothFilesHasACodecForItsModel() throws Exception {
        for (String msgId : sMessageManager.getAllMessageIds()) {
            Class<?> modelClass = sMessageManager.getModelClassByMessageId(msgId);
            assertNotNull(msgId, modelClass);
            assertNotNull(msgId, sMessageManager.getSerializerByMessageId(msgId));
            assertNotNull(msgId, sMessageManager.getBinderByMessageId(msgId));
            roundTrip(msgId, modelClass.getDeclaredConstructor().newInstance());
        }
    }

    @Test
    public void bothLinksConnectAndCompleteTheHandshake() throws Exception {
        // vehicle: ValcarReady from the peer is answered with JavaReady (sent once the power master woke the link)
        assertNotNull(VehiclePeer.await("JavaReady", TIMEOUT));
        assertTrue(VehiclePeer.isConnected(true));
        // system: the power manager's state request reached the peer and its answer activated the vehicle link
        assertNotNull(VehiclePeer.await("POWERMAN_GET_STATE_2_REQ", TIMEOUT));
        assertTrue(VehiclePeer.isConnected(false));
    }

    @Test
    public void vehicleMessageReachesSubscriberAsItsModel() throws Exception {
        final BlockingQueue<Object> received = new ArrayBlockingQueue<>(4);
        new Messenger().subscribe(Channel.VEHICLE_CHANNEL, new PubSubId("Clamp15"), new MessageListener() {
            @Override
            public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
                received.add(message);
            }
        });

        assertTrue(VehiclePeer.send("Clamp15", VehiclePeer.model("Clamp15", "value", true, "state", 3)));

        StatefulBool clamp15 = (StatefulBool) received.poll(TIMEOUT, TimeUnit.MILLISECONDS);
        assertNotNull(clamp15);
        assertTrue(clamp15.getValue());
        assertEquals(3, clamp15.getState());
    }

    @Test
    public void publishedModelArrivesAtThePeer() throws Exception {
        // held by the connector until the power manager reports the vehicle link active, then sent
        new Messenger().publish(Channel.VEHICLE_CHANNEL, new PubSubId("AuthTimeResp"),
                new AuthenticTimeResp("1733850000", 16));

        Object resp = VehiclePeer.await("AuthTimeResp", TIMEOUT);
        assertTrue(resp instanceof AuthenticTimeResp);
        assertEquals("1733850000", Fields.get(resp, "authTime"));
        assertEquals(16L, Fields.getLong(resp, "statusCode"));
    }

    @Test
    public void unsubscribingOneTopicKeepsTheListenerOnItsOtherTopics() throws Exception {
        final BlockingQueue<Object> received = new ArrayBlockingQueue<>(4);
        pubsub.MessageListener<Object> listener = new pubsub.MessageListener<Object>() {
            @Override
            public void onMessage(PubSubTopic topic, Object message, Bundle metaData) {
                received.add(message);
            }
        };
        MessageBroker broker = new MessageBroker();
        broker.subscribe(SystemPubSubTopic.Vkms.VKMS_GET_FAZIT_ID_RESP, listener);
        broker.subscribe(SystemPubSubTopic.Vkms.VKMS_GET_IDENTITY_HASH_RESP, listener);
        broker.unsubscribe(SystemPubSubTopic.Vkms.VKMS_GET_FAZIT_ID_RESP, listener);

        assertTrue(VehiclePeer.send("VKMS_GET_IDENTITY_HASH_JRESP", VehiclePeer.model("VKMS_GET_IDENTITY_HASH_JRESP")));

        assertTrue(received.poll(TIMEOUT, TimeUnit.MILLISECONDS) instanceof VkmsGetIdentityHashJrespds);
    }

    private static Object roundTrip(String msgId, Object model) throws Exception {
        byte[] bytes = (byte[]) sMessageManager.getSerializerByMessageId(msgId).serialize(model);
        Object parsed = sMessageManager.getBinderByMessageId(msgId).parse(bytes);
        assertEquals(model.getClass(), parsed.getClass());
        return parsed;
    }
}
