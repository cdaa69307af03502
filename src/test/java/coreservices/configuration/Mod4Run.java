package coreservices.configuration;

import com.google.protobuf.Message;

import coreservices.viwi.ViwiHttp;

import domain.backend.proto.WireMessageV3;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import mitetec.os.Handler;
import mitetec.os.HandlerThread;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import standins.Backend;
import standins.Broker;
import standins.Launcher;
import standins.SocksGateway;
import standins.ViwiPeers;
import standins.VehiclePeer;
import standins.backend.WirelessCarJobs;
import standins.peer.ManifestResponders;
import standins.peer.ModemResponders;
import standins.peer.SfsResponders;
import standins.peer.SitmResponders;

/**
 * The program as the README starts it with the Mod4 variant (config/variants/mod4 over the shipped config/), in this
 * JVM (each test class runs in its own): the MQTT broker, the backend, the vehicle/system peer with the modem, SFS,
 * SITM and manifest manager, and the in-car ViWi peers (registry and CSM). The backend's MQTT side (WirelessCar wire
 * messages) is a Paho client of the broker. Its cloud requests go through the SOCKS gateway (SOCKS_ENABLED).
 */
public final class Mod4Run {
    public static final String VIN = "WVWZZZ1JZXW000004";
    public static final long TIMEOUT = 60000;

    public static final String TM = "TTVI-TransactionManagement";
    public static final String TAR = "TTVI-TransactionActivationReport";
    public static final String VTTL_TOPIC = TM + "_VehicleTransactionTypeList";
    public static final String VTATL_TOPIC = TM + "_VehicleTransactionActivationTypeList";
    public static final String IB_REQUEST_TOPIC = TM + "_RequestVehicleInstalledBase";
    public static final String HASHES_TOPIC = TM + "_Hashes";
    public static final String HASHES_ACK_TOPIC = TM + "_HashesAck";
    public static final String IB_TOPIC = TM + "_UploadVehicleInstalledBase";
    public static final String TAR_TOPIC = TAR + "_TransactionActivationReport";
    public static final String TAR_ACK_TOPIC = TAR + "_TransactionActivationAcknowledge";

    private static MqttClient sBackend;
    private static HandlerThread sLooper;
    private static final List<Object[]> sPublications = new ArrayList<>();

    private Mod4Run() {
    }

    /** Starts the stand-ins and the program with the Mod4 variant and a fresh data folder. */
    public static void start() throws Exception {
        Path root = Launcher.variantRoot("mod4", Files.createTempDirectory("mod4"));
        System.setProperty("mos.rootDir", root.toString());
        System.setProperty("mos.dataDir", Files.createDirectories(root.resolve("data")).toString());
        System.setProperty("versionCode", "1.0.0");
        Broker.start();
        Backend.start();
        SocksGateway.start();
        VehiclePeer.start();
        ModemResponders.install();
        SfsResponders.install();
        SitmResponders.install();
        ManifestResponders.install();
        ViwiPeers.start();
        backend();
        sLooper = new HandlerThread("Mod4Test");
        sLooper.start();
        Thread main = new Thread(() -> MobileOnlineServicesStartup.main(new String[0]), "main");
        main.setDaemon(true);
        main.start();
    }

    public static void stop() throws Exception {
        if (sBackend != null) {
            sBackend.disconnectForcibly(1000, 1000);
            sBackend.close(true);
            sBackend = null;
        }
        ViwiPeers.stop();
        VehiclePeer.stop();
        Backend.stop();
        SocksGateway.stop();
        Broker.stop();
    }

    /** The CSM's transaction list that the tests share: transaction management and the TAR, both on "b2b". */
    public static void csmTransactions() {
        ViwiPeers.transactionManagement("b2b");
    }

    /** The vehicle reports clamp 15 on, a valid time, its VIN and its ECU data. */
    public static void vehicleReady() throws Exception {
        if (VehiclePeer.await("JavaReady", TIMEOUT) == null) {
            throw new AssertionError("no handshake");
        }
        VehiclePeer.send("Clamp15", VehiclePeer.model("Clamp15", "value", true, "state", 0));
        VehiclePeer.send("Time", VehiclePeer.model("Time", "utcConfidence", 3));
        VehiclePeer.send("VIN", VehiclePeer.model("VIN", "value", VIN, "state", 0));
        String[][] ecu = {{"EcuPartNumber", "5NA035284"}, {"EcuSerialNumber", "VWZ7Z0K0000004"},
            {"EcuSoftwareVersion", "0456"}};
        for (String[] data : ecu) {
            byte[] value = data[1].getBytes();
            VehiclePeer.send(data[0], VehiclePeer.model(data[0], "value", value, "valueLength", value.length,
                    "state", 0));
        }
    }

    /**
     * An in-car ECU announces itself at the unit's ViWi capabilities management 2.0 (the ECU capabilities of the
     * installed base, which waits for them).
     */
    public static void ecuAnnounced(String name, String partNumber, String softwareVersion) throws Exception {
        String ecu = "{\"name\":\"" + name + "\",\"partNumber\":\"" + partNumber + "\",\"softwareVersion\":\""
                + softwareVersion + "\",\"supportedWireframeCompressionTypes\":{\"exi\":true}}";
        if (!until(TIMEOUT, () -> (int) ViwiHttp.request("POST",
                "http://[::1]:9773/api/v1/capabilitiesmanagement/ecucapabilities/", ecu, 10000)[0] == 201)) {
            throw new AssertionError("ECU capability not posted");
        }
    }

    // ---- the backend's MQTT side (WirelessCar wire messages) ----

    private static void backend() throws Exception {
        sBackend = new MqttClient(Broker.URL, "mod4-backend", new MemoryPersistence());
        sBackend.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                synchronized (sPublications) {
                    sPublications.add(new Object[] {topic, WireMessageV3.parseFrom(message.getPayload())});
                    sPublications.notifyAll();
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("backend");
        options.setPassword("backend".toCharArray());
        Broker.connect(sBackend, options, "#", null);
    }

    /** Publishes a protobuf message on a topic as the backend does (wire message V3, one hour to live). */
    public static void publish(String topic, Message payload) throws Exception {
        sBackend.publish(topic, WirelessCarJobs.wire(payload).toByteArray(), 1, false);
    }

    /** The payload of the next publication of the unit on the topic (each once), null on timeout. */
    @SuppressWarnings("unchecked")
    public static <T extends Message> T await(String topic, Class<T> type, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (sPublications) {
            for (;;) {
                for (Object[] publication : sPublications) {
                    if (topic.equals(publication[0])) {
                        sPublications.remove(publication);
                        return (T) type.getMethod("parseFrom", com.google.protobuf.ByteString.class)
                                .invoke(null, ((WireMessageV3) publication[1]).getPayload());
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                sPublications.wait(left);
            }
        }
    }

    /** Runs code on the test's looper thread (as a service of the unit would publish), waits up to 5 s. */
    public static void onLooper(Runnable code) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        new Handler(sLooper.getLooper()).post(() -> {
            code.run();
            done.countDown();
        });
        if (!done.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("looper busy");
        }
    }

    public static boolean until(long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }
}
