/*
 * Bridges in-process publish/subscribe clients and a vehicle connector stream, caching the newest
 * value of every message that passes through. Outgoing publishes are mapped to a destination
 * channel and passed to addMessage. addMessage hands them to the writer's queue, or holds them in
 * a cache until the power manager reports the connector's component ACTIVE and all clusters the
 * message names are active. Incoming messages arrive through the reader callbacks on the reader's
 * thread. They are reposted to VehicleDataHandler, which then updates the cache, runs custom
 * handling and calls the string-keyed and topic listeners. The same handler runs the connector
 * lifecycle: start once a MessageManager is known, retry 10 s after a failed open, and stop on
 * read or write errors, with mConnected, mConnectorActive and mActiveClusters as the state shared
 * across these paths.
 */
package coreservices.vehicle;

import com.vwif.osal.IModelParser;
import com.vwif.osal.IModelSerializer;
import com.vwif.osal.ParserException;
import com.vwif.osal.SerializerException;

import coreservices.configuration.SystemConfigData;
import coreservices.power.IPowerManager;
import coreservices.power.IPowerStateListener;
import coreservices.pubsub.Channel;
import coreservices.pubsub.IMessageListener;
import coreservices.pubsub.IMessageObserver;
import coreservices.pubsub.IPubSubHandler;
import coreservices.pubsub.PubSubHandlerProxy;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.PubSubMessage;
import coreservices.pubsub.PublicationReportImpl;
import coreservices.pubsub.PublicationReportPubSubTopic;
import coreservices.pubsub.SystemPubSubId;
import coreservices.pubsub.configuration.MessageManager;

import domain.javasystem.v1.models.ModemctrlDataCallStateIndds;
import domain.vehicle.v1.models.ModTestMessage;
import domain.vehicle.v1.models.PearlChain;
import domain.vehicle.v1.models.StatefulBool;
import domain.vehicle.v1.models.StatefulInt64;
import domain.vehicle.v1.models.VIN;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import mitetec.app.Service;
import mitetec.content.Intent;
import mitetec.os.Bundle;
import mitetec.os.Handler;
import mitetec.os.IBinder;
import mitetec.os.Message;
import mitetec.os.RemoteException;
import mitetec.os.ServiceManager;
import mitetec.util.Log;
import mitetec.util.SubscriptionHandler;

import pubsub.ITopicMessageListener;
import pubsub.PubSubChannel;
import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;

/**
 * Implements the IVehicleData interface and the reader/writer callbacks
 * of the vehicle connector. In addition it caches received data.
 **/
public class VehicleManagerService extends Service implements IVehicleData, IVehicleData.ReaderCallback, IVehicleData.WriterCallback, IPowerStateListener
{
    /**
     * Not final because onStartCommand appends the service name, so every later log line carries
     * it.
     */
    private       String LOG_TAG     = "VehicleMgr:";
    /**
     * These what-codes are all handled by VehicleDataHandler, so connector lifecycle steps and
     * listener dispatch run one at a time, in the order they were posted.
     */
    private static final int MSG_NOTIFY_LISTENERS = 1;
    private static final int MSG_START_CONNECTOR  = 2;
    private static final int MSG_RESTART_CONNECTOR= 3;
    private static final int MSG_STOP_CONNECTOR   = 4;
    private static final int MSG_CONNECTION_ESTABLISHED = 5;
    private static final int MSG_CONNECTION_EXCEPTION = 6;

    /**
     * Ids in this list go to the pearl chain builder instead of the id switch in
     * checkCustomHandling.
     */
    private static final List<String> PEARL_CHAIN_EVENTS = Arrays.asList(
            PubSubId.Vehicle.LOCATION.toString(), PubSubId.Vehicle.SPEED.toString());
    private static final String AUTH_TIME_EVENT = "AuthTimeCurrentTime";
    private static final String MOD_TEST_EVENT = "ModTestMessage";
    private static final String MSG_DATA_CALL_STATE = "MODEMCTRL_DATA_CALL_STATE_IND";
    /**
     * For these ids only the newest unsent copy is kept in the cached queue; other ids keep every
     * copy.
     */
    private static final Set<String> REPLACE_PREVIOUS_MESSAGE_IDS = new HashSet<>(Arrays.asList("DIAGMGR_JAVA_GET_CODING_REQ", "SitmTokenReq"));
    /**
     * Counts auth time republishes since the last auth time message; each republished value is
     * offset by 5 times this count.
     */
    private int mAuthTimePublishCnt = 0;
    /**
     * Replaced on each positive auth time, because a cancelled Timer cannot schedule new tasks.
     */
    private Timer mAuthTimeTimer = new Timer();
    private boolean                 mDebug = false;
    private String                  mServiceName;
    private String                  mHandshakeChannel;
    private String                  mConnectorChannel;
    private IPowerManager.Component mPowerComponent;
    private MessageManager          mMessageManager;
    private IVehicleConnector       mConnector        = null;
    /**
     * Starts true so publishes made before the connector opens are queued rather than rejected;
     * stopConnector clears it and an established connection sets it again.
     */
    private boolean                 mConnected        = true;
    /**
     * True only after the power manager reports ACTIVE; while false, addMessage caches messages
     * and asks for activation.
     */
    private boolean                 mConnectorActive  = false;
    /**
     * Cluster ids last reported active; a message naming clusters is sent only when every one of
     * them is in this set.
     */
    private Set<Integer>            mActiveClusters   = new HashSet<Integer>();
    private VehicleDataReader       mReader           = null;
    private VehicleDataWriter       mWriter           = null;
    private VehicleDataHandler      mHandler          = new VehicleDataHandler();
    private IPowerManager           mPowerManager;
    private IPubSubHandler.IIncomingMessageObserver mIncomingMessageObserver;
    /**
     * Non-null only when a simulated VIN is configured; maps a message id to the model that
     * replaces any received value for that id.
     */
    private Map<String, Object>     mMessageSimulations = null;

    /**
     * Messages ready to send; the writer is given this list, and addMessage appends to it under
     * its monitor and calls notify, which wakes one thread waiting on that monitor.
     */
    private final List<PubSubMessage> mQueue = new LinkedList<PubSubMessage>();
    /**
     * Holds messages while power or clusters are not active; sendQueuedPubSubMessages swaps in a
     * new list instead of clearing this one.
     */
    private LinkedList<PubSubMessage> mCachedQueue                     = new LinkedList<PubSubMessage>();

    /**
     * Source channel to destination channel, read from the channelMappings bundle; a publish on a
     * source channel goes out on its destination.
     */
    private final Map<String, String> mPubSubChannelMappings           = new HashMap<String, String>();
    /**
     * Message id to the source channel it was subscribed on. Example: with mapping X to Y,
     * subscribe(X, Foo) stores Foo to X, and an incoming Foo on Y is then cached and delivered
     * under key "X:Foo".
     */
    private final Map<String, String> mPubSubMappings                  = new HashMap<String, String>();
    private final SubscriptionHandler<String,       IMessageListener>      mListeners      = new SubscriptionHandler<String, IMessageListener>();
    private final SubscriptionHandler<PubSubTopic,  ITopicMessageListener> mTopicListeners = new SubscriptionHandler<PubSubTopic, ITopicMessageListener>();
    // todo this class looks like a combination of different data sets and functions -- find a better abstraction
    private VehicleDataCache        mVehicleDataCache = new VehicleDataCache();
    /**
     * Created on the first location or speed message that arrives while diagnosticService is
     * registered.
     */
    private PearlChainBuilder       mPearlChainBuilder;

    @Override
    public void onCreate()
    {
        // add connector to target vehicle
        mConnector = VehicleConnectorFactory.getVehicleConnector();
        // With a simulated VIN, the model goes into both the simulation map and the cache. get
        // returns it before any vehicle message, and every received VIN is replaced by it.
        String vin = SystemConfigData.getInstance().getSimulateVin();
        if(null != vin) {
            VIN vinMsg = new VIN(vin, (short)0);
            mMessageSimulations = new HashMap<String, Object>();
            mMessageSimulations.put(PubSubId.Vehicle.VIN.toString(), vinMsg);
            mVehicleDataCache.onMessage(Channel.VEHICLE_CHANNEL.toString(), PubSubId.Vehicle.VIN.toString(), vinMsg);
        }
    }

    /**
     * Reads the interface name, connector channel, handshake and mappings from the intent. It
     * posts MSG_START_CONNECTOR only when a MessageManager is present, since id lookups, parsing
     * and serializing all go through it. If a connector exists, the pub/sub handler is registered
     * under the interface name even when the manager is missing.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        mServiceName = intent.getStringExtra("interfaceName");
        LOG_TAG += mServiceName;
        if(mConnector != null)
        {
            // Debug logging for reader, writer and pearl chain output is on when the converted log
            // level is below 2.
            mDebug = (SystemConfigData.getInstance().getLogLevel().toMitetecLogLevel() < 2);
            mConnectorChannel = intent.getStringExtra("connectorChannel");
            // Only the channel named ConnectorOcuVehicle uses VEHICLE_COMM; any other value, null
            // included, uses SYSTEM_COMM.
            if("ConnectorOcuVehicle".equals(mConnectorChannel)) {
                mPowerComponent = IPowerManager.Component.VEHICLE_COMM;
            } else {
                mPowerComponent = IPowerManager.Component.SYSTEM_COMM;
            }
            initializeHandshake(intent);
            initializeMapping(intent);

            // retrieve message manager
            Object msgMgr = (null != intent.getBundle("messageManager")) ? intent.getBundle("messageManager").getObject("messageManager") : null;
            if(msgMgr instanceof MessageManager)
            {
                mMessageManager = (MessageManager)msgMgr;

                // send start message
                mHandler.obtainMessage(MSG_START_CONNECTOR).sendToTarget();
            }
            else
            {
                Log.e(LOG_TAG, "MessageManager is not set");
            }

            // register pubsub handler in service management
            ServiceManager.addService(mServiceName, new PubSubHandlerProxy(mPubSubHandler).asBinder());
        }
        else
        {
            Log.e(LOG_TAG, "VehicleConnector is not set");
        }
        return 0;
    }

    @Override
    public void onDestroy()
    {
        // Quits the pearl chain builder, stops power callbacks, closes connector, reader and
        // writer, and drops the registration made in onStartCommand.
        if(null != mPearlChainBuilder){
            mPearlChainBuilder.quit();
            mPearlChainBuilder = null;
        }
        if(null != mPowerManager){
            mPowerManager.removePowerStateListener(this);
        }
        stopConnector();
        ServiceManager.removeService(mServiceName);
    }

    /**
     * Subscribe for the given handshake id. When received we publish a ready event
     * @param intent The intent with the data
     */
    private void initializeHandshake(Intent intent)
    {
        // Both extras are needed for the subscription; JAVA_READY on an established connection
        // depends only on the channel being set.
        String handshakeMsg = intent.getStringExtra("handshakeMsg");
        mHandshakeChannel   = intent.getStringExtra("handshakeChannel");
        if(null != handshakeMsg && null != mHandshakeChannel){
            // Each received handshake message publishes JAVA_READY with no model through the
            // normal publish path. It is therefore dropped while disconnected and cached while
            // power is inactive.
            mPubSubHandler.subscribe(mHandshakeChannel, handshakeMsg, new IMessageListener() {
                @Override
                public void onMessage(Channel sender, PubSubId id, Object message, Bundle metadata) {
                    mPubSubHandler.publish(mHandshakeChannel, SystemPubSubId.CoreServiceManagemenet.JAVA_READY.toString(), null, null);
                }
            });
        }
    }

    private void initializeMapping(Intent intent){
        // Pairs with a null key or value are skipped; a repeated source key keeps the last value
        // read.
        Bundle mappings = intent.getBundle("channelMappings");
        if(null != mappings) {
            Iterator<String> iterator = mappings.getKeyIterator();
            while (iterator.hasNext()) {
                String srcChannel = iterator.next();
                String destChannel = mappings.getString(srcChannel);
                if (null != srcChannel && null != destChannel) {
                    mPubSubChannelMappings.put(srcChannel, destChannel);
                }
            }
        }
    }

    /**
     * Opens the connector with mConnectionListener, whose onConnectionEstablished posts the
     * streams back to the handler. A failed open posts a restart 10 s later.
     */
    private void startConnector()
    {
        if(mConnector != null)
        {
            try
            {
                mConnector.open(mConnectorChannel, mConnectionListener);
            }
            catch(Exception e)
            {
                Log.e(LOG_TAG, "Cannot open connector: " + e.getMessage(), e);
                mConnected = true; // stopConnector() cleared it, the restart below must still run
                // MSG_RESTART_CONNECTOR stops and then posts MSG_START_CONNECTOR, so a failing
                // open retries every 10 s until it succeeds.
                Message message = mHandler.obtainMessage(MSG_RESTART_CONNECTOR);
                mHandler.sendMessageDelayed(message, 10 * 1000);
            }
        }
    }

    /**
     * Each close or shutdown sits in its own try, so a failure in one step does not skip the rest.
     */
    private void stopConnector()
    {
        // Cleared first: from here on, publishes are rejected with "Power mode failure" and
        // MSG_RESTART_CONNECTOR does nothing.
        mConnected = false;

        if(mConnector != null)
        {
            try
            {
                mConnector.close();
            }
            catch(IOException e)
            {
                Log.e(LOG_TAG, "Cannot close connector", e);
            }
        }

        if(mReader != null)
        {
            try
            {
                Log.d(LOG_TAG, "Shutting down reader");
                mReader.shutdown();
                Log.d(LOG_TAG, "Reader has been shut down");
            }
            catch(Exception e)
            {
                Log.e(LOG_TAG, "Cannot shutdown reader", e);
            }
        }

        if(mWriter != null)
        {
            try
            {
                Log.d(LOG_TAG, "Shutting down writer");
                mWriter.shutdown();
                Log.d(LOG_TAG, "Writer has been shut down");
            }
            catch(Exception e)
            {
                Log.e(LOG_TAG, "Cannot shutdown writer", e);
            }
        }
    }

    @Override
    public void onPowerStateChange(IPowerManager.Component component, IPowerManager.State state)
    {
        // The component argument is not checked, so a state from either registered component (the
        // connector's own or VEHICLE_CLUSTERS) sets or clears the flag.
        if(state == IPowerManager.State.ACTIVE)
        {
            // start sending queued messages
            mConnectorActive = true;
            // Replayed messages still blocked by clusters go back into the cache.
            sendQueuedPubSubMessages();
        }
        else
        {
            mConnectorActive = false;
        }
    }

    @Override
    public void onVehicleClusterStateChange(Set<Integer> activeClusters) {
        // A null set counts as no active cluster, so any message with a cluster set stays cached.
        if(activeClusters != null) {
            mActiveClusters = activeClusters;
        } else {
            // no active clusters
            mActiveClusters = new HashSet<Integer>();
        }
        sendQueuedPubSubMessages();
    }

    private void sendQueuedPubSubMessages(){
        // The list is swapped before replaying because addMessage may cache again. Those messages
        // land in the new list, so the loop ends and they keep their order.
        LinkedList<PubSubMessage> queuedMessages = mCachedQueue;
        mCachedQueue = new LinkedList<PubSubMessage>();
        while(!queuedMessages.isEmpty()) {
            addMessage(queuedMessages.removeFirst());
        }
    }

    /**
     * The pubsub handler exposed through the PubSubHandlerProxy
     */
    private final IPubSubHandler mPubSubHandler = new IPubSubHandler() {

        @Override
        public void subscribe(String channel, String id, IMessageListener l) {
            // Example: channel "A" and id "B" give key "A:B", the same key onNotifyListeners
            // builds.
            String key = channel + ":" + id;
            // Only subscriptions on a mapped source channel are recorded. A later subscription of
            // the same id on another mapped channel overwrites the earlier entry.
            if (mPubSubChannelMappings.containsKey(channel)) {
                mPubSubMappings.put(id, channel);
            }
            mListeners.addListener(key, l);
        }

        @Override
        public void unsubscribe(String channel, String id, IMessageListener l) {
            String key = channel + ":" + id;
            mListeners.removeListener(key, l);
        }

        @Override
        public void publish(String channel, String id, Object model, Bundle metadata) {
            // Uses publicationId -1 and no observer, so a rejected publish reports to nobody.
            publish(channel, id, model, metadata, -1, null);
        }

        @Override
        public void publish(String channel, String id, Object model, Bundle metadata, int publicationId, IMessageObserver observer) {
            // Channels without a mapping pass through unchanged.
            channel = mPubSubChannelMappings.getOrDefault(channel, channel);

            // Publishes while disconnected are dropped with an error report, not cached.
            if (!mConnected) {
                Log.d(LOG_TAG, "MSG VEH VAL TO ERROR: " + mConnectorChannel + " not running, Message Id: " + id + ", Channel: " + channel);
                if (observer != null) {
                    try {
                        observer.onError(publicationId, new PublicationReportImpl(-1, "Power mode failure"));
                    } catch (RemoteException re) {
                        Log.w(LOG_TAG, "error calling onError", re);
                    }
                }
                return;
            }

            // connected
            addMessage(new PubSubMessage(channel, id, model, publicationId, observer));
        }

        @Override
        public Object get(String channel, String id) {
            return mVehicleDataCache.get(channel, id);
        }

        @Override
        public void publish(PubSubTopic pubsubTopic, Object model, Bundle metadata, int publicationId, IMessageObserver observer) {
            // A topic not configured as outgoing is dropped without telling the observer.
            if (!SystemPubSubTopic.isOutgoing(pubsubTopic)) {
                Log.d(LOG_TAG, "MSG VEH VAL TO ERROR: " + pubsubTopic + " is not configured as outgoing message -> ignore");
                return;
            }

            // The cache and local topic listeners see the value before the connection check, so
            // they get it even when the send is rejected.
            notifyPubSubTopicListeners(pubsubTopic, model, metadata);

            if (metadata != null){
                // A PubSubTopic under this key replaces the topic for channel lookup, message id
                // and cluster set, while the listeners above saw the original topic.
                Object parentPubSubTopicMetadataValue = metadata.get("#Meta#ParentPubSubTopic");
                if(parentPubSubTopicMetadataValue instanceof PubSubTopic){
                    PubSubTopic parentPubSubTopic = (PubSubTopic) parentPubSubTopicMetadataValue;
                    Log.d(LOG_TAG, "Parent topic '" + parentPubSubTopic + "' found for " + pubsubTopic);
                    pubsubTopic = parentPubSubTopic;
                }
            }

            PubSubChannel psc = SystemPubSubTopic.getChannel(pubsubTopic);
            // A topic without a channel is sent with a null channel.
            String channel = (psc != null) ? psc.getPubSubChannelName() : null;

            if (!mConnected) {
                Log.d(LOG_TAG, "MSG VEH VAL TO ERROR: " + mConnectorChannel + " not running, Message Id: " + pubsubTopic.toString() + ", Channel: " + channel);
                if (observer != null) {
                    try {
                        observer.onError(publicationId, new PublicationReportPubSubTopic(-1, "Power mode failure"));
                    } catch (RemoteException re) {
                        Log.w(LOG_TAG, "error calling onError", re);
                    }
                }
                return;
            }

            // connected
            addMessage(new PubSubMessage(channel, pubsubTopic.toString(), model, publicationId, observer, SystemPubSubTopic.getClusterWakeLockSet(pubsubTopic)));
        }

        @Override
        public void subscribe(PubSubTopic pubsubTopic, ITopicMessageListener listener) {
            // The last cached value is replayed at once with no metadata; a RemoteException from
            // that call is ignored and the listener stays registered.
            mTopicListeners.addListener(pubsubTopic, listener);
            // return last value to listener if available
            Object value = mVehicleDataCache.get(pubsubTopic);
            if (value != null) {
                try{
                    listener.onMessage(pubsubTopic, value, null);
                }catch (RemoteException ignored){}
            }
        }

        @Override
        public void unsubscribe(PubSubTopic pubsubTopic, ITopicMessageListener listener) {
            mTopicListeners.removeListener(pubsubTopic, listener);
        }

        @Override
        public Object get(PubSubTopic pubsubTopic) {
            return mVehicleDataCache.get(pubsubTopic);
        }

        @Override
        public void setIncomingMessageObserver(IPubSubHandler.IIncomingMessageObserver observer) {
            mIncomingMessageObserver = observer;
        }
    };


    /**
     * onConnectionEstablished posts to the handler, while onConnectionClosed shuts the reader and
     * writer down directly on the calling thread so their loops exit.
     */
    IVehicleConnectionListener mConnectionListener = new IVehicleConnectionListener() {
        @Override
        public void onConnectionEstablished(InputStream inputStream, OutputStream outputStream) {
            Message msg = mHandler.obtainMessage(MSG_CONNECTION_ESTABLISHED);
            msg.getData().putObject("inputStream", inputStream);
            msg.getData().putObject("outputStream", outputStream);
            msg.sendToTarget();
        }

        @Override
        public void onConnectionClosed() {
            // Shutdown reader/writer to exit loops.
            if(mReader != null) {
                mReader.shutdown();
            }
            if(mWriter != null) {
                mWriter.shutdown();
            }
        }
    };

    @Override
    public String getMessageId(int msgIdNumber){
        // Delegates to mMessageManager, which is set in onStartCommand before the connector is
        // started.
        return mMessageManager.getMessageIdByIdNumber(msgIdNumber);
    }

    @Override
    public Object parseModel(String id, byte[] data) throws ParserException{
        Object vehicleData = null;
        IModelParser binder = mMessageManager.getBinderByMessageId(id);
        if (binder != null) {
            vehicleData = binder.parse(data);
        }
        return vehicleData;
    }

    @Override
    public void onReadError(String error) {
        Log.e(LOG_TAG, error);
        // Read and write errors share MSG_CONNECTION_EXCEPTION; with no exception attached, only
        // the stop logic runs.
        mHandler.obtainMessage(MSG_CONNECTION_EXCEPTION).sendToTarget();
    }

    @Override
    public void onReadException(Exception e) {
        Log.e(LOG_TAG, e.toString());
        Message msg = mHandler.obtainMessage(MSG_CONNECTION_EXCEPTION);
        msg.getData().putObject("exception", e);
        msg.sendToTarget();
    }

    @Override
    public void onReadSuccess(String channel, String id, Object model){
        // Called on the reader's thread; posting moves cache updates and listener calls onto the
        // handler's thread.
        postNotifyListeners(channel, id, model);
    }

    /**
     * Sends a message or holds it back. It is sent only when the connector is active and, if the
     * message names clusters, all of them are active.
     */
    private void addMessage(PubSubMessage message)
    {
        // Example: cluster set {3,5} with active {3} fails containsAll, so the message is cached;
        // a null cluster set needs only the active connector.
        if(!mConnectorActive || (message.cluster != null && !mActiveClusters.containsAll(message.cluster)))
        {
            // The power manager is looked up on the first held-back message and listened to for
            // both the connector component and VEHICLE_CLUSTERS. If it is not found, messages are
            // cached without activation and the lookup is retried on the next one.
            if(null == mPowerManager) {
                IBinder pmBinder = ServiceManager.getSystemService("powerManager");
                if (null != pmBinder) {
                    mPowerManager = (IPowerManager) pmBinder.queryInterface(IPowerManager.class.getName());
                }
                if (null != mPowerManager) {
                    mPowerManager.addPowerStateListener(mPowerComponent, this);
                    mPowerManager.addPowerStateListener(IPowerManager.Component.VEHICLE_CLUSTERS, this);
                }
            }
            // request activation; cached messages are sent on the next power state change
            if(null != mPowerManager && !mConnectorActive) {
                mPowerManager.activate(mPowerComponent);
            }
            addMessageToCachedQueue(message);
        }
        else
        {
            // Appends under the monitor so the list is not changed while another thread holding it
            // reads it.
            synchronized (mQueue) {
                mQueue.add(message);
                mQueue.notify();
            }
        }
    }

    /**
     * Adds a PubSub Message to Cached Message Queue. If there is a previous message in the queue
     * with same Id, then the old message is rejected.
     * @param message the message to cache
     */
    private void addMessageToCachedQueue(PubSubMessage message) {
        // Example: cache [A, SitmTokenReq#1, B] plus SitmTokenReq#2 becomes [A, B,
        // SitmTokenReq#2].
        if (message.id != null && REPLACE_PREVIOUS_MESSAGE_IDS.contains(message.id)) {
            Iterator<PubSubMessage> iterator = mCachedQueue.iterator();
            while (iterator.hasNext()) {
                PubSubMessage pubSubMessage = iterator.next();
                if (message.id.equals(pubSubMessage.id)) {
                    Log.d(LOG_TAG, "Replaced previous message in cached queue id=" + pubSubMessage.id);
                    iterator.remove();
                }
            }
        }
        // The new message always goes at the end, so the send order of the remaining messages is
        // kept.
        mCachedQueue.add(message);
    }

    @Override
    public int getMessageIdNumber(String msgId) {
        return mMessageManager.getIdNumberByMessageId(msgId);
    }

    @Override
    public IModelSerializer getSerializer(String msgId) {
        return mMessageManager.getSerializerByMessageId(msgId);
    }

    @Override
    public byte[] serializeModel(IModelSerializer serializer, Object model) throws SerializerException {
        // A null serializer gives null bytes; otherwise the serializer result is cast to byte[].
        return (null != serializer) ? (byte[])serializer.serialize(model) : null;
    }

    @Override
    public void onWriteError(String error){
        Log.e(LOG_TAG, error);
        mHandler.obtainMessage(MSG_CONNECTION_EXCEPTION).sendToTarget();
    }

    @Override
    public void onWriteException(Exception e){
        Log.e(LOG_TAG, e.toString());
        Message msg = mHandler.obtainMessage(MSG_CONNECTION_EXCEPTION);
        msg.getData().putObject("exception", e);
        msg.sendToTarget();
    }

    /**
     * Runs every posted step on the handler's thread, so the connector state and listener sets are
     * changed in one place.
     */
    class VehicleDataHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_NOTIFY_LISTENERS:
                    String channel  = msg.getData().getString("channel");
                    String id       = msg.getData().getString("id");
                    Object model    = msg.getData().getObject("model");
                    onNotifyListeners(channel,id,model);
                    break;
                case MSG_START_CONNECTOR:
                    startConnector();
                    break;
                case MSG_RESTART_CONNECTOR:
                    // Does nothing after a stop, which is why startConnector sets mConnected
                    // before posting the retry.
                    if(mConnected) {
                        stopConnector();
                        mHandler.obtainMessage(MSG_START_CONNECTOR).sendToTarget();
                    }
                    break;
                case MSG_STOP_CONNECTOR:
                    stopConnector();
                    break;
                case MSG_CONNECTION_ESTABLISHED: {
                    mConnected = true;
                    InputStream inputStream = (InputStream) msg.getData().getObject("inputStream");
                    OutputStream outputStream = (OutputStream) msg.getData().getObject("outputStream");

                    // A reader is created only when none exists or the previous thread has ended,
                    // and the stream is non-null; a live reader keeps its old stream.
                    if ((mReader == null || !mReader.isAlive()) && inputStream != null) {
                        mReader = new VehicleDataReader(VehicleManagerService.this, inputStream, mDebug);
                        mReader.start();
                    }

                    // The writer gets mQueue, so messages queued by addMessage before or after
                    // this point are the ones it sends.
                    if ((mWriter == null || !mWriter.isAlive()) && outputStream != null) {
                        mWriter = new VehicleDataWriter(VehicleManagerService.this, outputStream, mQueue, mDebug);
                        mWriter.start();
                    }

                    // publish java ready message
                    if(null != mHandshakeChannel){
                        // Readiness is announced on each established connection, not only the
                        // first.
                        mPubSubHandler.publish(mHandshakeChannel, SystemPubSubId.CoreServiceManagemenet.JAVA_READY.toString(), null, null);
                    }
                    break;
                }
                case MSG_CONNECTION_EXCEPTION: {
                    // Null when the error came from onReadError or onWriteError.
                    Exception e = (Exception) msg.getData().getObject("exception");
                    if (null != e) {
                        // The first error after a connection logs with stack trace; errors after
                        // the stop log only as warnings.
                        if (mConnected) {
                            Log.e(LOG_TAG, e.toString(), e);
                        } else {
                            Log.w(LOG_TAG, e.toString());
                        }
                    }
                    // Only the first of several reader and writer errors stops the connector,
                    // since stopConnector clears mConnected; no restart is posted here.
                    if (mConnected) {
                        stopConnector();
                    }
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Used by the reader, the auth time timer and the pearl chain path; all of them reach
     * onNotifyListeners on the handler's thread.
     */
    protected void postNotifyListeners(String channel, String id, Object model) {
        Message msg   = mHandler.obtainMessage(MSG_NOTIFY_LISTENERS);
        Bundle  data  = new Bundle();
        data.putString("channel", channel);
        data.putString("id", id);
        data.putObject("model", model);
        msg.setData(data);
        msg.sendToTarget();
    }

    private void onNotifyListeners(String channelString, String id, Object model){
        // A null channel or id is dropped before the incoming message observer is told.
        if(null == channelString || null == id){
            Log.e(LOG_TAG,"channel or id null");
            return;
        }
        if (null != mIncomingMessageObserver){
            // The observer sees every accepted id before channel mapping or simulation.
            mIncomingMessageObserver.messageArrived(id);
        }
        // check mapping
        channelString = mPubSubMappings.getOrDefault(id, channelString);

        List<Channel> channelList = new ArrayList<>();
        channelList.add(new Channel(channelString));

        // Messages on the ARACOM channel are also cached and delivered as if they came on the
        // vehicle channel.
        if (Channel.ARACOM_CHANNEL.toString().equals(channelString)){
            channelList.add(Channel.VEHICLE_CHANNEL);
        }

        // overwrite model if simulated vehicle
        if(null != mMessageSimulations){
            // The simulated model replaces the received one for the cache, custom handling and all
            // listeners alike.
            if(mMessageSimulations.containsKey(id)) {
                model = mMessageSimulations.get(id);
                Log.w(LOG_TAG, "MSG VEH VAL FROM SIMULATION: " +
                        "Message Id: " + id + ", Channel: " + channelString  + "\nData: " + model + "ENDOFMSG");
            }
        }

        // The cache is updated before listeners run, so a get from inside a listener sees the new
        // value.
        for(Channel channel : channelList){
            mVehicleDataCache.onMessage(channel.toString(), id, model);
        }

        // Custom handling gets the mapped channel only, never the added vehicle channel.
        checkCustomHandling(channelString,id,model);

        for(Channel channel : channelList){
            String key = channel.toString() + ":" + id;

            if (mListeners.hasListeners(key)) {
                Iterator<IMessageListener> iterator = mListeners.getIterator(key);
                while(iterator.hasNext()) {
                    IMessageListener l = iterator.next();
                    try {
                        // A listener throwing RemoteException is removed; the rest still get the
                        // message.
                        l.onMessage(channel, SystemPubSubId.getPubSubIdForString(id), model, null);      // todo meta information
                    } catch (RemoteException ex) {
                        iterator.remove();
                    }
                }
            }
        }

        // Topic listeners run only for ids that resolve to a topic configured as incoming.
        PubSubTopic topic = SystemPubSubTopic.getPubSubTopicForString(id);
        if(null != topic){
            if (SystemPubSubTopic.isIncoming(topic)) {
                notifyPubSubTopicListeners(topic, model, null);
            }else {
                Log.e(LOG_TAG, "MSG VEH VAL FROM ERROR: " + topic + " is not configured as incoming message -> ignore");
            }
        }
    }

    private void checkCustomHandling(String channelString, String id, Object model){
        if(PEARL_CHAIN_EVENTS.contains(id)){
            // pearl chain service available?
            if (null == mPearlChainBuilder) {
                if(null != ServiceManager.getSystemService("diagnosticService")){
                    mPearlChainBuilder = new PearlChainBuilder(this);
                    mPearlChainBuilder.start(channelString);
                }
            } else {
                mPearlChainBuilder.onMessage(channelString,id,model);
            }
        }else{
            switch (id){
                case MSG_DATA_CALL_STATE:
                    if (model instanceof ModemctrlDataCallStateIndds){
                        byte apnType = ((ModemctrlDataCallStateIndds)model).getPdpId();
                        // pdpId 0 is also cached as APN1 and 1 as APN2; other values stay cached
                        // only under the original id.
                        switch (apnType){
                            case 0:
                                mVehicleDataCache.onMessage(channelString, SystemPubSubId.ModemInfo.DATA_CALL_STATE_APN1.toString(), model);
                                Log.d(LOG_TAG, "DATA_CALL_STATE_APN1 cached");
                                break;
                            case 1:
                                mVehicleDataCache.onMessage(channelString, SystemPubSubId.ModemInfo.DATA_CALL_STATE_APN2.toString(), model);
                                Log.d(LOG_TAG, "DATA_CALL_STATE_APN2 cached");
                                break;
                        }
                    }
                    break;
                case AUTH_TIME_EVENT:
                    if (model instanceof StatefulInt64) {
                        /* republish auth time in increments of 5 every 5 s while clamp 15 is on */
                        final long time = ((StatefulInt64) model).getValue();
                        // Each new auth time restarts the offset from zero.
                        mAuthTimePublishCnt = 0;
                        /* only a positive time starts the periodic publishing */
                        mAuthTimeTimer.cancel();
                        if (time > 0) {
                            mAuthTimeTimer = new Timer();
                            // Example: time 1000 with clamp 15 on publishes 1000 at once, then
                            // 1005, 1010 every 5000 ms. Clamp 15 counts as on only when the cached
                            // value is a StatefulBool with state 0 and value true; otherwise the
                            // task resets the count and cancels its timer.
                            mAuthTimeTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    boolean isClamp15On = false;
                                    Object clamp15State = mVehicleDataCache.get(Channel.VEHICLE_CHANNEL.toString(), PubSubId.Vehicle.CLAMP_15.toString());
                                    if(clamp15State instanceof StatefulBool){
                                        if (((StatefulBool) clamp15State).getState() == 0) {
                                            isClamp15On = ((StatefulBool) clamp15State).getValue();
                                        }
                                    }
                                    if (isClamp15On) {
                                        postNotifyListeners(Channel.VEHICLE_CHANNEL.toString(), PubSubId.AuthenticTime.CURRENT_TIME.toString(), new StatefulInt64(time + 5 * mAuthTimePublishCnt, (short) 0));
                                        mAuthTimePublishCnt++;
                                    } else {
                                        mAuthTimePublishCnt = 0;
                                        mAuthTimeTimer.cancel();
                                    }
                                }
                            }, 0, 5000);
                        } else {
                            // Zero or negative times are passed on once, unchanged, with no timer.
                            postNotifyListeners(Channel.VEHICLE_CHANNEL.toString(), PubSubId.AuthenticTime.CURRENT_TIME.toString(), model);
                        }
                    }
                    break;
                case MOD_TEST_EVENT:
                    if (model instanceof ModTestMessage) {
                        ModTestMessage message = (ModTestMessage) model;
                        // Only SHUTDOWN data with ExecutionEnvironment set to IntegrationTest ends
                        // the process with status 0, from a separate thread so the handler thread
                        // is not the one calling exit.
                        if("SHUTDOWN".equals(message.getData())){
                            String env = System.getenv("ExecutionEnvironment");
                            if("IntegrationTest".equals(env)) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        Log.d(LOG_TAG, "SYSTEM EXIT");
                                        Runtime.getRuntime().exit(0);
                                    }
                                }.start();
                            }
                        }
                    }
                    break;
            }
        }
    }

    private void notifyPubSubTopicListeners(PubSubTopic topic, Object message, Bundle metadata) {
        // The cache is updated before listeners run; listeners throwing RemoteException are
        // removed.
        mVehicleDataCache.onMessage(topic, message);

        if (mTopicListeners.hasListeners(topic)) {
            Iterator<ITopicMessageListener> iterator = mTopicListeners.getIterator(topic);
            while (iterator.hasNext()) {
                ITopicMessageListener l = iterator.next();
                try {
                    l.onMessage(topic, message, metadata);
                } catch (RemoteException ex) {
                    iterator.remove();
                }
            }
        }
    }

    protected void publishPearlChain(String channel, PearlChain pearlChain){
        if(mDebug) {
            Log.d(LOG_TAG, "<< " + PubSubId.RemoteVehicleTracking.PEARL_CHAIN.toString() + " on channel " + channel);
        }
        // Posting the result makes the pearl chain cached and delivered like received vehicle
        // data.
        postNotifyListeners(channel, PubSubId.RemoteVehicleTracking.PEARL_CHAIN.toString(), pearlChain);
    }
}
