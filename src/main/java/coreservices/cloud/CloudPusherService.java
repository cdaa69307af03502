/*
 * Runs the cloud pusher as a service that sends outgoing publications to the backend over HTTP
 * queues and hands incoming backend notifications to subscribers. onCreate registers two binder
 * services and then waits for the services it depends on. When they are all ready, it reads the
 * active user, starts watching CLAMP_15 and builds the queues from a JSON config file. publish
 * sends each message id to its mapped queue, or to the default queue when the id has no mapping.
 * notifyListeners posts incoming messages to the handler, which passes each one to listeners keyed
 * by string id and by topic. stopPusher undoes the queue and CLAMP_15 setup, and createPusher
 * calls it before building anything.
 */
package coreservices.cloud;

import coreservices.cloud.config.CloudPusherMessageConfigItem;
import coreservices.cloud.config.CloudPusherMessageConfigUrlItem;
import coreservices.cloud.config.CloudPusherQueueConfig;
import coreservices.cloud.config.MessageQueueConfig;
import coreservices.cloud.config.jsonconverter.CloudPusherQueueConfigJsonConverter;
import coreservices.configuration.IConfigurationManagerIntern;
import coreservices.configuration.SystemConfigData;
import coreservices.configuration.SystemConfigData.BackendType;
import coreservices.configuration.SystemConfigData.FeatureFlags;
import coreservices.models.HttpOperation;
import coreservices.net.HttpOnMqttReqHandlerImpl;
import coreservices.net.HttpOnSocksRequestHandlerImpl;
import coreservices.net.HttpRequestHandler;
import coreservices.net.HttpRequestHandlerImpl;
import coreservices.provisioning.IProvisioningManager;
import coreservices.pubsub.Channel;
import coreservices.pubsub.IMessageListener;
import coreservices.pubsub.IMessageObserver;
import coreservices.pubsub.IPubSubHandler;
import coreservices.pubsub.IServiceMangagerObserver;
import coreservices.pubsub.MessageListener;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubHandlerProxy;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.PubSubId.Vehicle;
import coreservices.pubsub.PublicationReportImpl;
import coreservices.pubsub.PublicationReportPubSubTopic;
import coreservices.pubsub.SystemPubSubId;
import coreservices.pubsub.SystemPubSubId.ModSystemState;
import coreservices.token.ITokenService;
import coreservices.users.IUserListListener;
import coreservices.users.IUserListManager;
import coreservices.users.UserData;

import domain.vehicle.v1.models.StatefulBool;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import mitetec.app.Service;
import mitetec.os.Bundle;
import mitetec.os.Handler;
import mitetec.os.IBinder;
import mitetec.os.IInterface;
import mitetec.os.RemoteException;
import mitetec.os.ServiceManager;
import mitetec.util.Log;
import mitetec.util.SubscriptionHandler;

import pubsub.ITopicMessageListener;
import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

/**
 * @see ICloudPusher
 */
public class CloudPusherService extends Service {

    private static final String LOG_TAG = "CloudPusherService";

    /**
     * Looked up lazily by getConfigurationManager; it stays null until a lookup finds the
     * configuration service.
     */
    private IConfigurationManagerIntern mConfigurationManager;
    /**
     * Every notifyListeners call posts onto this handler, so it must exist before either proxy is
     * registered.
     */
    private Handler mHandler = null;
    /**
     * Receives every message id that has no entry in mMessageToQueueMap. It is null before startup
     * completes and after stopPusher, and then publish reports that no pusher was found.
     */
    private CloudPusherQueue mDefaultQueue;
    /**
     * Config entry of the queue flagged as default, returned through getMsgQueueConfig; stopPusher
     * leaves it set.
     */
    private MessageQueueConfig mDefaultMessageQueue = null;

    /**
     * Non-default queues that list at least one message id; stopPusher and the CLAMP_15 listener
     * reach them through this list.
     */
    private final List<CloudPusherQueue> mAdditionalQueues = new ArrayList<>();
    /**
     * Maps a message id to its queue. If two queue entries list the same id, the entry processed
     * later replaces the earlier one.
     */
    private final Map<String, CloudPusherQueue> mMessageToQueueMap = new HashMap<>();


    /**
     * Listeners subscribed by plain message id through mPubSubHandler; a listener is dropped when
     * a dispatch to it throws RemoteException.
     */
    private final SubscriptionHandler<String, IMessageListener> mListeners    = new SubscriptionHandler<>();
    /**
     * Listeners subscribed by topic; they are pruned on RemoteException the same way as
     * mListeners.
     */
    private final SubscriptionHandler<PubSubTopic,ITopicMessageListener> mTopicListeners = new SubscriptionHandler<>();

    /**
     * Single observer told about every incoming id before any listener runs; a new
     * setIncomingMessageObserver call replaces the old one.
     */
    private IPubSubHandler.IIncomingMessageObserver mIncomingMessageObserver;

    /**
     * Keyed by pubSubId and replaced as a whole by setHttpMessageConfig; getMessageConfig reads
     * from it.
     */
    private Map<String, CloudPusherMessageConfigItem> mCloudMessageConfig = new HashMap<>();
    /**
     * Key is the service id directly followed by the operation id, with no separator between them.
     */
    private Map<String, HttpOperation> mHttpOperationsMap = new HashMap<>();

    /**
     * Stored by ICloudPusher.setHttpMessageConfig and readable through getConnectionPassword.
     */
    private String mConnectionPassword = null;
    private IUserListManager mUserListManager = null;
    /**
     * Passed to every queue publish; it is null while the active user is an offline user or the
     * user list service is absent.
     */
    private String mActiveUserMbbId = null;
    private IUserListListener mUserListListener;
    private Messenger mMessenger;
    /**
     * Last known CLAMP_15 value, used to spot a change from false to true.
     */
    private boolean mLastClamp15;

    @Override
    public void onCreate() {
        // Created before the proxies are registered, because a proxy call can reach
        // notifyListeners at once.
        mHandler = new Handler();
        ServiceManager.addService("cloudPusherPubSub", new PubSubHandlerProxy(mPubSubHandler).asBinder());
        ServiceManager.addService("cloudPusherService", new CloudPusherProxy(mCloudPusher).asBinder());
        // Only registers a readiness observer; the queues are built later, inside its callback.
        createPusher();
    }


    @Override
    public void onDestroy() {
        // Both fields are set only if the startup callback found the user list service, so removal
        // is skipped otherwise.
        if(null != mUserListManager && null != mUserListListener && null != ServiceManager.getSystemService("userListService")) {
            mUserListManager.removeUserListListener(mUserListListener);
        }
        // Queues and the CLAMP_15 subscription are released before the binder services disappear.
        stopPusher();
        ServiceManager.removeService("cloudPusherPubSub");
        ServiceManager.removeService("cloudPusherService");
    }

    /**
     * Builds the queues from the cloud queue config file, keeping only entries that match the
     * system backend, and wires each queue to an HTTP handler.
     */
    private void startCloudPusherQueues() {
        CloudPusherQueueConfig queueCfg = null;
        Path filePath = SystemConfigData.getInstance().getCloudQueueConfigFile().toPath();
        try {
            CloudPusherQueueConfigJsonConverter conv = new CloudPusherQueueConfigJsonConverter();
            // The whole file is decoded with the platform default charset. On any exception the
            // failure is logged and queueCfg stays null, so no queue is created and every publish
            // reports no pusher.
            queueCfg = (CloudPusherQueueConfig)conv.fromJsonString(new String(Files.readAllBytes(filePath)));
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Could not read " + filePath + "\n", ex);
        }

        if (null != queueCfg) {
            Map<String,MessageQueueConfig> queueMap = queueCfg.getQueueConfigs();
            if (null != queueMap) {
                // Fetched once and shared by every queue built in this pass.
                ITokenService tokenService = (ITokenService) ServiceManager.getSystemServiceInterface("tokenService");
                BackendType backendType = SystemConfigData.getInstance().getBackendType();

                for (Entry<String, MessageQueueConfig> queueCfgItem : queueMap.entrySet()) {

                    BackendType itemBackendCfg;
                    try {
                        // Matches the exact enum constant name; a missing or unrecognised backend
                        // string becomes UNKNOWN.
                        itemBackendCfg = Enum.valueOf(BackendType.class, queueCfgItem.getValue().getBackendType());
                    } catch (IllegalArgumentException | NullPointerException e) {
                        itemBackendCfg = BackendType.UNKNOWN;
                    }

                    // UNKNOWN entries are accepted on every backend, other entries only on a
                    // matching one. Example: with system backend ATC, entries tagged ATC, MBB and
                    // none give queues for the first and third only.
                    if (BackendType.UNKNOWN == itemBackendCfg || backendType == itemBackendCfg) {
                        // If several entries are flagged default, the one processed last ends up
                        // in mDefaultQueue and mDefaultMessageQueue.
                        if (queueCfgItem.getValue().isDefaultQueue()) {
                            mDefaultMessageQueue = queueCfgItem.getValue();
                            mDefaultQueue = new CloudPusherQueue(this, tokenService,
                                    queueCfgItem.getValue().getRetryTiming(), queueCfgItem.getValue().getRetryRandom(), queueCfgItem.getKey());
                            // Handler precedence: the SOCKS feature flag wins over the entry's
                            // bearer MQTT setting, and plain HTTP is the fallback.
                            if (SystemConfigData.getInstance().isFeatureFlagSet(FeatureFlags.SOCKS_ENABLED)) {
                                Log.d(LOG_TAG,"Starting http on socks");
                                mDefaultQueue.init(new HttpOnSocksRequestHandlerImpl());
                            } else if (queueCfgItem.getValue().isUseBearerMqtt()) {
                                mDefaultQueue.init(new HttpOnMqttReqHandlerImpl());
                            } else {
                                // The encoding follows the entry's backend, not the system's, so
                                // an UNKNOWN entry gets EXI through the default branch.
                                mDefaultQueue.init(new HttpRequestHandlerImpl(getDefaultEncodeing(itemBackendCfg)));
                            }
                            Log.d(LOG_TAG, "Initialized queue as default : " + queueCfgItem.getKey() + " - " + queueCfgItem.getValue());
                        } else {
                            // A non-default entry with a null or empty message list creates no
                            // queue at all.
                            if (null != queueCfgItem.getValue().getMessages() && queueCfgItem.getValue().getMessages().size() > 0) {
                                CloudPusherQueue queue = new CloudPusherQueue(this, tokenService,
                                        queueCfgItem.getValue().getRetryTiming(), queueCfgItem.getValue().getRetryRandom(), queueCfgItem.getKey());
                                mAdditionalQueues.add(queue);
                                if (SystemConfigData.getInstance().isFeatureFlagSet(FeatureFlags.SOCKS_ENABLED)) {
                                    queue.init(new HttpOnSocksRequestHandlerImpl());
                                } else if (queueCfgItem.getValue().isUseBearerMqtt()) {
                                    queue.init(new HttpOnMqttReqHandlerImpl());
                                } else {
                                    queue.init(new HttpRequestHandlerImpl(getDefaultEncodeing(itemBackendCfg)));
                                }
                                // Routes each listed id to this queue and overwrites any mapping
                                // an earlier entry made.
                                for (String msg : queueCfgItem.getValue().getMessages()) {
                                    mMessageToQueueMap.put(msg, queue);
                                }
                                Log.d(LOG_TAG, "Initialized queue: " + queueCfgItem.getKey() + " - " + queueCfgItem.getValue());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Chooses the message encoding for a backend type; any type not listed falls back to EXI.
     */
    private HttpRequestHandler.BackendMsgEncoding getDefaultEncodeing(final BackendType backendTypeCfg){
        HttpRequestHandler.BackendMsgEncoding ret;
        switch (backendTypeCfg){
            case MBB:
                ret = HttpRequestHandler.BackendMsgEncoding.EXI;
                break;
            case ATC:
                ret = HttpRequestHandler.BackendMsgEncoding.JSON;
                break;
            case WIRELESSCAR:
                ret = HttpRequestHandler.BackendMsgEncoding.PROTOBUF;
                break;
            default:
                ret = HttpRequestHandler.BackendMsgEncoding.EXI;
                break;
        }

        return ret;
    }

    private void createPusher() {
        // Clears any earlier queues and subscription, so calling this twice does not leave two
        // sets running.
        stopPusher();
        ArrayList<String> services = new ArrayList<>();
        services.add("messengerService");
        services.add("diagnosticService");
        services.add("tokenService");
        services.add("configurationService");
        services.add("clockService");
        services.add("userListService");

        //Wait until all required services where started
        IServiceMangagerObserver observer = (IServiceMangagerObserver) ServiceManager.getSystemServiceInterfaceEx("serviceManagerObserver");
        // The callback acts only on SERVICES_STARTUP_READY. Until it has run there are no queues,
        // and publish reports that no pusher was found.
        observer.addServicesReadyObserver(services, new IMessageListener() {
            @Override
            public void onMessage(Channel channel, PubSubId id, Object model, Bundle metaData) {
                if (ModSystemState.SERVICES_STARTUP_READY.equals(id)) {
                    //Create the different queues. Initialize the defaultQueue at first
                    Log.i(LOG_TAG, "Starting Creating Pusher");
                    // The user list service is optional; without it no listener is added and
                    // mActiveUserMbbId stays null.
                    IBinder binder = ServiceManager.getSystemService("userListService");
                    if (binder != null) {
                        mUserListManager = (IUserListManager)binder.queryInterface("coreservices.users.IUserListManager");
                        UserData user = mUserListManager.getActiveUser();
                        // An offline user maps to null, so queues publish without a user id.
                        mActiveUserMbbId = user.isOfflineUser() ? null : user.getMBBId();
                        // Only onActiveUserChanged does anything; it keeps the id passed to
                        // publish up to date.
                        mUserListListener = new IUserListListener() {

                            @Override
                            public void onUserChanged(UserData user) {
                            }

                            @Override
                            public void onUserAdded(UserData user) {
                            }

                            @Override
                            public void onUserDeleted(UserData user) {
                            }

                            @Override
                            public void onActiveUserChanged(UserData user) {
                                mActiveUserMbbId = user.isOfflineUser() ? null : user.getMBBId();
                            }
                        };
                        mUserListManager.addUserListListener(mUserListListener);
                    }
                    mMessenger = new Messenger();
                    // Reads the current value so that the first change is measured against the
                    // real state; an absent value counts as false.
                    StatefulBool clamp15 = (StatefulBool) mMessenger.get(Channel.VEHICLE_CHANNEL, Vehicle.CLAMP_15);
                    mLastClamp15 = clamp15 != null ? clamp15.getValue(): false;
                    // Subscribes before the queues exist; the listener's null check and the empty
                    // list cover that gap.
                    mMessenger.subscribe(Channel.VEHICLE_CHANNEL,Vehicle.CLAMP_15, mVehicleMessageListener);
                    startCloudPusherQueues();
                }
            }
        });
    }

    private void stopPusher() {
        if (null != mMessenger) {
           // Unsubscribes only if startup created a messenger.
           mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL,Vehicle.CLAMP_15, mVehicleMessageListener);
        }

        if (null != mDefaultQueue) {
            mDefaultQueue.stop();
            mDefaultQueue = null;
        }

        for (CloudPusherQueue queue : mAdditionalQueues) {
            if (null != queue) {
                queue.stop();
            }
        }
        // After both lists are cleared and mDefaultQueue is null, publish finds no queue and
        // reports an error.
        mAdditionalQueues.clear();
        mMessageToQueueMap.clear();
    }

    /**
     * Returns the message configuration for the given id.
     * @param id identifier of the message
     * @return message for the id, or null
     */
    CloudPusherMessageConfigItem getMessageConfig(final String id) {
        // Returns null for an unknown id and for every id until setHttpMessageConfig has run.
        return mCloudMessageConfig.get(id);
    }

    /**
     * Resets the backoff delays of all queues when CLAMP_15 turns on. Example: false to true
     * resets them, while true to true and true to false leave them alone.
     */
    private MessageListener mVehicleMessageListener = new MessageListener() {
        @Override
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
            if (Vehicle.CLAMP_15.equals(id)) {
                StatefulBool clamp15 = (StatefulBool) message;
                boolean oldClamp15 = mLastClamp15;
                // A null payload counts as false, so a later true value counts as a rising edge.
                mLastClamp15 = null != clamp15 ? clamp15.getValue() : false;
                if (! oldClamp15 && mLastClamp15) {
                    if (null != mDefaultQueue) {
                        mDefaultQueue.resetBackoffDelays();
                    }
                    for (CloudPusherQueue queue : mAdditionalQueues) {
                        queue.resetBackoffDelays();
                    }
                }
            }
        }
    };


    /**
     * Pub/sub face served under the name cloudPusherPubSub. Both get methods return null, and the
     * channel arguments are ignored, so subscriptions are keyed by id or topic alone.
     */
    private final IPubSubHandler mPubSubHandler = new IPubSubHandler() {
        @Override
        public Object get(String channel, String id) {
            return null;
        }

        @Override
        public void subscribe(String channel, String id, IMessageListener listener) {
            // The channel plays no part here, so listeners on the same id in different channels
            // share one entry.
            mListeners.addListener(id, (IInterface) listener);
        }

        @Override
        public void unsubscribe(String channel, String id, IMessageListener listener) {
            mListeners.removeListener(id, (IInterface) listener);
        }

        @Override
        public void publish(String channel, String id, Object metadata, Bundle bundle) {
            // Publishes without tracking: publication id -1 and no observer.
            CloudPusherService.this.publish(id, metadata, bundle, -1, null);
        }

        @Override
        public void publish(String channel, String id, Object model, Bundle metadata, int publicationId, IMessageObserver observer) {
            CloudPusherService.this.publish(id, model, metadata, publicationId, observer);
        }

        @Override
        public void publish(PubSubTopic pubsubTopic, Object model, Bundle metadata, int publicationId, IMessageObserver observer) {
            // The topic's string form serves as the message id, so topic and plain-id publishes
            // share the same queue mapping.
            CloudPusherService.this.publish(pubsubTopic.toString(), model, metadata, publicationId, observer);
        }

        @Override
        public void subscribe(PubSubTopic pubsubTopic, ITopicMessageListener listener) {
            mTopicListeners.addListener(pubsubTopic, (IInterface)listener);
        }

        @Override
        public void unsubscribe(PubSubTopic pubsubTopic, ITopicMessageListener listener) {
            mTopicListeners.removeListener(pubsubTopic, (IInterface) listener);
        }

        @Override
        public Object get(PubSubTopic pubsubTopic) {
            return null;
        }

        @Override
        public void setIncomingMessageObserver(IPubSubHandler.IIncomingMessageObserver observer) {
            mIncomingMessageObserver = observer;
        }
    };

    /**
     * Implementation behind CloudPusherProxy; each call forwards to the service's own methods.
     */
    private final ICloudPusher mCloudPusher = new ICloudPusher() {

        /**
         * Notifies the listeners in the provided channel about a specific event or
         * request.
         *
         * @param channel PubSubChannel or message queue
         * @param id The requested operation or the occurred event.
         * @param message The event to be send to the listeners
         * @param metadata The annotated metadata as bundleData
         */
        @Override
        public void notifyListeners(String channel, String id, Object message, Bundle metadata) {
            CloudPusherService.this.notifyListeners(channel, id, message, metadata);
        }

        /**
         * Notifies the listeners about a specific event or request.
         *
         * @param channel PubSubChannel or message queue
         * @param id The requested operation or the occurred event.
         * @param message The event to be send to the listeners
         */

        @Override
        public void notifyListeners(String channel, String id, Object message) {
            // The three-argument form is the four-argument one with null metadata.
            CloudPusherService.this.notifyListeners(channel, id, message, null);
        }

        @Override
        public void setHttpMessageConfig(List<CloudPusherMessageConfigUrlItem> config, String connectionPassword) {
            // The message config is replaced first and the password second; the list must not be
            // null, because setHttpMessageConfig iterates it.
            CloudPusherService.this.setHttpMessageConfig(config);
            CloudPusherService.this.setConnectionPassword(connectionPassword);
        }

        @Override
        public MessageQueueConfig getMsgQueueConfig(){
            return CloudPusherService.this.getMsgQueueConfig();
        }

    };

    /**
     * Actual publishing method. Searches for the corresponding queue.
     * If none is found the onError method of the publicationObserver is called.
     *
     * @param id Id of the message
     * @param model model to be sent
     * @param metadata the annotated metadata as bundleData
     * @param publicationId publication id
     * @param observer observer callback for success and errors
     */
    private void publish(String id, Object model, Bundle metadata, int publicationId, IMessageObserver observer) {
       // foundPusher ends up false when no queue exists or when the chosen queue's publish returns
       // false.
       boolean foundPusher = false;
       // A mapped id never falls back to the default queue, even if its own queue returns false.
       if (null != mMessageToQueueMap.get(id)) {
            foundPusher = mMessageToQueueMap.get(id).publish(id, model, metadata, mActiveUserMbbId, publicationId, observer);
        } else if (null != mDefaultQueue) {
            foundPusher = mDefaultQueue.publish(id,model, metadata, mActiveUserMbbId, publicationId, observer);
        }

        if (!foundPusher) {
            Log.d(LOG_TAG, "Found no pusher for message " + id);
            if (observer != null) {
                // The report carries code -1 and the same text as the log line.
                PublicationReportImpl publicationReport = new PublicationReportImpl(-1, "Found no pusher for message " + id);
                // The observer gets onError twice for the same publication id, once with each
                // report type.
                observer.onError(publicationId, publicationReport);
                observer.onError(publicationId, new PublicationReportPubSubTopic(publicationReport));
            }
        }
    }

    /**
     * Keeps trying the lookup on later calls until it succeeds, and then reuses the cached
     * manager.
     */
    private IConfigurationManagerIntern getConfigurationManager() {
        if (mConfigurationManager == null) {
            IBinder cmBinder = ServiceManager.getSystemService("configurationService");
            if (cmBinder != null) {
                mConfigurationManager = (IConfigurationManagerIntern) cmBinder.queryInterface("coreservices.configuration.IConfigurationManager");
            }
        }
        return mConfigurationManager;
    }

    /**
     * Posts onNotifyListeners to the service handler
     * @param channel channel
     * @param id message id
     * @param model message data
     * @param metadata message metadata
     */
    void notifyListeners(String channel, String id, Object model, Bundle metadata) {
        // The caller returns before any listener runs; dispatch happens later through mHandler.
        mHandler.post(() -> {
            onNotifyListeners(channel, id, model, metadata);
        });
    }

    /**
     * Interprets the message notifications
     * from the notify header
     *
     * @param xNotifyHeaderValue X-notify header from server response
     */
    void handleXNotifyHeaderValue(String xNotifyHeaderValue) {
        // Null or empty values are ignored. The value is split on commas and each token is
        // trimmed, so "SL, JOBS" refreshes the service list and then pulls jobs. Unknown tokens do
        // nothing, and a repeated token triggers its action again.
        if (null != xNotifyHeaderValue && xNotifyHeaderValue.length() > 0) {
            String[] notifications = xNotifyHeaderValue.split(",");
            for (String notify : notifications) {

                if ("SL".equals(notify.trim())) {
                    getConfigurationManager().getServiceListFromBackend();
                } else if ("JOBS".equals(notify.trim())) {
                    // Job pulling is skipped when the job list manager service is not registered.
                    IBinder jobsBinder = ServiceManager.getSystemService("cloudJobListManager");
                    if (null != jobsBinder) {
                        ICloudJobListManager cloudJobListManager = (ICloudJobListManager) jobsBinder
                                .queryInterface("coreservices.cloud.ICloudJobListManager");
                        cloudJobListManager.pullJobs();
                    }
                } else if ("OV".equals(notify.trim())) {
                    // A new broker is created for each OV token, and it publishes with a null
                    // model.
                    MessageBroker broker = new MessageBroker();
                    broker.publish(SystemPubSubTopic.User.OWNER_VERIFICATION_NOTIFY, null);
                }
            }
        }
    }

    /**
     * Reports an authentication failure by resetting the provisioning
     */
    void reportAuthFailure() {
        IProvisioningManager provisioningManager = (IProvisioningManager) ServiceManager.getSystemServiceInterface("provisioningService");
        // Provisioning is reset only if the provisioning service is available.
        if (provisioningManager != null) {
            provisioningManager.resetProvisioning();
        }
    }

    /**
     * Check for an updated Servicelist from online backend.
     */
    void checkOnlineServiceList() {
        IConfigurationManagerIntern configManager = getConfigurationManager();
        if (configManager != null) {
            configManager.getServiceListFromBackend();
        }    
    }
    
    /**
     * Notifies the listeners in the provided channel about a specific event or
     * request.
     *
     * @param channel  PubSubChannel
     * @param id       The requested operation or the occurred event.
     * @param model    The event to be send to the listeners
     * @param metadata The annotated metadata as bundleData
     */
    private void onNotifyListeners(String channel, String id, Object model, Bundle metadata) {

        // Runs for every incoming id, even when no listener matches.
        if (mIncomingMessageObserver != null) {
            mIncomingMessageObserver.messageArrived(id);
        }

        boolean listenerFound = false;

        if (mListeners.hasListeners(id)) {
            listenerFound = true;
            // The string id is converted to a PubSubId for each listener call.
            Iterator<IMessageListener> iterator = mListeners.getIterator(id);

            while (iterator.hasNext()) {
                IMessageListener listener = iterator.next();
                try {
                    listener.onMessage(new Channel(channel), SystemPubSubId.getPubSubIdForString(id), model, metadata);
                } catch (RemoteException ex) {
                    // Removing through the iterator drops the failed listener without disturbing
                    // the rest of the loop.
                    iterator.remove();
                }
            }
        }

        // The same id is also looked up as a topic, so one message can reach both listener sets.
        PubSubTopic topic = SystemPubSubTopic.getPubSubTopicForString(id);
        if (mTopicListeners.hasListeners(topic)) {
            listenerFound = true;
            Iterator<ITopicMessageListener> iterator = mTopicListeners.getIterator(topic);
            while (iterator.hasNext()) {
                ITopicMessageListener listener = iterator.next();
                try {
                    listener.onMessage(topic, model, metadata);
                } catch (RemoteException ex) {
                    iterator.remove();
                }
            }
        }

        // A message with no listener is only logged and then dropped.
        if (!listenerFound) {
            Log.d(LOG_TAG, "No listeners for message " + id);
        }
    }

    /**
     * Sets the message configuration and the HTTP operation mapping from the given list.
     * @param list List of configuration CloudPusherMessageConfigUrlItem
     */
    private void setHttpMessageConfig(List<CloudPusherMessageConfigUrlItem> list) {

        String log = "MSG BE HTTP CONFIG setHttpMessageConfig:";
        // Built in local maps and assigned at the end, so entries from an earlier call do not
        // carry over.
        Map<String, CloudPusherMessageConfigItem> cloudMessageConfig = new HashMap<>();
        Map<String, HttpOperation> httpOperationsMap = new HashMap<>();

        for(CloudPusherMessageConfigUrlItem item : list){
            // Null items and items without a message config are skipped; for a repeated pubSubId
            // the later item wins.
            if(null != item && null != item.getMsgConfig()){
                cloudMessageConfig.put(item.getMsgConfig().getPubSubId(), item.getMsgConfig());
                if(null != item.getHttpOperation()){
                    // Example key: service id "svc" and operation id "op1" give "svcop1", the form
                    // getHttpOperationFromMapping expects.
                    httpOperationsMap.put(item.getMsgConfig().getServiceId() + item.getMsgConfig().getOperationId(), item.getHttpOperation());
                    log += "\n" + item.getMsgConfig().getPubSubId() + " - " + item.getMsgConfig().getServiceId() + " " + item.getMsgConfig().getOperationId() + " -> " + item.getHttpOperation();
                }else{
                    // Items without an HTTP operation still enter the message config but get no
                    // operation mapping.
                    log += "\n" + item.getMsgConfig().getPubSubId() + " - " + item.getMsgConfig().getServiceId() + " " + item.getMsgConfig().getOperationId() + " -> without operation";}
            }
        }

        mCloudMessageConfig = cloudMessageConfig;
        mHttpOperationsMap = httpOperationsMap;
        Log.d(LOG_TAG, log);
    }


    /**
     * Returns the HTTP operation mapped to the given key
     * @param key service id followed by operation id
     * @return mapped HTTP operation, or null
     */
    HttpOperation getHttpOperationFromMapping(String key) {
        // The key must match the concatenation built in setHttpMessageConfig; any other key
        // returns null.
        return mHttpOperationsMap.get(key);
    }

    MessageQueueConfig getMsgQueueConfig() {
        // Null until startCloudPusherQueues has processed an entry flagged as default.
        return mDefaultMessageQueue;
    }

    public String getConnectionPassword() {
        return mConnectionPassword;
    }

    public void setConnectionPassword(final String connectionPassword) {
        mConnectionPassword = connectionPassword;
    }
}
