package coreservices.pubsub;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import mitetec.content.Context;
import mitetec.os.Bundle;
import mitetec.os.Handler;
import mitetec.os.Looper;
import mitetec.os.ServiceManager;
import mitetec.util.Log;

/**
 * Client of the messenger service: publishes and subscribes messages on channels.
 */
public class Messenger {

    private static final String LOG_TAG = "Messenger";
    private static final long CALL_TIMEOUT_MS = 5000;

    private IMessenger mMessenger;

    public Messenger() {
    }

    public Messenger(Context context) {
        this();
    }

    public void subscribe(final Channel channel, final PubSubId id, final IMessageListener listener) {
        final IMessenger messenger = getMessenger();
        if (messenger != null) {
            Looper looper = (listener instanceof MessageListener) ? ((MessageListener) listener).getLooper() : null;
            callOnLooper(looper, () -> messenger.subscribe(channel, id, listener));
        }
    }

    public void unsubscribe(Channel channel, PubSubId id, IMessageListener listener) {
        IMessenger messenger = getMessenger();
        if (messenger != null) {
            messenger.unsubscribe(channel, id, listener);
        }
    }

    public void publish(Channel channel, PubSubId id, Object message) {
        publish(channel, id, message, (Bundle) null);
    }

    public void publish(Channel channel, PubSubId id, Object message, Bundle metaData) {
        IMessenger messenger = getMessenger();
        if (messenger != null) {
            messenger.publish(channel, id, message, metaData);
        }
    }

    public void publish(Channel channel, PubSubId id, Object message, MessageObservable observable) {
        publish(channel, id, message, null, observable);
    }

    public void publish(Channel channel, PubSubId id, Object message, Bundle metaData, MessageObservable observable) {
        IMessenger messenger = getMessenger();
        if (messenger != null) {
            if (observable != null) {
                messenger.publish(channel, id, message, metaData, observable);
            } else {
                messenger.publish(channel, id, message, metaData);
            }
        }
    }

    public Object get(Channel channel, PubSubId id) {
        IMessenger messenger = getMessenger();
        return (messenger != null) ? messenger.get(channel, id) : null;
    }

    private IMessenger getMessenger() {
        if (mMessenger == null) {
            mMessenger = (IMessenger) ServiceManager.getSystemServiceInterface("messengerService");
            if (mMessenger == null) {
                Log.e(LOG_TAG, "messengerService is not available");
            }
        }
        return mMessenger;
    }

    /**
     * Runs a subscription on the given Looper and waits for it, so that the listener proxies made
     * while subscribing deliver on that Looper. Runs directly when the Looper is null or the caller's own.
     */
    public static void callOnLooper(Looper looper, Runnable call) {
        if (looper == null || looper == Looper.myLooper()) {
            call.run();
            return;
        }
        FutureTask<Void> task = new FutureTask<>(call, null);
        new Handler(looper).post(task);
        try {
            task.get(CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException ex) {
            Log.e(LOG_TAG, "Subscription on the listener's Looper failed", ex);
        }
    }
}
