/*
 * Wraps an IMessageListener so that each onMessage call becomes a ProxyMsg handed to
 * callInterfaceImpl with false. PubSubHandlerProxy builds one for each name-based subscription.
 */
package coreservices.pubsub;

import mitetec.os.Bundle;
import mitetec.os.IInterface;
import mitetec.os.InterfaceProxy;

public class MessageListenerProxy extends InterfaceProxy<IMessageListener> implements IMessageListener {

    public MessageListenerProxy(IMessageListener impl) {
        // The listener must also implement IInterface, or this cast throws ClassCastException.
        super((IInterface) impl, null);
    }

    @Override
    public void onMessage(final Channel channel, final PubSubId id, final Object message,
             final Bundle metaData) {

        ProxyMsg<Void> msg = new ProxyMsg<>(this) {

            @Override
            public Void callImplementation() {
                ((IMessageListener) mImplementation).onMessage(channel, id,  message, metaData);
                return null;
            }
        };

        callInterfaceImpl(msg, false);
    }

}
