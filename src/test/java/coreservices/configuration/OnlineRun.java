package coreservices.configuration;

import mitetec.os.ServiceManager;

import standins.VehiclePeer;
import standins.backend.ConfigurationAnswers;
import standins.backend.RegistrationAnswers;
import standins.backend.SystemConfigurationAnswers;
import standins.backend.TokenAnswers;
import standins.peer.ApnResponders;
import standins.peer.CaimanResponders;
import standins.peer.ModemResponders;
import standins.peer.SfsResponders;
import standins.peer.VkmsResponders;

/**
 * The ProgramRun (each test class runs in its own JVM) with the stand-ins the system configuration and the mobile
 * network configuration talk to: the system peer (modem with its APNs, CAIMAN, VKMS) and the backend (registration,
 * service list, tokens, the system configuration answers). The vehicle reports clamp 15, time, VIN and ECU data; the
 * unit registers (CSA or CAI) and fetches the service list of its installed base.
 */
final class OnlineRun {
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
        ProgramRun.start(() -> {
            ModemResponders.install();
            ModemResponders.setDataCallStatus(dataCall ? 5 : 0);
            ApnResponders.install();
            SfsResponders.install();
            CaimanResponders.install();
            CaimanResponders.setCai(cai);
            VkmsResponders.install();
            RegistrationAnswers.install();
            TokenAnswers.install();
            ConfigurationAnswers.install();
            SystemConfigurationAnswers.install();
        });
        ProgramRun.registrationUrl(cai ? RegistrationAnswers.caiUrl() : RegistrationAnswers.csaUrl(), TIMEOUT);
    }

    /** The vehicle reports clamp 15 on, a valid time, its VIN, the immobilizer VIN and the ECU data. */
    static void vehicleReady() throws Exception {
        ProgramRun.vehicleReady(TIMEOUT);
        VehiclePeer.send("EcuHardwareVersion", VehiclePeer.model("EcuHardwareVersion", "value", 17));
    }

    /** Waits until the unit is registered and has the service list of its installed base. */
    static void awaitOnline() throws Exception {
        long end = System.currentTimeMillis() + 2 * TIMEOUT;
        if (!ProgramRun.awaitModCommunicationState(2, 2 * TIMEOUT)) {
            throw new AssertionError("not registered");
        }
        IConfigurationManagerIntern configuration = (IConfigurationManagerIntern) ServiceManager
                .getSystemServiceInterface("configurationService");
        if (!ProgramRun.until(end - System.currentTimeMillis(), () -> configuration
                .getSubscription(OnlineServiceId.POWER_MANAGEMENT_STOPMODE).isEnabled())) {
            throw new AssertionError("no service list");
        }
    }

    static void stop() throws Exception {
        ProgramRun.stop();
    }
}
