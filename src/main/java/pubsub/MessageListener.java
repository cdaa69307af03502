package pubsub;

import mitetec.os.Bundle;
import mitetec.os.Looper;

/**
 * A typed listener for topic messages. {@link pubsub.broker.MessageBroker} subscribes it from the
 * Looper of the thread that created it, so its messages arrive on that Looper.
 *
 * @param <T> the model class of the topic's messages
 */
public abstract class MessageListener<T> {

    private final Looper mLooper = Looper.myLooper();

    private final ITopicMessageListener mInterface = new ITopicMessageListener() {

        @SuppressWarnings("unchecked")
        @Override
        public void onMessage(PubSubTopic topic, Object message, Bundle metaData) {
            MessageListener.this.onMessage(topic, (T) message, metaData);
        }
    };

    public MessageListener() {
    }

    public abstract void onMessage(PubSubTopic topic, T message, Bundle metaData);

    public ITopicMessageListener getInterface() {
        return mInterface;
    }

    public Looper getLooper() {
        return mLooper;
    }
}
