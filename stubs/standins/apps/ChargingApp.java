// Stand-in for the unit's charging app, a pub/sub client: it publishes and subscribes the topics of battery charge
// management and of charge profiles and timers (PubSubTopic.BatteryChargeManagement.*, RemoteProfileAndTimer.*) through
// the pub/sub client classes (MessageBroker, MessageListener, MessageObservable), on its own Looper, as an app does; the
// ViWi connector's handlers turn them into ViWi calls. Lines of the standard input beginning with "app charging":
//   app charging subscribe <topic>                      e.g. app charging subscribe ImmediateActions
//   app charging unsubscribe <topic>
//   app charging publish <topic> field=value ...        e.g. app charging publish ImmediateActions startStopCharging=true
//                                                       (a list field as a,b,c: chargingTimers=morning,evening)
// It logs what comes back: the messages of its subscriptions and the result of each publication.
package standins.apps;

import domain.vehicle.v2.models.remotebatterycharging.chargingmanagementcore.ImmediateActions;
import domain.vehicle.v2.models.remotebatterycharging.chargingmanagementcore.ImmediateChargingOptions;
import domain.vehicle.v2.models.remoteprofileandtimer.HvChargingProfile;
import domain.vehicle.v2.models.remoteprofileandtimer.HvChargingProfiles;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import mitetec.os.Bundle;
import mitetec.os.Handler;
import mitetec.os.HandlerThread;
import mitetec.util.Log;

import pubsub.MessageListener;
import pubsub.MessageObservable;
import pubsub.MessageObserver;
import pubsub.PubSubTopic;
import pubsub.PublicationReport;
import pubsub.broker.MessageBroker;

import standins.VehiclePeer;
import standins.peer.Fields;

public final class ChargingApp {
    private static final String LOG_TAG = "ChargingApp";

    /** The topics the app may subscribe, by name, and the model class of those it may publish. */
    private static final Map<String, PubSubTopic> TOPICS = new HashMap<>();
    private static final Map<PubSubTopic, Class<?>> MODELS = new HashMap<>();

    static {
        PubSubTopic[] topics = {PubSubTopic.BatteryChargeManagement.Vehicle.CHARGING_PLUG_A,
            PubSubTopic.BatteryChargeManagement.Vehicle.CHARGING_PROCESS_INFORMATION,
            PubSubTopic.BatteryChargeManagement.Vehicle.IMMEDIATE_ACTIONS,
            PubSubTopic.BatteryChargeManagement.Vehicle.IMMEDIATE_CHARGING_OPTIONS,
            PubSubTopic.BatteryChargeManagement.Vehicle.NOTIFICATIONS,
            PubSubTopic.RemoteProfileAndTimer.Vehicle.CREATE_HV_CHARGING_PROFILE,
            PubSubTopic.RemoteProfileAndTimer.Vehicle.DELETE_HV_CHARGING_PROFILE,
            PubSubTopic.RemoteProfileAndTimer.Vehicle.HV_CHARGING_PROFILES,
            PubSubTopic.RemoteProfileAndTimer.Vehicle.HV_NEXT_CHARGING_TIMER,
            PubSubTopic.RemoteProfileAndTimer.Vehicle.SETTINGS,
            PubSubTopic.RemoteProfileAndTimer.Vehicle.UPDATE_HV_CHARGING_PROFILE};
        for (PubSubTopic topic : topics) {
            TOPICS.put(topic.toString(), topic);
        }
        MODELS.put(PubSubTopic.BatteryChargeManagement.Vehicle.IMMEDIATE_ACTIONS, ImmediateActions.class);
        MODELS.put(PubSubTopic.BatteryChargeManagement.Vehicle.IMMEDIATE_CHARGING_OPTIONS, ImmediateChargingOptions.class);
        MODELS.put(PubSubTopic.RemoteProfileAndTimer.Vehicle.CREATE_HV_CHARGING_PROFILE, HvChargingProfile.class);
        MODELS.put(PubSubTopic.RemoteProfileAndTimer.Vehicle.UPDATE_HV_CHARGING_PROFILE, HvChargingProfile.class);
        MODELS.put(PubSubTopic.RemoteProfileAndTimer.Vehicle.DELETE_HV_CHARGING_PROFILE, HvChargingProfile.class);
    }

    private static Handler sHandler;
    private static final Map<PubSubTopic, MessageListener<Object>> sListeners = new HashMap<>();
    private static final MessageBroker sBroker = new MessageBroker();

    private ChargingApp() {
    }

    /** Starts the app's Looper and registers its line "app charging ...". */
    public static synchronized void install() {
        if (sHandler != null) {
            return;
        }
        HandlerThread thread = new HandlerThread(LOG_TAG);
        thread.start();
        sHandler = new Handler(thread.getLooper());
        VehiclePeer.command("app charging", words -> {
            PubSubTopic topic = (words.length > 1) ? TOPICS.get(words[1]) : null;
            if (topic == null) {
                throw new IllegalArgumentException("no charging topic " + (words.length > 1 ? words[1] : ""));
            }
            if ("publish".equals(words[0]) && MODELS.get(topic) == null) {
                throw new IllegalArgumentException("the app does not publish " + topic);
            }
            Object model = "publish".equals(words[0]) ? Fields.create(MODELS.get(topic), VehiclePeer.values(words, 2)) : null;
            sHandler.post(() -> run(words[0], topic, model));
        });
    }

    private static void run(String action, PubSubTopic topic, Object model) {
        switch (action) {
            case "subscribe":
                MessageListener<Object> listener = new MessageListener<Object>() {
                    @Override
                    public void onMessage(PubSubTopic received, Object message, Bundle metaData) {
                        String text = Fields.describe(message);
                        if (message instanceof HvChargingProfiles) {
                            text += " " + ((List<?>) Fields.get(message, "profiles")).stream().map(Fields::describe)
                                    .collect(Collectors.joining(", "));
                        }
                        Log.i(LOG_TAG, "received " + received + ": " + text);
                    }
                };
                sListeners.put(topic, listener);
                sBroker.subscribe(topic, listener);
                break;
            case "unsubscribe":
                sBroker.unsubscribe(topic, sListeners.remove(topic));
                break;
            case "publish":
                Log.i(LOG_TAG, "publish " + topic + ": " + Fields.describe(model));
                sBroker.publish(topic, model, new MessageObservable(new MessageObserver() {
                    @Override
                    public void onSuccess(int id, PublicationReport report) {
                        Log.i(LOG_TAG, "published " + topic + " (" + id + "): ok");
                    }

                    @Override
                    public void onError(int id, PublicationReport report) {
                        Log.w(LOG_TAG, "published " + topic + " (" + id + "): error " + report.getErrorCode());
                    }
                }));
                break;
            default:
                Log.w(LOG_TAG, "no action " + action + " (subscribe, unsubscribe, publish)");
        }
    }
}
