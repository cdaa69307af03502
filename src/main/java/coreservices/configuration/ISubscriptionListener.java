package coreservices.configuration;

import mitetec.os.IInterface;

/**
 * Receives changes of the subscription of an online service.
 */
public interface ISubscriptionListener extends IInterface<ISubscriptionListener> {
    void onSubscriptionChanged(OnlineServiceId onlineService, Subscription subscription);
}
