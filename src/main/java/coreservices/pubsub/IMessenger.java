package coreservices.pubsub;

import mitetec.os.Bundle;
import mitetec.os.IInterface;

import pubsub.ITopicMessageListener;
import pubsub.PubSubTopic;

/**
 * The interface of the messenger service, registered as "messengerService".
 */
public interface IMessenger extends IInterface<IMessenger> {

    String DESCRIPTOR = "coreservices.pubsub.IMessenger";

    void subscribe(Channel channel, PubSubId id, IMessageListener listener);

    void unsubscribe(Channel channel, PubSubId id, IMessageListener listener);

    void subscribe(PubSubTopic topic, ITopicMessageListener listener);

    void unsubscribe(PubSubTopic topic, ITopicMessageListener listener);

    void publish(Channel channel, PubSubId id, Object message, Bundle metaData);

    void publish(Channel channel, PubSubId id, Object message, Bundle metaData, MessageObservable observer);

    void publish(PubSubTopic topic, Object message, Bundle metaData);

    void publish(PubSubTopic topic, Object message, Bundle metaData, pubsub.MessageObservable observer);

    Object get(Channel channel, PubSubId id);

    Object get(PubSubTopic topic);
}
