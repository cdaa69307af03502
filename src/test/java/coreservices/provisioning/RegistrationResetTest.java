package coreservices.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.Backend;
import standins.VehiclePeer;
import standins.backend.RegistrationAnswers;

/**
 * Resets: clamp 30 coming on and the system's reset request (CSCResetRegisterAndPairingReq) each reset
 * the registration of a registered unit, which then registers again.
 */
public class RegistrationResetTest {
    private static final long T = ProvisioningRun.TIMEOUT;

    @BeforeClass
    public static void startProgram() throws Exception {
        ProvisioningRun.start(RegistrationAnswers.csaUrl());
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        ProvisioningRun.stop();
    }

    @Test
    public void clamp30AndResetRequestResetTheRegistration() throws Exception {
        ProvisioningRun.vehicleReady();
        assertTrue(ProvisioningRun.awaitModCommunicationState(2, 60000));

        VehiclePeer.clear("CAIMAN_CLIENT_CERT_DELETE_REQ");
        ProvisioningRun.clamp("Clamp30", true);
        assertTrue(ProvisioningRun.awaitModCommunicationState(0, T));
        assertNotNull(VehiclePeer.await("CAIMAN_CLIENT_CERT_DELETE_REQ", T));
        assertTrue(ProvisioningRun.awaitModCommunicationState(2, T));

        VehiclePeer.send("CSCResetRegisterAndPairingReq", VehiclePeer.model("CSCResetRegisterAndPairingReq", "value", 6));
        assertTrue(ProvisioningRun.awaitModCommunicationState(0, T));
        assertNotNull(VehiclePeer.await("CAIMAN_CLIENT_CERT_DELETE_REQ", T));
        assertTrue(ProvisioningRun.awaitModCommunicationState(2, T));
        assertEquals(3, Backend.requests(URI.create(RegistrationAnswers.csaUrl()).getPath()).size());
    }
}
