package coreservices.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import coreservices.net.DataConnectionState;

import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.VehiclePeer;
import standins.peer.Fields;
import standins.peer.ModemResponders;

/**
 * The eCall network registration routine (188) and the online-connection actuator test of the
 * configuration manager, asked by the diagnosis master of the registered unit.
 */
public class DiagnosticJobsTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        ProgramRun.start();
        ProgramRun.vehicleAwake();
        ProgramRun.awaitServiceList();
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        ProgramRun.stop();
    }

    @Test
    public void routineAndActuatorTestAnswer() throws Exception {
        // modem online, not in registration mode: start is refused (17); the other control parameters as the code says
        assertEquals(17, routine(1, 11));
        assertEquals(16, routine(2, 12));
        assertEquals(0, routine(3, 13));
        assertEquals(16, routine(4, 14));

        // the online connection test runs while the data connection is down: a second start while it runs fails
        // (301); a new test passes (300) once its service list request got through on the restored connection
        ModemResponders.setDataCallStatus(0);
        assertTrue(ProgramRun.until(5000, () -> !DataConnectionState.getInstance().isConnectedToBackend()));
        actuatorTest(0);
        actuatorTest(0);
        assertEquals(301, actuatorResult());
        actuatorTest(0);
        // the request comes on the vehicle link, the data call on the system link: let the request be handled first
        TimeUnit.MILLISECONDS.sleep(500);
        ModemResponders.setDataCallStatus(5);
        assertEquals(300, actuatorResult());
    }

    private static void actuatorTest(int type) {
        VehiclePeer.send("ActuatorTestOnlineConnection", VehiclePeer.model("ActuatorTestOnlineConnection", "type", type));
    }

    private static long actuatorResult() throws InterruptedException {
        Object result = VehiclePeer.await("ActuatorTestResult", 15000);
        assertNotNull(result);
        return Fields.getLong(result, "value");
    }

    private static long routine(int controlParameter, long transactionId) throws InterruptedException {
        VehiclePeer.send("DIAGMGR_JAVA_ROUTINE_REQ", VehiclePeer.model("DIAGMGR_JAVA_ROUTINE_REQ",
                "routineId", 188L, "controlParameter", controlParameter, "transactionId", transactionId));
        Object response = VehiclePeer.await("DIAGMGR_JAVA_ROUTINE_RESP", 10000);
        assertNotNull(response);
        assertEquals(transactionId, Fields.getLong(response, "transactionId"));
        assertEquals(controlParameter, Fields.getLong(response, "controlParameter"));
        return Fields.getLong(response, "routineStatus");
    }
}
