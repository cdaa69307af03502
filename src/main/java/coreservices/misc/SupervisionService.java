/*
 * Runs as a service that registers an empty supervisor binder under a fixed name and, once
 * started, publishes a heartbeat on a health-management topic about every five seconds. onCreate
 * must run before onStartCommand, because the heartbeat task reads the clock and broker that
 * onCreate sets. Only the first start command creates the self-rescheduling task on the handler.
 * onDestroy unregisters the binder and cancels the pending heartbeat post.
 */
package coreservices.misc;

import coreservices.time.Clock;

import mitetec.app.Service;
import mitetec.content.Intent;
import mitetec.os.Handler;
import mitetec.os.IBinder;
import mitetec.os.ServiceManager;

import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

/**
 * This service provides supervision of core services by publishing a periodic heartbeat.
 */
public class SupervisionService extends Service {

    private static final String LOG_TAG = SupervisionService.class.getSimpleName();

    private IBinder mBinder;

    private Handler mHandler = new Handler();
    private HeartBeatTask mHeartBeatTask;
    private static final long T_HB = 5000; // 5 seconds
    private MessageBroker mMessageBroker;
    private Clock mSystemClock;

    @Override
    public void onCreate() {
        mMessageBroker = new MessageBroker(this);
        mBinder = new SupervisorProxy(mImpl).asBinder();
        ServiceManager.addService("supervisionService", mBinder);
        mSystemClock = Clock.getSystemClock();
    }

    @Override
    public void onDestroy() {
        ServiceManager.removeService("supervisionService");
        mHandler.removeCallbacks(mHeartBeatTask);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start commands find the task already set, so only one heartbeat chain is ever
        // posted.
        if (mHeartBeatTask == null) {
            mHeartBeatTask = new HeartBeatTask();
            mHandler.postDelayed(mHeartBeatTask, T_HB);
        }

        return 0;
    }

    private ISupervisor mImpl = new ISupervisor() {

    };

    class HeartBeatTask implements Runnable {

        /**
         * Evaluated when the task is constructed, so mSystemClock must already be set by onCreate;
         * the first planned time is one period after creation.
         */
        private long mNextExecutionTime = mSystemClock.getTime() + T_HB;

        public HeartBeatTask() {

        }

        @Override
        public void run() {
            // Reschedule relative to the planned time; fall back to a fresh period if the clock drifted too far
            long delay = mNextExecutionTime - mSystemClock.getTime() + T_HB;
            // Example: planned 10000, run at 10200 gives delay 4800. Run at 9900 gives 5100, which
            // exceeds T_HB, so the delay becomes 5000 and the schedule restarts from now.
            if (delay < 0 || delay > T_HB) {
                delay = T_HB;
                mNextExecutionTime = mSystemClock.getTime();
            }
            // After a reset this yields now plus one period; otherwise it keeps the fixed cadence.
            mNextExecutionTime += T_HB;

            mMessageBroker.publish(SystemPubSubTopic.HealthManagement.PHM_HEARTBEAT, null);
            mHandler.postDelayed(this, delay);
        }
    }
}
