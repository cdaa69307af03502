package coreservices.misc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import coreservices.power.VehicleRun;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.VehiclePeer;

/**
 * Issue 10: the real SupervisionService, started as in the variant with the VEHICLE_CONNECTOR_ICAS flag (with the ICAS
 * system connector and power manager), sends the heartbeat to the system ECU played by the VehiclePeer every 5 s.
 */
public class SupervisionServiceTest {

    @BeforeClass
    public static void startRun() throws Exception {
        VehicleRun.start(true, null);
        VehicleRun.start("coreservices.time", "ClockService", "clockService", false);
        VehicleRun.start("coreservices.power", "ICASPowerManagerService", "powerManager", false);
    }

    @AfterClass
    public static void stopRun() {
        VehicleRun.stop();
    }

    @Test
    public void heartbeatEveryFiveSeconds() throws Exception {
        long start = System.currentTimeMillis();
        VehicleRun.start("coreservices.misc", "SupervisionService", "supervisionService", false);

        assertNotNull(VehiclePeer.await("PhmHeartBeat", 7000));
        long first = System.currentTimeMillis();
        assertNotNull(VehiclePeer.await("PhmHeartBeat", 7000));
        long second = System.currentTimeMillis();

        assertTrue("first beat after " + (first - start) + " ms", first - start >= 4500 && first - start < 7000);
        assertTrue("beat interval " + (second - first) + " ms", second - first >= 4500 && second - first < 5500);
    }
}
