package coreservices.configuration;

/**
 * State of a pub/sub topic: enabled by the configuration and connected to its peer.
 */
public interface PubSubTopicState {
    boolean isEnabled();

    boolean isConnected();
}
