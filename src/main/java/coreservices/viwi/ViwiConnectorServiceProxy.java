/*
 * Implements IViwiConnector by wrapping each call in a ProxyMsg whose callImplementation invokes
 * the same method on the wrapped implementation, and by passing that message to callInterfaceImpl.
 * The connector service wraps its own callback object this way before giving it to the handler
 * factory, so handler callbacks reach the service only through this class.
 */
package coreservices.viwi;

import domain.vehicle.v2.models.PubSubMsgModel;

import mitetec.os.Bundle;
import mitetec.os.InterfaceProxy;

import pubsub.ITopicMessageListener;
import pubsub.PubSubTopic;

/**
 * Proxy that forwards IViwiConnector calls to its implementation
 */
public class ViwiConnectorServiceProxy extends InterfaceProxy<IViwiConnector> implements IViwiConnector {
    /**
     * Registers the implementation with InterfaceProxy under IViwiConnector.DESCRIPTOR.
     */
    public ViwiConnectorServiceProxy(IViwiConnector implementation) {
        super(implementation, IViwiConnector.DESCRIPTOR);
    }

    @Override
    public void notifyPubSub(final PubSubTopic topic, final PubSubMsgModel content, final Bundle metaData) {
        // The arguments are final so the anonymous message can read them inside
        // callImplementation, which returns null because every connector method is void.
        final ProxyMsg msg = new ProxyMsg(this) {
            @Override
            public Void callImplementation() {
                ((IViwiConnector)mImplementation).notifyPubSub(topic, content, metaData);
                return null;
            }

        };
        callInterfaceImpl(msg);
    }

    @Override
    public void notifyResult(final int tId, final boolean success, final int errorCode) {
        // Each method follows this same pattern and differs only in which implementation method
        // the message calls.
        final ProxyMsg msg = new ProxyMsg(this) {
            @Override
            public Void callImplementation() {
                ((IViwiConnector)mImplementation).notifyResult(tId, success, errorCode);
                return null;
            }

        };
        callInterfaceImpl(msg);
    }

    @Override
    public void notifyResult(final int tId, final boolean success, final int errorCode, final Bundle metaData) {
        final ProxyMsg msg = new ProxyMsg(this) {
            @Override
            public Void callImplementation() {
                ((IViwiConnector)mImplementation).notifyResult(tId, success, errorCode, metaData);
                return null;
            }

        };
        callInterfaceImpl(msg);
    }

    @Override
    public void subscribe(final PubSubTopic pubSubTopic, final ITopicMessageListener listener, final Bundle metaData) {
        // Subscribe and unsubscribe requests take the same route, so they reach the service's
        // private overloads through the wrapped callback.
        final ProxyMsg msg = new ProxyMsg(this) {
            @Override
            public Void callImplementation() {
                ((IViwiConnector)mImplementation).subscribe(pubSubTopic, listener, metaData);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @Override
    public void unsubscribe(final PubSubTopic pubSubTopic, final ITopicMessageListener listener, final Bundle metaData) {
        final ProxyMsg msg = new ProxyMsg(this) {
            @Override
            public Void callImplementation() {
                ((IViwiConnector)mImplementation).unsubscribe(pubSubTopic, listener, metaData);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }
}
