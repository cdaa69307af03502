/*
 * Callback contract between the Viwi client handlers and the connector service: notifyPubSub
 * delivers incoming topic data, notifyResult reports the outcome of a publish by its transaction
 * id, and subscribe and unsubscribe register local listeners with optional metadata.
 */
package coreservices.viwi;

import domain.vehicle.v2.models.PubSubMsgModel;

import mitetec.os.Bundle;
import mitetec.os.IInterface;

import pubsub.ITopicMessageListener;
import pubsub.PubSubTopic;

public interface IViwiConnector extends IInterface<IViwiConnector> {

    public static final String DESCRIPTOR = "coreservices.viwi.IViwiConnector";
    public static final String KEY_TRANSACTION_LIST = "KeyTransactionList";

    public abstract void notifyPubSub(PubSubTopic topic, PubSubMsgModel content, Bundle metaData);

    public abstract void notifyResult(int tId, boolean success, int errorCode);
    public abstract void notifyResult(int tId, boolean success, int errorCode, Bundle metaData);

    public void subscribe(PubSubTopic topic, ITopicMessageListener listener, Bundle metaData);
    public void unsubscribe(PubSubTopic topic, ITopicMessageListener listener, Bundle metaData);
}
