package coreservices.configuration;

/**
 * Client side listener for subscription changes, registered through {@link ConfigurationManager}.
 */
public abstract class SubscriptionListener {
    private final ISubscriptionListener mInterface = new ISubscriptionListener() {
        @Override
        public void onSubscriptionChanged(OnlineServiceId onlineService, Subscription subscription) {
            SubscriptionListener.this.onSubscriptionChanged(onlineService, subscription);
        }
    };

    public abstract void onSubscriptionChanged(OnlineServiceId onlineService, Subscription subscription);

    ISubscriptionListener getInterface() {
        return mInterface;
    }
}
