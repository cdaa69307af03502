/*
 * Bridges local pub/sub clients to Viwi client handlers. Local callers subscribe and publish
 * through the IPubSubHandler methods, which look up the handler for a topic's string form and
 * forward requests tagged with fresh transaction ids. Handlers report back through mViwiConnector,
 * wrapped in a proxy, which feeds incoming data to the cache and to local listeners and resolves
 * pending publish observers by transaction id. The data cache, the listener table and the
 * transaction-to-observer map are shared by both directions. Only the PubSubTopic-based variants
 * do work; the channel/id variants just log an error.
 */
package coreservices.viwi;

import coreservices.pubsub.IMessageListener;
import coreservices.pubsub.IMessageObserver;
import coreservices.pubsub.IPubSubHandler;
import coreservices.pubsub.PubSubHandlerProxy;
import coreservices.pubsub.PublicationReportPubSubTopic;
import coreservices.vehicle.VehicleDataCache;
import coreservices.viwi.client.ViwiClientHandlerFactory;
import coreservices.viwi.client.ViwiServiceClientFactory;
import coreservices.viwi.client.handler.ViwiClientHandler;

import domain.vehicle.v2.models.PubSubMsgModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mitetec.app.Service;
import mitetec.os.Bundle;
import mitetec.os.HandlerThread;
import mitetec.os.IBinder;
import mitetec.os.RemoteException;
import mitetec.os.ServiceManager;
import mitetec.util.Log;
import mitetec.util.Pair;
import mitetec.util.SubscriptionHandler;

import pubsub.ITopicMessageListener;
import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;

/**
 * An implementation of IPubSubHandler as mitetec service with IViwiConnector interface
 */
public class ViwiConnectorService extends Service implements IPubSubHandler {
    private final static String LOG_TAG = ViwiConnectorService.class.getSimpleName();

    /**
     * Static, so it is shared by all instances; holds the last transaction id handed out.
     */
    private static int sLastId = 0;

    /**
     * Returns the next positive transaction id: when sLastId is Integer.MAX_VALUE, the increment
     * overflows to Integer.MIN_VALUE, which the check turns into 1, so ids never reach 0 or go
     * negative.
     */
    private static int getNextTId() {
        sLastId++;
        if (sLastId <= 0) {
            sLastId = 1;
        }
        return sLastId;
    }

    private HandlerThread mHandlerThread;

    /**
     * The stored vehicle data from ViwiServer
     */
    private VehicleDataCache mViwiDataCache = new VehicleDataCache();

    /***
     * Handles the local PubSub subscriptions.
     */
    private final SubscriptionHandler<PubSubTopic, ITopicMessageListener> mTopicListeners = new SubscriptionHandler<PubSubTopic, ITopicMessageListener>();

    /**
     * Optional; when set, it is told the name of each incoming topic before the listeners are
     * notified.
     */
    private IPubSubHandler.IIncomingMessageObserver mIncomingMessageObserver;

    /**
     * Maps a transaction id to the caller's publication reference and observer; entries are added
     * in publish and removed when notifyResult arrives for that id.
     */
    private Map<Integer, Pair<Integer, IMessageObserver>> mViwiTransactionToMessageObserver = new HashMap<Integer, Pair<Integer, IMessageObserver>>();


    @Override
    public void onCreate() {
        Log.d(LOG_TAG, "Start Viwi Connector Service");

        // The pub/sub binder and the connector proxy are built before the thread starts, so
        // onLooperPrepared can hand them out.
        final IBinder proxy = new PubSubHandlerProxy(this).asBinder();
        final IViwiConnector viwiConnectorProxy = new ViwiConnectorServiceProxy(mViwiConnector);

        mHandlerThread = new HandlerThread("ViwiClientHandlers") {
            @Override
            protected void onLooperPrepared() {
                // The viwiPubsub service is registered only after both factories have the looper
                // and the connector.
                ViwiServiceClientFactory.getInstance().setLooper(getLooper());
                ViwiClientHandlerFactory.getInstance().setLooper(getLooper());
                ViwiClientHandlerFactory.getInstance().setViwiConnector(viwiConnectorProxy);
                ServiceManager.addService("viwiPubsub", proxy);
                Log.d(ViwiConnectorService.LOG_TAG, "ViwiClientHandlers Thread LooperPrepared");
            }
        };
        mHandlerThread.start();

        Log.d(LOG_TAG, "Viwi Connector Service started");
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "Destroy Connector Service");
        ViwiServiceClientFactory.getInstance().stopAllViwiServiceClients();
        ServiceManager.removeService("viwiPubsub");
    }

    /**
     * Handlers are looked up by the topic's toString value; null means no handler is configured
     * for the topic.
     */
    private ViwiClientHandler getViwiClientHandler(PubSubTopic pubSubTopic) {
        return ViwiClientHandlerFactory.getInstance().getViwiClientHandler(pubSubTopic.toString());
    }

    @Override
    public Object get(String channel, String id) {
        Log.e(LOG_TAG, "Method not supported");
        return null;
    }

    /**
     * Returns the last cached value for the topic, which both incoming and published data update.
     */
    @Override
    public Object get(PubSubTopic pubSubTopic) {
        return mViwiDataCache.get(pubSubTopic);
    }

    @Override
    public void subscribe(String channel, String id, IMessageListener observer) {
        Log.e(LOG_TAG, "Method not supported");
    }

    @Override
    public void subscribe(PubSubTopic pubSubTopic, ITopicMessageListener listener) {
        subscribe(pubSubTopic, listener, null);
    }

    /**
     * Every call forwards a subscribe to the handler with a new transaction id, even when the
     * topic already has local listeners; metaData is null when called through the public
     * two-argument method.
     */
    private void subscribe(PubSubTopic pubSubTopic, ITopicMessageListener listener, Bundle metaData) {
        ViwiClientHandler viwiClientHandler = getViwiClientHandler(pubSubTopic);
        if (viwiClientHandler != null) {
            // Cached message to local pubsub listener
            Object content = mViwiDataCache.get(pubSubTopic);
            // A cached value is replayed to the new listener at once, so it need not wait for the
            // next change; a listener that throws RemoteException here is still registered below.
            if (content != null) {
                try {
                    listener.onMessage(pubSubTopic, content, null);
                } catch(RemoteException e) {
                    // Listener cannot be notified -> ignore
                }
            } else {
                mViwiDataCache.addPubSubTopicToCache(pubSubTopic);
            }
            // Set up local pubsub listener for topic
            mTopicListeners.addListener(pubSubTopic, listener);
            viwiClientHandler.onPubSubSubscribe(pubSubTopic, getNextTId(), metaData);
        } else {
            Log.w(LOG_TAG, "No ViwiClientHandler defined for pubSubTopic=" + pubSubTopic);
        }
    }

    @Override
    public void unsubscribe(String channel, String id, IMessageListener observer) {
        Log.e(LOG_TAG, "Method not supported");
    }

    @Override
    public void unsubscribe(PubSubTopic pubSubTopic, ITopicMessageListener listener) {
        unsubscribe(pubSubTopic, listener, null);
    }

    /**
     * The handler is told to unsubscribe only when the last local listener of the topic is gone;
     * while other listeners remain, only this listener is dropped.
     */
    private void unsubscribe(PubSubTopic pubSubTopic, ITopicMessageListener listener, Bundle metaData) {
        // Remove local pubsub listener
        mTopicListeners.removeListener(pubSubTopic, listener);
        ViwiClientHandler viwiClientHandler = getViwiClientHandler(pubSubTopic);
        if ((!mTopicListeners.hasListeners(pubSubTopic)) && viwiClientHandler != null) {
            viwiClientHandler.onPubSubUnSubscribe(pubSubTopic, getNextTId(), metaData);
        }
    }

    @Override
    public void publish(String channel, String id, Object content, Bundle metaData) {
        Log.e(LOG_TAG, "Method not supported");
    }

    @Override
    public void publish(String channel, String id, Object content, Bundle metaData, int reference,
                        IMessageObserver observer) {
        Log.e(LOG_TAG, "Method not supported");
    }

    @Override
    public void publish(PubSubTopic topic, Object content, Bundle metaData, int reference,
                        IMessageObserver observer) {
        // Only topics configured as outgoing are published; others are logged and the observer is
        // not called.
        if (SystemPubSubTopic.isOutgoing(topic)) {
            if (Log.isDebug()) { // only build the content string when debug logging is enabled
                Log.d(LOG_TAG, "MSG VEH VIWI CL TO CONTENT: Message Id: " + topic + ", PublId: " + reference +"\nData: " + content + "ENDOFMSG");
            }
            // Local listeners and the cache see the published content before it is sent, whether
            // or not sending turns out to be possible.
            notifyPubSubTopicListeners(topic, content, metaData);
            ViwiClientHandler viwiClientHandler = getViwiClientHandler(topic);
            // Sending needs both a handler and a PubSubMsgModel payload; otherwise the observer
            // gets an error with status -1.
            if (viwiClientHandler != null && content instanceof PubSubMsgModel) {
                int transactionId = getNextTId();
                if (observer != null) {
                    // The observer is stored before the handler is called so that a result
                    // reported for this transaction id can find it; without an observer nothing is
                    // stored and notifyResult drops the result.
                    mViwiTransactionToMessageObserver.put(transactionId, new Pair<Integer, IMessageObserver>(reference, observer));
                }
                viwiClientHandler.onPubSubPublish(topic, transactionId, (PubSubMsgModel) content, metaData);
            } else {
                Log.w(LOG_TAG, "publish cannot be done for id: " + topic + ", data type: " + (content != null ? content.getClass().getCanonicalName() : "null"));
                notifyObserver(observer, reference, false, -1, null);
            }
        } else {
            Log.e(LOG_TAG, "MSG VEH VIWI CL TO ERROR: " + topic + " is not configured as outgoing message -> ignore");
        }
    }

    /**
     * Builds a publication report with 0 as the first argument on success and -1 on failure, with
     * the status code second, attaches the response metadata and calls onSuccess or onError with
     * the caller's reference; a null observer is ignored.
     */
    private void notifyObserver(IMessageObserver observer, int reference, boolean success, int statusCode, Bundle metaData) {
        if (observer != null) {
            if (success) {
                PublicationReportPubSubTopic publicationReport = new PublicationReportPubSubTopic(0, statusCode);
                publicationReport.setResponseMetaData(metaData);
                observer.onSuccess(reference, publicationReport);
            } else {
                PublicationReportPubSubTopic publicationReport = new PublicationReportPubSubTopic(-1, statusCode);
                publicationReport.setResponseMetaData(metaData);
                observer.onError(reference, publicationReport);
            }
        }
    }

    @Override
    public void setIncomingMessageObserver(IIncomingMessageObserver messageObserver) {
        mIncomingMessageObserver = messageObserver;
    }

    /**
     * Informs the local pubsub listeners about topic
     */
    private void notifyPubSubTopicListeners(PubSubTopic topic, Object content, Bundle metaData) {
        if (Log.isDebug()) { // only build the content string when debug logging is enabled
            Log.d(LOG_TAG, "MSG VEH VIWI CL FROM CONTENT: Message Id: " + topic + "\nData: " + content + "ENDOFMSG");
        }
        // The cache is updated before any listener runs, so a listener reading get(topic) sees the
        // new value.
        mViwiDataCache.onMessage(topic, content);
        if (mTopicListeners.hasListeners(topic)) {
            // Removing through the iterator drops listeners that throw RemoteException without
            // breaking the iteration.
            Iterator<ITopicMessageListener> iterator = mTopicListeners.getIterator(topic);
            while (iterator.hasNext()) {
                ITopicMessageListener listener = iterator.next();
                try {
                    listener.onMessage(topic, content, metaData);
                } catch (RemoteException e) {
                    // Listener cannot be notified -> remove it
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Callback target for the client handlers; onCreate wraps it in ViwiConnectorServiceProxy
     * before handing it to the handler factory.
     */
    IViwiConnector mViwiConnector = new IViwiConnector() {
        @Override
        public void notifyPubSub(PubSubTopic topic, PubSubMsgModel content, Bundle metaData) {
            // Topics not configured as incoming are logged and dropped.
            if (SystemPubSubTopic.isIncoming(topic)) {
                if (mIncomingMessageObserver != null && topic != null) {
                    // Inform the observer which topic is coming in
                    mIncomingMessageObserver.messageArrived(topic.toString());
                }
                notifyPubSubTopicListeners(topic, content, metaData);
            } else {
                Log.e(LOG_TAG, "MSG VEH VIWI CL FROM ERROR: " + topic + " is not configured as incoming message -> ignore");
            }
        }

        @Override
        public void notifyResult(int tId, boolean success, int errorCode) {
            // Removing the entry lets each transaction resolve its observer at most once; a
            // repeated or unknown tId finds nothing and is ignored.
            Pair<Integer, IMessageObserver> publicationSource = mViwiTransactionToMessageObserver.remove(tId);
            if (publicationSource != null) {
                notifyObserver(publicationSource.second, publicationSource.first, success, errorCode, null);
            }
        }

        @Override
        public void notifyResult(int tId, boolean success, int errorCode, Bundle metaData) {
            // Same as the three-argument variant, but passes the response metadata on to the
            // publication report.
            Pair<Integer, IMessageObserver> publicationSource = mViwiTransactionToMessageObserver.remove(tId);
            if (publicationSource != null) {
                notifyObserver(publicationSource.second, publicationSource.first, success, errorCode, metaData);
            }
        }

        @Override
        public void subscribe(PubSubTopic pubSubTopic, ITopicMessageListener listener, Bundle metaData) {
            // Routes to the private overload so that subscriptions coming from handlers can carry
            // metadata.
            ViwiConnectorService.this.subscribe(pubSubTopic, listener, metaData);
        }

        @Override
        public void unsubscribe(PubSubTopic pubSubTopic, ITopicMessageListener listener, Bundle metaData) {
            ViwiConnectorService.this.unsubscribe(pubSubTopic, listener, metaData);
        }
    };
}
