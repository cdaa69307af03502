package coreservices.configuration;

import java.io.FileWriter;
import java.io.Reader;
import java.util.Set;

import mitetec.os.IInterface;

import pubsub.PubSubTopic;

/**
 * Public interface of the configuration service ("configurationService"): subscriptions of the online services,
 * privacy settings and the enabled/connected state of pub/sub topics.
 */
public interface IConfigurationManager extends IInterface<IConfigurationManager> {
    String DESCRIPTOR = "coreservices.configuration.IConfigurationManager";

    default void addSubscriptionListener(OnlineServiceId onlineService, ISubscriptionListener listener) {
    }

    default void removeSubscriptionListener(OnlineServiceId onlineService, ISubscriptionListener listener) {
    }

    Subscription getSubscription(OnlineServiceId onlineService);

    default boolean getPrivacyGroupSetting(PrivacyGroup privacyGroup) {
        return false;
    }

    PubSubTopicState getState(PubSubTopic pubSubTopic);

    void addStateListener(IPubSubTopicStateListener listener, Set<PubSubTopic> pubSubTopics);

    void removeStateListener(IPubSubTopicStateListener listener);

    default boolean serializeModel(Object osamModel, FileWriter output, String rootTag) {
        return false;
    }

    default Object parseModel(Reader input, Class modelClass, String rootTag) {
        return null;
    }
}
