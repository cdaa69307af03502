package coreservices.configuration;

import domain.vehicle.v1.models.VIN;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import mitetec.app.ContextImpl;
import mitetec.os.IInterface;
import mitetec.os.ServiceManager;

import org.eclipse.jetty.util.ajax.JSON;

import standins.Backend;
import standins.Launcher;
import standins.VehiclePeer;
import standins.backend.ConfigurationAnswers;
import standins.backend.RegistrationAnswers;
import standins.backend.TokenAnswers;
import standins.peer.CaimanResponders;
import standins.peer.Fields;
import standins.peer.ModemResponders;
import standins.peer.SfsResponders;

/**
 * The program as the README starts it, in this JVM: the vehicle/system peer and the backend stand-in with their
 * answers, then MobileOnlineServicesStartup on its own thread, with a fresh data folder. Each test class (own JVM)
 * starts it once. The other program runs (OnlineRun, ProvisioningRun, RegisteredRun) start it with their answers.
 */
public final class ProgramRun {

    public static final String VIN = "WVWZZZ1JZXW000001";

    private static boolean sStarted;

    private ProgramRun() {
    }

    /** Installs the answers of the peer and the backend that a run needs (both stand-ins run by then). */
    public interface Answers {
        void install() throws Exception;
    }

    /** The program with the modem, CAIMAN, SFS and the backend's registration, token and configuration answers. */
    public static void start() throws Exception {
        start(() -> {
            ModemResponders.install();
            CaimanResponders.install();
            SfsResponders.install();
            RegistrationAnswers.install();
            TokenAnswers.install();
            ConfigurationAnswers.install();
        });
    }

    /** Starts the peer and the backend, installs the answers, then the program (once per JVM). */
    public static synchronized void start(Answers answers) throws Exception {
        if (sStarted) {
            return;
        }
        sStarted = true;
        System.setProperty("mos.dataDir", Files.createTempDirectory("mos-data").toString());
        System.setProperty("versionCode", "1.0.0");
        VehiclePeer.start();
        Backend.start();
        answers.install();
        Thread main = new Thread(() -> MobileOnlineServicesStartup.main(new String[0]), "main");
        main.setDaemon(true);
        main.start();
    }

    public static void stop() throws Exception {
        VehiclePeer.stop();
        Backend.stop();
    }

    /**
     * A copy of the shipped config folder under a new root folder, which becomes mos.rootDir; a test changes its files
     * before the program starts.
     */
    public static Path copyConfig() throws IOException {
        Path root = Files.createTempDirectory("mos-root");
        Path shipped = Paths.get(System.getProperty("mos.rootDir", "."), "config");
        try (Stream<Path> files = Files.walk(shipped)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, root.resolve("config").resolve(shipped.relativize(file).toString()));
            }
        }
        System.setProperty("mos.rootDir", root.toString());
        return root.resolve("config");
    }

    /**
     * copyConfig with the ViWi server of an ICAS1 instance, which starts Jetty on 127.0.0.1: the feature flag
     * DIAGNOSIS_ICAS1 added to SystemConfiguration.json, the flags named removed.
     */
    @SuppressWarnings("unchecked")
    public static Path copyConfigIcas1(String... removedFlags) throws IOException {
        Path config = copyConfig();
        Path systemConfig = config.resolve("SystemConfiguration.json");
        Map<String, Object> system = (Map<String, Object>) JSON.parse(new String(Files.readAllBytes(systemConfig),
                StandardCharsets.UTF_8));
        List<Object> flags = new ArrayList<>(Arrays.asList((Object[]) system.get("featureFlags")));
        flags.removeAll(Arrays.asList(removedFlags));
        flags.add("DIAGNOSIS_ICAS1");
        system.put("featureFlags", flags);
        Files.write(systemConfig, JSON.toString(system).getBytes(StandardCharsets.UTF_8));
        return config;
    }

    /** The config folder of the variant as the launcher builds it (config/ with config/variants/name over it). */
    public static void variant(String name) throws Exception {
        System.setProperty("mos.rootDir", Launcher.variantRoot(name, Files.createTempDirectory(name)).toString());
    }

    /** Waits until the provisioning service is registered, then gives the unit the registration URL. */
    public static void registrationUrl(String url, long timeoutMs) throws InterruptedException {
        await(timeoutMs, "provisioningService");
        ContextImpl.getSharedPreferences("Provisioner").edit().putString("registrationUrl", url).commit();
    }

    /**
     * The vehicle wakes up: it sends its identity, the time and clamp 15, and the modem's data call comes up.
     */
    public static void vehicleAwake() throws Exception {
        await(30000, "configurationService", "provisioningService");
        until(10000, () -> VehiclePeer.isConnected(true) && VehiclePeer.isConnected(false));
        VehiclePeer.send("EcuPartNumber", ecuValue("EcuPartNumber", "5WA035284"));
        VehiclePeer.send("EcuSoftwareVersion", ecuValue("EcuSoftwareVersion", "0815"));
        VehiclePeer.send("EcuSerialNumber", ecuValue("EcuSerialNumber", "12345"));
        VehiclePeer.send("VIN", new VIN(VIN, 0));
        VehiclePeer.send("ImmobilizerVIN", new VIN(VIN, 0));
        VehiclePeer.send("Time", VehiclePeer.model("Time", "utcConfidence", 3));
        VehiclePeer.send("Clamp15", VehiclePeer.model("Clamp15", "value", true, "state", 0));
        ModemResponders.setDataCallStatus(0);
        TimeUnit.MILLISECONDS.sleep(200);
        ModemResponders.setDataCallStatus(5);
    }

    /**
     * Once the program's handshake came, the vehicle reports what the register and pairing needs: clamp 15 on, a
     * valid time, its VIN, the immobilizer VIN and the ECU data.
     */
    public static void vehicleReady(long handshakeTimeoutMs) throws Exception {
        if (VehiclePeer.await("JavaReady", handshakeTimeoutMs) == null) {
            throw new AssertionError("no handshake");
        }
        VehiclePeer.send("Clamp15", VehiclePeer.model("Clamp15", "value", true, "state", 0));
        VehiclePeer.send("Time", VehiclePeer.model("Time", "utcConfidence", 3));
        VehiclePeer.send("VIN", VehiclePeer.model("VIN", "value", VIN, "state", 0));
        VehiclePeer.send("ImmobilizerVIN", VehiclePeer.model("ImmobilizerVIN", "value", VIN, "state", 0));
        VehiclePeer.send("EcuPartNumber", ecuValue("EcuPartNumber", "5NA035284"));
        VehiclePeer.send("EcuSerialNumber", ecuValue("EcuSerialNumber", "VWZ7Z0K0000001"));
        VehiclePeer.send("EcuSoftwareVersion", ecuValue("EcuSoftwareVersion", "0123"));
    }

    /** Waits for the ModCommunicationState the program sends with this value (others are skipped). */
    public static boolean awaitModCommunicationState(int value, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        for (long left = timeoutMs; left > 0; left = end - System.currentTimeMillis()) {
            Object state = VehiclePeer.await("ModCommunicationState", left);
            if (state != null && Fields.getLong(state, "value") == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits until the service list of the backend (not only the registration's) is in the unit's list file.
     */
    public static void awaitServiceList() throws Exception {
        java.io.File file = new java.io.File(mitetec.os.Environment.getDataDirectory(), "OnlineServiceList.json");
        if (!until(30000, () -> {
            try {
                return file.exists() && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("mbboauth_v1");
            } catch (java.io.IOException ex) {
                return false;
            }
        })) {
            throw new AssertionError("no service list from the backend");
        }
    }

    /**
     * Waits until the services are registered and returns the interface of the first one.
     */
    @SuppressWarnings("unchecked")
    public static <T extends IInterface> T await(long timeoutMs, String... names) throws InterruptedException {
        if (!until(timeoutMs, () -> Arrays.stream(names).allMatch(name -> ServiceManager.getSystemService(name) != null))) {
            throw new AssertionError("not registered in time: " + Arrays.toString(names));
        }
        return (T) ServiceManager.getSystemServiceInterface(names[0]);
    }

    /**
     * Waits until the condition holds.
     */
    public static boolean until(long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            TimeUnit.MILLISECONDS.sleep(50);
        }
        return true;
    }

    public static Object ecuValue(String msgId, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        return VehiclePeer.model(msgId, "value", bytes, "valueLength", bytes.length, "state", 0);
    }
}
