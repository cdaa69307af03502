package coreservices.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.Backend;
import standins.VehiclePeer;
import standins.backend.RegistrationAnswers;
import standins.peer.CaimanResponders;

/**
 * Drive cycle: a clamp 15 rising edge while registered makes the unit ask the CAIMAN to verify its client
 * certificate (it stays registered while that succeeds); when the CAIMAN has lost the certificate, the failing verify
 * resets the registration and a new register and pairing follows.
 */
public class DriveCycleVerifyTest {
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
    public void clamp15VerifiesAndFailedVerifyRegistersAgain() throws Exception {
        ProvisioningRun.vehicleReady();
        assertTrue(ProvisioningRun.awaitModCommunicationState(2, 60000));
        VehiclePeer.clear("CAIMAN_VERIFY_CLIENT_CERT_REQ");
        VehiclePeer.clear("CAIMAN_CLIENT_CERT_DELETE_REQ");

        ProvisioningRun.clamp("Clamp15", false);
        ProvisioningRun.clamp("Clamp15", true);
        assertNotNull(VehiclePeer.await("CAIMAN_VERIFY_CLIENT_CERT_REQ", T));
        assertNull(VehiclePeer.await("CAIMAN_CLIENT_CERT_DELETE_REQ", 2000));

        CaimanResponders.dropClientCertificate();
        VehiclePeer.clear("ModCommunicationState");
        ProvisioningRun.clamp("Clamp15", false);
        ProvisioningRun.clamp("Clamp15", true);
        assertNotNull(VehiclePeer.await("CAIMAN_VERIFY_CLIENT_CERT_REQ", T));
        assertTrue(ProvisioningRun.awaitModCommunicationState(0, T));
        assertNotNull(VehiclePeer.await("CAIMAN_CLIENT_CERT_DELETE_REQ", T));
        assertTrue(ProvisioningRun.awaitModCommunicationState(2, T));
        assertEquals(2, Backend.requests(URI.create(RegistrationAnswers.csaUrl()).getPath()).size());
    }
}
