/*
 * Queues outbound backend messages and sends them one at a time through an HttpRequestHandler,
 * driven from a dedicated looper thread. publish resolves the message configuration, wraps the
 * model in a MessageRecord and hands it to MessageRecordList, which posts a notification to
 * SendingThread. For each record the thread applies the per-message-id backoff hold, obtains an
 * access token asynchronously when a scope applies, serialises the model according to its
 * ModelType, builds headers, URL and timeout, and dispatches the request. MessageResponseHandler
 * decodes the reply by content type, reports success or error to the record's observer, forwards
 * successful responses to the service's listeners and, on failure, asks the configured
 * HttpStatusCodeHandler whether to reschedule with backoff. mPubSubBackoffIndex is the state
 * shared between sending and response handling; init must run before anything is sent, and stop
 * tears the pieces down.
 */
package coreservices.cloud;

import com.google.protobuf.GeneratedMessageV3;

import coreservices.atc.AtcMessageUtil;
import coreservices.cloud.config.CloudPusherMessageConfigItem;
import coreservices.cloud.config.HttpStatusCodeHandler;
import coreservices.configuration.SystemConfigData;
import coreservices.models.HttpOperation;
import coreservices.net.DataConnectionListener;
import coreservices.net.DataConnectionState;
import coreservices.net.Http;
import coreservices.net.HttpRequestHandler;
import coreservices.net.HttpResponseListener;
import coreservices.pubsub.Channel;
import coreservices.pubsub.IMessageObserver;
import coreservices.pubsub.PublicationReportImpl;
import coreservices.pubsub.PublicationReportPubSubTopic;
import coreservices.security.mose.MoseContainerImpl;
import coreservices.token.ITokenHandler;
import coreservices.token.ITokenService;
import coreservices.token.Token;
import coreservices.util.BackendUtil;
import coreservices.util.LoggingUtil;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousResponse;
import domain.backend.xml.XmlObjectBinder;
import domain.backend.xml.XmlObjectSerializer;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import mitetec.os.Bundle;
import mitetec.os.Handler;
import mitetec.os.HandlerThread;
import mitetec.os.IBinder;
import mitetec.os.Message;
import mitetec.os.RemoteException;
import mitetec.os.SystemClock;
import mitetec.util.Base64;
import mitetec.util.Log;
import mitetec.util.Pair;

import org.eclipse.jetty.util.ajax.JSON;

public class CloudPusherQueue {
    /**
     * Built per instance from the queue name ("CPQ-" plus the name, or a fixed tag when the name
     * is null), so each queue and its sending thread log under their own tag.
     */
    private final String LOG_TAG;
    /**
     * Prefix for reflective loading in getStatusCodeHandler: a configured handler name "X" is
     * loaded as the class coreservices.cloud.config.X.
     */
    private static final String CONFIG_PACKAGE = "coreservices.cloud.config.";
    /**
     * Start of the Content-Type and Accept values built in setRequestHeadersFromMessageConfig from
     * the configured payload and response schema names.
     */
    private static final String CONTENT_TYPE_START_TEXT = "application/";
    /**
     * Upper and lower bounds that sendFromQueue clamps a request timeout into when the record has
     * a TTL expiry; records without one use the maximum.
     */
    private static final long MAX_REQ_TIMEOUT_MS = 60000L; // one minute timeout as maximum
    private static final long MIN_REQ_TIMEOUT_MS = 10000L; // 10 sec timeout as minimum
    private final CloudPusherService mCloudPusherService;
    private final ITokenService mTokenService;

    /**
     * Retry delays in seconds, indexed by a message id's backoff index; the constructor guarantees
     * at least one entry, and indexes past the end use the last entry.
     */
    private final List<Integer> mRetryTiming;
    /**
     * Optional per-index upper bound for random extra delay in seconds; only used when it has
     * exactly as many entries as mRetryTiming, and may be null.
     */
    private final List<Integer> mRetryRandom;
    /**
     * Lazily filled cache of status code handlers keyed by configured name; names whose class
     * fails to load are not stored, so loading is attempted again on the next lookup.
     */
    private final Map<String, HttpStatusCodeHandler> mStatusCodeHandlers;
    /**
     * Per message id: first is the backoff index into mRetryTiming, second is the uptime in
     * milliseconds before which records with that id are held back. A missing entry behaves as (0,
     * 0), meaning no hold and the first delay.
     */
    private final Map<String, Pair<Integer,Long>> mPubSubBackoffIndex;
    /**
     * Used when a message configures no handler name or its handler class cannot be instantiated.
     */
    private final HttpStatusCodeHandler mDefaultStatusCodeHandler;
    private final Random mRandom;
    private final String mName;
    /**
     * Holds records waiting to be sent or waiting for their retry time, and notifies the sending
     * thread's handler when one is ready.
     */
    private final MessageRecordList mMsgRecordList;

    /**
     * Both are assigned in init and set to null again in stop; response callbacks check
     * mSendingThread for null for that reason.
     */
    private HttpRequestHandler mRequestHandler;
    private SendingThread mSendingThread;

    /**
     * Payload kinds a record can carry, each tied to the class used for it; NONE and NOT_SUPPORTED
     * carry no class, and publish rejects records whose type is NOT_SUPPORTED.
     */
    public enum ModelType {
        OSAM_XML(SynchronousRequest.class),
        PROTOBUF(GeneratedMessageV3.class),
        PUBSUB_XML(domain.backend.xml.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest.class),
        BYTE_ARRAY(byte[].class),
        NONE(null),
        NOT_SUPPORTED(null);

        private final Class mClass;
        ModelType(Class clazz) { mClass = clazz; }
        public Class getClassForType() { return mClass;}
    }

    /**
     * Only stores collaborators and builds empty state; nothing is started until init. A null or
     * empty retryTiming falls back to a single 300-second delay, while retryRandom is kept as
     * given.
     */
    public CloudPusherQueue(CloudPusherService cloudPusherService, ITokenService tokenService, List<Integer> retryTiming, List<Integer> retryRandom, String name) {
        mCloudPusherService = cloudPusherService;
        mTokenService = tokenService;
        mRetryTiming = (null == retryTiming || retryTiming.size() <= 0) ? Arrays.asList(300) : retryTiming;
        mRetryRandom = retryRandom;
        mName = name;
        LOG_TAG = (null != name) ? "CPQ-"+name : "CloudPusherQueue";
        mRandom = new Random();
        mMsgRecordList = new MessageRecordList(LOG_TAG);
        mStatusCodeHandlers = new HashMap<>();
        mPubSubBackoffIndex = new ConcurrentHashMap<>();
        mDefaultStatusCodeHandler = new HttpStatusCodeHandler();
    }

    /**
     * Starts the request handler under the queue name, then the sending thread, whose looper setup
     * wires the record list notifications to its handler.
     */
    void init(HttpRequestHandler reqHandler) {
        mRequestHandler = reqHandler;
        mRequestHandler.start(mName);
        mSendingThread = new SendingThread();
        mSendingThread.start();
        Log.d(LOG_TAG,"initialized");
    }

    /**
     * Stops the record list first so no new notifications are posted, then asks the sending thread
     * to quit through its own handler, then stops the request handler. Clearing the fields makes
     * late response callbacks skip responseReceived.
     */
    void stop() {
        mMsgRecordList.stop();
        if (null != mSendingThread) {
            mSendingThread.shutdown();
            mSendingThread = null;
        }
        if (null != mRequestHandler) {
            mRequestHandler.stop();
            mRequestHandler = null;
        }
    }

    /**
     * Returns true once a record is queued, false when no configuration is found or the model type
     * is not supported. If msgId has no configuration but the metadata names a parent pub-sub id,
     * the record is created under that parent id: msgId "A" unconfigured with parent "B"
     * configured yields a record for "B". A user id in metadata overrides the userMbbId argument.
     */
    boolean publish(String msgId, Object model, Bundle metadata, String userMbbId, int publicationId, IMessageObserver observer) {
        CloudPusherMessageConfigItem msgCfg = mCloudPusherService.getMessageConfig(msgId);
        if (null == msgCfg) {
            if (null != metadata && metadata.containsKey("#Meta#ParentPubSubId")) {
                msgId = metadata.getString("#Meta#ParentPubSubId");
                msgCfg = mCloudPusherService.getMessageConfig(msgId);
            }
            if (null == msgCfg) {
                Log.w(LOG_TAG, "Message is not configured in service list " + msgId);
                return false;
            }
        }
        String userId = (null != metadata && metadata.containsKey("#Meta#UserMbbId")) ? metadata.getString("#Meta#UserMbbId") : userMbbId;
        MessageRecord msgRecord = new MessageRecord(msgId, model, metadata, msgCfg, userId,publicationId, observer);
        if (msgRecord.getMessageModelType() != ModelType.NOT_SUPPORTED) {
            mMsgRecordList.addForSending(msgRecord);
            return true;
        } else {
            Log.w(LOG_TAG, "Could not create messaage record for " + msgId + " model type " + ((model != null) ? model.getClass().getSimpleName() : "null"));
        }
        return false;
    }

    /**
     * Keeps every message id's backoff index but clears its hold time to 0, so held ids may be
     * sent at once while a later failure still uses the delay for the index already reached.
     */
    void resetBackoffDelays() {
        Iterator<Map.Entry<String, Pair<Integer,Long>>> itr = mPubSubBackoffIndex.entrySet().iterator();
        while(itr.hasNext()) {
            Map.Entry<String, Pair<Integer,Long>> entry = itr.next();
            mPubSubBackoffIndex.put(entry.getKey(), new Pair<>(entry.getValue().first, 0l));
        }
    }

    /**
     * Reports with result 0 and the HTTP status as error code; the observer is called twice, once
     * with the report and once with it wrapped as PublicationReportPubSubTopic. With no observer
     * nothing happens.
     */
    private void notifySuccess(MessageRecord msgRec, int statusCode, Bundle metaData) {
        if (null != msgRec.getObserver()) {
            PublicationReportImpl report = new PublicationReportImpl(0);
            report.setErrorCode(statusCode);
            report.setResponseMetaData(metaData);
            try {
                msgRec.getObserver().onSuccess(msgRec.getPublicationId(), report);
                msgRec.getObserver().onSuccess(msgRec.getPublicationId(), new PublicationReportPubSubTopic(report));
            } catch (RemoteException e) {
                //no remote call
            }
        }
    }

    /**
     * Short form with no response model, no metadata and errorCode -1, which leaves the report's
     * error code unset.
     */
    private void notifyError(MessageRecord msgRec, int result, String message) {
        notifyError(msgRec, result, message, null, -1, null);
    }

    /**
     * The error code is only copied into the report when it is zero or more; as with success, the
     * observer receives the plain report and then the PublicationReportPubSubTopic wrapper.
     */
    private void notifyError(MessageRecord msgRec, int result, String message, Object model, int errorCode, Bundle metaData) {
        if (null != msgRec.getObserver()) {
            PublicationReportImpl report = new PublicationReportImpl(result, message);
            report.setResponse(model);
            report.setResponseMetaData(metaData);
            if (errorCode >= 0) {
                report.setErrorCode(errorCode);
            }
            try {
                msgRec.getObserver().onError(msgRec.getPublicationId(), report);
                msgRec.getObserver().onError(msgRec.getPublicationId(), new PublicationReportPubSubTopic(report));
            } catch (RemoteException e) {
                // ignore
            }
        }
    }

    /**
     * A null name goes straight to the default handler. Otherwise the class CONFIG_PACKAGE plus
     * name is created once through its no-argument constructor and cached; if it cannot be found,
     * instantiated or accessed, the failure is logged and getOrDefault returns the default
     * handler.
     */
    private HttpStatusCodeHandler getStatusCodeHandler(String handlerName) {
        if (null != handlerName && !mStatusCodeHandlers.containsKey(handlerName)) {
            try {
                Log.d(LOG_TAG, "creating http error handler " + handlerName);
                HttpStatusCodeHandler handler = (HttpStatusCodeHandler) Class.forName(CONFIG_PACKAGE + handlerName).newInstance();
                mStatusCodeHandlers.put(handlerName, handler);
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
                Log.w(LOG_TAG, "UNKNOWN HTTP ERROR HANDLER " + handlerName + " using default handler");
            }
        }
        return mStatusCodeHandlers.getOrDefault(handlerName, mDefaultStatusCodeHandler);
    }

    /**
     * Returns the text between the last '.' and the last occurrence of schemaEnding. For
     * "application/vnd.a.Foo+xml" with "+xml" the result is "Foo"; it is null when contentType is
     * null, has no '.' past index 0, lacks the ending, or has the ending right after the dot.
     */
    private String getSchemaFromContentType(String contentType, String schemaEnding) {
        if (null != contentType) {
            int start = contentType.lastIndexOf(".");
            int end = contentType.lastIndexOf(schemaEnding);
            if (start > 0 && end > start + 1) {
                return contentType.substring(start + 1, end);
            }
        }
        return null;
    }

    /**
     * Decides whether a failed record is rescheduled, and returns false when the caller must
     * report the error instead. The handler first runs its status code action with the record's
     * token, auth type and user id. Unless it resets the delay, the delay is mRetryTiming at the
     * clamped index plus jitter; with timing [5,30,300], random [0,10,0] and index 1 the delay is
     * 30 to 39 s and nextRetry is uptime plus 30000 to 39000 ms. A reset leaves nextRetry at 0,
     * meaning no hold.
     */
    private boolean doCheckAndAddForRetry(MessageRecord msgRec, HttpStatusCodeHandler statusHandler, int statusCode) {
        if (null == statusHandler) {
            statusHandler = getStatusCodeHandler(msgRec.getMsgConfig().getErrorHandler());
        }
        // The stored index may already be one past the end after an increment; it is clamped here,
        // so with three timings index 3 reads as 2.
        int backoffIndex = mPubSubBackoffIndex.getOrDefault(msgRec.getMessageId(), new Pair<>(0,0l)).first;
        if (backoffIndex < 0 || backoffIndex >= mRetryTiming.size()) {
            backoffIndex = mRetryTiming.size()-1;
        }
        long nextRetry = 0l;
        int delay = 0;
        statusHandler.checkForStatusCodeAction(statusCode, msgRec.getToken(), msgRec.getAuthType(), msgRec.getUserId());
        if (!statusHandler.doResetBackoffDelay(statusCode)) {
            // delay in seconds
            delay = mRetryTiming.get(backoffIndex);
            if (null != mRetryRandom && mRetryRandom.size() == mRetryTiming.size()
                    && mRetryRandom.get(backoffIndex) > 0) {
                delay += mRandom.nextInt(mRetryRandom.get(backoffIndex));
            }
            // uptime target: current uptime + delay in milliseconds
            nextRetry = SystemClock.uptimeMillis() + 1000 * delay;
        }
        if (statusHandler.doIncreaseBackoffCounter(statusCode)) {
            backoffIndex++;
        }
        Log.e(LOG_TAG, "backoff for " + msgRec.getMessageId() + " count: " + backoffIndex + " delay: " + delay);
        // Written even when this record is not retried, so later records with the same message id
        // are still held in sendFromQueue until nextRetry.
        mPubSubBackoffIndex.put(msgRec.getMessageId(), new Pair<>(backoffIndex, nextRetry));
        // Retry needs the handler's approval and fewer failed sends than the record's maximum; the
        // token is cleared so sendFromQueue requests a new one before the resend.
        if (statusHandler.checkForRetry(statusCode)) {
            if (msgRec.getSendFailCount() < msgRec.getMaxRetries()) {
                msgRec.setToken(null);
                msgRec.increaseSendFailCount();
                msgRec.setNextRetry(nextRetry);
                mMsgRecordList.addForRetry(msgRec);
                return true;
            }
        }
        return false;
    }

    /**
     * Converts a token service error code into the status code given to the status code handler:
     * 901 becomes 503, every other value passes through unchanged.
     */
    private int mapTokenErrorCode(int tokenErrCode) {
        switch (tokenErrCode) {
            case 901:
                    return 503;
            default:
                    return tokenErrCode;
        }
    }

    /**
     * With JSON backend encoding the protobuf model goes through the JSON path instead. Bytes are
     * produced only on the first attempt (send fail count 0), so retries reuse the cached payload.
     * A configured payload schema is required because it forms the Content-Type header.
     */
    private boolean processProtobufModelForRequest(MessageRecord msgRec, Map<String, String> headers, Bundle metadata) {
        if (HttpRequestHandler.BackendMsgEncoding.JSON == mRequestHandler.getBackendMsgEncoding()) {
            return processJsonModelForRequest(msgRec, headers, metadata);
        }
        if (msgRec.getSendFailCount() == 0) {
            GeneratedMessageV3 model = msgRec.getMessageModel(GeneratedMessageV3.class);
            msgRec.setRequestByteData(model.toByteArray());
            if (null == msgRec.getRequestByteData()) { // serialising of data failed
                Log.e(LOG_TAG, msgRec.getId() + " no payload for HTTP Request " + msgRec.getMessageId());
                notifyError(msgRec, -1, "No payload for HTTP Request");
                return false;
            }
        }
        CloudPusherMessageConfigItem configItem = msgRec.getMsgConfig();
        if (configItem.getPayloadSchema() == null || configItem.getPayloadSchema().isEmpty()) {
            Log.e(LOG_TAG, "Missing payload schema : " + configItem.getPayloadSchema() + " for " + msgRec.getMessageId());
            notifyError(msgRec, -1, "Missing payload schema ");
            return false;
        }
        setRequestHeadersFromMessageConfig(configItem, headers);
        return true;
    }


    /**
     * Records the job id as X-RelatedJobId header and on the record so the response can carry it,
     * before any branching. Then either delegates to the JSON path or serialises the XML with the
     * encoding chosen by feature flag, where EXI takes precedence over gzip.
     */
    private boolean processOsamModelForRequest(MessageRecord msgRec, Map<String, String> headers, Bundle metadata) {
        SynchronousRequest request = msgRec.getMessageModel(SynchronousRequest.class);
        if (Log.isDebug()) {
            Log.d(LOG_TAG, "MSG BE HTTP TO CONTENT: " + msgRec.getId() + " Message Id: " + msgRec.getMessageId() + "\n" +
                    ((LoggingUtil.shouldLog(request.getClass().getName())) ? request : "NO DATA LOGGING") + "\nENDOFMSG");
        }
        if (request.hasJobId()) {
            headers.put("X-RelatedJobId", String.valueOf(request.getJobId()));
            msgRec.setJobId(request.getJobId());
        }
        if (HttpRequestHandler.BackendMsgEncoding.JSON == mRequestHandler.getBackendMsgEncoding()) {
            return processJsonModelForRequest(msgRec, headers, metadata);
        }

        String encoding = "";
        if (SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.BE_ENCODING_XML_EXI)) {
            encoding = "x-exi";
        } else if (SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.BE_ENCODING_XML_GZIP)) {
            encoding = "gzip";
        }
        // Serialisation happens only on the first attempt and only when the request names an XSD
        // schema; later attempts send the bytes cached on the record.
        if (msgRec.getSendFailCount() == 0) {
            String schema = request.getXSDschemaName();
            if (null != schema && schema.length() > 0) {
                if ("x-exi".equals(encoding)) {
                    msgRec.setRequestByteData(BackendUtil.serializeExiData(request, schema, "MSG BE HTTP TO", true));
                } else if ("gzip".equals(encoding)) {
                    msgRec.setRequestByteData(BackendUtil.serializeGzipData(request, schema, "MSG BE HTTP TO", true));
                }
                if (null == msgRec.getRequestByteData()) { // serialising of data failed
                    Log.e(LOG_TAG, "processOsamModelForRequest: " + msgRec.getId() + " error in request serialization " + msgRec.getMessageId());
                    notifyError(msgRec, -1, "Error in request serialization");
                    return false;
                }
            }
        }
        // Accept is set only when the request names an accept type; Accept-Encoding and
        // Accept-Charset are added only if the metadata headers did not already provide them.
        if (null != request.getHTTPAcceptType() && request.getHTTPAcceptType().length() > 0) {
            headers.put("Accept", request.getHTTPAcceptType());
            if (!headers.containsKey("Accept-Encoding")) {
                headers.put("Accept-Encoding", encoding);
            }
            if (!headers.containsKey("Accept-Charset")) {
                headers.put("Accept-Charset", "utf-8");
            }
        }
        // Content headers are written only when there is a body, and they replace any values taken
        // from metadata headers.
        if (null != msgRec.getRequestByteData()) {
            headers.put("Content-Type", request.getHTTPContentType());
            headers.put("Content-Encoding", encoding);
            headers.put("Content-Charset", "utf-8");
        }
        return true;
    }

    /**
     * Like the OSAM path but for the pub-sub XML model: plain XML text from XmlObjectSerializer,
     * no JSON delegation and no Content-Encoding header. Serialisation again happens only on the
     * first attempt.
     */
    private boolean processXmlPubSubModelForRequest(MessageRecord msgRec, Map<String, String> headers) {
        domain.backend.xml.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest request = msgRec.getMessageModel(domain.backend.xml.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest.class);
        if (Log.isDebug()) {
            Log.d(LOG_TAG, "MSG BE HTTP TO CONTENT: " + msgRec.getId() + " Message Id: " + msgRec.getMessageId() + "\n" +
                    ((LoggingUtil.shouldLog(request.getClass().getName())) ? request : "NO DATA LOGGING") + "\nENDOFMSG");
        }
        if (request.hasJobId()) {
            headers.put("X-RelatedJobId", String.valueOf(request.getJobId()));
            msgRec.setJobId(request.getJobId());
        }
        if (msgRec.getSendFailCount() == 0) {
            String xmlString = null;
            XmlObjectSerializer serializer = new XmlObjectSerializer();
            xmlString = serializer.serializeXmlData(request, true);
            if (xmlString == null) {
                Log.e(LOG_TAG, "processXmlPubSubModelForRequest: " + msgRec.getId() + " error in request serialization " + msgRec.getMessageId());
                notifyError(msgRec, -1, "Error in request serialization");
                return false;
            }
            msgRec.setRequestByteData(xmlString.getBytes());
        }
        if (null != request.getHTTPAcceptType() && request.getHTTPAcceptType().length() > 0) {
            headers.put("Accept", request.getHTTPAcceptType());
            if (!headers.containsKey("Accept-Charset")) {
                headers.put("Accept-Charset", "utf-8");
            }
        }
        if (null != msgRec.getRequestByteData()) {
            headers.put("Content-Type", request.getHTTPContentType());
            headers.put("Content-Charset", "utf-8");
        }
        return true;
    }

    /**
     * On the first attempt converts model and metadata into a map, adds the record's userId and
     * caches the map; a cached map makes sendFromQueue use the map overload of sendRequest. The
     * four JSON headers are set every time, replacing metadata values.
     */
    private boolean processJsonModelForRequest(MessageRecord msgRec, Map<String, String> headers, Bundle metadata) {
        if (msgRec.getSendFailCount() == 0) {
            Map<String,Object> jsonMap = AtcMessageUtil.convertModelToMap(msgRec.getMessageId(), msgRec.getMessageModel(), metadata, "MSG BE HTTP TO", true);
            if (null == jsonMap) {
                Log.e(LOG_TAG, "processJsonModelForRequest: " + msgRec.getId() + " error in request serialization " + msgRec.getMessageId());
                notifyError(msgRec, -1, "Error in request serialization");
                return false;
            }
            jsonMap.put("userId", msgRec.getUserId());
            msgRec.setRequestJsonMap(jsonMap);
        }
        headers.put("Content-Type", "application/json");
        headers.put("Content-Charset", "utf-8");
        headers.put("Accept", "application/json");
        headers.put("Accept-Charset", "utf-8");
        return true;
    }

    /**
     * Builds header values from configuration: payload schema "a.b.Foo" with payload format
     * "ProtoBuf3" gives Content-Type "application/a.b.Foo+proto", and the response schema gives
     * Accept the same way. A null or empty schema leaves the corresponding headers untouched.
     */
    private void setRequestHeadersFromMessageConfig(CloudPusherMessageConfigItem configItem, Map<String, String> headers) {
        String payloadSchema = configItem.getPayloadSchema();
        String responseSchema = configItem.getResponseSchema();
        String contentEnding = "";
        if ("ProtoBuf3".equals(configItem.getPayloadFormat())) {
            contentEnding = "+proto";
        }
        if (null != payloadSchema && !payloadSchema.isEmpty()) {
            String contentType = CONTENT_TYPE_START_TEXT + payloadSchema + contentEnding;
            headers.put("Content-Type", contentType);
            headers.put("Content-Charset", "utf-8");
        }
        if (null != responseSchema && !responseSchema.isEmpty()) {
            String acceptType = CONTENT_TYPE_START_TEXT + responseSchema + contentEnding;
            headers.put("Accept", acceptType);
            headers.put("Accept-Charset", "utf-8");
        }
    }


    /**
     * Looper thread that drives sending: at most one request is outstanding, because
     * mActiveSending stays true from dispatch until the response is posted back, and no new record
     * is taken while a token request is pending. It also tracks backend and MQTT connectivity to
     * pause sending.
     */
    private class SendingThread extends HandlerThread implements DataConnectionListener {
        /**
         * Message code used both by the record list and by connectivity changes to trigger
         * checkForSending on this thread.
         */
        private static final int MSG_NOTIFY = 1;
        /**
         * Non-null while a token is requested for a record; sendFromQueue takes no other queued
         * record until it reports a token or an error.
         */
        private MsgTokenListener mTokenListener = null;
        /**
         * Set just before a request is dispatched and cleared by responseReceived or when a record
         * is abandoned.
         */
        private boolean mActiveSending = false;
        private boolean mDataIsConnected = false;
        /**
         * Starts true when the bearer is not MQTT, and then only onMqttConnectionChange for an
         * MQTT bearer could change it.
         */
        private boolean mMqttIsConnected = false;
        /**
         * Record to be sent next ahead of the queue, set by immediateRetry after an internal
         * redirect.
         */
        private MessageRecord mImmediateRetryMsg = null;
        private Handler mHandler;
        /**
         * Result of the last sendFromQueue; false makes checkForSending move straight on to the
         * next record.
         */
        boolean mMsgProcessingOkay = true;

        /**
         * Token callback for one record. Each callback records the outcome and calls
         * checkForSending directly, so processing continues on the thread that delivers the
         * callback. A token arriving without a record counts as an error.
         */
        private class MsgTokenListener implements ITokenHandler {
            final MessageRecord mMsgRec;
            boolean mTokenReceived;
            boolean mErrorReceived;
            int mErrorCode;

            public MsgTokenListener(MessageRecord msgRec) {
                mMsgRec = msgRec;
            }

            @Override
            public void handleToken(Token token) {
                if (null != mMsgRec) {
                    mMsgRec.setToken(token);
                    mTokenReceived = true;
                } else {
                    mErrorReceived = true;
                }
                checkForSending();
            }

            @Override
            public void handleError(String scope, String diagnosisAddress, int errCode) {
                mErrorReceived = true;
                mErrorCode = errCode;
                checkForSending();
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        }

        public SendingThread() {
            super("Sending_" + LOG_TAG);
        }

        /**
         * Runs on the new thread before its looper loops: snapshots connectivity, registers for
         * changes, creates the handler and gives it to the record list. Until this runs mHandler
         * is null, so connectivity callbacks only update the flags.
         */
        @Override
        protected void onLooperPrepared() {
            mDataIsConnected = DataConnectionState.getInstance().isConnectedToBackend();
            mMqttIsConnected = mRequestHandler.getMsgBearer() != HttpRequestHandler.MsgBearer.MQTT ||
                    DataConnectionState.getInstance().isMqttConnected();
            DataConnectionState.getInstance().addDataConnectionStateListener(this);
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_NOTIFY: {
                            checkForSending();
                            break;
                        }
                    }
                }
            };
            mMsgRecordList.setNotificationMsg(mHandler, MSG_NOTIFY);
        }

        /**
         * Keeps processing while sendFromQueue returns false, which means a record was rejected,
         * deferred or failed without a request; each such pass clears mActiveSending and tries
         * again. It stops on true (request sent, token requested or nothing to do) or when sending
         * is not allowed.
         */
        private void checkForSending() {
            do {
                if (!mActiveSending && mDataIsConnected && mMqttIsConnected) {
                    mMsgProcessingOkay = sendFromQueue();
                }
                if (mMsgProcessingOkay) { return; }
                mActiveSending = false;
                mMsgProcessingOkay = true;
            } while (true);
        }

        /**
         * Picks the record in priority order: the immediate retry, a new record when no token
         * request is pending, the record whose token arrived, or the record whose token request
         * failed, which is retried or reported and then yields false. While a token is awaited no
         * record is chosen and the method returns true.
         */
        private boolean sendFromQueue() {
            MessageRecord msgRec = null;
            if (null != mImmediateRetryMsg) {
                msgRec = mImmediateRetryMsg;
                mImmediateRetryMsg = null;
            } else if (null == mTokenListener) {
                msgRec = mMsgRecordList.getNextMessageForSending();
            } else if (mTokenListener.mTokenReceived) {
                msgRec = mTokenListener.mMsgRec;
                mTokenListener = null;
            } else if (mTokenListener.mErrorReceived) {
                msgRec = mTokenListener.mMsgRec;
                if (null != msgRec) {
                    Log.e(LOG_TAG, "sendFromQueue: " + msgRec.getId() + " token could not be retreived - " + mTokenListener.mErrorCode);
                    int errorCode = mapTokenErrorCode(mTokenListener.mErrorCode);
                    if (!doCheckAndAddForRetry(msgRec, null, errorCode)) {
                        notifyError(msgRec, errorCode, "Could not retreive the token");
                    }
                }
                mTokenListener = null;
                return false;
            }
            if (null != msgRec) {
                // check if message is waiting for retry due to backoff delay
                long nextRetry = mPubSubBackoffIndex.getOrDefault(msgRec.getMessageId(), new Pair<>(0,0l)).second;
                // A stored hold time in the future sends the record back to the retry list with
                // that time; the default pair (0, 0) never holds.
                if (nextRetry > SystemClock.uptimeMillis()) {
                    Log.d(LOG_TAG, "backoff for " + msgRec.getMessageId() + " delay " + (nextRetry - SystemClock.uptimeMillis()));
                    msgRec.setNextRetry(nextRetry);
                    mMsgRecordList.addForRetry(msgRec);
                    return false;
                }
                // The operation mapping key is the service id followed directly by the operation
                // id, e.g. "svc" and "op" give "svcop"; httpOp may be null.
                HttpOperation httpOp = mCloudPusherService.getHttpOperationFromMapping(msgRec.getMsgConfig().getServiceId() + msgRec.getMsgConfig().getOperationId());
                // check if token needs to be requested
                Bundle metadata = msgRec.getMetaData();
                // check if there is a token in metadata (do not request ourselves)
                if (null != metadata && metadata.containsKey("#Meta#RequestToken")) {
                    // A Token supplied in metadata is used as is, so no token request is made for
                    // this record.
                    Object token = metadata.getObject("#Meta#RequestToken");
                    if (token instanceof Token) {
                        msgRec.setToken((Token)token);
                    }
                }
                // A metadata scope overrides the operation's scope, and in that case the auth type
                // stays null because it is only read from the operation. With no scope at all the
                // request is sent without an Authorization header.
                if (null == msgRec.getToken()) {
                    // check for token in service list, metadata scope always overwrites httpoperation scope
                    String scope = (null != metadata) ? metadata.getString("#Meta#RequestTokenScope") : null;
                    ITokenService.AuthType authType = null;
                    if (null == scope && null != httpOp) {
                        scope = httpOp.getScope();
                        authType = httpOp.getAuthType();
                    }
                    if (null != scope) {
                        msgRec.setAuthType(authType);
                        if (null != mTokenService) {
                            Log.d(LOG_TAG, "MSG BE HTTP TO TOKEN: " + msgRec.getId() + " Message Id: " + msgRec.getMessageId() +
                                    " Scope: " + scope + " ttlExp: " + msgRec.getTtlExpiry());
                            // The listener is stored before getAccessToken is called, so a
                            // callback delivered during that call already finds it; returning true
                            // stops the loop until the callback resumes sending.
                            mTokenListener = new MsgTokenListener(msgRec);
                            mTokenService.getAccessToken(scope, authType, msgRec.getUserId(), mTokenListener, msgRec.getTtlExpiry());
                            return true;
                        } else {
                            Log.e(LOG_TAG, "sendFromQueue: " + msgRec.getId() + " token service not available");
                            notifyError(msgRec, -1, "Could not get token service");
                            return false;
                        }
                    }
                }
                // Metadata may supply the method; OSAM and pub-sub XML replace it with the model's
                // own method below.
                String url = getUrlFromHttpOperationOrMetadata(httpOp, metadata);
                // check for method in metadata, use from service list if not Http ReqMsg
                String method = (null != metadata)?metadata.getString("#Meta#RequestMethod"):null;
                // start with headers from metadata, model processing may overwrite them
                Map<String,String> headers = new HashMap<>();
                if (null != metadata) {
                    // A header map from metadata is used itself rather than copied, so the headers
                    // set by model processing and Authorization are written into that map.
                    Object metadataObject = metadata.getObject("#Meta#RequestHeaders");
                    if (metadataObject instanceof Map) {
                        headers = (Map<String,String>)metadataObject;
                    }
                }

                // URI placeholder substitution from metadata applies only to the HTTP and SOCKS
                // bearers.
                if (HttpRequestHandler.MsgBearer.HTTP == mRequestHandler.getMsgBearer() ||
                        HttpRequestHandler.MsgBearer.SOCKS == mRequestHandler.getMsgBearer()) {
                    url = BackendUtil.setUriPlaceHolders(url, metadata, "MSG BE HTTP TO");
                }
                // A missing URL is accepted only for the MQTT bearer; otherwise the record is
                // reported as failed without being sent.
                if (null == url && HttpRequestHandler.MsgBearer.MQTT != mRequestHandler.getMsgBearer()) {
                    Log.e(LOG_TAG, "sendFromQueue: " + msgRec.getId() + " no url for request, check service list " + msgRec.getMessageId());
                    notifyError(msgRec, -1, "Could not send because url not defined");
                    return false;
                }
                // build message
                switch(msgRec.getMessageModelType()) {
                    case OSAM_XML:
                        method = msgRec.getMessageModel(SynchronousRequest.class).getHTTPMethod(); // there is no other method for osam xml
                        if (!processOsamModelForRequest(msgRec, headers, metadata)) {
                            return false;
                        }
                        break;
                    case PROTOBUF:
                        if (method == null) {
                            method = msgRec.getMsgConfig().getHttpMethod();
                        }
                        if (!processProtobufModelForRequest(msgRec, headers, metadata)) {
                            return false;
                        }
                        break;
                    case PUBSUB_XML:
                        method = msgRec.getMessageModel(domain.backend.xml.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest.class).getHTTPMethod(); // there is no other method for pubsub xml
                        if (!processXmlPubSubModelForRequest(msgRec, headers)) {
                            return false;
                        }
                        break;
                    case BYTE_ARRAY:
                        // nothing special to do
                        msgRec.setRequestByteData(msgRec.getMessageModel(byte[].class));
                        setRequestHeadersFromMessageConfig(msgRec.getMsgConfig(), headers);
                        if (Log.isDebug()) {
                            Log.d(LOG_TAG, "MSG BE HTTP TO CONTENT: " + msgRec.getId() + " Message Id: " + msgRec.getMessageId() + "\nByte Array length: " + msgRec.getRequestByteData().length + "\nENDOFMSG");
                        }
                        break;
                    default:
                        if (method == null) {
                            method = msgRec.getMsgConfig().getHttpMethod();
                        }
                        setRequestHeadersFromMessageConfig(msgRec.getMsgConfig(), headers);
                }
                // An unrecognised method string is replaced by GET rather than rejecting the
                // record.
                if (null == Http.Method.getValueOf(method)) {  // method is not valid, use GET as default
                    method = Http.Method.GET.toString();
                    Log.w(LOG_TAG, "no method defined, using GET as default");
                }
                if (null != msgRec.getToken()) {
                    headers.put("Authorization", "Bearer "+msgRec.getToken().getContent());
                }
                // now we can send the message
                mActiveSending = true;
                // keep the access token out of the log
                Map<String, String> logHeaders = new HashMap<>(headers);
                // The headers are copied for logging and the copy's Authorization value masked, so
                // the token stays out of the log while the real map is sent.
                logHeaders.computeIfPresent("Authorization", (key, value) -> "***");
                Log.d(LOG_TAG, "MSG BE HTTP TO INFO: " + msgRec.getId() + " Message Id: " + msgRec.getMessageId() +
                        "\nUrl: " + method + ": " + url + ", on: " + mRequestHandler.getMsgBearer() + "\nHeaders: " + logHeaders.toString() + "\nENDOFMSG");

                HttpRequestHandler.ConnectionParameters connectionParameters = new HttpRequestHandler.ConnectionParameters(url, msgRec.getMsgConfig().getServiceId(), msgRec.getMsgConfig().getOperationId(),
                                               mCloudPusherService.getConnectionPassword(), msgRec.getId());
                // With a TTL expiry (an uptime in ms) the timeout is the remaining time clamped to
                // 10–60 s: 25000 ms left stays 25000, 90000 becomes 60000, and an already passed
                // expiry becomes 10000.
                Long timeout = MAX_REQ_TIMEOUT_MS;
                if (msgRec.getTtlExpiry() > 0) {
                    // calc remaining time until expiry
                    long currentTime = SystemClock.uptimeMillis();
                    timeout = msgRec.getTtlExpiry() - currentTime;
                    timeout = (timeout > MAX_REQ_TIMEOUT_MS)?MAX_REQ_TIMEOUT_MS:((timeout < MIN_REQ_TIMEOUT_MS)?MIN_REQ_TIMEOUT_MS:timeout);
                    Log.d(LOG_TAG, "MSG BE HTTP TO INFO: "+msgRec.getId() + " non default timeout: " + timeout + ", uptime: " + currentTime);
                }

                // A cached JSON map from the JSON path takes precedence; otherwise the cached
                // bytes are sent, which may be null for a request without a body.
                if (null == msgRec.getRequestJsonMap()) {
                    mRequestHandler.sendRequest( connectionParameters, method, headers, msgRec.getRequestByteData(), new MessageResponseHandler(msgRec), timeout.intValue());
                } else {
                    mRequestHandler.sendRequest( connectionParameters, method, headers, msgRec.getRequestJsonMap(), new MessageResponseHandler(msgRec), timeout.intValue());
                }
                return true;
            }
            // No record was available, so the loop in checkForSending ends.
            return true;
        }

        /**
         * For the backend type checked here the metadata URL is preferred and the service list URL
         * is the fallback; for every other type the order is reversed.
         */
        private String getUrlFromHttpOperationOrMetadata(HttpOperation httpOp, Bundle metadata) {
            String url = null;
            // the WIRELESSCAR backend prefers the metadata url, all others prefer the service list url
            if (SystemConfigData.getInstance().getBackendType().equals(SystemConfigData.BackendType.WIRELESSCAR)) {
                url = getUrlFromMetadata(metadata);
                if (null == url) {
                    url = getUrlFormHttpOperation(httpOp);
                }
            } else {
                url = getUrlFormHttpOperation(httpOp);
                if (null == url) {
                    url = getUrlFromMetadata(metadata);
                }
            }
            return url;
        }

        private String getUrlFormHttpOperation(HttpOperation httpOperation){
            return (null != httpOperation) ?  httpOperation.getUrl() : null;
        }

        private String getUrlFromMetadata(Bundle metadata) {
            return (null != metadata) ? metadata.getString("#Meta#RequestUrl") : null;
        }

        /**
         * Posts to the sending thread so the flag is cleared and the next record sent on the
         * looper thread; does nothing once shutdown has cleared mHandler. A response while not
         * sending is only logged.
         */
        private void responseReceived() {
            if (mHandler != null) {
                mHandler.post(() -> {
                    if (mActiveSending) {
                        mActiveSending = false;
                        checkForSending();
                    } else {
                        Log.e(LOG_TAG, "response was reveived while active sending is false");
                    }
                });
            }
        }

        /**
         * Puts the record at the front so sendFromQueue picks it first, then resumes sending as if
         * a response had arrived.
         */
        private void immediateRetry(MessageRecord msgRec) {
            mImmediateRetryMsg = msgRec;
            responseReceived();
        }

        /**
         * Unregisters from connectivity changes immediately, but quits through a posted task so
         * work already queued on the handler runs first; clearing mHandler inside it makes later
         * responses skip posting.
         */
        void shutdown() {
            DataConnectionState.getInstance().removeDataConnectionStateListener(this);
            if (mHandler != null) {
                mHandler.post(()->{ mHandler = null; quit(); });
            }
        }

        /**
         * Only a transition to connected triggers sending; losing the connection just clears the
         * flag, which stops further sends without touching a request already in flight.
         */
        @Override
        public void onBackendDataConnectionChange(boolean isConnected) {
            boolean stateChange = mDataIsConnected != isConnected;
            mDataIsConnected = isConnected;
            if (mHandler != null) {
                if (stateChange && mDataIsConnected) {
                    mHandler.obtainMessage(MSG_NOTIFY).sendToTarget();
                }
            }
        }

        /**
         * Ignored unless the bearer is MQTT, so for other bearers mMqttIsConnected keeps its
         * initial true.
         */
        @Override
        public void onMqttConnectionChange(boolean isConnected) {
            if (mRequestHandler.getMsgBearer() == HttpRequestHandler.MsgBearer.MQTT) {
                boolean stateChange = mMqttIsConnected != isConnected;
                mMqttIsConnected = isConnected;
                if (mHandler != null) {
                    if (stateChange && mMqttIsConnected) {
                        mHandler.obtainMessage(MSG_NOTIFY).sendToTarget();
                    }
                }
            }
        }
    }

    /**
     * Handles the outcome of exactly one request and keeps the record it was sent for.
     */
    private class MessageResponseHandler implements HttpResponseListener {
        private final MessageRecord mMsgRec;

        public MessageResponseHandler(MessageRecord msgRec) {
            mMsgRec = msgRec;
        }

        /**
         * Releases the sending thread first, then decodes the body, builds response metadata, and
         * either reports success and forwards the response or tries a retry and otherwise reports
         * the error. A decoding failure replaces statusCode with 902 and sets errorMsg, which
         * forces the failure branch.
         */
        private void onHttpResponse(int statusCode, byte[] body, Map<String,Object> jsonRespMap, Map<String, String> headers, boolean connError) {
            if (null != mSendingThread) {
                mSendingThread.responseReceived();
            }
            Log.d(LOG_TAG, "MSG BE HTTP FROM INFO: " + mMsgRec.getId() + " Message Id: " + mMsgRec.getMessageId() + " - " + statusCode + " " +
                    Http.StatusCode.getMessage(statusCode) + "\nheaders " + headers + "\nENDOFMSG");
            Object responseData = null;
            String errorMsg = null;
            Map<String, String> headerMap = (headers != null) ? headers : new HashMap<>();
            if (null != body) {
                String encoding = headerMap.get("Content-Encoding");
                String contentType = headerMap.get("Content-Type");
                String transferEncoding = headerMap.get("Transfer-Encoding");
                // Chunked transfer framing is removed before the content type is examined.
                if(transferEncoding != null && transferEncoding.contains("chunked")){
                    body = BackendUtil.parseChunkedMessage(body);
                }
                
                // handle Osam XML, but only if we understand encoding
                if (ModelType.OSAM_XML.equals(mMsgRec.getMessageModelType()) && ("x-exi".equals(encoding) || "gzip".equals(encoding))) {
                    String schema = getSchemaFromContentType(contentType, "+xml");
                    if (SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.BE_ENCODING_XML_EXI)) {
                        responseData = BackendUtil.parseExiData(body, schema, "MSG BE HTTP FROM", true);
                    } else if (SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.BE_ENCODING_XML_GZIP)) {
                        responseData = BackendUtil.parseXmlGzipData(body, schema, "MSG BE HTTP FROM", true);
                    }
                    if (responseData instanceof SynchronousResponse) {
                        // Copies the job id sent with the request into a response that lacks one.
                        if (!((SynchronousResponse)responseData).hasJobId() && mMsgRec.hasJobId()) {
                            ((SynchronousResponse)responseData).setJobId(mMsgRec.getJobId());
                        }
                        Log.d(LOG_TAG, "MSG BE HTTP FROM CONTENT: " + mMsgRec.getId() + " Message Id: " + mMsgRec.getMessageId() + "\n" +
                                ((LoggingUtil.shouldLog(responseData.getClass().getName())) ? responseData : "NO DATA LOGGING") + "ENDOFMSG");
                    } else {
                        errorMsg = "MSG BE HTTP FROM ERROR: Could not parse reponse data: " + Base64.encodeToString(body, 0);
                        statusCode = 902;
                    }
                } else if (contentType != null && (contentType.endsWith("+proto") || contentType.endsWith("+protobuf"))) { // Protobuf3 Content types
                    String protoSchema = BackendUtil.parseSchemaNameFromContentType(contentType);
                    if (protoSchema != null) { // Parse Protobuf3 data
                        responseData = BackendUtil.parseProtobufData(body, protoSchema, "MSG BE HTTP FROM");
                        if (responseData == null) {
                            errorMsg = "MSG BE HTTP FROM ERROR: Protobuf3 entry for "+protoSchema+" does not exist! Could not parse Protobuf3 payload: "+Base64.encodeToString(body, 0);
                            statusCode = 902;
                        }
                    } else {
                        errorMsg = "MSG BE HTTP FROM ERROR: Could not parse Protobuf3 for content type: "+contentType+", for payload: "+Base64.encodeToString(body, 0);
                        statusCode = 902;
                    }
                } else if (null != headerMap.get("X-MOSE")) {
                    MoseContainerImpl mose = new MoseContainerImpl(headerMap, body);
                    if (mose.validate()) {
                        responseData = mose;
                        Log.d(LOG_TAG, "MSG BE HTTP FROM CONTENT (MOSE): " + mMsgRec.getId() + " Message Id: " + mMsgRec.getMessageId() + "\nENDOFMSG");
                    } else {
                        errorMsg = "MSG BE HTTP FROM ERROR: Could not parse MOSE content: " + Base64.encodeToString(body, 0);
                        statusCode = 902;
                    }
                } else if (null != contentType && contentType.startsWith("application/json")) {
                    String responseString = null;
                    try {
                        responseString = new String(body, "UTF-8");
                        responseData = JSON.parse(responseString);
                        if (responseData instanceof Map) {
                            Log.d(LOG_TAG, "MSG BE HTTP FROM CONTENT: " + mMsgRec.getId() + " Message Id: " + mMsgRec.getMessageId() + "\n" + responseData + "ENDOFMSG");
                            // if internal json format is requested we need to pass headers and statuscodes
                            if (mRequestHandler.getBackendMsgEncoding() == HttpRequestHandler.BackendMsgEncoding.JSON) {
                                jsonRespMap = (Map<String, Object>) responseData;
                            }
                        } else {
                            errorMsg = "MSG BE HTTP FROM ERROR: Could not parse JSON content: " + responseString;
                            statusCode = 902;
                        }
                    } catch (Exception ex) {
                        Log.d(LOG_TAG, ex.getMessage());
                        errorMsg = "MSG BE HTTP FROM ERROR: Could not parse JSON content: " + responseString + ", " + ex.getMessage();
                        statusCode = 902;
                    }
                } else if (mMsgRec.getMessageModelType() == ModelType.PUBSUB_XML) {
                    XmlObjectBinder binder = new XmlObjectBinder();
                    try {
                        responseData = binder.parseXmlData(new String(body, "UTF-8"), true);
                    } catch (UnsupportedEncodingException ex) {
                        responseData = null;
                    }
                    if (responseData == null) {
                        errorMsg = "MSG BE HTTP FROM ERROR: Could not parse XML content: " + Base64.encodeToString(body, 0);
                        statusCode = 902;
                    }
                } else {
                    // Other bodies are passed on raw; an empty body leaves the response data null,
                    // and text content types are only logged.
                    if (body.length > 0) {
                        responseData = body;
                    }
                    if (null != contentType && contentType.startsWith("text/")) {
                        Log.d(LOG_TAG, "MSG BE HTTP FROM CONTENT: " + mMsgRec.getId() + " Message Id: " + mMsgRec.getMessageId() + "\n" + new String(body) + "ENDOFMSG");
                    }
                }
            }
            //add headers and return code here as meta data
            Bundle metadata = new Bundle();
            // Response headers, publication id and user id travel as metadata to both the observer
            // and the listeners.
            metadata.putObject("#Meta#ResponseHeaders", headerMap);
            metadata.putInt("#Meta#PublicationId", mMsgRec.getPublicationId());
            if (null != mMsgRec.getUserId()) {
                metadata.putString("#Meta#UserMbbId", mMsgRec.getUserId());
            }
            // A JSON map of type "errorMessage" becomes an error model, otherwise the configured
            // response id selects the model, and with neither only the status code is converted. A
            // "#Meta#ResponseHttpCode" set by the conversion replaces the HTTP status code.
            if (null != jsonRespMap) {
                if ("errorMessage".equals(jsonRespMap.get("type"))) {
                    responseData = AtcMessageUtil.convertMapToModel("#ErrorMessage#", jsonRespMap, metadata, LOG_TAG, true);
                } else if (mMsgRec.getMsgConfig().getResponseId() != null) {
                    responseData = AtcMessageUtil.convertMapToModel(mMsgRec.getMsgConfig().getResponseId(), jsonRespMap, metadata, LOG_TAG, true);
                } else {
                    AtcMessageUtil.convertStatusCode(mMsgRec.getMsgConfig().getPubSubId(), jsonRespMap, metadata);
                }
                statusCode = metadata.getInt("#Meta#ResponseHttpCode", statusCode);
                Log.d(LOG_TAG, "MSG BE HTTP FROM CONTENT: " + mMsgRec.getId() + " Message Id: " + mMsgRec.getMessageId() + " - " + statusCode + "\n" + responseData + "ENDOFMSG");
            }
            // check response code for given statuscode handler
            HttpStatusCodeHandler statusHandler = getStatusCodeHandler(mMsgRec.getMsgConfig().getErrorHandler());
            // Removing the entry clears both the backoff index and any hold time for this message
            // id.
            if (statusHandler.doResetBackoffCounter(statusCode)) {
                mPubSubBackoffIndex.remove(mMsgRec.getMessageId());
            }
            // Success needs both a decoded body (or none) and the handler's approval of the status
            // code. A "#Meta#ResponsePubSubId" in the request metadata overrides the configured
            // response id, and without a response id only the observer is told.
            if (null == errorMsg && statusHandler.isSuccess(statusCode)) {
                notifySuccess(mMsgRec, statusCode, metadata);
                String responseId = (null != mMsgRec.getMetaData()) ?
                        mMsgRec.getMetaData().getString("#Meta#ResponsePubSubId", mMsgRec.getMsgConfig().getResponseId()) : mMsgRec.getMsgConfig().getResponseId();
                // ignore response if there is no valid response for this message
                if (responseId != null) {
                    // notify listeners of the response id
                    mCloudPusherService.notifyListeners(Channel.CLOUD_CHANNEL.toString(), responseId, responseData, metadata);
                }
            } else {
                if (null != errorMsg ) {
                    Log.d(LOG_TAG, errorMsg);
                }
                // When no retry is scheduled the error report carries -2 for connection failures
                // or -3 for received responses, the status code, and either the response data or
                // the header map.
                if (!doCheckAndAddForRetry(mMsgRec, statusHandler, statusCode)) {
                    notifyError(mMsgRec, connError ? -2 : -3,
                            null != errorMsg ? errorMsg : "HTTP status code: " + statusCode,
                            null != responseData ? responseData : headerMap, statusCode, metadata);
                }
            }
            // X-NOTIFY is handed to the service whatever the outcome, including failures and
            // retries.
            if (headerMap.containsKey("X-NOTIFY")) {
                mCloudPusherService.handleXNotifyHeaderValue(headerMap.get("X-NOTIFY"));
            }
        }

        /**
         * Entry point for a received response, which is therefore never a connection error.
         */
        @Override
        public void onHttpResponse(int statusCode, byte[] body, Map<String,Object> jsonRespMap, Map<String, String> headers) {
            onHttpResponse(statusCode, body, jsonRespMap, headers, false);
        }

        /**
         * Turns transport failures into status codes treated as connection errors; timeout maps to
         * 504, connection errors and unknown failures to 503. An internal redirect instead counts
         * one failed send and resends the record at once with its cached payload and token,
         * bypassing backoff and the status code handler.
         */
        @Override
        public void onHttpFailure(HttpRequestHandler.Failure failure) {
            switch (failure) {
                case PROXY_PORT_ROUTING:
                        Log.d(LOG_TAG, "MSG BE HTTP FROM INTERNAL REDIRECT: " + mMsgRec.getId());
                        mMsgRec.increaseSendFailCount(); // counts as a failed send
                        if (null != mSendingThread) {
                            mSendingThread.immediateRetry(mMsgRec);
                        }
                        break;
                case REQUEST_TIMEOUT:
                        onHttpResponse(504, null, null, null, true);
                        break;
                case CONNECTION_ERROR:
                        onHttpResponse(503, null, null, null, true);
                        break;
                case URL_FORMAT_ERROR:
                        onHttpResponse(908, null, null, null, true);
                        break;
                case REQUEST_NOT_SUPPORTED:
                        onHttpResponse(900, null, null, null, true);
                        break;
                case RESPONSE_NOT_SUPPORTED:
                        onHttpResponse(902, null, null, null, true);
                        break;
                default:
                        onHttpResponse(503, null, null, null, true);
            }
        }
    }
}
