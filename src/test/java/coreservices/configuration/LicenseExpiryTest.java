package coreservices.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.State;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.Backend;
import standins.VehiclePeer;
import standins.backend.ConfigurationAnswers;
import standins.peer.Fields;

/**
 * The vehicle confirms the expiry warnings of the licences of two services; each confirmation
 * reaches the backend (naming the licence and its state in the URL) and the vehicle gets the status. A
 * confirmation the backend refuses is sent again after the next clamp 15 cycle.
 */
public class LicenseExpiryTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        ConfigurationAnswers.setLicense("onlinekvs_v1", "L-KVS-1", State.Activated, "203001010000Z", true);
        ConfigurationAnswers.setLicense("authtime_v1", "L-TIME-1", State.Expired, "202001010000Z", true);
        ProgramRun.start();
        ProgramRun.vehicleAwake();
        ProgramRun.awaitServiceList();
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        ProgramRun.stop();
    }

    @Test
    public void confirmationsReachBackendAndVehicleGetsStatus() throws Exception {
        confirm("onlinekvs_v1\nauthtime_v1");

        Backend.Request first = Backend.await("ConfirmLicenseExpiry", 10000);
        Backend.Request second = Backend.await("ConfirmLicenseExpiry", 10000);
        assertNotNull("no confirmation", first);
        assertNotNull("only one confirmation", second);
        String both = first.getModel().getClass().getSimpleName() + " " + first.getQuery() + " "
                + second.getModel().getClass().getSimpleName() + " " + second.getQuery();
        assertTrue(both, both.contains("LicenseWarnRequest licenseNo=L-KVS-1&serviceId=onlinekvs_v1&licenseState=Warn")
                && both.contains("LicenseExpiredRequest licenseNo=L-TIME-1&serviceId=authtime_v1&licenseState=Expired"));
        assertStatus();

        // the backend holds another licence for the service: refused; sent again after clamp 15 off and on
        ConfigurationAnswers.setLicense("authtime_v1", "L-TIME-2", State.Expired, "202001010000Z", true);
        confirm("authtime_v1");
        Backend.Request refused = Backend.await("ConfirmLicenseExpiry", 10000);
        assertNotNull("no confirmation", refused);
        assertTrue(refused.getQuery(), refused.getQuery().startsWith("licenseNo=L-TIME-1&"));
        ConfigurationAnswers.setLicense("authtime_v1", "L-TIME-1", State.Expired, "202001010000Z", true);
        Backend.Request again = null;
        for (long end = System.currentTimeMillis() + 10000; again == null && System.currentTimeMillis() < end; ) {
            // (until the unit has taken the refusal)
            VehiclePeer.send("Clamp15", VehiclePeer.model("Clamp15", "value", false, "state", 0));
            VehiclePeer.send("Clamp15", VehiclePeer.model("Clamp15", "value", true, "state", 0));
            again = Backend.await("ConfirmLicenseExpiry", 2000);
        }
        assertNotNull("not sent again", again);
        assertTrue(again.getQuery(), again.getQuery().startsWith("licenseNo=L-TIME-1&"));
        assertStatus();
    }

    private static void confirm(String services) {
        VehiclePeer.send("ConfirmLicenseExpiryWarning", VehiclePeer.model("ConfirmLicenseExpiryWarning",
                "serviceList", services, "serviceListLength", services.length()));
    }

    private static void assertStatus() throws InterruptedException {
        Object status = VehiclePeer.await("ConfirmLicenseExpiryWarningStatus", 10000);
        assertNotNull(status);
        assertEquals(3, Fields.getLong(status, "status"));
        assertEquals(0, Fields.getLong(status, "errorCode"));
    }
}
