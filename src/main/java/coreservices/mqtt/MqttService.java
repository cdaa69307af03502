/*
 * Runs an MQTT gateway that maps pub/sub topics to MQTT topics and keeps one MqttHandler per
 * broker key. The binder services registered in onCreate expose it: the pub/sub side turns
 * subscribe, unsubscribe and publish calls into handler work, and the control side takes
 * configuration, looks up routes and delivers incoming messages. setMqttMessageConfig rebuilds
 * mRouting and mBroker2Handler from each new configuration, and listener state in
 * mPubsub2Listeners decides which non-permanent topics are actually subscribed. When the system
 * power state turns ABOUT_TO_STOP, each handler's active subscription set is written to
 * preferences, and handlers created later read it back under the same key.
 */
package coreservices.mqtt;

import coreservices.configuration.SystemConfigData;
import coreservices.models.MqttBroker;
import coreservices.models.MqttOperation;
import coreservices.power.IPowerManager;
import coreservices.power.StopModeLock;
import coreservices.pubsub.Channel;
import coreservices.pubsub.IMessageListener;
import coreservices.pubsub.IMessageObserver;
import coreservices.pubsub.IPubSubHandler;
import coreservices.pubsub.IServiceMangagerObserver;
import coreservices.pubsub.PubSubHandlerProxy;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.PublicationReportPubSubTopic;
import coreservices.pubsub.SystemPubSubId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mitetec.app.Service;
import mitetec.content.SharedPreferences;
import mitetec.os.Bundle;
import mitetec.os.RemoteException;
import mitetec.os.ServiceManager;
import mitetec.util.Log;
import mitetec.util.SubscriptionHandler;

import org.eclipse.jetty.util.ajax.JSON;

import pubsub.ITopicMessageListener;
import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;

/**
 * Both anonymous implementations below close over the same maps, so a route or handler changed by
 * the configuration side is seen at once by the pub/sub side and by the power listener.
 */
public class MqttService extends Service {

    private static final String LOG_TAG = MqttService.class.getSimpleName();

    /**
     * Prefix for log lines about configuration-driven routing changes.
     */
    private static final String LOG_CONFIG = "MSG BE MQTT CONFIG: ";
    /**
     * Topic fragments used by getRouteType to classify a publish topic and by publishAtcMessage to
     * derive reply and notify topics from it.
     */
    private static final String VEHICLE_NOTIFICATION = "vehicleNotification";
    private static final String REMOTE_OPERATION = "remoteOperation";
    private static final String VEHICLE_OPERATION = "vehicleOperation";
    private static final String REQUEST = "request";
    private static final String RESPONSE = "response";
    private static final String ACK = "ack";
    /**
     * Appended to serviceId + operationId to form the routing key of a derived notify route, for
     * example "svc" + "op" gives "svcopnotify"; getRouteForServiceIdOperationId skips keys ending
     * with it.
     */
    private static final String NOTIFY_TOPIC_IDENTIFIER = "notify";

    /**
     * Result of getRouteType: WithResponse routes keep the caller's observer on the route until a
     * reply is reported through notifyObserver, while NoResponse routes hand the observer straight
     * to the handler.
     */
    public enum RouteType {
        HttpOverMqtt_WithResponse,
        HttpOverMqtt_NoResponse,
        Default
    }

    /**
     * Preferences file "MqttPreference", holding one string set of active subscriptions per
     * handler key.
     */
    private SharedPreferences mPreferences;
    /**
     * Obtained once the power manager is ready, and released after the subscriptions are persisted
     * on ABOUT_TO_STOP.
     */
    private StopModeLock mStopModeLock;

    /**
     * Key is brokerId + optional scope.
     */
    private final Map<String, MqttHandler> mBroker2Handler = new HashMap<>();
    /**
     * Key=PubSubId
     */
    private final Map<String, MqttRoute> mRouting = new HashMap<>();
    /**
     * Listeners per PubSubTopic; whether a topic has listeners decides if a non-permanent
     * subscribe route is subscribed at the broker.
     */
    private final SubscriptionHandler<PubSubTopic, ITopicMessageListener> mPubsub2Listeners = new SubscriptionHandler<>();
    /**
     * Single observer set through setIncomingMessageObserver; notifyListeners gives it the topic
     * string of each arriving message before the listeners run.
     */
    private IPubSubHandler.IIncomingMessageObserver mIncomingMessageObserver;

    @Override
    public void onCreate() {
        // The proxies wrap mPubsubHandler and mMqttService, which are instance field initializers
        // and therefore already built when onCreate runs.
        ServiceManager.addService("mqttPubsub", new PubSubHandlerProxy(mPubsubHandler).asBinder());
        ServiceManager.addService("mqttService", new MqttServiceProxy(mMqttService).asBinder());
        mPreferences = getSharedPreferences("MqttPreference", 0);
        final String[] services = new String[] { "powerManager" };
        // The stop-mode lock is set up only after "powerManager" reports ready, because
        // prepareStopModeLock looks that service up.
        final IServiceMangagerObserver observer = ServiceManager.getSystemServiceInterfaceEx("serviceManagerObserver");
        observer.addServicesReadyObserver(Arrays.asList(services), new IMessageListener() {

            @Override
            public void onMessage(final Channel channel, final PubSubId id, final Object message, final Bundle bundle) {
                // Other ids sent to this listener are ignored.
                if (SystemPubSubId.ModSystemState.SERVICES_STARTUP_READY.equals(id)) {
                    prepareStopModeLock();
                }
            }
        });
    }

    /**
     * Obtains the stop-mode lock for the SYSTEM component and registers the listener that persists
     * subscriptions before the system stops.
     */
    private void prepareStopModeLock() {
        final IPowerManager powerManager = ServiceManager.getSystemServiceInterfaceEx("powerManager");
        mStopModeLock = powerManager.getStopModeLock(IPowerManager.Component.SYSTEM, LOG_TAG);
        powerManager.addPowerStateListener(IPowerManager.Component.SYSTEM, (component, state) -> {
            if (IPowerManager.Component.SYSTEM.equals(component) && IPowerManager.State.ABOUT_TO_STOP.equals(state)) {
                // Clearing first drops keys of handlers that no longer exist, so after commit the
                // preferences hold exactly one entry per current handler key.
                SharedPreferences.Editor editor = mPreferences.edit().clear();
                Log.i(LOG_TAG, "Persisting active subcription list: ");
                for (Map.Entry<String, MqttHandler> entry : mBroker2Handler.entrySet()) {
                    Log.i(LOG_TAG, entry.getKey() + ": " + entry.getValue().getActiveSubscriptionSet());
                    editor.putStringSet(entry.getKey(), entry.getValue().getActiveSubscriptionSet());
                }
                // commit writes synchronously, so the subscription sets are stored before the lock
                // is released below.
                editor.commit();
                // The lock can be null if getStopModeLock returned none; the persisted data is
                // still written.
                if (mStopModeLock != null) {
                    Log.i(LOG_TAG, "Release StopModeLock");
                    mStopModeLock.release();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Only the binder registrations from onCreate are removed; routes and handlers are left as
        // they are.
        ServiceManager.removeService("mqttPubsub");
        ServiceManager.removeService("mqttService");
    }

    /**
     * Pub/sub face of the service: only the PubSubTopic variants of subscribe, unsubscribe and
     * publish work, and the string channel variants and get throw UnsupportedOperationException.
     */
    private final IPubSubHandler mPubsubHandler = new IPubSubHandler() {

        @Override
        public void subscribe(final PubSubTopic pst, final ITopicMessageListener listener) {
            Log.d(LOG_TAG, "subscribe pst=" + pst + ", listener=" + listener);
            if (pst == null) {
                Log.w(LOG_TAG, "Invalid pst=" + pst);
                return;
            }
            // The listener is stored before any route check, so a listener added before the
            // configuration arrives is kept and later picked up by subscribeRoutes or by the
            // new-route pass in setMqttMessageConfig.
            mPubsub2Listeners.addListener(pst, listener);
            // mRouting is keyed by pst.toString(), which matches the PubSubId string of the
            // configured MqttOperation.
            final MqttRoute route = mRouting.get(pst.toString());
            // A route that has only a publish topic falls to the else branch and is logged as
            // missing.
            if (route != null && route.getSubscribeTopic() != null) {
                // permission can be used to disable subscription to all messages of said PubsubId
                if (!route.getPermission()) {
                    Log.d(LOG_TAG, "Operation Not Allowed - Permission Denied. PubSubID: " + route.getPubSubTopic());
                    return;
                }
                // Permanent subscriptions are not scheduled again on subscribe
                if (route.isPermanentSubscription()) {
                    return;
                }
                final MqttHandler handler = mBroker2Handler.get(route.getKey());
                if (handler == null) {
                    Log.w(LOG_TAG, "No MQTT handler for broker=" + route.getKey());
                    return;
                }
                // Reached for every listener that subscribes, including a second listener on an
                // already subscribed topic.
                handler.scheduleSubscribe(route.getSubscribeTopic(), route.getSubscribeQos());
            } else {
                // An empty routing table means no configuration has been applied yet, which is
                // logged at debug level instead of as a warning.
                if (mRouting.isEmpty()) {
                    Log.d(LOG_TAG, "MQTT configuration not set yet");
                } else {
                    Log.w(LOG_TAG, "No route for pst=" + pst);
                }
            }
        }

        @Override
        public void unsubscribe(final PubSubTopic pst, final ITopicMessageListener listener) {
            Log.d(LOG_TAG, "unsubscribe pst=" + pst + ", listener=" + listener);
            if (pst == null) {
                Log.w(LOG_TAG, "Invalid pst=" + pst);
                return;
            }
            // The listener is removed first, so hasListeners below reflects only the listeners
            // that remain.
            mPubsub2Listeners.removeListener(pst, listener);
            final MqttRoute route = mRouting.get(pst.toString());
            if (route != null && route.getSubscribeTopic() != null) {
                // Keep the subscription while other listeners remain or if it is permanent
                if (mPubsub2Listeners.hasListeners(pst)) {
                    return;
                }
                if (route.isPermanentSubscription()) {
                    return;
                }
                final MqttHandler handler = mBroker2Handler.get(route.getKey());
                if (handler == null) {
                    Log.w(LOG_TAG, "No MQTT handler for broker=" + route.getKey());
                    return;
                }
                // Reached only when the last listener is gone and the route is not permanent.
                handler.scheduleUnsubscribe(route.getSubscribeTopic());
            } else {
                Log.w(LOG_TAG, "No MQTT route for pst=" + pst);
            }
        }

        @Override
        public void subscribe(String channel, String id, IMessageListener listener) {
            throw new UnsupportedOperationException("Not supported");
        }

        @Override
        public void unsubscribe(String channel, String id, IMessageListener listener) {
            throw new UnsupportedOperationException("Not supported");
        }

        @Override
        public void publish(PubSubTopic pst, Object message, Bundle metadata, int publicationId,
                IMessageObserver observer) {
            // notifyListeners stamps incoming metadata with this key, so a listener that publishes
            // a reply with the received metadata is routed to the topic the message came in on,
            // overriding the pst argument.
            if (metadata != null && metadata.containsKey("#Meta#ResultForPubsub")) {
                String topic = metadata.getString("#Meta#ResultForPubsub");
                // If the string does not resolve to a topic, the null check below drops the
                // publish.
                pst = SystemPubSubTopic.getPubSubTopicForString(topic);
            }
            if (pst == null) {
                Log.w(LOG_TAG, "Invalid pst=" + pst);
                return;
            }
            final MqttRoute route = mRouting.get(pst.toString());
            if (route != null) {
                final MqttHandler handler = mBroker2Handler.get(route.getKey());
                if (handler != null) {
                    // The 0 sits in the timeout position that publishAtcMessage fills with
                    // timeOutMs.
                    handler.schedulePublish(route, message, publicationId, observer, 0, metadata);
                } else {
                    Log.w(LOG_TAG, "No MQTT handler for broker=" + route.getKey());
                    // Failures reach the caller only through the observer, with code -1 and a
                    // text; without an observer they are only logged.
                    if (observer != null) {
                        observer.onError(publicationId, new PublicationReportPubSubTopic(-1, "Found no publishing handler for topic=" + route.getPublishTopic()));
                    }
                }
            } else {
                Log.w(LOG_TAG, "No MQTT route for pst=" + pst);
                if (observer != null) {
                    observer.onError(publicationId, new PublicationReportPubSubTopic(-1, "Found no MQTT route for pst=" + pst));
                }
            }
        }

        @Override
        public void publish(String channel, String id, Object message, Bundle metadata) {
            throw new UnsupportedOperationException("Not supported");
        }

        @Override
        public void publish(String channel, String id, Object message, Bundle metadata, int publicationId,
                IMessageObserver observer) {
            throw new UnsupportedOperationException("Not supported");
        }

        @Override
        public Object get(String channel, String id) {
            throw new UnsupportedOperationException("Not supported");
        }

        @Override
        public Object get(PubSubTopic pubsubTopic) {
            throw new UnsupportedOperationException("Not supported");
        }

        @Override
        public void setIncomingMessageObserver(IPubSubHandler.IIncomingMessageObserver observer) {
            // Replaces any earlier observer; only one is kept.
            mIncomingMessageObserver = observer;
        }
    };

    /**
     * Control face of the service, used to apply configuration, look up routes, deliver incoming
     * messages and publish ATC messages.
     */
    private final IMqttService mMqttService = new IMqttService() {

        // Reconciles the live routes and handlers with a new configuration: old routes are
        // snapshotted, subscribe and publish operations update or replace them and sort each
        // handler key into a change set, then broker events, unsubscribes, route removal, handler
        // stops and handler creation run in that order.
        @Override
        public void setMqttMessageConfig(final Map<String, MqttBroker> brokers,
                                         final List<MqttOperation> publishOps,
                                         final List<MqttOperation> subscribeOps) {
            // The dump is built only when debug logging is on, since it concatenates every broker
            // and operation.
            if (Log.isDebug()) {
                String logMsg = "MSG BE MQTT CONFIG setMqttMessageConfig:\nBrokers:";
                for (final MqttBroker broker : brokers.values()) {
                    logMsg += "\n" + broker;
                }
                logMsg += "\nPublish;";
                for (final MqttOperation op : publishOps) {
                    logMsg += "\n" + op.getPubSubId() + " - " + op.getServiceId() + " " + op.getOperationId() + " " + op.getSchema()
                    + " -> " + op.getBrokerId() + ", " + op.getCompleteTopic() + ", " + op.getScope();
                }
                logMsg += "\nSubscribe;";
                for (final MqttOperation op : subscribeOps) {
                    logMsg += "\n" + op.getPubSubId() + " - " + op.getServiceId() + " " + op.getOperationId() + " " + op.getSchema()
                    + " -> " + op.getBrokerId() + ", " + op.getCompleteTopic() + ", " + op.getScope();
                }
                logMsg += "\nENDOFMSG";
                Log.d(LOG_TAG, logMsg);
            }
            // Handle purge
            final Set<String> purgeSet = new HashSet<>();
            final Set<String> urlChange = new HashSet<>();
            final Set<String> updatedBrokerSet = new HashSet<>();
            final Map<String, Set<String>> unsubscribeMap = new HashMap<>();
            Map<String, List<MqttRoute>> newRouteMap = new HashMap<>();
            // Collect all existing routes; those not updated by the new config are removed below.
            final Set<String> removedRoutes = new HashSet<>();
            // Every old subscribe topic starts in unsubscribeMap and every old pst in
            // removedRoutes; the two loops below strike out whatever the new configuration still
            // contains.
            mRouting.values().forEach(oldRoute -> {
                MqttRoute tempRoute = new MqttRoute(oldRoute.getPubSubTopic().toString(), oldRoute.getBrokerId(),
                        oldRoute.getScope(), oldRoute.getDiagAddress(), oldRoute.getPermission(), oldRoute.getAPNType(),
                        oldRoute.getServiceId(), oldRoute.getOperationId());
                // copy subscribe and publish topics of the old route
                tempRoute.setSubscribe(oldRoute.getSubscribeTopic(), oldRoute.getSubscribeQos(), oldRoute.getSubscribeSchema());
                tempRoute.setPublish(oldRoute.getPublishTopic() + "/result", 1, oldRoute.getPublishSchema());
                // A set is created for every old key even without a subscribe topic, so the stop
                // pass below visits each key the old routes used.
                if (unsubscribeMap.get(tempRoute.getKey()) == null) {
                    unsubscribeMap.put(tempRoute.getKey(), new HashSet<>());
                }
                if (tempRoute.validateSubscribe()) {
                    unsubscribeMap.get(tempRoute.getKey()).add(tempRoute.getSubscribeTopic());
                }
                removedRoutes.add(tempRoute.getPubSubTopic().toString());
            });
            // Create the subscription routes
            for (final MqttOperation op : subscribeOps) {
                final String pst = op.getPubSubId();
                // CAUTION: Currently only one sub/pub topic pair is supported for each PubSubId
                MqttRoute route = mRouting.get(pst);
                // A new PubSubId gets a route that is stored and queued for handler setup; its
                // subscribe topic is set further down.
                if (route == null) {
                    route = new MqttRoute(pst, op.getBrokerId(), op.getScope(),
                            op.getDiagnosisAddress(), op.getPermission(), op.getAPNType(), op.getServiceId(), op.getOperationId());
                    if (route.validate()) {
                        mRouting.put(pst, route);
                        newRouteMap = addToNewRoutes(newRouteMap, route);
                    } else {
                        Log.w(LOG_TAG, "New subscribe route has invalid format: " + route);
                    }
                } else if (op.getBrokerId() != null && !route.getBrokerId().equals(op.getBrokerId())) {
                    route = new MqttRoute(pst, op.getBrokerId(), op.getScope(),
                            op.getDiagnosisAddress(), op.getPermission(), op.getAPNType(), op.getServiceId(), op.getOperationId());
                    if (route.validate()) {
                        newRouteMap = addToNewRoutes(newRouteMap, route);
                        Log.d(LOG_TAG, LOG_CONFIG + "BrokerId Changed for PubSubId- " + op.getPubSubId());
                        mRouting.put(pst, route);
                    } else {
                        Log.w(LOG_TAG, "Changed brokerID BrokerId for subscribe route has invalid format: " + route);
                    }
                } else if (isPurgeNeeded(op)) {
                    Log.d(LOG_TAG, LOG_CONFIG + "Purge Needed for PubSubId- " + op.getPubSubId() + ", Handler Key:" + route.getKey());
                    purgeSet.add(route.getKey());
                    if (unsubscribeMap.get(route.getKey()) != null) {
                        unsubscribeMap.get(route.getKey()).remove(route.getSubscribeTopic());
                    }
                    final MqttRoute updatedRoute = new MqttRoute(pst, op.getBrokerId(), op.getScope(), op.getDiagnosisAddress(),
                            op.getPermission(), op.getAPNType(), op.getServiceId(), op.getOperationId());
                    if (updatedRoute.validate()) {
                        // update mRouting with the new route data
                        updatedRoute.setSubscribe(op.getCompleteTopic(), op.getQos(), op.getSchema());
                        updatedRoute.setPublish(op.getCompleteTopic() + "/result", 1, op.getSchema());
                        mRouting.put(pst, updatedRoute);
                        newRouteMap = addToNewRoutes(newRouteMap, updatedRoute);
                        route = updatedRoute;
                    } else {
                        Log.w(LOG_TAG, "Changes in subscribe route (purge) has invalid format: " + route);
                    }
                }   // check url change
                else if (isUrlChanged(brokers.get(op.getBrokerId()), op)) {
                    urlChange.add(op.getHandlerKey());
                    if (unsubscribeMap.get(route.getKey()) != null) {
                        unsubscribeMap.get(route.getKey()).remove(route.getSubscribeTopic());
                    }
                } else if (isBrokerInfoChanged(op, brokers.get(op.getBrokerId()))) {
                    updatedBrokerSet.add(op.getHandlerKey());
                    if (unsubscribeMap.get(route.getKey()) != null) {
                        unsubscribeMap.get(route.getKey()).remove(route.getSubscribeTopic());
                    }
                } else {
                    if (unsubscribeMap.get(route.getKey()) != null) {
                        unsubscribeMap.get(route.getKey()).remove(route.getSubscribeTopic());
                    }
                }
                // The operation's topic is applied to the route chosen above; if it fails
                // validation the pst stays in removedRoutes and the route is dropped later unless
                // the publish loop validates it.
                route.setSubscribe(op.getCompleteTopic(), op.getQos(), op.getSchema());
                if (!route.validateSubscribe()) {
                    Log.w(LOG_TAG, "Validating subscribe for subscribe route failed: " + route);
                    continue;
                }
                // Backend-specific reply topic: for MBB every subscribe topic gets a publish topic
                // with "/result" added, for example "a/b" gives "a/b/result"; for ATC only topics
                // starting with "remoteNotification" get "/ack" added.
                SystemConfigData.BackendType backendType = SystemConfigData.getInstance().getBackendType();
                if (backendType == SystemConfigData.BackendType.MBB) {
                    route.setPublish(op.getCompleteTopic() + "/result", 1, op.getSchema());
                    if (!route.validatePublish()) {
                        Log.w(LOG_TAG, "Validating publish (reception ack) for route failed: " + route);
                    }
                }   // add ack publish topic for remote notifications as well
                else if (backendType == SystemConfigData.BackendType.ATC) {
                    if (op.getCompleteTopic().startsWith("remoteNotification")) {
                        route.setPublish(op.getCompleteTopic() + "/" + ACK, 1, op.getSchema());
                        if (!route.validatePublish()) {
                            Log.w(LOG_TAG, "Validating publish ack (remoteNotification ack) for route failed: " + route);
                        }
                    }
                }
                // Marks this PubSubId as still configured so it is not removed below.
                removedRoutes.remove(pst);
            }
            // Create the publication routes
            for (final MqttOperation op : publishOps) {
                final String pst = op.getPubSubId();
                MqttRoute route = mRouting.get(pst);
                if (route == null) {
                    route = new MqttRoute(pst, op.getBrokerId(), op.getScope(),
                            op.getDiagnosisAddress(), op.getPermission(), op.getAPNType(), op.getServiceId(), op.getOperationId());
                    if (route.validate()) {
                        mRouting.put(pst, route);
                        newRouteMap = addToNewRoutes(newRouteMap, route);
                    } else {
                        Log.w(LOG_TAG, "New publish route has invalid format: " + route);
                    }
                } else if (op.getBrokerId() != null && !route.getBrokerId().equals(op.getBrokerId())) {
                    route = new MqttRoute(pst, op.getBrokerId(), op.getScope(),
                            op.getDiagnosisAddress(), op.getPermission(), op.getAPNType(), op.getServiceId(), op.getOperationId());
                    if (route.validate()) {
                        Log.d(LOG_TAG, LOG_CONFIG + "BrokerId Changed for PubSubId: " + op.getPubSubId());
                        mRouting.put(pst, route);
                        newRouteMap = addToNewRoutes(newRouteMap, route);
                    } else {
                        Log.w(LOG_TAG, "Changed brokerID BrokerId for publish route has invalid format: " + route);
                    }
                } else if (isPurgeNeeded(op)) {
                    Log.d(LOG_TAG, LOG_CONFIG + "Purge Needed for PubSubId: " + op.getPubSubId() + ", Handler Key:" + route.getKey());
                    purgeSet.add(route.getKey());
                    // The purge route keeps the ack, TTL and retry settings of the route it
                    // replaces.
                    MqttRoute routeForPurge = new MqttRoute(pst, op.getBrokerId(), op.getScope(), op.getDiagnosisAddress(), op.getPermission(),
                            op.getAPNType(), op.getServiceId(), op.getOperationId());
                    // Keep the publish settings of the previous route
                    routeForPurge.setAckRequired(route.isAckRequired());
                    routeForPurge.setPublishTtlSec(route.getPublishTtlSec());
                    routeForPurge.setPublishMaxRetries(route.getPublishMaxRetries());
                    if (routeForPurge.validate()) {
                        // update mRouting with the new route data
                        routeForPurge.setPublish(op.getCompleteTopic(), op.getQos(), op.getSchema());
                        mRouting.put(pst, routeForPurge);
                        newRouteMap = addToNewRoutes(newRouteMap, routeForPurge);
                    } else {
                        Log.w(LOG_TAG, "Changes in publish route (purge) has invalid format: " + route);
                    }
                } else if (isUrlChanged(brokers.get(op.getBrokerId()), op)) {
                    urlChange.add(op.getHandlerKey());
                } else if (isBrokerInfoChanged(op, brokers.get(op.getBrokerId()))) {
                    updatedBrokerSet.add(op.getHandlerKey());
                }
                // The operation's publish settings are written to the route held in the route
                // variable.
                route.setAckRequired(op.isAckRequired());
                route.setPublish(op.getCompleteTopic(), op.getQos(), op.getSchema());
                route.setPublishTtlSec(op.getTtlSec());
                route.setPublishMaxRetries(op.getMaxRetries());
                route.setReplacePrevious(op.getReplacePrevious());
                // A pst stays only if its publish topic validates here or if the subscribe loop
                // already kept it.
                if (!route.validatePublish()) {
                    Log.w(LOG_TAG, "Validating publish for publish route failed: " + route);
                } else {
                    removedRoutes.remove(pst);
                }
            }
            // Cleanup changed brokers
            urlChange.forEach(handlerKey -> {
                // Handler keys have the form "broker/scope" or "broker", so for example "b1/s2"
                // gives "b1" for looking up the new broker data.
                String brokerId = handlerKey.split("/")[0];
                if (mBroker2Handler.get(handlerKey) != null) {
                    mBroker2Handler.get(handlerKey).handleEvent(MqttHandler.BrokerEvents.URL_CHANGED, brokers.get(brokerId));
                }
            });
            updatedBrokerSet.forEach(handlerKey -> {
                String brokerId = handlerKey.split("/")[0];
                if (mBroker2Handler.get(handlerKey) != null) {
                    mBroker2Handler.get(handlerKey).handleEvent(MqttHandler.BrokerEvents.BROKER_INFO_UPDATED, brokers.get(brokerId));
                }
            });
            // Purge old handlers
            purgeSet.forEach(handlerKey -> {
                String brokerId = handlerKey.split("/")[0];
                if (mBroker2Handler.get(handlerKey) != null) {
                    mBroker2Handler.get(handlerKey).handleEvent(MqttHandler.BrokerEvents.PURGE, brokers.get(brokerId));
                }
            });
            // unsubscribe before the broker is closed
            for (final String key : unsubscribeMap.keySet()) {
                if (key != null && unsubscribeMap.get(key) != null && !unsubscribeMap.get(key).isEmpty()) {
                    Set<String> topicSet = unsubscribeMap.get(key);
                    if (mBroker2Handler.get(key) != null) {
                        // All leftover topics of one key are sent to its handler in a single call.
                        mBroker2Handler.get(key).scheduleUnsubscribe(topicSet.toArray(new String[topicSet.size()]));
                    }
                }
            }
            // Routes the new configuration did not keep are deleted; a removed permanent subscribe
            // route with a pending observer reports error 405 and its observer and message id are
            // cleared.
            removedRoutes.forEach(pubSubTopic -> {
                MqttRoute route = mRouting.remove(pubSubTopic);
                // report an error to a pending observer of a removed permanent subscription
                if (route != null && mBroker2Handler.get(route.getKey()) != null
                        && route.isPermanentSubscription() && route.validateSubscribe() && route.getObserver() != null) {
                    route.getObserver().onError(route.getMessageId(), new PublicationReportPubSubTopic(-1, 405));
                    route.setObserver(null);
                    route.setMessageId(0);
                }
            });
            // Stop old handler if they are not used anymore
            unsubscribeMap.keySet().forEach(key -> {
                if (key == null) {
                    return;
                }
                String brokerId = key.split("/")[0];
                // For example, "b1/s2" gives brokerId "b1" and scope "s2", while "b1" gives scope
                // null, which is how getRoutesForMqttHandler rebuilds the key.
                String scope = key.split("/").length == 2 ? key.split("/")[1] : null;
                if (!purgeSet.contains(key) && getRoutesForMqttHandler(brokerId, scope).isEmpty()) {
                    MqttHandler handler = mBroker2Handler.get(key);
                    if (handler != null && !handler.getBroker().isPersistent()) {
                        mBroker2Handler.remove(key);
                        handler.scheduleStopHandler();
                    }
                }
            });
            // Set handler for new routes
            newRouteMap.forEach((s, mqttRoutes) -> {
                if (s == null || mqttRoutes == null || mqttRoutes.isEmpty()) {
                    return;
                }
                MqttHandler handler = mBroker2Handler.get(s);
                // if the handler is null, a new one must be created for subscribe and purge operations (PubSubId is new or has changed parameters)
                if (handler == null) {
                    MqttRoute route = mqttRoutes.get(0);
                    MqttBroker broker = brokers.get(route.getBrokerId());
                    if (broker != null) {
                        handler = createMqttHandler(route.getBrokerId(), route.getScope(), broker);
                        if (handler != null) {
                            mBroker2Handler.put(route.getKey(), handler);
                            // restore the persisted subscriptions
                            Set<String> activeSubscriptionSet = mPreferences.getStringSet(route.getKey(), null);
                            if (activeSubscriptionSet != null) {
                                handler.setActiveSubscriptionSet(activeSubscriptionSet);
                            }
                            handler.scheduleStartHandler();
                        } else {
                            Log.w(LOG_TAG, "Couldn't create MqttHandler class for BackendType " + SystemConfigData.getInstance().getBackendType());
                        }
                    } else {
                        Log.e(LOG_TAG, "Broker not found for " + route);
                    }
                } else {
                    // Set publications and subscriptions for remaining routes
                    for (final MqttRoute newRoute : mqttRoutes) {
                        if (newRoute != null && newRoute.validateSubscribe() && newRoute.getPermission() && !purgeSet.contains(newRoute.getKey())) {
                            // Same rule as subscribeRoutes: subscribe only permanent routes or
                            // routes that have listeners.
                            if (newRoute.isPermanentSubscription() || mPubsub2Listeners.hasListeners(newRoute.getPubSubTopic())) {
                                handler.scheduleSubscribe(newRoute.getSubscribeTopic(), newRoute.getSubscribeQos());
                            }
                        }
                    }
                }
            });
            Log.d(LOG_TAG, "mBroker2Handler: " + mBroker2Handler);
            // Once any handler exists, the persisted sets have been handed over, so they are
            // cleared and not restored again by a later configuration.
            if (!mBroker2Handler.isEmpty()) {
                // Clear preference when configuration is applied
                mPreferences.edit().clear().commit();
            }
        }

        // Schedules a stop on every handler, forgets them, and drops permanent-subscription
        // routes; other routes stay in mRouting for the next configuration to compare against.
        @Override
        public void stopHandlers() {
            Log.d(LOG_TAG, "stopHandlers");
            mBroker2Handler.values().forEach(handler -> {
                handler.scheduleStopHandler();
            });
            mBroker2Handler.clear();
            // Also remove permanent subscriptions
            Iterator<MqttRoute> it = mRouting.values().iterator();
            while (it.hasNext()) {
                MqttRoute route = it.next();
                if (route.isPermanentSubscription()) {
                    it.remove();
                }
            }
        }

        @Override
        public MqttRoute routeForPubSubTopic(final String pubSubId) {
            return mRouting.get(pubSubId);
        }

        // Returns the first match in HashMap iteration order, which is unspecified when several
        // routes share a topic; routeListForSubscribeTopic returns all of them.
        @Override
        public MqttRoute routeForSubscribeTopic(final String subscribeTopic) {
            for (final MqttRoute route : mRouting.values()) {
                if (route.getSubscribeTopic() != null && route.getSubscribeTopic().equals(subscribeTopic)) {
                    return route;
                }
            }
            return null;
        }

        @Override
        public List<MqttRoute> routeListForSubscribeTopic(final String subscribeTopic) {
            final List<MqttRoute> routeList = new ArrayList<>();
            for (final MqttRoute route : mRouting.values()) {
                if (route.getSubscribeTopic() != null && route.getSubscribeTopic().equals(subscribeTopic)) {
                    routeList.add(route);
                }
            }
            return routeList;
        }

        @Override
        public MqttRoute routeForPublishTopic(final String publishTopic) {
            final MqttRoute routeForPublishTopic = internalRouteForPublishTopic(publishTopic);
            return routeForPublishTopic;
        }

        @Override
        public List<MqttRoute> subscribeRoutes(final String brokerId, final String scope) {
            final String key = scope == null ? brokerId : brokerId + "/" + scope;
            final List<MqttRoute> routes = new ArrayList<>();
            for (final MqttRoute route : mRouting.values()) {
                if (route.getKey().equals(key) && route.getSubscribeTopic() != null && route.getPermission()) {
                    //Subscribe only if permanent subscription or listener was added
                    if (route.isPermanentSubscription() || mPubsub2Listeners.hasListeners(route.getPubSubTopic())) {
                        routes.add(route);
                    }
                }
            }
            return routes;
        }

        @Override
        public List<MqttRoute> getRoutesForMqttHandler(final String brokerId, final String scope) {
            final String key = scope == null ? brokerId : brokerId + "/" + scope;
            final List<MqttRoute> routes = new ArrayList<>();
            mRouting.values().stream().filter(route -> route.getKey().equals(key)).forEach(route -> {
                routes.add(route);
            });

            return routes;
        }

        @Override
        public void notifyListeners(final PubSubTopic pubSubTopic, final Object message, Bundle metadata) {
            if (metadata == null) {
                metadata = new Bundle();
            }
            // The metadata is marked with the pubsub topic the message is delivered for.
            if (pubSubTopic != null) {
                if (mIncomingMessageObserver != null) {
                    mIncomingMessageObserver.messageArrived(pubSubTopic.toString());
                }
                // This marker lets publish route a listener's reply back to this topic.
                metadata.putString("#Meta#ResultForPubsub", pubSubTopic.toString());
                if (mPubsub2Listeners.hasListeners(pubSubTopic)) {
                    // The iterator is cast to the listener type so dead listeners can be removed
                    // through it during the loop.
                    final Iterator<ITopicMessageListener> iterator = (Iterator<ITopicMessageListener>) mPubsub2Listeners.getIterator(pubSubTopic);
                    while (iterator.hasNext()) {
                        final ITopicMessageListener listener = iterator.next();
                        try {
                            listener.onMessage(pubSubTopic, message, metadata);
                        } catch (final RemoteException ex) {
                            // A listener that throws RemoteException is dropped and delivery goes
                            // on to the rest.
                            iterator.remove();
                        }
                    }
                } else {
                    Log.d(LOG_TAG, "No listeners for pst=" + pubSubTopic);
                }
            }
        }

        @Override
        public boolean removeMqttHandler(final String mqttHandlerKey) {
            final MqttHandler mqttHandler = mBroker2Handler.remove(mqttHandlerKey);
            return mqttHandler != null;
        }

        @Override
        public void publishAtcMessage(final String serviceId, final String operationId, final Map<String, Object> message, final int publicationId,
                final int timeOutMs, final IMessageObserver messageObserver) {
            // Nothing is sent without an observer, since results and errors go only through it.
            if (messageObserver == null) {
                Log.d(LOG_TAG, "MSG BE MQTT ERROR publishAtcMessage call without an obsserver for service ID: " + serviceId + ", operationID: " + operationId);
                return;
            }
            MqttRoute route = getRouteForServiceIdOperationId(serviceId, operationId);
            IMessageObserver observer = null;
            if (route != null) {
                // The "#UseNotifyTopic#" marker is removed from the message so it is not part of
                // the JSON sent.
                if (message != null && message.containsKey("#UseNotifyTopic#")) {
                    final String notifyTopic = serviceId + operationId + NOTIFY_TOPIC_IDENTIFIER;
                    message.remove("#UseNotifyTopic#");
                    // An existing notify route is reused; if there is none and the base route has
                    // no publish topic, the call fails with 404.
                    if (mRouting.containsKey(notifyTopic) || route.getPublishTopic() == null) {
                        if (!mRouting.containsKey(notifyTopic)) {
                            Log.e(LOG_TAG, LOG_CONFIG + " Publish Topic cannot be null for notify messages - ServiceId: " + serviceId + ", operationID: " + operationId);
                            messageObserver.onError(publicationId, new PublicationReportPubSubTopic(-1, 404));
                            return;
                        } else {
                            route = mRouting.get(notifyTopic);
                            route.setObserver(messageObserver);
                        }
                    } else {
                        // Derives the notify topic from the base publish topic, for example
                        // "x/remoteOperation/response" becomes "x/vehicleNotification" with ack
                        // subscription "x/vehicleNotification/ack".
                        String publishTopicForNotify = route.getPublishTopic();
                        publishTopicForNotify = publishTopicForNotify.replace(REMOTE_OPERATION, VEHICLE_NOTIFICATION);
                        publishTopicForNotify = publishTopicForNotify.replace("/" + RESPONSE, "");
                        route = new MqttRoute(notifyTopic, "AtcBroker", null, SystemConfigData.getInstance().getDeviceDiagnosticAddress(),
                                true, (short) 0, serviceId, operationId);
                        route.setPublish(publishTopicForNotify, 0, "");
                        route.setSubscribe(publishTopicForNotify + "/" + ACK, 0, "");
                        route.setObserver(messageObserver);
                        if (route.validate() && route.validateSubscribe() && route.validatePublish()) {
                            mRouting.put(notifyTopic, route);
                            Log.d(LOG_TAG, LOG_CONFIG + " Created new route for notify topic " + notifyTopic + ", route: " + route);
                        } else {
                            Log.w(LOG_TAG, "Failed validating ATC route for notify topic " + notifyTopic + ", route: " + route);
                        }
                    }
                } else {
                    if (message != null && route.getPublishTopic() != null) {
                        final String publishTopic = route.getPublishTopic();
                        /*
                         * Updating the route based on the publish topic.
                         * If Publish_Topic is vehicleNotification;
                         * Publish_Topic: oid:backend + "vehicleNotification"
                         * Subscribe_Topic: oid:backend + "vehicleNotification" + "ack"
                         * If Publish_Topic is remoteOperation/response:
                         * Publish_Topic: oid:backend + "remoteOperation/response"
                         * Subscribe_Topic: none (i.e remoteOperation/response)
                         * If Publish_Topic is vehicleOperation/request:
                         * Publish_Topic: oid:backend + "vehicleOperation/request"
                         * Subscribe_Topic: oid:backend +"vehicleOperation" + "response"
                         */
                        switch (getRouteType(publishTopic)) {
                            // The observer waits on the route until a reply is reported through
                            // notifyObserver, so the local observer stays null and is not passed
                            // to the handler.
                            case HttpOverMqtt_WithResponse:
                                // Republishing with the same topic and schema forces QoS 0.
                                route.setPublish(route.getPublishTopic(), 0, route.getPublishSchema());
                                route.setObserver(messageObserver);
                                if (publishTopic.contains(VEHICLE_NOTIFICATION)) {
                                    // Updating the subscribe topic if the publish route has vehicleNotification
                                    route.setSubscribe(publishTopic + "/" + ACK, 0, "");
                                } else {
                                    // Updating the subscribe topic if the publish route has vehicleOperation/request
                                    route.setSubscribe(publishTopic.replace(REQUEST, RESPONSE), 0, "");
                                }
                                break;
                            case HttpOverMqtt_NoResponse:
                                route.setPublish(route.getPublishTopic(), 0, route.getPublishSchema());
                                // No reply is expected, so the handler reports the publish result
                                // straight to this observer.
                                observer = messageObserver;
                                break;
                            default:
                                Log.e(LOG_TAG, LOG_CONFIG + " Invalid Publish Topic for - ServiceId: " + serviceId + ", operationID: " + operationId + ", publishTopic: " + publishTopic);
                                messageObserver.onError(publicationId, new PublicationReportPubSubTopic(-1, 404));
                                return;
                        }
                    } else {
                        Log.e(LOG_TAG, LOG_CONFIG + " Publish Topic or Message cannot be null - ServiceId: " + serviceId + ", operationID: " + operationId);
                        messageObserver.onError(publicationId, new PublicationReportPubSubTopic(-1, 404));
                        return;
                    }
                }
                // Stored on the route so notifyObserver reports under the same publicationId.
                route.setMessageId(publicationId);
                final String jsonString = JSON.toString(message);
                Log.d(LOG_TAG, "publishAtcMessage: " + jsonString);
                // The handler is looked up under the fixed key "AtcBroker", not under the route's
                // own key.
                final MqttHandler mqttHandler = mBroker2Handler.get("AtcBroker");
                if (jsonString != null && mqttHandler != null) {
                    mqttHandler.schedulePublish(route, jsonString, publicationId, observer, timeOutMs, null);
                } else {
                    Log.d(LOG_TAG, LOG_CONFIG + (jsonString != null ? "Error mqtt handler null" : "Error json string null"));
                    // Code 900 covers both a missing handler and a null JSON string.
                    messageObserver.onError(publicationId, new PublicationReportPubSubTopic(-1, 900));
                }
            } else {
                Log.d(LOG_TAG, LOG_CONFIG + " No route found to publish message for service ID: " + serviceId + ", operationID: " + operationId);
                messageObserver.onError(publicationId, new PublicationReportPubSubTopic(-1, 404));
            }
        }

        @Override
        public void notifyObserver(String pubSubId, PublicationReportPubSubTopic report) {
            if (hasObserver(pubSubId)) {
                MqttRoute mqttRoute = mRouting.get(pubSubId);
                if (report.hasErrorCode() && (report.getErrorCode() == 204 || report.getErrorCode() == 200)) {
                    mqttRoute.getObserver().onSuccess(mqttRoute.getMessageId(), report);
                } else {
                    mqttRoute.getObserver().onError(mqttRoute.getMessageId(), report);
                }
                mqttRoute.setObserver(null);
                mqttRoute.setMessageId(0);
            } else {
                Log.i(LOG_TAG, "No observer found for the pubSubId :: " + pubSubId);
            }
        }

        // True only when a route exists for the id and it holds a pending observer.
        private boolean hasObserver(String pubSubId) {
            MqttRoute mqttRoute = mRouting.get(pubSubId);
            if (mqttRoute != null && mqttRoute.getObserver() != null) {
                return true;
            }
            return false;
        }

    };

    /**
     * Checks run in order and vehicleNotification wins: "a/vehicleOperation/request" is
     * WithResponse, "a/remoteOperation/response" is NoResponse, and "a/remoteOperation/request" or
     * null is Default.
     */
    private RouteType getRouteType(String publishTopic) {
        RouteType routeType = RouteType.Default;
        if (null != publishTopic) {
            if (publishTopic.contains(VEHICLE_NOTIFICATION)) {
                routeType = RouteType.HttpOverMqtt_WithResponse;
            } else if (publishTopic.contains(REMOTE_OPERATION) && publishTopic.contains(RESPONSE)) {
                routeType = RouteType.HttpOverMqtt_NoResponse;
            } else if (publishTopic.contains(VEHICLE_OPERATION) && publishTopic.contains(REQUEST)) {
                routeType = RouteType.HttpOverMqtt_WithResponse;
            }
        }
        return routeType;
    }

    /**
     * Returns the last match in HashMap iteration order; derived notify routes are skipped and
     * null arguments give null.
     */
    private MqttRoute getRouteForServiceIdOperationId(final String serviceId, final String operationId) {
        MqttRoute routeForServiceIdOperationId = null;
        // Notify routes are excluded.
        if (serviceId != null && operationId != null) {
            for (final MqttRoute route : mRouting.values()) {
                if (serviceId.equals(route.getServiceId()) &&
                        operationId.equals(route.getOperationId()) &&
                        !route.getPubSubTopic().toString().endsWith(NOTIFY_TOPIC_IDENTIFIER)) {
                    routeForServiceIdOperationId = route;
                }
            }
        }
        return routeForServiceIdOperationId;
    }

    /**
     * Returns the first route whose publish topic equals the argument, or null.
     */
    private MqttRoute internalRouteForPublishTopic(final String publishTopic) {
        for (final MqttRoute route : mRouting.values()) {
            if (route.getPublishTopic() != null && route.getPublishTopic().equals(publishTopic)) {
                return route;
            }
        }
        return null;
    }

    /**
     * A purge is needed only for an existing route and an operation with a non-null scope: a scope
     * change on the same broker, a permission change, or an APN change; for example, old APN 0 and
     * new APN 2 counts, while both 0 does not.
     */
    private boolean isPurgeNeeded(final MqttOperation operation) {
        boolean isPurgeNeeded = false;
        if (operation != null && mRouting.get(operation.getPubSubId()) != null) {
            //check if a Handler is Needed to be Purged
            if (operation.getScope() != null) {
                final String brokerId = mRouting.get(operation.getPubSubId()).getBrokerId();
                final String scope = mRouting.get(operation.getPubSubId()).getScope();
                final boolean isScopeChange = brokerId.equals(operation.getBrokerId()) && !operation.getScope().equals(scope);
                final boolean permissionChange = operation.getPermission() != mRouting.get(operation.getPubSubId()).getPermission();
                //no APN change if both APN types are 0
                final boolean apnTypeChange = ((operation.getAPNType() == 0) && (mRouting.get(operation.getPubSubId()).getAPNType() == 0)) ?
                        false : operation.getAPNType() != mRouting.get(operation.getPubSubId()).getAPNType();
                //if any one of the few changes, purge is needed
                isPurgeNeeded = isScopeChange || permissionChange || apnTypeChange;
            }
        }
        return isPurgeNeeded;
    }

    /**
     * Builds the handler key from the existing route, leaving out the scope when it is null or
     * empty, and reports a change when the new broker differs by equals from the handler's broker;
     * without a handler it returns false.
     */
    private boolean isBrokerInfoChanged(final MqttOperation operation, final MqttBroker newBroker) {
        boolean isBrokerInfoChanged = false;
        if (operation != null && newBroker != null && mRouting.get(operation.getPubSubId()) != null) {
            final String scope = mRouting.get(operation.getPubSubId()).getScope();
            // handler key is the broker id, followed by "/" + scope if a scope is set
            final String handlerKey = mRouting.get(operation.getPubSubId()).getBrokerId() + (scope == null || scope.isEmpty() ? "" : ( "/" + scope));
            final MqttHandler handler = mBroker2Handler.get(handlerKey);
            if (handler != null) {
                isBrokerInfoChanged = !newBroker.equals(handler.getBroker());
            }
        }
        return isBrokerInfoChanged;
    }

    /**
     * Appends the route to the list under its handler key and returns the same map; null arguments
     * leave it unchanged.
     */
    private Map<String, List<MqttRoute>> addToNewRoutes (final Map<String, List<MqttRoute>> newRoutes, final MqttRoute route) {
        if (newRoutes != null && route != null) {
            final List<MqttRoute> routes = newRoutes.getOrDefault(route.getKey(), new ArrayList<>());
            routes.add(route);
            newRoutes.put(route.getKey(), routes);
            return newRoutes;

        }
        return newRoutes;
    }

    /**
     * Compares the new broker URL with the URL of the handler under the operation's handler key;
     * without that handler it returns false.
     */
    private boolean isUrlChanged(final MqttBroker newBroker, final MqttOperation operation) {
        boolean isUrlChanged = false;
        if (newBroker != null && operation != null && mBroker2Handler.get(operation.getHandlerKey()) != null) {
            isUrlChanged = !newBroker.getUrl().equals(mBroker2Handler.get(operation.getHandlerKey()).getUrl());
        }
        return isUrlChanged;
    }

    /**
     * Picks the handler class from the backend type, passing the default publish retry interval
     * only to the WIRELESSCAR handler; any other type returns null, which the caller logs.
     */
    private MqttHandler createMqttHandler(String brokerId, String scope, MqttBroker broker) {
        MqttHandler mqttHandler;
        final SystemConfigData.BackendType backendType = SystemConfigData.getInstance().getBackendType();
        switch (backendType) {
            case ATC:
                mqttHandler = new AtcMqttHandler(brokerId, scope, broker);
                break;
            case MBB:
                mqttHandler = new MbbMqttHandler(brokerId, scope, broker);
                break;
            case WIRELESSCAR:
                mqttHandler = new WCarMqttHandler(brokerId, scope, broker,
                        SystemConfigData.getInstance().getMqttPublishDefaultRetryInterval());
                break;
            default:
                mqttHandler = null;
        }
        return mqttHandler;
    }

}
