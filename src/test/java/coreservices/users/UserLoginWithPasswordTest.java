package coreservices.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.rolesandrightstypes.RoleType;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.Backend;
import standins.VehiclePeer;
import standins.backend.TrustStoreAnswers;
import standins.backend.UserAnswers;
import standins.peer.Fields;

/**
 * The vehicle's login with password (UserLoginWithPassword) in the registered program: the token service
 * authenticates the user at the backend's identity provider, then the user's profile, SPIN (encrypted with the SPIN key
 * the unit registered) and user data (with the user's role) come from the backend; the answer carries the result.
 * The unit keeps the SPIN (checked offline when the backend cannot check it); a SPIN the backend refuses is
 * answered with the tries left.
 */
public class UserLoginWithPasswordTest {

    private static final long T = 20000;

    @BeforeClass
    public static void startProgram() throws Exception {
        RegisteredRun.start("userlist_v1", "idp_v1", "spin_v3");
        // the user list service registers its SPIN key once the service list enables it
        assertNotNull(Backend.await("IAARegisterSpinKeyRequest", T));
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        RegisteredRun.stop();
    }

    @Test(timeout = 120000)
    public void loginRunsThroughTokenServiceAndBackend() throws Exception {
        UserAnswers.setSpin("anna", "1234");
        TrustStoreAnswers.addVehicleUser("anna", RoleType.PRIMARYUSER);
        Object login = login("anna", "secret");
        assertEquals(0, Fields.getLong(login, "errorCode"));
        assertEquals("portal-anna", Fields.get(login, "ssoId"));
        long carId = Fields.getLong(login, "userCarId");
        assertTrue(UserVehicleList.isValidCarId((int) carId) && carId != 1);
        assertNotNull(Backend.await("UserLoginRequest", T));
        assertNotNull(Backend.await("IAAUserGetRequest", T));

        VehiclePeer.clear("UserUpdateUserListAll");
        VehiclePeer.send("UserGetCarUserList", null);
        boolean listed = false;
        for (Object user : (Object[]) Fields.get(VehiclePeer.await("UserUpdateUserListAll", T), "userList")) {
            listed |= Fields.getLong(user, "userCarId") == carId && "mbb-anna".equals(Fields.get(user, "mbbId"))
                    && Fields.getLong(user, "userRole") == UserRoleEnum.PRIMARY.getUserRoleVal();
        }
        assertTrue("anna in the user list as primary user", listed);

        // with the backend failing, the SPIN kept is checked offline; the backend refuses a wrong SPIN (two tries left)
        Backend.errorOnce("IAAValidateSpinRequest", 500);
        assertEquals(0, Fields.getLong(validateSpin(carId, "1234"), "errorCode"));
        assertEquals(42, Fields.getLong(validateSpin(carId, "4321"), "errorCode"));

        // a user without SPIN in the backend (204)
        assertEquals(57, Fields.getLong(login("bert", "secret"), "errorCode"));
        // the identity provider refuses the password
        Backend.errorOnce("UserLoginRequest", 401);
        assertEquals(30, Fields.getLong(login("carl", "wrong"), "errorCode"));
    }

    private static Object validateSpin(long carId, String spin) throws InterruptedException {
        return exchange("UserValidateSPIN", "userCarId", carId, "SPIN", spin);
    }

    private static Object login(String name, String password) throws InterruptedException {
        return exchange("UserLoginWithPassword", "userLoginName", name, "userPassword", password);
    }

    /** Sends the request <name>Req with these fields and returns the answer <name>Resp. */
    private static Object exchange(String name, Object... fields) throws InterruptedException {
        VehiclePeer.clear(name + "Resp");
        VehiclePeer.send(name + "Req", VehiclePeer.model(name + "Req", fields));
        Object response = VehiclePeer.await(name + "Resp", T);
        assertNotNull(name + "Resp", response);
        return response;
    }
}
