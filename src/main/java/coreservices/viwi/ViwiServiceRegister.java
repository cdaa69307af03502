/*
 * Registers named ViWi service descriptions with an HTTP service registry (the MIB), then opens a
 * WebSocket to the same host once every service has an id. start subscribes to network status
 * messages and requests the current status. When the listener sees the MIB as awake, it schedules
 * a 10-second timer that runs sendRegistrationMessages over a snapshot of the registered services.
 * Each pass looks up every service with a GET and sends a PUT for any it does not find. The
 * asynchronous PUT replies come back through onPutRequestCompleteMod3. The pub/sub callbacks, the
 * timer thread and the HTTP callbacks all share the id map, the result list, the timer and the
 * in-execution flag.
 */
package coreservices.viwi;

import coreservices.configuration.SystemConfigData;
import coreservices.pubsub.Channel;
import coreservices.pubsub.ChannelIntern;
import coreservices.pubsub.MessageListener;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.SystemPubSubId;
import coreservices.viwi.configuration.ViwiSystemConfiguration;
import coreservices.viwi.serviceregistry.ViwiServiceRegisterResponseListener;
import coreservices.viwi.serviceregistry.ViwiServiceRegistrationResponseModel;
import coreservices.viwi.sockets.ViwiServiceRegisterSocket;
import coreservices.viwi.sockets.ViwiSocketClient;

import domain.javasystem.v1.models.EthermanNetStatusGetRespds;
import domain.javasystem.v1.models.EthermanNetStatusIndds;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mitetec.os.Bundle;
import mitetec.util.Log;
import mitetec.util.Pair;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;

import viwi.common.v1_0.jsonconverter.ResponseObjectJsonConverter;
import viwi.common.v1_0.jsonconverter.ServiceObjectJsonConverter;
import viwi.common.v1_0.jsonconverter.StatusObjectJsonConverter;
import viwi.common.v1_0.models.ResponseObject;
import viwi.common.v1_0.models.ServiceObject;
import viwi.common.v1_0.models.StatusObject;
import viwi.common.v1_0.models.StatusState;

/**
 * Registers the ViWi services at the MIB
 *
 */

public class ViwiServiceRegister {
    private static final String LOG_TAG = ViwiServiceRegister.class.getSimpleName();

    /**
     * Default registry base URL, used when none was set. It ends with a slash because service
     * names and ids are appended to it directly.
     */
    private static final String DEFAULT_REGISTRATION_HTTP_URL_MOD3 = "http://127.0.0.1:9799/";
    /**
     * Seconds that startSocket blocks waiting for the WebSocket connect future.
     */
    private static final long DEFAULT_SOCKET_TIMEOUT_SEC = 10;
    /**
     * Idle timeout applied to the WebSocket client policy each time that client is started.
     */
    private static final long SOCKET_IDLE_TIMEOUT_MS = 6000;
    /**
     * Lazily created singleton; getInstance is synchronized so only one instance is built.
     */
    private static ViwiServiceRegister instance;
    /**
     * Passed with the idle timeout to ViwiClient, so registry requests share at most one
     * connection per destination.
     */
    private static final int MAX_CONNECTIONS_PER_DESTINATION = 1;
    private static final int CONNECTION_IDLE_TIMEOUT_MS = 10000;
    /**
     * Maps each service name to the id reported by the registry, filled from a GET lookup or a PUT
     * reply. It is cleared at the start of every pass, and its size compared to the service count
     * decides when registration has passed.
     */
    private final Map<String, String> mRegisteredServiceUuidMap = new ConcurrentHashMap<>();
    /**
     * Per-service OK statuses gathered during a pass, only while a result handler is set; a copy
     * is handed to the handler and the list is then cleared.
     */
    private final List<StatusObject> mPutRequestResultList = new CopyOnWriteArrayList<>();
    /**
     * Receives either one ERROR ResponseObject on a failed lookup or the list of statuses on
     * success; set by restartServiceRegistration and dropped once the socket is open.
     */
    private ViwiRequestResultHandler mRequestResult = null;
    /**
     * Base URL, stored lowercased by setRegistrationUrl and defaulted lazily when still null or
     * empty.
     */
    private String mRegistrationUrl;
    /**
     * Non-null only while periodic registration is scheduled; the null check in
     * startServiceRegistration keeps a second timer from being created.
     */
    private Timer mServiceRegistrationTimer = null;
    private TimerTask mServiceRegistrationTimerTask = null;
    private final ServiceObjectJsonConverter mServiceObjectJsonConverter =
                        new ServiceObjectJsonConverter();
    private final ViwiClient mClient;
    private final ViwiSocketClient mSocketClient = new ViwiSocketClient();
    private final ClientUpgradeRequest mSocketRequest = new ClientUpgradeRequest();
    private final ViwiServiceRegisterSocket mRegisterSocket = new ViwiServiceRegisterSocket();
    /**
     * True while a pass runs, so a timer tick that arrives meanwhile returns without sending
     * anything.
     */
    private AtomicBoolean mIsServiceRegistrationInExecution = new AtomicBoolean(false);
    /**
     * WebSocket session to the registry, reused by startSocket while it is still open.
     */
    private Session mSession = null;
    private Messenger mMessenger;
    private final NetStatusMessageListener mNetStatusMessageListener = new NetStatusMessageListener();

    /**
     * Makes repeated start calls subscribe only once and makes stop undo that only after a start.
     */
    private boolean mInitialisationDone = false;
    private final AtomicBoolean mMibAwake = new AtomicBoolean(false);
    /**
     * Services to register, keyed by name; the key is the ?name= lookup value and the suffix of
     * the PUT URL.
     */
    private final Map<String, ServiceObject> mRegisterServiceMap = new ConcurrentHashMap<>();
    /**
     * Read once at construction; when set, start returns at once, so nothing is subscribed or
     * registered.
     */
    private final boolean mDisableViwiServiceRegisterMod3 = SystemConfigData.getInstance()
                           .isFeatureFlagSet(SystemConfigData.FeatureFlags.DISABLE_RNP_REGISTRATION_MOD3);

    private ViwiServiceRegister() {
        this(new Messenger());
    }

    /**
     * Lets a caller supply the Messenger; getInstance builds one with a new Messenger.
     */
    ViwiServiceRegister(Messenger messenger) {
        mMessenger = messenger;
        mClient = new ViwiClient("ViwiServiceRegister", MAX_CONNECTIONS_PER_DESTINATION, CONNECTION_IDLE_TIMEOUT_MS);
    }

    public static synchronized ViwiServiceRegister getInstance() {
        if (instance == null) {
            instance = new ViwiServiceRegister();
        }
        return instance;
    }

    /**
     * The first call, or the first after stop, starts the HTTP client and subscribes. Every call
     * publishes a status request, and the answer reaches NetStatusMessageListener. With the MOD4
     * flag set, no subscription is made, so that answer is not handled here.
     */
    public void start() {
        if (mDisableViwiServiceRegisterMod3) {
            Log.d(LOG_TAG, "R&P is disabled by feature flag - Viwi Service Registration is disabled.");
            return;
        }

        Log.d(LOG_TAG, "Start Service Registration");
        if (!mInitialisationDone) {
            mClient.start();
            if (!SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.VIWI_SERVICE_REGISTRY_MOD4)){
                mMessenger.subscribe(ChannelIntern.ETHERMAN_CHANNEL, SystemPubSubId.NetStatus.ETHERMAN_NET_STATUS_GET_RESP, mNetStatusMessageListener);
                mMessenger.subscribe(ChannelIntern.ETHERMAN_CHANNEL, SystemPubSubId.NetStatus.ETHERMAN_NET_STATUS_IND, mNetStatusMessageListener);
            }
            mInitialisationDone = true;
        }
        // Registration itself is not started here; it begins only when the status answer reports
        // the MIB awake.
        mMessenger.publish(ChannelIntern.ETHERMAN_CHANNEL, SystemPubSubId.NetStatus.ETHERMAN_NET_STATUS_GET_REQ, null);
    }

    /**
     * Stops the HTTP client, unsubscribes and marks the MIB as not awake. The timer is stopped
     * even when start never ran.
     */
    public void stop() {
        Log.d(LOG_TAG, "Stop Service Registration");
        if (mInitialisationDone) {
            mClient.stop();
            if (!SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.VIWI_SERVICE_REGISTRY_MOD4)) {
                mMessenger.unsubscribe(ChannelIntern.ETHERMAN_CHANNEL, SystemPubSubId.NetStatus.ETHERMAN_NET_STATUS_GET_RESP, mNetStatusMessageListener);
                mMessenger.unsubscribe(ChannelIntern.ETHERMAN_CHANNEL, SystemPubSubId.NetStatus.ETHERMAN_NET_STATUS_IND, mNetStatusMessageListener);
            }
            mInitialisationDone = false;
            mMibAwake.set(false);
        }
        stopServiceRegistrationTimer();
    }

    /**
     * Stores or replaces the description under its name and returns false for a null or empty name
     * or a null object. A service added while the timer runs is only picked up when
     * startServiceRegistration takes a new snapshot.
     */
    public boolean addService(String serviceName, ServiceObject  registerMessageObject) {
        if(null == serviceName || serviceName.isEmpty()){
            Log.w(LOG_TAG, "addService: No valid serviceName");
            return false;
        }
        if(null == registerMessageObject) {
            Log.w(LOG_TAG,"addService: registerMessageObject is null");
            return false;
        }
        mRegisterServiceMap.put(serviceName, registerMessageObject);
        Log.d(LOG_TAG,"addService: " + serviceName);
        return true;
    }

    public void removeServices(){
        // For every entry a DELETE is tried first, and the entry is removed from the map whether
        // or not that DELETE succeeded; the ConcurrentHashMap iterator supports remove.
        Iterator<Map.Entry<String, ServiceObject>> it = mRegisterServiceMap.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, ServiceObject> service = it.next();
            final String serviceName = service.getKey();
            deregisterService(serviceName);
            it.remove();
            Log.d(LOG_TAG,"service is removed = " + serviceName);
        }
    }

    public void deregisterService(String serviceName) {
        if(mRegisteredServiceUuidMap.containsKey(serviceName)) {
            String serviceId = mRegisteredServiceUuidMap.get(serviceName);

            if(null == serviceId || serviceId.isEmpty()){
                Log.w(LOG_TAG, "de-register service: No valid serviceId for service = " + serviceName);
                return;
            }

            String url = mRegistrationUrl + serviceId;
            Log.d(LOG_TAG, "De-Register Service  via DELETE request ServiceName: " + serviceName + " url: " + url);
            if(sendDeRegistrationMessage(url, mClient.getHttpClient())) {
                mRegisteredServiceUuidMap.remove(serviceName);
            }
        } else {
            Log.w(LOG_TAG, "service is not registered with servicename = " + serviceName);
        }
    }

    /**
     * A null or empty URL keeps the previous value; the whole URL, path included, is lowercased.
     */
    public void setRegistrationUrl(String url) {
        if(null == url || url.isEmpty()){
            Log.w(LOG_TAG, "setRegistrationUrl: No valid url");
            return;
        }
        mRegistrationUrl = url.toLowerCase();
    }

    /**
     * Keeps the handler and re-requests the network status, so a new registration runs through the
     * same listener path as after start.
     */
    public synchronized void restartServiceRegistration(ViwiRequestResultHandler requestResult) {
        Log.d(LOG_TAG, "Restart Service Registration");
        if (!mInitialisationDone) {
            Log.w(LOG_TAG, "restartServiceRegistration: No Start was called");
            return;
        }
        setRequestResultHandler(requestResult);
        mMessenger.publish(ChannelIntern.ETHERMAN_CHANNEL, SystemPubSubId.NetStatus.ETHERMAN_NET_STATUS_GET_REQ, null);
    }

    private void setRequestResultHandler(ViwiRequestResultHandler requestResult) {
        mRequestResult = requestResult;
    }

    /**
     * Callers in the listener stop any timer first, so each awake message restarts registration
     * with a fresh snapshot. An empty service map schedules nothing.
     */
    private synchronized void startServiceRegistration() {
        if (null == mRegistrationUrl || mRegistrationUrl.isEmpty()) {
           mRegistrationUrl = DEFAULT_REGISTRATION_HTTP_URL_MOD3;
        }

        if (mRegisterServiceMap.isEmpty()) {
            Log.w(LOG_TAG, "No Service Registration started: RegisterServiceMap is empty");
            return;
        }
        // Snapshot copy, so the timer task works on a fixed set even if addService or
        // removeServices change the live map.
        final Map<String, ServiceObject> serviceMap = new HashMap<>(mRegisterServiceMap);
        if (null == mServiceRegistrationTimer) {
            mServiceRegistrationTimer = new Timer();
            mServiceRegistrationTimerTask = new TimerTask() {
                // Captured when the task is created and used only to log the elapsed time per run.
                private final long startTime = System.currentTimeMillis();

                @Override
                public void run() {
                    // Timer.cancel does not interrupt a task already executing, so a pass from a
                    // cancelled timer can still be running when a new timer fires.
                    if (mIsServiceRegistrationInExecution.get()) {
                        Log.w(LOG_TAG, "Servicer registration is in execution therefore this execution request is rejected.");
                        return;
                    }
                    // Restarts the HTTP client that an earlier pass stopped after a request
                    // timeout.
                    if (!mClient.isHttpClientRunning()) {
                        mClient.start();
                    }
                    long estimatedTime = System.currentTimeMillis() - startTime;
                    Log.d(LOG_TAG, "Service Registration Time: " + (estimatedTime / 1000) + "sec");
                    sendRegistrationMessages(mRegistrationUrl, serviceMap, mClient);
               }
            };
            Log.d(LOG_TAG, "Start ServiceRegistrationTimer for interval of 10sec");
            // Runs once immediately and then with a fixed delay of 10000 ms after each run, until
            // the timer is cancelled.
            mServiceRegistrationTimer.schedule(mServiceRegistrationTimerTask, 0, 10000L);
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is nulled for
     * startServiceRegistration to create a new one.
     */
    private synchronized void stopServiceRegistrationTimer() {
        if (null != mServiceRegistrationTimer) {
            Log.d(LOG_TAG, "Stop Service Registration Timer");
            mServiceRegistrationTimer.cancel();
            mServiceRegistrationTimer.purge();
            mServiceRegistrationTimer = null;
        }
    }

    /**
     *  Sends registration service messages; in case of already registered service, the service uuid will be returned by MIB
     * @param url the http PUT request url
     * @param serviceMap the ServiceObject map
     * @param viwiClient the HttpClient with GET and PUT method
     */
    private void sendRegistrationMessages(String url, Map<String, ServiceObject> serviceMap, final ViwiClient viwiClient) {

        // Every return below clears this flag again. Clearing the id map means each pass rebuilds
        // the ids from scratch, and until it does, isServiceRegistered and getServiceId find
        // nothing.
        mIsServiceRegistrationInExecution.set(true);
        mRegisteredServiceUuidMap.clear();

        // The GET lookup below blocks for up to 9 seconds per service. A non-200 status, a
        // non-JSON response or an exception ends the whole pass, and the next tick retries.
        for(Map.Entry<String, ServiceObject> entry : serviceMap.entrySet()) {
            //Check service via a GET url?name=servicename
            boolean serviceRegistrationAlreadyDone = false;
            try {
                Log.d(LOG_TAG, "MSG VEH VIWI REG TO: [" + entry.getKey() + "] GET: " + url + "?name=" + entry.getKey());
                final ContentResponse httpGetResponse = viwiClient.getHttpClient()
                        .newRequest(url + "?name=" + entry.getKey())
                        .timeout(9L, TimeUnit.SECONDS)
                        .send();
                final int status = httpGetResponse.getStatus();
                // A null media type becomes "" so the comparison below rejects it instead of
                // failing.
                final String type = null == httpGetResponse.getMediaType() ? "" : httpGetResponse.getMediaType();

                Log.d(LOG_TAG, "MSG VEH VIWI REG FROM: [" + entry.getKey() + "] Status = " + status + ", MediaType = " + type);

                if (status != 200 || !"application/json".equalsIgnoreCase(type)) { //Service Registry not found in MIB
                    Log.w(LOG_TAG, entry.getKey() + ": No MIB service registry available [HTTP Status = " + status + ", mediaType = " + type + "]");
                    mIsServiceRegistrationInExecution.set(false);
                    return;
                }

                final String content = httpGetResponse.getContentAsString();
                if (null != content) {
                    Log.d(LOG_TAG, "MSG VEH VIWI REG FROM: [" + entry.getKey() + "] Status = " + status + " JSON msg length = " + content.getBytes().length);

                    // The lookup data is expected to be an array of maps, each converted to a
                    // ServiceObject. The first one whose name equals the key supplies the recorded
                    // id, and items of any other shape are skipped.
                    final Object contentObject = new ResponseObjectJsonConverter().fromJsonString(content);
                    if (contentObject instanceof ResponseObject) {
                        final ResponseObject responseObject = (ResponseObject) contentObject;

                        final Object  responseObjectData   = responseObject.getData();
                        final StatusState responseObjectStatus = responseObject.getStatus();
                        // With a missing array, a non-OK status or an empty array, nothing is
                        // recorded, and the code goes on to PUT this service.
                        if (responseObjectData instanceof Object[] && responseObjectStatus != null && responseObjectStatus.equals(StatusState.OK)) {
                            final Object[] responseDataArray = (Object[]) responseObjectData;

                            if (responseDataArray.length == 0) { //response Data empty
                                Log.w(LOG_TAG, "MSG VEH VIWI REG: " + entry.getKey() + " is not registered");
                            } else {
                                for (final Object dataItem : responseDataArray) {
                                    if (!(dataItem instanceof Map)) {
                                        continue;
                                    }

                                    final Object dataItemObject = mServiceObjectJsonConverter.fromJsonMap((Map)dataItem);
                                    if (!(dataItemObject instanceof ServiceObject)) {
                                        continue;
                                    }


                                    final ServiceObject service = (ServiceObject) dataItemObject;
                                    final String serviceName = null == service.getName() ? "" : service.getName();
                                    // Exact, case-sensitive match against the map key.
                                    if (entry.getKey().contentEquals(serviceName)) {
                                        Log.d(LOG_TAG, "MSG VEH VIWI REG: " + entry.getKey() + " is already registered with uuid " + service.getId());
                                        mRegisteredServiceUuidMap.put(service.getName(), service.getId());
                                        serviceRegistrationAlreadyDone = true;
                                        if (null != mRequestResult) {
                                            final StatusObject statusObject = new StatusObject();
                                            // Always OK at this point, because the branch above
                                            // required StatusState.OK.
                                            statusObject.setStatus(responseObjectStatus);
                                            statusObject.setMessage(entry.getKey());
                                            mPutRequestResultList.add(statusObject);
                                        }
                                        break;
                                    }
                                }
                            }
                        } else { //No correct status
                            Log.w(LOG_TAG, entry.getKey() + ": Response state error = " + responseObject.toString());
                        }
                    } else { //No valid data
                        Log.w(LOG_TAG, entry.getKey() + ": No data as ResponseObject");
                    }
                } else {
                    Log.w(LOG_TAG, entry.getKey() + ": No response content");
                }

            } catch (InterruptedException | ExecutionException | TimeoutException ex) {
                // A null exception message is logged as "TimeOut". On any of these exceptions, the
                // handler gets a single ERROR ResponseObject with code 503 and the pass ends.
                String errorMsg = ex.getMessage();
                if (errorMsg == null) {
                    errorMsg = "TimeOut";
                }
                Log.w(LOG_TAG,"MSG VEH VIWI REG FROM: [" + entry.getKey() + "] No MIB service registry available - reason: " + errorMsg);
                //Report the failure to the request result handler
                if (null != mRequestResult) {
                    ResponseObject responseObject = new ResponseObject();
                    responseObject.setStatus(StatusState.ERROR);
                    responseObject.setMessage("No MIB service registry available");
                    responseObject.setCode(503);
                    mRequestResult.set(responseObject);
                }

                // In case of Timeout we have to stop the Http Client for the clean up of connections
                if (ex instanceof TimeoutException && viwiClient.isHttpClientRunning()) {
                    Log.w(LOG_TAG,"Request Timeout - Http client is stopped for cleanup connections");
                    // The timer task restarts the client on its next run.
                    viwiClient.stop();
                }
                mIsServiceRegistrationInExecution.set(false);
                return;
            }

            // Checked after each lookup, before this entry's PUT, and PUT replies from this pass
            // can add ids at the same time. For a snapshot of 3 services all found by GET, it
            // matches after the third lookup. The timer is stopped and the handler dropped only if
            // the socket opens; otherwise the timer runs another pass.
            if (serviceMap.size() == mRegisteredServiceUuidMap.size()) {
                if(null != mRequestResult) {
                    mRequestResult.set(new ArrayList<Object>(mPutRequestResultList));
                    mPutRequestResultList.clear();
                }

                Log.d(LOG_TAG, "MSG VEH VIWI REG: Service Registration PASSED");
                if (startSocket()) {
                    stopServiceRegistrationTimer();
                    mRequestResult = null;
                }
                mIsServiceRegistrationInExecution.set(false);
                return;
            }

            // Already registered, so no PUT is sent.
            if (serviceRegistrationAlreadyDone) {
                continue;
            }

            // A serialization failure skips only this service, so its id is never recorded and the
            // counts never match.
            final String serviceObjectJson = mServiceObjectJsonConverter.toJsonString(entry.getValue());
            if (null == serviceObjectJson) {
                Log.e(LOG_TAG, entry.getKey() + ": Error - JSON convertation error");
                continue;
            }

            // The PUT is asynchronous: the listener is given the service name and
            // onPutRequestCompleteMod3, and this loop goes on without waiting for the reply.
            try {
                final StringContentProvider httpPutContent = new StringContentProvider(serviceObjectJson);
                final String serviceRegistrationUrl = getServiceRegistrationURL(url, entry.getKey());
                if (serviceRegistrationUrl == null || serviceRegistrationUrl.isEmpty()) {
                    Log.e(LOG_TAG, entry.getKey() + ": ServiceRegistrationUrl does not exist.");
                }
                final URI httpUri = new URI(serviceRegistrationUrl);
                Log.d(LOG_TAG, "MSG VEH VIWI REG TO: [" + entry.getKey() + "] PUT: " + httpUri.toString() + "  JSON msg = " + serviceObjectJson);
                viwiClient.getHttpClient()
                        .newRequest(httpUri)
                        .method(HttpMethod.PUT)
                        .accept("application/json")
                        .content(httpPutContent)
                        .timeout(9L, TimeUnit.SECONDS)
                        .send(new ViwiServiceRegisterResponseListener(entry.getKey(), this::onPutRequestCompleteMod3));

            } catch (final URISyntaxException ex) {
                Log.e(LOG_TAG, entry.getKey() + ": Error - Wrong url", ex);
            }
        }
        // PUT replies from this pass can still arrive after the flag is cleared.
        mIsServiceRegistrationInExecution.set(false);
    }

    /**
     *  This method will be called after finished the PUT (registration) request response.
     *  The response from PUT request result provide: the service name and the uuid that was returned by MIB
     * @param serviceNameAndUuid the service name and the uuid returned by MIB
     */
    private synchronized Void onPutRequestCompleteMod3(Pair<String, String> serviceNameAndUuid) {
        // Synchronized so concurrent PUT callbacks update the id map and result list one at a
        // time. A null pair or a null uuid records nothing. The success check below compares
        // against the live service map, not the pass snapshot. It returns a null Void to fit the
        // function type that the response listener expects.
        if (null != serviceNameAndUuid) {
            String serviceName = serviceNameAndUuid.first;
            String uuid = serviceNameAndUuid.second;
            if (null != uuid) {
                mRegisteredServiceUuidMap.put(serviceName, uuid);
                Log.d(LOG_TAG, serviceName + " was registered with uuid " + uuid);
                if (null != mRequestResult) {
                    final StatusObject statusObject = new StatusObject();
                    statusObject.setStatus(StatusState.OK);
                    statusObject.setMessage(serviceName);
                    mPutRequestResultList.add(statusObject);
                }
            } else {
                Log.d(LOG_TAG, "The uuid is NULL for the service " + serviceName);
            }
        } else {
            Log.d(LOG_TAG, "Parameter is null in result of PUT request");
        }
        // Same completion steps as the check in sendRegistrationMessages. Each late reply that
        // finds the counts equal hands over results and tries the socket again.
        if (mRegisterServiceMap.size() == mRegisteredServiceUuidMap.size()) {
            if (null != mRequestResult) {
                mRequestResult.set(new ArrayList<Object>(mPutRequestResultList));
                mPutRequestResultList.clear();
            }
            Log.d(LOG_TAG, "MSG VEH VIWI REG: Service Registration PASSED");
            if (startSocket()) {
                stopServiceRegistrationTimer();
                mRequestResult = null;
            }
        }
        return null;
    }

    /**
     *
     * @param url the http de-registration request url
     * @param httpClient the HttpClient for the DELETE request
     * @return true if de-registration is passed successfully
     */
    public boolean sendDeRegistrationMessage(String url, HttpClient httpClient) {
        // A blocking DELETE with a 9-second timeout. It returns true only on status 200 and false
        // for any exception.
        try {
            ContentResponse httpGetResponse = httpClient.newRequest(url)
                    .method(HttpMethod.DELETE)
                    .timeout(9L, TimeUnit.SECONDS)
                    .send();
            if (httpGetResponse.getStatus() == 200) {
                Log.d(LOG_TAG, "Service de-registration is passed for url = " + url);
            } else {
                Log.w(LOG_TAG, "Service de-registration is failed for url = " + url);
            }
            return (httpGetResponse.getStatus() == 200);
        } catch (final Exception ex) {
            Log.e(LOG_TAG, "Error in service de-registration", ex);
        }
        return false;
    }

    public boolean isServiceRegistered(String serviceName) {
        // True only from the time a pass records the id until the next pass clears the map, or
        // until a DELETE succeeds.
        return mRegisteredServiceUuidMap.containsKey(serviceName);
    }

    /**
     * Handles both status messages the same way: when bit value 2 is set in netStatus, the MIB is
     * treated as awake and registration restarts; otherwise the socket and timer are stopped.
     * Other ids are ignored, and each payload is cast to the type expected for its id.
     */
    private class NetStatusMessageListener extends MessageListener {
        @Override
        public void onMessage(final Channel channel, final PubSubId id, final Object message, final Bundle metaData)
        {
            if (id.equals(SystemPubSubId.NetStatus.ETHERMAN_NET_STATUS_GET_RESP)) {
                final EthermanNetStatusGetRespds netStatusResp = (EthermanNetStatusGetRespds) message;
                final long netStatus = netStatusResp.getNetStatus();
                Log.d(LOG_TAG, "Get ETHERMAN_NET_STATUS_GET_RESP message with network status: " + netStatus);

                // For example, netStatus 3 (binary 11) has the bit set and counts as awake, while
                // 1 or 0 counts as offline.
                if ((netStatus & 2L) == 2L)
                {
                    Log.d(LOG_TAG, "== MIB is AWAKE ! ==");
                    mMibAwake.set(true);
                    stopServiceRegistrationTimer();
                    startServiceRegistration();
                }
                else {
                    Log.d(LOG_TAG, "== MIB is OFFLINE ! ==");
                    mMibAwake.set(false);
                    stopSocket();
                    stopServiceRegistrationTimer();
                }
            } else if (id.equals(SystemPubSubId.NetStatus.ETHERMAN_NET_STATUS_IND)) {
                final EthermanNetStatusIndds netStatusInd = (EthermanNetStatusIndds) message;
                final long netStatus = netStatusInd.getNetStatus();
                Log.d(LOG_TAG, "Get ETHERMAN_NET_STATUS_IND message with network status: " + netStatus);

                if ((netStatus & 2L) == 2L)
                {
                    Log.d(LOG_TAG, "== MIB is AWAKE ! ==");
                    mMibAwake.set(true);
                    stopServiceRegistrationTimer();
                    startServiceRegistration();
                }
                else {
                    Log.d(LOG_TAG, "== MIB is OFFLINE ! ==");
                    mMibAwake.set(false);
                    stopSocket();
                    stopServiceRegistrationTimer();
                }
            }
        }
    }

    /**
     * Returns true with no socket under MOD4, so callers treat registration as complete. A false
     * return makes callers keep the timer running so a later pass retries.
     */
    private boolean startSocket(){
        if (SystemConfigData.getInstance().isFeatureFlagSet(SystemConfigData.FeatureFlags.VIWI_SERVICE_REGISTRY_MOD4)) {
            Log.w(LOG_TAG, "REG SOCKET: MOD4 type -> no socket will be started -> return true");
            return true;
        }

        if (null == mRegistrationUrl || mRegistrationUrl.isEmpty()) {
            mRegistrationUrl = DEFAULT_REGISTRATION_HTTP_URL_MOD3;
        }
        if (null != mSession && mSession.isOpen()) {
            Log.d(LOG_TAG, "REG SOCKET: Connecting already open - "  + mSession.getRemoteAddress().toString());
            return true;
        }

        final String socketRegistrationUrl = mRegistrationUrl.replaceFirst("http","ws");

        final URI socketUri;
        try {
            socketUri = new URI(socketRegistrationUrl);
        } catch (URISyntaxException ex) {
            Log.e(LOG_TAG, "REG SOCKET: Error - Wrong url", ex);
            return false;
        }
        try {
            // The socket client is started lazily, and the idle timeout is applied after each
            // start.
            if (!mSocketClient.get().isStarted()) {
                mSocketClient.start();
                mSocketClient.get().getPolicy().setIdleTimeout(SOCKET_IDLE_TIMEOUT_MS);
            }

            final Future<Session> mSessionFuture = mSocketClient.get().connect(mRegisterSocket, socketUri, mSocketRequest);
            // Blocks the calling thread, which is the timer or an HTTP callback, for up to
            // DEFAULT_SOCKET_TIMEOUT_SEC seconds.
            mSession = mSessionFuture.get(DEFAULT_SOCKET_TIMEOUT_SEC, TimeUnit.SECONDS);
            Log.d(LOG_TAG, "MSG VEH VIWI REG SOCKET TO: Connecting to " +  socketUri.toString());
        } catch (final Exception ex) {
            Log.w(LOG_TAG, "MSG VEH VIWI REG SOCKET TO: No connection to " +  socketUri.toString() + " - MIB Socket not available - reason: ", ex);
            // On a failed connect, any open session is closed and the client stopped, so the next
            // attempt starts the client again.
            stopSocket();
            return false;
        }
        return true;
    }

    private void stopSocket() {
        // Each step checks its own state first, so calling this with nothing open does nothing.
        if (null != mSession && mSession.isOpen()) {
            mSession.close();
            mSession = null;
            Log.d(LOG_TAG, "REG SOCKET: Connecting is closed");
        }
        if (mSocketClient.get().isStarted()) {
            mSocketClient.stop();
            Log.d(LOG_TAG, "REG SOCKET: Socket Client is stopped");
        }
    }

    public boolean isMibAwake() {
        // Reflects the last status message handled and is reset to false by stop.
        final boolean mibAwake = mMibAwake.get();
        Log.d(LOG_TAG, "REG SOCKET: isMibAwake = " + mibAwake);
        return mibAwake;
    }

    public String getServiceId(final String serviceName) {
        // Null for an unknown name or while a pass is rebuilding the map.
        return mRegisteredServiceUuidMap.get(serviceName);
    }

    /**
     *
     * @param serviceName the name of the service
     * @param model the response from http registration request with all informations (status, mediaType, location, content)
     * @return the registered service id; representation of the registered service instance (e.g. the uuid)
     */
    public static String getServiceReqistrationId(final ViwiServiceRegistrationResponseModel model, final String serviceName) {
        // Returns an id only for status 200 or 201, a media type that is null or JSON, a
        // StatusObject body with status OK, and a Location header whose last segment matches the
        // uuid pattern. Every other case returns null.
        final StatusObjectJsonConverter statusObjectJsonConverter = new StatusObjectJsonConverter();
        final ViwiSystemConfiguration viwiSystemConfiguration = SystemConfigData.getInstance().getViwiSystemConfiguration();

        int status = model.getStatus();
        if (status != 200 && status != 201) { // Status is not ok
            Log.w(LOG_TAG, "MSG VEH VIWI REG FROM: [" + serviceName + "] Service registration Fail - Status = " + model.getStatus());
            return null;
        }

        String mediaType = model.getMediaType();
        if (mediaType != null && !mediaType.equalsIgnoreCase("application/json")) {
            Log.w(LOG_TAG, "MSG VEH VIWI REG FROM: [" + serviceName + "] No MIB service registry available [HTTP Status = " + status + " mediaType = " + mediaType + "]");
            return null;
        }

        final String content = model.getContent();
        if (null == content) {
            Log.w(LOG_TAG, "MSG VEH VIWI REG FROM: [" + serviceName + "] Fail - No response content");
            return null;
        }

        final Object contentObject = statusObjectJsonConverter.fromJsonString(content);
        if (contentObject != null && contentObject instanceof StatusObject) {
            final StatusObject statusObject = (StatusObject) contentObject;
            Log.d(LOG_TAG, "MSG VEH VIWI REG FROM: [" + serviceName + "] Registration response status = " + statusObject.getStatus());
            if (statusObject.getStatus() != null && statusObject.getStatus().equals(StatusState.OK)) {
                String locationHeader = model.getLocation();
                if (null == locationHeader || locationHeader.isEmpty()) {
                    Log.w(LOG_TAG, serviceName + ": Fail - No location header with uuid");
                }
                else {
                    // split drops trailing empty strings, so "/services/x/" gives last segment
                    // "x", while "/" gives an empty array and reaches the format-error branch.
                    String[] separated = locationHeader.split("/");
                    if (separated.length > 0) {
                        String uuid = separated[separated.length - 1];
                        // Default regular expression for the UUID check (lower case only)
                        String regexPattern = "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$";
                        // The default pattern accepts only lowercase hex; when the configured ViWi
                        // version equals "1.6.0", uppercase hex is accepted as well.
                        if (viwiSystemConfiguration != null) {
                            String currentViwiVersion = viwiSystemConfiguration.getViwiVersion();
                            if (null != currentViwiVersion && !currentViwiVersion.isEmpty()) {
                                if (currentViwiVersion.equals("1.6.0")) {
                                    // Regular expression for the UUID check for ViWi 1.6.0 (case insensitive)
                                    regexPattern = "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$";
                                }
                            }
                        }
                        Pattern r = Pattern.compile(regexPattern);
                        Matcher m = r.matcher(uuid);
                        if (m.matches()) {
                            return uuid;
                        } else {
                            Log.w(LOG_TAG, serviceName + ": Fail - UUID has a invalid format " + uuid);
                        }
                    } else {
                        Log.w(LOG_TAG, serviceName + ": Fail - Wrong location header format " + locationHeader);
                    }
                }
            } else { //Reason of fail
                Log.w(LOG_TAG, serviceName + ": Fail - " + statusObject.toString());
            }

        } else { //Reason of fail
            Log.w(LOG_TAG, "MSG VEH VIWI REG FROM: [" + serviceName + "] Fail - Wrong JSON content");
        }
        return null;
    }

    /**
     * Inserts no separator, so the base URL must end with "/". It returns null for a null or empty
     * url or a null name, and an empty name returns url unchanged.
     */
    public static String getServiceRegistrationURL(final String url, final String name) {
        if (null == url || url.isEmpty()) {
            Log.e(LOG_TAG, "url: Should be not empty or null");
            return null;
        } else if (null == name) {
            Log.e(LOG_TAG, "name: Should be not null");
            return null;
        }
        return url + name;
    }

}
