package coreservices.authtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import coreservices.configuration.ProgramRun;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.Backend;
import standins.VehiclePeer;
import standins.backend.AuthTimeAnswers;
import standins.peer.Fields;

/**
 * Authentic time (MBB) in the program as the README starts it: the vehicle's authentic time request goes to
 * the backend stand-in with its challenge, key id and times; the timestamp container the backend answers comes back
 * to the vehicle (AuthTimeResp).
 */
public class AuthenticTimeServiceTest {

    private static final long T = 30000;

    @BeforeClass
    public static void startProgram() throws Exception {
        ProgramRun.start();
        AuthTimeAnswers.install();
        ProgramRun.vehicleAwake();
        ProgramRun.awaitServiceList();
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        ProgramRun.stop();
    }

    @Test(timeout = 90000)
    public void requestGetsTimestampBack() throws Exception {
        Instant before = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        String rtc = before.toString();
        String min = "2024-01-01T00:00:00Z";
        VehiclePeer.send("AuthTimeReq", VehiclePeer.model("AuthTimeReq", "challengeLength", 8, "challenge", "0badcafe",
                "keyID", "key-1", "minTimeLength", min.length(), "minTime", min, "rtcTimeLength", rtc.length(),
                "rtcTime", rtc));
        Backend.Request request = Backend.await("requestTimestamp", T);
        assertNotNull("no timestamp request", request);
        assertTrue(request.getQuery(), request.getQuery().contains("challenge=0badcafe"));
        assertTrue(request.getQuery(), request.getQuery().contains("keyId=key-1"));

        Object response = VehiclePeer.await("AuthTimeResp", T);
        assertNotNull("no AuthTimeResp", response);
        assertEquals(0, Fields.getLong(response, "statusCode"));
        String container = (String) Fields.get(response, "authTime");
        assertTrue(container, container.contains("challenge=0badcafe;keyId=key-1"));
        Instant timestamp = Instant.parse(container.substring("timestamp=".length(), container.indexOf(';')));
        assertTrue(container, !timestamp.isBefore(before) && !timestamp.isAfter(Instant.now()));
    }
}
