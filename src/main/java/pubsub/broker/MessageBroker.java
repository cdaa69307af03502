package pubsub.broker;

import coreservices.pubsub.IMessenger;
import coreservices.pubsub.Messenger;

import mitetec.content.Context;
import mitetec.os.Bundle;
import mitetec.os.ServiceManager;
import mitetec.util.Log;

import pubsub.MessageListener;
import pubsub.MessageObservable;
import pubsub.PubSubTopic;

/**
 * Client of the messenger service: publishes and subscribes messages on {@link PubSubTopic}s.
 */
public class MessageBroker {

    private static final String LOG_TAG = "MessageBroker";

    private IMessenger mMessenger;

    public MessageBroker() {
    }

    public MessageBroker(Context context) {
        this();
    }

    public void subscribe(final PubSubTopic topic, final MessageListener<?> listener) {
        final IMessenger messenger = getMessenger();
        if (messenger != null && listener != null) {
            Messenger.callOnLooper(listener.getLooper(), () -> messenger.subscribe(topic, listener.getInterface()));
        }
    }

    public void unsubscribe(PubSubTopic topic, MessageListener<?> listener) {
        IMessenger messenger = getMessenger();
        if (messenger != null && listener != null) {
            messenger.unsubscribe(topic, listener.getInterface());
        }
    }

    public void publish(PubSubTopic topic, Object message) {
        publish(topic, message, (Bundle) null, null);
    }

    public void publish(PubSubTopic topic, Object message, Bundle metaData) {
        publish(topic, message, metaData, null);
    }

    public void publish(PubSubTopic topic, Object message, MessageObservable observable) {
        publish(topic, message, null, observable);
    }

    public void publish(PubSubTopic topic, Object message, Bundle metaData, MessageObservable observable) {
        IMessenger messenger = getMessenger();
        if (messenger != null) {
            messenger.publish(topic, message, metaData, observable);
        }
    }

    public Object get(PubSubTopic topic) {
        IMessenger messenger = getMessenger();
        return (messenger != null) ? messenger.get(topic) : null;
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
}
