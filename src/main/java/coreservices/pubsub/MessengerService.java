/*
 * Routes subscribe, publish and read calls from clients to the remote pub/sub handler service that
 * owns each channel or topic, and also acts as the in-process handler for module-system topics.
 * onCreate registers a service-manager observer and the module-system handler, loads the topic
 * configuration and wakeup table, then starts a background thread that waits for a list of system
 * services. When that thread reports SERVICES_STARTUP_READY, initialize looks up the handlers,
 * fills the routing maps and only then registers the IMessenger binder. Until then the maps are
 * empty, so channel calls are refused or logged and topic calls find no handler. Every topic
 * publish first passes through IncomingMessageObserver, which may take or release cluster wake
 * locks on the power manager.
 */
package coreservices.pubsub;

import coreservices.configuration.SystemConfigData;
import coreservices.power.IPowerManager;
import coreservices.vehicle.VehicleDataCache;
import coreservices.wakeup.WakeupConfigList;
import coreservices.wakeup.WakeupTableEntryModel;
import coreservices.wakeup.jsonconverter.WakeupConfigListJsonConverter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mitetec.app.Service;
import mitetec.os.Binder;
import mitetec.os.Bundle;
import mitetec.os.IInterface;
import mitetec.os.RemoteException;
import mitetec.os.ServiceManager;
import mitetec.util.Log;
import mitetec.util.SubscriptionHandler;

import pubsub.ITopicMessageListener;
import pubsub.PubSubChannel;
import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;

public class MessengerService extends Service {

    private static final String LOG_TAG = "MessengerService";

    /**
     * Set to true once, by initialize, after all routing maps are filled; it stops a second
     * initialisation, gates channel subscribes, and decides whether an unroutable publish is
     * logged as "not ready" or "unknown channel".
     */
    private boolean mMessengerReady = false;
    /**
     * Looked up by service name in initialize; any of these may be null, and a null handler simply
     * leaves its channels out of the routing maps.
     */
    private IPubSubHandler mVehicleManager, mPubSubManager, mCloudPusher, mViwiConnectorServicePubSub, mAraComManager;
    private IPubSubHandler mDiagAraConnectorServicePubSub;
    /**
     * The three maps are kept per operation, and a channel can be in some but not others; for
     * example DIAGNOSTICS_CHANNEL is only routed for subscribe and publish, so get on it returns
     * null.
     */
    private final Map<Channel, IPubSubHandler> mChannelRoutingSubscribe = new HashMap<>();
    private final Map<Channel, IPubSubHandler> mChannelRoutingPublish = new HashMap<>();
    private final Map<Channel, IPubSubHandler> mChannelRoutingCache = new HashMap<>();

    /**
     * Concurrent map, so topic lookups from caller threads can run while initialize adds entries
     * on the ServicesReadyObserver thread.
     */
    private final Map<PubSubChannel, IPubSubHandler> mTopicChannelRouting = new ConcurrentHashMap<>();
    /**
     * Created in onCreate before the waiting thread starts, so it exists both for initialize and
     * for topic publishes that arrive before initialisation.
     */
    IncomingMessageObserver mIncomingMessageObserver;

    /**
     * Keyed by the id string, so a module-system listener for id X is reached by publishes of X on
     * any channel; listeners are stored wrapped in MessageListenerProxy.
     */
    private final SubscriptionHandler<String, IMessageListener> mModSystemListeners = new SubscriptionHandler<>();
    /**
     * Listeners of topics handled in-process by mModSystemPubSubImpl, keyed by topic.
     */
    private final SubscriptionHandler<PubSubTopic, ITopicMessageListener> mModSystemTopicListeners = new SubscriptionHandler<>();

    /**
     * Last value per in-process topic, fed by the internal publish, replayed to new subscribers
     * and returned by get.
     */
    private final VehicleDataCache mDataCache = new VehicleDataCache();

    /**
     * Binder-facing facade registered as messengerService; each method forwards to the outer
     * method of the same shape, and the observer-less topic publish passes a null observer.
     */
    private final IMessenger mMessengerImpl = new IMessenger() {

        @Override
        public void subscribe(Channel channel, PubSubId id, IMessageListener listener) {
            MessengerService.this.subscribe(channel, id, listener);
        }

        @Override
        public void unsubscribe(Channel channel, PubSubId id, IMessageListener listener) {
            MessengerService.this.unsubscribe(channel, id, listener);
        }

        @Override
        public void subscribe(PubSubTopic topic, ITopicMessageListener listener) {
            MessengerService.this.subscribe(topic, listener);
        }

        @Override
        public void unsubscribe(PubSubTopic topic, ITopicMessageListener listener) {
            MessengerService.this.unsubscribe(topic, listener);
        }

        @Override
        public void publish(Channel channel, PubSubId id, Object message, Bundle metaData) {
            MessengerService.this.publish(channel, id, message, metaData);
        }

        @Override
        public void publish(Channel channel, PubSubId id, Object message, Bundle metaData, MessageObservable observer) {
            MessengerService.this.publish(channel, id, message, metaData, observer);
        }

        @Override
        public void publish(PubSubTopic topic, Object message, Bundle metaData) {
            MessengerService.this.publish(topic, message, metaData, null);
        }

        @Override
        public void publish(PubSubTopic topic, Object message, Bundle metaData, pubsub.MessageObservable observer) {
            MessengerService.this.publish(topic, message, metaData, observer);

        }

        @Override
        public Object get(Channel channel, PubSubId id) {
            return MessengerService.this.get(channel, id);
        }

        @Override
        public Object get(PubSubTopic topic) {
            return MessengerService.this.get(topic);
        }

    };

    /**
     * Runs on the ServicesReadyObserver thread once the awaited services are ready; the early
     * return makes repeated ready signals harmless. Order matters: routing maps are filled, the
     * ready flag is set, and only then is the binder published, so clients that find
     * messengerService already have working routes.
     */
    private void initialize() {
        if (mMessengerReady) {
            return;
        }
        mVehicleManager = (IPubSubHandler) ServiceManager.getSystemServiceInterface("vehicleService");
        mPubSubManager = (IPubSubHandler) ServiceManager.getSystemServiceInterface("sysCompService");
        mCloudPusher = (IPubSubHandler) ServiceManager.getSystemServiceInterface("cloudPusherPubSub");
        mAraComManager = (IPubSubHandler) ServiceManager.getSystemServiceInterface("aracomServicePubSub");
        mViwiConnectorServicePubSub = (IPubSubHandler) ServiceManager.getSystemServiceInterface("viwiPubsub");
        mDiagAraConnectorServicePubSub = (IPubSubHandler) ServiceManager.getSystemServiceInterface("diagAraServicePubSub");
        if (null != mCloudPusher) {
            mChannelRoutingSubscribe.put(Channel.CLOUD_CHANNEL, mCloudPusher);
            mChannelRoutingPublish.put(Channel.CLOUD_CHANNEL, mCloudPusher);
        }
        if (null != mVehicleManager) {
            mChannelRoutingSubscribe.put(Channel.VEHICLE_CHANNEL, mVehicleManager);
            mChannelRoutingPublish.put(Channel.VEHICLE_CHANNEL, mVehicleManager);
            mChannelRoutingCache.put(Channel.VEHICLE_CHANNEL, mVehicleManager);
            // The vehicle manager only takes DIAGNOSTICS_CHANNEL when no diagAra handler exists;
            // the next block overwrites it otherwise, so diagAra always wins when present.
            if (mDiagAraConnectorServicePubSub == null) {
                mChannelRoutingSubscribe.put(Channel.DIAGNOSTICS_CHANNEL, mVehicleManager);
                mChannelRoutingPublish.put(Channel.DIAGNOSTICS_CHANNEL, mVehicleManager);
            }
        }
        if (null != mDiagAraConnectorServicePubSub) {
            mChannelRoutingSubscribe.put(Channel.DIAGNOSTICS_CHANNEL, mDiagAraConnectorServicePubSub);
            mChannelRoutingPublish.put(Channel.DIAGNOSTICS_CHANNEL, mDiagAraConnectorServicePubSub);
        }
        // The sysComp handler serves WLAN_CHANNEL and the internal channels; VKMSMAN, RTM_HOM,
        // AUTHENTICATION and ORU_FLASHER are routed for subscribe and publish but not added to the
        // cache map, so get on them returns null.
        if (null != mPubSubManager) {
            mChannelRoutingSubscribe.put(Channel.WLAN_CHANNEL, mPubSubManager);

            mChannelRoutingSubscribe.put(ChannelIntern.POWERMAN_CHANNEL, mPubSubManager);
            mChannelRoutingSubscribe.put(ChannelIntern.MODEMCTRL_CHANNEL, mPubSubManager);
            mChannelRoutingSubscribe.put(ChannelIntern.CAIMAN_CHANNEL, mPubSubManager);
            mChannelRoutingSubscribe.put(ChannelIntern.VKMSMAN_CHANNEL, mPubSubManager);
            mChannelRoutingSubscribe.put(ChannelIntern.BASEBAND_SYSTEM_CHANNEL, mPubSubManager);
            mChannelRoutingSubscribe.put(ChannelIntern.ECALL_AUX_CHANNEL, mPubSubManager);
            mChannelRoutingSubscribe.put(ChannelIntern.RTM_HOM_CHANNEL, mPubSubManager);
            mChannelRoutingSubscribe.put(ChannelIntern.AUTHENTICATION_CHANNEL, mPubSubManager);
            mChannelRoutingSubscribe.put(ChannelIntern.ETHERMAN_CHANNEL, mPubSubManager);
            mChannelRoutingSubscribe.put(ChannelIntern.ORU_FLASHER_CHANNEL, mPubSubManager);

            mChannelRoutingPublish.put(Channel.WLAN_CHANNEL, mPubSubManager);

            mChannelRoutingPublish.put(ChannelIntern.POWERMAN_CHANNEL, mPubSubManager);
            mChannelRoutingPublish.put(ChannelIntern.MODEMCTRL_CHANNEL, mPubSubManager);
            mChannelRoutingPublish.put(ChannelIntern.CAIMAN_CHANNEL, mPubSubManager);
            mChannelRoutingPublish.put(ChannelIntern.VKMSMAN_CHANNEL, mPubSubManager);
            mChannelRoutingPublish.put(ChannelIntern.BASEBAND_AUX_SYSTEM_CHANNEL, mPubSubManager);
            mChannelRoutingPublish.put(ChannelIntern.ECALL_AUX_CHANNEL, mPubSubManager);
            mChannelRoutingPublish.put(ChannelIntern.RTM_HOM_CHANNEL, mPubSubManager);
            mChannelRoutingPublish.put(ChannelIntern.AUTHENTICATION_CHANNEL, mPubSubManager);
            mChannelRoutingPublish.put(ChannelIntern.ETHERMAN_CHANNEL, mPubSubManager);
            mChannelRoutingPublish.put(ChannelIntern.ORU_FLASHER_CHANNEL, mPubSubManager);

            mChannelRoutingCache.put(Channel.WLAN_CHANNEL, mPubSubManager);

            mChannelRoutingCache.put(ChannelIntern.POWERMAN_CHANNEL, mPubSubManager);
            mChannelRoutingCache.put(ChannelIntern.MODEMCTRL_CHANNEL, mPubSubManager);
            mChannelRoutingCache.put(ChannelIntern.CAIMAN_CHANNEL, mPubSubManager);
            mChannelRoutingCache.put(ChannelIntern.BASEBAND_SYSTEM_CHANNEL, mPubSubManager);
            mChannelRoutingCache.put(ChannelIntern.ECALL_AUX_CHANNEL, mPubSubManager);
            mChannelRoutingCache.put(ChannelIntern.ETHERMAN_CHANNEL, mPubSubManager);
        }
        if (null != mViwiConnectorServicePubSub) {
            mChannelRoutingSubscribe.put(Channel.VIWI_CHANNEL, mViwiConnectorServicePubSub);
            mChannelRoutingPublish.put(Channel.VIWI_CHANNEL, mViwiConnectorServicePubSub);
            mChannelRoutingCache.put(Channel.VIWI_CHANNEL, mViwiConnectorServicePubSub);
        }
        if (null != mAraComManager) {
            mChannelRoutingSubscribe.put(Channel.ARACOM_CHANNEL, mAraComManager);
            mChannelRoutingPublish.put(Channel.ARACOM_CHANNEL, mAraComManager);
            mChannelRoutingCache.put(Channel.ARACOM_CHANNEL, mAraComManager);
        }

        // Each PubSubChannel whose configured handler context names a registered service gets a
        // topic route; channels with no context or no service stay unrouted and only produce a log
        // line.
        EnumSet<PubSubChannel> channelSet = EnumSet.allOf(PubSubChannel.class);
        for (PubSubChannel channel : channelSet) {
            String context = channel.getPubSubHandlerContext();
            if (context != null) {
                IPubSubHandler handler = (IPubSubHandler) ServiceManager.getSystemServiceInterface(context);
                if (handler != null) {
                    mTopicChannelRouting.put(channel, handler);
                    // The observer is only attached when the wakeup table has entries, so handlers
                    // never call it for nothing.
                    if (mIncomingMessageObserver.hasWakeupReasons()) {
                        handler.setIncomingMessageObserver(mIncomingMessageObserver);
                    }
                    Log.w(LOG_TAG, "Loaded handler: " + context + " for channel: " + channel);
                } else {
                    Log.w(LOG_TAG, "Did not load handler: " + context + " for channel: " + channel);
                }
            } else {
                Log.w(LOG_TAG, "No context defined for channel: " + channel);
            }
        }
        // Set before the binder is added, so no client can reach the facade while the flag is
        // still false.
        mMessengerReady = true;
        // Register IMessenger with ServiceManager
        Binder binder = new Binder();
        binder.attachInterface((IInterface) mMessengerImpl, "coreservices.pubsub.IMessenger");
        ServiceManager.addService("messengerService", binder);

        Log.i(LOG_TAG, "MessengerSerivce successfully initialized");
    }

    /**
     * Rejects calls before initialisation or with a null id or listener, logging them instead.
     * MOD_SYSTEM_CHANNEL subscriptions stay local in mModSystemListeners; every other channel goes
     * to its subscribe route.
     */
    public void subscribe(Channel channel, PubSubId id, IMessageListener listener) {
        if (mMessengerReady && id != null && listener != null) {
            if (Channel.MOD_SYSTEM_CHANNEL.equals(channel)) {
                mModSystemListeners.addListener(id.toString(), new MessageListenerProxy(listener));
            } else {
                IPubSubHandler subscriber = mChannelRoutingSubscribe.get(channel);
                // Subscribing on VEHICLE_CHANNEL while an aracom handler exists also registers the
                // same listener for the same id on ARACOM_CHANNEL. This happens before the vehicle
                // subscribe, and even if VEHICLE_CHANNEL has no route of its own.
                if (channel == Channel.VEHICLE_CHANNEL && mAraComManager != null) {
                    IPubSubHandler subscriberARACOM = mChannelRoutingSubscribe.get(Channel.ARACOM_CHANNEL);
                    if (subscriberARACOM != null) {
                        subscriberARACOM.subscribe(Channel.ARACOM_CHANNEL.toString(), id.toString(), listener);
                    } else {
                        Log.w(LOG_TAG, "Cannot subscribe also on ARACOM when subscribe on VEHICLE channel from: " + listener.getName());
                    }
                }
                if (subscriber != null) {
                    subscriber.subscribe(channel.toString(), id.toString(), listener);
                } else {
                    Log.w(LOG_TAG, "UNKNOWN CHANNEL subscribe: " + channel + " from: " + listener.getName());
                }
            }
        } else {
            Log.w(LOG_TAG, "INVALID DATA subscribe: " + channel + " id: " + id + " from: " + (listener != null ? listener.getName() : "null"));
        }
    }

    /**
     * Silently does nothing when the topic has no routed handler or the listener is null; before
     * initialisation the topic route map is empty, so every call ends here.
     */
    public void subscribe(PubSubTopic topic, ITopicMessageListener listener) {
        IPubSubHandler handler = getPubSubHandlerForTopic(topic);
        if (handler != null && listener != null) {
            handler.subscribe(topic, listener);
        }
    }

    /**
     * Mirrors subscribe, including the extra ARACOM_CHANNEL unsubscribe for VEHICLE_CHANNEL. There
     * is no ready check; before initialisation the maps are empty, so the call only logs an
     * unknown channel.
     */
    public void unsubscribe(Channel channel, PubSubId id, IMessageListener listener) {
        if (id != null && listener != null) {
            if (Channel.MOD_SYSTEM_CHANNEL.equals(channel)) {
                mModSystemListeners.removeListener(id.toString(), listener);
            } else {
                IPubSubHandler subsciber = mChannelRoutingSubscribe.get(channel);
                if (channel == Channel.VEHICLE_CHANNEL && mAraComManager != null) {
                    IPubSubHandler subscriberARACOM = mChannelRoutingSubscribe.get(Channel.ARACOM_CHANNEL);
                    if (subscriberARACOM != null) {
                        subscriberARACOM.unsubscribe(Channel.ARACOM_CHANNEL.toString(), id.toString(), listener);
                    }
                }
                if (subsciber != null) {
                    subsciber.unsubscribe(channel.toString(), id.toString(), listener);
                } else {
                    Log.w(LOG_TAG, "UNKNOWN CHANNEL unsubscribe: " + channel + " from: " + listener.getName());
                }
            }
        }
    }

    public void unsubscribe(PubSubTopic topic, ITopicMessageListener listener) {
        IPubSubHandler handler = getPubSubHandlerForTopic(topic);
        if (handler != null && listener != null) {
            handler.unsubscribe(topic, listener);
        }
    }

    /**
     * Hands the message to the channel's publish route, then, whatever the route outcome, delivers
     * it on MOD_SYSTEM_CHANNEL to module-system listeners of the same id string. Example:
     * publishing id X on WLAN_CHANNEL reaches the sysComp handler and also every local listener
     * subscribed to X.
     */
    public void publish(Channel channel, PubSubId id, Object message, Bundle metaData) {
        if (id != null) {
            IPubSubHandler publisher = mChannelRoutingPublish.get(channel);
            if (publisher != null) {
                publisher.publish(channel.toString(), id.toString(), message, metaData);
            } else if (!mMessengerReady) {
                Log.e(LOG_TAG, "ERROR NOT READY publish: " + channel + " for id: " + id);
            } else if (channel == Channel.MOD_SYSTEM_CHANNEL) {
                Log.i(LOG_TAG, "PUBLISHING SYSTEM MESSAGE FOR ID: " + id);
            } else {
                Log.w(LOG_TAG, "UNKNOWN CHANNEL publish: " + channel + " for id: " + id);
            }
            // Notify module system listeners
            if (mModSystemListeners.hasListeners(id.toString())) {
                Iterator<IMessageListener> iterator = mModSystemListeners.getIterator(id.toString());
                while (iterator.hasNext()) {
                    IMessageListener listener = iterator.next();

                    try {
                        listener.onMessage(Channel.MOD_SYSTEM_CHANNEL, id, message, metaData);
                    } catch (RemoteException ex) {
                        // A listener that fails with RemoteException is dropped through the
                        // iterator, so later publishes skip it.
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Same flow as the plain publish, but it requires a non-null observer and passes its id and
     * interface to the routed handler so the handler can report back; local module-system
     * listeners get the message without the observer.
     */
    public void publish(Channel channel, PubSubId id, Object message, Bundle metaData, MessageObservable observer) {
        if (id != null && observer != null) {
            IPubSubHandler publisher = mChannelRoutingPublish.get(channel);
            if (publisher != null) {
                publisher.publish(channel.toString(), id.toString(), message, metaData, observer.getId(), observer.getObserver().getInterface());
            } else if (!mMessengerReady) {
                Log.e(LOG_TAG, "ERROR NOT READY publish: " + channel + " for id: " + id);
            } else if (channel == Channel.MOD_SYSTEM_CHANNEL) {
                Log.i(LOG_TAG, "PUBLISHING SYSTEM MESSAGE FOR ID: " + id);
            } else {
                Log.w(LOG_TAG, "UNKNOWN CHANNEL publish: " + channel + " for id: " + id);
            }
            // Notify module system listeners
            if (mModSystemListeners.hasListeners(id.toString())) {
                Iterator<IMessageListener> iterator = mModSystemListeners.getIterator(id.toString());
                while (iterator.hasNext()) {
                    IMessageListener listener = iterator.next();

                    try {
                        listener.onMessage(Channel.MOD_SYSTEM_CHANNEL, id, message, metaData);
                    } catch (RemoteException ex) {
                        iterator.remove();
                    }
                }
            }
        }

    }

    /**
     * Reports the topic string to the wakeup observer first, so wake locks react even when the
     * topic has no handler or the service is not ready. A null observer is sent as correlation id
     * 0 with no observer interface.
     */
    public void publish(PubSubTopic topic, Object message, Bundle metaData, pubsub.MessageObservable observer) {
        mIncomingMessageObserver.messageArrived(topic.toString());
        IPubSubHandler handler = getPubSubHandlerForTopic(topic);
        if (handler != null) {
            if (observer != null) {
                handler.publish(topic, message, metaData, observer.getId(), observer.getObserver().getInterface());
            } else {
                handler.publish(topic, message, metaData, 0, null);
            }
        } else if (!mMessengerReady) {
            Log.e(LOG_TAG, "ERROR NOT READY publish: " + topic);
        } else {
            Log.w(LOG_TAG, "UNKNOWN CHANNEL publish: " + SystemPubSubTopic.getChannel(topic) + " for : " + topic);
        }
    }

    /**
     * Reads go only through the cache map; a channel without a cache route, or a null id, yields
     * null.
     */
    public Object get(Channel channel, PubSubId id) {
        IPubSubHandler pubSubCache = mChannelRoutingCache.get(channel);
        if (pubSubCache != null && id != null) {
            return pubSubCache.get(channel.toString(), id.toString());
        }
        return null;
    }

    /**
     * Returns the routed handler's current value for the topic, or null when the topic has no
     * routed handler.
     */
    public Object get(PubSubTopic pubsub) {
        IPubSubHandler handler = getPubSubHandlerForTopic(pubsub);
        if (handler != null) {
            return handler.get(pubsub);
        }
        return null;
    }


    /**
     * Topic configuration is loaded before IncomingMessageObserver is built, because its
     * constructor resolves topic strings and sets cluster wake lock sets through
     * SystemPubSubTopic. The ready callback runs on the waiting thread, so initialize runs there
     * and not on the thread calling onCreate.
     */
    @Override
    public void onCreate() {
        Binder binder = new Binder();
        binder.attachInterface(mServiceMgrObserver, "coreservices.pubsub.IServiceMangagerObserver");
        ServiceManager.addService("serviceManagerObserver", binder);

        SystemPubSubTopic.loadPubSubTopicConfiguration();
        mIncomingMessageObserver = new IncomingMessageObserver();
        ServiceManager.addService("modSystemPubSub", new PubSubHandlerProxy(mModSystemPubSubImpl).asBinder());
        List<String> waitForServiceReadyList = new ArrayList<>();
        waitForServiceReadyList.add("cloudPusherService");
        waitForServiceReadyList.add("mqttService");
        waitForServiceReadyList.add("vehicleService");
        waitForServiceReadyList.add("sysCompService");
        waitForServiceReadyList.add("aracomServicePubSub");
        waitForServiceReadyList.add("diagAraServicePubSub");
        waitForServiceReadyList.add("viwiPubsub");
        waitForServiceReadyList.add("icasServicePubSub");
        // Any message other than SERVICES_STARTUP_READY is ignored, so only the ready signal
        // triggers initialisation.
        mServiceMgrObserver.addServicesReadyObserver(waitForServiceReadyList, (channel, id, message, metaData) -> {
            if (SystemPubSubId.ModSystemState.SERVICES_STARTUP_READY.equals(id)) {
                initialize();
            }
        });

        Log.i(LOG_TAG, "onCreate finished");
    }

    @Override
    public void onDestroy() {
        // Removes the three service names registered by onCreate and initialize.
        ServiceManager.removeService("serviceManagerObserver");
        ServiceManager.removeService("modSystemPubSub");
        ServiceManager.removeService("messengerService");
    }

    /**
     * Maps topic strings to wakeup table entries and, on each arriving topic, either activates the
     * configured cluster wake lock or releases one.
     */
    private class IncomingMessageObserver implements IPubSubHandler.IIncomingMessageObserver {

        /**
         * Keys are topic.toString() of resolved topics, matching the string passed to
         * messageArrived; entries whose topic string does not resolve are dropped.
         */
        private final Map<String, WakeupTableEntryModel> mWakeupReasonTable = new HashMap<>();
        /**
         * Union of the release reasons of all entries; a topic string found here releases the wake
         * lock named by that same string.
         */
        private final Set<String> mReleaseReasons = new HashSet<>();
        /**
         * Fetched lazily on the first relevant message and looked up again on later messages while
         * it is still null.
         */
        private IPowerManager mPowerManager;
        private final boolean mHasWakeupReasons;

        /**
         * A missing or unparsable file is logged and leaves the table empty, which turns off all
         * wakeup handling. For a duplicated topic the later entry replaces the earlier one in the
         * table, while the release reasons of both stay in the set.
         */
        public IncomingMessageObserver() {

            WakeupConfigList configList = null;
            Path filePath = SystemConfigData.getInstance().getWakeupTableConfigurationFile().toPath();
            try {
                WakeupConfigListJsonConverter conv = new WakeupConfigListJsonConverter();
                // The file bytes are decoded with the platform default charset.
                configList = (WakeupConfigList)conv.fromJsonString(new String(Files.readAllBytes(filePath)));
            } catch (Exception ex) {
                Log.w(LOG_TAG, "Could not read wakeup configuration " + filePath + "\n", ex);
            }

            if (configList != null) {
                List<WakeupTableEntryModel> configListEntries = configList.getWakeupConfigList();
                if (configListEntries != null && !configListEntries.isEmpty()) {
                    for (WakeupTableEntryModel model : configListEntries) {
                        PubSubTopic topic = SystemPubSubTopic.getPubSubTopicForString(model.getTopic());
                        if (topic != null) {
                            mWakeupReasonTable.put(topic.toString(), model);
                            if (null != model.getReleaseReasons()) {
                                mReleaseReasons.addAll(model.getReleaseReasons());
                            }
                            SystemPubSubTopic.setClusterWakeLockSet(topic, model.getClusters());
                            Log.d(LOG_TAG, "Set cluster wakeup: " + topic + " - " + model.getClusters());
                        }
                    }
                } else {
                    Log.d(LOG_TAG, "No cluster wakeup reasons configured");
                }
            } else {
                Log.d(LOG_TAG, "No cluster wakeup reasons configured");
            }
            mHasWakeupReasons = !mWakeupReasonTable.isEmpty();
        }

        public boolean hasWakeupReasons() {
            return mHasWakeupReasons;
        }

        /**
         * Activation is checked before release, so a string that is both a wakeup topic and a
         * release reason only activates. Example: a table entry for topic T with release reason R;
         * messageArrived(T) activates T's clusters with its timeout and reasons, and a later
         * messageArrived(R) releases R.
         */
        @Override
        public void messageArrived(String pubSubString) {
            if (mHasWakeupReasons) {
                if (mPowerManager == null) {
                    mPowerManager = (IPowerManager) ServiceManager.getSystemServiceInterface("powerManager");
                }

                if (mPowerManager != null && mWakeupReasonTable.containsKey(pubSubString)) {
                    Log.d(LOG_TAG, "cluster wakeup msg: " + pubSubString);
                    WakeupTableEntryModel model = mWakeupReasonTable.get(pubSubString);
                    mPowerManager.activateClusterWakeLock(model.getClusters(), model.getConditionTimeout(), model.getReleaseReasons());
                } else if (mPowerManager != null && mReleaseReasons.contains(pubSubString)) {
                    Log.d(LOG_TAG, "cluster release msg: " + pubSubString);
                    mPowerManager.releaseClusterWakeLock(pubSubString);
                }
            }
        }
    }

    /**
     * Internal handler for mod system topics, registered as the mod system pub/sub service.
     */
    private final IPubSubHandler mModSystemPubSubImpl = new IPubSubHandler() {

        // Channel/id calls are not served by the in-process handler; only the topic methods below
        // have behaviour, and get returns null.
        @Override
        public void publish(String channel, String id, Object data, Bundle metadata) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void publish(String channel, String id, Object data, Bundle metadata, int correlationId, IMessageObserver observer) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void subscribe(String channel, String id, IMessageListener listener) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void unsubscribe(String channel, String id, IMessageListener listener) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public Object get(String channel, String id) {
            return null;
        }

        // Updates the value cache before notifying, so a listener that reads back during onMessage
        // sees the new value. The correlation id and observer are ignored. A listener failing with
        // RemoteException is removed and the topic's subscription count decreased, keeping the
        // count in line with live listeners.
        @Override
        public void publish(PubSubTopic pubsubTopic, Object message, Bundle metaData, int correlationId, IMessageObserver observer) {
            mDataCache.onMessage(pubsubTopic, message);
            if (mModSystemTopicListeners.hasListeners(pubsubTopic)) {
                Iterator<ITopicMessageListener> iterator = mModSystemTopicListeners.getIterator(pubsubTopic);
                while (iterator.hasNext()) {
                    ITopicMessageListener listener = iterator.next();

                    try {
                        Log.d(LOG_TAG, "Internal: " + listener.toString());
                        listener.onMessage(pubsubTopic, message, metaData);
                    } catch (RemoteException ex) {
                        iterator.remove();
                        SystemPubSubTopic.decreaseSubscriptionCount(pubsubTopic);
                    }
                }
            }
        }

        // Registers the listener, raises the topic's subscription count, and immediately replays
        // the cached value, if any, with null metadata. A failed replay is ignored, so the
        // listener stays registered.
        @Override
        public void subscribe(PubSubTopic pubsubTopic, ITopicMessageListener listener) {
            mModSystemTopicListeners.addListener(pubsubTopic, listener);
            SystemPubSubTopic.increaseSubscriptionCount(pubsubTopic);
            Object value = mDataCache.get(pubsubTopic);
            if (value != null) {
                try {
                    listener.onMessage(pubsubTopic, value, null);
                } catch (RemoteException ex) {
                    // Ignore this
                }
            }
        }

        // Decreases the subscription count, balancing the increase made in subscribe.
        @Override
        public void unsubscribe(PubSubTopic pubsubTopic, ITopicMessageListener listener) {
            mModSystemTopicListeners.removeListener(pubsubTopic, listener);
            SystemPubSubTopic.decreaseSubscriptionCount(pubsubTopic);
        }

        @Override
        public Object get(PubSubTopic pubsubTopic) {
            return mDataCache.get(pubsubTopic);
        }

        // Wakeup handling already happens in the outer topic publish before routing, so this
        // handler needs no observer.
        @Override
        public void setIncomingMessageObserver(IIncomingMessageObserver observer) {
            //do nothing
        }
    };

    /**
     * Registered as serviceManagerObserver in onCreate; each call starts a new waiting thread with
     * the listener wrapped in MessageListenerProxy.
     */
    IServiceMangagerObserver mServiceMgrObserver = new IServiceMangagerObserver() {

        @Override
        public void addServicesReadyObserver(List<String> services, IMessageListener listener) {
            new ServicesReadyObserver(services, new MessageListenerProxy(listener)).start();
        }

    };

    /**
     * One-shot thread that blocks until the named services are available, then sends a single
     * SERVICES_STARTUP_READY message to its listener.
     */
    private static class ServicesReadyObserver extends Thread {

        List<String> mServices;
        IMessageListener mListener;

        /**
         * Only gives each thread a numbered name, such as ServicesReadyObserver_1 for the first
         * one created.
         */
        private static int sThreadCounter = 1;

        public ServicesReadyObserver(List<String> services, IMessageListener listener) {
            super("ServicesReadyObserver_" + (sThreadCounter++));
            mServices = services;
            mListener = listener;
        }

        /**
         * The message carries the awaited service list as its payload; if the listener is gone,
         * the RemoteException is only logged and the thread ends.
         */
        @Override
        public void run() {
            Log.i(LOG_TAG, "ServicesReadyObserver waiting for: " + mServices);
            ServiceManager.waitForSystemServices(mServices);
            Log.i(LOG_TAG, "ServicesReadyObserver send ready for: " + mServices);
            try {
                mListener.onMessage(Channel.MOD_SYSTEM_CHANNEL, SystemPubSubId.ModSystemState.SERVICES_STARTUP_READY, mServices, null);
            } catch (RemoteException ex) {
                Log.i(LOG_TAG, "ServicesReadyObserver listener already dead: " + mServices);
            }
        }

    }

    /**
     * Resolves topic to channel through SystemPubSubTopic, then channel to handler. The result is
     * null for an unknown topic or a channel with no loaded handler, and every topic method treats
     * that as a no-op or a log entry.
     */
    private IPubSubHandler getPubSubHandlerForTopic(PubSubTopic topic) {
        PubSubChannel channel;
        IPubSubHandler handler = null;
        channel = SystemPubSubTopic.getChannel(topic);
        if (channel != null) {
            handler = mTopicChannelRouting.get(channel);
        }
        return handler;
    }
}
