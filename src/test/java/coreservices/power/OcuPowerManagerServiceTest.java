package coreservices.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import coreservices.power.IPowerManager.Component;
import coreservices.power.IPowerManager.State;
import coreservices.pubsub.Channel;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.SystemPubSubId;

import domain.vehicle.v1.models.UInt8;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standins.VehiclePeer;
import standins.peer.PowerResponders;

/**
 * OCU variant: the real OcuPowerManagerService between the connectors and the power master / vehicle played
 * by the VehiclePeer. The power master stays silent at the start, so the vehicle link begins paused.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OcuPowerManagerServiceTest {

    @BeforeClass
    public static void startRun() throws Exception {
        VehiclePeer.start();
        // the power master does not answer until the test reports a power state
        VehiclePeer.respond("POWERMAN_GET_STATE_2_REQ", null);
        VehiclePeer.respond("POWERMAN_CP_WAKE_REQ", null);
        VehicleRun.start(() -> VehicleRun.start("coreservices.mqtt", "MqttService", "mqttService", false));
        VehicleRun.start("coreservices.power", "OcuPowerManagerService", "powerManager", false);
    }

    @AfterClass
    public static void stopRun() {
        VehicleRun.stop();
    }

    @Test
    public void test1PowerStateAndBusAwakeActivateVehicleLinkAndSendHeldMessages() throws Exception {
        IPowerManager powerManager = VehicleRun.powerManager();
        // the vehicle announced itself at connect; the handshake answer is held while the CP state is unknown
        assertNull(VehiclePeer.await("JavaReady", 1000));
        assertEquals(State.PAUSED, powerManager.getState(Component.VEHICLE_COMM));

        // a service sends to the vehicle: held, and the connector asks the power manager to wake the CP
        new Messenger().publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.User.NKEY_VERIFICATION_FINALIZE_RESP,
                new UInt8((short) 1));
        assertNotNull(VehiclePeer.await("POWERMAN_CP_WAKE_REQ", 5000));
        assertNotNull(VehiclePeer.await("POWERMAN_GET_STATE_2_REQ", 5000));
        assertNull(VehiclePeer.await("UserNKeyVerificationFinalizeResp", 500));

        PowerResponders.setPowerState(2, 0);
        PowerResponders.setBusSleep(false);

        assertNotNull("held handshake answer sent", VehiclePeer.await("JavaReady", 5000));
        Object held = VehiclePeer.await("UserNKeyVerificationFinalizeResp", 5000);
        assertEquals(1, ((UInt8) held).getValue());
        assertEquals(State.ACTIVE, powerManager.getState(Component.VEHICLE_COMM));
        assertEquals(State.ACTIVE, powerManager.getState(Component.SYSTEM));
        PowerResponders.install();
    }

    @Test
    public void test2StopModeAnswerAfterLastLockRelease() throws Exception {
        IPowerManager powerManager = VehicleRun.powerManager();
        assertNull("locks only for the system", powerManager.getStopModeLock(Component.VEHICLE_COMM, "test"));
        StopModeLock lock = powerManager.getStopModeLock(Component.SYSTEM, "StopModeTest");
        BlockingQueue<State> states = new LinkedBlockingQueue<>();
        powerManager.addPowerStateListener(Component.SYSTEM, (component, state) -> states.add(state));
        assertEquals(State.ACTIVE, states.poll(5, TimeUnit.SECONDS));

        VehiclePeer.clear("AnnounceStopModeResp");
        VehiclePeer.send("AnnounceStopMode", VehiclePeer.model("AnnounceStopMode", "value", 1, "state", 0));
        assertEquals(State.ABOUT_TO_STOP, states.poll(5, TimeUnit.SECONDS));
        // the three-second lock and MqttService's lock are gone by now, this one is still held
        assertNull(VehiclePeer.await("AnnounceStopModeResp", 4000));

        lock.release();
        assertNotNull(VehiclePeer.await("AnnounceStopModeResp", 5000));
    }

    @Test
    public void test3InvalidPowerStateIsRejected() throws Exception {
        IPowerManager powerManager = VehicleRun.powerManager();
        BlockingQueue<State> states = new LinkedBlockingQueue<>();
        powerManager.addPowerStateListener(Component.SYSTEM, (component, state) -> states.add(state));
        State before = states.poll(5, TimeUnit.SECONDS);
        assertTrue(before != State.PAUSED);

        PowerResponders.setPowerState(7, 0);
        assertNull("an invalid power state changes nothing", states.poll(1500, TimeUnit.MILLISECONDS));
        assertEquals(before, powerManager.getState(Component.SYSTEM));

        // the next valid state is the first change
        PowerResponders.setPowerState(3, 0);
        assertEquals(State.PAUSED, states.poll(5, TimeUnit.SECONDS));
        assertEquals(State.ACTIVE, powerManager.getState(Component.VEHICLE_COMM));
        PowerResponders.setPowerState(2, 0);
        assertEquals(State.ACTIVE, states.poll(5, TimeUnit.SECONDS));
    }
}
