package coreservices.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.VehiclePeer;
import standins.backend.RegistrationAnswers;
import standins.peer.Fields;

/**
 * Boot: when all services are up, ProvisioningService tells the vehicle that the Java services are ready,
 * the OSAL version and the communication state (0: no VIN yet, not registered).
 */
public class ProvisioningBootTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        ProvisioningRun.start(RegistrationAnswers.csaUrl());
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        ProvisioningRun.stop();
    }

    @Test
    public void vehicleHearsServicesReadyOsalVersionAndCommunicationState() throws Exception {
        assertNotNull(VehiclePeer.await("JavaServicesReady", 60000));
        Object version = VehiclePeer.await("OsalVersion", ProvisioningRun.TIMEOUT);
        assertNotNull(version);
        List<Long> fields = new ArrayList<>();
        for (String name : new String[] {"major", "minor", "patch", "year", "week", "build"}) {
            fields.add(Fields.getLong(version, name));
        }
        assertEquals(Arrays.asList(0L, 0L, 0L, 16L, 4L, 0L), fields);
        assertTrue(ProvisioningRun.awaitModCommunicationState(0, ProvisioningRun.TIMEOUT));
    }
}
