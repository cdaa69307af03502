/*
 * Requests a SITM token over the message broker, keeps the latest successful token and hands it to
 * registered listeners. onCreate registers the manager under a service name and subscribes to the
 * token topic. onStartCommand starts a task that republishes the request every two seconds on
 * mHandler until a token reply arrives. A successful reply caches the token and notifies each
 * listener; a failed reply schedules a retry after ten seconds only while clamp 15 reads as on.
 * Listeners added later receive the cached token at once.
 */
package coreservices.configuration;

import coreservices.pubsub.Channel;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;

import domain.vehicle.v1.models.SitmToken;
import domain.vehicle.v1.models.SitmTokenRequest;
import domain.vehicle.v1.models.StatefulBool;

import java.util.ArrayList;
import java.util.List;

import mitetec.app.Service;
import mitetec.content.Intent;
import mitetec.os.Bundle;
import mitetec.os.Handler;
import mitetec.os.IBinder;
import mitetec.os.Looper;
import mitetec.os.ServiceManager;
import mitetec.util.Log;

import pubsub.MessageListener;
import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

public class SitmTokenManagerService extends Service {

    private static final String LOG_TAG = SitmTokenManagerService.class.getSimpleName();

    /**
     * Result codes a SitmToken reply can carry; only SITM_OK is compared in this class, and every
     * other value is treated as a failure.
     */
    public static final int SITM_OK = 0;
    public static final int SITM_AUTHENTICATION_FAILED = 1;
    public static final int SITM_AUTHORIZATION_FAILED = 2;
    public static final int SITM_PROTOCOL_VERSION_MISMATCH = 3;
    public static final int SITM_INVALID_REQUEST_SENT = 4;
    public static final int SITM_INVALID_RESPONSE_RECEIVED = 5;
    public static final int SITM_INVALID_PARAMETER = 6;
    public static final int SITM_CONNECTION_FAILED = 7;

    /**
     * Wait before re-requesting after a failed reply, in milliseconds: 10 * 1000 = 10000.
     */
    private static final long DELAY_DURATION_10_SECONDS = 10 * 1000;

    private IBinder mBinder;
    private MessageBroker mMessageBroker;
    private Messenger mMessenger;
    private Handler mHandler;
    private final List<ISitmTokenListener> mListeners = new ArrayList<ISitmTokenListener>();
    /**
     * Token from the latest SITM_OK reply; it stays null until then and is replayed to each newly
     * added listener.
     */
    private String mSitmToken;

    private SitmTokenRunnablePublishTask mSitmTokenRunnablePublishTask;
    /**
     * Set when any SitmToken reply arrives, and cleared by start and startWithDelay; the publish
     * task checks it to decide whether to republish.
     */
    private boolean receivedSitmTokenMessage = false;

    @Override
    public void onCreate() {
        mMessageBroker = new MessageBroker();
        // mImpl is declared further down but is already set here, because field initialisers run
        // during construction, before onCreate.
        mBinder = new SitmTokenManagerProxy(mImpl).asBinder();
        ServiceManager.addService("SITMTokenManagerService", mBinder);
        // Handler on the looper of the thread that runs onCreate; every publish and retry of the
        // task is posted to it.
        mHandler = new Handler(Looper.myLooper());
        mSitmTokenRunnablePublishTask = new SitmTokenRunnablePublishTask();
        mMessageBroker.subscribe(SystemPubSubTopic.SitmToken.SITM_TOKEN, mStimTokenListener);
        mMessenger = new Messenger();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Publishes the first request immediately, then keeps republishing every two seconds until
        // a reply arrives; the return value is always 0.
        mSitmTokenRunnablePublishTask.start();

        return 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribing and stopping the task prevent any further reply handling, request or
        // pending retry after destroy.
        mMessageBroker.unsubscribe(SystemPubSubTopic.SitmToken.SITM_TOKEN, mStimTokenListener);
        mSitmTokenRunnablePublishTask.stop();
        ServiceManager.removeService("SITMTokenManagerService");
    }

    /**
     * Local implementation behind the binder; both methods forward to the service's private
     * methods, so registrations live in mListeners.
     */
    private final ISitmTokenManager mImpl = new ISitmTokenManager() {

        @Override
        public void addSitmTokenListener(ISitmTokenListener listener) {
            SitmTokenManagerService.this.addSitmTokenListener(listener);
        }

        @Override
        public void removeSitmTokenListener(ISitmTokenListener listener) {
            SitmTokenManagerService.this.removeSitmTokenListener(listener);
        }
    };

    private void addSitmTokenListener(ISitmTokenListener listener){
        // Listeners already present, as judged by equals, are ignored and get no second callback.
        if (!mListeners.contains(listener)){
            mListeners.add(listener);
            // if token available then notify the listener
            if (mSitmToken != null) {
                listener.onSitmTokenAvailable(mSitmToken);
            }
        }
    }

    private void removeSitmTokenListener(ISitmTokenListener listener){
        // Removes the first equal entry; a listener that was never added is silently ignored.
        mListeners.remove(listener);
    }

    private final MessageListener mStimTokenListener = new MessageListener(){
        @Override
        public void onMessage(PubSubTopic topic, Object message, Bundle metadata) {
            if (message instanceof SitmToken){

                Log.d(LOG_TAG, "Received message SitmToken:"+ message.toString());
                SitmToken sitmToken = (SitmToken) message;

                // Any reply, success or error, first ends the two-second republish loop.
                receivedSitmTokenMessage = true;
                mSitmTokenRunnablePublishTask.stop();

                short result = sitmToken.getResult();
                if (result == SITM_OK){
                    Log.i(LOG_TAG, "Received SitmToken result is SITM_OK");
                    mSitmToken = sitmToken.getSitmToken();
                    notifyListeners();
                }else {
                    // Clamp 15 counts as on only when the read value is non-null, its state is 0
                    // and its value is true; for example, a null read or state 1 means no retry.
                    StatefulBool clamp15State = (StatefulBool) mMessenger.get(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.CLAMP_15);
                    mMessageBroker.get(PubSubTopic.Vehicle.CLAMP_15);

                    boolean isClamp15 = ( clamp15State != null &&
                            0 == clamp15State.getState()) &&
                            clamp15State.getValue();

                    if (isClamp15) {
                        Log.w(LOG_TAG, "Received error SitmToken result code= " + result +
                                ". retrying in " + DELAY_DURATION_10_SECONDS + "ms");
                        // The retry resumes the publish loop after 10000 ms, and it again repeats
                        // every two seconds until another reply arrives.
                        mSitmTokenRunnablePublishTask.startWithDelay(DELAY_DURATION_10_SECONDS);
                    } else {
                        Log.i(LOG_TAG, "Received error SitmToken result code= " + result + ". Clamp15 off, not retrying");
                    }
                }
            }else {
                // Messages of any other type are only logged, and they neither stop nor restart
                // the publish loop.
                Log.e(LOG_TAG, "Received message is not SitmToken type");
            }
        }
    };


    /**
     * Sends the cached token to every listener in the order they were added, then logs how many
     * were notified.
     */
    private void notifyListeners(){
        for (ISitmTokenListener listener : mListeners){
            listener.onSitmTokenAvailable(mSitmToken);
        }
        Log.d(LOG_TAG, "Notified " + mListeners.size() + " listeners");
    }

    /**
     * Runnable that reposts itself on mHandler; publishAttemptCounter numbers the attempts in the
     * log.
     */
    class SitmTokenRunnablePublishTask implements Runnable {
        private int publishAttemptCounter = 1;
        private static final long DELAY_DURATION_2_SECONDS = 2 * 1000;

        @Override
        public void run() {

            if (!receivedSitmTokenMessage) {
                // The counter is post-incremented, so the log shows Attempt: 1, then 2, and so on
                // until stop resets it to 1.
                Log.d(LOG_TAG, "Publishing SitmToken request. Attempt: " + publishAttemptCounter++);
                mMessageBroker.publish(SystemPubSubTopic.SitmToken.SITM_TOKEN_REQ,
                        createSitmTokenRequest());
                // send message each 2 seconds until received
                mHandler.postDelayed(this, DELAY_DURATION_2_SECONDS);
            } else {
                // Reached when a reply arrived before this post ran; stop removes any remaining
                // posts and resets the counter.
                stop();
            }

        }

        public void start() {
            // The flag must be cleared before run, or a reply from an earlier round would make run
            // stop at once.
            receivedSitmTokenMessage = false;
            run();
        }

        public void startWithDelay(long delayTime) {
            receivedSitmTokenMessage = false;
            Log.d(LOG_TAG, "Wait " + delayTime + " ms before resends messages for SitmTokenReq");
            // The counter is not reset here; onMessage has already called stop, which set it back
            // to 1.
            mHandler.postDelayed(this, delayTime);
        }

        public void stop() {
            // Remove any pending posts of Runnable r that are in the message queue.
            mHandler.removeCallbacks(this);
            publishAttemptCounter = 1;
        }

        /**
         * Creates an instance of SitmTokenRequest
         * Ready to be sent to the MessageBroker.
         */
        private SitmTokenRequest createSitmTokenRequest() {
            SitmTokenRequest sitmTokenRequest = new SitmTokenRequest();
            sitmTokenRequest.setSdn(null);
            sitmTokenRequest.setPid(-1);
            sitmTokenRequest.setUid(-1);
            sitmTokenRequest.setGid(-1);
            return sitmTokenRequest;
        }
    }
}
