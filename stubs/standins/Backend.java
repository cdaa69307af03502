// Stand-in for the backend (MBB; also ATC and WirelessCar) that the unit reaches over HTTP through the cloud pusher.
// Under ExecutionEnvironment=IntegrationTest HttpRequestHandlerImpl sends every https://host/path request to
// http://localhost:8383/path (the original host in the Forwarded header); this server listens there. It decodes each
// request with the project's codecs and answers per operation (the operation is /<serviceId>/<operationId> of the URL
// that url() gives, looked up in CloudMessageConfig.json): with an error status the run asked for, with the handler
// plugged for it, with a file the run points it at, or else with the response model the operation's config names,
// built from the request; a path it knows nothing of gets 404. It does not command vehicles: it only answers what the
// unit asks.
package standins;

import coreservices.cloud.config.CloudPusherMessageConfig;
import coreservices.cloud.config.CloudPusherMessageConfigItem;
import coreservices.cloud.config.jsonconverter.CloudPusherMessageConfigJsonConverter;
import coreservices.configuration.SystemConfigData;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;
import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.google.protobuf.Message;

import mitetec.util.Log;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

import standins.backend.Codec;
import standins.backend.JobList;
import standins.backend.Models;

public final class Backend {
    private static final String LOG_TAG = "Backend";

    public static final int PORT = 8383;
    /** Host of the URLs the stand-in hands out (the unit only accepts https). */
    public static final String HOST = "mbb.backend.example";

    /** Answers the requests of one operation (or path). */
    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private static final Object sLock = new Object();
    private static Server sServer;
    private static final Map<String, CloudPusherMessageConfigItem> sOperations = new HashMap<>();
    private static final Map<String, Handler> sHandlers = new HashMap<>();
    private static final Map<String, Handler> sDefaults = new HashMap<>();
    private static final Map<String, Deque<Integer>> sErrors = new HashMap<>();
    private static final Map<String, File> sFiles = new HashMap<>();
    private static final List<Request> sUnclaimed = new ArrayList<>();
    private static final List<Request> sAll = new ArrayList<>();
    private static final List<String> sNotifications = new ArrayList<>();
    private static final JobList sJobs = new JobList();

    static {
        sDefaults.put("joblist_v1/getJobList", request -> Reply.model(request, sJobs.list()));
        sDefaults.put("joblist_v1/acknowledgeJobList", request -> {
            Object listId = Models.get(Models.get(request.getModel(), "jobListAcknowledge"), "jobListId");
            if (listId == null) {
                return Reply.status(400);
            }
            sJobs.acknowledge((Long) listId);
            return Reply.status(200);
        });
    }

    private Backend() {
    }

    // ====== LIFECYCLE ===========================================================================

    /**
     * Starts the server on localhost:8383 (no-op if it runs) and reads the operations of CloudMessageConfig.json.
     */
    public static void start() throws Exception {
        synchronized (sLock) {
            if (sServer != null) {
                return;
            }
            loadOperations();
            Server server = new Server();
            for (String host : new String[] {"127.0.0.1", "::1"}) {
                if (host.equals("::1") && !isLocalAddress(host)) {
                    continue;
                }
                ServerConnector connector = new ServerConnector(server);
                connector.setHost(host);
                connector.setPort(PORT);
                server.addConnector(connector);
            }
            server.setHandler(new AbstractHandler() {
                @Override
                public void handle(String target, org.eclipse.jetty.server.Request baseRequest, HttpServletRequest request,
                        HttpServletResponse response) throws IOException {
                    baseRequest.setHandled(true);
                    serve(request, response);
                }
            });
            server.start();
            sServer = server;
            Log.i(LOG_TAG, "backend stand-in listens on localhost:" + PORT + " with " + sOperations.size() + " operations");
            // "backend job RemoteLockJob field=value ...": a job of that type on the list, announced by the next answer
            VehiclePeer.command("backend job", words -> {
                addJob(Models.job(words[0], VehiclePeer.values(words, 1)));
                notifyNext("JOBS");
            });
            // "backend notify JOBS": the next answer carries X-NOTIFY: JOBS
            VehiclePeer.command("backend notify", words -> notifyNext(words[0]));
            // "backend error getCommunicationParameters 500": the next request of that operation or path gets the status
            VehiclePeer.command("backend error", words -> errorOnce(words[0], Integer.parseInt(words[1])));
            // "backend file <path> <local file>": the backend serves the file under that path (HEAD and byte ranges)
            VehiclePeer.command("backend file", words -> serveFile(words[0], new File(words[1])));
        }
    }

    public static void stop() throws Exception {
        synchronized (sLock) {
            if (sServer != null) {
                sServer.stop();
                sServer = null;
            }
        }
    }

    /**
     * Forgets plugged handlers, pending errors, files, notifications, jobs and recorded requests.
     */
    public static void reset() {
        synchronized (sLock) {
            sHandlers.clear();
            sErrors.clear();
            sFiles.clear();
            sNotifications.clear();
            sUnclaimed.clear();
            sAll.clear();
            sJobs.clear();
        }
    }

    // ====== WHAT THE RUN TELLS IT ===============================================================

    /**
     * @return the https URL of an operation, as the backend hands it out (service list, registration answers):
     *         https://mbb.backend.example/&lt;serviceId&gt;/&lt;operationId&gt;
     */
    public static String url(String serviceId, String operationId) {
        return "https://" + HOST + "/" + serviceId + "/" + operationId;
    }

    /**
     * Plugs the handler for requests whose path ("/a/b"), "serviceId/operationId", operation id or pub/sub id
     * (CloudMessageConfig.json) is the key. It replaces the built-in answer.
     */
    public static void handle(String pathOrOperation, Handler handler) {
        synchronized (sLock) {
            sHandlers.put(pathOrOperation, handler);
        }
    }

    /**
     * The next request matching the key gets the status (without body); calls add up.
     */
    public static void errorOnce(String pathOrOperation, int status) {
        synchronized (sLock) {
            sErrors.computeIfAbsent(pathOrOperation, key -> new ArrayDeque<>()).add(status);
        }
    }

    /**
     * Serves the file at the path: HEAD gives its Content-Length, GET with "Range: bytes=a-b" gives 206 and the range.
     */
    public static void serveFile(String path, File file) {
        synchronized (sLock) {
            sFiles.put(path, file);
        }
    }

    /**
     * The next answer carries "X-NOTIFY: value" (e.g. "JOBS", "SL", "OV").
     */
    public static void notifyNext(String value) {
        synchronized (sLock) {
            sNotifications.add(value);
        }
    }

    /**
     * Puts a job into the job list (answered by getJobList, removed by its acknowledgement).
     * @return the job id
     */
    public static long addJob(AbstractJob job) {
        return sJobs.add(job);
    }

    public static JobList jobs() {
        return sJobs;
    }

    // ====== WHAT THE RUN SEES ===================================================================

    /**
     * Waits for the next request matching the key (path, "serviceId/operationId", operation id or pub/sub id) that no
     * earlier await has taken.
     * @return the request, or null after the timeout
     */
    public static Request await(String pathOrOperation, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (sLock) {
            while (true) {
                for (Iterator<Request> it = sUnclaimed.iterator(); it.hasNext();) {
                    Request request = it.next();
                    if (request.matches(pathOrOperation)) {
                        it.remove();
                        return request;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                sLock.wait(left);
            }
        }
    }

    /**
     * @return every request received since the start or the last reset that matches the key (all for null)
     */
    public static List<Request> requests(String pathOrOperation) {
        List<Request> result = new ArrayList<>();
        synchronized (sLock) {
            for (Request request : sAll) {
                if (pathOrOperation == null || request.matches(pathOrOperation)) {
                    result.add(request);
                }
            }
        }
        return result;
    }

    // ====== SERVING =============================================================================

    private static void serve(HttpServletRequest http, HttpServletResponse response) throws IOException {
        byte[] body = http.getInputStream().readAllBytes();
        Map<String, String> headers = new LinkedHashMap<>();
        for (String name : Collections.list(http.getHeaderNames())) {
            headers.put(name, http.getHeader(name));
        }
        Request request = new Request(http.getMethod(), http.getRequestURI(), http.getQueryString(), headers, body);
        Reply reply;
        try {
            reply = answer(request);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "handler failed for " + request, ex);
            reply = Reply.status(500);
        }
        synchronized (sLock) {
            if (!sNotifications.isEmpty()) {
                reply.header("X-NOTIFY", String.join(",", sNotifications));
                sNotifications.clear();
            }
            sUnclaimed.add(request);
            sAll.add(request);
            sLock.notifyAll();
        }
        Log.d(LOG_TAG, "BACKEND " + request + " -> " + reply.mStatus + " " + reply.mHeaders
                + (reply.mBody != null ? " " + reply.mBody.length + " bytes" : ""));
        response.setStatus(reply.mStatus);
        for (Map.Entry<String, String> header : reply.mHeaders.entrySet()) {
            response.setHeader(header.getKey(), header.getValue());
        }
        if (reply.mBody != null) {
            response.setContentLength(reply.mBody.length);
            if (!"HEAD".equals(request.mMethod)) {
                response.getOutputStream().write(reply.mBody);
            }
        } else if (!reply.mHeaders.containsKey("Content-Length")) {
            response.setContentLength(0);
        }
    }

    private static Reply answer(Request request) throws Exception {
        Handler handler = null;
        File file = null;
        synchronized (sLock) {
            for (String key : request.keys()) {
                Deque<Integer> errors = sErrors.get(key);
                if (errors != null && !errors.isEmpty()) {
                    return Reply.status(errors.poll());
                }
            }
            for (String key : request.keys()) {
                if (handler == null) {
                    handler = sHandlers.get(key);
                }
            }
            file = sFiles.get(request.mPath);
            if (handler == null && file == null) {
                handler = sDefaults.get(request.mServiceId + "/" + request.mOperationId);
            }
        }
        if (handler != null) {
            return handler.handle(request);
        } else if (file != null) {
            return serveFile(request, file);
        }
        return defaultReply(request);
    }

    /**
     * The built-in answer: the response model the operation's config names (responseId, responseSchema), found beside
     * the request model and filled with the request's fields of the same name; 200 without body if there is none;
     * 404 for a path that names no operation (nor file, nor handler).
     */
    private static Reply defaultReply(Request request) {
        if (request.mConfig == null) {
            return Reply.status(404);
        }
        if (request.mModel instanceof SynchronousRequest && request.mConfig != null && request.mConfig.getResponseId() != null) {
            Class<?> type = Models.findResponseClass(request.mModel.getClass(), request.mConfig.getResponseId(),
                    request.acceptSchema());
            if (type != null) {
                Object response = Models.create(type);
                Models.copyFields(request.mModel, response);
                return Reply.model(request, response);
            }
        }
        return Reply.status(200);
    }

    private static Reply serveFile(Request request, File file) throws IOException {
        long size = file.length();
        if ("HEAD".equals(request.mMethod)) {
            return Reply.status(200).header("Content-Length", String.valueOf(size));
        }
        String range = request.header("Range");
        if (range == null || !range.startsWith("bytes=")) {
            return Reply.bytes(200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        }
        String[] bounds = range.substring("bytes=".length()).split("-", -1);
        long start = Long.parseLong(bounds[0].trim());
        long end = bounds[1].trim().isEmpty() ? size - 1 : Math.min(Long.parseLong(bounds[1].trim()), size - 1);
        if (start > end || start >= size) {
            return Reply.status(416).header("Content-Range", "bytes */" + size);
        }
        byte[] part = new byte[(int) (end - start + 1)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            in.readFully(part);
        }
        return Reply.bytes(206, "application/octet-stream", part).header("Content-Range", "bytes " + start + "-" + end + "/" + size);
    }

    private static void loadOperations() {
        sOperations.clear();
        File file = SystemConfigData.getInstance().getCloudMessageConfigFile();
        try {
            CloudPusherMessageConfig config = (CloudPusherMessageConfig) new CloudPusherMessageConfigJsonConverter()
                    .fromJsonString(new String(Files.readAllBytes(file.toPath())));
            for (CloudPusherMessageConfigItem item : config.getConfigList()) {
                if (item.getServiceId() != null && !item.getServiceId().isEmpty()) {
                    sOperations.put(item.getServiceId() + "/" + item.getOperationId(), item);
                }
            }
        } catch (IOException | RuntimeException ex) {
            Log.e(LOG_TAG, "could not read " + file, ex);
        }
    }

    private static boolean isLocalAddress(String host) {
        try {
            return java.net.NetworkInterface.getByInetAddress(InetAddress.getByName(host)) != null;
        } catch (IOException ex) {
            return false;
        }
    }

    // ====== REQUEST AND REPLY ===================================================================

    /** A request as received, with its operation and decoded body. */
    public static final class Request {
        private final String mMethod;
        private final String mPath;
        private final String mQuery;
        private final Map<String, String> mHeaders;
        private final byte[] mBody;
        private final String mServiceId;
        private final String mOperationId;
        private final CloudPusherMessageConfigItem mConfig;
        private final Object mModel;

        Request(String method, String path, String query, Map<String, String> headers, byte[] body) {
            mMethod = method;
            mPath = path;
            mQuery = query;
            mHeaders = headers;
            mBody = body;
            String[] segments = path.split("/");
            CloudPusherMessageConfigItem config = null;
            if (segments.length >= 3) {
                synchronized (sLock) {
                    config = sOperations.get(segments[segments.length - 2] + "/" + segments[segments.length - 1]);
                }
            }
            mConfig = config;
            mServiceId = (config != null) ? config.getServiceId() : null;
            mOperationId = (config != null) ? config.getOperationId() : null;
            mModel = Codec.decode(header("Content-Type"), header("Content-Encoding"), body);
        }

        public String getMethod() {
            return mMethod;
        }

        public String getPath() {
            return mPath;
        }

        public String getQuery() {
            return mQuery;
        }

        /** The parameters of the URL's query, decoded. */
        public Map<String, String> getQueryParameters() {
            Map<String, String> parameters = new HashMap<>();
            if (mQuery != null) {
                for (String parameter : mQuery.split("&")) {
                    int equals = parameter.indexOf('=');
                    if (equals > 0) {
                        parameters.put(parameter.substring(0, equals),
                                URLDecoder.decode(parameter.substring(equals + 1), StandardCharsets.UTF_8));
                    }
                }
            }
            return parameters;
        }

        public Map<String, String> getHeaders() {
            return mHeaders;
        }

        /** @return the header value, the name matched without case */
        public String header(String name) {
            for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                if (header.getKey().equalsIgnoreCase(name)) {
                    return header.getValue();
                }
            }
            return null;
        }

        /** @return the raw (encoded) body, empty if none */
        public byte[] getBody() {
            return mBody;
        }

        /** @return the decoded body: MBB model, protobuf message or JSON map; null if empty or not understood */
        public Object getModel() {
            return mModel;
        }

        public String getServiceId() {
            return mServiceId;
        }

        public String getOperationId() {
            return mOperationId;
        }

        /** @return the operation's entry of CloudMessageConfig.json, or null for a path that names none */
        public CloudPusherMessageConfigItem getConfig() {
            return mConfig;
        }

        /** @return the schema the unit accepts as answer (Accept header), else the config's response schema */
        public String acceptSchema() {
            String schema = Codec.schemaOf(header("Accept"));
            return (schema != null) ? schema : (mConfig != null ? mConfig.getResponseSchema() : null);
        }

        boolean matches(String key) {
            return keys().contains(key);
        }

        List<String> keys() {
            List<String> keys = new ArrayList<>();
            keys.add(mPath);
            if (mConfig != null) {
                keys.add(mServiceId + "/" + mOperationId);
                keys.add(mOperationId);
                keys.add(mConfig.getPubSubId());
            }
            return keys;
        }

        @Override
        public String toString() {
            return mMethod + " " + mPath + (mConfig != null ? " (" + mServiceId + "/" + mOperationId + ")" : "")
                    + " " + mBody.length + " bytes" + (mModel != null ? " " + mModel.getClass().getSimpleName() : "");
        }
    }

    /** An answer: status, headers and body. */
    public static final class Reply {
        private final int mStatus;
        private final Map<String, String> mHeaders = new LinkedHashMap<>();
        private byte[] mBody;

        private Reply(int status) {
            mStatus = status;
        }

        public static Reply status(int status) {
            return new Reply(status);
        }

        public static Reply bytes(int status, String contentType, byte[] body) {
            Reply reply = new Reply(status).header("Content-Type", contentType);
            reply.mBody = body;
            return reply;
        }

        /**
         * An MBB model as the request asks for it: the schema it accepts, in the encoding it sent (x-exi or gzip),
         * Content-Type application/vnd.vwg.mbb.&lt;schema&gt;+xml.
         */
        public static Reply model(Request request, Object model) {
            return model(request, 200, model);
        }

        /** An MBB model as the request asks for it (see model(request, model)) with another status (an error's). */
        public static Reply model(Request request, int status, Object model) {
            String encoding = request.header("Accept-Encoding");
            if (!"x-exi".equals(encoding) && !"gzip".equals(encoding)) {
                encoding = request.header("Content-Encoding");
            }
            return model(status, model, request.acceptSchema(), encoding);
        }

        public static Reply model(Object model, String schema, String encoding) {
            return model(200, model, schema, encoding);
        }

        private static Reply model(int status, Object model, String schema, String encoding) {
            byte[] body = Codec.encodeMbb(model, schema, encoding);
            if (body == null) {
                return status(500);
            }
            Reply reply = bytes(status, Codec.MBB_CONTENT_TYPE_PREFIX + schema + "+xml", body);
            if ("x-exi".equals(encoding) || "gzip".equals(encoding)) {
                reply.header("Content-Encoding", encoding);
            }
            return reply;
        }

        public static Reply json(Object map) {
            return bytes(200, "application/json", Codec.encodeJson(map));
        }

        public static Reply proto(Message message, String schema) {
            return bytes(200, Codec.protoContentType(schema), Codec.encodeProto(message));
        }

        public Reply header(String name, String value) {
            mHeaders.put(name, value);
            return this;
        }

        public int getStatus() {
            return mStatus;
        }
    }
}
