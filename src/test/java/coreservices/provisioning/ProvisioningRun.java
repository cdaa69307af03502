package coreservices.provisioning;

import coreservices.configuration.ProgramRun;

import standins.VehiclePeer;
import standins.backend.RegistrationAnswers;
import standins.peer.CaimanResponders;
import standins.peer.ModemResponders;
import standins.peer.SfsResponders;

/**
 * The ProgramRun (each test class runs in its own JVM) with the vehicle/system peer's modem, SFS, CAIMAN and
 * immobilizer and the backend's registration answers. The vehicle then reports clamp 15 on, a valid time, its VIN and
 * ECU numbers.
 */
final class ProvisioningRun {
    static final String VIN = ProgramRun.VIN;
    static final long TIMEOUT = 20000;

    private ProvisioningRun() {
    }

    /**
     * Starts the stand-ins and the program and waits until the provisioning service is registered.
     *
     * @param registrationUrl the registration URL the unit's Provisioner preferences get (as the diagnosis sets it)
     */
    static void start(String registrationUrl) throws Exception {
        ProgramRun.start(() -> {
            ModemResponders.install();
            SfsResponders.install();
            CaimanResponders.install();
            RegistrationAnswers.install();
        });
        ProgramRun.registrationUrl(registrationUrl, TIMEOUT);
    }

    /** The vehicle reports what the register and pairing needs: clamp 15 on, time, VIN, immobilizer VIN, ECU data. */
    static void vehicleReady() throws Exception {
        ProgramRun.vehicleReady(TIMEOUT);
    }

    static void clamp(String clamp, boolean on) {
        VehiclePeer.send(clamp, VehiclePeer.model(clamp, "value", on, "state", 0));
    }

    /** Waits for the ModCommunicationState the program sends with this value (others are skipped). */
    static boolean awaitModCommunicationState(int value, long timeoutMs) throws InterruptedException {
        return ProgramRun.awaitModCommunicationState(value, timeoutMs);
    }

    static void stop() throws Exception {
        ProgramRun.stop();
    }
}
