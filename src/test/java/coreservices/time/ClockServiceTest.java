package coreservices.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import coreservices.power.VehicleRun;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.VehiclePeer;

/**
 * The real ClockService validates the vehicle time (TimeStatus from the vehicle played by the VehiclePeer).
 */
public class ClockServiceTest {

    @BeforeClass
    public static void startRun() throws Exception {
        VehicleRun.start(null);
        VehicleRun.start("coreservices.time", "ClockService", "clockService", false);
    }

    @AfterClass
    public static void stopRun() {
        VehicleRun.stop();
    }

    @Test
    public void validTimeStatusMakesClockValidAndNotifiesOnce() throws Exception {
        Clock realtime = Clock.getRealtimeClock();
        Semaphore notified = new Semaphore(0);
        realtime.addListener(new ClockListener() {
            @Override
            public void onTimeChanged() {
                notified.release();
            }
        });
        assertFalse(realtime.isValid());

        // low confidence is ignored
        VehiclePeer.send("TimeStatus", VehiclePeer.model("TimeStatus", "utcConfidence", 1));
        assertFalse(notified.tryAcquire(1, TimeUnit.SECONDS));
        assertFalse(realtime.isValid());

        VehiclePeer.send("TimeStatus", VehiclePeer.model("TimeStatus", "utcConfidence", 3));
        assertTrue(notified.tryAcquire(5, TimeUnit.SECONDS));
        assertTrue(realtime.isValid());

        // once valid, further time states notify nobody
        VehiclePeer.send("TimeStatus", VehiclePeer.model("TimeStatus", "utcConfidence", 2));
        assertFalse(notified.tryAcquire(1, TimeUnit.SECONDS));
        assertEquals(0, notified.availablePermits());
        assertTrue(Clock.getSystemClock().isValid());
    }
}
