/*
 * Wraps outgoing protobuf messages in WireMessageV3 envelopes and unwraps incoming ones, adding an
 * acknowledgement exchange on top of MQTT delivery. Incoming data goes from handleMessageArrived,
 * which checks the route, envelope options and expiry, to handleArrivedProtobuf3Message, which
 * parses the payload, records ack state and notifies listeners. Outgoing data goes from
 * createMqttPublishMessage through createWireMessageForPayload, with shouldPublishOutgoingAck
 * deciding whether an ack reply may still be sent. Two maps hold the shared state.
 * mPendingOutgoingAckMap maps msgId to expiry in ms and is swept by a repeating check posted on
 * mHandler. mPendingIncomingAckMap maps msgId to publication id; it is filled when an ack-required
 * route publishes and drained when the ack arrives or the publish finally fails.
 */
package coreservices.mqtt;

import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import coreservices.configuration.SystemConfigData;
import coreservices.models.MqttBroker;
import coreservices.net.DataConnectionState;
import coreservices.pubsub.IMessageObserver;
import coreservices.pubsub.PublicationReportPubSubTopic;
import coreservices.util.BackendUtil;

import domain.backend.proto.WireMessageV3;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import mitetec.os.Bundle;
import mitetec.util.Log;

public class WCarMqttHandler extends MqttHandler {
    /**
     * Bundle key for the msgId of a received message that asked for an ack; it is written into
     * listener metadata and read back from publish metadata, so a reply reuses that msgId.
     */
    private static final String EXTRA_WIRE_MSG_ID = "wire#msgId";
    /**
     * Default max allowed TTL time for publish messages
     */
    private static final int MAX_PUBLISH_TTL_SEC = 3600;

    /**
     * Used by getTTLForRoute when a route's TTL is 0.
     */
    private static final int DEFAULT_PUBLISH_TTL_SEC = 300;

    /**
     * Delay in milliseconds between publish attempts.
     */
    private final long mPublishRetryInterval;

    /**
     * Backs getNextMessageId; its update wraps, so generated ids run from 1 to 65536 and then
     * repeat.
     */
    private final AtomicInteger mMessageIdCnt = new AtomicInteger(0);

    /**
     * Shared by all instances; each constructor pre-increments it, so the first instance gets 1,
     * the second 2, and so on.
     */
    private static int sClientId = 0;

    // client id number captured for this instance at construction
    private final int mClientId;

    // acknowledges (msgId key) pending to be sent and their associated expirationTimestamp (ms)
    private Map<String, Long> mPendingOutgoingAckMap = new HashMap<>();

    // msg IDs (key) pending to be received and their associated publication IDs (PS)
    private Map<String, Integer> mPendingIncomingAckMap = new HashMap<>();

    // single instance so that pending callbacks can be detected on the handler
    private final Runnable mPendingOutgoingAckCheck = this::handlePendingOutgoingAckCheck;

    /**
     * Returned by getReconnectDelay on every attempt, so reconnects do not back off.
     */
    private static final long DEFAULT_RECONNECT_DELAY_MS = 2000;

    /**
     * publishRetryInterval is the delay getPublishDelay returns for every retry, whatever the
     * attempt count.
     */
    public WCarMqttHandler(String brokerId, String scope, MqttBroker broker, long publishRetryInterval) {
        super(brokerId, scope, broker);
        mClientId = ++sClientId;
        mPublishRetryInterval = publishRetryInterval;
    }

    @Override
    protected void handleMessageArrived(final String topic, final int msgId, final int qualityOfService,
            byte[] payload, boolean dup) {

        // Topics without a route are logged and dropped before the payload is parsed.
        MqttRoute route = mMqttService.routeForSubscribeTopic(topic);

        if (route == null) {
            Log.e(mLogTag, "MSG BE MQTT FROM DISCARD - No route for topic=" + topic
                    + ", msgId=" + msgId
                    + ", qos=" + qualityOfService
                    + ", dup=" + dup);
            return;
        }

        try {
            WireMessageV3 wireMessage = WireMessageV3.parseFrom(payload);
            // Only envelopes with no compression and no encryption are processed; any other value
            // is dropped, and only UNRECOGNIZED is logged.
            switch (wireMessage.getCompression()) {
                case COMPRESSION_NONE:
                    break;
                case UNRECOGNIZED:
                    Log.e(mLogTag, "MSG BE MQTT FROM INFO:  received message has an UNRECOGNIZED compression type");
                    return;
                default:
                    return;
            }

            switch (wireMessage.getEncryption()) {
                case ENCRYPTION_NONE:
                    break;
                case UNRECOGNIZED:
                    Log.e(mLogTag, "MSG BE MQTT FROM INFO:  received message has an UNRECOGNIZED encryption type");
                    return;
                default:
                    return;
            }

            // Expiry is checked before payload parsing, so expired messages never reach listeners
            // or ack bookkeeping.
            if (isMessageExpired(wireMessage)) {
                Log.w(mLogTag, " received message (topic: " + topic + ", id: " + wireMessage.getMessageId()
                        + ") has expired - skip processing");
                return;
            }

            // Only protobuf3 payloads are dispatched; other formats are silently ignored.
            switch (wireMessage.getPayloadFormat()) {
                case PAYLOAD_FORMAT_PROTOBUF3:
                    handleArrivedProtobuf3Message(topic, route, wireMessage);
                    break;
                case UNRECOGNIZED:
                    Log.e(mLogTag,
                            "MSG BE MQTT FROM INFO:  received wire message has an UNRECOGNIZED payload format");
                    break;
                default:
                    break;
            }
        } catch (InvalidProtocolBufferException ex) {
            // A payload that is not a valid envelope is logged and swallowed; nothing is reported
            // to listeners.
            Log.e(mLogTag, "Could not parse wire message", ex);
        }
    }

    private boolean isMessageExpired(WireMessageV3 wireMessage) {

        // The timestamp is in seconds, while currentTimeMillis is in ms. A proto3 field that is
        // unset reads as 0, and 0 is below any current time, so an envelope without a timestamp
        // counts as expired.
        long expirationTimestamp = wireMessage.getExpirationTimestamp();

        // Check that it is not expired
        if (expirationTimestamp * 1000 < System.currentTimeMillis()) {
            return true;
        }
        return false;
    }

    /**
     * Handle a wire message wrapping a protobuf v3 payload.
     *
     * @param topic       MQTT topic the message arrived on
     * @param route       route matching the topic
     * @param wireMessage received wire message
     */
    private void handleArrivedProtobuf3Message(String topic, MqttRoute route, WireMessageV3 wireMessage) {
        // The envelope's schema name is tried first. The route's subscribe schema is used only
        // when that name is null or empty, not when a non-empty name fails to parse.
        String payloadSchemaName = wireMessage.getPayloadSchemaName();
        Message msg = BackendUtil.parseProtobufData(wireMessage.getPayload().toByteArray(),
                payloadSchemaName, "MSG BE MQTT FROM CONTENT: ");

        if (msg == null) {
            Log.d(mLogTag, "Unable to parse Protobuf data for wireMessage: " + payloadSchemaName);
            if (null == payloadSchemaName || payloadSchemaName.isEmpty()) {
                Log.d(mLogTag, "No schema name in wireMessage, using fallback method parsed oid=" + topic);
                msg = BackendUtil.parseProtobufData(wireMessage.getPayload().toByteArray(),
                    route.getSubscribeSchema(), "MSG BE MQTT FROM CONTENT: ");
            }
        }

        if (msg != null) {
            Log.i(mLogTag, "MSG BE MQTT FROM CONTENT:  parsed oid=" + topic
                    + "\nWireMessage=\n"
                    + "  payload: " + wireMessage.getPayload()
                    + "\n  payloadSchemaName: " + wireMessage.getPayloadSchemaName()
                    + "\n  encryption: " + wireMessage.getEncryption()
                    + "\n  compression: " + wireMessage.getCompression()
                    + "\n  ackRequired: " + wireMessage.getAcknowledgeRequired()
                    + "\n  messageId: " + wireMessage.getMessageId()
                    + "\n\nWireMessagePayload=\n"
                    + msg);
            // Carries either the msgId to acknowledge or the transactionId of a received ack to
            // listeners, or is empty otherwise.
            Bundle metadata = new Bundle();

            // handle incoming acknowledge request
            if (wireMessage.getAcknowledgeRequired()) {
                String messageId = wireMessage.getMessageId();
                if (messageId != null && !messageId.isEmpty()) {
                    Log.d(mLogTag, "Received message needs ack -> forward msgId " + messageId + " to subscriber in bundle");
                    metadata.putString(EXTRA_WIRE_MSG_ID, messageId);

                    // register as pending outgoing ack
                    mPendingOutgoingAckMap.put(messageId, wireMessage.getExpirationTimestamp() * 1000);

                    // start pending outgoing ack check handler message if not already started
                    if (!mHandler.hasCallbacks(mPendingOutgoingAckCheck)) {
                        mHandler.postDelayed(mPendingOutgoingAckCheck, 5000);
                    }
                } else {
                    Log.w(mLogTag, "Received message needs acknowledgment but has invalid messageId: " + messageId);
                }
            } else {
                // handle incoming acknowledge
                if (mPendingIncomingAckMap.containsKey(wireMessage.getMessageId())) {
                    Log.d(mLogTag, "Received ack for msgId: " + wireMessage.getMessageId());
                    // The stored publication id is handed to listeners as transactionId, which
                    // ties the ack to the original publish.
                    int transactionId = mPendingIncomingAckMap.remove(wireMessage.getMessageId());

                    // set transactionId in bundle
                    metadata.putInt("transactionId", transactionId);
                }
            }
            mMqttService.notifyListeners(route.getPubSubTopic(), msg, metadata);
        } else {
            Log.e(mLogTag, "MSG BE MQTT FROM INFO:  cannot parse received protobuf data with oid=" + topic);
        }
    }

    /**
     * Create wire message for the publish message payload.
     * If the route has acknowledge enabled, a new msgId is generated and registered
     * with the publication ID in the pending incoming ack map.
     * Otherwise a msgId passed in the metadata is reused.
     *
     * @param route         MQTT route
     * @param message       Message payload object
     * @param publicationId PS publication id
     * @param metadata message metadata
     *
     * @return Wire message
     */
    private WireMessageV3 createWireMessageForPayload(MqttRoute route, final Object message, int publicationId, Bundle metadata) {

        // Non-protobuf messages yield null; createMqttPublishMessage then sends an empty payload.
        if (!(message instanceof GeneratedMessageV3)) {
            return null;
        }

        int publishTtlSec = getTTLForRoute(route);

        // Ack-required routes get a fresh id registered against publicationId. Otherwise a msgId
        // passed in metadata is reused, which marks the publish as an ack reply. Without either,
        // the id stays empty.
        String msgId = "";
        if (route.isAckRequired()) {
            msgId = getNextMessageId();
            Log.d(mLogTag, "Registered outgoing message with (msgId, publicationId)=("
                    + msgId + ", " + publicationId + ") in pending incoming ack set");
            mPendingIncomingAckMap.put(msgId, publicationId);
        } else if (metadata != null && metadata.containsKey(EXTRA_WIRE_MSG_ID)) {
            msgId = metadata.getString(EXTRA_WIRE_MSG_ID, "");
        }

        GeneratedMessageV3 protobufMessage = (GeneratedMessageV3) message;
        WireMessageV3 wireMessage = WireMessageV3.newBuilder()
                .setCompression(WireMessageV3.Compression.COMPRESSION_NONE)
                .setPayloadFormat(WireMessageV3.PayloadFormat.PAYLOAD_FORMAT_PROTOBUF3)
                .setPayload(protobufMessage.toByteString())
                .setPayloadSchemaName(BackendUtil.getPayloadSchemaOrDefault(protobufMessage,""))
                .setEncryption(WireMessageV3.Encryption.ENCRYPTION_NONE)
                .setAcknowledgeRequired(route.isAckRequired())
                .setExpirationTimestamp(System.currentTimeMillis() / 1000 + publishTtlSec)
                .setMessageId(msgId)
                .build();

        Log.d(mLogTag, "MSG BE MQTT TO CONTENT: " + route.getPubSubTopic() + "\nQoS="
                + route.getPublishQos()
                + "\nWireMessage=\n"
                + "  payload: " + wireMessage.getPayload()
                + "\n  payloadSchemaName: " + wireMessage.getPayloadSchemaName()
                + "\n  encryption: " + wireMessage.getEncryption()
                + "\n  compression: " + wireMessage.getCompression()
                + "\n  ackRequired: " + wireMessage.getAcknowledgeRequired()
                + "\n  messageId: " + wireMessage.getMessageId()
                + "\n  expirationTimestamp: " + wireMessage.getExpirationTimestamp() + " (TTL: " + publishTtlSec + ")"
                + "\n\nWireMessagePayload=\n"
                + protobufMessage);

        return wireMessage;
    }

    @Override
    protected MqttPublishMessage createMqttPublishMessage(MqttRoute route, Object message, int publicationId
            , IMessageObserver observer, long timeoutMs, Bundle metadata) {

        // The envelope is built before the ack gate below, so an ack-required route registers its
        // msgId even when this method then returns null.
        WireMessageV3 wireMessage = createWireMessageForPayload(route, message, publicationId,
                metadata);

        // Ack replies whose pending entry has expired or been swept are refused. The topic
        // observer gets a report and null is returned, so nothing is published.
        if (!shouldPublishOutgoingAck(metadata)) {
            Log.w(mLogTag, "Won't publish outgoing ack with msg id - " + (wireMessage == null ? "" : wireMessage.getMessageId()));
            mMqttService.notifyObserver(route.getPubSubTopic().toString(),
                    new PublicationReportPubSubTopic(0, "Outgoing ack has expired - won't publish"));
            return null;
        }

        // mBuilder is shared and reused, so clear() drops fields from the previous build.
        // Remaining tries are retries plus the first attempt: for example, 2 max retries gives 3
        // tries.
        MqttPublishMessage publishMessage = mBuilder
                .clear()
                .setTopic(route.getPublishTopic())
                .setPubSubTopic(route.getPubSubTopic() != null ? route.getPubSubTopic().toString() : null)
                .setPublicationId(publicationId)
                .setObserver(observer)
                .setTtl(getTTLForRoute(route))
                .setRemainingTries(route.getPublishMaxRetries() + 1)
                .setRoute(route)
                .build();

        publishMessage.setQos(route.getPublishQos());

        // With no envelope, the payload is empty and no message id is set.
        if (wireMessage != null) {
            publishMessage.setMessageId(wireMessage.getMessageId());
            publishMessage.setPayload(wireMessage.toByteArray());
        } else {
            publishMessage.setPayload(new byte[0]);
        }

        publishMessage.setTimeout(timeoutMs);
        return publishMessage;
    }

    @Override
    protected void handlePublishSucceeded(long contextId) {

        // The message is looked up before delegating to the superclass.
        MqttPublishMessage message = mUnacknowledgedMessages.get(contextId);
        if (message != null) {

            String messageId = message.getMessageId();

            // A message id found in the pending outgoing map marks this publish as an ack reply.
            // Removing the entry completes it, so the sweep no longer tracks it. Publishes of
            // ack-required messages keep their pending incoming entry until the ack arrives.
            if (mPendingOutgoingAckMap.containsKey(messageId)) {

                if (message.getObserver() != null) {
                    message.getObserver().onSuccess(message.getPublicationId(),
                            new PublicationReportPubSubTopic(0, "Published ack with msgId=" + message.getMessageId()));
                }

                mPendingOutgoingAckMap.remove(messageId);
                Log.d(mLogTag, "Sent ack for received message with msgId = " + messageId);
            }

        }

        super.handlePublishSucceeded(contextId);
    }

    @Override
    protected void handlePublishFailed(long contextId) {

        // The message is captured before super runs, because its presence in
        // mUnacknowledgedMessages afterwards is what decides whether the failure is final.
        MqttPublishMessage message = mUnacknowledgedMessages.get(contextId);

        super.handlePublishFailed(contextId);

        // Only a message that is no longer unacknowledged after super is treated as finally
        // failed. This keeps the observer error and map cleanup from running on every attempt.
        if (message != null && !message.getMessageId().isEmpty() && !mUnacknowledgedMessages.containsKey(message.getContextId())) {
            // Might happen that handlePublishFailed is called multiple times, so check for unacknowledged

            if (mPendingOutgoingAckMap.containsKey(message.getMessageId())) {

                if (message.getObserver() != null) {
                    message.getObserver().onError(message.getPublicationId(),
                            new PublicationReportPubSubTopic(0, "Failed to publish ack with msgId=" + message.getMessageId()));
                }

                Log.d(mLogTag, "Failed to publish ack msg " + message.getMessageId());
            } else if (mPendingIncomingAckMap.containsKey(message.getMessageId())) {
                // A failed ack-required publish will never be acknowledged, so its publication id
                // mapping is dropped.
                mPendingIncomingAckMap.remove(message.getMessageId());
            }
        }
    }

    @Override
    protected long getPublishDelay(int sendAttempts) {
        // Fixed interval; the number of send attempts does not change it.
        return mPublishRetryInterval;
    }

    /**
     * Runs on mHandler every 5000 ms while acks are pending. It removes entries whose expiry in ms
     * has passed and stops rescheduling once the map is empty. handleArrivedProtobuf3Message
     * restarts it when a new ack request arrives.
     */
    private void handlePendingOutgoingAckCheck() {
        Log.d(mLogTag, "handlePendingOutgoingAckCheck");

        // remove expired outgoing pending acks

        Iterator<Map.Entry<String, Long>> iterator = mPendingOutgoingAckMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Long> entry = iterator.next();
            if (System.currentTimeMillis() > entry.getValue()) {
                Log.d(mLogTag, "Removing expired msgId " + entry.getKey() + " from pending outgoing acks map");
                iterator.remove();
            }
        }

        // Check again after a period, if there are still pending outgoing acks
        if (!mPendingOutgoingAckMap.isEmpty()) {
            mHandler.postDelayed(mPendingOutgoingAckCheck, 5000);
        }
    }

    /**
     * Metadata without the msgId key means an ordinary publish, which is always allowed. With the
     * key, publishing is allowed only if the id is non-empty, still pending and not yet expired;
     * an empty id or an unknown id returns false.
     */
    private boolean shouldPublishOutgoingAck(Bundle metadata) {
        if (metadata != null && metadata.containsKey(EXTRA_WIRE_MSG_ID)) {
            String msgId = metadata.getString(EXTRA_WIRE_MSG_ID, "");

            if (!msgId.isEmpty() && mPendingOutgoingAckMap.containsKey(msgId)) {
                if (mPendingOutgoingAckMap.get(msgId) > System.currentTimeMillis()) {
                    return true;
                }
            }
        } else {
            return true;
        }
        return false;
    }

    private String getNextMessageId() {

        // (x % 65536) + 1 maps 0 to 1, 65535 to 65536 and 65536 to 1. When an id is reused, its
        // stale entry is removed so an old publication id cannot be reported for the new message.
        String msgId = "" + mMessageIdCnt.updateAndGet(x -> (x % 65536) + 1);
        mPendingIncomingAckMap.remove(msgId);
        return msgId;
    }

    /**
     * TTLs above 3600 are capped at 3600, 0 becomes 300, and any other value passes through. For
     * example, 7200 gives 3600 and 120 gives 120.
     */
    private int getTTLForRoute(MqttRoute route) {
        int publishTtlSec = route.getPublishTtlSec();

        if (publishTtlSec > MAX_PUBLISH_TTL_SEC) {
            publishTtlSec = MAX_PUBLISH_TTL_SEC;
        } else if (publishTtlSec == 0) {
            publishTtlSec = DEFAULT_PUBLISH_TTL_SEC;
        }
        return publishTtlSec;
    }

    @Override
    protected boolean isConnected() {
        // Both the MQTT session and the transaction connection state for this broker must be up.
        return super.isConnected()
                && DataConnectionState.getInstance().isTransactionConnected(mBroker.getBrokerId());
    }

    @Override
    protected String getClientId() {
        // The per-instance number keeps client ids distinct between handlers on the same device.
        return "JavaCore-" + SystemConfigData.getInstance().getDeviceDiagnosticAddress() + "-" + mClientId;
    }

    @Override
    protected void updateConnectOptions() {
        // The superclass options are built first, so the version set below overrides any version
        // it chose.
        super.updateConnectOptions();
        // MQTT 3.1.1
        mConnectOptions.setMqttVersion(4);

    }

    @Override
    protected long getReconnectDelay(boolean incrementLevel) {
        // The try counter still advances when asked, but the delay stays at 2000 ms.
        if (incrementLevel) {
            mConnectTry++;
        }
        return DEFAULT_RECONNECT_DELAY_MS;
    }
}
