package coreservices.misc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coreservices.configuration.ProgramRun;

import mitetec.os.Handler;
import mitetec.os.HandlerThread;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.VehiclePeer;

/**
 * Issues 10 and 25: the program started with the icas variant (the VEHICLE_CONNECTOR_ICAS flag, supervision started
 * before the clock service) sends the heartbeat to the system ECU played by the VehiclePeer every 5 s. The
 * beats stay on the 5 s grid of the first one, also after one beat came late (the service's thread kept busy for 2 s,
 * as on a loaded unit): the lateness is not taken off the later beats.
 */
public class SupervisionServiceTest {

    private static final long T_HB = 5000;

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
    public void heartbeatEveryFiveSecondsOnTheGridOfTheFirst() throws Exception {
        ProgramRun.await(30000, "supervisionService");
        assertNotNull(VehiclePeer.await("PhmHeartBeat", 10000));
        VehiclePeer.clear("PhmHeartBeat");
        assertNotNull(VehiclePeer.await("PhmHeartBeat", 7000));
        long first = System.currentTimeMillis();
        keepSupervisionBusyUntil(first + T_HB + 2000);
        assertNotNull("late beat", VehiclePeer.await("PhmHeartBeat", T_HB + 4000));

        for (int i = 0; i < 3; i++) {
            assertNotNull(VehiclePeer.await("PhmHeartBeat", T_HB + 2000));
            long offset = Math.floorMod(System.currentTimeMillis() - first + T_HB / 2, T_HB) - T_HB / 2;
            // a drift takes the 2 s lateness off the grid; 1 s leaves room for a noisy machine
            assertTrue("beat " + i + " after the late one " + offset + " ms off the grid", Math.abs(offset) < 1000);
        }
    }

    /** Posts a task to the supervision service's thread (process "main") that holds it until the time. */
    private static void keepSupervisionBusyUntil(long time) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && thread.getName().equals("main")) {
                new Handler(((HandlerThread) thread).getLooper()).post(() -> {
                    try {
                        Thread.sleep(Math.max(0, time - System.currentTimeMillis()));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                });
                return;
            }
        }
        fail("no thread of the supervision service");
    }
}
