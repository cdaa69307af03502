/*
 * Tracks whether the process can reach the backend and whether MQTT is up, as one lazily created
 * singleton. The backend flag is derived: it is true only while both data connectivity and a
 * REGISTRATION_DONE provisioning state are set, and it is recomputed after either of those setters
 * runs. When the transaction-connection-state feature flag is on, messages on the
 * TRANSACTION_CONNECTION_STATES topic drive the data-connectivity input from their b2b/b2c
 * entries. Registered listeners are called only on actual transitions, synchronously and while the
 * instance lock is held.
 */
package coreservices.net;

import coreservices.configuration.SystemConfigData;
import coreservices.provisioning.ProvisioningState;

import domain.vehicle.v2.models.transactionconnectionstates.TransactionConnectionStates;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mitetec.os.Bundle;
import mitetec.util.Log;
import mitetec.util.logging.Logger;

import pubsub.MessageListener;
import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

public class DataConnectionState {
    /**
     * Lazily creates the single instance; synchronized on the class so concurrent first calls
     * construct only one object, which also subscribes once to the broker.
     */
    public static synchronized DataConnectionState getInstance() {
        if (null == sConnectionState)
            sConnectionState = new DataConnectionState();
        return sConnectionState;
    }

    private static DataConnectionState sConnectionState = null; // Singleton

    // Observers
    private final List<DataConnectionListener> mDataConnListeners = new ArrayList<>();

    /**
     * The connection states. Set and accessed via synchronized functions.
     */
    private boolean isDataConnectionAvailable = false;
    /**
     * Set from the provisioning state; true only for REGISTRATION_DONE.
     */
    private boolean isRegisterAndPairingSuccessful = false;
    private boolean isBackendConnected = false; // isRegisterAndPairingSuccessful && isDataConnectionAvailable
    private boolean isMqttConnected = false;

    /**
     *  If the "use_transaction_connection_state" feature flag is set and "b2bConnectionStateObj" or "b2cConnectionStateObj" is received through "TRANSACTION_CONNECTION_STATES"
     *  the way of checking data connection state is switched from the connection state of underlying service (e.g. Internet Connection)
     *  to the backend transactions connection state.
     *  By backend transactions connection state we mean connection states of the backend transactions handlers.
     */
    private boolean mUseTransactionConnectionState;
    private MessageBroker mMessageBroker = new MessageBroker();
    /**
     * Last map received on the topic; null until the first message arrives, and while it is null
     * isTransactionConnected reports false with the feature flag on.
     */
    private Map<String, Boolean> mTransactionConnectionStatesMap = null;
    /**
     * The map is stored even when the flag is off, but data availability changes only when the
     * flag is on and at least one of b2b/b2c is present; then it is true if either present entry
     * is true. Example: b2b=false, b2c=true gives true; b2b=false with no b2c gives false; neither
     * key present leaves the state unchanged.
     */
    private final MessageListener<TransactionConnectionStates> mTransactionConnectionStateListener = new MessageListener<TransactionConnectionStates>() {
        @Override
        public void onMessage(PubSubTopic topic, TransactionConnectionStates message, Bundle metadata) {
            mTransactionConnectionStatesMap = message.getConnectionStates();

            final Boolean b2bConnectionStateObj = mTransactionConnectionStatesMap.get("b2b");
            final Boolean b2cConnectionStateObj = mTransactionConnectionStatesMap.get("b2c");

            if (mUseTransactionConnectionState && (b2bConnectionStateObj != null || b2cConnectionStateObj != null)) {
                Log.d(Logger.MSG_BE_STATUS_LOG,
                        "b2bConnectionStateObj=" + b2bConnectionStateObj +
                                ", b2cConnectionStateObj=" + b2cConnectionStateObj);

                setDataAvailability((b2bConnectionStateObj != null && (b2bConnectionStateObj)) ||
                        (b2cConnectionStateObj != null && (b2cConnectionStateObj)));
            }

        }

    };

    private DataConnectionState() {
        // The flag is read once at construction, so later changes to it have no effect on this
        // instance.
        mUseTransactionConnectionState = SystemConfigData.getInstance()
            .isFeatureFlagSet(SystemConfigData.FeatureFlags.USE_TRANSACTION_CONNECTION_STATE);

        mMessageBroker.subscribe(SystemPubSubTopic.CoreServiceManagemenet.TRANSACTION_CONNECTION_STATES,
                mTransactionConnectionStateListener);
    }

    /**
     * Runs only from the synchronized setters, so it holds the instance lock; it logs every
     * recomputation but notifies only when the combined value flips, e.g. data true with r&p false
     * stays DISCONNECTED and fires no callback.
     */
    private void setIsBackendConnected() {
        boolean oldState = isBackendConnected;
        isBackendConnected = isDataConnectionAvailable && isRegisterAndPairingSuccessful;
        Log.d(Logger.MSG_BE_STATUS_LOG, (isBackendConnected ? "CONNECTED" : "DISCONNECTED") +
                ": data:" + isDataConnectionAvailable + " r&p:" + isRegisterAndPairingSuccessful);
        if (isBackendConnected != oldState) {
            notifyBackendCommunicationState(isBackendConnected);
        }
    }

    public synchronized void setDataAvailability(boolean state) {
        sConnectionState.isDataConnectionAvailable = state;
        setIsBackendConnected();
    }

    /**
     * Repeated calls with the same state are silent; listeners hear only changes.
     */
    public synchronized void setMqttAvailability(boolean state) {
        boolean oldState = isMqttConnected;
        isMqttConnected = state;
        if (isMqttConnected != oldState) {
            notifyMqttConnectionState(isMqttConnected);
        }
    }

    public synchronized void setIsRegisterAndPairingSuccessful(ProvisioningState state) {
        // Any state other than REGISTRATION_DONE, including null, counts as not registered.
        sConnectionState.isRegisterAndPairingSuccessful = ProvisioningState.REGISTRATION_DONE.equals(state);
        setIsBackendConnected();
    }

    /**
     * Listeners run in registration order on the caller's thread with the lock held, so a listener
     * that blocks delays every other state update.
     */
    private void notifyBackendCommunicationState(boolean state) {
        for (DataConnectionListener listener : mDataConnListeners) {
            listener.onBackendDataConnectionChange(state);
        }
    }

    private void notifyMqttConnectionState(boolean state) {
        for (DataConnectionListener listener : mDataConnListeners) {
            listener.onMqttConnectionChange(state);
        }
    }

    public synchronized boolean isConnectedToBackend() {
        return isBackendConnected;
    }

    public synchronized boolean isMqttConnected() {
        return isMqttConnected;
    }

    /**
     * Duplicate registrations are ignored, so each listener gets one callback per change.
     */
    public synchronized void addDataConnectionStateListener(final DataConnectionListener listener) {
        if (!mDataConnListeners.contains(listener))
            mDataConnListeners.add(listener);
    }

    public synchronized void removeDataConnectionStateListener(final DataConnectionListener listener) {
        if (mDataConnListeners.contains(listener))
            mDataConnListeners.remove(listener);
    }

    /**
     * Returns true whenever the feature flag is off; otherwise true only if the last received map
     * has the named entry set to true, and false when no map has arrived yet or the name is
     * absent.
     */
    public synchronized Boolean isTransactionConnected(String connectionStateName) {
        // If feature flag is not set return always true.
        // Thus, the behaviour is backward compatible
        if (!mUseTransactionConnectionState)
            return true;

        if (mTransactionConnectionStatesMap != null) {
            Boolean transactionConnectionState = mTransactionConnectionStatesMap.get(connectionStateName);

            if (transactionConnectionState != null && transactionConnectionState)
                return true;
        }
        return false;
    }
}
