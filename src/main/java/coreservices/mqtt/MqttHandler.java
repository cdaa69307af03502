package coreservices.mqtt;

import coreservices.cloud.ICloudPusher;
import coreservices.codec.Codec;
import coreservices.configuration.IConfigurationManagerIntern;
import coreservices.configuration.SystemConfigData;
import coreservices.configuration.SystemConfigData.BackendType;
import coreservices.models.MqttBroker;
import coreservices.net.DataConnectionListener;
import coreservices.net.DataConnectionState;
import coreservices.power.IPowerManager;
import coreservices.power.IPowerStateListener;
import coreservices.pubsub.Channel;
import coreservices.pubsub.ChannelIntern;
import coreservices.pubsub.IMessageListener;
import coreservices.pubsub.IMessageObserver;
import coreservices.pubsub.IMessenger;
import coreservices.pubsub.IServiceMangagerObserver;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.PublicationReportPubSubTopic;
import coreservices.pubsub.SystemPubSubId;
import coreservices.token.ITokenHandler;
import coreservices.token.ITokenService;
import coreservices.token.Token;
import coreservices.users.IUserListListener;
import coreservices.users.IUserListManager;
import coreservices.users.UserData;
import coreservices.util.NativeLibWrapper;

import domain.backend.mbb.v1.models.presence_v1.proto.PresenceV1TypesV1M0B0.OnlineState;
import domain.backend.mbb.v1.models.presence_v1.proto.PresenceV1UserStateV1M0B1.UserState;
import domain.backend.mbb.v1.models.presence_v1.proto.PresenceV1VehicleStateV1M0B0.VehicleState;
import domain.vehicle.v1.models.Null;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import mitetec.os.Bundle;
import mitetec.os.Handler;
import mitetec.os.HandlerThread;
import mitetec.os.IBinder;
import mitetec.os.InterfaceBinderException;
import mitetec.os.RemoteException;
import mitetec.os.ServiceManager;
import mitetec.telephony.SmsListener;
import mitetec.telephony.SmsMessage;
import mitetec.telephony.TelephonyManager;
import mitetec.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import pubsub.SystemPubSubTopic;

/**
 * Subclasses build the outgoing messages (createMqttPublishMessage) and consume incoming ones
 * (handleMessageArrived); connection, subscription, queueing and retry logic all live here. The
 * thread's looper backs mHandler, which exists only after start(), so schedule methods that find
 * it null drop their work, except scheduleChangeState, which starts the thread itself.
 */
public abstract class MqttHandler extends HandlerThread {

    /**
     * (non-javadoc) QoS code returned by the MQTT broker when a subscription failed.
     */
    private static final int SUBSCRIPTION_FAILURE_QOS_CODE = 128;

    protected static final int DEFAULT_PUBLISH_TTL = 120;
    protected static final int DEFAULT_PUBLISH_TRIES = 3;

    /** Unacknowledged messages older than this trigger a reconnect. */
    protected static final int MESSAGE_QUEUEING_MAX_TIME_IN_MS = 25000;
    /**
     * Interval at which processQueues reposts itself while any of the publish, unacknowledged or
     * retry queues still holds a message.
     */
    protected static final int PUBLISH_RUNNABLE_EXECUTION_DELAY_MS = 1000;

    private static final String LOCALHOST = "tcp://127.0.0.1:%d";

    /**
     * Shared by every handler in the process and keyed by scope (null and empty scope share the
     * key ""), it records which handlers asked for the AP wake lock. The acquire message is
     * published only when the map goes to a single entry, and the release only when the sole entry
     * left is the caller's own.
     */
    private static final Map<String, Boolean> sWakeLockStateMap = new ConcurrentHashMap<>();
    /**
     * Epoch second after which the next acquireApWakeLock clears the shared map before adding its
     * own entry; 0 means no acquire has happened yet.
     */
    private static final AtomicInteger sLockStateTimeToLiveSec = new AtomicInteger(0);
    /**
     * Counts published acquire messages; it is only used in the log line.
     */
    private static final AtomicInteger sAcquireWakeLockCounter = new AtomicInteger();

    /**
     * Written by the data-connection listener and read from Paho callback threads and the debounce
     * runnable, hence volatile.
     */
    private volatile boolean mBackendDataConnectionState = false;

    /**
     * Used only to publish the wake-lock acquire and release messages on the power-manager
     * channel.
     */
    private Messenger mMessenger = new Messenger();

    protected final String mLogTag;
    private final BackendType mBackendType;

    /**
     * Replaced by handleEvent before the forced disconnect, so the following reconnect uses the
     * new URL, credentials and options.
     */
    protected MqttBroker mBroker;
    private String mScope;
    /**
     * One options object reused for every connect; updateConnectOptions refreshes it from mBroker,
     * and a purge flips its clean-session flag temporarily.
     */
    protected final MqttConnectOptions mConnectOptions = new MqttConnectOptions();
    protected Handler mHandler;

    /**
     * Back-off level 0 to 3 and the try count within the level; getReconnectDelay advances them
     * and resetReconnectDelay zeroes both after a successful connect or an incoming SMS.
     */
    private int mConnectBackoff = 0;
    protected int mConnectTry = 0;

    /**
     * Set on the ABOUT_TO_STOP power state; processQueues then moves to DISCONNECTING as soon as
     * all three queues are empty.
     */
    protected boolean mIsAboutToShutdown = false;

    /**
     * Set once by handleRemoveListenersAndCallbacks; afterwards connect() does nothing and
     * getNextState turns CONNECTED into DISCONNECTING.
     */
    private boolean mIsAboutToClose = false;

    /**
     * Replaced on every connect; closePahoClient sets it to null first, so isConnected reports
     * false between closing the old client and creating the next one.
     */
    private IMqttAsyncClient mClient;

    /**
     * Created per client in connect() and handed to the Paho client; closePahoClient waits for it
     * and shuts it down.
     */
    private ScheduledExecutorService mExecutorService;
    private MemoryPersistence mMemoryPersistence;
    /**
     * Session-present flag from the last CONNACK; handleConnectionComplete uses it to choose
     * between rebuilding all subscriptions and reconciling the existing ones.
     */
    private boolean mSessionPresent = false;

    /**
     * Obtained lazily by getAccessToken once the token service reports ready, then reused for
     * every later token request.
     */
    private ITokenService mTokenService;
    /**
     * True while one retry round for failed subscriptions is outstanding; a failure during that
     * round is only logged and the topics stay unsubscribed until the next reconnect.
     */
    private boolean mIsSubcriptionRetryActive = false;

    protected final ICloudPusher mCloudPusher;
    protected final IMqttService mMqttService;

    /**
     * Read once at construction; part of the MBB client-id hash built in connect().
     */
    private final String mDeviceDiagAddress;

    /**
     * Both builders are cleared and reused for each presence message in handleSendVehicleStates.
     */
    private final VehicleState.Builder mVehicleStateBuilder = VehicleState.newBuilder();
    private final UserState.Builder mUserStateBuilder = UserState.newBuilder();

    /**
     * processQueues keeps publishing while the map holds at most 50 entries, and adds one more
     * after the check, so up to 51 messages can be unacknowledged at once.
     */
    private static final int MAX_UNACK_MESSAGES = 50;

    protected final MqttPublishMessage.Builder mBuilder = new MqttPublishMessage.Builder();

    private final IPowerManager mPowerManagerService;
    private TelephonyManager mTelephonyManager;

    /**
     * Topics believed subscribed on the current client. Entries are added on SUBACK, removed when
     * an unsubscribe is sent, and compared with the routes on a session-present reconnect; the
     * package-private getter returns this live set, not a copy.
     */
    private Set<String> mActiveSubscriptions = new HashSet<>();
    /**
     * MBB id of the active user, or null when the active user is the offline user; used for user
     * presence messages.
     */
    private String mActiveMbbUserId;
    IUserListManager mUserListManagerService;

    /**
     * Time of the last debounced connect attempt; starting at 0 lets the first backend-connected
     * event pass the threshold at once.
     */
    private volatile long mTimeOfLastBackendConnection;

    /**
     * Backend-connected events closer together than 5000 ms than the last attempt are delayed to
     * the end of the window instead of each starting a connect.
     */
    private static final long DEBOUNCE_THRESHOLD_IN_MS = 5000;
    /**
     * True from the moment the debounce runnable is posted until it starts running, so at most one
     * is pending at a time.
     */
    private AtomicBoolean mConnectionDebounceRunnableStarted;

    /**
     * Callers remove pending copies before posting so that bursts of new messages do not stack
     * many queue passes.
     */
    private Runnable mPublishRunnable = () -> {
        processQueues();
    };

    /**
     * Kept as fields so removeCallbacks can cancel a pending reconnect or the delayed forced
     * disconnect.
     */
    private Runnable mReconnectRunnable = () -> {
        goToState(MQTTHandlerStates.CONNECTING);
    };

    private Runnable mDisconnectRunnable = () -> {
        goToState(MQTTHandlerStates.DISCONNECTING);
    };

    private enum MQTTHandlerStates {
	IDLE,
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    /**
     * Starts at IDLE and is written only inside goToState.
     */
    private MQTTHandlerStates mCurrentMQTTState = MQTTHandlerStates.IDLE;


    /**
     * True during the first reconnect of a purge; while set, reaching CONNECTED skips
     * handleConnectionComplete so nothing is resubscribed or published on the clean session.
     */
    private boolean mIsPurgeActive = false;

    /**
     * Different event types that could occur during the MQTTHandler processes that are determined
     * by calls from the MQTT Broker Manager
     */
    public enum BrokerEvents {
	/**
	 * Any event handed to handleEvent forces a disconnect; once DISCONNECTED, getNextState
	 * reconnects and resets the event to NONE, except PURGE, which needs two rounds.
	 */
	URL_CHANGED,
        BROKER_INFO_UPDATED,
        PURGE,
        NONE
    }

    /** Currently handled event */
    public BrokerEvents mActiveEvent = BrokerEvents.NONE;

    /**
     * Concurrent deque because schedulePublish adds from caller threads while processQueues drains
     * on the handler thread; retries and messages waiting on a response-topic subscription go to
     * the front.
     */
    protected final Deque<MqttPublishMessage> mPublishQueue = new LinkedBlockingDeque<MqttPublishMessage>();
    /**
     * Keyed by the message contextId; entries are added right before publishing and removed on
     * PUBACK, failure or timeout, and Paho callback threads read and remove entries too, hence the
     * concurrent map.
     */
    protected final Map<Long, MqttPublishMessage> mUnacknowledgedMessages = new ConcurrentHashMap<Long, MqttPublishMessage>();
    /**
     * Plain list, accessed by runnables posted to the handler thread; entries wait here until
     * their next-retry time passes.
     */
    protected final List<MqttPublishMessage> mRetryQueue = new LinkedList<MqttPublishMessage>();

    /**
     * Prefixes for tagging different statements for logging purposes when the MQTTHandler is
     * responsible for sending or retrieving data from the MQTT brokers
     */
    protected class LOG_STRINGS {
	static final String DEFAULT = "MSG BE MQTT ";
        static final String PUBLISH_INFO = "MSG BE MQTT TO INFO: ";
        static final String PUBLISH_CONTENT = "MSG BE MQTT TO CONTENT: ";
        static final String MESSAGE_ARRIVED_INFO = "MSG BE MQTT FROM INFO: ";
        static final String MESSAGE_ARRIVED_CONTENT = "MSG BE MQTT FROM CONTENT: ";
        static final String MQTT_STATUS = "MSG BE MQTT STATUS: ";
        static final String SUBSCRIBE = "MSG BE MQTT SUBSCRIBE: ";
        static final String SUBACK = "MSG BE MQTT SUBACK: ";
        static final String UNSUB = "MSG BE MQTT UNSUB: ";
        static final String UNSUBACK = "MSG BE MQTT UNSUBACK: ";
        static final String PUBLISH = "MSG BE MQTT PUBLISH: ";
        static final String PUBACK = "MSG BE MQTT PUBACK: ";
        static final String HTTP_MQTT = "MSG BE MQTT  HANDLE HTTP:";
        static final String HANDLE_BACKENDCONNECTION = "MSG BE MQTT HANDLE BACKEND CONNECTION:";
    }

    /**
     * Connection-level Paho callback, installed on each new client in connect() and removed in
     * closePahoClient so a closed client cannot report into this handler.
     */
    private final MqttCallbackExtended mCallback = new MqttCallbackExtended() {

        public void connectComplete(boolean reconnect, String brokerAddress) {
            Log.i(mLogTag, "connectComplete " + brokerAddress);

            // A pending delayed reconnect would otherwise tear down the connection that was just
            // made; resetting back-off makes the next loss start again at 3 to 5 seconds.
            mHandler.removeCallbacks(mReconnectRunnable);
            resetReconnectDelay();
            // This callback runs on a Paho thread, so the state change is posted to the handler
            // thread rather than run here.
            scheduleChangeState(MQTTHandlerStates.CONNECTED);
        }

        public void connectionLost(Throwable ex) {
            // The wake lock is only requested while the backend link is up; without it
            // handleReconnect waits for the data-connection listener anyway.
            if(mBackendDataConnectionState) {
                acquireApWakeLock(mBackendDataConnectionState);
            }
            Log.w(mLogTag, "connectionLost", ex);
            // Raises the back-off level, so repeated losses wait longer each time.
            scheduleReconnect(true);
        }

        public void deliveryComplete(IMqttDeliveryToken deliveryToken) {
            Log.i(mLogTag, "deliveryComplete " + Arrays.toString(deliveryToken.getTopics()));
        }

        public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
            // Keeps the AP awake long enough for the posted handleMessageArrived to run.
            MqttHandler.this.setTemporaryApWakeLock();
            Log.i(mLogTag, "messageArrived " + topic);
            scheduleMessageArrived(topic, mqttMessage);
        }
    };

    private final IMqttActionListener mConnectionCallback = new IMqttActionListener() {

        // Only records the session-present flag; the move to CONNECTED comes from connectComplete
        // on mCallback.
        public void onSuccess(IMqttToken asyncActionToken) {
            /* CONNACK packet should have session present field, otherwise default = false */
            mSessionPresent = asyncActionToken.getSessionPresent();
            Log.i(mLogTag, LOG_STRINGS.DEFAULT + "CONNACK - onSuccess: session present=" + mSessionPresent);
        }

        public void onFailure(IMqttToken asyncActionToken, Throwable ex) {
            Log.w(mLogTag, "MSG BE MQTT CONNACK - onFailure", ex);
            // The reconnect is posted after the back-off delay and DISCONNECTED immediately, so
            // the handler is DISCONNECTED when CONNECTING is attempted; goToState ignores a move
            // to the state it is already in.
            scheduleReconnect(true);
            scheduleChangeState(MQTTHandlerStates.DISCONNECTED);
        }
    };

    /**
     * Called from handleDisconnect after the client is closed; the completion step runs as a
     * separate runnable on the handler thread.
     */
    private void scheduleDisconnectionComplete() {
        Runnable handleDisconnectionCompleteRunnable = () -> {
            handleDisconnectionComplete();
        };

        if (mHandler != null) {
            mHandler.post(handleDisconnectionCompleteRunnable);
        }
    }

    /**
     * Unacknowledged messages without a timeout go back to the publish queue because the closed
     * client will never acknowledge them, and they are resent after the next connect.
     */
    private void handleDisconnectionComplete() {
        /* Former unacknowledged messages at this point do have to be re-scheduled (to the publish queue),
         * since there might be persistent routes waiting. */
        moveAllUnackMessagesToPublish();

        List<MqttRoute> routesForThisHandler = mMqttService.getRoutesForMqttHandler(mBroker.getBrokerId(), mScope);

        /* If routemap is empty, quit the handler */
        if(routesForThisHandler.isEmpty() && !getBroker().isPersistent()) {
            // With no routes left for this broker and scope and a non-persistent broker, the
            // handler unregisters itself and its thread quits; otherwise it stays DISCONNECTED,
            // where getNextState may reconnect for a pending event.
            handleRemoveListenersAndCallbacks();
            handleQuitAndRemoveReference();
        }else {
            scheduleChangeState(MQTTHandlerStates.DISCONNECTED);
        }
    }

    private final IMqttActionListener mSubscribeCallback = new IMqttActionListener() {

        public void onSuccess(IMqttToken subscribeToken) {
            Log.i(mLogTag, LOG_STRINGS.SUBACK + " - onSuccess topics=" + Arrays.toString(subscribeToken.getTopics()) + ", QoS=" + Arrays.toString(subscribeToken.getGrantedQos()));

            /* grantedQos is expected to be accurate, but sometimes field is null */
            if(subscribeToken.getGrantedQos() == null){
                // A SUBACK without granted QoS values is treated as unusable: the retry round ends
                // and the connection is rebuilt.
                mIsSubcriptionRetryActive = false;
                scheduleReconnect(true);
            }else if (subscribeToken.getUserContext() instanceof Long && mHandler != null) {
                // A Long user context marks a subscribe issued by processQueues for a message's
                // response topic; the topic is recorded and that message goes back to the front of
                // the publish queue.
                mActiveSubscriptions.addAll(Arrays.asList(subscribeToken.getTopics()));
                schedulePublish((Long) subscribeToken.getUserContext());
            }else{
                // Route subscriptions are checked topic by topic on the handler thread.
                scheduleSubscriptionSuccess(subscribeToken);
            }
        }

        public void onFailure(IMqttToken subscribeToken, Throwable ex) {
            Log.w(mLogTag, LOG_STRINGS.SUBACK + " - onFailure " + Arrays.toString(subscribeToken.getTopics()), ex);

            // The message whose response topic could not be subscribed is reported with result -1
            // and dropped from the unacknowledged map.
            if (subscribeToken.getUserContext() instanceof Long) {
                notifyError(mUnacknowledgedMessages.get((Long) subscribeToken.getUserContext()), -1, "Subscribe to response topic failed");
                mUnacknowledgedMessages.remove((Long) subscribeToken.getUserContext());
            }else if(mIsSubcriptionRetryActive || subscribeToken.getTopics() == null){
                //subscribe retry was sent and failed OR
                //topics are missing
                Log.d(mLogTag, LOG_STRINGS.SUBACK + "- onFailure: Ignoring failed topics " + Arrays.toString(subscribeToken.getTopics()));
                // Giving up here avoids an endless retry loop; the topics are subscribed again on
                // the next reconnect from the routes.
                mIsSubcriptionRetryActive = false;
            }else{
                    scheduleSubscriptionFailure(subscribeToken);
            }
        }
    };

    /** Runnables for tracking subscription success/failure api
     *
     * @param subscribeToken
     */
    private void scheduleSubscriptionSuccess(IMqttToken subscribeToken) {
        Runnable subscriptionSuccessRunnable = () -> {
            handleSubscriptionSuccess(subscribeToken);
        };
        if (mHandler != null) {
            mHandler.post(subscriptionSuccessRunnable);
        }
    }

    /** Runnables for tracking subscription success/failure api
     *
     * @param subscribeToken
     */
    private void handleSubscriptionSuccess(IMqttToken subscribeToken) {
        // Granted QoS 128 marks a failed topic; failed topics and their route QoS values are
        // collected for a single retry round.
        final List<String> failedTopicList = new ArrayList<>();
        final List<Integer> failedQos = new ArrayList<>();
        // Without a String[] an empty array is used, which matches only an empty granted-QoS list,
        // so otherwise the mismatch branch reconnects.
        final String[] attemptedTopics = subscribeToken.getTopics() instanceof String[] ? (String[]) subscribeToken.getTopics(): new String[]{};

            /* add successfully subscribed topics to active subscriptions */
        if (attemptedTopics.length == subscribeToken.getGrantedQos().length) {
            // Granted values line up with attempted topics by index: topics [a, b] with granted
            // [1, 128] mark b failed and add only a to the active set.
            int index = 0;
            for (int qualityOfService : subscribeToken.getGrantedQos()) {
                if (qualityOfService == SUBSCRIPTION_FAILURE_QOS_CODE) {
                    failedTopicList.add(attemptedTopics[index]);
                    MqttRoute mqttRoute = mMqttService.routeForSubscribeTopic(attemptedTopics[index]);
                    if(mqttRoute != null)
                        failedQos.add(mqttRoute.getSubscribeQos());
                }
                index++;
            }

            /* Add them to list after filtering failed topics.
             * We'lll look them up when retrying */
            for (String topics : attemptedTopics) {
                if (!failedTopicList.contains(topics)) {
                    mActiveSubscriptions.add(topics);
                }
            }
        }else{
            // A granted list whose length differs from the topic list cannot be mapped to topics,
            // so the connection is rebuilt instead.
            mIsSubcriptionRetryActive = false;
            /* restart mqtt handler(reconnect) if qos code is not in response */
            scheduleReconnect(true);
        }

        if (failedTopicList.size() > 0 && !mIsSubcriptionRetryActive) {
            final String[] failedTopicArray = failedTopicList.toArray(new String[failedTopicList.size()]);

            // Set before the retry so that if the retry also fails, the next SUBACK lands in the
            // branch that gives up.
            mIsSubcriptionRetryActive = true;
            Log.d(mLogTag, LOG_STRINGS.SUBACK + "- Not all topics subscribed. Retrying");

            // Null context makes the retry's result go through the route-subscription path again.
            handleSubscribe(failedTopicArray, failedQos.stream().mapToInt(i -> i).toArray(), null);
        } else if (failedTopicList.size() > 0) {
            // Failed topics stay out of the active set, so a later session-present reconnect sees
            // them as missing and subscribes them again.
            Log.d(mLogTag, LOG_STRINGS.SUBACK + "- Not all topics subscribed. Retry failed - ignoring topics " + failedTopicList + " until reconnect");
            mIsSubcriptionRetryActive = false;
        } else {
            mIsSubcriptionRetryActive = false;
        }
    }

    /** Runnables for tracking subscription success/failure api
     *
     * @param subscribeToken
     */
    private void scheduleSubscriptionFailure(IMqttToken subscribeToken) {
        Runnable subscriptionFailureRunnable = () -> {
            handleSubscriptionFailure(subscribeToken);
        };
        if (mHandler != null) {
            mHandler.post(subscriptionFailureRunnable);
        }
    }

    /** Runnables for tracking subscription success/failure api
     *
     * @param subscribeToken
     */
    private void handleSubscriptionFailure(IMqttToken subscribeToken) {
        // onFailure only posts this when the topics are non-null, so the cast and the array length
        // are usable here.
        final String[] topics = (String[]) subscribeToken.getTopics();
        final int[] qos = new int[topics.length];
        // Each topic takes the QoS of the first subscribe route with an equal topic; a topic with
        // no matching route keeps 0 from the array default.
        final List<MqttRoute> routes = mMqttService.subscribeRoutes(mBroker.getBrokerId(), mScope);

        for (int i = 0; i < topics.length; i++) {
            final String topic = topics[i];
            for (MqttRoute route : routes) {
                if (route.getSubscribeTopic() != null && route.getSubscribeTopic().equals(topic)) {
                    qos[i] = route.getSubscribeQos();
                    break;
                }
            }
        }
        // Marks the retry round so a second failure is ignored instead of retried again.
        mIsSubcriptionRetryActive = true;
        Log.d(mLogTag, LOG_STRINGS.SUBACK + "- onFailure: Initiating subscribe retry");

        handleSubscribe(topics, qos, null);
    }

    private final IMqttActionListener mUnsubscribeCallback = new IMqttActionListener() {

        public void onSuccess(IMqttToken unsubscribeToken) {
            Log.i(mLogTag, LOG_STRINGS.UNSUBACK + " onSuccess topics=" + Arrays.toString(unsubscribeToken.getTopics()));
        }

        public void onFailure(IMqttToken unsubscribeToken, Throwable ex) {
            Log.w(mLogTag, LOG_STRINGS.UNSUBACK + " onFailure " + Arrays.toString(unsubscribeToken.getTopics()), ex);

            // maybe it is still subscribed - add to subscription list again
            mActiveSubscriptions.addAll(Arrays.asList(unsubscribeToken.getTopics()));
            // handleUnsubscribe removed these topics when it sent the request; a failed UNSUBACK
            // puts them back and reconnects so subscriptions are reconciled afresh.
            scheduleReconnect(true);
        }
    };

    private final IMqttActionListener mPublishCallback = new IMqttActionListener() {

        public void onSuccess(IMqttToken publishToken) {
            // The user context is the contextId that processQueues passed to mClient.publish; this
            // callback is used for no other call.
            final long contextId = ((Long) publishToken.getUserContext()).longValue();

            Log.i(mLogTag, LOG_STRINGS.PUBACK + " onSuccess ctx id=" + contextId + ": " + Arrays.toString(publishToken.getTopics()));

            // The outcome is posted so that the unacknowledged map and retry queue change on the
            // handler thread.
            schedulePublishSucceded(contextId);
        }

        public void onFailure(IMqttToken publishToken, Throwable ex) {
            final long contextId = ((Long) publishToken.getUserContext()).longValue();

            Log.w(mLogTag, LOG_STRINGS.PUBACK + " onFailure ctx id=" + contextId + ": " + Arrays.toString(publishToken.getTopics()), ex);

            schedulePublishFailed(contextId);
        }
    };

    private final SmsListener mSmsListener = new SmsListener() {

        public void onSmsReceived(SmsMessage smsMessage) {
            /* Reset back-off time to reconnect as quickly as possible when an SMS is received */
            resetReconnectDelay();
            // An SMS only forces a reconnect when the handler is not already connected or
            // connecting; the reset back-off makes it start after 3 to 5 seconds.
            if(mCurrentMQTTState == MQTTHandlerStates.IDLE ||
                    mCurrentMQTTState == MQTTHandlerStates.DISCONNECTED ||
                    (mClient != null && !mClient.isConnected())) {
                Log.w(mLogTag, "reconnecting on SMS reception");
                scheduleReconnect(true);
            }
        }
    };

    private final DataConnectionListener mDataConnectionListener = new DataConnectionListener() {
        @Override
        public void onBackendDataConnectionChange(boolean isConnected) {
            mBackendDataConnectionState = isConnected;

            if(isConnected) {
                acquireApWakeLock(isConnected);
                // Routed through the debounce runnable with no delay; handleBackendConnected then
                // applies the 5-second threshold.
                scheduleConnectionDebounceRunnable(0);
            } else{
                if(!isConnected) {
                    Log.i(mLogTag, LOG_STRINGS.DEFAULT + " DATA CONNECTION LOST");
                }
            }
        }
    };

    private final IPowerStateListener mPowerStateListener = new IPowerStateListener() {

        @Override
        public void onPowerStateChange(IPowerManager.Component vehicleConnector,
                                       IPowerManager.State state) {
            if (IPowerManager.Component.SYSTEM.equals(vehicleConnector)) {
                if (IPowerManager.State.ABOUT_TO_STOP.equals(state)) {
                    // The OFFLINE presence is posted before the shutdown flag is set, so it is
                    // queued while the connection is still up.
                    Log.d(mLogTag, LOG_STRINGS.DEFAULT + " - Power State Changed to ABOUT_TO_STOP. Disconnecting MQTT Client");
                    // Set vehicle and user states offline for singular user case only
                    // TODO: account multiuser case when implemented
                    scheduleSendVehicleStates(OnlineState.OFFLINE, OnlineState.OFFLINE, mActiveMbbUserId);
                    /* disconnect once all queues are empty */
                    mIsAboutToShutdown = true;
                    /* disconnect at the latest after 150 s */
                    if (mHandler != null) {
                        // Forced disconnect after 150000 ms in case the queues never drain;
                        // processQueues disconnects earlier when they empty.
                        mHandler.postDelayed(mDisconnectRunnable, 150000);
                    }
                } else if (mIsAboutToShutdown && IPowerManager.State.ACTIVE.equals(state)) {
                    Log.d(mLogTag, LOG_STRINGS.DEFAULT + " - Power State Changed back from ABOUT_TO_STOP to ACTIVE");
                    /* Connect to server, if ABOUT_TO_STOP was reverted back to ACTIVE */
                    mIsAboutToShutdown = false;
                    if (mHandler != null) {
                        mHandler.removeCallbacks(mDisconnectRunnable);
                        // Cancelling the forced disconnect and posting a reconnect restores normal
                        // operation after ABOUT_TO_STOP was reverted.
                        mHandler.post(mReconnectRunnable);
                    }
                }
            }
        }
    };

    private final IUserListListener mUserListListener = new IUserListListener() {
        @Override
        public void onUserChanged(UserData ud) {
        }

        @Override
        public void onActiveUserChanged(UserData ud) {
            // Set old user online state to offline and new user to online
            // TODO: account multiuser case when implemented
            scheduleSendVehicleStates(null, OnlineState.OFFLINE, mActiveMbbUserId);
            // The old user was reported OFFLINE with the old id before it is replaced; each posted
            // runnable keeps the id it was given, so the two messages carry different ids. Vehicle
            // state is null, so only user presence is sent.
            mActiveMbbUserId = ud.isOfflineUser() ? null: ud.getMBBId();
            scheduleSendVehicleStates(null, OnlineState.ONLINE, mActiveMbbUserId);
        }

        @Override
        public void onUserAdded(UserData ud) {

        }

        @Override
        public void onUserDeleted(UserData ud) {

        }
    };

    /**
     * Presence updates are published through the messenger, so they re-enter the pub/sub system
     * instead of going straight to the MQTT client.
     */
    private void scheduleSendVehicleStates(OnlineState vehicleOnlineState, OnlineState userOnlineState, String userId) {
        Runnable sendVehicleStatesRunnable = () -> {
            handleSendVehicleStates(vehicleOnlineState, userOnlineState, userId);
        };

        if (mHandler != null) {
            mHandler.post(sendVehicleStatesRunnable);
        }
    }

    private void handleSendVehicleStates(OnlineState vehicleOnlineState, OnlineState userOnlineState, String userId) {
        // Failures of the lookup or the publish are caught below and only logged.
        final IMessenger messenger = (IMessenger) ServiceManager.getSystemServiceInterfaceEx("messengerService");
	try {
            /* Process vehicle state */
            MqttRoute routeVehicleState = mMqttService.routeForPubSubTopic(SystemPubSubTopic.Presence.UPDATE_VEHICLE_STATE.toString());
            // Sent only when the presence route belongs to this handler's broker and scope, so
            // among several handlers only the matching one publishes it; a null state skips the
            // part.
            if (routeVehicleState != null && vehicleOnlineState != null &&
                    mBroker.getBrokerId().equals(routeVehicleState.getBrokerId()) &&
                    mScope != null && mScope.equals(routeVehicleState.getScope())) {
                VehicleState vehicleState = mVehicleStateBuilder
                        .clear()
                        .setOnlineState(vehicleOnlineState)
                        .build();
                messenger.publish(SystemPubSubTopic.Presence.UPDATE_VEHICLE_STATE, vehicleState, null);
            }

            /* Process user state, using same route as vehicle states */
            MqttRoute routeUserState = mMqttService.routeForPubSubTopic(SystemPubSubTopic.Presence.UPDATE_VEHICLE_STATE.toString());
            // User presence uses the vehicle-state route for the broker and scope match but
            // publishes on the user-state topic, and needs a non-null user id.
            if(routeUserState != null &&
                    userOnlineState != null && userId != null &&
                    mBroker.getBrokerId().equals(routeUserState.getBrokerId()) &&
                    mScope != null && mScope.equals(routeUserState.getScope())) {
                Log.d(mLogTag, "active user mbb id="+userId);
                UserState userState = mUserStateBuilder
                        .clear()
                        .setOnlineState(userOnlineState)
                        .setMbbUserId(userId)
                        .build();
                messenger.publish(SystemPubSubTopic.Presence.UPDATE_USER_STATE, userState, null);
            }
        } catch (InterfaceBinderException | NullPointerException ex) {
            Log.w(mLogTag, "publish vehicle/user state failure", ex);
        }
    }

    public MqttHandler(String brokerId, String scope, MqttBroker broker) {
        // The thread name is MqttHandler/brokerId or MqttHandler/brokerId/scope, and it doubles as
        // the log tag.
        super("MqttHandler/" + (scope == null ? brokerId : brokerId + "/" + scope));

        mLogTag = getName();
        mBroker = broker;
        mScope = scope;

        mBackendType = SystemConfigData.getInstance().getBackendType();

        mDeviceDiagAddress = SystemConfigData.getInstance().getDeviceDiagnosticAddress();

        // Options are built from the broker before any connect; the password is set per connect.
        updateConnectOptions();

        mCloudPusher = (ICloudPusher) ServiceManager.getSystemServiceInterfaceEx("cloudPusherService");
        mMqttService = (IMqttService) ServiceManager.getSystemServiceInterfaceEx("mqttService");
        mPowerManagerService = (IPowerManager) ServiceManager.getSystemServiceInterfaceEx("powerManager");

        mUserListManagerService = (IUserListManager) ServiceManager.getSystemServiceInterface("userListService");
        // Zero lets the first backend-connected event connect immediately, since its age then
        // exceeds the 5-second threshold.
        mTimeOfLastBackendConnection = 0;
        mConnectionDebounceRunnableStarted = new AtomicBoolean(false);
    }

    @Override
    public void start() {
        super.start();
        // mHandler is created only after the thread starts, so work posted before this point is
        // lost or, in scheduleChangeState, triggers the start itself.
        mHandler = new Handler(getLooper());
    }

    /**
     * Synchronized with the isAlive check so concurrent callers start the thread only once; later
     * calls while it runs do nothing.
     */
    public synchronized void scheduleStartHandler() {
        if (!isAlive()) {
            // Initialize Environment
            start();

            Runnable startHandlerRunnable = () -> {
                handleStartHandler();
            };

            mHandler.post(startHandlerRunnable);
        }
    }

    private void getAccessToken() {
	// The token content is the connect password; any failure to get or use it ends in DISCONNECTED
	// plus a back-off reconnect.
	final ITokenHandler tokenHandler = new ITokenHandler() {

            public void handleToken(Token token) {
                    try {
                        Log.i(mLogTag, LOG_STRINGS.MQTT_STATUS + "ACCESS TOKEN RECEIVED");
                        connect(token.getContent());
                    } catch (MqttException ex) {
                        Log.w(mLogTag, "connection failure. Connect options: " + mConnectOptions);
                        scheduleChangeState(MQTTHandlerStates.DISCONNECTED);
                        scheduleReconnect(true);
                    }
                
            }

	    public void handleError(String scope, String diagnosisAddress, int httpStatus) {
                Log.w(mLogTag, "token failure: scope=" + scope + ", DA " + diagnosisAddress + ", httpStatus=" + httpStatus);
                /* reschedule */
                scheduleChangeState(MQTTHandlerStates.DISCONNECTED);
                scheduleReconnect(true);
		}
	    };

	// On first use the token service is resolved only after it reports SERVICES_STARTUP_READY; the
	// token is requested from that listener, not from the handler thread.
	if (mTokenService == null) {
	    /* Register for SERVICES_STARTUP_READY */
	    String[] services = {"tokenService"};
	    IServiceMangagerObserver observer = (IServiceMangagerObserver) ServiceManager.getSystemServiceInterfaceEx("serviceManagerObserver");
	    observer.addServicesReadyObserver(Arrays.asList(services), new IMessageListener() { 

				@Override
				public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
					if (SystemPubSubId.ModSystemState.SERVICES_STARTUP_READY.equals(id)) {
					mTokenService = (ITokenService) ServiceManager.getSystemService("tokenService").queryInterface("coreservices.token.ITokenService");
					mTokenService.getAccessToken(mScope, tokenHandler);
			}
		    }
		});
	}else{
    		mTokenService.getAccessToken(mScope, tokenHandler);
	}
    }

    private void handleStartHandler() {
        Log.i(mLogTag, "handleStartHandler");

        // Listener registration is posted, so it runs after the connect attempt below, which runs
        // synchronously in this runnable.
        scheduleAddListeners();
        goToState(MQTTHandlerStates.CONNECTING);
    }

    private void scheduleAddListeners() {
        if (isAlive()) {
            Runnable addListenerRunnable = () -> {
                addListeners();
            };
            mHandler.post(addListenerRunnable);
        }
    }

    /**
     * Runs on the handler thread, or on the caller's thread when scheduleChangeState has to start
     * the thread itself.
     */
    private void addListeners() {
        IServiceMangagerObserver serviceManagerObserver = (IServiceMangagerObserver) ServiceManager.getSystemServiceInterfaceEx("serviceManagerObserver");
        // The SMS listener can only be added once the telephony service is ready, so registration
        // waits for that startup message.
        serviceManagerObserver.addServicesReadyObserver(Arrays.asList("telephonyService"), new IMessageListener() {

            @Override
            public void onMessage(Channel channel, PubSubId id, Object message, Bundle metadata) {
                if (SystemPubSubId.ModSystemState.SERVICES_STARTUP_READY.equals(id)) {
                    if (mTelephonyManager == null)
                        mTelephonyManager = new TelephonyManager();
                    mTelephonyManager.addSmsListener(mSmsListener);
                }
            }
        });

        // ATC and WIRELESSCAR backends skip data-connection, power and user listeners, matching
        // handleReconnect, which also skips the backend-connection check for them.
        if (mBackendType != BackendType.ATC && mBackendType != BackendType.WIRELESSCAR) {
            DataConnectionState.getInstance().addDataConnectionStateListener(mDataConnectionListener);
            mPowerManagerService.addPowerStateListener(IPowerManager.Component.SYSTEM, mPowerStateListener);

            if(mUserListManagerService != null) {
                UserData userData = mUserListManagerService.getActiveUser();
                if(userData != null) {
                    // The active user is read once here; later changes arrive through
                    // mUserListListener.
                    mActiveMbbUserId = userData.isOfflineUser() ? null: userData.getMBBId();

                }
                mUserListManagerService.addUserListListener(mUserListListener);
            }
        }

    }

    /**
     * to close mqttHandler thread after executing async the steps
     *   1. remove listeners
     *   2. close paho client
     *   3. quit thread
     */
    public synchronized void scheduleStopHandler() {
        // Listeners and pending runnables are removed first, then DISCONNECTING is posted; the
        // disconnect completion quits the thread if no routes remain and the broker is not
        // persistent.
        if (isAlive()) {
            Runnable stopHandlerRunnable = () -> {
                handleRemoveListenersAndCallbacks();
                scheduleChangeState(MQTTHandlerStates.DISCONNECTING);
            };
            mHandler.post(stopHandlerRunnable);
        }
    }

    private void handleRemoveListenersAndCallbacks() {
        Log.i(mLogTag, "handleRemoveListenersAndCallbacks");

        // Set first so a token or event that arrives during shutdown cannot open a new connection.
        mIsAboutToClose = true;
        if (mTelephonyManager != null) {
            mTelephonyManager.removeSmsListener(mSmsListener);
        }

        if(mBackendType != BackendType.ATC && mBackendType != BackendType.WIRELESSCAR) {
            DataConnectionState.getInstance().removeDataConnectionStateListener(mDataConnectionListener);
            mPowerManagerService.removePowerStateListener(mPowerStateListener);
            if(mUserListManagerService != null) {
                mUserListManagerService.removeUserListListener(mUserListListener);
            }
        }

        // Removing all pending tasks when service is going to be stopped
        mHandler.removeCallbacks(mReconnectRunnable);
        mHandler.removeCallbacks(mPublishRunnable);
    }

    /**
     * to close mqttHandler thread after executing async the steps
     *   1. remove reference from mqttService.
     *   2. quit thread
     */
    private void handleQuitAndRemoveReference() {
        // Closes the client before unregistering and quitting, so no Paho thread outlives the
        // looper.
        Log.i(mLogTag, "handleQuitAndRemoveReference");

        closePahoClient();

        // The key is the broker id plus /scope when the scope is non-empty: broker b1 with scope s
        // gives b1/s, while a null or empty scope gives b1.
        final String appendStr = mScope != null && !mScope.equals("") ? "/"+mScope : "";
        final String handlerKey = (mBroker.getBrokerId() + appendStr);
        Log.i(mLogTag, "Quitting handler thread: "+handlerKey);
        mMqttService.removeMqttHandler(handlerKey);
        // Ends the looper; anything posted after this point no longer runs.
        quit();
    }

    /**
     *  Introduction of clean session and session present forced extra measurements to regain internal states for subscriptions but mostly publications.
     *  When clean session is false, persistence library stores its own set of publications. With a session present as true, the mBroker will
     *  return where internal states return, already dispatched subscription-set. The client will then dispatch whatever is waiting for it. This leads
     *  to duplicate dispatches as before session was transmitted.
     *  The following is a handling only if session is considered present, which it can be different between brokers.
     **/
    private void handleConnectionComplete() {
        /* check mUnacknowledgedMessages for pending publication scheduled, which can not be delivered anymore. */
        moveAllUnackMessagesToPublish();
        // Session present but no known subscriptions: when this broker and scope have subscribe
        // routes, a PURGE reconnects with a clean session so every route is subscribed again; with
        // no routes there is nothing to restore.
        if(mSessionPresent && mActiveSubscriptions.isEmpty()){
            /* enable purge if persistent route exists */
            if(mMqttService.subscribeRoutes(mBroker.getBrokerId(), mScope).isEmpty()) {
                Log.i(mLogTag, "handleConnectionComplete session present=true, active subscriptions set is empty");
            }else {
                Log.i(mLogTag, "handleConnectionComplete session present=true, active subscriptions set is empty (=> PURGE)");
                handleEvent(BrokerEvents.PURGE, mBroker);
            }
        }else if(mSessionPresent && !mActiveSubscriptions.isEmpty()){
            // Session present with known subscriptions: active topics without a route are
            // unsubscribed and routes without an active topic are subscribed, leaving the
            // broker-held subscriptions in place.
            Log.i(mLogTag, "handleConnectionComplete session present=true, active subscriptions: " + mActiveSubscriptions);
            List<MqttRoute> routes = mMqttService.subscribeRoutes(mBroker.getBrokerId(), mScope);

            /* Unsubscribe from dropped routes */
            List<String> missingUnsubs = new ArrayList<>();
            // Each active topic is compared with every route topic, so an active topic stays only
            // if some route has exactly that topic.
            for(String activeSub : mActiveSubscriptions){
                boolean routeExists = false;
                for(MqttRoute route : routes){
                    if(route.getSubscribeTopic().equals(activeSub)){
                        routeExists = true;
                        break;
                    }
                }
                if(!routeExists){
                    missingUnsubs.add(activeSub);
                }
            }

            if(missingUnsubs.size() > 0){
                handleUnsubscribe(missingUnsubs.toArray(new String[0]));
            }

            /* Subscribe to new routes if necessary */
            List<MqttRoute> missingRoutes = new ArrayList<>();
            // All missing routes go out in one subscribe call, and the SUBACK callback adds them
            // to the active set.
            for (MqttRoute route : routes) {
                if(!mActiveSubscriptions.contains(route.getSubscribeTopic())) {
                    missingRoutes.add(route);
                }
            }
            if(missingRoutes.size() > 0) {
                Log.i(mLogTag, "Subscriptions might be missing");
                String[] subTopics = new String[missingRoutes.size()];
                int[] subQos = new int[missingRoutes.size()];
                int index = 0;
                for (MqttRoute route : missingRoutes) {
                    subTopics[index] = route.getSubscribeTopic();
                    subQos[index] = route.getSubscribeQos();
                    index++;
                }
                Log.i(mLogTag, LOG_STRINGS.SUBSCRIBE + " Topic Array = " + Arrays.toString(subTopics));
                handleSubscribe(subTopics, subQos, null);
            }
        }else {
            /* remove all old subscriptions */
            mActiveSubscriptions.clear();
            // Without a session the broker holds no subscriptions, so the cleared set is refilled
            // from the SUBACK for every route.
            List<MqttRoute> routes = mMqttService.subscribeRoutes(mBroker.getBrokerId(), mScope);
            Log.i(mLogTag, "handleConnectionComplete session present=false, subscribe to routes=" + routes);

            int routeCount = routes.size();
            if (routeCount > 0) {
                String[] topicArray = new String[routeCount];
                int[] qualityOfServiceArray = new int[routeCount];

                // The arrays are filled from the end, so routes [r1, r2, r3] give topics [r3, r2,
                // r1]; each topic and its QoS share the same index.
                for (MqttRoute route :  routes) {
                    routeCount--;
                    topicArray[routeCount] = route.getSubscribeTopic();
                    qualityOfServiceArray[routeCount] = route.getSubscribeQos();
                }

                try {
                    Log.i(mLogTag, LOG_STRINGS.SUBSCRIBE + " Topic Array = " + Arrays.toString(topicArray));
                    handleSubscribe(topicArray, qualityOfServiceArray, null);
                }catch(NullPointerException ex){
                    Log.w(mLogTag, "resubscribe failure", ex);
                }
            }
        }

        // Called directly because this already runs on the handler thread; skipped during a purge,
        // whose clean connection is followed by a further disconnect.
        if(mBackendType == BackendType.MBB && mActiveEvent != BrokerEvents.PURGE) {
            // Connected to MBB so reset both user and vehicle state to online
            handleSendVehicleStates(OnlineState.ONLINE, OnlineState.ONLINE, mActiveMbbUserId);
        }

        // Drains the publish and retry queues now that the connection is up, instead of waiting
        // for the next queue pass.
        processQueues();

        // Marks MQTT as available in the shared data-connection state once subscriptions and
        // queues are under way.
        DataConnectionState.getInstance().setMqttAvailability(true);
    }

    /** timer expired, initial call  **/
    private synchronized void scheduleReconnect(boolean incrementLevel) {
        // Removing before posting keeps a single pending reconnect, and the method is synchronized
        // because Paho callback threads call it too.
        if (isAlive()) {
            mHandler.removeCallbacks(mReconnectRunnable);

            final long delay = getReconnectDelay(incrementLevel);
            Log.w(mLogTag, LOG_STRINGS.MQTT_STATUS + String.format("scheduleReconnect in %d ms (try=%d backoff=%d)", delay, mConnectTry, mConnectBackoff));
            mHandler.postDelayed(mReconnectRunnable, delay);
        }
    }

    private void resetReconnectDelay() {
        mConnectTry = 0;
        mConnectBackoff = 0;
    }

    /**
     * Each call with incrementLevel raises the try count; the fourth try within a level moves up
     * one level with the try reset to 1, up to level 3. Calls 1 to 3 wait 3 to 5 s, calls 4 to 6
     * wait 30 to 39 s, calls 7 to 9 wait 60 to 74 s, and from call 10 on 300 to 359 s.
     */
    protected long getReconnectDelay(boolean incrementLevel) {
        if (incrementLevel) {
            mConnectTry++;

            if (mConnectBackoff < 3 && mConnectTry > 3) {
                mConnectBackoff++;
                mConnectTry = 1;
            }
        }

        switch (mConnectBackoff) {
            case 0:
                return 1000 * (3 + ThreadLocalRandom.current().nextInt(3));
            case 1:
                return 1000 * (30 + ThreadLocalRandom.current().nextInt(10));
            case 2:
                return 1000 * (60 + ThreadLocalRandom.current().nextInt(15));
            default:
                return 1000 * (300 + ThreadLocalRandom.current().nextInt(60));
        }
    }

    /**
     * Returns true when a connect or token request was started, not when connected; goToState
     * enters CONNECTING only on true.
     */
    private boolean handleReconnect() {
        Log.d(mLogTag, "handleReconnect");

        // No reconnect is scheduled here; the data-connection listener triggers the next attempt
        // once the backend link comes up.
        if(mBackendType != BackendType.ATC && mBackendType != BackendType.WIRELESSCAR
                && !DataConnectionState.getInstance().isConnectedToBackend()) {
            Log.w(mLogTag, "handleReconnect - waiting for backend connection");
            return false;
        }

        try {
            // A broker with a stored password connects directly; otherwise the connect happens
            // later in the token callback.
            if (mBroker.getPassword() != null) {
                /* contains hardcoded password, no token service */
                connect(mBroker.getPassword());
            } else {
                getAccessToken();
            }
            return true;
        } catch (MqttException ex) {
            // Only a non-clean-session failure schedules another attempt; a clean-session failure
            // just returns false.
            if(!mConnectOptions.isCleanSession()) {
                Log.w(mLogTag, "handleReconnect - reconnection failure", ex);
                scheduleReconnect(true);
                return false;
            }
            /* no new inits if clean session */
            Log.e(mLogTag, "handleReconnect - reconnection failure while clean connect", ex);
            return false;
        }
    }

    protected void scheduleSubscribe(String topic, int qualityOfService) {
        scheduleSubscribe(new String[] { topic }, new int[] { qualityOfService });
    }

    /**
     * Topics and QoS values are paired by index, and the subscribe runs on the handler thread.
     */
    protected void scheduleSubscribe(String[] topicArray, int[] qualityOfServiceArray) {
        if(mHandler==null) {
            return;
        }
        Runnable subscribeRunnable = () -> {
            handleSubscribe(topicArray, qualityOfServiceArray, null);
        };

        mHandler.post(subscribeRunnable);
    }

    /**
     * With a non-null contextId the SUBACK callback requeues or fails that message; with null it
     * updates the active subscription set.
     */
    private void handleSubscribe(String[] topicArray, int[] qualityOfServiceArray, Long contextId) {
        Log.i(mLogTag, LOG_STRINGS.SUBSCRIBE + " topic=" + Arrays.toString(topicArray) + ", qos=" + Arrays.toString(qualityOfServiceArray));
        try {
            // When the client is not connected, nothing is sent and no callback fires.
            if (mClient != null && mClient.isConnected()) {
                mClient.subscribe(topicArray, qualityOfServiceArray, contextId, mSubscribeCallback);
            }
        } catch (MqttException ex) {
            Log.w(mLogTag, "subscribe failure", ex);
            // A subscribe that throws for a message's response topic reports the message with
            // result -2 and drops it.
            if (contextId != null) {
                notifyError(mUnacknowledgedMessages.get(contextId), -2, "Subscribe to response topic failed");
                mUnacknowledgedMessages.remove(contextId);
            }
        }
    }

    protected void scheduleUnsubscribe(String topic) {
        if (mHandler == null) {
            return;
        }
        Runnable unsubscribeRunnable = () -> {
            handleUnsubscribe(new String[] { topic });
        };

        mHandler.post(unsubscribeRunnable);
    }

    protected void scheduleUnsubscribe(String[] topics) {
        if (mHandler == null) {
            return;
        }
        Runnable unsubscribeRunnable = () -> {
            handleUnsubscribe(topics);
        };

        mHandler.post(unsubscribeRunnable);
    }

    /**
     * Topics leave the active set when the request is sent, not on UNSUBACK; the failure callback
     * puts them back.
     */
    private void handleUnsubscribe(String[] topics) {
        Log.i(mLogTag, LOG_STRINGS.UNSUB + " topics=" + Arrays.toString(topics));

        try {
            if (mClient != null && mClient.isConnected()) {
                mClient.unsubscribe(topics, null, mUnsubscribeCallback);
                mActiveSubscriptions.removeAll(Arrays.asList(topics));
            }
        } catch (MqttException ex) {
            Log.w(mLogTag, "unsubscribe failure", ex);
        }
    }

    /**
     * The message is built by the subclass on the caller's thread; a null result means nothing is
     * queued.
     */
    protected void schedulePublish(MqttRoute route, Object message, int publicationId, IMessageObserver observer, long timeout, Bundle metadata) {
        if (mHandler == null) {
            return;
        }
        final MqttPublishMessage mqttMessage = createMqttPublishMessage(route, message, publicationId, observer,
                timeout, metadata);
        if (mqttMessage != null) {
            // Posted before the publish runnable, so older messages on the same route are removed
            // before the queue pass sees the new one.
            scheduleReplacePreviousMessages(mqttMessage);

            mPublishQueue.add(mqttMessage);
            mHandler.removeCallbacks(mPublishRunnable);
            mHandler.post(mPublishRunnable);

            /* Requests with set timeout and QoS0 - allow for a single expiry handling for the publication */
            if(mqttMessage.getTimeout() > 0 && mqttMessage.getQos() == 0){
                // Only QoS 0 requests with a timeout get a timer here; when it fires and the
                // message is still unacknowledged, the requester receives a timeout error.
                scheduleRequestTimeout(mqttMessage.getContextId(), mqttMessage.getTimeout());
            }
        }
    }

    private void scheduleReplacePreviousMessages(final MqttPublishMessage mqttMessage) {
        if (mHandler != null) {
            Runnable replacePreviousRunnable = () -> {
                handleReplacePreviousMessages(mqttMessage);
            };
            mHandler.post(replacePreviousRunnable);
        }
    }

    private void handleReplacePreviousMessages(final MqttPublishMessage mqttMessage) {
        // For routes with replace-previous set, only the newest message per route survives: queued
        // and retry copies are removed with error code 903, and copies already sent are marked
        // obsolete.
        final MqttRoute route = mqttMessage.getRoute();

        if(route != null && route.getReplacePrevious()) {
            /* remove all messages from retry queue that were created with same route */
            Iterator<MqttPublishMessage> retryQueueIterator = mRetryQueue.iterator();
            while(retryQueueIterator.hasNext()) {
                MqttPublishMessage retryMessage = retryQueueIterator.next();

                // The identity check keeps the new message itself, which is already in the publish
                // queue when this runs.
                if(retryMessage != mqttMessage && retryMessage.getRoute().equals(route)) {
                    retryQueueIterator.remove();
                    Log.i(mLogTag, "removed from retry queue - because a more recent message is pending publish");
                    notifyError(retryMessage, -1, "Msg dropped: newer message available", null, 903);
                }
            }

            /* remove all messages from publish queue that were created with same route */
            Iterator<MqttPublishMessage> publishQueueIterator = mPublishQueue.iterator();
            while(publishQueueIterator.hasNext()) {
                MqttPublishMessage publishMessage = publishQueueIterator.next();

                if(publishMessage != mqttMessage && publishMessage.getRoute().equals(route)) {
                    publishQueueIterator.remove();
                    Log.i(mLogTag, "removed from publish queue - because a more recent message is pending publish");
                    notifyError(publishMessage, -1, "Msg dropped: newer message available", null, 903);
                }
            }

            /* mark all messages in unack map that were created with same route as obsolete */
            for (MqttPublishMessage m : mUnacknowledgedMessages.values()) {
                // Already-sent messages cannot be withdrawn, so they are only flagged;
                // handlePublishFailed then drops them instead of retrying.
                if (route.equals(m.getRoute())) {
                    m.setIsObsolete(true);
                }
            }
        }
    }

    /**
     * Subscribe completed, go to publication state
     * **/
    private void schedulePublish(Long contextId) {
        // Runs on the Paho callback thread after the response topic was subscribed; the message
        // goes back to the front of the queue so the next pass publishes it, now that its topic is
        // in the active set.
        MqttPublishMessage mqttMessage = mUnacknowledgedMessages.remove(contextId);
        if (mqttMessage != null) {
            mPublishQueue.addFirst(mqttMessage);
            mHandler.removeCallbacks(mPublishRunnable);
            mHandler.post(mPublishRunnable);
        }
    }

    /**
     * Only messages without a timeout are moved; messages with a timeout stay so their request
     * timer can still report them.
     */
    private void moveAllUnackMessagesToPublish(){
        Log.d(mLogTag, "moveAllUnackMessagesToPublish: " + mUnacknowledgedMessages.size());
        Iterator<MqttPublishMessage> unackQueueIterator = mUnacknowledgedMessages.values().iterator();
        while (unackQueueIterator.hasNext()) {
            final MqttPublishMessage msg = unackQueueIterator.next();
            if(msg.getTimeout() == 0) {
                mPublishQueue.addLast(msg);
                unackQueueIterator.remove();
            }
        }
    }
    /**
     * called always when there is news in queues
     * delayed by design to handle all queue actions together
     * and only then consolidate
     */
    private void processQueues() {
        // Seconds are needed for the TTL check and milliseconds for the retry and stall checks.
        long now = System.currentTimeMillis();
        int nowInSec = (int)(now / 1_000L);

        /* check unack messages */
        if (mUnacknowledgedMessages.size() > 0) {
            MqttPublishMessage msg = null;
            Iterator<MqttPublishMessage> unackQueueIterator = mUnacknowledgedMessages.values().iterator();
            while (unackQueueIterator.hasNext()) {
                msg = unackQueueIterator.next();

                // A message without a timeout that is unacknowledged for more than 25000 ms counts
                // as a stalled connection: CONNECTING rebuilds the client, and the scan stops at
                // the first such message.
                if (now - msg.getLastPublishTime() > MESSAGE_QUEUEING_MAX_TIME_IN_MS && msg.getTimeout() == 0) {
                    Log.w(mLogTag, LOG_STRINGS.PUBLISH_INFO + " message in unacknowledged for " + MESSAGE_QUEUEING_MAX_TIME_IN_MS + "ms: " + msg.getPubSubTopic());
                    goToState(MQTTHandlerStates.CONNECTING);
                    break;
                }
            }
        }

        /* check retry queue */
        Iterator<MqttPublishMessage> retryQueueIterator = mRetryQueue.iterator();
        while (retryQueueIterator.hasNext()) {
            MqttPublishMessage msg = retryQueueIterator.next();

            // Due retries go to the front so they are sent before newer messages.
            if (msg.getNextRetry() <= now) {
                mPublishQueue.addFirst(msg);
                retryQueueIterator.remove();
            }
        }

        /* check publish queue */
        Iterator<MqttPublishMessage> publishQueueIterator = mPublishQueue.iterator();
        while (publishQueueIterator.hasNext()) {
            MqttPublishMessage msg = publishQueueIterator.next();

            // Expired messages are dropped with an error before sending; messages with a request
            // timeout are exempt and rely on their timer.
            if (msg.getTimeout() == 0 && msg.isExpired(nowInSec)) {
                Log.d(mLogTag, LOG_STRINGS.PUBLISH_INFO + " expired msg ctx id=" + msg.getContextId() + ", topic=" + msg.getTopic() + ", qos=" + msg.getQos());
                notifyError(msg, -1, "Time to live expired");
                publishQueueIterator.remove();
            }
        }

        /* now do real work */
        while (!mPublishQueue.isEmpty() && mUnacknowledgedMessages.size() <= MAX_UNACK_MESSAGES && isConnected()) {
            // The loop stops once the client disconnects or the unacknowledged map exceeds 50
            // entries; the remainder waits for the next pass.
            MqttPublishMessage msg = mPublishQueue.poll();

            MqttRoute route = msg.getRoute();
            String topic = msg.getTopic();
            if(topic == null || topic.isEmpty()) {
                // A message without a topic is discarded here and never enters the unacknowledged
                // map.
                Log.w(mLogTag, "No publish/notify topic for pst=" + route.getPubSubTopic() + ". Skipped message publication.");
                continue;
            }

            // Entered before publishing so the PUBACK callback, which may run on another thread,
            // finds the message.
            mUnacknowledgedMessages.put(msg.getContextId(), msg);

            msg.setLastPublishTime(now);
            String subscribeTopic = route.getSubscribeTopic();
            if (subscribeTopic != null && route.getObserver() != null && !mActiveSubscriptions.contains(subscribeTopic)) {
                // A route with an observer needs its response topic subscribed first; the
                // contextId makes the SUBACK callback requeue this message rather than publishing
                // it here.
                handleSubscribe(new String[] { subscribeTopic }, new int[] { route.getSubscribeQos() }, msg.getContextId());
            } else {
                try {
                    final StringBuilder builder = new StringBuilder();
                    builder.append("Publishing for ").append(msg.getRoute().getBrokerId()).append("\n");
                    builder.append(LOG_STRINGS.PUBLISH_INFO + " ctx id=").append(msg.getContextId()).append(", topic=").append(topic).append(", qos=").append(msg.getQos());
                    builder.append(", try=").append(msg.getPublishTries()).append(", remaining tries=").append(msg.getRemainingTries() - 1);
                    Log.i(mLogTag, builder.toString());
                    
                    /* ATC pubsubtopics params have credentials and should not be logged to logcat */
                    if(mBackendType != BackendType.ATC) {
                        Log.i(mLogTag, LOG_STRINGS.PUBLISH_CONTENT + " payload= " + (Base64.getEncoder().encodeToString(msg.getPayload())));
                    }
                    // Counters change before the send, so getPublishTries gives the retry delay
                    // step if this attempt fails.
                    msg.decreaseRemainingTries();
                    msg.increasePublishTries();

                    // The contextId becomes the Paho user context that mPublishCallback reads
                    // back.
                    mClient.publish(topic, msg, msg.getContextId(), mPublishCallback);
                } catch (MqttException ex) {
                    Log.w(mLogTag, LOG_STRINGS.PUBLISH_INFO + " publish failure ctx id=" + msg.getContextId() + ": " + topic, ex);

                    // A synchronous publish error takes the same path as a failed PUBACK.
                    schedulePublishFailed(msg.getContextId());
                }
            }
        }

        if (mPublishQueue.isEmpty() && mUnacknowledgedMessages.isEmpty() && mRetryQueue.isEmpty()) {
            if (mIsAboutToShutdown) {
                // With the shutdown flag set, empty queues are the signal to disconnect before the
                // 150-second fallback.
                scheduleChangeState(MQTTHandlerStates.DISCONNECTING);
            }
        } else {
            // Keeps polling every second while anything is pending, so retry times and the
            // 25-second stall check are noticed.
            mHandler.postDelayed(mPublishRunnable, PUBLISH_RUNNABLE_EXECUTION_DELAY_MS);
        }
    }


    /** Request timeout handling **/
    private void scheduleRequestTimeout(long contextId, long timeout)
    {
        // The timeout is in milliseconds as passed to postDelayed; the timer runs even if a PUBACK
        // arrives first and then finds nothing to do.
        if(mHandler !=null) {
            Log.d(mLogTag, LOG_STRINGS.HTTP_MQTT + "Timeout set after: " + timeout + ", contextId: " + contextId);
            Runnable messageTimeoutRunnable = () -> {
                handleRequestTimeout(contextId);
            };
            mHandler.postDelayed(messageTimeoutRunnable, timeout);
        }
    }

    private void handleRequestTimeout(long contextId) {
        // A message still in the map when the timer fires is reported with result -3 and code 503,
        // to its observer or else to the topic's observers, then removed; contextIds of 0 or below
        // are not reported.
        MqttPublishMessage msg = mUnacknowledgedMessages.get(contextId);
        if(msg != null){
            if(contextId >0) {
                Log.d(mLogTag, LOG_STRINGS.HTTP_MQTT + "Timeout fired - contextId :" + contextId);
                if (msg.getObserver() != null) {
                    msg.getObserver().onError(msg.getPublicationId(), new PublicationReportPubSubTopic(-3, 503));
                } else {
                    mMqttService.notifyObserver(msg.getPubSubTopic(), new PublicationReportPubSubTopic(-3, 503));
                }
                mUnacknowledgedMessages.remove(contextId);
            }
        }
    }
    /**
     * The argument is the number of publish attempts made so far: 1 to 3 give 3 to 5 s, 4 to 6
     * give 30 to 32 s, 7 to 9 give 60 to 74 s, and any other count, 0 included, 300 to 359 s.
     */
    protected long getPublishDelay(int attempts) {
        switch (attempts) {
            case 1:
            case 2:
            case 3:
                return 1000 * (3 + ThreadLocalRandom.current().nextInt(3));
            case 4:
            case 5:
            case 6:
                return 1000 * (30 + ThreadLocalRandom.current().nextInt(3));
            case 7:
            case 8:
            case 9:
                return 1000 * (60 + ThreadLocalRandom.current().nextInt(15));
            default:
                return 1000 * (300 + ThreadLocalRandom.current().nextInt(60));
        }
    }

    /**
     * Posted so that the map and observer notification run on the handler thread rather than the
     * Paho thread.
     */
    private void schedulePublishSucceded(long contextId) {
        if (mHandler != null) {
            Runnable publishSucceededRunnable = () -> {
                handlePublishSucceeded(contextId);
            };
            mHandler.post(publishSucceededRunnable);
        }
    }

    protected void handlePublishSucceeded(long contextId) {
        MqttPublishMessage msg = mUnacknowledgedMessages.get(contextId);
        if (msg == null) {
            return;
        }
        // A message with a timeout but no observer stays in the map on PUBACK, so its request
        // timer later reports it through the mqtt service.
        if (msg.getObserver() != null || msg.getTimeout() == 0) {
            /* remove from map before notifying */
            mUnacknowledgedMessages.remove(contextId);
            notifySuccess(msg, msg.getTopic());
        }
    }

    private void schedulePublishFailed(long contextId) {
        if (mHandler != null) {
            Runnable publishFailedRunnable = () -> {
                handlePublishFailed(contextId);
            };
            mHandler.post(publishFailedRunnable);
        }
    }

    /**
     * Checks in order: QoS 0 or a request timeout drops the message, then exhausted tries, then an
     * obsolete mark; otherwise it waits in the retry queue. A third failed attempt retries after 3
     * to 5 s, a fourth after 30 to 32 s.
     */
    protected void handlePublishFailed(long contextId) {
        final MqttPublishMessage msg = mUnacknowledgedMessages.get(contextId);
        if (msg == null) {
   	    return;
	}	
        /* remove on failure from map */ 
        mUnacknowledgedMessages.remove(contextId);
        if (msg.getQos() == 0 || msg.getTimeout() > 0) {
            /* message is dropped */
            Log.w(mLogTag, "removed from unack queue - failed to publish QoS0 msg ctx id=" + contextId);
            notifyError(msg, -1, "Failed to publish QoS0 message");
        } else if (!msg.hasRemainingTries()) {
            /* message is dropped */ 
            Log.w(mLogTag, "removed from unack queue - out of publish tries, msg ctx id=" + contextId);
            notifyError(msg, -1, "No remaining tries");
        } else if (msg.isObsolete()) {
            /* message is dropped */ 
            Log.i(mLogTag, "removed from unack queue - not retrying because message is marked as obsolete, msg ctx id=" + contextId);                    
            notifyError(msg, -1, "Msg dropped: obsolete", null, 903);
        } else {
            Log.w(mLogTag, "removed from unack queue - added to retry queue, msg ctx id=" + contextId);
            msg.setNextRetry(System.currentTimeMillis() + getPublishDelay(msg.getPublishTries()));
            mRetryQueue.add(msg);
        }
    }

    /**
     * Only message observers hear about success; without one nothing is reported, and a remote
     * failure of the observer is ignored.
     */
    private void notifySuccess(MqttPublishMessage msg, Object response) {
        if (msg.getObserver() == null) {
            return;
        }
        try {
            msg.getObserver().onSuccess(msg.getPublicationId(), new PublicationReportPubSubTopic(0).setResponse(response));
        } catch (RemoteException ex) {
        }
    }

    private void notifyError(MqttPublishMessage msg, int result, String reason) {
        notifyError(msg, result, reason, null, -1);
    }

    /**
     * A null message, such as a lookup in the unacknowledged map that found nothing, is ignored.
     * Without a message observer the pub/sub topic's observers get the result with code 503,
     * without the reason text.
     */
    private void notifyError(MqttPublishMessage msg, int result, String reason, Object response, int errorCode) {
        if (msg == null) {
            return;
        }

        if (msg.getObserver() != null) {
            try {
                msg.getObserver().onError(msg.getPublicationId(), new PublicationReportPubSubTopic(result, reason).setResponse(response).setErrorCode(errorCode));
            } catch (RemoteException ex) {
            }
        } else {
            /* no message observer, notify the observers of the pubsub topic */
            mMqttService.notifyObserver(msg.getPubSubTopic(), new PublicationReportPubSubTopic(result, 503));
        }
    }

    /**
     * The message fields are read on the handler thread, and the subclass handles the message
     * there.
     */
    private void scheduleMessageArrived(String topic, MqttMessage mqttMessage) {
        if(mHandler ==null) {
            return;
        }
        Runnable messageArrivedRunnable = () -> {
            handleMessageArrived(topic, mqttMessage.getId(), mqttMessage.getQos(), mqttMessage.getPayload(), mqttMessage.isDuplicate());
        };
        mHandler.post(messageArrivedRunnable);
    }

    /**
     * Called on the handler thread for each message the client receives.
     */
    protected abstract void handleMessageArrived(String topic, int messageId, int qos, byte[] payload, boolean isDuplicated);

    protected boolean isConnected() {
        return (mClient != null && mClient.isConnected());
    }

    /**
     * Builds a fresh Paho client for each attempt; the result of the async connect arrives in
     * mConnectionCallback, and the established connection is reported to
     * mCallback.connectComplete.
     */
    private void connect(String password) throws MqttException {
        if (mIsAboutToClose) {
            Log.d(mLogTag, "Skip reconnect - MqttHandler is closing");
            return;
        }
        String clientId = getClientId();

        if (mBackendType == BackendType.MBB) {
            // <use client-id as base64 hash of: vin, deviceDiagAddress, brokerid, url, scope)>
            IBinder cmBinder = ServiceManager.getSystemService("configurationService");
            IConfigurationManagerIntern cm = (IConfigurationManagerIntern) cmBinder.queryInterface("coreservices.configuration.IConfigurationManager");

            String vin = cm.getVehicle().getVIN();
            Log.d(mLogTag, LOG_STRINGS.DEFAULT + "CONNECT INFO: - clientId=base64 sha256(" + vin + " " + mDeviceDiagAddress  + " " + mBroker.getBrokerId() + " " + mBroker.getUrl() + " " + mScope + ")");
            // For MBB the client id is the base64 SHA-256 of VIN, diagnostic address, broker id,
            // URL and scope, so it stays the same for the same vehicle, device, broker and scope,
            // unlike the generated id used otherwise.
            clientId = Base64.getEncoder().encodeToString(Codec.sha256((vin + mDeviceDiagAddress + mBroker.getBrokerId() + mBroker.getUrl() + mScope).getBytes()));
        }

        String url;
        // A valid proxy port sends the connection to the local proxy instead of the broker URL.
        if(mBroker.isProxyPortValid()){
           url =  String.format(LOCALHOST, mBroker.getProxyPort());
        }else{
            url = mBroker.getUrl();
        }

        if (url.toLowerCase().startsWith("ssl://")) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                /* use the platform's default trust managers */
                context.init(null, null, null);
                mConnectOptions.setSocketFactory(context.getSocketFactory());
            } catch (NoSuchAlgorithmException | KeyManagementException ex) {
                Log.e(mLogTag, LOG_STRINGS.DEFAULT + "CONNECT ERROR - setting socket factory failed", ex);
            }
        }

        // The old client and its executor are shut down before a new one is built, so two clients
        // never run for this handler.
        closePahoClient();

        mMemoryPersistence = new MemoryPersistence();
        mExecutorService = Executors.newScheduledThreadPool(10);
        // The ping sender is keyed by broker id plus scope, and the client keeps its in-flight
        // state only in memory.
        mClient = new MqttAsyncClient(url, clientId, mMemoryPersistence, new AlarmPingSender(getBrokerId() + (mScope != null ? mScope : "")), mExecutorService);
        mClient.setCallback(mCallback);
        mConnectOptions.setMaxInflight( 50);
        mConnectOptions.setPassword(password.toCharArray());

        Log.i(mLogTag, LOG_STRINGS.DEFAULT + "CONNECT - url=" + mBroker.getUrl() + ", clientId=" + clientId + ", " + mClient.hashCode() + ", options " + mConnectOptions);

        mClient.connect(mConnectOptions, null, mConnectionCallback);
    }

    /**
     * Used for every backend except MBB, whose id is built in connect().
     */
    protected String getClientId(){
        return MqttAsyncClient.generateClientId();
    }

    /**
     * The completion step is posted, so it runs after the current state change has finished.
     */
    public void handleDisconnect() {
        Log.i(mLogTag, "disconnect client=" + (mClient != null ? mClient.hashCode() : "null"));

        closePahoClient();

        scheduleDisconnectionComplete();
    }

    public void handleEvent(BrokerEvents event, MqttBroker newBroker) {

        if(newBroker == null) {
            Log.e(mLogTag, LOG_STRINGS.DEFAULT + " - Broker cannot be null. Event Ignored: " + event);
            return;
        }
        /* Set Event for Action*/
        mActiveEvent = event;
        // The broker is swapped before disconnecting so the reconnect uses the new settings.
        mBroker = newBroker;

        // Further mPublish and mUnack should not execute
        if (event != BrokerEvents.BROKER_INFO_UPDATED && mHandler != null) {
            // Except for BROKER_INFO_UPDATED, queue processing stops until the reconnect; the
            // queued messages stay in place.
            mHandler.removeCallbacks(mPublishRunnable);
        }

        scheduleChangeState(MQTTHandlerStates.DISCONNECTING);
    }

    public int getKeepAlive() {
        return mBroker.getKeepAlive();
    }

    public String getBrokerId() {
        return mBroker.getBrokerId();
    }

    public String getUrl() {
        return mBroker.getUrl();
    }

    /**
     * After each move, getNextState may name another state and the method recurses, so one call
     * can pass through several states; moves that wait on the network stop the chain and resume
     * from posted callbacks.
     */
    private void goToState(MQTTHandlerStates destinationState) {
        if(destinationState == null || destinationState.equals(mCurrentMQTTState)){
            return;
        }

        final MQTTHandlerStates prevState = mCurrentMQTTState;

        switch(destinationState) {
            case CONNECTING:
                // On false the state stays as it was, and progress depends on a scheduled
                // reconnect or the data-connection listener.
                if(handleReconnect()) {
                    mCurrentMQTTState = destinationState;
                }
                break;
            case CONNECTED:
                // On reaching CONNECTED during a purge the subscriptions and queues are left
                // alone; the broker's clean-session setting is restored either way.
                if (!mIsPurgeActive) {
                    handleConnectionComplete();
                }
                /* restore the broker's clean session setting */
                mConnectOptions.setCleanSession(mBroker.getCleanSession());
                mCurrentMQTTState = destinationState;
                // The wake lock taken on data-connection changes is released once connected.
                releaseApWakeLock();
                break;
            case DISCONNECTING:
                // With no connection to close, disconnection completes at once, and the return
                // skips getNextState because completion posts its own state change.
                if(mCurrentMQTTState == MQTTHandlerStates.IDLE || mCurrentMQTTState == MQTTHandlerStates.DISCONNECTED){
                    handleDisconnectionComplete();
                    return;
                }
                handleDisconnect();
                mCurrentMQTTState = destinationState;
                break;
            case DISCONNECTED:
                mCurrentMQTTState = destinationState;
                break;
            case IDLE:
                if(mClient != null && mClient.isConnected()){
                    handleDisconnect();
                }
                mCurrentMQTTState = destinationState;
                break;
        }

        // For example, a PURGE while CONNECTED yields DISCONNECTING here and the recursion starts
        // the disconnect.
        final MQTTHandlerStates nextState = getNextState();
        if(!nextState.equals(mCurrentMQTTState)){
            Log.d(mLogTag, LOG_STRINGS.MQTT_STATUS + prevState + " -> " + mCurrentMQTTState + " -> " + nextState + " event: " + mActiveEvent);
            goToState(nextState);
        }else{
            Log.d(mLogTag, LOG_STRINGS.MQTT_STATUS + prevState + " -> " + mCurrentMQTTState + " event: " + mActiveEvent);
        }
    }

    /**
     * Determines the next state based on the current state and the active event
     * Currently three events are handled by this process
     *  **/
    private MQTTHandlerStates getNextState() {
	// A handler that is closing never stays CONNECTED; events are acted on only in DISCONNECTED
	// or, for PURGE, CONNECTED.
	MQTTHandlerStates nextMQTTState = mCurrentMQTTState;

	if(mCurrentMQTTState == MQTTHandlerStates.CONNECTED && mIsAboutToClose){
    	    nextMQTTState = MQTTHandlerStates.DISCONNECTING;
    	}else {
    	    switch(mActiveEvent) {
        	// PURGE runs in two rounds: from DISCONNECTED the first time it forces a clean
        	// session, sets the purge flag and connects; once CONNECTED it restores options and
        	// disconnects; back in DISCONNECTED with the flag set it clears the event and flag and
        	// connects normally.
        	case PURGE:
        	    if(mCurrentMQTTState == MQTTHandlerStates.DISCONNECTED) {
            	    	if(mIsPurgeActive) {
                	    /* reset state */
                    	    mActiveEvent = BrokerEvents.NONE;
                    	    mIsPurgeActive = false;
                	}else{
                    	    mConnectOptions.setCleanSession(true);
                    	    mIsPurgeActive = true;
                	}
                	nextMQTTState = MQTTHandlerStates.CONNECTING;
            	    }else if(mCurrentMQTTState == MQTTHandlerStates.CONNECTED){
                        updateConnectOptions();
                        nextMQTTState = MQTTHandlerStates.DISCONNECTING;
            	    }
            	    break;
        	case BROKER_INFO_UPDATED:
            	    // Broker info and URL changes wait until DISCONNECTED, then rebuild the
            	    // options from the new broker and connect once.
            	    if(mCurrentMQTTState == MQTTHandlerStates.DISCONNECTED) {
			updateConnectOptions();
                        mActiveEvent = BrokerEvents.NONE;
                        nextMQTTState = MQTTHandlerStates.CONNECTING;
            	    }
            	    break;
        	case URL_CHANGED:
            	    if(mCurrentMQTTState == MQTTHandlerStates.DISCONNECTED) {
		        mActiveEvent = BrokerEvents.NONE;
			updateConnectOptions();
                        nextMQTTState = MQTTHandlerStates.CONNECTING;
            	    }
            	    break;
        	default:
            	    break;
    	    }
    	}
    	return nextMQTTState;
    }

    /**
     * Automatic reconnect stays off because this class schedules reconnects itself through
     * back-off and the state machine.
     */
    protected void updateConnectOptions(){
        mConnectOptions.setCleanSession(mBroker.getCleanSession());
        mConnectOptions.setKeepAliveInterval(mBroker.getKeepAlive());
        mConnectOptions.setUserName(mBroker.getUserName());
        mConnectOptions.setAutomaticReconnect(false);
    }


    /** scheduling MQTTHandlerStates state change **/
    private void scheduleChangeState(MQTTHandlerStates state) {
        // Without a handler the thread is started and listeners are added directly on the caller's
        // thread, so a state change can arrive before scheduleStartHandler.
        if (mHandler == null) {
	    start();
	    addListeners();
        }

        Runnable changeStateRunnable = () -> {
            goToState(state);
        };
        mHandler.post(changeStateRunnable);
    }

    MqttBroker getBroker() {
        return mBroker;
    }

    /**
     * Returns the live set, so changes by the caller show up in this handler.
     */
    Set<String> getActiveSubscriptionSet() {
        return mActiveSubscriptions;
    }

    /**
     * Replaces the set outright; the handler then uses the given set object, not a copy.
     */
    void setActiveSubscriptionSet(Set<String> activeSubs) {
        mActiveSubscriptions = activeSubs;
    }

    /**
     * The fields are cleared first so isConnected and later calls no longer see the closing
     * client.
     */
    private void closePahoClient(){
        final IMqttAsyncClient client = mClient;
        mClient = null;
        final ScheduledExecutorService executorService = mExecutorService;
        mExecutorService = null;

        if(client != null) {
            Log.d(mLogTag, "Mqtt Paho Client closing: " + client.hashCode());
            // Removing the callback first keeps the forced disconnect from reporting
            // connectionLost and scheduling a reconnect.
            client.setCallback(null);
            // One more attempt is made if the first disconnect or close throws.
            if(!shutDownMqttClient(client)){
                shutDownMqttClient(client);
            }
            if (executorService != null) {
                try {
                    // Waits up to 1 second for the executor to finish; if it has not terminated by
                    // then, it is stopped with shutdownNow.
                    executorService.awaitTermination(1, TimeUnit.SECONDS);
                } catch (InterruptedException ie) {

                }
                if (executorService.isTerminated()) {
                    Log.d(mLogTag, "Mqtt Paho Client executor service is terminated: " + client.hashCode());
                } else {
                    Log.e(mLogTag, "Mqtt Paho Client EXECUTOR SERVICE NOT TERMINATED: " + client.hashCode());
                    executorService.shutdownNow();
                }
            }
        }
    }

    /**
     * Disconnects with no quiesce time and a 1000 ms wait, then closes; returns false if either
     * step throws.
     */
    private boolean shutDownMqttClient(final IMqttAsyncClient client) {
        try {
            client.disconnectForcibly(0, 1000);
            Log.d(mLogTag, "Mqtt Paho Client is disconnected " + client.hashCode());
        } catch (MqttException ex) {
            Log.w(mLogTag, "Mqtt Paho Client failed disconnecting " + client.hashCode(), ex);
            return false;
        }

        try {
            client.close();
            Log.d(mLogTag, "Mqtt Paho Client is closed " + client.hashCode());
        } catch (MqttException ex) {
            Log.w(mLogTag, "Mqtt Paho Client failed closing " + client.hashCode(), ex);
            return false;
        }
        return true;
    }

    private void setTemporaryApWakeLock() {
        Log.i(mLogTag, LOG_STRINGS.DEFAULT + " AP WAKE LOCK - Set temporary wake lock");
        // Unlike acquireApWakeLock, this goes straight to the native wrapper and does not touch
        // the shared map.
        if(NativeLibWrapper.setWakeLockForAp()) {
            Log.i(mLogTag, LOG_STRINGS.DEFAULT + " AP WAKE LOCK - Set successful");
        }
    }

    /**
     * Prevents the AP from going to sleep as long as we can access the backend.
     * The lock state is kept per scope; the map is cleared once its time to live has passed.
     */
    private void acquireApWakeLock(final boolean isConnected) {
        // Example: handler a acquires at second 1000, so the map is {a}, size 1, the acquire is
        // published and the TTL becomes 1600. Handler b at 1100 makes the map {a, b}, so nothing
        // is published. Any acquire at 1700 or later clears the map first, so the map is back at
        // one entry and the acquire is published again.
        final int nowSec = (int) (System.currentTimeMillis() / 1_000);
        final int lockStateTimeToLiveSec = sLockStateTimeToLiveSec.get();
        if(lockStateTimeToLiveSec > 0  && lockStateTimeToLiveSec <= nowSec){
            final int timeTtlDiff = nowSec - lockStateTimeToLiveSec;
            Log.i(mLogTag, LOG_STRINGS.DEFAULT + " AP WAKE LOCK - Clear wake lock map - TimeTtlDiff seconds:" + timeTtlDiff);
            sWakeLockStateMap.clear();
        }
        sWakeLockStateMap.put(wakeLockKey(), isConnected);
        /* If map has more than state, wakelock is already active */
        if(sWakeLockStateMap.size() == 1){
            Log.i(mLogTag, LOG_STRINGS.DEFAULT + " AP WAKE LOCK - Acquire wake lock - Count = "+sAcquireWakeLockCounter.incrementAndGet());
            mMessenger.publish(ChannelIntern.POWERMAN_CHANNEL, SystemPubSubId.PowerManagement.POWERMAN_ACQUIRE_WAKELOCK_IND, new Null());

            /* keep the lock state for 600s */
            sLockStateTimeToLiveSec.set(nowSec + 600);
        }
    }

    /**
     * Releases the wake lock if this handler's scope is the only one holding it
     */
    private void releaseApWakeLock() {
        /* If map has more than state, wakelock is still active */
        if(sWakeLockStateMap.size() == 1 && sWakeLockStateMap.containsKey(wakeLockKey())){
            // The release is published only when this scope is the last entry: with {a, b} held,
            // a's release just removes a, and b's later release publishes.
            Log.i(mLogTag, LOG_STRINGS.DEFAULT + " AP WAKE LOCK - Release wake lock");
            mMessenger.publish(ChannelIntern.POWERMAN_CHANNEL, SystemPubSubId.PowerManagement.POWERMAN_RELEASE_WAKELOCK_IND, new Null());
        }
        if(!sWakeLockStateMap.isEmpty()) {
            sWakeLockStateMap.remove(wakeLockKey());
        }
    }

    /**
     * Null and empty scopes map to the same key in the shared wake-lock map.
     */
    private String wakeLockKey() {
        return mScope != null ? mScope : "";
    }

    private void handleBackendConnected(){
        final long currentTimeInMS = System.currentTimeMillis();
        final long timeSinceLastChangeInMS = currentTimeInMS - mTimeOfLastBackendConnection;
        // The backend state is read again because it may have dropped while the debounce delay
        // ran.
        if(mBackendDataConnectionState) {
            // Example: last attempt at 10000 ms and now 12000 ms gives 2000 ms, within the 5000 ms
            // window, so the runnable is posted again in 3000 ms.
            if(timeSinceLastChangeInMS > DEBOUNCE_THRESHOLD_IN_MS) {
                Log.i(mLogTag, LOG_STRINGS.HANDLE_BACKENDCONNECTION +
                        " Time since last connection to backend: " + timeSinceLastChangeInMS + "ms, " +
                        "Connecting to backend!");
                mTimeOfLastBackendConnection = currentTimeInMS;
                // Posted as a state change, so a handler already CONNECTING ignores it.
                scheduleChangeState(MQTTHandlerStates.CONNECTING);
            } else {
                final long debounceWaitTime = DEBOUNCE_THRESHOLD_IN_MS - timeSinceLastChangeInMS;
                Log.i(mLogTag, LOG_STRINGS.HANDLE_BACKENDCONNECTION +
                        " Time since last connection to backend: " + timeSinceLastChangeInMS + "ms, " +
                        "Scheduling reconnect to Backend in " + debounceWaitTime + "ms");
                scheduleConnectionDebounceRunnable(debounceWaitTime);
            }
        } else {
            Log.i(mLogTag, LOG_STRINGS.HANDLE_BACKENDCONNECTION +
                    " Backend is currently not connected");
        }
    }

    /**
     * getAndSet lets only the first caller post; later calls do nothing until the runnable has
     * started.
     */
    private void scheduleConnectionDebounceRunnable(long connectionDelay){
        /* this check is to see if there is any connection scheduled */
        if(!mConnectionDebounceRunnableStarted.getAndSet(true)) {
            mHandler.postDelayed(mConnectionDebounceRunnable, connectionDelay);
        }
    }

    /**
     * Returning null makes schedulePublish drop the request without queueing anything.
     */
    protected abstract MqttPublishMessage createMqttPublishMessage(MqttRoute route, Object message, int publicationId,
                                                         IMessageObserver observer, long timeout,
                                                         Bundle metadata);

    private Runnable mConnectionDebounceRunnable = () -> {
        // The flag is cleared before the check so that handleBackendConnected can post the
        // runnable again for the remaining debounce time.
        mConnectionDebounceRunnableStarted.set(false);
        handleBackendConnected();
    };
}
