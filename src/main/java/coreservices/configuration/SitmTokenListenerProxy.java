/*
 * Wraps an ISitmTokenListener so that onSitmTokenAvailable becomes a ProxyMsg, which the
 * InterfaceProxy base delivers to the wrapped listener with the same token string.
 */
package coreservices.configuration;

import mitetec.os.InterfaceProxy;

public class SitmTokenListenerProxy extends InterfaceProxy<ISitmTokenListener> implements ISitmTokenListener {

	public SitmTokenListenerProxy(ISitmTokenListener impl) {
		super(impl, null);
	}

	@Override
	public void onSitmTokenAvailable(final String token) {
		InterfaceProxy.ProxyMsg msg = new InterfaceProxy.ProxyMsg(this) {
			@Override
			public Void callImplementation() {
				((ISitmTokenListener) mImplementation).onSitmTokenAvailable(token);

				return null;
			}
		};

		callInterfaceImpl(msg);
	}
}
