package coreservices.configuration;

import java.util.Map;

import pubsub.PubSubTopic;

/**
 * Client side listener for pub/sub topic state changes, registered through {@link ConfigurationManager}.
 */
public abstract class PubSubTopicStateListener {
    private final IPubSubTopicStateListener mInterface = new IPubSubTopicStateListener() {
        @Override
        public void onStateChanged(Map<PubSubTopic, PubSubTopicState> pubSubTopicStateMap) {
            PubSubTopicStateListener.this.onStateChanged(pubSubTopicStateMap);
        }
    };

    public abstract void onStateChanged(Map<PubSubTopic, PubSubTopicState> pubSubTopicStateMap);

    IPubSubTopicStateListener getInterface() {
        return mInterface;
    }
}
