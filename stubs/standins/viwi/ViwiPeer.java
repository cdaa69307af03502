// Stand-in for one in-car ViWi server unit (used by standins.ViwiPeers for the service registry and the CSM): HTTP and
// WebSocket on [::1]:<port> as ViWi 1.x servers speak them. It keeps elements per resource ("/<service>/<resource>/",
// each a JSON map with id, name, uri), answers GET with {status, data}, POST/PUT/DELETE on elements, and WebSocket
// subscribe/unsubscribe with {type, event, status}; subscribers get {type:"data"} with the elements that match their
// name filter (autosubscribed ones element by element), and an error 410 for an element that is removed. It records
// what the unit sends so a run can await it.
package standins.viwi;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mitetec.util.Log;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ajax.JSON;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class ViwiPeer {
    private static final String LOG_TAG = "ViwiPeer";
    private static final int RECORDS = 256;

    /** The parameter that carries the address the request came from. */
    protected static final String REMOTE_ADDRESS = "#remoteAddress";

    /** An HTTP request the unit sent. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String accept;
        public final String body;
        private boolean mClaimed;

        Request(String method, String path, String query, String accept, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.accept = accept;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (query != null ? "?" + query : "") + " " + body;
        }
    }

    /** The answer to an HTTP request. */
    public static final class Reply {
        final int mStatus;
        final Object mJson;
        final Map<String, String> mHeaders = new LinkedHashMap<>();

        public Reply(int status, Object json) {
            mStatus = status;
            mJson = json;
        }

        public Reply header(String name, String value) {
            mHeaders.put(name, value);
            return this;
        }
    }

    /** A WebSocket subscription of the unit. */
    private static final class Subscription {
        final Socket mSocket;
        final String mEvent;
        final String mPath;
        final String mElementId;
        final Set<String> mNames;
        final int mLimit;
        final boolean mAuto;

        Subscription(Socket socket, String event, boolean auto) {
            mSocket = socket;
            mEvent = event;
            mAuto = auto;
            String url = event.split("#")[0];
            String[] pathAndQuery = url.split("\\?", 2);
            String path = pathAndQuery[0];
            Set<String> names = null;
            int limit = Integer.MAX_VALUE;
            if (pathAndQuery.length > 1) {
                for (String parameter : pathAndQuery[1].split("&")) {
                    String[] pair = parameter.split("=", 2);
                    if (pair.length == 2 && "name".equals(pair[0]) && !pair[1].isEmpty()) {
                        names = new HashSet<>(Arrays.asList(pair[1].split(",")));
                    } else if (pair.length == 2 && "$limit".equals(pair[0])) {
                        limit = Integer.parseInt(pair[1]);
                    }
                }
            }
            String[] parts = path.split("/");
            // "/svc/res/" -> resource level, "/svc/res/<id>" -> element level, "/" -> the registry root
            if (parts.length > 3) {
                mPath = "/" + parts[1] + "/" + parts[2] + "/";
                mElementId = parts[3];
            } else {
                mPath = path.endsWith("/") ? path : path + "/";
                mElementId = null;
            }
            mNames = names;
            mLimit = limit;
        }

        boolean matches(Map<String, Object> element) {
            return (mElementId == null || mElementId.equals(element.get("id")))
                    && (mNames == null || mNames.contains(element.get("name")));
        }
    }

    private final String mName;
    private final int mPort;
    private Server mServer;
    private final Map<String, LinkedHashMap<String, Map<String, Object>>> mResources = new LinkedHashMap<>();
    private final List<Subscription> mSubscriptions = new CopyOnWriteArrayList<>();
    private final List<Socket> mSockets = new CopyOnWriteArrayList<>();
    private final LinkedList<Request> mRequests = new LinkedList<>();
    private final LinkedList<String> mSubscribeEvents = new LinkedList<>();
    private final LinkedList<String[]> mCloses = new LinkedList<>();
    private final LinkedList<String> mUserAgents = new LinkedList<>();

    public ViwiPeer(String name, int port) {
        mName = name;
        mPort = port;
    }

    public int getPort() {
        return mPort;
    }

    public synchronized void start() throws Exception {
        if (mServer != null) {
            return;
        }
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("::1");
        connector.setPort(mPort);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addServlet(new ServletHolder(new PeerServlet()), "/*");
        server.setHandler(context);
        server.start();
        mServer = server;
        Log.i(LOG_TAG, mName + " listening on http/ws://[::1]:" + mPort + "/");
    }

    public synchronized void stop() {
        for (Socket socket : mSockets) {
            Session session = socket.getSession();
            if (session != null) {
                try {
                    session.disconnect();
                } catch (IOException ex) {
                    Log.w(LOG_TAG, mName + " disconnect failed", ex);
                }
            }
        }
        mSockets.clear();
        if (mServer != null) {
            try {
                mServer.stop();
            } catch (Exception ex) {
                Log.w(LOG_TAG, mName + " stop failed", ex);
            }
            mServer = null;
        }
        mSubscriptions.clear();
        mResources.clear();
        mRequests.clear();
        mSubscribeEvents.clear();
        mCloses.clear();
        mUserAgents.clear();
    }

    // ---- data ----

    /** The id of the element with this name in this resource: a name-based UUID, so a name keeps its id. */
    public static String idOf(String resourcePath, String name) {
        return UUID.nameUUIDFromBytes((resourcePath + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Puts (adds or replaces) an element; id and uri are computed from the name when missing. Subscribers are notified.
     *
     * @return the element's id
     */
    public String put(String resourcePath, Map<String, Object> element) {
        Map<String, Object> copy = new LinkedHashMap<>(element);
        if (copy.get("id") == null) {
            copy.put("id", idOf(resourcePath, (String) copy.get("name")));
        }
        String id = (String) copy.get("id");
        copy.putIfAbsent("uri", resourcePath + id);
        synchronized (this) {
            mResources.computeIfAbsent(resourcePath, k -> new LinkedHashMap<>()).put(id, copy);
        }
        notifySubscribers(resourcePath, copy, false);
        return id;
    }

    /** Removes an element; autosubscribed and element subscribers get error 410, resource subscribers the new list. */
    public boolean remove(String resourcePath, String id) {
        Map<String, Object> removed;
        synchronized (this) {
            LinkedHashMap<String, Map<String, Object>> elements = mResources.get(resourcePath);
            removed = elements != null ? elements.remove(id) : null;
        }
        if (removed != null) {
            notifySubscribers(resourcePath, removed, true);
        }
        return removed != null;
    }

    public synchronized Map<String, Object> get(String resourcePath, String id) {
        LinkedHashMap<String, Map<String, Object>> elements = mResources.get(resourcePath);
        return elements != null ? elements.get(id) : null;
    }

    public synchronized List<Map<String, Object>> elements(String resourcePath) {
        LinkedHashMap<String, Map<String, Object>> elements = mResources.get(resourcePath);
        return elements != null ? new ArrayList<>(elements.values()) : new ArrayList<>();
    }

    // ---- records ----

    /** The next HTTP request (oldest first, each once) with this method whose path starts with pathPrefix. */
    public Request awaitRequest(String method, String pathPrefix, long timeoutMs) throws InterruptedException {
        return awaitRecord(() -> {
            for (Request request : mRequests) {
                if (!request.mClaimed && (method == null || method.equals(request.method))
                        && request.path.startsWith(pathPrefix)) {
                    request.mClaimed = true;
                    return request;
                }
            }
            return null;
        }, timeoutMs);
    }

    /** The next subscribe event of the unit that starts with eventPrefix (each once). */
    public String awaitSubscribe(String eventPrefix, long timeoutMs) throws InterruptedException {
        return awaitRecord(() -> takeFirst(mSubscribeEvents, e -> e.startsWith(eventPrefix)), timeoutMs);
    }

    /**
     * The close status of the next WebSocket that had subscribed to this service and was closed (each once), as this
     * server saw it (Jetty 9.3 takes the unit's 1012 "service restart" for an invalid code and reports 1006).
     */
    public Integer awaitClose(String service, long timeoutMs) throws InterruptedException {
        String[] close = awaitRecord(() -> takeFirst(mCloses, c -> c[0].contains("/" + service + "/")), timeoutMs);
        return close != null ? Integer.valueOf(close[1]) : null;
    }

    /** The User-Agent headers of the WebSocket upgrades so far. */
    public synchronized List<String> userAgents() {
        return new ArrayList<>(mUserAgents);
    }

    private interface Finder<T> {
        T find();
    }

    private interface Matcher<T> {
        boolean matches(T value);
    }

    private static <T> T takeFirst(List<T> list, Matcher<T> matcher) {
        for (T value : list) {
            if (matcher.matches(value)) {
                list.remove(value);
                return value;
            }
        }
        return null;
    }

    private synchronized <T> T awaitRecord(Finder<T> finder, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        T found = finder.find();
        while (found == null) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
            found = finder.find();
        }
        return found;
    }

    private synchronized void record(List<?> list, Object value) {
        @SuppressWarnings("unchecked")
        List<Object> records = (List<Object>) list;
        records.add(value);
        if (records.size() > RECORDS) {
            records.remove(0);
        }
        notifyAll();
    }

    // ---- HTTP ----

    /**
     * Answers an HTTP request of the unit. Resources: GET lists (name filter, $limit) or one element, POST to the
     * resource creates an element (201, Location), POST/PUT to an element updates the attributes it carries (400 for a
     * currentValue outside the element's minValue..maxValue), DELETE removes it.
     */
    @SuppressWarnings("unchecked")
    protected Reply handle(String method, String path, Map<String, String> parameters, String body) {
        String[] parts = path.split("/");
        if (parts.length < 3) {
            return new Reply(404, error("not found"));
        }
        String resourcePath = "/" + parts[1] + "/" + parts[2] + "/";
        String id = parts.length > 3 ? parts[3] : null;
        switch (method) {
            case "GET":
                if (id != null) {
                    Map<String, Object> element = get(resourcePath, id);
                    return element != null ? new Reply(200, ok(element)) : new Reply(404, error("no element " + id));
                }
                Set<String> names = parameters.containsKey("name")
                        ? new HashSet<>(Arrays.asList(parameters.get("name").split(","))) : null;
                int limit = parameters.containsKey("$limit") ? Integer.parseInt(parameters.get("$limit")) : Integer.MAX_VALUE;
                List<Map<String, Object>> list = elements(resourcePath).stream()
                        .filter(e -> names == null || names.contains(e.get("name"))).limit(limit)
                        .collect(Collectors.toList());
                return new Reply(200, ok(list));
            case "POST":
            case "PUT":
                Object json = body == null || body.isEmpty() ? null : JSON.parse(body);
                if (!(json instanceof Map)) {
                    return new Reply(400, error("no element in body"));
                }
                Map<String, Object> element = new LinkedHashMap<>((Map<String, Object>) json);
                if (id != null) {
                    Map<String, Object> known = get(resourcePath, id);
                    if (known != null) {
                        if (!inRange(known, element.get("currentValue"))) {
                            return new Reply(400, error("currentValue out of range"));
                        }
                        Map<String, Object> update = element;
                        element = new LinkedHashMap<>(known);
                        element.putAll(update);
                    }
                    element.put("id", id);
                    element.put("uri", resourcePath + id);
                    put(resourcePath, element);
                    return known != null ? new Reply(200, ok(null)) : new Reply(201, ok(null)).header("Location", resourcePath + id);
                }
                element.remove("id");
                element.remove("uri");
                String newId = put(resourcePath, element);
                return new Reply(201, ok(null)).header("Location", resourcePath + newId);
            case "DELETE":
                return id != null && remove(resourcePath, id) ? new Reply(200, ok(null)) : new Reply(404, error("no element"));
            default:
                return new Reply(405, error(method + " not allowed"));
        }
    }

    private static boolean inRange(Map<String, Object> element, Object value) {
        Object min = element.get("minValue");
        Object max = element.get("maxValue");
        return !(value instanceof Number) || !(min instanceof Number) || !(max instanceof Number)
                || ((Number) value).doubleValue() >= ((Number) min).doubleValue()
                && ((Number) value).doubleValue() <= ((Number) max).doubleValue();
    }

    protected static Map<String, Object> ok(Object data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "ok");
        if (data != null) {
            answer.put("data", data);
        }
        return answer;
    }

    protected static Map<String, Object> error(String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "error");
        answer.put("message", message);
        return answer;
    }

    private final class PeerServlet extends WebSocketServlet {
        private static final long serialVersionUID = 1L;

        @Override
        public void configure(WebSocketServletFactory factory) {
            factory.getPolicy().setIdleTimeout(0);
            factory.setCreator((request, response) -> {
                record(mUserAgents, String.valueOf(request.getHeader("User-Agent")));
                return new Socket();
            });
        }

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            answer(request, response);
        }

        @Override
        protected void doHead(HttpServletRequest request, HttpServletResponse response) throws IOException {
            answer(request, response);
        }

        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            answer(request, response);
        }

        @Override
        protected void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException {
            answer(request, response);
        }

        @Override
        protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException {
            answer(request, response);
        }

        private void answer(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            String path = request.getRequestURI();
            Map<String, String> parameters = new LinkedHashMap<>();
            for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
                parameters.put(entry.getKey(), entry.getValue()[0]);
            }
            parameters.put(REMOTE_ADDRESS, request.getRemoteAddr());
            Request recorded = new Request(request.getMethod(), path, request.getQueryString(),
                    request.getHeader("Accept"), body);
            Log.d(LOG_TAG, mName + " HTTP " + recorded);
            Reply reply = handle(request.getMethod(), path, parameters, body);
            response.setStatus(reply.mStatus);
            for (Map.Entry<String, String> header : reply.mHeaders.entrySet()) {
                response.setHeader(header.getKey(), header.getValue());
            }
            if (reply.mJson != null && !"HEAD".equals(request.getMethod())) {
                response.setContentType("application/json");
                response.getOutputStream().write(JSON.toString(reply.mJson).getBytes(StandardCharsets.UTF_8));
            }
            record(mRequests, recorded);
        }
    }

    // ---- WebSocket ----

    private final class Socket extends WebSocketAdapter {
        private final Set<String> mServices = Collections.synchronizedSet(new HashSet<>());

        @Override
        public void onWebSocketConnect(Session session) {
            super.onWebSocketConnect(session);
            mSockets.add(this);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onWebSocketText(String message) {
            Object parsed = JSON.parse(message);
            if (!(parsed instanceof Map)) {
                return;
            }
            Map<String, Object> request = (Map<String, Object>) parsed;
            String type = String.valueOf(request.get("type"));
            String event = String.valueOf(request.get("event"));
            Log.d(LOG_TAG, mName + " WS " + message);
            if ("subscribe".equals(type)) {
                Subscription subscription = new Subscription(this, event, Boolean.TRUE.equals(request.get("autosubscribe")));
                mServices.add(subscription.mPath);
                mSubscriptions.add(subscription);
                send(answer(type, event));
                record(mSubscribeEvents, event);
                sendCurrent(subscription);
            } else if ("unsubscribe".equals(type)) {
                String path = new Subscription(this, event, false).mPath;
                mSubscriptions.removeIf(s -> s.mSocket == this && s.mPath.equals(path));
                send(answer(type, event));
            }
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            super.onWebSocketClose(statusCode, reason);
            mSockets.remove(this);
            mSubscriptions.removeIf(s -> s.mSocket == this);
            Log.i(LOG_TAG, mName + " WS closed " + statusCode + " " + reason + " " + mServices);
            record(mCloses, new String[] {String.join(" ", mServices), String.valueOf(statusCode)});
        }

        void send(Map<String, Object> message) {
            Session session = getSession();
            if (session != null && session.isOpen()) {
                String text = JSON.toString(message);
                Log.d(LOG_TAG, mName + " WS send " + text);
                session.getRemote().sendString(text, null);
            }
        }
    }

    private static Map<String, Object> answer(String type, String event) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("type", type);
        answer.put("event", event);
        answer.put("status", "ok");
        return answer;
    }

    private static Map<String, Object> data(String event, Object data) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("type", "data");
        message.put("event", event);
        message.put("data", data);
        return message;
    }

    /** Sends a new subscriber what it subscribed to. */
    private void sendCurrent(Subscription subscription) {
        List<Map<String, Object>> matching = elements(subscription.mPath).stream().filter(subscription::matches)
                .limit(subscription.mLimit).collect(Collectors.toList());
        if (subscription.mElementId != null || subscription.mAuto) {
            for (Map<String, Object> element : matching) {
                subscription.mSocket.send(data(subscription.mPath + element.get("id"), element));
            }
        } else {
            subscription.mSocket.send(data(subscription.mEvent, matching));
        }
    }

    private void notifySubscribers(String resourcePath, Map<String, Object> element, boolean removed) {
        for (Subscription subscription : mSubscriptions) {
            if (!subscription.mPath.equals(resourcePath)) {
                continue;
            }
            if (subscription.mElementId != null || subscription.mAuto) {
                if (subscription.matches(element)) {
                    String event = resourcePath + element.get("id");
                    if (removed) {
                        Map<String, Object> gone = new LinkedHashMap<>();
                        gone.put("type", "error");
                        gone.put("event", event);
                        gone.put("code", 410);
                        gone.put("message", "Gone");
                        subscription.mSocket.send(gone);
                    } else {
                        subscription.mSocket.send(data(event, element));
                    }
                }
            } else if (subscription.mNames == null || subscription.mNames.contains(element.get("name"))) {
                sendCurrent(subscription);
            }
        }
    }
}
