/*
 * Abstract callback base. Subclasses implement onIsProvisioningStateChanged, and getInterface
 * hands out one fixed wrapper that forwards each IProvisioningListener call to that method, so
 * adding and removing a listener refer to the same object.
 */
package coreservices.provisioning;

public abstract class ProvisioningListener {

	private final ProvisioningListenerWrapper mWrapper = new ProvisioningListenerWrapper();

	private class ProvisioningListenerWrapper implements IProvisioningListener {

		@Override
		public void onIsProvisioningStateChanged(ProvisioningState state) {
			ProvisioningListener.this.onIsProvisioningStateChanged(state);
		}
	}

	public abstract void onIsProvisioningStateChanged(ProvisioningState state);

    public IProvisioningListener getInterface() {
		return mWrapper;
	}
}
