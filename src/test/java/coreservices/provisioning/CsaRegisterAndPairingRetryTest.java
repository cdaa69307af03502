package coreservices.provisioning;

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
 * CSA register and pairing when the backend first answers 503: the unit retries after the first back-off
 * of CloudQueueConfig.json's default queue (2 s) with a new CSR and is then registered.
 */
public class CsaRegisterAndPairingRetryTest {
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
    public void retriesAfterBackendError() throws Exception {
        String path = URI.create(RegistrationAnswers.csaUrl()).getPath();
        Backend.errorOnce(path, 503);
        ProvisioningRun.vehicleReady();

        assertNotNull(Backend.await(path, 60000));
        long failed = System.currentTimeMillis();
        VehiclePeer.clear("CAIMAN_CSR_REQ");
        assertNotNull(Backend.await(path, T));
        assertTrue(System.currentTimeMillis() - failed >= 1500);
        assertNotNull(VehiclePeer.await("CAIMAN_CSR_REQ", 0));
        assertTrue(ProvisioningRun.awaitModCommunicationState(2, T));
    }
}
