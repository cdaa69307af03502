package coreservices.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import coreservices.configuration.ProgramRun;

import domain.vehicle.v1.models.KeyReferenceList;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.VehiclePeer;
import standins.peer.Fields;

/**
 * The vehicle's user requests to the program's UserListManagerService (the vehicle played by the peer):
 * the user list, adding an offline user (and a duplicate), changing the active user and deleting users; a login with
 * password before the unit is registered is refused at once.
 */
public class UserListJobsTest {

    private static final long T = 10000;

    @BeforeClass
    public static void startProgram() throws Exception {
        ProgramRun.start();
        ProgramRun.await(30000, "userListService");
        assertNotNull("handshake", VehiclePeer.await("JavaReady", T));
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        ProgramRun.stop();
    }

    @Test(timeout = 60000)
    public void userListRequestGetsTheList() throws Exception {
        VehiclePeer.clear("UserUpdateUserListAll");
        VehiclePeer.send("UserGetCarUserList", null);
        List<Long> carIds = carIds(VehiclePeer.await("UserUpdateUserListAll", T));
        assertTrue(carIds.toString(), carIds.contains(1L));   // the anonymous guest
    }

    @Test(timeout = 30000)
    public void keyReferenceListRequestGetsTheList() throws Exception {
        VehiclePeer.clear("UserUpdateKeyReferenceList");
        VehiclePeer.send("UserGetKeyReferenceList", null);
        assertTrue(VehiclePeer.await("UserUpdateKeyReferenceList", T) instanceof KeyReferenceList);
    }

    @Test(timeout = 60000)
    public void offlineUserIsAddedChangedToAndDeleted() throws Exception {
        VehiclePeer.send("UserAddOfflineUserReq", VehiclePeer.model("UserAddOfflineUserReq", "data", "Anna"));
        Object added = VehiclePeer.await("UserAddOfflineUserResp", T);
        assertNotNull(added);
        assertEquals(0, Fields.getLong(added, "errorCode"));
        long carId = Fields.getLong(added, "userCarId");
        assertNotEquals(1, carId);
        assertTrue(UserVehicleList.isValidCarId((int) carId));

        VehiclePeer.clear("UserUpdateUserListAll");
        VehiclePeer.send("UserGetCarUserList", null);
        assertTrue(carIds(VehiclePeer.await("UserUpdateUserListAll", T)).contains(carId));

        VehiclePeer.send("UserAddOfflineUserReq", VehiclePeer.model("UserAddOfflineUserReq", "data", "Anna"));
        Object duplicate = VehiclePeer.await("UserAddOfflineUserResp", T);
        assertEquals(0x3C, Fields.getLong(duplicate, "errorCode"));
        assertEquals(-1, Fields.getLong(duplicate, "userCarId"));

        VehiclePeer.send("UserChangeUserReq", VehiclePeer.model("UserChangeUserReq", "targetUserCarId", carId));
        Object changed = VehiclePeer.await("UserChangeUserResp", T);
        assertEquals(carId, Fields.getLong(changed, "userCarId"));
        assertEquals(0, Fields.getLong(changed, "errorCode"));
        VehiclePeer.send("UserChangeUserReq", VehiclePeer.model("UserChangeUserReq", "targetUserCarId", 42));
        assertEquals(0x42, Fields.getLong(VehiclePeer.await("UserChangeUserResp", T), "errorCode"));

        VehiclePeer.clear("UserActiveUserChanged");
        VehiclePeer.send("UserDeleteUserReq", VehiclePeer.model("UserDeleteUserReq", "userCarId", carId));
        Object deleted = VehiclePeer.await("UserDeleteUserResp", T);
        assertEquals(carId, Fields.getLong(deleted, "userCarId"));
        assertEquals(0, Fields.getLong(deleted, "errorCode"));
        // the active user was deleted: the anonymous guest is active again
        Object active;
        do {
            active = VehiclePeer.await("UserActiveUserChanged", T);
            assertNotNull("guest not active", active);
        } while (Fields.getLong(active, "activeUserCarId") != 1);
        VehiclePeer.clear("UserUpdateUserListAll");
        VehiclePeer.send("UserGetCarUserList", null);
        assertTrue(!carIds(VehiclePeer.await("UserUpdateUserListAll", T)).contains(carId));

        VehiclePeer.send("UserDeleteUserReq", VehiclePeer.model("UserDeleteUserReq", "userCarId", carId));
        assertEquals(1, Fields.getLong(VehiclePeer.await("UserDeleteUserResp", T), "errorCode"));
    }

    @Test(timeout = 30000)
    public void loginBeforeRegistrationAnswersTheError() throws Exception {
        VehiclePeer.send("UserLoginWithPasswordReq", VehiclePeer.model("UserLoginWithPasswordReq",
                "userLoginName", "anna", "userPassword", "secret"));
        Object response = VehiclePeer.await("UserLoginWithPasswordResp", T);
        assertNotNull(response);
        assertEquals(1, Fields.getLong(response, "errorCode"));
    }

    private static List<Long> carIds(Object userList) {
        assertNotNull("UserUpdateUserListAll", userList);
        List<Long> carIds = new ArrayList<>();
        for (Object element : (Object[]) Fields.get(userList, "userList")) {
            carIds.add(Fields.getLong(element, "userCarId"));
        }
        return carIds;
    }
}
