package coreservices.pubsub;

import mitetec.os.Bundle;
import mitetec.os.IInterface;

/**
 * Receives the messages published on a channel.
 */
public interface IMessageListener extends IInterface<IMessageListener> {

    void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData);

    /**
     * @return a name of the listener for log messages
     */
    default String getName() {
        return getClass().getName();
    }
}
