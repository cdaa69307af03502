package coreservices.viwi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import coreservices.configuration.Mod4Run;

import domain.backend.proto.TTBUNCONCTNotifyCustomerDataplanJobV1;
import domain.vehicle.v2.models.remotebatterycharging.chargingmanagementcore.ImmediateActions;
import domain.vehicle.v2.models.remoteprofileandtimer.HvChargingProfile;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import mitetec.os.Bundle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pubsub.MessageListener;
import pubsub.MessageObservable;
import pubsub.MessageObserver;
import pubsub.PubSubTopic;
import pubsub.PublicationReport;
import pubsub.broker.MessageBroker;

import standins.ViwiPeers;
import standins.peer.Fields;
import standins.viwi.ViwiPeer;

/**
 * An app's charging topics reach the in-car charging services as the ViWi connector's calls and their
 * changes come back to the app (an out-of-range value takes the handler's error path); the backend's customer data
 * plan job changes the unit's ViWi apnmanagement. The app's charging profiles are created, updated and
 * deleted at the CSM, whose next charging timer and settings reach the app.
 */
public class ViwiChargingAndApnTest {
    private static final PubSubTopic ACTIONS = PubSubTopic.BatteryChargeManagement.Vehicle.IMMEDIATE_ACTIONS;
    private static final PubSubTopic PROFILES = PubSubTopic.RemoteProfileAndTimer.Vehicle.HV_CHARGING_PROFILES;
    private static final PubSubTopic NEXT_TIMER = PubSubTopic.RemoteProfileAndTimer.Vehicle.HV_NEXT_CHARGING_TIMER;
    private static final PubSubTopic SETTINGS = PubSubTopic.RemoteProfileAndTimer.Vehicle.SETTINGS;
    private static final String EXTENDED = "/chargingmanagementextended/";

    private final List<Object[]> mReceived = new CopyOnWriteArrayList<>();
    private final List<Integer> mResults = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startProgram() throws Exception {
        Mod4Run.start();
        Mod4Run.csmTransactions();
        ViwiPeers.customerDataplan("b2b");
        ViwiPeers.immediateAction(false, 60, 100, 50);
        // the CSM's charging timer and preferred charging time, a profile that references none yet, its next
        // charging timer and its setting
        put("chargingtimers/", "morning", "morning");
        put("preferredchargingtimes/", "night", "night");
        put("chargingprofiles/", "standard", "Standard");
        put("nextchargingtimers/", "next", "morning");
        put("settings/", "charging", "eco");
        Mod4Run.vehicleReady();
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        Mod4Run.stop();
    }

    @Test
    public void chargingTopicsReachTheChargingServices() throws Exception {
        MessageBroker broker = subscribe(ACTIONS);
        assertTrue(Mod4Run.until(Mod4Run.TIMEOUT, () -> received(ACTIONS, "startStopCharging", false)));

        // start charging up to 80 %: the switch and the state of charge are posted, the change comes back
        publish(broker, ACTIONS, new ImmediateActions(null, null, 80.0, true, null));
        assertTrue(Mod4Run.until(Mod4Run.TIMEOUT, () -> mResults.contains(0)));
        assertEquals(true, element(ViwiPeers.SWITCH_CONTROLS, "startStopCharging").get("switchValue"));
        assertEquals(80.0, element(ViwiPeers.VALUE_CONTROLS, "immediateActionSoc").get("currentValue"));
        assertTrue(Mod4Run.until(Mod4Run.TIMEOUT, () -> received(ACTIONS, "immediateActionTimeMin", 60.0,
                "immediateActionSoc", 80.0, "startStopCharging", true)));

        // 150 % is refused by the service: the publication fails with its status, the value stays
        publish(broker, ACTIONS, new ImmediateActions(null, null, 150.0, null, null));
        assertTrue(Mod4Run.until(Mod4Run.TIMEOUT, () -> mResults.contains(400)));
        assertEquals(80.0, element(ViwiPeers.VALUE_CONTROLS, "immediateActionSoc").get("currentValue"));

        // 80 % again: already set, nothing is posted, the publication still succeeds
        publish(broker, ACTIONS, new ImmediateActions(null, null, 80.0, null, null));
        assertTrue(Mod4Run.until(Mod4Run.TIMEOUT, () -> mResults.indexOf(0) != mResults.lastIndexOf(0)));
    }

    @Test
    public void chargingProfilesAndTimersReachTheApp() throws Exception {
        MessageBroker broker = subscribe(PROFILES, NEXT_TIMER, SETTINGS);
        assertTrue(Mod4Run.until(Mod4Run.TIMEOUT, () -> received(NEXT_TIMER, "id", "next", "name", "morning")));
        assertTrue(Mod4Run.until(Mod4Run.TIMEOUT, () -> received(SETTINGS, "id", "charging", "name", "eco")));

        // two profiles are created at the service and come back in the profile list
        publish(broker, PubSubTopic.RemoteProfileAndTimer.Vehicle.CREATE_HV_CHARGING_PROFILE,
                new HvChargingProfile("weekday", "Weekday", null, null));
        publish(broker, PubSubTopic.RemoteProfileAndTimer.Vehicle.CREATE_HV_CHARGING_PROFILE,
                new HvChargingProfile("weekend", null, null, null));
        assertTrue(Mod4Run.until(Mod4Run.TIMEOUT, () -> lastProfiles().containsKey("weekend")
                && "Weekday".equals(Fields.get(lastProfiles().get("weekday"), "name"))));

        // the CSM's profile gets the timer and the preferred charging time, the change comes back
        List<String> timers = Arrays.asList("morning");
        publish(broker, PubSubTopic.RemoteProfileAndTimer.Vehicle.UPDATE_HV_CHARGING_PROFILE,
                new HvChargingProfile("standard", null, timers, Arrays.asList("night")));
        assertTrue(Mod4Run.until(Mod4Run.TIMEOUT, () -> lastProfiles().containsKey("standard")
                && timers.equals(Fields.get(lastProfiles().get("standard"), "chargingTimers"))));
        assertEquals("morning", ((Map<?, ?>) ((Object[]) ViwiPeers.csm().get(ViwiPeers.CHARGING_PROFILES, "standard")
                .get("chargingTimer"))[0]).get("id"));

        // one is deleted
        publish(broker, PubSubTopic.RemoteProfileAndTimer.Vehicle.DELETE_HV_CHARGING_PROFILE,
                new HvChargingProfile("weekend", null, null, null));
        assertTrue(Mod4Run.until(Mod4Run.TIMEOUT, () -> !lastProfiles().containsKey("weekend")));
        assertEquals(null, ViwiPeers.csm().get(ViwiPeers.CHARGING_PROFILES, "weekend"));

        // the CSM's next charging timer and setting change: the app gets the new ones
        put("nextchargingtimers/", "next", "evening");
        put("settings/", "charging", "fast");
        assertTrue(Mod4Run.until(Mod4Run.TIMEOUT, () -> received(NEXT_TIMER, "id", "next", "name", "evening")));
        assertTrue(Mod4Run.until(Mod4Run.TIMEOUT, () -> received(SETTINGS, "id", "charging", "name", "fast")));
    }

    @Test
    public void customerDataplanJobChangesTheApn() throws Exception {
        String apns = "http://[::1]:9773/api/v1/apnmanagement/apns/";
        assertTrue(Mod4Run.until(Mod4Run.TIMEOUT,
                () -> String.valueOf(ViwiHttp.request("GET", apns, null, 2000)[1]).contains("\"available\"")));
        TTBUNCONCTNotifyCustomerDataplanJobV1 job = TTBUNCONCTNotifyCustomerDataplanJobV1.newBuilder()
                .setStatus(TTBUNCONCTNotifyCustomerDataplanJobV1.StatusType.STATUS_TYPE_NO_DATA_BALANCE).build();
        // the job's MQTT route comes with the CSM's transaction list: the backend sends until the unit takes it
        assertTrue(Mod4Run.until(Mod4Run.TIMEOUT, () -> {
            try {
                Mod4Run.publish(ViwiPeers.DATAPLAN_OPERATION, job);
                Thread.sleep(1000);
            } catch (Exception ex) {
                throw new AssertionError(ex);
            }
            return String.valueOf(ViwiHttp.request("GET", apns, null, 2000)[1]).contains("\"volumesExpired\"");
        }));
    }

    private MessageBroker subscribe(PubSubTopic... topics) throws InterruptedException {
        MessageBroker broker = new MessageBroker();
        Mod4Run.onLooper(() -> {
            MessageListener<Object> listener = new MessageListener<Object>() {
                @Override
                public void onMessage(PubSubTopic topic, Object message, Bundle metaData) {
                    mReceived.add(new Object[] {topic, message});
                }
            };
            for (PubSubTopic topic : topics) {
                broker.subscribe(topic, listener);
            }
        });
        return broker;
    }

    private void publish(MessageBroker broker, PubSubTopic topic, Object model) throws InterruptedException {
        Mod4Run.onLooper(() -> broker.publish(topic, model, new MessageObservable(new MessageObserver() {
            @Override
            public void onSuccess(int id, PublicationReport report) {
                mResults.add(0);
            }

            @Override
            public void onError(int id, PublicationReport report) {
                mResults.add(report.getErrorCode());
            }
        })));
    }

    /** True if a message of the topic came with these field values: name, value, ... */
    private boolean received(PubSubTopic topic, Object... nameValues) {
        for (Object[] message : mReceived) {
            boolean matches = message[0] == topic && message[1] != null;
            for (int i = 0; matches && i < nameValues.length; i += 2) {
                matches = nameValues[i + 1].equals(Fields.get(message[1], (String) nameValues[i]));
            }
            if (matches) {
                return true;
            }
        }
        return false;
    }

    /** The profiles of the last profile list that the app received, by their vehicle profile id. */
    private Map<Object, Object> lastProfiles() {
        Map<Object, Object> profiles = new LinkedHashMap<>();
        for (Object[] message : mReceived) {
            if (message[0] == PROFILES) {
                profiles.clear();
                for (Object profile : (List<?>) Fields.get(message[1], "profiles")) {
                    profiles.put(Fields.get(profile, "vehicleProfileId"), profile);
                }
            }
        }
        return profiles;
    }

    /** Puts (or changes) an element of the CSM's chargingmanagementextended with this id and name. */
    private static void put(String resource, String id, String name) {
        Map<String, Object> element = new LinkedHashMap<>();
        element.put("id", id);
        element.put("name", name);
        ViwiPeers.csm().put(EXTENDED + resource, element);
    }

    private static Map<String, Object> element(String resourcePath, String name) {
        return ViwiPeers.csm().get(resourcePath, ViwiPeer.idOf(resourcePath, name));
    }
}
