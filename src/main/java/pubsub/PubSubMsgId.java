package pubsub;

/**
 * The id of a pub/sub message: a {@link PubSubTopic} or a channel message id
 * ({@link coreservices.pubsub.PubSubId}).
 */
public interface PubSubMsgId {
}
