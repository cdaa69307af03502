package coreservices.pubsub;

import mitetec.os.Bundle;
import mitetec.os.IInterface;

import pubsub.ITopicMessageListener;
import pubsub.PubSubTopic;

/**
 * Two parallel addressing schemes: a channel name plus id string, or a PubSubTopic. Listeners
 * registered through one scheme use that scheme's listener type.
 */
public interface IPubSubHandler extends IInterface<IPubSubHandler> {

    /**
     * PubSubHandlerProxy passes this descriptor to its InterfaceProxy base. The listener and
     * observer proxies pass null instead. Changing the string changes what the handler proxy is
     * identified by.
     */
    String DESCRIPTOR = "coreservices.pubsub.IPubSubHandler";
    /**
     * Sends a value to the data space
     *
     * @param channelName The name of the channel
     * @param id          The id of the published model
     * @param model       The modeling object that will be sent.
     * @param metaData    optional meta data can be null
     */
    void publish(String channelName, String id, Object model, Bundle metaData);

    /**
     * Sends a value to the data space
     *
     * @param channelName The name of the channel
     * @param id      The id of the published model
     * @param model       The modeling object that will be sent.
     * @param metaData    optional meta data can be null
     * @param publicationId something to help identify this publication
     * @param observer Function that can be called at success or error
     */
    void publish(String channelName, String id, Object model, Bundle metaData, int publicationId, IMessageObserver observer);

    /**
     * Subscribes to a value
     *
     * @param channelName The name of the channel
     * @param id          The model for which to subscribe and receive updates
     * @param subscriber  A function to be called when a new value gets {@link #publish(String, String, Object, Bundle) published}.
     */
    void subscribe(String channelName, String id, IMessageListener subscriber);

    /**
     * Cancels an existing subscription
     */
    void unsubscribe(String channelName, String id, IMessageListener subscriber);

    /**
     * Receive the value for a given model from the data space.
     *
     * @param channelName The name of the channel
     * @param id          The model for which to receive the value
     * @return The currently valid value for {@code ChannelName, ModelName}
     */
    Object get(String channelName, String id);

    /**
     * Sends a value to the data space
     *
     * @param pubsubTopic The PubSubTopic that will be published to
     * @param model The modeling object that will be sent.
     * @param metaData optional meta data can be null
     * @param publicationId something to help identify this publication
     * @param observer Function that can be called at success or error
     */
    void publish(PubSubTopic pubsubTopic, Object model, Bundle metaData, int publicationId, IMessageObserver observer);

    /**
     * Subscribes to a value
     *
     * @param pubsubTopic The model for which to subscribe and receive updates
     * @param subscriber  A function to be called when a new value gets {@link #publish(PubSubTopic, Object, Bundle, int, IMessageObserver) published}.
     */
    void subscribe(PubSubTopic pubsubTopic, ITopicMessageListener subscriber);

    /**
     * Cancels an existing subscription
     */
    void unsubscribe(PubSubTopic pubsubTopic, ITopicMessageListener subscriber);

    /**
     * Receive the value of {@link PubSubTopic} from the data space
     *
     * @return The currently valid value for {@code pubsubTopic}
     */
    Object get(PubSubTopic pubsubTopic);

    /**
     * The observer will be notified when an incoming message arrives
     */
    void setIncomingMessageObserver(IIncomingMessageObserver messageObserver);

    /**
     * Will only receive messages if it is set
     */
    interface IIncomingMessageObserver {
        /**
         * Notifies when a message arrives.
         *
         * @param message string that represents the incoming message
         */
        void messageArrived(String message);
    }
}
