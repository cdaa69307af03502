package coreservices.rolesandrights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import coreservices.users.RegisteredRun;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.updatevehicleusersjob.UpdateVehicleUsersJob;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.Backend;
import standins.VehiclePeer;
import standins.backend.UserAnswers;
import standins.peer.Fields;
import standins.peer.ModemResponders;

/**
 * Roles and rights (RolesAndRightsServiceV1) in the registered program: pairing the main user with a
 * pairing code answers and refreshes the vehicle's user list; with a code the backend did not hand out (the unit staying
 * registered; the backend's error, no pairing, is 17) or without a valid VIN it answers the error; a backend job about changed vehicle users updates the list.
 */
public class RolesAndRightsPairingTest {

    private static final long T = 20000;

    @BeforeClass
    public static void startProgram() throws Exception {
        RegisteredRun.start("vehicleusers_v2", "joblist_v1");
        // the service list enables the service: it fetches the vehicle's users (none yet)
        assertNotNull(Backend.await("RuRReadingVehicleUserListRequest", T));
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        RegisteredRun.stop();
    }

    @Test(timeout = 120000)
    public void pairingAnswersAndRefreshesTheList() throws Exception {
        UserAnswers.addPairingCode("482916", "otto");
        VehiclePeer.clear("UserList");
        assertEquals(0, pair("482916"));
        awaitUserList("otto");

        // the backend adds a user and tells the unit by a job; the unit pulls the job list after a wake-up SMS
        UserAnswers.addSecondaryUser("paula");
        long jobId = Backend.addJob(new UpdateVehicleUsersJob());
        ModemResponders.receiveSms("+4915112345678", "wakeup");
        Backend.Request read;
        do {
            read = Backend.await("RuRReadingVehicleUserListRequest", T);
            assertNotNull("no user list request for the job", read);
        } while (!String.valueOf(jobId).equals(read.header("X-RelatedJobId")));
        awaitUserList("otto", "paula");
    }

    @Test(timeout = 60000)
    public void refusedPairingAnswersTheError() throws Exception {
        // a code the backend never handed out: refused, the unit stays registered
        VehiclePeer.clear("ModCommunicationState");
        assertEquals(17, pair("999999"));
        assertNull("unit de-registered", VehiclePeer.await("ModCommunicationState", 5000));

        VehiclePeer.send("VIN", VehiclePeer.model("VIN", "value", RegisteredRun.VIN, "state", 1));
        try {
            assertEquals(1, pair("123456"));
        } finally {
            VehiclePeer.send("VIN", VehiclePeer.model("VIN", "value", RegisteredRun.VIN, "state", 0));
        }
    }

    private static long pair(String pairingCode) throws InterruptedException {
        VehiclePeer.clear("PairUserResp");
        VehiclePeer.send("PairUserReq", VehiclePeer.model("PairUserReq", "pairingCode", pairingCode));
        Object response = VehiclePeer.await("PairUserResp", T);
        assertNotNull(response);
        return Fields.getLong(response, "value");
    }

    /** Waits for the UserList the program sends the vehicle with these users (earlier lists are skipped). */
    private static void awaitUserList(String... expected) throws InterruptedException {
        List<String> names = null;
        long end = System.currentTimeMillis() + T;
        while (!Arrays.asList(expected).equals(names) && System.currentTimeMillis() < end) {
            Object userList = VehiclePeer.await("UserList", Math.max(1, end - System.currentTimeMillis()));
            if (userList != null) {
                names = new ArrayList<>();
                for (Object item : (Object[]) Fields.get(userList, "userListItems")) {
                    names.add((String) Fields.get(item, "userName"));
                }
            }
        }
        assertEquals(Arrays.asList(expected), names);
    }
}
