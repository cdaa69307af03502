package coreservices.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.State;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.Backend;
import standins.VehiclePeer;
import standins.backend.ConfigurationAnswers;
import standins.peer.Fields;

/**
 * Issue 14, job 4: the vehicle confirms the expiry warnings of the licences of two services; each confirmation
 * reaches the backend and the vehicle gets the status.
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
        String services = "onlinekvs_v1\nauthtime_v1";
        VehiclePeer.send("ConfirmLicenseExpiryWarning", VehiclePeer.model("ConfirmLicenseExpiryWarning",
                "serviceList", services, "serviceListLength", services.length()));

        Backend.Request first = Backend.await("ConfirmLicenseExpiry", 10000);
        Backend.Request second = Backend.await("ConfirmLicenseExpiry", 10000);
        assertNotNull("no confirmation", first);
        assertNotNull("only one confirmation", second);
        String both = first.getModel().getClass().getSimpleName() + " " + second.getModel().getClass().getSimpleName();
        assertEquals(both, true, both.contains("LicenseWarnRequest") && both.contains("LicenseExpiredRequest"));

        Object status = VehiclePeer.await("ConfirmLicenseExpiryWarningStatus", 10000);
        assertNotNull(status);
        assertEquals(3, Fields.getLong(status, "status"));
        assertEquals(0, Fields.getLong(status, "errorCode"));
    }
}
