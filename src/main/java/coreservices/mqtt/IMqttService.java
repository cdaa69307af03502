/*
 * Declares the service that MQTT handlers depend on. It configures brokers and subscribe/publish
 * operations, and it resolves MqttRoute objects by pubsub, subscribe or publish topic. It also
 * passes decoded messages to pubsub listeners and publication reports to observers. Handlers look
 * up a route on each arrival and then call notifyListeners or notifyObserver.
 */
package coreservices.mqtt;

import coreservices.models.MqttBroker;
import coreservices.models.MqttOperation;
import coreservices.pubsub.IMessageObserver;
import coreservices.pubsub.PublicationReportPubSubTopic;

import java.util.List;
import java.util.Map;

import mitetec.os.Bundle;
import mitetec.os.IInterface;

import pubsub.PubSubTopic;

public interface IMqttService extends IInterface<IMqttService> {

    public static final java.lang.String DESCRIPTOR = "coreservices.mqtt.IMqttService";

    public void setMqttMessageConfig(Map<String, MqttBroker> mqttBrokerConfig,
                                     List<MqttOperation> subscribeMqttMessageConf,
                                     List<MqttOperation> publishMqttMessageConf);

    public void stopHandlers();

    public MqttRoute routeForPubSubTopic(String pubSubTopic);

    public MqttRoute routeForSubscribeTopic(String subscribeTopic);

    /**
     * Returns all routes sharing one subscribe topic; AtcMqttHandler uses it to pick the route
     * whose type matches the message.
     */
    public List<MqttRoute> routeListForSubscribeTopic(String subscribeTopic);

    public MqttRoute routeForPublishTopic(String publishTopic);

    public List<MqttRoute> subscribeRoutes(String callId, String contextId);

    public List<MqttRoute> getRoutesForMqttHandler(String callId, String contextId);

    public void notifyListeners(PubSubTopic topic, Object msg, Bundle metadatas);

    public void notifyObserver(String pubSubId, PublicationReportPubSubTopic obj);

    public boolean removeMqttHandler(String callId);

    public void publishAtcMessage(String callId, String topic, Map<String, Object> msgBuffer, int qos,
                                  int categoryId, IMessageObserver obsv);

}
