package coreservices.configuration;

import java.util.Map;

import mitetec.os.IInterface;

import pubsub.PubSubTopic;

/**
 * Receives changes of the enabled/connected state of pub/sub topics.
 */
public interface IPubSubTopicStateListener extends IInterface<IPubSubTopicStateListener> {
    void onStateChanged(Map<PubSubTopic, PubSubTopicState> pubSubTopicStateMap);
}
