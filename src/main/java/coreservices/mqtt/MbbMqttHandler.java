/*
 * Handles protobuf WireMessage traffic on an MQTT connection. An incoming payload is parsed into a
 * WireMessage and dropped if it has expired or, at QoS above 0, if its message id was already
 * seen. The rest is decoded by payload format and delivered to pubsub listeners, with jobs also
 * pushed to the cloud channel. Reception acks go out as Result messages through the messenger
 * service. Outgoing protobuf messages are wrapped in a WireMessage and discarded above 64000
 * bytes. Seen message ids are recorded after the format switch completes, not for unknown formats
 * or parse failures.
 */
package coreservices.mqtt;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import coreservices.models.MqttBroker;
import coreservices.net.DataConnectionState;
import coreservices.pubsub.Channel;
import coreservices.pubsub.IMessageObserver;
import coreservices.pubsub.IMessenger;
import coreservices.util.BackendUtil;
import coreservices.util.LoggingUtil;

import domain.backend.mbb.v1.models.core.proto.ResultV1M0B1.Result;
import domain.backend.mbb.v1.models.core.proto.ResultV1M0B1.Result.ResultCode;
import domain.backend.mbb.v1.models.core.proto.WireMessageV1M1B0;
import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;
import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.Internal;

import mitetec.os.Bundle;
import mitetec.os.ServiceManager;
import mitetec.util.Log;

import pubsub.PubSubTopic;

public class MbbMqttHandler extends MqttHandler {

    /**
     * The limit applies to the encoded WireMessage bytes in createMqttPublishMessage.
     */
    private static final int MAX_MSG_SIZE = 64000;

    /**
     * Both builders are reused for every message and start with clear() before each use.
     */
    private final WireMessageV1M1B0.WireMessage.Builder mWireMessageBuilder = WireMessageV1M1B0.WireMessage.newBuilder();
    private final Result.Builder mResultBuilder = Result.newBuilder();

    /**
     * Holds the wire message ids already handled at QoS above 0; it is checked before dispatch and
     * filled after it.
     */
    private final RingBuffer<MqttMessageId> mMsgIds = new RingBuffer<MqttMessageId>(1000L);

    public MbbMqttHandler(String brokerId, String scope, MqttBroker broker) {
        super(brokerId, scope, broker);
    }

    @Override
    protected void handleMessageArrived(String topic, int msgId, int qos, byte[] payload, boolean dup) {
        MqttRoute route = mMqttService.routeForSubscribeTopic(topic);
        if (null == route) {
            Log.e(mLogTag,
                    "MSG BE MQTT FROM DISCARD - No route for topic=" + topic + ", msgId=" + msgId + ", qos="
                            + qos + ", dup=" + dup);
            return;
        }

        // Messages arriving during shutdown are dropped without any ack.
        if (mIsAboutToShutdown) {
            Log.i(mLogTag, "MSG BE MQTT FROM DISCARD - MQTT is about to shut down - Topic: " + topic + ", MsgId:" + msgId);
            return;
        }

        try {
            WireMessageV1M1B0.WireMessage wireMessage = WireMessageV1M1B0.WireMessage.parseFrom(payload);
            if (null == wireMessage) {
                // A null result is raised as the same exception as a parse failure, so the catch
                // below sends an INVALID_PAYLOAD ack.
                throw new InvalidProtocolBufferException("Wire message cannot be null");
            }

			long sysTime = System.currentTimeMillis();
            Log.d(mLogTag, "MSG BE MQTT FROM INFO:  topic= " + topic + ", format= " + wireMessage.getFormat()
                    + ", msg id= " + wireMessage.getMessageId() + ", ttl= " + wireMessage.getTimeToLive() + ", timestamp= " + wireMessage.getTimestamp() + ", now=" +sysTime);
            // A TTL of 0 counts as expired. Otherwise the message expires once the current millis
            // minus its timestamp exceeds TTL×1000; for example, a TTL of 120 allows a difference
            // of up to 120000.
            if (0 == wireMessage.getTimeToLive()
                    || sysTime - wireMessage.getTimestamp() > 1000L * wireMessage.getTimeToLive()) {
                Log.w(mLogTag, "ignore expired msg");
                // As everywhere in this handler, an ack is sent only for QoS above 0.
                if (qos > 0) {
                    publishReceptionAck(route.getPubSubTopic(), wireMessage.getMessageId(),
                            wireMessage.getJobId(), ResultCode.EXPIRED);
                }

                return;
            }

            // Ignore duplicate for QoS 1 and 2:
            if (wireMessage.getMessageId() != null){
                // A duplicate is dropped without a second ack.
                if (qos > 0 && mMsgIds.contains(new MqttMessageId(wireMessage.getMessageId()))) {
                    Log.w(mLogTag, "ignore dup msg id");
                    return;
                }
            }else
                Log.e(mLogTag, "MSG BE MQTT FROM INFO: Message ID is Null. Duplicate Detection Failed");

            // Listeners receive this metadata; ResultForPubsub records the route's pubsub topic.
            Bundle metadata = new Bundle();
            metadata.putInt("#Meta#TimeToLiveSeconds", wireMessage.getTimeToLive());
            metadata.putString("#Meta#WireMsgId", wireMessage.getMessageId());
            metadata.putString("#Meta#ResultForPubsub", route.getPubSubTopic().toString());

            Object msg = null;
            switch (wireMessage.getFormat()) {
                // EXI and XML_GZ payloads go through notifyJobListeners, which accepts only
                // Internal wrappers.
                case EXI:
                    msg = BackendUtil.parseExiData(wireMessage.getPayload()
                            .toByteArray(), route.getSubscribeSchema(), "MSG BE MQTT FROM CONTENT: ", true);
                    notifyJobListeners(wireMessage, route, msg, metadata, qos);
                    break;
                case XML_GZ:
                    msg = BackendUtil.parseXmlGzipData(wireMessage.getPayload().toByteArray(),
                            route.getSubscribeSchema(), "MSG BE MQTT FROM CONTENT: ", true);
                    notifyJobListeners(wireMessage, route, msg, metadata, qos);
                    break;
                case PROTOBUF3:
                    msg = BackendUtil.parseProtobufData(wireMessage.getPayload().toByteArray(), route.getSubscribeSchema(),
                            "MSG BE MQTT FROM CONTENT: ");

                    // A null decode result means the payload did not match the route's schema, so
                    // it is acked with INVALID_PAYLOAD at QoS above 0.
                    if ((Message) msg != null) {

                        long jobId = wireMessage.getJobId();
                        Log.i(mLogTag,
                                "MSG BE MQTT FROM CONTENT:  msg= " + (LoggingUtil.shouldLog(msg.getClass().getName()) ? msg : "NO DATA LOGGING") + ", job id= "
                                        + jobId);

                        // Send message reception acknowledgment if a permanent subscription exists
                        if (route.isPermanentSubscription() && qos > 0) {
                            publishReceptionAck(route.getPubSubTopic(), wireMessage.getMessageId(), jobId,
                                    ResultCode.SUCCESS);
                        }

                        metadata.putLong("#Meta#JobMsgId", jobId);
                        mMqttService.notifyListeners(route.getPubSubTopic(), msg, metadata);

                    } else if (qos > 0) {
                        publishReceptionAck(route.getPubSubTopic(), wireMessage.getMessageId(),
                                wireMessage.getJobId(), ResultCode.INVALID_PAYLOAD);
                    }

                    break;
                case NONE:
                    // A NONE format delivers no message body, only the job id and other metadata.
                    msg = null;
                    long jobId = wireMessage.getJobId();
                    Log.i(mLogTag, "MSG BE MQTT FROM CONTENT:  job id= " + jobId);

                    // Send message reception acknowledgment if a permanent subscription exists
                    if (route.isPermanentSubscription() && qos > 0) {

                        publishReceptionAck(route.getPubSubTopic(), wireMessage.getMessageId(), jobId,
                                ResultCode.SUCCESS);
                    }

                    metadata.putLong("#Meta#JobMsgId", jobId);
                    mMqttService.notifyListeners(route.getPubSubTopic(), msg, metadata);
                    break;
                default:
                    // An unknown format returns before its id is recorded, so a redelivery of it
                    // is processed again.
                    if (qos > 0) {
                        publishReceptionAck(route.getPubSubTopic(), wireMessage.getMessageId(),
                                wireMessage.getJobId(), ResultCode.INVALID_PAYLOAD);
                    }

                    Log.e(mLogTag, "MSG BE MQTT FROM CONTENT:  unknown wire msg fmt: " + wireMessage.getFormat());
                    return;
            }

            if (qos > 0) {
                if (wireMessage.getMessageId() != null){
                    // The id is recorded only after dispatch, so a message that failed to parse is
                    // not treated as a duplicate later.
                    mMsgIds.add(new MqttMessageId(wireMessage.getMessageId()));
                }else
                    Log.e(mLogTag, "MSG BE MQTT FROM INFO: Message ID is null - Duplicate Detection Failed");

            }
        } catch (InvalidProtocolBufferException ex) {
            if (qos > 0) {
                // No message id is known after a parse failure, so the ack carries an empty id and
                // job id 0.
                publishReceptionAck(route.getPubSubTopic(), "", 0, ResultCode.INVALID_PAYLOAD);
            }

            Log.e(mLogTag, "MSG BE MQTT FROM INFO:  decoding protobuf failed", ex);
        }
    }

    /**
     * Unwraps an Internal into its AbstractJob and stamps the wire job id onto it. It then acks
     * permanent subscriptions and delivers the job to both the cloud channel and pubsub listeners.
     * Any other object is acked with INVALID_PAYLOAD at QoS above 0.
     */
    private void notifyJobListeners(WireMessageV1M1B0.WireMessage wireMessage, MqttRoute mqttRoute, Object abstractJobObj,
                                    Bundle metadata, int qos) {
        if (abstractJobObj instanceof Internal) {
            AbstractJob abstractJob = ((Internal) abstractJobObj).getAbstractJob();

            long jobId = wireMessage.getJobId();
            Log.i(mLogTag, "MSG BE MQTT FROM CONTENT:  job= " + (LoggingUtil.shouldLog(abstractJob.getClass().getName()) ? abstractJob : "NO DATA LOGGING") + ", job id= " + jobId);

            abstractJob.setId(jobId);

            // Send message reception acknowledgment if a permanent subscription exists
            if (mqttRoute.isPermanentSubscription() && qos > 0) {
                publishReceptionAck(mqttRoute.getPubSubTopic(), wireMessage.getMessageId(), jobId,
                        ResultCode.SUCCESS);
            }

            metadata.putLong("#Meta#JobMsgId", jobId);
            mCloudPusher.notifyListeners(Channel.CLOUD_CHANNEL.toString(), mqttRoute.getPubSubTopic().toString(),
                    abstractJob, metadata);
            mMqttService.notifyListeners(mqttRoute.getPubSubTopic(), abstractJob, metadata);
        } else if (qos > 0) {
            publishReceptionAck(mqttRoute.getPubSubTopic(), wireMessage.getMessageId(), wireMessage.getJobId(),
                    ResultCode.INVALID_PAYLOAD);
        }
    }

    private void publishReceptionAck(PubSubTopic pstObj, String messageId, long jobId, ResultCode resultCode) {
        // A null message id or result code skips the ack; the parse-failure path passes an empty
        // id, so its ack is still sent.
        if (null == messageId || null == resultCode) {
            Log.e(mLogTag, "MSG BE MQTT FROM INFO:  publishing reception ack failed " + pstObj);
            return;
        }

        // The Result reuses the shared builder and is published on the route's pubsub topic, with
        // the job and wire message ids as metadata.
        Result result = mResultBuilder.clear().setMessageId(messageId).setResultCode(resultCode)
                .build();

        IMessenger srv = (IMessenger) ServiceManager.getSystemServiceInterfaceEx("messengerService");
        Bundle bundle = new Bundle();
        bundle.putLong("#Meta#JobMsgId", jobId);
        bundle.putString("#Meta#WireMsgId", messageId);
        srv.publish(pstObj, result, bundle);
    }

    @Override
    protected MqttPublishMessage createMqttPublishMessage(MqttRoute route, Object message, int publicationId,
                                                          IMessageObserver observer, long pubsubPublishTimeoutInMs, Bundle metadatas) {
        WireMessageV1M1B0.WireMessage wireMsg;

        byte[] payload = null;

        if (message instanceof Message) {
            Message payloadMessage = (Message) message;

            // The job id comes from the caller's metadata and is 0 when no metadata is given.
            long jobId = null == metadatas ? 0 : metadatas.getLong("#Meta#JobMsgId");
            // The timestamp is set in seconds, and the TTL is fixed at 120.
            wireMsg = BackendUtil.setPayloadVersions(mWireMessageBuilder.clear(), payloadMessage.getClass())
                    .setPayload(payloadMessage.toByteString()).setTimestamp(System.currentTimeMillis()/1000).setTimeToLive(120)
                    .setFormat(WireMessageV1M1B0.WireMessage.PayloadFormatType.PROTOBUF3)
                    .setJobId(jobId).build();

            Log.d(mLogTag, "MSG BE MQTT TO CONTENT: " + route.getPubSubTopic() + "\nWireMessage=" + "\n  payload: "
                    + wireMsg.getPayload() + "\n  payloadFormatType: " + wireMsg.getFormat() + "\n  messageId: "
                    + wireMsg.getMessageId());

            payload = wireMsg.toByteArray();
        }

        // Only protobuf Message inputs produce a payload; anything else, such as a String, leaves
        // it null and is discarded.
        if (payload != null && payload.length > MAX_MSG_SIZE) {
            Log.w(mLogTag, "MSG BE MQTT TO INFO:  discard msg size=" + payload.length);
            return null;
        } else if (payload == null) {
            Log.d(mLogTag, " discard msg - payload is null");
            return null;
        }
        
        MqttPublishMessage mMsg = mBuilder.clear()
                .setTopic(route.getPublishTopic())
                .setPubSubTopic(route.getPubSubTopic() != null ? route.getPubSubTopic().toString() : null)
                .setPublicationId(publicationId)
                .setObserver(observer)
                .setTtl(120)
                .setRemainingTries(3)
                .setRoute(route).build();

        mMsg.setQos(route.getPublishQos());
        mMsg.setPayload(payload);
        mMsg.setTimeout(pubsubPublishTimeoutInMs);

        return mMsg;
    }

    @Override
    protected boolean isConnected() {
        // Publishing requires both the MQTT client connection and a backend data connection.
        return super.isConnected() && DataConnectionState.getInstance().isConnectedToBackend();
    }
}
