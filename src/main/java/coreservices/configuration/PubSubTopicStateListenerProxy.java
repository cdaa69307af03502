/*
 * Wraps a topic-state listener so that each onStateChanged call is packaged as a ProxyMsg. The
 * InterfaceProxy base delivers that message to the wrapped listener with the same map.
 */
package coreservices.configuration;

import java.util.Map;

import mitetec.os.IInterface;
import mitetec.os.InterfaceProxy;

import pubsub.PubSubTopic;

public class PubSubTopicStateListenerProxy extends InterfaceProxy<IPubSubTopicStateListener>
		implements IPubSubTopicStateListener {
	public PubSubTopicStateListenerProxy(IPubSubTopicStateListener impl) {
		// The cast to raw IInterface fails with ClassCastException if the listener does not also
		// implement IInterface; no descriptor is given.
		super((IInterface) impl, null);
	}

	@Override
	public void onStateChanged(final Map<PubSubTopic, PubSubTopicState> pubSubTopicStateMap) {
		InterfaceProxy.ProxyMsg msg = new InterfaceProxy.ProxyMsg(this) {
			@Override
			public Void callImplementation() {
				((IPubSubTopicStateListener) mImplementation).onStateChanged(pubSubTopicStateMap);
				return null;
			}
		};

		callInterfaceImpl(msg);
	}
}
