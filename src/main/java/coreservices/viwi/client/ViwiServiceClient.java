/*
 * Runs one client per service definition on its own looper thread. The client sends HTTP requests
 * and WebSocket subscriptions to that service and relays the results to ViwiClientHandler
 * callbacks. Public do* calls, registry callbacks and incoming WebSocket text are posted to
 * mHandler, so the request queue, the subscription bookkeeping and most cache updates are done by
 * that thread. Requests wait in a FIFO queue until the service registry reports a URL, and each
 * finished request starts the next queued one. Subscriptions are recorded per resource and handler
 * as UUID sets with two marker values, and only what the union of those sets does not already
 * cover is sent. Data events fill ViwiServiceClientCache, debounced per resource where it has a
 * notification delay, and diagnostic states are published only when their value changes.
 */
package coreservices.viwi.client;

import coreservices.configuration.SystemConfigData;
import coreservices.diagnostics.DiagnosticManagerIntern;
import coreservices.pubsub.IServiceMangagerObserver;
import coreservices.pubsub.SystemPubSubId;
import coreservices.util.JsonConverter;
import coreservices.util.ViwiJsonConverter;
import coreservices.viwi.HttpStatusCodeHandlerViwi;
import coreservices.viwi.ViwiClient;
import coreservices.viwi.ViwiServiceUtil;
import coreservices.viwi.client.filter.ViwiSubscribeFilter;
import coreservices.viwi.client.handler.ViwiClientHandler;
import coreservices.viwi.serviceregistry.ViwiServiceRegistryListener;
import coreservices.viwi.serviceregistry.ViwiServiceRegistryService;
import coreservices.viwi.serviceregistry.ViwiServiceRegistryService.ServiceUrl;
import coreservices.viwi.sockets.ViwiServiceClientSocketConnector;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import mitetec.os.Handler;
import mitetec.os.HandlerThread;
import mitetec.os.Looper;
import mitetec.os.ServiceManager;
import mitetec.util.Log;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WriteCallback;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

import viwi.ViwiServiceDefinition;
import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.ViwiServiceRegistry;
import viwi.common.v1_0.jsonconverter.DataEventObjectJsonConverter;
import viwi.common.v1_0.jsonconverter.ErrorEventObjectJsonConverter;
import viwi.common.v1_0.jsonconverter.ResponseObjectJsonConverter;
import viwi.common.v1_0.jsonconverter.ResponseSubscribeObjectJsonConverter;
import viwi.common.v1_0.jsonconverter.SubscribeObjectJsonConverter;
import viwi.common.v1_0.models.DataEventObject;
import viwi.common.v1_0.models.ErrorEventObject;
import viwi.common.v1_0.models.ResponseObject;
import viwi.common.v1_0.models.ResponseSubscribeObject;
import viwi.common.v1_0.models.StatusState;
import viwi.common.v1_0.models.SubscribeObject;
import viwi.common.v1_0.models.TypeState;
import viwi.common.v1_0.models.ViwiObject;
import viwi.common.v1_0.models.ViwiReference;
import viwi.plugandcharge.v0_7_1.PlugAndCharge;

/**
 * As a HandlerThread, its own looper runs every task posted to mHandler in posting order. That
 * ordering is why the handle* methods below work on plain HashMaps and a plain deque without
 * locks.
 */
public class ViwiServiceClient extends HandlerThread {

    /**
     * Appended after the query parameters of collection GET URLs and resource-level event URLs;
     * combined with the value below it reads "$limit=100".
     */
    private static final String RESPONSE_SIZE_LIMIT_PARAMETER = "$limit=";
    private static final int RESPONSE_SIZE_LIMIT_VALUE = 100;
    private static final String RESPONSE_SIZE_LIMIT = RESPONSE_SIZE_LIMIT_PARAMETER + RESPONSE_SIZE_LIMIT_VALUE;

    /**
     * createEventUrl increments this before each use and appends it after '#'. Consecutive event
     * URLs therefore differ, e.g. the first two end in "#1" and "#2". EventUrl strips this
     * fragment again when a reply is parsed.
     */
    private volatile int mSessionId = 0;
    private static final String UNSUBSCRIBE = "UNSUBSCRIBE";
    private static final String SUBSCRIBE = "SUBSCRIBE";
    /**
     * Marker stored in a handler's UUID set in place of real UUIDs. adaptSubscriptionLevel turns a
     * null UUID set into it, meaning an autosubscribe on the whole resource.
     */
    private static final String SUBSCRIBE_ALL = "#AUTOSUBSCRIBE#";
    /**
     * Marker that adaptSubscriptionLevel puts in place of an empty UUID set: a subscription on the
     * resource URL without autosubscribe.
     */
    private static final String RESOURCE_LEVEL_SUBSCRIPTION = "#RESOURCELEVELSUBSCRIPTION#";
    /**
     * Delay handed to the WebSocketEndpointPingTask that is attached to every newly opened
     * session.
     */
    private static final long MOD_JAVA_PING_DELAY = 3000;
    /**
     * Wait before re-subscribing after an error event with code 504.
     */
    private static final long RESUBSCRIBE_DELAY_MS = 1000;
    private static final int DEFAULT_HTTP_REQUEST_TIMEOUT = 15;
    /**
     * Communication conditions reported to diagnostics; each one becomes a ServiceState through
     * the table below, chosen per service definition.
     */
    public enum ViwiCommunicationState { WS_CONNECTED, VIWI_DATABUS_IMPLAUSIBLE, VIWI_DATABUS_NOT_AVAILABLE }
    /**
     * Last published value per diagnostic state. The map is static, so it is shared by every
     * client instance, and updateServiceStateIfChanged consults it to suppress repeated values.
     */
    private static final Map<DiagnosticManagerIntern.ServiceState, Boolean> DIAGNOSTIC_STATES_WITH_CURRENT_VALUES = new EnumMap<>(DiagnosticManagerIntern.ServiceState.class);
    /**
     * Maps each service definition to the communication conditions it reports and the diagnostic
     * states they use. Definitions not listed here report nothing and never create a
     * DiagnosticManagerIntern.
     */
    private static final Map<ViwiServiceDefinition, Map<ViwiCommunicationState, DiagnosticManagerIntern.ServiceState>> VIWI_SERVICE_DEFINITION_TO_DIAGNOSTIC_SERVICE_STATE = new HashMap<>();
    static {
        // The registry client reports only WebSocket reachability.
        VIWI_SERVICE_DEFINITION_TO_DIAGNOSTIC_SERVICE_STATE.put(ViwiServiceRegistry.getInstance(), Collections.singletonMap(ViwiCommunicationState.WS_CONNECTED, DiagnosticManagerIntern.ServiceState.SERVICE_REGISTRY_REACHABLE));
        // This definition reports data-bus implausibility and unavailability but has no
        // WS_CONNECTED entry, so its connection events map to UNDEFINED.
        VIWI_SERVICE_DEFINITION_TO_DIAGNOSTIC_SERVICE_STATE.put(PlugAndCharge.getInstance(), new EnumMap<ViwiCommunicationState, DiagnosticManagerIntern.ServiceState>(ViwiCommunicationState.class) {{
            put(ViwiCommunicationState.VIWI_DATABUS_IMPLAUSIBLE, DiagnosticManagerIntern.ServiceState.PNC_VIWI_SERVICE_IMPLAUSIBLE);
            put(ViwiCommunicationState.VIWI_DATABUS_NOT_AVAILABLE, DiagnosticManagerIntern.ServiceState.PNC_VIWI_SERVICE_NOT_AVAILABLE);
        }});
    }

    /**
     * Looks up the row for this client's definition, then the column for the condition. A missing
     * row or column yields UNDEFINED, which updateServiceStateIfChanged never publishes. Example:
     * the ServiceRegistry definition asked for VIWI_DATABUS_IMPLAUSIBLE gets UNDEFINED.
     */
    private DiagnosticManagerIntern.ServiceState getDiagnosticServiceStateKey(ViwiCommunicationState viwiCommunicationState) {
        final Map<ViwiCommunicationState, DiagnosticManagerIntern.ServiceState> map = VIWI_SERVICE_DEFINITION_TO_DIAGNOSTIC_SERVICE_STATE.get(mViwiServiceDefinition);
        DiagnosticManagerIntern.ServiceState serviceState = null;
        if (map != null) {
            serviceState = map.get(viwiCommunicationState);
        }

        return (serviceState == null) ? DiagnosticManagerIntern.ServiceState.UNDEFINED : serviceState;
    }

    /**
     * The constructor extends this with the definition's string form; log lines written before
     * that use only the class name.
     */
    private String mLogTag = ViwiServiceClient.class.getSimpleName();
    protected ViwiServiceDefinition mViwiServiceDefinition;
    /**
     * Bound to this thread's looper in onLooperPrepared and set to null in stopServiceClient.
     * Every public entry point tests it to decide between posting the work and logging an error.
     */
    protected Handler mHandler;
    /**
     * Set from registry callbacks; null means the service is not registered. While it is null,
     * HTTP requests are queued and WebSocket requests are refused. getEndPointUrl builds every
     * HTTP URL from its HTTP base.
     */
    protected ServiceUrl mServiceUrl;

    private ViwiClient mViwiClient;
    protected HttpClient mHttpClient;
    /**
     * Started in the constructor and stopped in stopSocket. Connections are opened by the
     * reconnection task through newWebSocketConnectionRequest.
     */
    private final WebSocketClient mSocketClient = new WebSocketClient();
    private ViwiServiceClientSocketConnector mViwiServiceClientSocketConnector;
    private ViwiServiceClientCache mCache;

    /**
     * One debounce task per resource, created on the first subscribe; notifyHandlers cancels and
     * reposts it for resources with a notification delay.
     */
    private Map<ViwiResource, NotificationTask> mResourceToNotificationTasks = new ConcurrentHashMap<>();
    /**
     * Objects waiting for a resource's debounce task, keyed by element id, so a later event for
     * the same element replaces the earlier object.
     */
    private Map<ViwiResource, Map<String, ViwiObject>> mBufferedObjectsToNotify = new ConcurrentHashMap<>();

    /**
     * Resource id to resource, filled by handleSubscribe and not cleared in this class. EventUrl
     * uses it to turn the resource id of an incoming event back into a resource. Whether it is
     * empty decides if reconnection is attempted at all.
     */
    private final Map<String, ViwiResource> mIdToResourceMapping = new HashMap<>();

    private final DataEventObjectJsonConverter mDataEventObjectJsonConverter = new DataEventObjectJsonConverter();
    private final ResponseSubscribeObjectJsonConverter mResponseSubscribeObjectJsonConverter = new ResponseSubscribeObjectJsonConverter();
    private final ResponseObjectJsonConverter mResponseObjectConverter = new ResponseObjectJsonConverter();
    private final SubscribeObjectJsonConverter mSubscribeConverter = new SubscribeObjectJsonConverter();

    /**
     * For each resource and handler, the UUIDs or markers that handler asked for. The union over
     * all handlers of a resource is what the service is subscribed to. Every subscribe and
     * unsubscribe decision is computed from this map.
     */
    private final Map<ViwiResource, Map<ViwiClientHandler, Set<String>>> mResourceToHandlers = new HashMap<>();

    /**
     * Requests that came in while the service was unregistered or while older requests were still
     * waiting. They are added at the tail and taken from the head, so they run in arrival order.
     */
    private Deque<RequestRunnable> mQueue = new ArrayDeque<>();
    protected HttpStatusCodeHandlerViwi mHttpStatusCodeHandlerViwi = new HttpStatusCodeHandlerViwi();

    /**
     * Set only after the looper is ready, and cleared as the first step of stopServiceClient.
     */
    private boolean mViwiServiceClientRunning;
    /**
     * Created on the first need for reconnection and reused afterwards, so its isRunning flag
     * guards every later start.
     */
    private ActiveWebSocketConnectionRetryTask mWebSocketConnectionRetryTask;
    /**
     * onLooperPrepared releases this latch, which lets startServiceClient return only once
     * mHandler exists.
     */
    private CountDownLatch mCountDownLatch = new CountDownLatch(1); // counter is set to 1

    /**
     * Milliseconds before a request that was interrupted while sending is tried again. Once the
     * retry budget is used up, the wait becomes twenty times this value.
     */
    protected int httpRequestRetryDelay;
    /**
     * Read when a RequestRunnable is created and again whenever its retry counter is reset.
     */
    private int httpRequestRetryAmount;

    /**
     * Built once from the service id and version; sent as Accept on GET, PUT and POST requests.
     */
    private final String mAcceptHeader;

    /**
     * Assigned either during construction or from a service-manager callback. Being volatile makes
     * that write visible to the client thread. It stays null for definitions without a diagnostic
     * mapping.
     */
    private volatile DiagnosticManagerIntern mDiagnosticManagerIntern;

    /**
     * Completion callback for asynchronous WebSocket sends. A request that sendSubsrcibeObject
     * reported as sent can still fail here, and then only a log entry results.
     */
    private WriteCallback wsCallback = new WriteCallback() {
        @Override
        public void writeSuccess() {   // NO IMPLEMENTATION NEEDED FOR OUR PURPOSE
        }

        @Override
        public void writeFailed(Throwable error) {
            Log.e(mLogTag, "Subscribe request write failed over web socket. Error" + error.getMessage());
        }
    };

    /**
     * Registered with the registry in the constructor; its callbacks are moved onto mHandler.
     * Before startServiceClient or after stopServiceClient they are logged and dropped.
     */
    private ViwiServiceRegistryListener serviceRegistryListener = new ViwiServiceRegistryListener() {
        @Override
        public void onViwiServiceChanged(ServiceUrl url) {
            if (mHandler != null) {
                mHandler.post(() -> handleOnViwiServiceChanged(url));
            } else {
                Log.e(mLogTag, "onViwiServiceChanged called on inactive service client " + mViwiServiceDefinition);
            }
        }

        // Runs on the client thread. A non-null URL sends the first queued request, which chains
        // into the rest, and starts WebSocket reconnection if anything was subscribed. A null URL
        // stops reconnection and closes any open session. In both cases the registration result is
        // published as WS_CONNECTED.
        private void handleOnViwiServiceChanged(ServiceUrl url) {
            Log.d(mLogTag, "Received ServiceUrl=" + url);
            // Stored first, because both the queue drain and the reconnection task read
            // registration from this field.
            mServiceUrl = url;

            boolean isServiceRegistered = (url != null);

            if (isServiceRegistered) {
                sendPendingPublishRequests();
                startWebSocketReconnectionTask();
            } else {
                Log.i(mLogTag, "Related service " + mViwiServiceDefinition.getServiceId() + " is not registered in ServiceRegistry");
                stopWebSocketReconnectionTask();

                if (mViwiServiceClientSocketConnector.isConnected()) {
                    Log.i(mLogTag, "[WS] Closing session to deregisterred service");
                    // Close status 1012, with a reason naming the service that left the registry.
                    mViwiServiceClientSocketConnector.getSession().close(1012, "Service " + mViwiServiceDefinition.getServiceId() + " is unregisterred from ServiceRegistry ");
                }
            }
            // Published on every registry callback. Only the ServiceRegistry definition has a
            // WS_CONNECTED state, so for other definitions nothing is sent here.
            notifyViwiServiceStatus(ViwiCommunicationState.WS_CONNECTED, isServiceRegistered);
        }
    };

    /**
     * Content type of PUT and POST bodies and the Accept value of DELETE requests.
     */
    private static final String HEADER_APPLICATION_JSON_STR = "application/json";

    /**
     * With a null definition it logs and returns before any client, cache or connector is created,
     * leaving those fields null. Otherwise it starts the HTTP and WebSocket clients, wrapping
     * their checked failure in UnsupportedOperationException, and registers for registry updates.
     * The worker thread itself is started only by startServiceClient.
     */
    protected ViwiServiceClient(ViwiServiceDefinition viwiServiceDefinition, Looper looper) {
        if (viwiServiceDefinition == null) {
            Log.e(mLogTag, "ViwiServiceClient initialization error: serviceId can not be null");
            mAcceptHeader = null;
            return;
        }
        // The thread name is "VSC-" followed by the definition's string form.
        setName("VSC-" + viwiServiceDefinition);
        mCache = new ViwiServiceClientCache(looper);
        mViwiClient = new ViwiClient(viwiServiceDefinition.getServiceId());
        mHttpClient = mViwiClient.getHttpClient();
        try {
            // Both clients must be running before any request is sent or any connect is attempted.
            mHttpClient.start();
            mSocketClient.start();
            // Long.MAX_VALUE keeps idle sessions from being closed by the client; liveness is
            // handled by the ping task attached on connect.
            mSocketClient.setMaxIdleTimeout(Long.MAX_VALUE);
        } catch (Exception e1) { //we have to catch Exception because this is what HttpClient and WebSocketClient client threw, caller should handle this
            throw new UnsupportedOperationException("Unable to start clients", e1);
        }
        // Assigned before getAcceptFieldValueForHeaderOfHttpRequest and the log tag, because both
        // read it.
        mViwiServiceDefinition = viwiServiceDefinition;
        mAcceptHeader = getAcceptFieldValueForHeaderOfHttpRequest();
        mLogTag = mLogTag + "/" + mViwiServiceDefinition.toString();
        // The connector receives this instance, and the connection and retry code later read its
        // state.
        mViwiServiceClientSocketConnector = new ViwiServiceClientSocketConnector(this);
        // Callbacks that arrive before startServiceClient find mHandler null and are only logged.
        ViwiServiceRegistryService.getInstance().addListener(viwiServiceDefinition, serviceRegistryListener);
        // Only definitions present in the diagnostic table get a DiagnosticManagerIntern.
        subscribeToDiagnosticServiceStartUp();
    }

    /**
     * Starts the worker thread, then blocks on the latch until onLooperPrepared has created
     * mHandler. Because of that, do* calls made right after this returns are posted rather than
     * dropped.
     */
    public void startServiceClient() {
        start();
        waitForHandlerInitialization();
        mViwiServiceClientRunning = true;
        Log.d(mLogTag, "Finished startServiceClient()");
    }

    @Override
    protected void onLooperPrepared() {
        mHandler = new Handler();
        mCountDownLatch.countDown();
        Log.d(mLogTag, "Finished onLooperPrepared()");
    }

    /**
     * The order matters: the running flag drops first, HTTP is stopped, then the socket session
     * and the WebSocket client are closed. After that the looper is told to quit, and mHandler is
     * nulled so later do* calls log instead of posting.
     */
    public void stopServiceClient() {
        mViwiServiceClientRunning = false;
        mViwiClient.stop();
        Log.d(mLogTag, "ViwiClient(HttpClient) is stopped");

        stopSocket();

        quit();
        mHandler = null;
    }

    /**
     * Returns at once; the request is handled later on the client thread without URL parameters.
     * The result arrives through listener.onViwiResponse carrying the same transaction id.
     */
    public void doRequest(ViwiRequestMethod method, ViwiResource resource, int tId, Set<ViwiObject> data, Set<String> uuids, ViwiClientHandler listener) {
        if (mHandler != null) {
            mHandler.post(() -> handleRequest(method, resource, tId, data, uuids, listener, null));
        } else {
            Log.e(mLogTag, "doRequest called on inactive service client " + mViwiServiceDefinition);
        }
    }

    /**
     * Like the overload above, but the map becomes query parameters of a GET without UUIDs, e.g.
     * {a=1} yields "?a=1&$limit=100".
     */
    public void doRequest(ViwiRequestMethod method, ViwiResource resource, int tId, Set<ViwiObject> data, Set<String> uuids, ViwiClientHandler listener, Map<String, String> urlParameterMap) {
        if (mHandler != null) {
            mHandler.post(() -> handleRequest(method, resource, tId, data, uuids, listener, urlParameterMap));
        } else {
            Log.e(mLogTag, "doRequest called on inactive service client " + mViwiServiceDefinition);
        }
    }

    /**
     * A null UUID set asks for autosubscribe on the resource, an empty set for a resource-level
     * subscription, and anything else for element subscriptions.
     */
    public void doSubscribe(final ViwiResource resource, final Set<String> uuidList, final ViwiClientHandler listener) {
        if (mHandler != null) {
            mHandler.post(() -> handleSubscribe(resource, uuidList, listener));
        } else {
            Log.e(mLogTag, "doSubscribe called on inactive service client " + mViwiServiceDefinition);
        }
    }

    /**
     * Takes the same UUID conventions as doSubscribe; nothing is sent while other handlers still
     * need the same subscriptions.
     */
    public void doUnSubscribe(final ViwiResource resource, final Set<String> uuidList, final ViwiClientHandler listener) {
        if (mHandler != null) {
            mHandler.post(() -> handleUnsubscribe(resource, uuidList, listener));
        } else {
            Log.e(mLogTag, "doUnSubscribe called on inactive service client " + mViwiServiceDefinition);
        }
    }

    /**
     * Entry point for raw WebSocket text; parsing and dispatch run on the client thread. The text
     * is parsed once generically to read its type, and the chosen handler then parses it again
     * into its specific model.
     */
    public void processAndNotifySubscribeResponse(final String message) {
        if (mHandler != null) {
            mHandler.post(() -> {
                if (message == null) {
                    Log.e(mLogTag, "[WS] Response message is null");
                    return;
                }
                final ResponseSubscribeObject responseSubscribeObject = mResponseSubscribeObjectJsonConverter.fromJsonString(message);
                if (responseSubscribeObject == null) {
                    Log.e(mLogTag, "[WS] ResponseSubscribeObject is null for message: " + message);
                    return;
                }
                final TypeState responseTypeState = responseSubscribeObject.getType();
                if (responseTypeState == null) {
                    Log.e(mLogTag, "[WS] Response typeState is null for message: " + message);
                    return;
                }
                Log.d(mLogTag, "[WS] Received Response. Type:" + responseTypeState + ", Status:" + responseSubscribeObject.getStatus()
                               + ", Event:" + responseSubscribeObject.getEvent());
                if (responseTypeState.equals(TypeState.SUBSCRIBE)) {
                    handleSubscribeResponse(responseSubscribeObject);

                } else if (responseTypeState.equals(TypeState.DATA)) {
                    handleDataResponse(message, responseSubscribeObject);

                } else if (responseTypeState.equals(TypeState.ERROR)) {
                    handleErrorResponse(message);

                } else if (responseTypeState.equals(TypeState.UNSUBSCRIBE)) {
                    handleUnsubscribeResponse(responseSubscribeObject);

                } else {
                    Log.e(mLogTag, "[WS] Unexpected response type:" + responseTypeState + " for message " + message);
                }
            });
        } else {
            Log.e(mLogTag, "[WS] processAndNotifySubscribeResponse called on inactive service client " + mViwiServiceDefinition);
        }
    }

    public ViwiServiceClientCache getCache() {
        return mCache;
    }

    /**
     * Replays every recorded subscription as if it were new. A snapshot is taken, the live map and
     * the cache are cleared, and handleSubscribe rebuilds both the map and the service-side
     * subscriptions. Because the map starts empty, the first handler of each resource triggers
     * requests for all its UUIDs, and later handlers only for UUIDs not yet covered.
     */
    public void subscribeForPendingSubscriptions() {
        // Copied because handleSubscribe writes into mResourceToHandlers while this loop iterates;
        // the inner maps of the copy are the old ones, and getHandlersMap creates fresh ones.
        final Map<ViwiResource, Map<ViwiClientHandler, Set<String>>> resourceToHandlers = new HashMap<>(mResourceToHandlers);
        mResourceToHandlers.clear();
        mCache.clearCache();

        for (Entry<ViwiResource, Map<ViwiClientHandler, Set<String>>> viwiResourceEntry : resourceToHandlers.entrySet()) {
            final ViwiResource viwiResource = viwiResourceEntry.getKey();
            final Map<ViwiClientHandler, Set<String>> uuIdSetPerViwiClientHandler = viwiResourceEntry.getValue();

            for (Entry<ViwiClientHandler, Set<String>> uuIdSetPerViwiClientHandlerEntry : uuIdSetPerViwiClientHandler.entrySet()) {
                final Set<String> uuIdSet = uuIdSetPerViwiClientHandlerEntry.getValue();
                final ViwiClientHandler viwiClientHandler = uuIdSetPerViwiClientHandlerEntry.getKey();

                handleSubscribe(viwiResource, uuIdSet, viwiClientHandler);
            }
        }
    }

    public boolean isViwiServiceClientRunning() {
        return mViwiServiceClientRunning;
    }

    public ViwiServiceDefinition getViwiServiceDefinition() {
        return mViwiServiceDefinition;
    }

    /**
     * Starts only when at least one resource has been passed to handleSubscribe. The task's own
     * start does nothing while a run has already begun.
     */
    public void startWebSocketReconnectionTask() {
        Log.d(mLogTag, "startWebSocketReconnectionTask for subscriptions : " + hasSubscriptions());
        if (hasSubscriptions()) {
            if (mWebSocketConnectionRetryTask == null) {
                mWebSocketConnectionRetryTask = new ActiveWebSocketConnectionRetryTask();
            }
            mWebSocketConnectionRetryTask.start();
        }
    }

    public void stopWebSocketReconnectionTask() {
        Log.d(mLogTag, "Stopping WebSocketReconnectionTask");
        if (mWebSocketConnectionRetryTask != null) {
            mWebSocketConnectionRetryTask.stop();
        }
    }

    /**
     * Publishes only when the definition has a diagnostic state for this condition and the value
     * differs from the last one published by any instance. If the diagnostic manager does not
     * exist yet, mapped definitions log a warning and the value is not recorded, so the next call
     * after the manager appears publishes it.
     */
    public void notifyViwiServiceStatus(final ViwiCommunicationState viwiCommunicationState, final Boolean communicationStateStatus) {
        if (mDiagnosticManagerIntern != null) {
            final DiagnosticManagerIntern.ServiceState serviceState = getDiagnosticServiceStateKey(viwiCommunicationState);
            if (updateServiceStateIfChanged(serviceState, communicationStateStatus)) {
                Log.d(mLogTag, "Publishing to service state : " + viwiCommunicationState + ", published value : " + communicationStateStatus);
                mDiagnosticManagerIntern.publishServiceState(serviceState, communicationStateStatus);
            }
        } else if (VIWI_SERVICE_DEFINITION_TO_DIAGNOSTIC_SERVICE_STATE.containsKey(mViwiServiceDefinition)) {
            Log.w(mLogTag, "Cannot send status to diagnostic manager service. DiagnosticManagerService is not initialized yet.");
        }
    }

    /**
     * True for statuses HttpStatusCodeHandlerViwi classifies as client-side or server-side errors.
     * The DELETE, GET, PUT/POST and HEAD paths publish this result as VIWI_DATABUS_NOT_AVAILABLE.
     */
    private static boolean isServiceUnavailable(int responseStatus){
        return HttpStatusCodeHandlerViwi.isClientSideError(responseStatus) || HttpStatusCodeHandlerViwi.isServerSideError(responseStatus);
    }

    public void setHttpRequestRetryDelay(int value) {
        httpRequestRetryDelay = value;
    }

    public void setHttpRequestRetryAmount(int value) {
        this.httpRequestRetryAmount = value;
    }

    /**
     * The presence of subscribed resource ids is what makes WebSocket reconnection worthwhile.
     */
    private boolean hasSubscriptions() {
        return mIdToResourceMapping != null && !mIdToResourceMapping.isEmpty();
    }

    /**
     * Requests for another service definition are dropped without any callback. A request goes out
     * at once only if nothing is queued and the service is registered; otherwise it joins the
     * queue tail so older requests keep their order. An interrupt while sending reposts the
     * request as a RequestRunnable after httpRequestRetryDelay instead of queueing it.
     */
    private void handleRequest(ViwiRequestMethod method, ViwiResource resource, int transactionId, Set<ViwiObject> viwiObjects, Set<String> uuids, ViwiClientHandler viwiClientHandler, Map<String, String> urlParameterMaps) {
        if (serviceIdDoesNotMatch(resource.getServiceDefinition())) {
            Log.w(mLogTag, method + " request on " + resource +  ", transactionId=" + transactionId + " rejected. ServiceDefinition does not match");
            return;
        }
        if (isQueueEmpty() && isServiceRegisteredInServiceRegistry()) {
            try {
                performRequest(method, resource, transactionId, viwiObjects, uuids, viwiClientHandler, urlParameterMaps);
            } catch (InterruptedException e) {
                mHandler.postDelayed(new RequestRunnable(method, resource, transactionId, viwiObjects, uuids, viwiClientHandler, urlParameterMaps), httpRequestRetryDelay);
            }
        } else {
           mQueue.add(new RequestRunnable(method, resource, transactionId, viwiObjects, uuids, viwiClientHandler, urlParameterMaps));
           Log.d(mLogTag, "VIWI add to queue. Resource=" + resource + ", method=" + method + ", transactionId=" + transactionId);
        }
    }

    /**
     * PUT, POST and GET need a JSON converter for the resource; without one they reach the
     * unhandled branch and the handler gets no callback. DELETE and HEAD need no converter. Every
     * method ends by starting the next queued request, which calls back here, so the queue drains
     * one request at a time on this thread until it is empty or the service is unregistered.
     */
    private void performRequest(ViwiRequestMethod method, ViwiResource resource, int transactionId, Set<ViwiObject> viwiObjects, Set<String> uuids, ViwiClientHandler viwiClientHandler, final Map<String, String> urlParameterMap) throws InterruptedException {
        Log.d(mLogTag, "VIWI performRequest " + method + " request, resource=" + resource + ", transactionId=" + transactionId);
        final ViwiJsonConverter jsonConverter = JsonConverterFactory.getOrCreateConverter(resource);
        if (jsonConverter != null && (method == ViwiRequestMethod.POST || method == ViwiRequestMethod.PUT)) {
            performPutOrPost(method, resource, transactionId, viwiObjects, viwiClientHandler, jsonConverter);
        } else if (jsonConverter != null && method == ViwiRequestMethod.GET) {
            performGet(resource, transactionId, uuids, viwiClientHandler, jsonConverter, urlParameterMap);
        } else if (method == ViwiRequestMethod.DELETE) {
            performDelete(resource, transactionId, uuids, viwiObjects, viwiClientHandler);
        } else if (method == ViwiRequestMethod.HEAD) {
            performHead(resource, transactionId, viwiObjects, viwiClientHandler);
        } else {
            Log.w(mLogTag, "VIWI performRequest unhandled. Could not process request for resource=" + resource + ", transactionId=" + transactionId);
        }
        sendPendingPublishRequests();
    }

    /**
     * When objects are given, their ids replace the uuids argument. One DELETE is sent per id. The
     * first non-success status is kept and ends the loop, while a null response or a timeout only
     * skips that id and leaves the status at 200. Example: ids a and b, a answers 200 and b 404,
     * giving status 404 with only the object whose id is a reported as deleted.
     */
    private void performDelete(ViwiResource resource, int transactionId, Set<String> uuids, Set<ViwiObject> viwiObjects, ViwiClientHandler viwiClientHandler) throws InterruptedException {
        int responseStatus = 200;
        Set<String> deletedUuids = new HashSet<>();
        if (viwiObjects != null && !viwiObjects.isEmpty()) {
            uuids = extractUuids(viwiObjects);
        }

        if (uuids != null) {
            for (String uuid : uuids) {
                final String urlEndPoint = getEndPointUrl(ViwiRequestMethod.DELETE, resource, uuid, null, null);
                try {
                    final ContentResponse contentResponse = mHttpClient.newRequest(urlEndPoint).method(org.eclipse.jetty.http.HttpMethod.DELETE).accept(HEADER_APPLICATION_JSON_STR).send();
                    if (contentResponse != null) {
                        if (!mHttpStatusCodeHandlerViwi.isSuccess(contentResponse.getStatus())) {
                            responseStatus = contentResponse.getStatus();
                            break;
                        }
                        deletedUuids.add(uuid);
                        Log.d(mLogTag, "Response status received for " + HttpMethod.DELETE + "  Request to : " + urlEndPoint + " is: " + contentResponse.getStatus());
                    } else {
                        Log.e(mLogTag, "Response received for " + HttpMethod.DELETE + " Request to : " + urlEndPoint + " is null");
                    }
                } catch (TimeoutException | ExecutionException e) {
                    Log.e(mLogTag, "DELETE Request failed to : " + urlEndPoint + ": " + e.getMessage());
                }
            }
        } else {
            Log.e(mLogTag, "DELETE for resource: " + resource + " not possible, UUIDs are null");
            // With neither ids nor objects, 400 is reported and no request is sent.
            responseStatus = 400;
        }

        // When only uuids were passed and no objects, this set is empty even if deletions
        // succeeded, because prepareDeletedObjects works from the objects.
        Set<ViwiObject> deletedObjects = prepareDeletedObjects(deletedUuids, viwiObjects);
        notifyViwiServiceStatus(ViwiCommunicationState.VIWI_DATABUS_NOT_AVAILABLE, isServiceUnavailable(responseStatus));

        viwiClientHandler.onViwiResponse(ViwiRequestMethod.DELETE, resource, transactionId, deletedObjects, responseStatus);
    }

    /**
     * Keeps the given objects whose id is in the confirmed set; a null argument yields an empty
     * set.
     */
    private Set<ViwiObject> prepareDeletedObjects(Set<String> deletedUuids, Set<ViwiObject> viwiObjects) {
        Set<ViwiObject> deletedObjects = new HashSet<>();
        if(viwiObjects != null && deletedUuids != null)
        {
            for(ViwiObject viwiObject : viwiObjects)
            {
              if (viwiObject.getId() != null && deletedUuids.contains(viwiObject.getId()))
              {
                  deletedObjects.add(viwiObject);
              }
            }
        }
        return deletedObjects;
    }

    /**
     * With UUIDs, each element is fetched separately and the results are collected. The status
     * reported is the last one received, and the first non-success ends the loop while keeping
     * what was already collected. Without UUIDs, one collection request with query parameters and
     * the size limit is made; there a null response or a failure reports 500 with an empty set.
     */
    private void performGet(ViwiResource resource, int transactionId, Set<String> uuids, ViwiClientHandler viwiClientHandler, JsonConverter jsonConverter, Map<String, String> urlParameterMap) throws InterruptedException {
        if (uuids != null && !uuids.isEmpty()) {
            int responseStatus = 200;
            final Set<ViwiObject> retViwiObjects = new HashSet<>();
            for (String uuid : uuids) {
                final String urlEndPoint = getEndPointUrl(ViwiRequestMethod.GET, resource, uuid, null, null);
                try {
                    final ContentResponse contentResponse = mHttpClient.newRequest(urlEndPoint).accept(mAcceptHeader).send();
                    if (contentResponse == null) {
                        // A null response leaves responseStatus unchanged and moves on to the next
                        // UUID.
                        Log.w(mLogTag, "ContentResponse is null! Cannot process response for endpoint:" + urlEndPoint + ", transactionId=" + transactionId);
                        continue;
                    }
                    responseStatus = contentResponse.getStatus();
                    Log.d(mLogTag, "HTTP GET response status=" + responseStatus + ", transcationId=" + transactionId);
                    // The body is parsed before the status check, but it is used only on success.
                    final ResponseObject responseObject = mResponseObjectConverter.fromJsonString(contentResponse.getContentAsString());
                    if (mHttpStatusCodeHandlerViwi.isSuccess(responseStatus)) {
                        if (responseObject != null && responseObject.getData() != null) {
                            Log.d(mLogTag, "VIWI reponse received from " + urlEndPoint + " and status is : " + responseObject.getStatus() + ", transactionId=" + transactionId);
                            final Object responseData = responseObject.getData();
                            // The response model gives a Map for one element and an Object[] for a
                            // list; each Map is converted through the resource's converter.
                            if (responseData instanceof Map) { // single entity case
                                retViwiObjects.add((ViwiObject) jsonConverter.fromJsonMap((Map) responseData));
                            } else if (responseData instanceof Object[]) { // list of entities case
                                for (Object data : (Object[]) responseData) {
                                    retViwiObjects.add((ViwiObject) jsonConverter.fromJsonMap((Map) data));
                                }
                            }
                        } else {
                            Log.w(mLogTag, "No responseObject data received from " + urlEndPoint + ", transactionId=" + transactionId);
                        }
                    } else {
                        // Stops at the first failing element; responseStatus keeps that code for
                        // the callback.
                        break;
                    }
                } catch (ExecutionException | TimeoutException e) {
                    Log.e(mLogTag, "HTTP GET Request failed to : " + urlEndPoint + ": " + e.getMessage());
                }
            }
            notifyViwiServiceStatus(ViwiCommunicationState.VIWI_DATABUS_NOT_AVAILABLE, isServiceUnavailable(responseStatus));
            viwiClientHandler.onViwiResponse(ViwiRequestMethod.GET, resource, transactionId, retViwiObjects, responseStatus);
        } else {
            // get request has no UUIDs
            final String urlEndPoint = getEndPointUrl(ViwiRequestMethod.GET, resource, null, null, urlParameterMap);
            try {
                final ContentResponse contentResponse = mHttpClient.newRequest(urlEndPoint).accept(mAcceptHeader).send();
                if (contentResponse != null) {
                    int responseStatus = contentResponse.getStatus();
                    Log.d(mLogTag, "HTTP GET response status=" + responseStatus + ", transcationId=" + transactionId);
                    final ResponseObject responseObject = mResponseObjectConverter.fromJsonString(contentResponse.getContentAsString());
                    final Set<ViwiObject> retViwiObjects = new HashSet<>();
                    if (responseObject != null && responseObject.getData() != null) {
                        Log.d(mLogTag, "VIWI reponse received from " + urlEndPoint + " and status is : " + responseObject.getStatus() + ", transactionId=" + transactionId);

                        // Collection responses are read as arrays of maps here.
                        for (Object responseDataMap : (Object[]) responseObject.getData()) {
                            retViwiObjects.add((ViwiObject) jsonConverter.fromJsonMap((Map) responseDataMap));
                        }
                    } else {
                        Log.w(mLogTag, "No responseObject data received from " + urlEndPoint + ", transactionId=" + transactionId);
                    }
                    notifyViwiServiceStatus(ViwiCommunicationState.VIWI_DATABUS_NOT_AVAILABLE, isServiceUnavailable(responseStatus));
                    viwiClientHandler.onViwiResponse(ViwiRequestMethod.GET, resource, transactionId, retViwiObjects, responseStatus);
                } else {
                    Log.w(mLogTag, "Response object is null! Cannot process response for endpoint:" + urlEndPoint + ", transactionId=" + transactionId);
                    viwiClientHandler.onViwiResponse(ViwiRequestMethod.GET, resource, transactionId, new HashSet<>(), 500);
                }
            } catch (TimeoutException | ExecutionException e) {
                Log.e(mLogTag, "HTTP GET Request failed to : " + urlEndPoint + ", transactionId=" + transactionId + ", message: " + e.getMessage());
                viwiClientHandler.onViwiResponse(ViwiRequestMethod.GET, resource, transactionId, new HashSet<>(), 500);
            }
        }
    }

    /**
     * One request per object. The loop stops at the first non-success, while a null response sets
     * 400 and continues. On 201 the id taken from the Location header is written back into the
     * object, and whether one was found is published as VIWI_DATABUS_IMPLAUSIBLE. The handler
     * receives the same set of objects, with ids as prepareViwiObjectForPublish left them plus any
     * created ids.
     */
    private void performPutOrPost(ViwiRequestMethod method, ViwiResource resource, int transactionId, Set<ViwiObject> viwiObjects, ViwiClientHandler viwiClientHandler, ViwiJsonConverter jsonConverter) throws InterruptedException {
        int responseStatus = 200;
        if (viwiObjects != null && !viwiObjects.isEmpty()) {
            for (final ViwiObject viwiObjectForPublish : viwiObjects) {
                final String urlEndPoint = getEndPointUrl(method, resource, viwiObjectForPublish.getId(), viwiObjectForPublish, null);
                // Must come after the URL is built, because the default implementation clears the
                // id that the URL was just built from.
                prepareViwiObjectForPublish(viwiObjectForPublish);
                final String viwiJsonData = jsonConverter.toJsonString(viwiObjectForPublish, null, true, 0);
                HttpMethod httpMethod = method.asHttpMethod();
                Log.d(mLogTag, "Sending " + method + " request to " + urlEndPoint);
                ContentResponse contentResponse = sendHttpRequest(httpMethod, urlEndPoint, viwiJsonData);
                if (contentResponse != null) {
                    responseStatus = contentResponse.getStatus();
                    if (!mHttpStatusCodeHandlerViwi.isSuccess(responseStatus)) {
                        Log.w(mLogTag, "Received failure response, code=" + responseStatus + ", content=" + contentResponse.getContentAsString());
                        break;
                    }
                    if (Log.isDebug()) {
                        Log.d(mLogTag, "Response status received for " + method + "  Request to : " + urlEndPoint + " is: " + responseStatus);
                    }
                    // Only 201 carries a created element; other success codes leave the object as
                    // it was sent.
                    if (responseStatus == 201) {
                        final String createdElementId = getCreatedElementIdFromContentResponse(contentResponse, viwiObjectForPublish);
                        if (createdElementId != null) {
                            Log.d(mLogTag, "Element id from response is: " + createdElementId);
                            viwiObjectForPublish.setId(createdElementId);
                            notifyViwiServiceStatus(ViwiCommunicationState.VIWI_DATABUS_IMPLAUSIBLE, false);
                        } else {
                            notifyViwiServiceStatus(ViwiCommunicationState.VIWI_DATABUS_IMPLAUSIBLE, true);
                        }
                    }
                } else {
                    responseStatus = 400;
                    Log.e(mLogTag, "Null response received for " + method + " Request url : " + urlEndPoint);
                }
            }
        } else {
            Log.e(mLogTag, method + " for resource: " + resource + " not possible, No ViwiObjects provided");
        }
        notifyViwiServiceStatus(ViwiCommunicationState.VIWI_DATABUS_NOT_AVAILABLE, isServiceUnavailable(responseStatus));
        // Reported even when no objects were given, then with status 200 and the original
        // argument.
        viwiClientHandler.onViwiResponse(method, resource, transactionId, viwiObjects, responseStatus);
    }

    /**
     * Checks each object's element URL. A null response or a failure sets 500 but the loop
     * continues, while the first non-success status ends it. Null objects are skipped, and a null
     * set simply reports 200.
     */
    private void performHead(ViwiResource resource, int transactionId, Set<ViwiObject> viwiObjects, ViwiClientHandler viwiClientHandler) throws InterruptedException {
        int responseStatus = 200;
        ContentResponse contentResponse = null;
        if (viwiObjects != null) {
            for (final ViwiObject viwiObject : viwiObjects) {
                if (viwiObject != null) {
                    final String urlEndPoint = getEndPointUrl(ViwiRequestMethod.HEAD, resource, viwiObject.getId(), viwiObject, null);
                    try {
                        Log.d(mLogTag, "Sending HttpMethod.HEAD request to " + urlEndPoint);
                        contentResponse = mHttpClient.newRequest(urlEndPoint).method(org.eclipse.jetty.http.HttpMethod.HEAD).send();
                        if (contentResponse != null) {
                            Log.d(mLogTag, "Checked if service: " + viwiObject.getName() + " is still registered at Service Registry. ContentResponse: " + contentResponse);
                            if (!mHttpStatusCodeHandlerViwi.isSuccess(contentResponse.getStatus())) {
                                responseStatus = contentResponse.getStatus();
                                break;
                            }
                        } else {
                            Log.e(mLogTag, "Response received for HttpMethod.HEAD request to '" + urlEndPoint + "' is: null");
                            responseStatus = 500;
                        }
                    } catch (TimeoutException | ExecutionException e) {
                        Log.e(mLogTag, "HEAD Request failed to : " + urlEndPoint + ": " + e.getMessage());
                        responseStatus = 500;
                    }
                }
            }
        }
        notifyViwiServiceStatus(ViwiCommunicationState.VIWI_DATABUS_NOT_AVAILABLE, isServiceUnavailable(responseStatus));
        viwiClientHandler.onViwiResponse(ViwiRequestMethod.HEAD, resource, transactionId, viwiObjects, responseStatus);
    }

    /**
     * Called to prepare a {@link ViwiObject} for sending it to a VIWI service.
     * <br/><br/>
     * The default implementation clears the id with {@link ViwiObject#setId(String)}; subclasses may override it.
     *
     * @param viwiObjectForPublish a {@link ViwiObject} which shall be send to a VIWI service and thus modified if needed.
     */
    protected void prepareViwiObjectForPublish(final ViwiObject viwiObjectForPublish) {
        viwiObjectForPublish.setId(null);
    }

    /**
     * Called to get the id of an element created by sending a {@link ViwiObject} with HTTP POST or PUT method.
     * <br/><br/>
     * The default implementation takes the element id from <code>Location</code> in the header of the {@link ContentResponse}.
     *
     * @param contentResponse an HTTP response after sending a {@link ViwiObject} with HTTP POST or PUT method.
     * @param viwiObjectForPublish a {@link ViwiObject} which was send to a VIWI service.
     * @return an id as a String or <code>null</code> if id could not be found in <code>contentResponse</code>.
     */
    protected String getCreatedElementIdFromContentResponse(final ContentResponse contentResponse, final ViwiObject viwiObjectForPublish) {
        final HttpFields headers = contentResponse.getHeaders();
        final String createdElementLocation = headers.get(HttpHeader.LOCATION.toString());
        if (createdElementLocation != null) {
            final String[] splittedLocationHeaderValue = createdElementLocation.split("/");
            if (4 == splittedLocationHeaderValue.length) {
                return splittedLocationHeaderValue[3];
            } else {
                Log.w(mLogTag, "Invalid uri in Location header: " + createdElementLocation);
            }
        } else {
            Log.w(mLogTag, "No Location found for created element in headers: " + headers.toString());
        }

        return null;
    }

    /**
     * Takes exactly one request from the head. Draining continues because that request's
     * performRequest calls this method again when it finishes. While the service is unregistered
     * nothing is taken, and the queue waits for the next registry callback.
     */
    private void sendPendingPublishRequests() {
        if (!isQueueEmpty()) {
            if(isServiceRegisteredInServiceRegistry()) {
                RequestRunnable pendingRequest = mQueue.poll();
                Log.d(mLogTag, "sendPendingPublishRequests method=" + pendingRequest.method + ", transactionId=" + pendingRequest.transactionId);
                pendingRequest.run();
            }
        }
    }

    /**
     * Registration is judged only by whether a service URL has been received.
     */
    protected boolean isServiceRegisteredInServiceRegistry() {
        boolean serviceRegistered = true;
        if (mServiceUrl == null) {
           Log.d(mLogTag, "The service " + mViwiServiceDefinition + " is not yet registered.");
           serviceRegistered = false;
        }
        return serviceRegistered;
    }

    protected boolean isQueueEmpty() {
        return mQueue.isEmpty();
    }

    protected Deque<RequestRunnable> getQueue() {
        return mQueue;
    }

    /**
     * Compares whole definitions with equals, not just service ids.
     */
    private boolean serviceIdDoesNotMatch(final ViwiServiceDefinition viwiServiceDefinition) {
        if (!mViwiServiceDefinition.equals(viwiServiceDefinition)) {
            Log.e(mLogTag, "Error: This ViwiServiceClient instance is a for " + mViwiServiceDefinition + " But request is received for " + viwiServiceDefinition);
            return true;
        }
        return false;
    }

    /**
     * Maps the acknowledged event back to a resource and tells every handler of that resource,
     * with transaction id 0 and no data: 200 for OK, 404 for any other status. An event whose
     * resource id was never subscribed cannot be mapped and is only logged.
     */
    private void handleSubscribeResponse(final ResponseSubscribeObject responseSubscribeObject) {
        ViwiResource viwiResource = null;
        final String event = responseSubscribeObject.getEvent();
        final EventUrl eventUrl = decodeAndRemoveQueryParams(event);
        if (eventUrl == null) {
            Log.e(mLogTag, String.format("[WS] Cannot decode event='%s' to eventUrl", event));
        } else {
            viwiResource = eventUrl.toViwiResource();
            if (null == viwiResource) {
                Log.e(mLogTag, String.format("[WS] Cannot map event='%s' to viwiResource", event));
            } else if (StatusState.OK == responseSubscribeObject.getStatus()) {
                Log.d(mLogTag, "[WS] Subscription successful for event=" + event);
                sendViwiResponseForClientHandlers(viwiResource, ViwiRequestMethod.SUBSCRIBE, 200);
            } else {
                Log.e(mLogTag, "[WS] Subscription failed for event=" + event + " - error code will be send in error message");
                sendViwiResponseForClientHandlers(viwiResource, ViwiRequestMethod.SUBSCRIBE, 404);
            }
        }
    }

    /**
     * Broadcasts to all handlers of the resource, regardless of which UUIDs each one asked for.
     */
    private void sendViwiResponseForClientHandlers(ViwiResource resource, ViwiRequestMethod viwiRequestMethod, int httpStatus) {
        final Map<ViwiClientHandler, Set<String>> handlersSubscriptions = mResourceToHandlers.get(resource);
        if (handlersSubscriptions == null) {
            Log.e(mLogTag, String.format("[WS] There is no client handler for resource='%s'", resource.getServiceId() + "/" + resource.getResourceId()));
        } else {
            for (ViwiClientHandler handler : handlersSubscriptions.keySet()) {
                handler.onViwiResponse(viwiRequestMethod, resource, 0, null, httpStatus);
            }
        }
    }

    /**
     * Only logs; subscription bookkeeping was already updated when the request was sent.
     */
    private void handleUnsubscribeResponse(final ResponseSubscribeObject responseSubscribeObject) {
        if (StatusState.OK == responseSubscribeObject.getStatus()) {
            Log.d(mLogTag, "[WS] Event url: " + responseSubscribeObject.getEvent() + ": Unsubscription successful");
        } else {
            Log.e(mLogTag, "[WS] Response error for Event URL: " + responseSubscribeObject.getEvent() + " - Error status set in ResponseObject");
        }
    }

    /**
     * Resolves the event to a resource, converts the payload and routes it. Resource-level events,
     * which have no element id in the URL, replace the cached content: RPT_CHARGING_PROFILE prunes
     * stale profiles, autosubscribed resources ignore the event, and other resources clear their
     * cache first. Any step that cannot resolve or parse sets VIWI_DATABUS_IMPLAUSIBLE.
     */
    private void handleDataResponse(String message, ResponseSubscribeObject responseSubscribeObject) {
        Log.d(mLogTag, "[WS] Data object received from web socket=" + message);
        final EventUrl eventUrl = decodeAndRemoveQueryParams(responseSubscribeObject.getEvent());
        boolean wsCorruptedData = false;
        if (eventUrl != null && eventUrl.isValid()) {
            final ViwiResource resource = eventUrl.toViwiResource();
            if (resource != null) {
                boolean resourceLevelNotification = eventUrl.isResourceLevelNotification();
                final DataEventObject dataEventObject = mDataEventObjectJsonConverter.fromJsonString(message);
                if (dataEventObject != null) {
                    List<ViwiObject> viwiObjects = convertDataObjectToViwi(resource, dataEventObject);
                    if (resourceLevelNotification && resource == ViwiResource.RPT_CHARGING_PROFILE) {
                        // charging profiles: remove all RPTs not listed in the new notification and send it to client handlers
                        handleRptResourceDelete(message, resource, resourceLevelNotification, viwiObjects);
                    } else {
                        if (resourceLevelNotification) {
                            if (isAutoSubscribed(resource)) {
                                Log.d(mLogTag, "Resource level notification with autosubscribe for resource: " + resource);
                                // Returns before the diagnostic update at the end, so an ignored
                                // event publishes nothing.
                                return;
                            } else {
                                // if not auto-subscribe clear cache before putting fresh resources
                                mCache.clearCacheForResource(resource);
                            }
                        }
                        handleViwiDataResponse(message, resource, resourceLevelNotification, viwiObjects);
                    }
                } else {
                    Log.e(mLogTag, "No Data received from web socket. Message: " + message);
                    wsCorruptedData = true;
                }
            } else {
                wsCorruptedData = true;
                Log.e(mLogTag, "[WS] ViwiResource is null for even URL: " + eventUrl);
            }
        } else {
            wsCorruptedData = true;
            Log.e(mLogTag, "[WS] Error in URL decoding for event: " + responseSubscribeObject.getEvent());
        }
        // Published for every data event that reaches this point: true after a failure, false
        // after successful routing.
        notifyViwiServiceStatus(ViwiCommunicationState.VIWI_DATABUS_IMPLAUSIBLE, wsCorruptedData);
    }

    /**
     * Example: the cache holds profiles p1 and p2 and the event lists only p2. Then p1 and every
     * object reachable through its references are deleted from the cache per resource, and the
     * event is then handled like any other data event.
     */
    private void handleRptResourceDelete(String message, ViwiResource resource, boolean resourceLevelNotification, List<ViwiObject> viwiObjects) {
        // remove cached RPTs (and their referenced objects) missing from the incoming notification
        final Collection<ViwiObject> existingProfiles = mCache.getViwiData(resource);
        final Set<String> incommingProfileUuids = extractUuids(viwiObjects);
        final Map<ViwiResource, Set<String>> rptObjectsIdsToDelete = new HashMap<>();
        for (ViwiObject existingProfile : existingProfiles) {
            if (!incommingProfileUuids.contains(existingProfile.getId())) {
                collectIdsToDelete(existingProfile, resource, rptObjectsIdsToDelete);
            }
        }

        for (Entry<ViwiResource, Set<String>> entry : rptObjectsIdsToDelete.entrySet()) {
            mCache.deleteViwiData(entry.getKey(), entry.getValue());
        }
        handleViwiDataResponse(message, resource, resourceLevelNotification, viwiObjects);
    }

    /**
     * Depth-first over references that carry resolved data; each object's id is added under its
     * own resource, and the set is created on first use.
     */
    private void collectIdsToDelete(ViwiObject parent, ViwiResource res, Map<ViwiResource, Set<String>> idsToDelete) {
        Set<String> elementsIds = idsToDelete.get(res);
        if (elementsIds == null) {
            elementsIds = new HashSet<>();
            idsToDelete.put(res, elementsIds);
        }
        elementsIds.add(parent.getId());
        for (ViwiReference ref : parent.getViwiReferences()) {
            ViwiResource refResource = ref.getViwiResource();
            if (ref.getData() != null) {
                collectIdsToDelete(ref.getData(), refResource, idsToDelete);
            }
        }
    }

    /**
     * An empty UUID set tells handlers that the resource-level content is now empty. By then the
     * caller has already removed the cached content.
     */
    private void notifyHandlersWithEmptyData(ViwiResource resource) {
        Set<String> emptyUuids = new HashSet<>();
        for (ViwiClientHandler clientHandler : getHandlersMap(resource).keySet()) {
            clientHandler.onViwiDataReceived(resource, emptyUuids);
        }
    }

    /**
     * Drops data whose resource belongs to another service id. An empty resource-level event
     * notifies handlers with no UUIDs; anything else goes through notifyHandlers and the cache.
     */
    private void handleViwiDataResponse(String message, ViwiResource resource, boolean resourceLevelNotification, List<ViwiObject> viwiObjects) {
        {
            if (!resource.getServiceId().equals(mViwiServiceDefinition.getServiceId())) {
                Log.e(mLogTag, "Received ServiceId: " + resource.getServiceId() + ", Expected: " + mViwiServiceDefinition.getServiceId());
            } else {
                if (resourceLevelNotification && viwiObjects.isEmpty()) {
                    Log.d(mLogTag, "Empty Data received from web socket. Message: " + message);
                    notifyHandlersWithEmptyData(resource);
                } else {
                    notifyHandlers(resource, viwiObjects);
                }
            }
        }
    }

    /**
     * Records the resource id for event lookup, normalizes the UUID set, and sends only what the
     * union of all handlers' subscriptions does not cover yet. Example: handler A asks for {u1}
     * and u1 is sent, then handler B asks for {u1,u2} and only u2 is sent. Handler C then passes
     * null, so u1 and u2 are unsubscribed and one autosubscribe request for the whole resource
     * replaces them.
     */
    private void handleSubscribe(ViwiResource resource, Set<String> uuids, ViwiClientHandler handler) {
        if (resource == null || serviceIdDoesNotMatch(resource.getServiceDefinition())) {
            return;
        }

        mIdToResourceMapping.put(resource.getResourceId(), resource);
        uuids = adaptSubscriptionLevel(uuids);

        Set<String> currentSubscribedUuids = getSubscribedElementUuids(resource);
        Set<String> uuidsForSubscribe = new HashSet<>(uuids);
        // Example: asked {u1,u2}, already held {u1}, leaves {u2} to send.
        uuidsForSubscribe.removeAll(currentSubscribedUuids); // calculate missing subscriptions

        // an auto-subscribed resource needs no further subscribe requests
        if (!isAutoSubscribed(resource)) {
            // The resource-level marker is subscribed with a null element, which yields the
            // resource URL with filter and size limit.
            if (isResourceLevelSubscriptionRequest(uuidsForSubscribe) && !isSubscribeOnResourceLevel(resource)) {
                // scenario 1: Resource level subscription request

                boolean autoSubscribe = false;
                subscribe(resource, null, autoSubscribe);
            } else if (isAutoSubscribeRequest(uuidsForSubscribe)) {
                // scenario 2: Auto subscription request

                // unsubscribe for all elements
                for (String currentSubscribedUuid : currentSubscribedUuids) {
                    if (currentSubscribedUuid != null && currentSubscribedUuid.equals(RESOURCE_LEVEL_SUBSCRIPTION)) {
                        // The resource-level marker is cancelled with a null element so the
                        // resource URL is used.
                        unsubscribe(resource, null, handler, false);
                    } else {
                        unsubscribe(resource, currentSubscribedUuid, handler, false);
                    }
                }

                // subscribe at all elements of resource so subscribe on ID level and resource level
                subscribe(resource, null, true);
            } else if (isResourceLevelSubscriptionRequest(uuidsForSubscribe)) {
                // scenario 3: We subscribed at resource level so we do not need send next subscribe
            } else {
                // scenario 4: Normal, element-based subscription request

                for (String uuid : uuidsForSubscribe) {
                    boolean autoSubscribe = false;
                    subscribe(resource, uuid, autoSubscribe);
                }
            }
        }
        // add handler to mapping for resource to handler
        getHandlersSubscriptions(handler, resource).addAll(uuids);

        // A debounce task is created once per resource and reused for all later notifications.
        if (mResourceToNotificationTasks.get(resource) == null) {
            mResourceToNotificationTasks.put(resource, new NotificationTask(resource));
        }
    }

    private boolean isResourceLevelSubscriptionRequest(Collection<String> uuids) {
        if (uuids != null) {
            return uuids.contains(RESOURCE_LEVEL_SUBSCRIPTION);
        } else {
            return false;
        }
    }

    private boolean isSubscribeOnResourceLevel(ViwiResource resource) {
        if (resource != null) {
            return getSubscribedElementUuids(resource).contains(RESOURCE_LEVEL_SUBSCRIPTION);
        } else {
            return false;
        }
    }

    /**
     * True when the resource-level marker is the only value any handler holds for the resource.
     */
    private boolean isSubscribedOnlyOnResourceLevel(ViwiResource resource) {
        if (resource != null) {
            return getSubscribedElementUuids(resource).contains(RESOURCE_LEVEL_SUBSCRIPTION) && getSubscribedElementUuids(resource).size() == 1;
        } else {
            return false;
        }
    }

    /**
     * Removes this handler's UUIDs first, then unsubscribes only what no other handler still
     * needs. Example: A holds {u1} and B holds {u1,u2}; A unsubscribing {u1} sends nothing because
     * B still covers u1, and B then unsubscribing {u1,u2} sends two element unsubscribes. While
     * another handler keeps the resource autosubscribed, nothing is sent.
     */
    private void handleUnsubscribe(ViwiResource resource, Set<String> uuids, ViwiClientHandler handler) {
        if (serviceIdDoesNotMatch(resource.getServiceDefinition())) {
            return;
        }

        // Applies the same null and empty conventions as subscribing, so a handler undoes a
        // subscription by passing what it subscribed with.
        uuids = adaptSubscriptionLevel(uuids);

        // Nothing recorded for the resource means there is nothing to undo, and the handler's set
        // is left untouched.
        if (getSubscribedElementUuids(resource).isEmpty()) {
            return;
        }

        boolean wasSubscribedOnResourceLevel = isSubscribeOnResourceLevel(resource);
        removeLogicSubscriptions(handler, resource, uuids);
        // A resource-level unsubscribe goes out only when this handler held the last
        // resource-level marker.
        if (isResourceLevelSubscriptionRequest(uuids) && wasSubscribedOnResourceLevel && !isSubscribeOnResourceLevel(resource)) {
            unsubscribe(resource, null, handler, false);
        }

        // calculate missing unsubscriptions
        Set<String> currentSubscribedUuids = getSubscribedElementUuids(resource);
        Set<String> uuidsForUnsubscribe = new HashSet<>(uuids);
        // The result is what this handler gave up that nobody else holds, e.g. {u1,u2} minus {u2}
        // gives {u1}.
        uuidsForUnsubscribe.removeAll(currentSubscribedUuids); // remove all UUIDs which are the same in both lists

        // in case we have auto subscription we should not unsubscribe from specific element
        if (isAutoSubscribed(resource)) {
            return;
        } else if (isSubscribedOnlyOnResourceLevel(resource) && !isResourceLevelSubscriptionRequest(uuids)) {
            // do not unsubscribe from resource level
            return;
        }

        // The last autosubscriber has left: the whole-resource autosubscription is cancelled, and
        // the element and resource-level wishes still held by other handlers are subscribed again
        // one by one.
        if (isAutoSubscribeRequest(uuidsForUnsubscribe)) {
            // unsubscribe from resource level
            unsubscribe(resource, null, handler, true);
            // resubscribe on rest of elements
            for (String uuidThatWeStillNeed : currentSubscribedUuids) {
                if (RESOURCE_LEVEL_SUBSCRIPTION.equals(uuidThatWeStillNeed)) {
                    subscribe(resource, null, false);
                } else {
                    subscribe(resource, uuidThatWeStillNeed, false);
                }
            }
        } else if (isResourceLevelSubscriptionRequest(uuidsForUnsubscribe)) {
            // do not send request since unsubscribed specific elements and still have resource level subscription
        } else {
            // unsubscribe from specific element
            for (String uuidThatNoHandlerIsSubscribedTo : uuidsForUnsubscribe) {
                unsubscribe(resource, uuidThatNoHandlerIsSubscribedTo, handler, false);
            }
        }
    }

    /**
     * Touches only this handler's set. An autosubscribe removal clears the set but keeps a
     * resource-level marker the handler also held; any other removal deletes exactly the given
     * values.
     */
    private void removeLogicSubscriptions(ViwiClientHandler handler, ViwiResource resource, Set<String> uuids) {
        Set<String> handlersSubscriptions = getHandlersSubscriptions(handler, resource);
        if (isAutoSubscribeRequest(uuids)) {
            // auto subscribe / unsubscribe unsubscribe all specific element uuids but not resource level subscription
            if (handlersSubscriptions.contains(RESOURCE_LEVEL_SUBSCRIPTION)) {
                // clear all and add resource level subscription
                handlersSubscriptions.clear();
                handlersSubscriptions.add(RESOURCE_LEVEL_SUBSCRIPTION);
            } else {
                // remove all
                handlersSubscriptions.clear();
            }
        } else {
            // remove subscription to specific element or resource level
            handlersSubscriptions.removeAll(uuids);
        }
    }

    /**
     * Returns a new single-marker set for null or empty input; non-empty input is returned as is,
     * not copied.
     */
    private Set<String> adaptSubscriptionLevel(Set<String> uuids) {
        if (uuids == null) {
            // null => autosubscribe
            uuids = new HashSet<>();
            uuids.add(SUBSCRIBE_ALL);
        } else if (uuids.isEmpty()) {
            // empty => resource level subscription
            uuids = new HashSet<>();
            uuids.add(RESOURCE_LEVEL_SUBSCRIPTION);
        }
        return uuids;
    }

    private boolean isAutoSubscribed(ViwiResource viwiResource) {
        return getSubscribedElementUuids(viwiResource).contains(SUBSCRIBE_ALL);
    }

    private boolean isAutoSubscribeRequest(Collection<String> uuids) {
        return uuids.contains(SUBSCRIBE_ALL);
    }

    /**
     * Returns a fresh union of all handlers' sets for the resource. As a side effect,
     * getHandlersMap creates an empty handler map if none existed.
     */
    private Set<String> getSubscribedElementUuids(ViwiResource viwiResource) {
        final Set<String> allUuidSubscribed = new HashSet<>();
        final Map<ViwiClientHandler, Set<String>> handlers = getHandlersMap(viwiResource);
        for (Set<String> uuidForHandler : handlers.values()) {
            allUuidSubscribed.addAll(uuidForHandler);
        }
        return allUuidSubscribed;
    }

    /**
     * Get-or-create: the returned set is the one stored in the map, so changes to it change the
     * recorded subscription.
     */
    private Set<String> getHandlersSubscriptions(final ViwiClientHandler viwiClientHandler, final ViwiResource viwiResource) {
        Map<ViwiClientHandler, Set<String>> handlersSubscriptions = getHandlersMap(viwiResource);
        Set<String> uuids = handlersSubscriptions.get(viwiClientHandler);
        if (uuids == null) {
            uuids = new HashSet<>();
            handlersSubscriptions.put(viwiClientHandler, uuids);
        }
        return uuids;
    }

    /**
     * Get-or-create on mResourceToHandlers, so lookups for unknown resources leave an empty entry
     * behind.
     */
    private Map<ViwiClientHandler, Set<String>> getHandlersMap(ViwiResource viwiResource) {
        Map<ViwiClientHandler, Set<String>> handlersSubscriptions = mResourceToHandlers.get(viwiResource);
        if (handlersSubscriptions == null) {
            handlersSubscriptions = new HashMap<>();
            mResourceToHandlers.put(viwiResource, handlersSubscriptions);
        }
        return handlersSubscriptions;
    }

    /**
     * Autosubscribe is sent only for whole-resource subscriptions; with an element UUID the flag
     * is cleared and a warning is logged. Returns true when the request was handed to the
     * WebSocket, and false when the event URL is null, the service is unregistered or there is no
     * connection.
     */
    private boolean subscribe(ViwiResource viwiResource, String viwiElementUuid, boolean autoSubscribe) {
    	boolean subscribed = false;

        final String eventUrl = prepareEventUrl(viwiResource, viwiElementUuid);

        if(autoSubscribe && viwiElementUuid != null && !viwiElementUuid.isEmpty()) {
            autoSubscribe = false;
            Log.w(mLogTag, "[WS] Removed autosubscribe for element subscription=" + eventUrl);
        }
        if(eventUrl != null) {
        	final SubscribeObject subscribeObject = createSubscribeObject(autoSubscribe, eventUrl, TypeState.SUBSCRIBE);
        	subscribed = sendWebSocketRequest(subscribeObject, viwiResource);
        }
        return subscribed;
    }

    /**
     * Builds the same kind of event URL as subscribe, with a fresh session number, and sends an
     * UNSUBSCRIBE request carrying the given autosubscribe flag.
     */
    private void unsubscribe(ViwiResource viwiResource, String viwiElementUuid, ViwiClientHandler viwiHandler, boolean autoSubscribe) {
        final String eventUrl = prepareEventUrl(viwiResource, viwiElementUuid);
        final SubscribeObject unsubscribeObject = createSubscribeObject(autoSubscribe, eventUrl, TypeState.UNSUBSCRIBE);
        sendWebSocketRequest(unsubscribeObject, viwiResource);
    }

    /**
     * Example: the first call for a state with false publishes because no value is stored, a
     * second false does not, and a later true does. UNDEFINED is never stored or published.
     */
    private boolean updateServiceStateIfChanged(DiagnosticManagerIntern.ServiceState serviceState, Boolean newDiagnosticValue) {
        boolean stateChanged = false;
        if (serviceState != DiagnosticManagerIntern.ServiceState.UNDEFINED) {
            final Boolean currentDiagnosticValue = DIAGNOSTIC_STATES_WITH_CURRENT_VALUES.get(serviceState);
            if(currentDiagnosticValue == null || !currentDiagnosticValue.equals(newDiagnosticValue)) {
                stateChanged = true;
                DIAGNOSTIC_STATES_WITH_CURRENT_VALUES.put(serviceState, newDiagnosticValue);
            }
        }
        return stateChanged;
    }

    /**
     * Tries to open the WebSocket on the client thread while the service is registered. After a
     * failed attempt the next one follows after 500 ms, except when the counter is a non-zero
     * multiple of four, which waits 10000 ms. So attempts 1 to 4 are followed by 500 ms, attempt 5
     * by 10000 ms, attempts 6 to 8 by 500 ms and attempt 9 by 10000 ms.
     */
    class ActiveWebSocketConnectionRetryTask implements Runnable {

        private int retryCounter = 0;
        private int attemptsBetweenLongInterval = 4;
        private int shortDelay = 500;
        private int longDelay = shortDelay * 20;
        /**
         * Becomes true once a run has begun and false on success or stop; start posts only while
         * it is false.
         */
        private boolean isRunning = false;

        @Override
        public void run() {
            Log.d(mLogTag, "ActiveWebSocketConnectionRetryTask attempt: " + (retryCounter + 1));
            isRunning = true;
            // newWebSocketConnectionRequest waits for the connect result, so the client thread is
            // busy for the length of each attempt.
            if (isServiceRegisteredInServiceRegistry() && mViwiServiceClientSocketConnector.isNotConnected()) {
                newWebSocketConnectionRequest();
                if (mViwiServiceClientSocketConnector.isConnected()) {
                    Log.d(mLogTag, "[WS] ActiveWebSocketConnectionRetryTask::CONNECTED");
                    resetTask();
                    // Ends the cycle by dropping any pending repost of this task.
                    mHandler.removeCallbacks(this);
                } else {
                    Log.d(mLogTag, "[WS] ActiveWebSocketConnectionRetryTask::NOT CONNECTED");
                    long delay = shortDelay;
                    if (retryCounter != 0 && retryCounter % attemptsBetweenLongInterval == 0) {
                        delay = longDelay;
                    }
                    Log.d(mLogTag, "ActiveWebSocketConnectionRetryTask run again with delay: " + delay + " ms");
                    mHandler.postDelayed(this, delay);
                    retryCounter++;
                }
            } else if (!isServiceRegisteredInServiceRegistry()) {
                stop();
                for (ViwiResource resource : mResourceToHandlers.keySet()) {
                    sendViwiResponseForClientHandlers(resource, ViwiRequestMethod.SUBSCRIBE, 503);
                }
            } else { // WebSocket is connected
                stop();
            }
        }

        private void resetTask() {
            isRunning = false;
            retryCounter = 0;
        }

        private void start() {
            if (!isRunning) {
                mHandler.post(this);
            }
        }

        private void stop() {
            resetTask();
            mHandler.removeCallbacks(this);
        }
    }

    private SubscribeObject createSubscribeObject(boolean autoSubscribe, final String eventUrl, final TypeState type) {
        final SubscribeObject subscribeObject = new SubscribeObject();
        subscribeObject.setType(type);
        subscribeObject.setEvent(eventUrl);
        subscribeObject.setAutosubscribe(autoSubscribe);
        return subscribeObject;
    }

    /**
     * Returns null for a resource of another definition; subscribe then sends nothing.
     */
    private String prepareEventUrl(ViwiResource viwiResource, String viwiElementUuid) {
		String eventUrl = null;
		if (mViwiServiceDefinition.equals(viwiResource.getServiceDefinition())) {
		    eventUrl = createEventUrl(viwiResource, viwiElementUuid);
		} else {
		    Log.e(mLogTag, "Error: This ViwiServiceClient instance is a for " + mViwiServiceDefinition + " But request is received for " + viwiResource.getServiceDefinition());
		}
		return eventUrl;
	}
    
    /**
     * Element events are the resource path followed by the UUID. Resource events get a query
     * holding the resource's subscribe filter, if any, and the size limit. Each call consumes the
     * next session number. Example with resource path P, no filter and mSessionId at 4: UUID u
     * gives P + "u#5", and no UUID gives P + "?$limit=100#5".
     */
    private String createEventUrl(ViwiResource viwiResource, String viwiElementUuid) {
        final StringBuilder eventUrlBuilder = new StringBuilder();
        final String resourceUrl = ViwiServiceUtil.getResourcePath(viwiResource);
        eventUrlBuilder.append(resourceUrl);
        if (isElementUuidPresent(viwiElementUuid)) {
        	eventUrlBuilder.append(viwiElementUuid);
        } else {
        	eventUrlBuilder.append("?");
        	appendFiltering(viwiResource, eventUrlBuilder);
            eventUrlBuilder.append(getResponseSizeLimit());
        }
        eventUrlBuilder.append('#').append(++mSessionId);
        return eventUrlBuilder.toString();
    }

    private void appendFiltering(final ViwiResource viwiResource, final StringBuilder eventUrlBuilder) {
        final String subscribeFilterValue = ViwiSubscribeFilter.INSTANCE.getSubscribeFilter(viwiResource);
        // The filter is followed by '&' so the size limit can come next.
        if (subscribeFilterValue != null) {
            eventUrlBuilder.append(subscribeFilterValue);
            eventUrlBuilder.append("&");
        }
    }

    private boolean isElementUuidPresent(String viwiElementUuid) {
        // Whitespace-only UUIDs count as absent, which turns the request into a resource-level
        // one.
        return viwiElementUuid != null && !viwiElementUuid.trim().isEmpty();
    }

    /**
     * Overridable; it is used for both HTTP collection URLs and event URLs.
     */
    protected String getResponseSizeLimit(){
        return RESPONSE_SIZE_LIMIT;
    }

    /**
     * Concatenates the HTTP base URL, then serviceId, "/", resourceId and "/", then the UUID if
     * present. A GET without UUID adds "?", the parameters and the size limit, while other methods
     * without UUID end at the trailing slash. Example for a GET with {a=1}: base +
     * "svc/res/?a=1&$limit=100".
     */
    protected String getEndPointUrl(ViwiRequestMethod method, ViwiResource resource, String uuid, ViwiObject viwiObject, Map<String, String> urlParameterMap) {
        final StringBuilder urlEndPointBuilder = new StringBuilder();
        urlEndPointBuilder.append(mServiceUrl.getHttpUrl())
          .append(resource.getServiceId())
          .append("/")
          .append(resource.getResourceId())
          .append("/");
        if (isElementUuidPresent(uuid)) {
            urlEndPointBuilder.append(uuid);
        } else if (ViwiRequestMethod.GET == method) {
        	urlEndPointBuilder.append("?");
        	urlEndPointBuilder.append(getUrlParameters(urlParameterMap));
            urlEndPointBuilder.append(getResponseSizeLimit());
        }
        return urlEndPointBuilder.toString();
    }

	/**
	 * Each pair becomes "key=value&", unencoded, in the map's iteration order. A null or empty map
	 * gives an empty string, which leaves only the limit after '?'.
	 */
	private String getUrlParameters(Map<String, String> urlParameterMap) {
	    StringBuilder urlParameters = new StringBuilder();
        if(urlParameterMap != null && !urlParameterMap.isEmpty()) {
            for(Map.Entry<String, String> entry : urlParameterMap.entrySet()) {
                urlParameters.append(entry.getKey());
                urlParameters.append("=");
                urlParameters.append(entry.getValue());
                urlParameters.append("&");
            }
        }
        return urlParameters.toString();
    }

    /**
     * Uses the resource's converter: a Map payload is one element, anything else is treated as an
     * array. Elements that convert to null are logged and left out, and a missing converter yields
     * an empty list.
     */
    private List<ViwiObject> convertDataObjectToViwi(ViwiResource viwiResource, final DataEventObject dataEventObject) {
        List<ViwiObject> viwiObjects = new LinkedList<>();
        if (viwiResource != null && dataEventObject != null) {
            JsonConverter converter = JsonConverterFactory.getOrCreateConverter(viwiResource);
            if (converter != null) {
                if (isSingleElementData(dataEventObject)) {
                    ViwiObject viwiObject = (ViwiObject) converter.fromJsonMap((Map) dataEventObject.getData());
                    if (viwiObject != null) {
                        viwiObjects.add(viwiObject);
                    } else {
                        Log.e(mLogTag, "Converted viwi object is NULL for viwi resource=" + viwiResource.getResourceId() + " Data:" + dataEventObject);
                    }
                } else { //array data
                    for (Object dataEventObjectElement : (Object[]) dataEventObject.getData()) {
                        ViwiObject viwiObject = (ViwiObject) converter.fromJsonMap((Map) dataEventObjectElement);
                        if (viwiObject != null) {
                            viwiObjects.add(viwiObject);
                        } else {
                            Log.e(mLogTag, "Converted viwi object is NULL for viwi resource=" + viwiResource.getResourceId() + " Data:" + dataEventObjectElement);
                        }
                    }
                }
            }
        } else {
            Log.e(mLogTag, String.format("Missing required data. ViwiResource: %s dataEventObject: %s", viwiResource, dataEventObject));
        }

        return viwiObjects;
    }

    /**
     * Without a notification delay, the objects go into the cache, handlers are told their ids at
     * once, and then clearPreviousVersionCache runs for the resource. With a delay, objects are
     * buffered by id, and the resource's task is cancelled and reposted, so a burst is delivered
     * once. Example with a 200 ms delay and events at 0, 100 and 250 ms: the task fires at 450 ms
     * with every id from the three events.
     */
    private void notifyHandlers(ViwiResource resource, List<ViwiObject> viwiObjects) {
        final Set<String> uuids = extractUuids(viwiObjects);
        if (resource.getNotificationDelayMillis() == 0) {
            mCache.putViwiData(resource, viwiObjects);
            for (ViwiClientHandler clientHandler : getHandlersMap(resource).keySet()) {
                clientHandler.onViwiDataReceived(resource, uuids);
            }
            // remove leftovers of the previous cache version
            mCache.clearPreviousVersionCache(resource);
        } else {
            Map<String, ViwiObject> bufferedObjectsForResource = mBufferedObjectsToNotify.get(resource);
            if (bufferedObjectsForResource == null) {
                bufferedObjectsForResource = new HashMap<>();
                mBufferedObjectsToNotify.put(resource, bufferedObjectsForResource);
            }

            for (ViwiObject viwiObject : viwiObjects) {
                bufferedObjectsForResource.put(viwiObject.getId(), viwiObject);
            }

            // Without a task, which handleSubscribe creates, the buffered objects stay in the
            // buffer.
            if (mResourceToNotificationTasks.containsKey(resource)) {
                final NotificationTask notificationTask = mResourceToNotificationTasks.get(resource);
                mHandler.removeCallbacks(notificationTask );
                mHandler.postDelayed(notificationTask , resource.getNotificationDelayMillis());
            }
        }
    }

    /**
     * Flushes the buffer: caches its objects, tells handlers the buffered ids, and replaces it
     * with an empty map. An empty buffer still notifies handlers with no ids.
     */
    private void notifyClientHandlersWithBufferedValues(ViwiResource resource) {
        final Map<String, ViwiObject> bufferedObjects = mBufferedObjectsToNotify.get(resource);
        if (bufferedObjects != null) {
            mCache.putViwiData(resource, bufferedObjects.values());
            for (ViwiClientHandler clientHandler : getHandlersMap(resource).keySet()) {
                clientHandler.onViwiDataReceived(resource, bufferedObjects.keySet());
            }
            mBufferedObjectsToNotify.put(resource, new HashMap<>());
            // remove leftovers of the previous cache version
            mCache.clearPreviousVersionCache(resource);
        }
    }

    private boolean isAnyUuidBuffered(Map<String, ViwiObject> bufferedObjectsForResource, Set<String> uuids) {
        for (String uuid : uuids) {
            if (bufferedObjectsForResource.containsKey(uuid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null entries are logged and skipped; an object with a null id contributes a null entry.
     */
    private Set<String> extractUuids(Collection<ViwiObject> viwiObjects) {
        final Set<String> uuids = new HashSet<>();
        for (ViwiObject viwiObject : viwiObjects) {
            if (viwiObject != null) {
                uuids.add(viwiObject.getId());
            } else {
                Log.e(mLogTag, "Converted viwi object is NULL");
            }
        }
        return uuids;
    }

    /**
     * Handles a 410 error event: removes the one element named in the event URL from the cache and
     * reports it to every handler of the resource.
     */
    private void handleDelete(EventUrl eventUrl) {
        final ViwiResource resource = eventUrl.toViwiResource();
        final Set<String> uuids = new HashSet<>(1);
        uuids.add(eventUrl.getElementId());
        mCache.deleteViwiData(resource, uuids);
        for (ViwiClientHandler viwiClientHandler : getHandlersMap(resource).keySet()) {
            viwiClientHandler.onViwiDataDeleted(resource, uuids);
        }
    }

    private boolean isSingleElementData(DataEventObject dataEventObject) {
        return dataEventObject.getData() instanceof Map;
    }

    private boolean isDataPresent(DataEventObject dataEventObject) {
        return dataEventObject != null && dataEventObject.getData() != null;
    }

    /**
     * Ignores events for other service ids and events without a code. 410 means the element is
     * gone, and 504 re-subscribes the same element, or the resource, after 1000 ms. Any other code
     * is forwarded to handlers as a SUBSCRIBE response.
     */
    private void handleErrorResponse(String message) {
        Log.d(mLogTag, "[WS] Error object received from web socket for message: " + message);
        final ErrorEventObjectJsonConverter errorEventObjectJsonConverter = new ErrorEventObjectJsonConverter();
        final ErrorEventObject errorEventObject = (ErrorEventObject) errorEventObjectJsonConverter.fromJsonString(message);
        if (errorEventObject != null) {
            final EventUrl eventUrl = decodeAndRemoveQueryParams(errorEventObject.getEvent());
            if (eventUrl != null) {
                final String eventServiceId = eventUrl.getServiceId();
                if (eventServiceId == null || !eventServiceId.equals(mViwiServiceDefinition.getServiceId())) {
                    Log.e(mLogTag, "[WS] Received ServiceId: " + eventUrl.getServiceId() + ", Expected: " + mViwiServiceDefinition.getServiceId());
                    return;
                }

                final Integer errorCode = errorEventObject.getCode();
                if (eventUrl.isValid() && errorCode != null) {
		    switch (errorEventObject.getCode()) {
                        case 410:
                            handleDelete(eventUrl);
                            break;
                        case 504:
                            Log.e(mLogTag, "[WS] 504 error occured. Re-subscribing in "+ RESUBSCRIBE_DELAY_MS +"ms for " + errorEventObject.getEvent());
                            final ViwiResource viwiresource = eventUrl.toViwiResource();
                            mHandler.postDelayed(() -> {
                                // isAutoSubscribed is evaluated when the delayed task runs, not
                                // when the error arrived.
                                subscribe(viwiresource, eventUrl.getElementId(), isAutoSubscribed(viwiresource));
                            }, RESUBSCRIBE_DELAY_MS);
                            break;
                        default:
                            final ViwiResource viwiResource = eventUrl.toViwiResource();
                            if (viwiResource != null) {
                                sendViwiResponseForClientHandlers(viwiResource, ViwiRequestMethod.SUBSCRIBE, errorCode);
                            }
                            break;
                    }
                } else {
                    Log.w(mLogTag, "[WS] Wrong error response received. EventUrl=" + eventUrl + ", errorCode=" + errorCode);
                }
            }
        }
    }


    /**
     * Parses a decoded event path: the text before '#', then before '?', is kept, and its
     * '/'-separated segments give the service, resource and element ids. Example:
     * "/svc/res/id?x=1#3" gives svc, res and id. "/svc/res/" gives no element id because
     * String.split drops trailing empty strings, which makes it a resource-level event, and "/"
     * alone marks the root.
     */
    private class EventUrl {
        private String serviceId;
        private String resourceId;
        private String elementId;
        private final String url;
        private boolean isRootSubscription;

        public EventUrl(final String sourceUrl) {
            String splitUrl = sourceUrl.split("#")[0];
            splitUrl = splitUrl.split(Pattern.quote("?"))[0]; // remove query params
            this.url = splitUrl;
            parseElements(splitUrl);
        }

        /**
         * Needs both ids and no element id; a path holding only a service id is neither
         * element-level nor resource-level.
         */
        public boolean isResourceLevelNotification() {
            return serviceId != null && resourceId != null && elementId == null;
        }

        private void parseElements(final String url) {
            if (url != null) {
                if ("/".equals(url)) { //root resource
                    isRootSubscription = true;
                } else {
                    final String[] levels = url.split("/");
                    if (levels.length > 1) { //it is expected that url will start with "/" but to be sure we skip the first empty String part
                        serviceId = levels[1];
                    }

                    if (levels.length > 2) {
                        resourceId = levels[2];
                    }

                    if (levels.length > 3) {
                        elementId = levels[3];
                    }
                }
            }
        }

        public String getServiceId() {
            return serviceId;
        }

        public String getElementId() {
            return elementId;
        }

        public boolean isValid() {
            return url != null;
        }

        @Override
        public String toString() {
            return url;
        }

        /**
         * The root maps to CSM_SERVICE_REGISTRY. Otherwise the resource id is looked up in
         * mIdToResourceMapping, so only resources subscribed through this client resolve, and a
         * foreign service id gives null.
         */
        public ViwiResource toViwiResource() {
            if (isValid()) {
                if (isRootSubscription) {
                    return ViwiResource.CSM_SERVICE_REGISTRY;
                } else if (serviceId.equals(mViwiServiceDefinition.getServiceId())) {
                    return mIdToResourceMapping.get(resourceId);
                }
            }
            return null;
        }
    }

    /**
     * Closes any open session, then stops the WebSocket client; a failure to stop is only logged,
     * so shutdown continues.
     */
    private void stopSocket() {
        if (mViwiServiceClientSocketConnector.isConnected()) {
            mViwiServiceClientSocketConnector.getSession().close();
        } else {
            Log.w(mLogTag, "Cannot close session - WebSocket is not connected");
        }

        if (mSocketClient.isStarted()) {
            try {
                mSocketClient.stop();
            } catch (Exception ex) {
                Log.e(mLogTag, "Error in Websocket Client stopping", ex);
            }
            Log.d(mLogTag, "Websocket Client is stopped");
        }
    }

    /**
     * Percent-decodes the event as UTF-8, where '+' becomes a space, and wraps the result in an
     * EventUrl. A null event makes URLDecoder throw NullPointerException, which is turned into a
     * null result.
     */
    private EventUrl decodeAndRemoveQueryParams(String encodedUrl) {
        String decodedUrl = encodedUrl;
        try {
            decodedUrl = URLDecoder.decode(encodedUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.w(mLogTag, "eventURL was not encoded" + encodedUrl );
        } catch (NullPointerException e) {
            Log.e(mLogTag, "Event URL is null: " + encodedUrl + " " + e.getMessage());
            return null;
        }
        if (decodedUrl == null) {
            return null;
        }
        return new EventUrl(decodedUrl);
    }

    /**
     * When unregistered, the resource's handlers are told 503. When registered but disconnected,
     * reconnection is started and this request is not sent. Only the connected case sends
     * anything.
     */
    private boolean sendWebSocketRequest(final SubscribeObject subscribeObject, final ViwiResource viwiResource) {
        boolean webSocketRequestSent = false;

        if (isServiceRegisteredInServiceRegistry()) {
            if (mViwiServiceClientSocketConnector.isConnected()) {
                webSocketRequestSent = sendSubsrcibeObject(subscribeObject);
            } else {
                Log.w(mLogTag, "[WS] There is no Websocket connection to viwi service.");
                startWebSocketReconnectionTask();
            }
        } else {
            Log.w(mLogTag, "[WS] ViwiService is not registered in ServiceRegistry. Subscription request will be sent by onWebSocketConnect");
            sendViwiResponseForClientHandlers(viwiResource, ViwiRequestMethod.SUBSCRIBE, 503);

        }
        return webSocketRequestSent;
    }

    /**
     * Sending is asynchronous: true means the JSON was handed to the remote endpoint, and write
     * errors are reported later to wsCallback.
     */
    private boolean sendSubsrcibeObject(final SubscribeObject subscribeObject) {
        Log.d(mLogTag, "[WS] Sending " + subscribeObject);
        final RemoteEndpoint remote = mViwiServiceClientSocketConnector.getRemote();
        boolean subscribeObjectSent = true;
        if (remote != null) {
            final String subscribeObjectJson = mSubscribeConverter.toJsonString(subscribeObject);
            remote.sendString(subscribeObjectJson, wsCallback);
        } else {
            Log.e(mLogTag, "[WS} Remote was null. " + subscribeObject + " was no sent");
            subscribeObjectSent = false;
        }
        return subscribeObjectSent;
    }

    /**
     * Returns null when any argument is null or when the request times out or fails. An interrupt
     * is passed up so the caller can schedule a retry. The body is JSON in UTF-8, and Accept
     * carries the service-specific media type.
     */
    protected ContentResponse sendHttpRequest(final HttpMethod httpMethod, final String requestUrl, final String jsonMessage) throws InterruptedException {
        if (parametersNotValid(httpMethod, requestUrl, jsonMessage)) {
            String jsonMessageLength = (jsonMessage == null) ? "null" : String.valueOf(jsonMessage.length());
            final String msg = "Failed executing sendHttpRequest because of invalid parameters: " +
                    "HttpMethod= " + httpMethod +
                    ", requestUrl= " + requestUrl +
                    ", jsonMessage length= " + jsonMessageLength;
            Log.e(mLogTag, msg);
            return null;
        }

        StringContentProvider stringContentProvider = new StringContentProvider(HEADER_APPLICATION_JSON_STR, jsonMessage, StandardCharsets.UTF_8);
        ContentResponse response = null;
        try {
            response = mHttpClient.newRequest(requestUrl).method(httpMethod).content(stringContentProvider).accept(mAcceptHeader).send();
            Log.d(mLogTag, "HTTP response status code: " + response.getStatus());
        } catch (TimeoutException | ExecutionException e) {
            Log.e(mLogTag, "HTTP Request failed to : " + requestUrl + ": " + e.getMessage());
        }
        return response;
    }

    private boolean parametersNotValid(HttpMethod httpMethod, String requestUrl, String jsonMessage) {
        return httpMethod == null || requestUrl == null || jsonMessage == null;
    }

    /**
     * Waits for the connect future on the calling thread. On an open session, WS_CONNECTED true is
     * published and a ping task with a 3000 ms delay is attached to the connector. Any failure
     * publishes false and returns null. The retry task ignores the returned session and checks the
     * connector instead.
     */
    private Session newWebSocketConnectionRequest() {

        if (mServiceUrl == null) {
            Log.e(mLogTag, "[WS] Failed to establish ws connection for null service url");
            return null;
        }

        final String wsUrl = mServiceUrl.getWsUrl();
        try {
            Log.d(mLogTag, "[WS] WebSocketConnectionRequest attempt to send ClientUpgradeRequest");

            ClientUpgradeRequest upgradeRequest = new ClientUpgradeRequest();
            upgradeRequest.setHeader(HttpHeader.USER_AGENT.asString(), getUserAgentFieldOrNull());
            Future<Session> future = mSocketClient.connect(mViwiServiceClientSocketConnector, new URI(wsUrl), upgradeRequest);
            if (future == null) {
                Log.e(mLogTag, "[WS] Failed to establish ws connection for " + wsUrl  + " Reason: no response");
                return null;
            }
            final Session session = future.get();
            if (session == null || !session.isOpen()) {
                Log.e(mLogTag, "[WS] Failed to establish ws connection for " + wsUrl + " Reason: session is closed");
                notifyViwiServiceStatus(ViwiCommunicationState.WS_CONNECTED, false);
                return null;
            }

            Log.d(mLogTag, "[WS] Established ws connection for " + wsUrl);
            notifyViwiServiceStatus(ViwiCommunicationState.WS_CONNECTED, true);
            final WebSocketEndpointPingTask webSocketEndpointPingTask = new WebSocketEndpointPingTask(this, mHandler, session, MOD_JAVA_PING_DELAY);
            mViwiServiceClientSocketConnector.setWebSocketPingTask(webSocketEndpointPingTask);
            return session;

        } catch (InterruptedException | ExecutionException | IOException | URISyntaxException | IllegalStateException ex) {
            Log.e(mLogTag, "[WS] Failed to establish ws connection for " + wsUrl + " Reason: " + ex);
            notifyViwiServiceStatus(ViwiCommunicationState.WS_CONNECTED, false);
        }
        return null;
    }

    /**
     * Concatenates the prefix, the device diagnostic address and, when the HTTP client has a
     * User-Agent, "/" plus its value; e.g. address X and agent A give "MOD4CSJAVAX/A".
     */
    private String getUserAgentFieldOrNull() {
        HttpField userAgentField = mHttpClient.getUserAgentField();
        final String ecuType = SystemConfigData.getInstance().getDeviceDiagnosticAddress();
        return "MOD4CSJAVA" + ecuType + ((userAgentField != null) ? "/" + userAgentField.getValue() : "");
    }

    /**
     * An interrupt ends the wait early and is only logged, so mHandler may still be null when
     * startServiceClient returns.
     */
    private void waitForHandlerInitialization() {
        try {
            // ServiceClient start() and onLooperPrepared needs to be executed after each other fast,
            // i.e. wait for handler initialization
            mCountDownLatch.await();
        } catch (InterruptedException e) {
            Log.d(mLogTag, "Error occured waiting for handler", e);
        }
    }

    /**
     * Example: service id svc with version "v1.2" gives "application/svc.v1.2+json", and a null or
     * empty version gives "application/svc+json". Every 'v' in the version string is removed
     * before ".v" is put in front.
     */
    protected String getAcceptFieldValueForHeaderOfHttpRequest() {
        final String serviceVrsion = mViwiServiceDefinition.getServiceVersion();
        final String headerValue = String.format("application/%s%s+json",
            mViwiServiceDefinition.getServiceId(),
            (null == serviceVrsion || serviceVrsion.isEmpty())
                ? ""
                : ".v" + serviceVrsion.replace("v", ""));

        Log.d(mLogTag, "Http Request header value of Accept = " + headerValue);
        return headerValue;
    }

    /**
     * Acts only for definitions in the diagnostic table. If the diagnostic service already exists,
     * the manager is created now. Otherwise a services-ready observer creates it when
     * SERVICES_STARTUP_READY arrives, possibly on another thread, which is why the field is
     * volatile.
     */
    private void subscribeToDiagnosticServiceStartUp() {
        if (VIWI_SERVICE_DEFINITION_TO_DIAGNOSTIC_SERVICE_STATE.containsKey(mViwiServiceDefinition)) {
            final Runnable onDiagnosticServiceStartUp = () -> {
                mDiagnosticManagerIntern = new DiagnosticManagerIntern();
                Log.d(mLogTag, "subscribeToDiagnosticServiceStartUp()");
            };

            if (null == ServiceManager.getSystemService("diagnosticService")) {
                final IServiceMangagerObserver observer = (IServiceMangagerObserver) ServiceManager.getSystemServiceInterfaceEx("serviceManagerObserver");
                observer.addServicesReadyObserver(Arrays.asList("diagnosticService"), (channel, id, message, metaData) -> {
                    if (SystemPubSubId.ModSystemState.SERVICES_STARTUP_READY.equals(id)) {
                        onDiagnosticServiceStartUp.run();
                    }
                });
            } else {
                onDiagnosticServiceStartUp.run();
            }
        }
    }

    /**
     * Debounce runnable for one resource: notifyHandlers posts it, and it flushes that resource's
     * buffer when it fires.
     */
    private class NotificationTask implements Runnable {

        private ViwiResource mResource;

        public NotificationTask(ViwiResource viwiResource) {
            mResource = viwiResource;
        }

        @Override
        public void run() {
            if (mBufferedObjectsToNotify.containsKey(mResource)) {
                notifyClientHandlersWithBufferedValues(mResource);
            }
        }
    }

    /**
     * Captures a request for both the waiting queue and interrupt retries; subclasses can read the
     * method, transaction id, objects and handler.
     */
    protected class RequestRunnable implements Runnable {

        protected ViwiRequestMethod method;
        private ViwiResource resource;
        protected int transactionId;
        protected Set<ViwiObject> viwiObjects;
        private Set<String> uuids;
        private Map<String, String> urlParameterMap;
        protected ViwiClientHandler viwiClientHandler;
        /**
         * Counts the attempts left plus one. With a retry amount of 3 it starts at 4: three
         * interrupted runs are reposted after httpRequestRetryDelay, the fourth resets it to 4 and
         * waits twenty times that delay, and the cycle repeats.
         */
        private int retryCounter = httpRequestRetryAmount + 1;

        /**
         * The public form carries no URL parameters, so GET requests built with it use only the
         * size limit.
         */
        public RequestRunnable(ViwiRequestMethod method, ViwiResource resource, int transactionId, Set<ViwiObject> viwiObjects, Set<String> uuids, ViwiClientHandler viwiClientHandler) {
            this.method = method;
            this.resource = resource;
            this.transactionId = transactionId;
            this.viwiObjects = viwiObjects;
            this.uuids = uuids;
            this.viwiClientHandler = viwiClientHandler;
        }

        private RequestRunnable(ViwiRequestMethod method, ViwiResource resource, int transactionId, Set<ViwiObject> viwiObjects, Set<String> uuids, ViwiClientHandler viwiClientHandler, Map<String, String> urlParameterMap) {
            this(method, resource, transactionId, viwiObjects, uuids, viwiClientHandler);
            this.urlParameterMap = urlParameterMap;
        }

        /**
         * Since performRequest drains the queue when it finishes, a queued runnable also starts
         * the next one.
         */
        @Override
        public void run() {
            try {
                performRequest(method, resource, transactionId, viwiObjects, uuids, viwiClientHandler, urlParameterMap);
            } catch (InterruptedException e) {
                Log.e(mLogTag, "Trying to retry request for resource: " + resource + ". TransactionId = " + transactionId );
                retryIfServiceIsAvailable();
            }
        }

        /**
         * While the service is registered, the runnable reposts itself after a delay. Otherwise it
         * goes back into the queue, to run again once sendPendingPublishRequests sees a
         * registration.
         */
        protected void retryIfServiceIsAvailable() {
            if(isServiceRegisteredInServiceRegistry()) {
                retryCounter--;
                if(retryCounter > 0) {
                    mHandler.postDelayed(this, httpRequestRetryDelay);
                } else {
                    retryCounter = httpRequestRetryAmount + 1;
                    mHandler.postDelayed(this, httpRequestRetryDelay * 20);
                }
            } else {
                mQueue.add(this);
            }
        }
    }

}
