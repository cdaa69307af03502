package coreservices.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import coreservices.configuration.ProgramRun;
import coreservices.mqtt.IMqttService;

import domain.backend.mbb.v1.models.core.proto.ResultV1M0B1.Result;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.rolesandrightstypes.RoleType;

import mitetec.os.ServiceManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.Backend;
import standins.Broker;
import standins.MqttBackend;
import standins.VehiclePeer;
import standins.backend.TrustStoreAnswers;
import standins.backend.UserAnswers;
import standins.peer.CaimanMqttResponders;
import standins.peer.Fields;

/**
 * The backend's user list job over MQTT (UpdateVehicleUserListJob) in the program registered with the
 * backend stand-in, whose service list carries the MQTT broker and operations (the broker stand-in running, the
 * CAIMAN forwarding to it): the unit fetches the vehicle's user list from the backend and the user the owner shared
 * the vehicle with comes into the vehicle's list.
 */
public class UserListMqttJobTest {

    private static final long T = 20000;

    @BeforeClass
    public static void startProgram() throws Exception {
        ProgramRun.start();
        Broker.start();
        CaimanMqttResponders.install();
        UserAnswers.install();
        TrustStoreAnswers.install();
        ProgramRun.vehicleAwake();
        ProgramRun.awaitServiceList();
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        ProgramRun.stop();
        Broker.stop();
    }

    @Test(timeout = 120000)
    public void userListJobUpdatesTheVehiclesList() throws Exception {
        MqttBackend backend = MqttBackend.start();
        assertNotNull("unit not online over MQTT", backend.await("+/presence_v1/updateVehicleState", 2 * T));
        String topic = ((IMqttService) ServiceManager.getSystemServiceInterfaceEx("mqttService"))
                .routeForPubSubTopic("UpdateVehicleUserListJob").getSubscribeTopic();
        TrustStoreAnswers.addVehicleUser("dora", RoleType.SECONDARYUSER);
        VehiclePeer.clear("UserUpdateUserListAll");

        // each service connects on its own: the backend sends the job until the unit acknowledges its reception
        MqttBackend.Received ack = null;
        String messageId = null;
        for (long end = System.currentTimeMillis() + T; ack == null && System.currentTimeMillis() < end; ) {
            messageId = backend.publish(topic, null, 815);
            ack = backend.await(topic + "/result", 2000);
        }
        assertNotNull("no reception result", ack);
        assertEquals(messageId, ((Result) ack.payload("Result_V1M0B1")).getMessageId());
        Backend.Request request = Backend.await("IAAUserListGetRequest", T);
        assertNotNull(request);
        assertEquals("isInVehicle=true", request.getQuery());

        // the vehicle's list has the user (the lists the unit pushed, then the one the vehicle asks for)
        VehiclePeer.send("UserGetCarUserList", null);
        boolean listed = false;
        for (Object list = VehiclePeer.await("UserUpdateUserListAll", T); !listed && list != null;
                list = VehiclePeer.await("UserUpdateUserListAll", T)) {
            for (Object user : (Object[]) Fields.get(list, "userList")) {
                listed |= "mbb-dora".equals(Fields.get(user, "mbbId"));
            }
            if (!listed) {
                VehiclePeer.send("UserGetCarUserList", null);
            }
        }
        assertTrue("dora in the vehicle's user list", listed);
    }
}
