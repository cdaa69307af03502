// Stand-in for the MBB backend's MQTT side: a client of the broker stand-in (standins.Broker) that publishes jobs on
// the unit's device topics as wire messages (WireMessage V1M1B0, protobuf payload) and receives what the unit
// publishes (presence states, reception results of jobs, outgoing messages), decoded with the project's protobuf classes.
// Under MBB the key-value store requests and the authentic-time request go over HTTP (standins.Backend); the backend
// answers a key update by notifying the unit here, with a keyUpdatedJob on its device topic.
// The ATC backend's MQTT side speaks JSON objects ({"tid", "type", ...}) on the topics of the unit's
// AtcConfiguration.json instead: publishJson sends one, and what the unit publishes in JSON arrives as Received.json.
// The ATC backend's MQTT side also carries its HTTP operations (HTTP over MQTT): a request that the unit publishes on
// vehicle/<diagnostic address>/<service>/<operation>/vehicleOperation/request goes to the HTTP side (standins.Backend,
// /<service>/<operation>) and its answer comes back on .../vehicleOperation/response; an error status as
// {"tid", "type": "errorMessage", "errorCode"}.
package standins;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import coreservices.util.BackendUtil;

import domain.backend.mbb.v1.models.core.proto.WireMessageV1M1B0.WireMessage;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import mitetec.util.Log;

import org.eclipse.jetty.util.ajax.JSON;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public final class MqttBackend {

    private static final String LOG_TAG = "MqttBackend";

    private static final int TIME_TO_LIVE_SEC = 120;
    private static final String OPERATION_REQUEST = "/vehicleOperation/request";

    private static MqttBackend sInstance;

    private final MqttClient mClient;
    private final List<Received> mReceived = new ArrayList<>();
    private final Set<String> mOwnMessageIds = new HashSet<>();

    /**
     * A message the unit published: its topic and wire message, or for ATC its JSON object (the other one is null).
     */
    public static final class Received {
        public final String topic;
        public final WireMessage wire;
        public final Map<String, Object> json;

        Received(String topic, WireMessage wire, Map<String, Object> json) {
            this.topic = topic;
            this.wire = wire;
            this.json = json;
        }

        /**
         * @return the payload decoded as the schema names it (e.g. "presence_v1_VehicleState_V1M0B0"), or null
         */
        public Message payload(String schema) {
            return BackendUtil.parseProtobufData(wire.getPayload().toByteArray(), schema, "MqttBackend " + topic);
        }
    }

    private MqttBackend() throws MqttException {
        mClient = new MqttClient(Broker.URL, "backend-" + UUID.randomUUID(), new MemoryPersistence());
        mClient.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                Log.w(LOG_TAG, "connection lost", cause);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                received(topic, message.getPayload());
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("backend");
        options.setPassword(UUID.randomUUID().toString().toCharArray());
        options.setCleanSession(true);
        Broker.connect(mClient, options, "#", null);
    }

    public static synchronized MqttBackend start() throws MqttException {
        if (sInstance == null) {
            sInstance = new MqttBackend();
            Log.i(LOG_TAG, "backend MQTT client connected to " + Broker.URL);
            // "backend mqtt <topic> [job id]": a job without payload on the unit's device topic
            VehiclePeer.command("backend mqtt", words ->
                    start().publish(words[0], null, words.length > 1 ? Long.parseLong(words[1]) : 0L));
        }
        return sInstance;
    }

    public static synchronized void stop() {
        if (sInstance != null) {
            try {
                sInstance.mClient.disconnectForcibly(1000);
                sInstance.mClient.close();
            } catch (MqttException ex) {
                Log.w(LOG_TAG, "closing the backend MQTT client", ex);
            }
            sInstance = null;
        }
    }

    /**
     * Publishes a protobuf payload as the backend does: in a wire message (QoS 1) with a new message id, the job id,
     * the current time and the payload's schema versions; a null payload goes out as a job without payload.
     *
     * @return the wire message id
     */
    public String publish(String topic, Message payload, long jobId) throws MqttException {
        String messageId = UUID.randomUUID().toString();
        // a job without payload (no schema in CloudJobConfig.json) goes out in format NONE
        WireMessage.Builder builder = payload != null
                ? BackendUtil.setPayloadVersions(WireMessage.newBuilder(), payload.getClass())
                        .setFormat(WireMessage.PayloadFormatType.PROTOBUF3).setPayload(payload.toByteString())
                : WireMessage.newBuilder().setFormat(WireMessage.PayloadFormatType.NONE);
        WireMessage wire = builder
                .setMessageId(messageId)
                .setJobId(jobId)
                .setTimestamp(System.currentTimeMillis())
                .setTimeToLive(TIME_TO_LIVE_SEC)
                .build();
        synchronized (mReceived) {
            mOwnMessageIds.add(messageId);
        }
        Log.i(LOG_TAG, "publish " + topic + " msg id=" + messageId + ", job id=" + jobId + ": " + payload);
        mClient.publish(topic, wire.toByteArray(), 1, false);
        return messageId;
    }

    /**
     * Publishes a JSON object as the ATC backend does (QoS 1).
     */
    public void publishJson(String topic, Map<String, Object> message) throws MqttException {
        String json = JSON.toString(message);
        synchronized (mReceived) {
            mOwnMessageIds.add(json);
        }
        Log.i(LOG_TAG, "publish " + topic + ": " + json);
        mClient.publish(topic, json.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    /**
     * Waits for the next message the unit published on a topic matching topicFilter (MQTT wildcards allowed).
     *
     * @return the message, or null after timeoutMs
     */
    public Received await(String topicFilter, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (mReceived) {
            while (true) {
                Iterator<Received> it = mReceived.iterator();
                while (it.hasNext()) {
                    Received received = it.next();
                    if (MqttTopic.isMatched(topicFilter, received.topic)) {
                        it.remove();
                        return received;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                mReceived.wait(left);
            }
        }
    }

    /** HTTP over MQTT: the request goes to the backend's HTTP side, its answer back on the response topic. */
    @SuppressWarnings("unchecked")
    private void answerOperation(String topic, byte[] payload) {
        String[] segments = topic.split("/");
        Map<String, Object> request = (Map<String, Object>) JSON.parse(new String(payload, StandardCharsets.UTF_8));
        Map<String, Object> answer = null;
        int status;
        try {
            HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:" + Backend.PORT + "/"
                    + segments[2] + "/" + segments[3]).openConnection();
            http.setRequestMethod("POST");
            http.setRequestProperty("Content-Type", "application/json");
            http.setDoOutput(true);
            http.getOutputStream().write(payload);
            status = http.getResponseCode();
            byte[] body = status < 400 ? http.getInputStream().readAllBytes() : new byte[0];
            if (body.length > 0) {
                answer = (Map<String, Object>) JSON.parse(new String(body, StandardCharsets.UTF_8));
            }
        } catch (IOException ex) {
            Log.w(LOG_TAG, "HTTP side not reached for " + topic, ex);
            status = 503;
        }
        if (answer == null) {
            answer = new HashMap<>();
            answer.put("type", status < 400 ? "success" : "errorMessage");
            if (status >= 400) {
                answer.put("errorCode", status);
            }
        }
        answer.put("tid", request.get("tid"));
        try {
            publishJson(topic.substring(0, topic.length() - "request".length()) + "response", answer);
        } catch (MqttException ex) {
            Log.w(LOG_TAG, "answer not published for " + topic, ex);
        }
    }

    @SuppressWarnings("unchecked")
    private void received(String topic, byte[] payload) {
        if (payload.length > 0 && payload[0] == '{') {
            String json = new String(payload, StandardCharsets.UTF_8);
            synchronized (mReceived) {
                if (!mOwnMessageIds.remove(json)) {
                    Log.i(LOG_TAG, "received " + topic + ": " + json);
                    mReceived.add(new Received(topic, null, (Map<String, Object>) JSON.parse(json)));
                    mReceived.notifyAll();
                    if (topic.endsWith(OPERATION_REQUEST)) {
                        new Thread(() -> answerOperation(topic, payload), "MqttBackend-operation").start();
                    }
                }
            }
            return;
        }
        WireMessage wire;
        try {
            wire = WireMessage.parseFrom(payload);
        } catch (InvalidProtocolBufferException ex) {
            Log.w(LOG_TAG, "not a wire message on " + topic + " (" + payload.length + " bytes)");
            return;
        }
        synchronized (mReceived) {
            if (mOwnMessageIds.remove(wire.getMessageId())) {
                return;
            }
            Log.i(LOG_TAG, "received " + topic + " msg id=" + wire.getMessageId() + ", format=" + wire.getFormat()
                    + ", version=" + wire.getMajorVersion() + "." + wire.getMinorVersion() + "." + wire.getBugfixVersion());
            mReceived.add(new Received(topic, wire, null));
            mReceived.notifyAll();
        }
    }
}
