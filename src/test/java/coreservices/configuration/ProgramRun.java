package coreservices.configuration;

import domain.vehicle.v1.models.VIN;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import mitetec.os.IInterface;
import mitetec.os.ServiceManager;

import standins.Backend;
import standins.VehiclePeer;
import standins.backend.ConfigurationAnswers;
import standins.backend.RegistrationAnswers;
import standins.backend.TokenAnswers;
import standins.peer.CaimanResponders;
import standins.peer.ModemResponders;
import standins.peer.SfsResponders;

/**
 * The program as the README starts it, in this JVM: the vehicle/system peer and the backend stand-in with their
 * answers, then MobileOnlineServicesStartup on its own thread, with a fresh data folder. Each test class (own JVM)
 * starts it once.
 */
public final class ProgramRun {

    public static final String VIN = "WVWZZZ1JZXW000001";

    private static boolean sStarted;

    private ProgramRun() {
    }

    public static synchronized void start() throws Exception {
        if (sStarted) {
            return;
        }
        sStarted = true;
        System.setProperty("mos.dataDir", Files.createTempDirectory("mos-data").toString());
        System.setProperty("versionCode", "1.0.0");
        VehiclePeer.start();
        ModemResponders.install();
        CaimanResponders.install();
        SfsResponders.install();
        Backend.start();
        RegistrationAnswers.install();
        TokenAnswers.install();
        ConfigurationAnswers.install();
        Thread main = new Thread(() -> MobileOnlineServicesStartup.main(new String[0]), "main");
        main.setDaemon(true);
        main.start();
    }

    public static void stop() throws Exception {
        VehiclePeer.stop();
        Backend.stop();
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
