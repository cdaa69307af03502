package coreservices.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import coreservices.configuration.ProgramRun;

import domain.vehicle.v1.models.NetworkManagementStatus;
import domain.vehicle.v1.models.PowerStateTrigger;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.VehiclePeer;

/**
 * Issues 10 and 25: the ICASPowerManagerService of the program started with the icas variant, the vehicle (BAP link)
 * and the ICAS system link played by the VehiclePeer.
 */
public class ICASPowerManagerServiceTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        ProgramRun.variant("icas");
        ProgramRun.start();
        ProgramRun.await(30000, "powerManager", "messengerService");
        ProgramRun.until(20000, () -> VehiclePeer.isConnected(true) && VehiclePeer.isConnected(false));
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        ProgramRun.stop();
    }

    /**
     * The entry of the shipped WakeupManagementConfig.json, as the messenger hands it on when its wakeup topic
     * VehicleInstalledBaseRequest comes: cluster 1 is requested until the release event VehicleInstalledBase.
     */
    @Test
    public void wakeupLockRequestsItsClustersUntilTheReleaseEvent() throws Exception {
        VehiclePeer.clear("NetworkManagementReq");
        VehicleRun.powerManager().activateClusterWakeLock(Collections.singleton(1), 60,
                Collections.singleton("VehicleInstalledBase"));
        NetworkManagementStatus request = (NetworkManagementStatus) VehiclePeer.await("NetworkManagementReq", 5000);
        assertEquals("cluster 1", 1L, request.getPhysicalState());
        assertEquals("logical cluster kept alive", 1L, request.getLogicalState());

        VehicleRun.powerManager().releaseClusterWakeLock("VehicleInstalledBase");
        request = (NetworkManagementStatus) VehiclePeer.await("NetworkManagementReq", 5000);
        assertEquals(0L, request.getPhysicalState());
        assertEquals(0L, request.getLogicalState());
    }

    /** Shutdown and resume are answered and send the cluster request; an unknown value is not answered. */
    @Test
    public void powerStateTriggersAreAnswered() throws Exception {
        VehiclePeer.clear("NetworkManagementReq");
        for (int value = 0; value <= 1; value++) {
            VehiclePeer.send("PowerStateTrigger", VehiclePeer.model("PowerStateTrigger", "value", value,
                    "sequenceNumber", 17 + value));
            PowerStateTrigger result = (PowerStateTrigger) VehiclePeer.await("PowerStateTriggerResult", 5000);
            assertNotNull(result);
            assertEquals(value, result.getValue());
            assertEquals(17 + value, result.getSequenceNumber());
            assertNotNull("cluster request", VehiclePeer.await("NetworkManagementReq", 5000));
        }
        VehiclePeer.send("PowerStateTrigger", VehiclePeer.model("PowerStateTrigger", "value", 9,
                "sequenceNumber", 20));
        assertNull(VehiclePeer.await("PowerStateTriggerResult", 2000));
    }
}
