package pubsub;

import mitetec.os.Bundle;
import mitetec.os.IInterface;

/**
 * Receives the messages published on a {@link PubSubTopic}.
 */
public interface ITopicMessageListener extends IInterface<ITopicMessageListener> {

    void onMessage(PubSubTopic topic, Object message, Bundle metaData);
}
