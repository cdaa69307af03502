package coreservices.provisioning;

import static org.junit.Assert.assertNotNull;

import java.nio.file.Files;

import mitetec.app.ContextImpl;
import mitetec.os.ServiceManager;

import standins.Backend;
import standins.VehiclePeer;
import standins.backend.RegistrationAnswers;
import standins.peer.CaimanResponders;
import standins.peer.Fields;
import standins.peer.ModemResponders;
import standins.peer.SfsResponders;

/**
 * The program as the README starts it, in this JVM (each test class runs in its own): the vehicle/system peer with the
 * CAIMAN and immobilizer, the backend stand-in with the registration answers, then MobileOnlineServicesStartup on its
 * own thread with a fresh data folder. The vehicle then reports clamp 15 on, a valid time, its VIN and ECU numbers.
 */
final class ProvisioningRun {
    static final String VIN = "WVWZZZ1JZXW000001";
    static final long TIMEOUT = 20000;

    private ProvisioningRun() {
    }

    /**
     * Starts the stand-ins and the program and waits until the provisioning service is registered.
     *
     * @param registrationUrl the registration URL the unit's Provisioner preferences get (as the diagnosis sets it)
     */
    static void start(String registrationUrl) throws Exception {
        System.setProperty("mos.dataDir", Files.createTempDirectory("provisioning").toString());
        System.setProperty("versionCode", "1.0.0");
        VehiclePeer.start();
        ModemResponders.install();
        SfsResponders.install();
        CaimanResponders.install();
        Backend.start();
        RegistrationAnswers.install();
        Thread main = new Thread(() -> coreservices.configuration.MobileOnlineServicesStartup.main(new String[0]),
                "main");
        main.setDaemon(true);
        main.start();
        long end = System.currentTimeMillis() + TIMEOUT;
        while (ServiceManager.getSystemService("provisioningService") == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("provisioningService not registered");
            }
            Thread.sleep(50);
        }
        ContextImpl.getSharedPreferences("Provisioner").edit().putString("registrationUrl", registrationUrl).commit();
    }

    /** The vehicle reports what the register and pairing needs: clamp 15 on, time, VIN, immobilizer VIN, ECU data. */
    static void vehicleReady() throws Exception {
        assertNotNull("handshake", VehiclePeer.await("JavaReady", TIMEOUT));
        clamp("Clamp15", true);
        VehiclePeer.send("Time", VehiclePeer.model("Time", "utcConfidence", 3));
        VehiclePeer.send("VIN", VehiclePeer.model("VIN", "value", VIN, "state", 0));
        VehiclePeer.send("ImmobilizerVIN", VehiclePeer.model("ImmobilizerVIN", "value", VIN, "state", 0));
        String[][] ecu = {{"EcuPartNumber", "5NA035284"}, {"EcuSerialNumber", "VWZ7Z0K0000001"},
            {"EcuSoftwareVersion", "0123"}};
        for (String[] data : ecu) {
            byte[] value = data[1].getBytes();
            VehiclePeer.send(data[0], VehiclePeer.model(data[0], "value", value, "valueLength", value.length,
                    "state", 0));
        }
    }

    static void clamp(String clamp, boolean on) {
        VehiclePeer.send(clamp, VehiclePeer.model(clamp, "value", on, "state", 0));
    }

    /** Waits for the ModCommunicationState the program sends with this value (others are skipped). */
    static boolean awaitModCommunicationState(int value, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        for (long left = timeoutMs; left > 0; left = end - System.currentTimeMillis()) {
            Object state = VehiclePeer.await("ModCommunicationState", left);
            if (state != null && Fields.getLong(state, "value") == value) {
                return true;
            }
        }
        return false;
    }

    static void stop() throws Exception {
        VehiclePeer.stop();
        Backend.stop();
    }
}
