package coreservices.configuration;

import java.util.Set;

import mitetec.content.Context;
import mitetec.os.IBinder;
import mitetec.os.ServiceManager;

import pubsub.PubSubTopic;

/**
 * Client side access to the configuration service ("configurationService").
 */
public class ConfigurationManager {
    protected IConfigurationManager mService;

    public ConfigurationManager() {
        IBinder binder = ServiceManager.getSystemService("configurationService");
        if (binder != null) {
            mService = (IConfigurationManager) binder.queryInterface(IConfigurationManager.DESCRIPTOR);
        }
    }

    public ConfigurationManager(Context context) {
        this();
    }

    public void addSubscriptionListener(OnlineServiceId onlineService, SubscriptionListener listener) {
        mService.addSubscriptionListener(onlineService, listener.getInterface());
    }

    public void removeSubscriptionListener(OnlineServiceId onlineService, SubscriptionListener listener) {
        mService.removeSubscriptionListener(onlineService, listener.getInterface());
    }

    public Subscription getSubscription(OnlineServiceId onlineService) {
        return mService.getSubscription(onlineService);
    }

    public PubSubTopicState getState(PubSubTopic pubSubTopic) {
        return mService.getState(pubSubTopic);
    }

    public void addStateListener(PubSubTopicStateListener listener, Set<PubSubTopic> pubSubTopics) {
        mService.addStateListener(listener.getInterface(), pubSubTopics);
    }

    public void removeStateListener(PubSubTopicStateListener listener) {
        mService.removeStateListener(listener.getInterface());
    }
}
