/*
 * Holds the enabled and connected flags of a pub/sub topic. The enabled flag is fixed at
 * construction, while the connected flag can change through setConnected. Equality compares both
 * flags.
 */
package coreservices.configuration;

public class PubSubTopicStateImpl implements PubSubTopicState {
	private final boolean mEnabled;
	private boolean mConnected;

	// mConnected defaults to false
	@Deprecated
	public PubSubTopicStateImpl(boolean enabled) {
		mEnabled = enabled;
		mConnected = false;
	}

	public PubSubTopicStateImpl(boolean enabled, boolean connected) {
		mEnabled = enabled;
		mConnected = connected;
	}

	public void setConnected(boolean connected) {
		mConnected = connected;
	}

	@Override
	public boolean isEnabled() {
		return mEnabled;
	}

	@Override
	public boolean isConnected() {
		return mConnected;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// The getClass comparison means a subclass instance never equals a PubSubTopicStateImpl,
		// even when both flags match.
		if (o == null || getClass() != o.getClass())
			return false;

		PubSubTopicStateImpl that = (PubSubTopicStateImpl) o;

		return mConnected == that.mConnected && mEnabled == that.mEnabled;
	}

	@Override
	public String toString() {
		return "PubSubTopicStateImpl{" +
		"mEnabled=" + mEnabled +
		", mConnected=" + mConnected +
		'}';
	}
}
