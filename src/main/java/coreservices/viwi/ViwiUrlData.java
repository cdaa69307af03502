package coreservices.viwi;

import coreservices.configuration.SystemConfigData;
import coreservices.viwi.configuration.ViwiSystemConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import mitetec.os.Handler;
import mitetec.os.HandlerThread;
import mitetec.util.Log;

import viwi.common.v1_0.models.ServiceObject;

/**
 * ViwiUrlData; A data management class for each Viwi URL. Subclasses acquire, control and store the data relevant to the URL.
 */
public abstract class ViwiUrlData {
    private static final String LOG_TAG = ViwiUrlData.class.getSimpleName();

    private Timer mIntervalTimer = null;
    private Timer mUpdateLimitTimer = null;
    private TimerTask mIntervalTimerTask = null;
    private TimerTask mUpdateLimitTimerTask = null;
    
    private ViwiConsts.RequestMethods mMethod;
    private String mEventUrl;
    private String mPathInfo;
    private String mElement;
    private Map<String, String[]> mParameterMap;
    private Integer mIntervalTimeMs;
    private Integer mUpdatelimitTimeMs;
    private Object mJsonPayload;
    private ViwiRequestResultHandler mRequestResultHandler;
    private ViwiDataListener mDataListener;
    private List<String> mServiceVersionList = new ArrayList<String>();
    protected final ViwiSystemConfiguration mViwiSystemConfiguration;

    /**
     * One thread per service name, shared by all ViwiUrlData instances.
     */
    private static final Map<String, SeriveHandlerThread> sHandlerThreadsMap = new ConcurrentHashMap<String, SeriveHandlerThread>();

    /**
     * Default ViwiUrlData constructor. Reads the Viwi system configuration and updates the service object.
     */
    public ViwiUrlData() {
        // Read once per instance. The static and version helpers read the configuration again on
        // each call.
        mViwiSystemConfiguration = SystemConfigData.getInstance().getViwiSystemConfiguration();
        updateServiceObject();
    }

    /**
     * Request processor for the current request, performed in the service's HandlerThread.
     */
    private final Runnable mRequestRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(LOG_TAG, "Executed in HandlerThread " + Thread.currentThread().getName());
            switch (mMethod) {
                case GET:
                    doGet(mPathInfo, mElement, mParameterMap, mRequestResultHandler);
                    break;
                case POST:
                    doPost(mPathInfo, mElement, mParameterMap, mJsonPayload, mRequestResultHandler);
                    break;
                case PUT:
                    doPut(mPathInfo, mElement, mParameterMap, mJsonPayload, mRequestResultHandler);
                    break;
                case DELETE:
                    doDelete(mPathInfo, mElement, mParameterMap, mRequestResultHandler);
                    break;
                case SUBSCRIBE: {
                    // For SUBSCRIBE the payload is the event URL. It is kept for UNSUBSCRIBE and
                    // the timers, and a null payload throws NullPointerException here.
                    mEventUrl = mJsonPayload.toString();
                    if (null != mIntervalTimeMs && mIntervalTimeMs > 0) {
                        // Check whether mIntervalTimeMs is too short
                        if (mIntervalTimeMs < 1000) {
                            // Intervals below one second are raised, e.g. 250 becomes 1000.
                            mIntervalTimeMs = 1000;
                        }
                        // Subscribe first so the first periodic message, sent with zero delay,
                        // follows the registration.
                        doSubscribe(mEventUrl, mElement, mParameterMap, mRequestResultHandler);
                        startIntervalTimer();
                    } else {
                        // A non-periodic subscription drops any earlier periodic timer, because
                        // startUpdateLimitTimer does nothing while mIntervalTimer is set.
                        stopTimers();
                        doSubscribe(mEventUrl, mElement, mParameterMap, mRequestResultHandler);
                    }
                }
                break;
                case UNSUBSCRIBE:
                    // Uses the event URL stored by the last SUBSCRIBE on this object, not this
                    // request's payload.
                    doUnsubscribe(mEventUrl, mElement, mParameterMap);
                    stopTimers();
                    break;
            }
        }
    };

    /**
     * Execute the method passed as requestMethod, using parameters passed.
     * The request is posted to a HandlerThread per service, so requests of one service are processed in order.
     * @param method REST method; one of GET, POST, PUT, DELETE, SUBSCRIBE, UNSUBSCRIBE
     * @param pathInfo Instruct to process URI
     * @param element Resource name
     * @param parameterMap Instruct parameter passed in URL parameter
     * @param intervalTime Measurement interval in milliseconds
     * @param updatelimitTime Delay in milliseconds before a non-periodic notification is sent. If not greater than 0 (zero), the notification is sent immediately.
     * @param oData Payload of the request; for SUBSCRIBE the event URL
     * @param requestResultHandler Resource handler
     * @param dataListener DataListener for subscription
     */
    public final void handleRequest(final ViwiConsts.RequestMethods method,
                                    final String pathInfo,
                                    final String element,
                                    final Map<String, String[]> parameterMap,
                                    final Integer intervalTime,
                                    final Integer updatelimitTime,
                                    final Object oData,
                                    final ViwiRequestResultHandler requestResultHandler,
                                    final ViwiDataListener dataListener) {
        // Fields are assigned on the service thread just before mRequestRunnable runs. Tasks of
        // one service run one at a time, so each request sees its own values.
        final Runnable requestTask = new Runnable() {
            @Override
            public void run() {
                mMethod = method;
                mPathInfo = pathInfo;
                mElement = element;
                mParameterMap = parameterMap;
                mIntervalTimeMs = intervalTime;
                mUpdatelimitTimeMs = updatelimitTime;
                mJsonPayload = oData;
                mRequestResultHandler = requestResultHandler;
                mDataListener = dataListener;
                mRequestRunnable.run();
            }
        };

        // Service name is the first path segment. "/media/tracks" gives second slash index 6 and
        // "media"; "/media" has no second slash (-1) and also gives "media". pathInfo must start
        // with "/", and an empty pathInfo throws StringIndexOutOfBoundsException.
        int indexService = pathInfo.indexOf("/", pathInfo.indexOf("/") + 1);
        String serviceName = null;
        if (indexService > 0) {
            serviceName = pathInfo.substring(1, indexService);
        } else {
            serviceName = pathInfo.substring(1, pathInfo.length());
        }
        // A new thread is put into the map only in onLooperPrepared, so a lookup before that point
        // returns null.
        SeriveHandlerThread serviceHandlerThread = sHandlerThreadsMap.get(serviceName);
        if (null == serviceHandlerThread) {
            serviceHandlerThread = new SeriveHandlerThread(serviceName);
            serviceHandlerThread.start();
        }
        serviceHandlerThread.postTask(requestTask);
    }

    public final static void stopAllViwiHandlerThreads() {
        Log.d(LOG_TAG, "Stop all Viwi HandlerThreads");
        // ConcurrentHashMap iteration tolerates quit() removing entries during the loop.
        for (Map.Entry<String, SeriveHandlerThread> entry : sHandlerThreadsMap.entrySet()) {
            Log.d(LOG_TAG, "Quit HandlerThread " + entry.getKey());
            entry.getValue().quit();
        }
        // quit() removes entries, so this count is the threads still registered.
        Log.d(LOG_TAG, "All Viwi HandlerThreads were stopped [Thread counts = " + sHandlerThreadsMap.size() + "]");
    }

    /**
     * REST called for the GET method.
     *
     * @param pathInfo             A requested URL
     * @param element              Requested resource element
     * @param parameterMap         Parameter map to a request
     * @param requestResultHandler Handler receiving the result of the request.
     */
    protected abstract void doGet(String pathInfo, String element, Map<String, String[]> parameterMap, ViwiRequestResultHandler requestResultHandler);

    /**
     * REST called for the POST method.
     *
     * @param pathInfo             A requested URL
     * @param element              Requested resource element
     * @param parameterMap         Parameter map to a request
     * @param jsonPayload          Parameters and URLs passed in JSON format
     * @param requestResultHandler Handler receiving the result of the request.
     */
    protected abstract void doPost(String pathInfo, String element, Map<String, String[]> parameterMap, Object jsonPayload, ViwiRequestResultHandler requestResultHandler);

    /**
     * REST called for the PUT method.
     *
     * @param pathInfo             A requested URL
     * @param element              Requested resource element
     * @param parameterMap         Parameter map to a request
     * @param jsonPayload          Parameters and URLs passed in JSON format
     * @param requestResultHandler Handler receiving the result of the request.
     */
    protected abstract void doPut(String pathInfo, String element, Map<String, String[]> parameterMap, Object jsonPayload, ViwiRequestResultHandler requestResultHandler);

    /**
     * REST called for the DELETE method.
     *
     * @param pathInfo             A requested URL
     * @param element              Requested resource element
     * @param parameterMap         Parameter map to a request
     * @param requestResultHandler Handler receiving the result of the request.
     */
    protected abstract void doDelete(String pathInfo, String element, Map<String, String[]> parameterMap, ViwiRequestResultHandler requestResultHandler);

    /**
     * REST called for registering a subscription.
     *
     * @param eventUrl             A requested URL
     * @param element              Requested resource element
     * @param parameterMap         Parameter map to a request
     * @param requestResultHandler Handler receiving the result of the request.
     */
    protected abstract void doSubscribe(String eventUrl, String element, Map<String, String[]> parameterMap, ViwiRequestResultHandler requestResultHandler);

    /**
     * REST called for unsubscribing a subscription.
     *
     * @param eventUrl      A requested URL
     * @param element       Requested resource element
     * @param parameterMap  Parameter map to a request
     */
    protected abstract void doUnsubscribe(String eventUrl, String element, Map<String, String[]> parameterMap);


    /**
     * @return All of a list of available resource of each Viwi URL data is defined
     */
    abstract public List<String> getResourceList();

    /**
     * @return Generates and returns ServiceObject of each Viwi URL data is defined.
     */
    abstract public ServiceObject getServiceObject();

    /**
     * Constructs a service object for the given service string.
     *
     * @param serviceString A service name string.
     * @return A constructed service object.
     */
    protected static ServiceObject constructCommonServiceObject(String serviceString) {
        ServiceObject serviceObject = new ServiceObject();
        serviceObject.setName(serviceString);
        serviceObject.setDescription(serviceString + " Service");
        // e.g. "media" gives description "media Service" and URI "/media/".
        serviceObject.setUri("/" + serviceString + "/");
        serviceObject.setServiceCategories(new String[]{});
        serviceObject.setPrivileges(new String[]{});
        ViwiSystemConfiguration viwiSystemConfiguration = SystemConfigData.getInstance().getViwiSystemConfiguration();
        // A port of -1 means the service has no configured port.
        if (null == viwiSystemConfiguration || viwiSystemConfiguration.getServerPort(serviceString) == -1) {
            // Fall back to the default port number
            serviceObject.setPort(29773);
        } else {
            serviceObject.setPort(viwiSystemConfiguration.getServerPort(serviceString));
        }

        return serviceObject;
    }

    /**
     * Returns the configured Viwi version.
     *
     * @return Viwi Version, or an empty string if none is configured
     */
    protected String getCurrentViwiVersion() {
        ViwiSystemConfiguration viwiSystemConfiguration = SystemConfigData.getInstance().getViwiSystemConfiguration();
        String viwiVersion = "";
        if (null == viwiSystemConfiguration) {
            return viwiVersion;
        } else {
            viwiVersion = viwiSystemConfiguration.getViwiVersion();
            if (viwiVersion == null) viwiVersion = "";
        }

        return viwiVersion;
    }

    /**
     * UrlData: Get the list of service version
     *
     * @return List of service versions
     */
    public List<String> getServiceVersionList() {
        ServiceObject serviceObj = getServiceObject();
        // Filled once, on the first call that finds versions. If none are found, the next call
        // tries again. Callers receive the internal list itself.
        if (mServiceVersionList.isEmpty() && null != serviceObj) {
            if (null != serviceObj.getVersions() && serviceObj.getVersions().length > 0) {
                mServiceVersionList.addAll(Arrays.asList(serviceObj.getVersions()));
            }
        }

        return mServiceVersionList;
    }

    /**
     * UrlData: Sends a data change notification for a subscription. Does nothing by default.
     *
     * @param eventUrl
     * @param parameterMap
     * @param isPeriodic
     * @param dataListener
     */
    protected void sendOnDataChangeMessage(String eventUrl,
                                           Map<String, String[]> parameterMap,
                                           Boolean isPeriodic,
                                           ViwiDataListener dataListener) {
    }


    /**
     * Start a timer that runs sendOnDataChangeMessage periodically every mIntervalTimeMs milliseconds.
     */
    private void startIntervalTimer() {
        // Check EventUrl
        if (null == mEventUrl || mEventUrl.isEmpty()) {
            Log.w(LOG_TAG, "No EventUrl for sendOnDataChangeMessage");
            return;
        }

        // Check DataListener
        if (null == mDataListener) {
            Log.w(LOG_TAG, "No DataListener for sendOnDataChangeMessage");
            return;
        }

        Log.d(LOG_TAG, "startIntervalTimer for " + mPathInfo + " intervalTime:" + mIntervalTimeMs.toString() + "ms");
        // Start IntervalTimer
        if (mIntervalTimer != null) {
            // Only one periodic timer may run. A repeated SUBSCRIBE replaces the old one.
            mIntervalTimerTask.cancel();
            mIntervalTimer.cancel();
        }
        mIntervalTimer = new Timer();
        mIntervalTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Fields are read at each tick, so a later request on this object changes what is
                // sent.
                sendOnDataChangeMessage(mEventUrl, mParameterMap, true, mDataListener);
            }
        };
        // Set the schedule function
        mIntervalTimer.schedule(mIntervalTimerTask, 0, mIntervalTimeMs);
    }

    /**
     * Stop the timer.
     */
    public void stopTimers() {
        Log.d(LOG_TAG, "stopSubscribeTimer for " + mPathInfo);
        if (mIntervalTimerTask != null) {
            mIntervalTimerTask.cancel();
            mIntervalTimerTask = null;
        }
        if (mIntervalTimer != null) {
            mIntervalTimer.cancel();
            // purge removes the cancelled tasks from the timer's queue.
            mIntervalTimer.purge();
            mIntervalTimer = null;
        }
        if (mUpdateLimitTimerTask != null) {
            mUpdateLimitTimerTask.cancel();
            mUpdateLimitTimerTask = null;
        }
        if (mUpdateLimitTimer != null) {
            mUpdateLimitTimer.cancel();
            mUpdateLimitTimer.purge();
            mUpdateLimitTimer = null;
        }
    }

    /**
     * Start a one-shot timer that runs sendOnDataChangeMessage after mUpdatelimitTimeMs milliseconds,
     * or send the notification immediately if no update limit is set.
     */
    protected void startUpdateLimitTimer() {

        // Check EventUrl
        if (null == mEventUrl || mEventUrl.isEmpty()) {
            Log.w(LOG_TAG, "No EventUrl for sendOnDataChangeMessage");
            return;
        }

        // Check DataListener
        if (null == mDataListener) {
            Log.w(LOG_TAG, "No DataListener for sendOnDataChangeMessage");
            return;
        }

        // Start UpdateLimitTimer
        if (mUpdateLimitTimer == null && mIntervalTimer == null) {
            if (null != mUpdatelimitTimeMs && mUpdatelimitTimeMs > 0) {
                Log.d(LOG_TAG, "startUpdateLimitTimer for " + mUpdatelimitTimeMs.toString() + "ms");
                // Timer(true) runs as a daemon thread, unlike the interval timer.
                mUpdateLimitTimer = new Timer(true);
                mUpdateLimitTimerTask = new TimerTask() {

                    @Override
                    public void run() {
                        sendOnDataChangeMessage(mEventUrl, mParameterMap, false, mDataListener);

                        // The one-shot task cancels itself and clears mUpdateLimitTimer so the
                        // next change can start a fresh timer.
                        if (mUpdateLimitTimerTask != null) {
                            mUpdateLimitTimerTask.cancel();
                        }

                        if (mUpdateLimitTimer != null) {
                            mUpdateLimitTimer.cancel();
                            mUpdateLimitTimer.purge();
                            mUpdateLimitTimer = null;
                        }
                    }
                };

                // Set the schedule function
                mUpdateLimitTimer.schedule(mUpdateLimitTimerTask, mUpdatelimitTimeMs);
            } else {
                // A null, zero or negative update limit sends the notification at once, on the
                // caller's thread.
                sendOnDataChangeMessage(mEventUrl, mParameterMap, false, mDataListener);
            }
        }

    }

    /**
     * Sets the registered service id on the service object if it has none yet.
     */
    protected void updateServiceObject() {
        ServiceObject serviceObject = getServiceObject();
        if (null != serviceObject) {
            String serviceName = serviceObject.getName();
            // An existing id is never replaced. If the service is unregistered, the id stays null
            // and a later call can set it.
            if (null != serviceName && null == serviceObject.getId()) {
                ViwiServiceRegister viwiServiceRegister = ViwiServiceRegister.getInstance();
                String uuid = viwiServiceRegister.getServiceId(serviceName);
                if (null != uuid) {
                    serviceObject.setId(uuid);
                } else {
                    Log.w(LOG_TAG, "Service " + serviceName + " is not registered yet!");
                }
            }
        }
    }

    /**
     * Runs the requests of one service in order on its own looper.
     */
    private class SeriveHandlerThread extends HandlerThread {
        private Handler mTaskHandler;
        private String mServiceName;
        private final CountDownLatch mReadyLatch = new CountDownLatch(1);

        public SeriveHandlerThread(String name) {
            super(name);
            mServiceName = name;
        }

        @Override
        public void onLooperPrepared() {
            mTaskHandler = new Handler(getLooper());
            // Registration happens on the new thread once its looper exists, so a thread found in
            // the map can always accept tasks.
            sHandlerThreadsMap.put(mServiceName, this);
            Log.d(LOG_TAG, "HandlerThread started for service " + mServiceName + " [Thread counts = " + sHandlerThreadsMap.size() + "]");
            mReadyLatch.countDown();
        }

        public void postTask(Runnable runnable) {
            try {
                // Blocks until onLooperPrepared has created mTaskHandler. Without the wait, a task
                // posted right after start() could find no handler and be dropped.
                mReadyLatch.await();
                if (null != mTaskHandler) {
                    mTaskHandler.post(runnable);
                } else {
                    Log.e(LOG_TAG, "No Handler for HandlerThread " + mServiceName);
                }
            } catch (InterruptedException ex) {
                Log.e(LOG_TAG, "HandlerThread " + mServiceName + " InterruptedException", ex);
            }
        }

        @Override
        public boolean quit() {
            // The entry is removed only when quit succeeds, so the next request for that service
            // starts a new thread.
            boolean result = super.quit();
            if (result) {
                sHandlerThreadsMap.remove(mServiceName);
            }
            return result;
        }
    }
}
