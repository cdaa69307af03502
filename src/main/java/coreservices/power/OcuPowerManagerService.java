/*
 * Drives the SYSTEM power state from power-management messages, and drives the VEHICLE_COMM state
 * from whether the CP is awake combined with bus-sleep signals. One listener handles every
 * subscribed message. Bus-sleep updates set mCanActive, and power state indications and responses
 * set mCpAwake and the SYSTEM state. Every power-management message ends by copying mCpAwake into
 * mCpAwakeInternal, which alone decides VEHICLE_COMM. A 5 s timer on the shared handler drops
 * VEHICLE_COMM to PAUSED if the bus has not become active by then. SYSTEM stop-mode locks are kept
 * in a list, and the stop-mode announcement is published when that list empties.
 */
package coreservices.power;

import coreservices.pubsub.Channel;
import coreservices.pubsub.ChannelIntern;
import coreservices.pubsub.MessageListener;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.SystemPubSubId;

import domain.javasystem.v1.models.PowermanGetState2Respds;
import domain.javasystem.v1.models.PowermanStateChange2Indds;
import domain.vehicle.v1.models.StatefulBool;

import java.util.ArrayList;
import java.util.List;

import mitetec.os.Bundle;
import mitetec.util.Log;

public class OcuPowerManagerService extends PowerManagerService {
    private static final int CP_WAKE_TIMEOUT = 5000; // in ms

    private static final int MIN_STOP_MODE_DELAY = 3000; // in ms

    /**
     * True while the latest bus-sleep message said the bus may not sleep; power-management
     * messages clear it once the CP is reported not awake.
     */
    private boolean mCanActive = false;

    /**
     * Sole input to the VEHICLE_COMM state; it is copied from mCpAwake after each power-management
     * message and cleared by the wake timeout.
     */
    private boolean mCpAwakeInternal = false;

    /**
     * Last CP awake status taken from power-management messages, also forced true while mCanActive
     * holds.
     */
    private boolean mCpAwake = false;

    private Messenger mMessenger;

    /**
     * Outstanding SYSTEM stop-mode locks, both those handed out by getStopModeLock and the timed
     * ones from handleStopModeIndication.
     */
    private final List<StopModeLock> mStopModeLockList = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        mMessenger = new Messenger(OcuPowerManagerService.this);
        mMessenger.subscribe(ChannelIntern.VEHICLE_CHANNEL, PubSubId.Vehicle.BUS_SLEEP, mSystemMessageListener);
        mMessenger.subscribe(ChannelIntern.POWERMAN_CHANNEL, SystemPubSubId.PowerManagement.CP_WAKE_RESP, mSystemMessageListener);
        mMessenger.subscribe(ChannelIntern.POWERMAN_CHANNEL, SystemPubSubId.PowerManagement.POWER_STATE_RESP, mSystemMessageListener);
        mMessenger.subscribe(ChannelIntern.POWERMAN_CHANNEL, SystemPubSubId.PowerManagement.POWER_STATE_IND, mSystemMessageListener);
        mMessenger.subscribe(ChannelIntern.POWERMAN_CHANNEL, SystemPubSubId.PowerManagement.POWERMAN_PREPARE_STANDBY_IND, mSystemMessageListener);
        mMessenger.subscribe(ChannelIntern.VEHICLE_CHANNEL, SystemPubSubId.PowerManagement.ANNOUNCE_STOP_MODE_IND, mSystemMessageListener);
        // Feeds the current bus-sleep value through the listener so mCanActive and VEHICLE_COMM
        // are set before any change arrives; a null value counts as sleep allowed.
        mSystemMessageListener.onMessage(ChannelIntern.VEHICLE_CHANNEL, PubSubId.Vehicle.BUS_SLEEP, mMessenger.get(ChannelIntern.VEHICLE_CHANNEL, PubSubId.Vehicle.BUS_SLEEP), null);
        // Asks for the current power state; the answer arrives as POWER_STATE_RESP and sets SYSTEM
        // and the CP flags.
        mMessenger.publish(ChannelIntern.POWERMAN_CHANNEL, SystemPubSubId.PowerManagement.POWER_STATE_REQ, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMessenger.unsubscribe(ChannelIntern.VEHICLE_CHANNEL, PubSubId.Vehicle.BUS_SLEEP, mSystemMessageListener);
        mMessenger.unsubscribe(ChannelIntern.POWERMAN_CHANNEL, SystemPubSubId.PowerManagement.CP_WAKE_RESP, mSystemMessageListener);
        mMessenger.unsubscribe(ChannelIntern.POWERMAN_CHANNEL, SystemPubSubId.PowerManagement.POWER_STATE_RESP, mSystemMessageListener);
        mMessenger.unsubscribe(ChannelIntern.POWERMAN_CHANNEL, SystemPubSubId.PowerManagement.POWER_STATE_IND, mSystemMessageListener);
        mMessenger.unsubscribe(ChannelIntern.POWERMAN_CHANNEL, SystemPubSubId.PowerManagement.POWERMAN_PREPARE_STANDBY_IND, mSystemMessageListener);
        mMessenger.unsubscribe(ChannelIntern.VEHICLE_CHANNEL, SystemPubSubId.PowerManagement.ANNOUNCE_STOP_MODE_IND, mSystemMessageListener);
    }

    @Override
    public void activate(Component component) {
        Log.d(LOG_TAG, "activate: " + component);
        if (Component.VEHICLE_COMM == component) {
            // Only requests a CP wake, and only while mCpAwakeInternal is false; VEHICLE_COMM
            // turns ACTIVE later, when a power-management message reports CP mode 0.
            if (!mCpAwakeInternal) {
                mMessenger.publish(ChannelIntern.POWERMAN_CHANNEL, SystemPubSubId.PowerManagement.CP_WAKE_REQ, null);
            }
        } else if (Component.SYSTEM_COMM == component) {
            // SYSTEM_COMM goes to the base, which marks it ACTIVE at once.
            super.activate(component); 
        } else {
            Log.w(LOG_TAG, "activation not supported " + component);
        }
    }

    @Override
    public StopModeLock getStopModeLock(Component component, String name) {
        StopModeLock lock = null;
        Log.d(LOG_TAG, "getStopModeLock: " + component + " name: " + name);
        // Locks are handed out only for SYSTEM; any other component gets null and nothing is
        // tracked.
        if (component == Component.SYSTEM) {
            lock = new StopModeLock(component, name, this);
            mStopModeLockList.add(lock);
        }
        return lock;
    }

    @Override
    protected void onRemoveStopModeLock(StopModeLock lock) {
        Log.d(LOG_TAG, "onRemoveStopModeLock: " + lock);
        // Reached from StopModeLock.release through the base's handler post, or directly from the
        // timer in handleStopModeIndication.
        mStopModeLockList.remove(lock);
        // The check is made after every removal, so the announcement also goes out when a lock
        // that is not in the list is removed from an already empty list.
        if (mStopModeLockList.isEmpty()) {
            mMessenger.publish(Channel.VEHICLE_CHANNEL, SystemPubSubId.PowerManagement.ANNOUNCE_STOP_MODE_TO_VAL, null);
        }
    }


    private final MessageListener mSystemMessageListener = new MessageListener() {
        @Override
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
            if (ChannelIntern.VEHICLE_CHANNEL.equals(channel)) {
                if (PubSubId.Vehicle.BUS_SLEEP.equals(id)) {
                    // Sleep is allowed when there is no message, the value is true, or the state
                    // is non-zero; e.g. value false with state 0 gives canSleep false, so
                    // mCanActive becomes true.
                    boolean canSleep = (null != message) ? (((StatefulBool) message).getValue() || (((StatefulBool) message).getState() != 0)) : true;
                    // On a change from active to sleep, the 5 s grace period starts; VEHICLE_COMM
                    // keeps its state until the timer checks mCanActive.
                    if (canSleep && mCanActive) {
                        startCpAwakeTimer();
                    }
                    mCanActive = !canSleep;
                    // mCpAwakeInternal is not touched here, so this only affects later
                    // power-management messages that leave mCpAwake as it is, such as the standby
                    // indication or the wake response.
                    mCpAwake = mCpAwake || mCanActive;
                    updateVehicleConnectorState();
                } else if (SystemPubSubId.PowerManagement.ANNOUNCE_STOP_MODE_IND.equals(id)) {
                    handleStopModeIndication();
                }
            } else if (ChannelIntern.POWERMAN_CHANNEL.equals(channel)) {
                if (SystemPubSubId.PowerManagement.POWER_STATE_IND.equals(id)) {
                    if (message instanceof PowermanStateChange2Indds) {
                        PowermanStateChange2Indds stateChangeMsg = (PowermanStateChange2Indds) message;
                        // CP mode 0 counts as awake, any other mode as not awake; this is taken
                        // even when the power state below is invalid.
                        mCpAwake = (stateChangeMsg.getCpMode() == 0);
                        // Power state 0 maps to ABOUT_TO_STOP, 2 to ACTIVE, and 1 and 3 to PAUSED;
                        // any other value is only logged.
                        switch (stateChangeMsg.getPowerState()) {
                            case 0: {
                                setAndNotifyComponentState(Component.SYSTEM, State.ABOUT_TO_STOP);
                                break;
                            }
                            case 2: {
                                setAndNotifyComponentState(Component.SYSTEM, State.ACTIVE);
                                break;
                            }
                            case 1: 
                            case 3: {
                                setAndNotifyComponentState(Component.SYSTEM, State.PAUSED);
                                break;
                            }
                            default:{
                                Log.e(LOG_TAG, "Invalid Power State Received. Received State: " + stateChangeMsg.getPowerState());
                            }
                        }
                    } else {
                        Log.e(LOG_TAG, "Invalid Powerman message received");
                        // A payload of the wrong type is treated as the CP being asleep.
                        mCpAwake = false;
                    }
                } else if (SystemPubSubId.PowerManagement.POWER_STATE_RESP.equals(id)) {
                    if (message instanceof PowermanGetState2Respds) {
                        PowermanGetState2Respds stateRespMsg = (PowermanGetState2Respds) message;
                        mCpAwake = (stateRespMsg.getCpMode() == 0);
                        switch (stateRespMsg.getPowerState()) {
                            case 0: {
                                setAndNotifyComponentState(Component.SYSTEM, State.ABOUT_TO_STOP);
                                break;
                            }
                            case 2: {
                                setAndNotifyComponentState(Component.SYSTEM, State.ACTIVE);
                                break;
                            }
                            case 1: 
                            case 3: {
                                setAndNotifyComponentState(Component.SYSTEM, State.PAUSED);
                                break;
                            }
                            default:{
                                Log.e(LOG_TAG, "Invalid Power State Received. Received State: " + stateRespMsg.getPowerState());
                            }
                        }
                    } else {
                        Log.e(LOG_TAG, "Invalid Powerman message received");
                        mCpAwake = false;
                    }
                } else if (SystemPubSubId.PowerManagement.POWERMAN_PREPARE_STANDBY_IND.equals(id)) {
                    // Standby preparation only changes SYSTEM; the shared steps below still run
                    // with the current mCpAwake.
                    setAndNotifyComponentState(Component.SYSTEM, State.ABOUT_TO_PAUSE);
                }

                // Runs for every power-management message, including CP_WAKE_RESP, which has no
                // branch of its own. With the CP awake but the bus asleep, VEHICLE_COMM turns
                // ACTIVE now, and the timer returns it to PAUSED after 5 s unless a bus-sleep
                // message sets mCanActive first.
                if (mCpAwake && !mCanActive) {
                    startCpAwakeTimer();
                }
                mCpAwakeInternal = mCpAwake;
                // A CP that is not awake also clears bus activity, so the next bus-sleep change
                // sees the bus as inactive.
                mCanActive = mCanActive && mCpAwake;
                updateVehicleConnectorState();
            }
        }
    };

    private void handleStopModeIndication() {
        StopModeLock lock;
        // Holds a SYSTEM lock for at least 3 s, so the announcement comes no sooner than that and
        // waits for all other locks too; each indication adds its own lock and timer.
        setAndNotifyComponentState(Component.SYSTEM, State.ABOUT_TO_STOP);
        lock = new StopModeLock(Component.SYSTEM, "ThreeSecondsLock", this);
        mStopModeLockList.add(lock);
        // Calls the hook directly rather than release(), so this removal skips the extra handler
        // post.
        mHandler.postDelayed(() -> onRemoveStopModeLock(lock), MIN_STOP_MODE_DELAY);
    }

    private void updateVehicleConnectorState() {
        // The base notifies only on an actual change, so repeated calls with the same value reach
        // no listener.
        setAndNotifyComponentState(Component.VEHICLE_COMM, mCpAwakeInternal ? State.ACTIVE : State.PAUSED);
    }

    private void startCpAwakeTimer() {
        // Cancelling first keeps at most one timeout pending; each restart moves the deadline to 5
        // s after the latest call.
        mHandler.removeCallbacks(mCpWakeTimedOut);
        mHandler.postDelayed(mCpWakeTimedOut, CP_WAKE_TIMEOUT);
    }

    private final Runnable mCpWakeTimedOut = () -> {
        // If the bus became active in the meantime, the CP stays marked awake.
        if (!mCanActive) {
            mCpAwakeInternal = false;
            updateVehicleConnectorState();
        }
    };

}
