package coreservices.pubsub;

import mitetec.os.Bundle;
import mitetec.os.InterfaceProxy;

import pubsub.ITopicMessageListener;
import pubsub.PubSubTopic;

public class PubSubHandlerProxy extends InterfaceProxy<IPubSubHandler> implements IPubSubHandler{

    public PubSubHandlerProxy(IPubSubHandler impl) {
        // The callback proxies pass null here, but this one passes the interface DESCRIPTOR to
        // InterfaceProxy along with the handler.
        super(impl, IPubSubHandler.DESCRIPTOR);
    }

    @Override
    public Object get(final String channelName, final String id) {
        ProxyMsg<Object> msg = new ProxyMsg<Object>(this) {
            @Override
            public Object callImplementation() {
                return ((IPubSubHandler)mImplementation).get(channelName, id);
            }
        };

        // Waits on callInterfaceImplSync for the handler's result. The string argument names this
        // call for InterfaceProxy.
        return callInterfaceImplSync(msg, "get(PubSubId)");
    }

    @Override
    public void subscribe(final String channelName, final String id, final IMessageListener subscriber) {
        // The wrapper is built on the calling side, so the handler stores and later calls the
        // proxy. The proxy's onMessage then routes each delivery through InterfaceProxy instead of
        // calling the subscriber directly.
        final IMessageListener proxy = new MessageListenerProxy(subscriber);

        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                ((IPubSubHandler)mImplementation).subscribe(channelName, id, proxy);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @Override
    public void unsubscribe(final String channelName, final String id, final IMessageListener subscriber) {
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                ((IPubSubHandler)mImplementation).unsubscribe(channelName, id, subscriber);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @Override
    public void publish(final String channelName, final String id, final Object model, final Bundle metaData) {
        // This overload takes no publication id or observer, so no success or error report comes
        // back to the caller.
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                ((IPubSubHandler)mImplementation).publish(channelName, id, model, metaData);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @Override
    public void publish(final String channelName, final String id, final Object model, final Bundle metaData,
            final int publicationId, final IMessageObserver observer) {
        // The observer is wrapped so that onSuccess and onError from the handler arrive through
        // MessageObserverProxy.
        final IMessageObserver proxy = new MessageObserverProxy(observer);

        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                ((IPubSubHandler)mImplementation).publish(channelName, id, model, metaData, publicationId, proxy);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @Override
    public void publish(final PubSubTopic pubsubTopic, final Object model, final Bundle metaData,
                        final int publicationId, final IMessageObserver observer) {
        // A null observer is not wrapped, so the handler receives null for it.
        final IMessageObserver proxy = (observer != null) ? new MessageObserverProxy(observer) : null;

        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                ((IPubSubHandler)mImplementation).publish(pubsubTopic, model, metaData, publicationId, proxy);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @Override
    public void subscribe(final PubSubTopic pubsubTopic, final ITopicMessageListener subscriber) {
        // Topic subscribers are wrapped the same way, in TopicMessageListenerProxy.
        final ITopicMessageListener proxy = new TopicMessageListenerProxy(subscriber);

        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                ((IPubSubHandler)mImplementation).subscribe(pubsubTopic, proxy);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @Override
    public void unsubscribe(final PubSubTopic pubsubTopic, final ITopicMessageListener subscriber) {
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                ((IPubSubHandler)mImplementation).unsubscribe(pubsubTopic, subscriber);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @Override
    public Object get(final PubSubTopic pubsubTopic) {
        ProxyMsg<Object> msg = new ProxyMsg<Object>(this) {
            @Override
            public Object callImplementation() {
                return ((IPubSubHandler)mImplementation).get(pubsubTopic);
            }
        };

        // Takes the same synchronous path as the name-based get, under its own call name.
        return callInterfaceImplSync(msg, "get(PubSubTopic)");
    }

    @Override
    public void setIncomingMessageObserver(final IIncomingMessageObserver observer) {
        // The observer is forwarded as given, without a wrapper.
        ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                ((IPubSubHandler)mImplementation).setIncomingMessageObserver(observer);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }
}
