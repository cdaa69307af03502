/*
 * Wraps an ITopicMessageListener so that each onMessage delivery becomes a ProxyMsg passed to
 * callInterfaceImpl with false, which forwards the topic, message and metadata unchanged.
 * PubSubHandlerProxy builds one for each topic subscription.
 */
package coreservices.pubsub;

import mitetec.os.Bundle;
import mitetec.os.IInterface;
import mitetec.os.InterfaceProxy;

import pubsub.ITopicMessageListener;
import pubsub.PubSubTopic;

public class TopicMessageListenerProxy extends InterfaceProxy<ITopicMessageListener> implements ITopicMessageListener {

    public TopicMessageListenerProxy(ITopicMessageListener impl) {
        // The listener must also implement IInterface, or this cast throws ClassCastException.
        super((IInterface) impl, null);
    }

    @Override
    public void onMessage(final PubSubTopic topic, final Object message,
            final Bundle metaData) {

        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {

            @Override
            public Void callImplementation() {
                ((ITopicMessageListener) mImplementation).onMessage(topic, message, metaData);
                return null;
            }
        };

        callInterfaceImpl(msg, false);
    }

}
