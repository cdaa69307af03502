/*
 * Wraps a subscription listener so that onSubscriptionChanged is sent as a ProxyMsg through the
 * InterfaceProxy base to the wrapped listener, with the service id and subscription unchanged.
 */
package coreservices.configuration;

import mitetec.os.IInterface;
import mitetec.os.InterfaceProxy;

public class SubscriptionListenerProxy extends InterfaceProxy<ISubscriptionListener> implements ISubscriptionListener {
	public SubscriptionListenerProxy(ISubscriptionListener impl) {
		// The cast fails with ClassCastException if the listener does not also implement
		// IInterface.
		super((IInterface) impl, null);
	}

	@Override
	public void onSubscriptionChanged(final OnlineServiceId onlineService, final Subscription subscription) {
		InterfaceProxy.ProxyMsg msg = new InterfaceProxy.ProxyMsg(this) {
			@Override
			public Void callImplementation() {
				((ISubscriptionListener) mImplementation).onSubscriptionChanged(onlineService, subscription);
				return null;
			}
		};

		// Unlike the other listener proxies here, this one passes an extra false argument to
		// callInterfaceImpl.
		callInterfaceImpl(msg, false);
	}
}
