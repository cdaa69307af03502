package coreservices.provisioning;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import coreservices.configuration.ProgramRun;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.VehiclePeer;
import standins.backend.RegistrationAnswers;

/**
 * Boot with ProvisioningServiceNoRnP configured instead of ProvisioningService: the same boot report to the
 * vehicle, and no register and pairing even with a known vehicle (no immobilizer request, no CAIMAN request).
 */
public class ProvisioningNoRnPBootTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        // the shipped config with the variant without register and pairing
        Path services = ProgramRun.copyConfig().resolve("ServiceConfiguration.json");
        String text = new String(Files.readAllBytes(services), StandardCharsets.UTF_8);
        Files.write(services, text.replace("\"coreservices.provisioning.ProvisioningService\"",
                "\"coreservices.provisioning.ProvisioningServiceNoRnP\"").getBytes(StandardCharsets.UTF_8));
        ProvisioningRun.start(RegistrationAnswers.csaUrl());
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        ProvisioningRun.stop();
    }

    @Test
    public void vehicleHearsTheBootReportButNoRegistrationStarts() throws Exception {
        ProvisioningRun.vehicleReady();
        assertNotNull(VehiclePeer.await("JavaServicesReady", 60000));
        assertNotNull(VehiclePeer.await("OsalVersion", ProvisioningRun.TIMEOUT));
        assertTrue(ProvisioningRun.awaitModCommunicationState(0, ProvisioningRun.TIMEOUT));

        assertFalse(ProvisioningRun.awaitModCommunicationState(2, 3000));
        assertNull(VehiclePeer.await("ImoAuthStatusReq", 0));
        assertNull(VehiclePeer.await("CAIMAN_CLIENT_CERT_DELETE_REQ", 0));
        assertNull(VehiclePeer.await("CAIMAN_CSR_REQ", 0));
    }
}
