package coreservices.provisioning;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import coreservices.configuration.ProgramRun;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.VehiclePeer;
import standins.backend.RegistrationAnswers;
import standins.peer.CaimanResponders;

/**
 * CAI register and pairing with a registration host that RootCertificatesConfig.json has no root certificate for:
 * the attempt ends as an internal error, so once the diagnosis sets the right registration URL the retry registers.
 */
public class CaiUnknownRootCertificateTest {
    private static final long T = ProvisioningRun.TIMEOUT;

    @BeforeClass
    public static void startProgram() throws Exception {
        ProvisioningRun.start(RegistrationAnswers.caiUrl().replace("://", "://unknown."));
        CaimanResponders.setCai(true);
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        ProvisioningRun.stop();
    }

    @Test
    public void retriesWithTheCorrectedRegistrationUrl() throws Exception {
        ProvisioningRun.vehicleReady();

        assertNotNull(VehiclePeer.await("CAIMAN_CSR_REQ", 60000));
        assertNull(VehiclePeer.await("CAIMAN_SET_CA_CERT_REQ", 3000));
        ProgramRun.registrationUrl(RegistrationAnswers.caiUrl(), T);

        assertNotNull(VehiclePeer.await("CAIMAN_SET_CA_CERT_REQ", 60000));
        assertTrue(ProvisioningRun.awaitModCommunicationState(2, 60000));
    }
}
