package coreservices.misc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import coreservices.configuration.ProgramRun;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.VehiclePeer;

/**
 * Issues 10 and 25: the program started with the icas variant (the VEHICLE_CONNECTOR_ICAS flag, supervision started
 * before the clock service) sends the heartbeat to the system ECU played by the VehiclePeer every 5 s.
 */
public class SupervisionServiceTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        ProgramRun.variant("icas");
        ProgramRun.start();
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        ProgramRun.stop();
    }

    @Test
    public void heartbeatEveryFiveSeconds() throws Exception {
        ProgramRun.await(30000, "supervisionService");
        assertNotNull(VehiclePeer.await("PhmHeartBeat", 10000));
        VehiclePeer.clear("PhmHeartBeat");
        assertNotNull(VehiclePeer.await("PhmHeartBeat", 7000));
        long first = System.currentTimeMillis();
        assertNotNull(VehiclePeer.await("PhmHeartBeat", 7000));
        long second = System.currentTimeMillis();

        assertTrue("beat interval " + (second - first) + " ms", second - first >= 4500 && second - first < 5500);
    }
}
