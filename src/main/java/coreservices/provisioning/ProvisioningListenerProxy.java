/*
 * Wraps an IProvisioningListener so that each state-change callback is packaged as a ProxyMsg and
 * dispatched through InterfaceProxy's callInterfaceImpl instead of being called directly.
 */
package coreservices.provisioning;

import mitetec.os.InterfaceProxy;

public class ProvisioningListenerProxy extends InterfaceProxy<IProvisioningListener> implements IProvisioningListener {

	public ProvisioningListenerProxy(IProvisioningListener impl) {
		super(impl, null);
	}

	@Override
	public void onIsProvisioningStateChanged(final ProvisioningState state) {
		ProxyMsg msg = new ProxyMsg() {
			@Override
			public Void callImplementation() {
				mImplementation.onIsProvisioningStateChanged(state);
				return null;
			};
		};
		callInterfaceImpl(msg);
	}
}
