/*
 * Runs a service that serves two clocks by integer id. Id 0 reports monotonic milliseconds and is
 * always valid. Id 1 reports wall-clock milliseconds and becomes valid once a vehicle time status
 * with UTC confidence 2 or 3 arrives. onCreate registers a ClockProxy under clockService,
 * subscribes to the time status topic and waits for the power manager. The realtime clock becoming
 * valid notifies its listeners, and a resume from PAUSED to ACTIVE notifies the system clock
 * listeners. Unknown ids are ignored by add and remove, give 0 from getTime and false from
 * isValid.
 */
package coreservices.time;

import coreservices.power.IPowerManager;
import coreservices.power.IPowerStateListener;
import coreservices.pubsub.IServiceMangagerObserver;
import coreservices.pubsub.SystemPubSubId;

import domain.vehicle.v1.models.Time;

import java.util.Arrays;
import java.util.Iterator;

import mitetec.app.Service;
import mitetec.content.Intent;
import mitetec.os.Bundle;
import mitetec.os.ServiceManager;
import mitetec.os.SystemClock;
import mitetec.util.Log;
import mitetec.util.SubscriptionHandler;

import pubsub.MessageListener;
import pubsub.PubSubTopic;
import pubsub.broker.MessageBroker;

/**
 * Clock service of Mitetec
 */

public class ClockService extends Service implements IClock {

    private static final String LOG_TAG = ClockService.class.getSimpleName();
    private static final int SYSTEM_CLOCK_ID = 0;
    private static final int REALTIME_CLOCK_ID = 1;
    /**
     * Written by the time status listener and read by RealtimeClock.isValid from callers' threads;
     * volatile makes the flip to true visible without locking. Nothing here sets it back to false.
     */
    private volatile boolean mValid = false;
    /**
     * Set on PAUSED and cleared on the next ACTIVE, so listeners are notified only for an ACTIVE
     * that follows a PAUSED.
     */
    private boolean mIsStandby = false;
    /**
     * Set in onCreate and set to null once the realtime clock becomes valid, which is why
     * onDestroy checks it for null.
     */
    private MessageBroker mMessageBroker;
    /**
     * Stays null until the services-ready callback fires for powerManager.
     */
    private IPowerManager mPowerManager = null;

    /**
     * Base abstract for the individual clock objects
     */
    abstract class Clock {
        private final SubscriptionHandler<String, IClockListener> mListeners = new SubscriptionHandler<>();

        public synchronized void addListener(IClockListener listener) {
            mListeners.addListener(getClass().getName(), listener);
        }

        public synchronized void removeListener(IClockListener listener) {
            mListeners.removeListener(listener);
        }

        public abstract long getTime();

        public abstract boolean isValid();

        synchronized void notifyListeners() {
            // Uses the same class-name key as addListener; the null check covers getIterator
            // having no iterator for that key.
            Iterator<IClockListener> it = mListeners.getIterator(getClass().getName());
            if (it != null) {
                while (it.hasNext()) {
                    IClockListener listener = it.next();
                    listener.onTimeChanged();
                }
            }
        }
    }

    class SystemClockCoreservices extends Clock {
        @Override
        public long getTime() {
            // Dividing nanoTime by 1,000,000 gives milliseconds, for example 5,000,000,000 ns
            // becomes 5000 ms. The value only measures elapsed time and is not tied to the wall
            // clock.
            return System.nanoTime() / 1000000L;
        }

        @Override
        public boolean isValid() {
            return true;
        }
    }

    class RealtimeClock extends Clock {
        RealtimeClock() {
            super();
        }

        @Override
        public long getTime() {
            return System.currentTimeMillis();
        }

        @Override
        public boolean isValid() {
            // getTime returns currentTimeMillis regardless; only this flag tells whether the time
            // was confirmed by a time status message.
            return mValid;
        }
    }

    /**
     * Created at construction, like the two listener fields below, so all of them exist before
     * onCreate runs.
     */
    private Clock mSystemClock = new SystemClockCoreservices();
    private Clock mRealtimeClock = new RealtimeClock();

    @Override
    public void onCreate() {
        ServiceManager.addService("clockService", new ClockProxy(this).asBinder());
        mMessageBroker = new MessageBroker();
        // Subscribing before reading the cached value means a status published in between still
        // reaches the listener. Handling a status twice is harmless because the listener acts only
        // while mValid is false.
        mMessageBroker.subscribe(PubSubTopic.Vehicle.TIME_STATUS, mMessageListener);
        Object timeStatusCached = mMessageBroker.get(PubSubTopic.Vehicle.TIME_STATUS);
        if (timeStatusCached instanceof Time) {
            // Replays the cached status through the same listener, with null metadata, so a time
            // already confirmed before startup makes the clock valid at once.
            mMessageListener.onMessage(PubSubTopic.Vehicle.TIME_STATUS, (Time) timeStatusCached, null);
        }
        IServiceMangagerObserver observer = (IServiceMangagerObserver) ServiceManager.getSystemServiceInterfaceEx("serviceManagerObserver");
        // The power listener can only be attached once the power manager is reported ready; other
        // message ids are ignored.
        observer.addServicesReadyObserver(Arrays.asList("powerManager"), (channel, id, message, metaData) -> {
            if (SystemPubSubId.ModSystemState.SERVICES_STARTUP_READY.equals(id)) {
                mPowerManager = (IPowerManager) ServiceManager.getSystemServiceInterfaceEx("powerManager");
                mPowerManager.addPowerStateListener(IPowerManager.Component.SYSTEM, mPowerListener);
            }
        });
    }

    @Override
    public void onDestroy() {
        // The broker is null once the realtime clock has become valid, because the listener
        // already unsubscribed at that point.
        if (mMessageBroker != null) {
            mMessageBroker.unsubscribe(PubSubTopic.Vehicle.TIME_STATUS, mMessageListener);
        }
        // Null when the power manager never became ready, in which case there is no listener to
        // remove.
        if (mPowerManager != null) {
            mPowerManager.removePowerStateListener(mPowerListener);
        }
        ServiceManager.removeService("clockService");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    private final MessageListener<Time> mMessageListener = new MessageListener<Time>() {
        @Override
        public void onMessage(PubSubTopic pubSubTopic, Time message, Bundle metaData) {
            // Only the first status with confidence 3 or 2 counts; later messages, and those with
            // other confidence values, do nothing.
            if (!mValid && (3 == message.getUtcConfidence() || 2 == message.getUtcConfidence())) {
                Log.d(LOG_TAG, "Set real time clock as valid, " +
                        "confidence value: " + message.getUtcConfidence() +
                        ", realTime: " + mRealtimeClock.getTime() / 1000 + "s" +
                        ", systemTime: " + mSystemClock.getTime() / 1000 + "s");
                mValid = true;
                // This is the only place where realtime clock listeners are notified.
                mRealtimeClock.notifyListeners();
                // Unsubscribes and drops the broker, since no further status is needed. When the
                // status is replayed from onCreate, this runs before onCreate continues.
                if (mMessageBroker != null) {
                    mMessageBroker.unsubscribe(PubSubTopic.Vehicle.TIME_STATUS, mMessageListener);
                    mMessageBroker = null;
                }
            }
        }
    };

    private final IPowerStateListener mPowerListener = new IPowerStateListener() {
        @Override
        public void onPowerStateChange(IPowerManager.Component component, IPowerManager.State state) {
            // Only SYSTEM component changes matter, and states other than PAUSED and ACTIVE are
            // ignored.
            if (IPowerManager.Component.SYSTEM == component) {
                if (state == IPowerManager.State.PAUSED) {
                    Log.d(LOG_TAG, "Going to standby" +
                            " realTime: " + mRealtimeClock.getTime() / 1000 + "s" +
                            ", systemTime: " + mSystemClock.getTime() / 1000 + "s" +
                            ", Elapsed Realtime: " + SystemClock.elapsedRealtime() / 1000 + "s");
                    mIsStandby = true;
                } else if (state == IPowerManager .State.ACTIVE) {
                    if (mIsStandby) {
                        Log.d(LOG_TAG, "Coming from standby" +
                                " realTime: " + mRealtimeClock.getTime() / 1000 + "s" +
                                ", systemTime: " + mSystemClock.getTime() / 1000 + "s" +
                                ", Elapsed Realtime: " + SystemClock.elapsedRealtime() / 1000 + "s");
                        mIsStandby = false;
                        // After a PAUSED then ACTIVE sequence the system clock listeners are
                        // notified; an ACTIVE without a preceding PAUSED does nothing.
                        mSystemClock.notifyListeners();
                    }
                }
            }
        }
    };

    // Clock interface methods
    @Override
    public void addListener(int clockId, IClockListener listener) {
        // Ids other than 0 and 1 match no case, and the listener is dropped without any error.
        switch (clockId) {
            case SYSTEM_CLOCK_ID:
                mSystemClock.addListener(listener);
                break;
            case REALTIME_CLOCK_ID:
                mRealtimeClock.addListener(listener);
                break;
        }
    }

    @Override
    public void removeListener(int clockId, IClockListener listener) {
        switch (clockId) {
            case SYSTEM_CLOCK_ID:
                mSystemClock.removeListener(listener);
                break;
            case REALTIME_CLOCK_ID:
                mRealtimeClock.removeListener(listener);
                break;
        }
    }

    @Override
    public long getTime(int clockId) {
        switch (clockId) {
            case SYSTEM_CLOCK_ID:
                return mSystemClock.getTime();
            case REALTIME_CLOCK_ID:
                return mRealtimeClock.getTime();
        }
        // Reached for any unknown id; 0 is returned rather than an error.
        return 0;
    }

    @Override
    public boolean isValid(int clockId) {
        switch (clockId) {
            case SYSTEM_CLOCK_ID:
                return mSystemClock.isValid();
            case REALTIME_CLOCK_ID:
                return mRealtimeClock.isValid();
        }
        // Unknown ids report invalid.
        return false;
    }
}
