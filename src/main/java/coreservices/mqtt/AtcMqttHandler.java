/*
 * Handles JSON traffic on an MQTT connection. An incoming payload is decoded as UTF-8 JSON and
 * matched to a route by its subscribe topic. The message then either completes an earlier
 * publication, reported to that route's observer, or is converted to a model and sent to pubsub
 * listeners. Synchronous responses and jobs are also pushed to the cloud channel. Outgoing models
 * are serialized to JSON, or sent unchanged when already a String, and wrapped in an
 * MqttPublishMessage. Matching responses remove their pending publication from the base class's
 * mUnacknowledgedMessages map.
 */
package coreservices.mqtt;

import coreservices.atc.AtcMessageUtil;
import coreservices.models.MqttBroker;
import coreservices.pubsub.Channel;
import coreservices.pubsub.IMessageObserver;
import coreservices.pubsub.PublicationReportPubSubTopic;

import domain.backend.atc.v1_0.models.notifyJobs.NotifyJob;
import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;
import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousResponse;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mitetec.os.Bundle;
import mitetec.util.Log;

import org.eclipse.jetty.util.ajax.JSON;

import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;

public class AtcMqttHandler extends MqttHandler {
    /** An amount of time (in seconds) in the future until which Asynchronous ATC MIB jobs to be considered valid: */
    private static final int TIME_TO_LIVE_ATC_MIB_JOBS_SEC = 86400;

    public AtcMqttHandler(String brokerId, String scope, MqttBroker broker) {
        super(brokerId, scope, broker);
    }

    @Override
    protected void handleMessageArrived(String subscribeTopic, int msgId, int qos, byte[] payload, boolean dup) {
        // A message with no route for its subscribe topic is logged and dropped.
        MqttRoute route = mMqttService.routeForSubscribeTopic(subscribeTopic);
        if (null == route) {
            Log.e(mLogTag,
                    "MSG BE MQTT FROM DISCARD - No route for topic=" + subscribeTopic + ", msgId=" + msgId + ", qos=" + qos
                            + ", dup=" + dup);
            return;
        }

        try {
            String pubsubId = route.getPubSubTopic().toString();
            String payloadString = new String(payload, "UTF-8");

            Log.d(mLogTag, "atcMsgArrived " + payloadString);

            // A payload that is not a JSON object fails this cast and ends in the generic catch
            // below, which drops the message.
            Map payloadMap = (Map<String, Object>) JSON.parse(payloadString);

            // A remoteNotification message is acknowledged by publishing a map of only its tid and
            // type on the same route; for example, a payload with tid "7", type "x" and other data
            // yields an ack holding just tid and type. Processing then continues.
            if (route.getSubscribeTopic().startsWith("remoteNotification") && pubsubId != null) {
                if (payloadMap.get("tid") instanceof String && payloadMap.get("type") instanceof String) {
                    Map<String, Object> responseMapRequest = new HashMap<String, Object>();
                    responseMapRequest.put("tid", payloadMap.get("tid"));
                    responseMapRequest.put("type", payloadMap.get("type"));

                    String jsonResponse = JSON.toString(responseMapRequest);
                    if (jsonResponse != null) {
                        schedulePublish(route, jsonResponse, 0, null, 0, null);
                    }
                } else {
                    Log.w(mLogTag, "Couldn't send ack for remoteNotification topic - type or tid was null");
                }
            }

            //send any received message to observer if an observer is present (means, that the received
            // message is related to a previous publication)
            if (route.getObserver() != null) {
                Log.d(mLogTag, "MSG BE MQTT  HANDLE HTTP:Notifying observer: " + pubsubId);
                // An observer on the route means the message answers an earlier publication. An
                // /ack topic reports 204 with no body, and any other topic reports 200 with the
                // parsed payload. The pending publication is removed, and the method returns
                // without notifying listeners.
                PublicationReportPubSubTopic report = new PublicationReportPubSubTopic(0);
                if (subscribeTopic != null && subscribeTopic.endsWith("/ack")) {
                    report.setErrorCode(204);
                } else {
                    report.setErrorCode(200);
                    report.setResponse(payloadMap);
                }
                removeMessageFromOutgoingQueue(route.getMessageId());
                mMqttService.notifyObserver(route.getPubSubTopic().toString(), report);
                return;
            }

            if (pubsubId == null) {
                Log.e(mLogTag, "MSG BE MQTT FROM INFO:  no pubsubId for: " + subscribeTopic);
                return;
            }

            String type = null;
            if (payloadMap != null) {
                type = (String) payloadMap.get("type");
            }

            if (type != null) {
                //publish topic includes the type, so if the type is incorrect
                //then we have received a correct response with wrong format - in this
                //case we need to update the pubsubId with the subscribeTopic
                if (!type.equals(AtcMessageUtil.getTypeForPubSubId(pubsubId))) {
                    // When the type does not match this route's pubsub id, every route on the same
                    // subscribe topic is checked. Each matching route's pending publication is
                    // removed, and the last match supplies the pubsub id. With no match, pubsubId
                    // stays null and the else branch below logs it.
                    pubsubId = null;
                    List<MqttRoute> routeList = mMqttService.routeListForSubscribeTopic(subscribeTopic);

                    for (MqttRoute r : routeList) {
                        if (type.equals(AtcMessageUtil.getTypeForPubSubId(r.getPubSubTopic().toString()))) {
                            pubsubId = r.getPubSubTopic().toString();
                            removeMessageFromOutgoingQueue(r.getMessageId());
                        }
                    }
                }

                if (pubsubId != null) {
                    Bundle mibAsynchResponseMetadata = null;

                    // Only generated-id pubsubs get metadata: the TTL and a job message id taken
                    // from the payload's tid.
                    if (pubsubId.startsWith("#generatedId#")) {
                        mibAsynchResponseMetadata = new Bundle();
                        mibAsynchResponseMetadata.putInt("#Meta#TimeToLiveSeconds", TIME_TO_LIVE_ATC_MIB_JOBS_SEC);

                        String tid = null;
                        if (payloadMap != null) {
                            tid = (String) payloadMap.get("tid");
                        }

                        long msgId2 = Long.valueOf(AtcMessageUtil.getJobId(tid));
                        mibAsynchResponseMetadata.putLong("#Meta#JobMsgId", msgId2);
                    }

                    Object msg = AtcMessageUtil.convertMapToModel(pubsubId, payloadMap, "MSG BE MQTT ", true);
                    Log.d(mLogTag, "MSG BE MQTT FROM CONTENT: " + pubsubId + " - " + msg);

                    //Synchronous responses and jobs are also dispatched into the cloud:
                    if (msg instanceof SynchronousResponse || msg instanceof AbstractJob) {
                        mCloudPusher.notifyListeners(Channel.CLOUD_CHANNEL.toString(), pubsubId, msg);
                    } else if (msg instanceof NotifyJob) {
                        msg = null; //NotifyJob is dispatched without payload
                    }

                    // Metadata is null unless the pubsub id is generated.
                    mMqttService.notifyListeners(SystemPubSubTopic.getPubSubTopicForString(pubsubId), msg,
                                                 mibAsynchResponseMetadata);
                } else {
                    Log.e(mLogTag, "MSG BE MQTT FROM INFO:  no pubsubId for: " + subscribeTopic + ", type: " + type);
                }
            } else {
                Log.e(mLogTag, "MSG BE MQTT FROM INFO:  no type in message on topic: " + subscribeTopic);
            }
        } catch (UnsupportedEncodingException ex) {
            Log.e(mLogTag, "MSG BE MQTT FROM INFO:   payload could not be converted to string", ex);
        } catch (Exception ex) {
            Log.e(mLogTag, "MSG BE MQTT FROM INFO:   decoding JSON string failed", ex);
        }
    }

    /**
     * The entry is found by publication id but removed by context id. The loop ends right after
     * the removal, so the values view is never iterated again once the map has changed.
     */
    private void removeMessageFromOutgoingQueue(int publicationId) {
        for (MqttPublishMessage mQoS2Msg : mUnacknowledgedMessages.values()) {
            if (mQoS2Msg.getPublicationId() == publicationId) {
                Log.d(mLogTag, "MSG BE MQTT PUBACK:  HTTP OVER MQTT SUCCESS" + " - Publication ID: " + publicationId);
                mUnacknowledgedMessages.remove(mQoS2Msg.getContextId());
                break;
            }
        }
    }

    @Override
    protected MqttPublishMessage createMqttPublishMessage(MqttRoute route, Object message, int publicationId,
                                                          IMessageObserver observer, long pubsubPublishTimeoutInMs, Bundle metadatas) {
        // A String message is sent as its raw bytes. Any other message is converted to a map and
        // then to JSON, and a null map gives an empty payload.
        PubSubTopic pst = route.getPubSubTopic();

        byte[] payload;

        if (message instanceof String) {
            payload = ((String) message).getBytes();
        } else {
            Map<String, Object> map = AtcMessageUtil.convertModelToMap(pst.toString(), message, null, "MSG BE MQTT",
                    false);
            String sm = null;
            if (map != null) {
                sm = JSON.toString(map);
            } else {
                sm = "";
            }
            Log.d(mLogTag, "MSG BE MQTT TO CONTENT: " + pst + " - " + sm);
            payload = sm.getBytes();
        }

        // mBuilder is shared handler state, so it is reset with clear() before each build. TTL 120
        // and 3 tries are fixed for every ATC publication.
        MqttPublishMessage mMsg = mBuilder.clear()
                .setTopic(route.getPublishTopic())
                .setPubSubTopic(route.getPubSubTopic() != null ? route.getPubSubTopic().toString() : null)
                .setPublicationId(publicationId)
                .setObserver(observer)
                .setTtl(120)
                .setRemainingTries(3)
                .setRoute(route)
                .build();

        // QoS comes from the route, and the timeout comes from the pubsub caller.
        mMsg.setQos(route.getPublishQos());
        mMsg.setPayload(payload);
        mMsg.setTimeout(pubsubPublishTimeoutInMs);

        return mMsg;
    }
}
