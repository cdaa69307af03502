package coreservices.configuration;

import java.nio.file.Files;

import mitetec.app.ContextImpl;
import mitetec.os.ServiceManager;

import standins.Backend;
import standins.VehiclePeer;
import standins.backend.ConfigurationAnswers;
import standins.backend.RegistrationAnswers;
import standins.backend.SystemConfigurationAnswers;
import standins.backend.TokenAnswers;
import standins.peer.ApnResponders;
import standins.peer.CaimanResponders;
import standins.peer.Fields;
import standins.peer.ModemResponders;
import standins.peer.SfsResponders;
import standins.peer.VkmsResponders;

/**
 * The program as the README starts it, in this JVM (each test class runs in its own), with the stand-ins the system
 * configuration and the mobile network configuration talk to: the system peer (modem with its APNs, CAIMAN, VKMS) and
 * the backend (registration, service list, tokens, the system configuration answers). The vehicle reports clamp 15,
 * time, VIN and ECU data; the unit registers (CSA or CAI) and fetches the service list of its installed base.
 */
final class OnlineRun {
    static final String VIN = "WVWZZZ1JZXW000001";
    static final long TIMEOUT = 30000;

    private OnlineRun() {
    }

    /**
     * Starts the stand-ins and the program; returns once the provisioning service is registered.
     *
     * @param dataCall whether the modem has the grey data call up when the program starts
     * @param cai      whether the unit registers with CAI (CAIMAN without CSA secure element) instead of CSA
     */
    static void start(boolean dataCall, boolean cai) throws Exception {
        System.setProperty("mos.dataDir", Files.createTempDirectory("sysconfig").toString());
        System.setProperty("versionCode", "1.0.0");
        VehiclePeer.start();
        ModemResponders.install();
        ModemResponders.setDataCallStatus(dataCall ? 5 : 0);
        ApnResponders.install();
        SfsResponders.install();
        CaimanResponders.install();
        CaimanResponders.setCai(cai);
        VkmsResponders.install();
        Backend.start();
        RegistrationAnswers.install();
        TokenAnswers.install();
        ConfigurationAnswers.install();
        SystemConfigurationAnswers.install();
        Thread main = new Thread(() -> MobileOnlineServicesStartup.main(new String[0]), "main");
        main.setDaemon(true);
        main.start();
        if (!until(TIMEOUT, () -> ServiceManager.getSystemService("provisioningService") != null)) {
            throw new AssertionError("provisioningService not registered");
        }
        ContextImpl.getSharedPreferences("Provisioner").edit().putString("registrationUrl", cai ? RegistrationAnswers.caiUrl() : RegistrationAnswers.csaUrl()).commit();
    }

    /** The vehicle reports clamp 15 on, a valid time, its VIN, the immobilizer VIN and the ECU data. */
    static void vehicleReady() throws Exception {
        if (VehiclePeer.await("JavaReady", TIMEOUT) == null) {
            throw new AssertionError("no handshake");
        }
        VehiclePeer.send("Clamp15", VehiclePeer.model("Clamp15", "value", true, "state", 0));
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
        VehiclePeer.send("EcuHardwareVersion", VehiclePeer.model("EcuHardwareVersion", "value", 17));
    }

    /** Waits until the unit is registered and has the service list of its installed base. */
    static void awaitOnline() throws Exception {
        long end = System.currentTimeMillis() + 2 * TIMEOUT;
        boolean registered = false;
        for (long left = end - System.currentTimeMillis(); !registered && left > 0;
                left = end - System.currentTimeMillis()) {
            Object state = VehiclePeer.await("ModCommunicationState", left);
            registered = state != null && Fields.getLong(state, "value") == 2;
        }
        if (!registered) {
            throw new AssertionError("not registered");
        }
        IConfigurationManagerIntern configuration = (IConfigurationManagerIntern) ServiceManager
                .getSystemServiceInterface("configurationService");
        if (!until(end - System.currentTimeMillis(), () -> configuration
                .getSubscription(OnlineServiceId.POWER_MANAGEMENT_STOPMODE).isEnabled())) {
            throw new AssertionError("no service list");
        }
    }

    static void stop() throws Exception {
        VehiclePeer.stop();
        Backend.stop();
    }

    static boolean until(long timeoutMs, java.util.function.BooleanSupplier condition) throws InterruptedException {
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
