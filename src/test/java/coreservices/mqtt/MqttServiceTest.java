package coreservices.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import coreservices.codec.CodecIntern;
import coreservices.configuration.Vehicle;
import coreservices.models.MqttBroker;
import coreservices.models.MqttOperation;
import coreservices.net.DataConnectionState;
import coreservices.provisioning.ProvisioningState;
import coreservices.token.AccessToken;
import coreservices.token.ITokenHandler;

import domain.backend.mbb.v1.models.core.proto.ResultV1M0B1.Result;
import domain.backend.mbb.v1.models.core.proto.WireMessageV1M1B0.WireMessage;
import domain.backend.mbb.v1.models.onlinekvs_v1.proto.OnlinekvsV1KeyUpdatedJobV1M0B0.keyUpdatedJob;
import domain.backend.mbb.v1.models.presence_v1.proto.PresenceV1TypesV1M0B0.OnlineState;
import domain.backend.mbb.v1.models.presence_v1.proto.PresenceV1UserStateV1M0B1.UserState;
import domain.backend.mbb.v1.models.presence_v1.proto.PresenceV1VehicleStateV1M0B0.VehicleState;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mitetec.content.ComponentName;
import mitetec.content.Intent;
import mitetec.os.Binder;
import mitetec.os.Bundle;
import mitetec.os.Handler;
import mitetec.os.HandlerThread;
import mitetec.os.IInterface;
import mitetec.os.IServiceManager;
import mitetec.os.ServiceManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

import standins.Broker;
import standins.MqttBackend;

/**
 * The real MqttService (MBB handler, Paho) started by the ServiceManager beside the real MessengerService,
 * connected to the Moquette broker stand-in; the backend's side is played by standins.MqttBackend.
 * The MQTT configuration is handed over as the configuration manager does it (IMqttService.setMqttMessageConfig through
 * the "mqttService" binder) from a service list with one broker, a job subscription and two presence publications;
 * the configuration manager itself, the token service, the power manager and the cloud pusher are played by small
 * in-test binders (the configuration manager would need the whole backend service-list flow).
 */
public class MqttServiceTest {

    private static final String DA = "0075";
    private static final String BASE_TOPIC = "mbb/v1/vehicles/" + DA;
    private static final String JOB_TOPIC = BASE_TOPIC + "/onlinekvs_v1/keyUpdatedJob";
    private static final String VEHICLE_STATE_TOPIC = BASE_TOPIC + "/presence_v1/updateVehicleState";
    private static final String USER_STATE_TOPIC = BASE_TOPIC + "/presence_v1/updateUserState";
    private static final String SCOPE = "t2_v:cubic";

    private static final String[] UNCONFIGURED_HANDLERS = {"vehicleService", "sysCompService", "aracomServicePubSub",
        "diagAraServicePubSub", "viwiPubsub", "icasServicePubSub"};

    private static final BlockingQueue<Object[]> sJobs = new ArrayBlockingQueue<>(5);
    private static final Map<String, String> sIssuedTokens = new HashMap<>();

    private static MqttBackend sBackend;
    private static HandlerThread sService;
    private static MqttBackend.Received sOnline;

    @BeforeClass
    public static void startMqttService() throws Exception {
        System.setProperty("mos.dataDir", Files.createTempDirectory("mqtt-test").toString());
        CodecIntern.setAsCodec(); // as the start-up does
        Broker.start(); // with the backend's MQTT side
        sBackend = MqttBackend.start();

        new ServiceManager().start();
        IServiceManager manager = ServiceManager.getSystemServiceInterfaceEx("serviceManager");
        manager.startSystemService(new Intent()
                .setComponent(new ComponentName("coreservices.pubsub", "MessengerService", ""))
                .putExtra("processName", "main")
                .putExtra("serviceName", "messengerService"));
        ServiceManager.waitForSystemService("serviceManagerObserver");
        serve("powerManager", (proxy, method, args) -> null);
        serve("cloudPusherService", (proxy, method, args) -> null);
        serve("configurationService", (proxy, method, args) ->
                "getVehicle".equals(method.getName()) ? new Vehicle() : null);
        // the identity provider's device token of the requested scope, a new one per request
        serve("tokenService", (proxy, method, args) -> {
            if ("getAccessToken".equals(method.getName()) && args.length == 2) {
                String token = UUID.randomUUID().toString();
                synchronized (sIssuedTokens) {
                    sIssuedTokens.put(token, (String) args[0]);
                }
                ((ITokenHandler) args[1]).handleToken(new AccessToken((String) args[0], null, token, 3600));
            }
            return null;
        });
        for (String name : UNCONFIGURED_HANDLERS) {
            ServiceManager.addService(name, null);
        }
        manager.startSystemService(new Intent()
                .setComponent(new ComponentName("coreservices.mqtt", "MqttService", ""))
                .putExtra("processName", "processMqtt")
                .putExtra("serviceName", "mqttService"));
        ServiceManager.waitForSystemService("messengerService");

        // a service subscribes the job topic before the configuration arrives
        sService = new HandlerThread("kvsService");
        sService.start();
        run(sService, () -> new MessageBroker().subscribe(SystemPubSubTopic.KeyValueStore.KEY_UPDATED_JOB,
                new pubsub.MessageListener<Object>() {
                    @Override
                    public void onMessage(PubSubTopic topic, Object message, Bundle metaData) {
                        sJobs.add(new Object[] {topic, message, metaData});
                    }
                }));

        // provisioning reports the data connection and the registration
        DataConnectionState.getInstance().setDataAvailability(true);
        DataConnectionState.getInstance().setIsRegisterAndPairingSuccessful(ProvisioningState.REGISTRATION_DONE);

        Map<String, MqttBroker> brokers = new HashMap<>();
        brokers.put("mbbBroker", new MqttBroker("mbbBroker", Broker.URL, "vehicle", null, 60, true,
                MqttBroker.UNKNOWN_PROXY_PORT, false));
        IMqttService mqtt = ServiceManager.getSystemServiceInterfaceEx("mqttService");
        mqtt.setMqttMessageConfig(brokers,
                Arrays.asList(
                        operation("presence_v1", "updateVehicleState", "UpdateVehicleState", "presence_v1_VehicleState_V1M0B0"),
                        operation("presence_v1", "updateUserState", "UpdateUserState", "presence_v1_UserState_V1M0B1")),
                Collections.singletonList(
                        operation("onlinekvs_v1", "keyUpdatedJob", "KvsKeyUpdatedJob", "onlinekvs_v1_KeyUpdatedJob_V1M0B0")));

        // once connected, the unit subscribes its permanent topics and reports itself online
        sOnline = sBackend.await(VEHICLE_STATE_TOPIC, 20000);
    }

    @AfterClass
    public static void stopAll() {
        if (ServiceManager.getSystemService("mqttService") != null) {
            ((IMqttService) ServiceManager.getSystemServiceInterfaceEx("mqttService")).stopHandlers();
        }
        Broker.stop();
        if (sService != null) {
            sService.quit();
        }
    }

    @Test
    public void connectsWithTokenAndReportsOnline() {
        assertNotNull("no vehicle state from the unit", sOnline);
        assertEquals(WireMessage.PayloadFormatType.PROTOBUF3, sOnline.wire.getFormat());
        assertEquals(OnlineState.ONLINE,
                ((VehicleState) sOnline.payload("presence_v1_VehicleState_V1M0B0")).getOnlineState());
        synchronized (sIssuedTokens) {
            assertTrue(sIssuedTokens.containsValue(SCOPE));
        }
    }

    @Test
    public void jobOnSubscribedTopicReachesSubscriberDecoded() throws Exception {
        assertNotNull("unit not connected", sOnline);
        keyUpdatedJob job = keyUpdatedJob.newBuilder().setUserId("user-4711").build();
        String messageId = sBackend.publish(JOB_TOPIC, job, 815);

        Object[] received = sJobs.poll(10, TimeUnit.SECONDS);
        assertNotNull("job not delivered", received);
        assertEquals(SystemPubSubTopic.KeyValueStore.KEY_UPDATED_JOB, received[0]);
        assertEquals("user-4711", ((keyUpdatedJob) received[1]).getUserId());
        assertEquals(815L, ((Bundle) received[2]).getLong("#Meta#JobMsgId"));
        assertEquals(messageId, ((Bundle) received[2]).getString("#Meta#WireMsgId"));

        // the permanent subscription acknowledges the reception
        MqttBackend.Received ack = sBackend.await(JOB_TOPIC + "/result", 10000);
        assertNotNull("no reception result", ack);
        Result result = (Result) ack.payload("Result_V1M0B1");
        assertEquals(messageId, result.getMessageId());
        assertEquals(Result.ResultCode.SUCCESS, result.getResultCode());
    }

    @Test
    public void publicationOnOutgoingTopicArrivesEncoded() throws Exception {
        assertNotNull("unit not connected", sOnline);
        UserState state = UserState.newBuilder().setMbbUserId("user-4711").setOnlineState(OnlineState.ONLINE).build();
        run(sService, () -> new MessageBroker().publish(SystemPubSubTopic.Presence.UPDATE_USER_STATE, state));

        MqttBackend.Received sent = sBackend.await(USER_STATE_TOPIC, 10000);
        assertNotNull("user state not published", sent);
        assertEquals(WireMessage.PayloadFormatType.PROTOBUF3, sent.wire.getFormat());
        assertEquals(1, sent.wire.getMajorVersion());
        assertEquals(1, sent.wire.getBugfixVersion());
        assertEquals(state, sent.payload("presence_v1_UserState_V1M0B1"));
    }

    /** An MQTT operation of the service list as the configuration manager completes it for the unit's address. */
    private static MqttOperation operation(String serviceId, String operationId, String pubSubId, String schema) {
        return new MqttOperation(SCOPE, false, "mbbBroker", BASE_TOPIC, serviceId + "/" + operationId,
                MqttOperation.QOS_1, serviceId, operationId, pubSubId, schema, DA, true, (short) 0, null);
    }

    /** Registers a binder whose interface answers through the handler (default methods run as declared). */
    private static void serve(String name, InvocationHandler answers) {
        Class<?> iface = interfaceOf(name);
        Object impl = Proxy.newProxyInstance(MqttServiceTest.class.getClassLoader(), new Class<?>[] {iface},
                (proxy, method, args) -> method.isDefault()
                        ? InvocationHandler.invokeDefault(proxy, method, args)
                        : answers.invoke(proxy, method, args));
        Binder binder = new Binder();
        binder.attachInterface((IInterface<?>) impl, null);
        ServiceManager.addService(name, binder);
    }

    private static Class<?> interfaceOf(String name) {
        switch (name) {
            case "powerManager":
                return coreservices.power.IPowerManager.class;
            case "cloudPusherService":
                return coreservices.cloud.ICloudPusher.class;
            case "configurationService":
                return coreservices.configuration.IConfigurationManagerIntern.class;
            default:
                return coreservices.token.ITokenService.class;
        }
    }

    private static void run(HandlerThread thread, Runnable code) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        new Handler(thread.getLooper()).post(() -> {
            code.run();
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }
}
