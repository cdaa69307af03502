/*
 * Client-side proxy for ISitmTokenManager. Each add or remove call wraps the given listener in a
 * SitmTokenListenerProxy and sends the call as a ProxyMsg to the wrapped manager.
 */
package coreservices.configuration;

import mitetec.os.InterfaceProxy;

public class SitmTokenManagerProxy extends InterfaceProxy<ISitmTokenManager>
		implements ISitmTokenManager {

	public SitmTokenManagerProxy(ISitmTokenManager impl) {
		super(impl, ISitmTokenManager.DESCRIPTOR);
	}

	@Override
	public void addSitmTokenListener(ISitmTokenListener listener) {
		// The manager receives this proxy, not the caller's listener, so callbacks also go through
		// ProxyMsg.
		final SitmTokenListenerProxy proxy = new SitmTokenListenerProxy(listener);

		InterfaceProxy.ProxyMsg msg = new InterfaceProxy.ProxyMsg(this) {
			@Override
			public Void callImplementation() {
				((ISitmTokenManager) mImplementation).addSitmTokenListener(proxy);

				return null;
			}
		};

		callInterfaceImpl(msg);
	}

	@Override
	public void removeSitmTokenListener(ISitmTokenListener listener) {
		// Removal also builds a fresh proxy, which is a different object from the one created when
		// the same listener was added.
		final SitmTokenListenerProxy proxy = new SitmTokenListenerProxy(listener);

		InterfaceProxy.ProxyMsg msg = new InterfaceProxy.ProxyMsg(this) {
			@Override
			public Void callImplementation() {
				((ISitmTokenManager) mImplementation).removeSitmTokenListener(proxy);

				return null;
			}
		};

		callInterfaceImpl(msg);
	}
}
