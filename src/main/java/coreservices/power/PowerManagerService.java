/*
 * Base power manager that keeps a State per Component, a set of active vehicle clusters and
 * per-component listeners, and publishes itself through a PowerManagerProxy binder. Subclasses
 * drive changes through setAndNotifyComponentState and setAndNotifyClusterState. Both store the
 * new value and call each registered listener, dropping any listener that throws RemoteException.
 * Stop-mode lock releases are posted to mHandler and end in the onRemoveStopModeLock hook, which
 * does nothing here. onCreate must run before onStartCommand, because onStartCommand registers the
 * binder that onCreate creates under "powerManager".
 */
package coreservices.power;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mitetec.app.Service;
import mitetec.content.Intent;
import mitetec.os.Handler;
import mitetec.os.IBinder;
import mitetec.os.RemoteException;
import mitetec.os.ServiceManager;
import mitetec.util.Log;
import mitetec.util.SubscriptionHandler;
import mitetec.util.logging.Logger;

public class PowerManagerService extends Service implements IPowerManager {
    protected static final String LOG_TAG = "PowerManagerService";
    
    // ====== MEMBER VARIABLES =====================================================================
    private IBinder mBinder;

    private final Map<Component, State> mChannelStates = new HashMap<>();

    private final SubscriptionHandler<Component, IPowerStateListener> mChannelListeners = new SubscriptionHandler<>();

    /**
     * Runs the posted stop-mode lock removals and the subclass timers.
     */
    protected final Handler mHandler = new Handler();

    /**
     * Starts empty; setAndNotifyClusterState replaces it, and new VEHICLE_CLUSTERS listeners
     * receive it.
     */
    private Set<Integer> mActiveClusters = new HashSet<>();

    /**
     * Recent SYSTEM state changes kept for debug logging, capped at 10 entries.
     */
    private final List<String> mLogEvents = new ArrayList<>();

    private static final SimpleDateFormat sSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
    // =============================================================================================

    // ======= MITETEC LIFECYCLE METHODS ==========================================================
    @Override
    public void onCreate() {
        mBinder = new PowerManagerProxy(this).asBinder();
        
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ServiceManager.addService("powerManager", mBinder);

        return 0;
    }

    @Override
    public void onDestroy() {
        ServiceManager.removeService("powerManager");
    }
    // =============================================================================================

    // ====== PUBLIC METHODS =======================================================================
    @SuppressWarnings("hiding")
    @Override
    public void activate(Component component) {
        setAndNotifyComponentState(component, State.ACTIVE);
    }

    @SuppressWarnings("hiding")
    @Override
    public void activate(Component component, int wakeLockTime) {
        // The wake lock time is ignored; the call dispatches to activate(component), which a
        // subclass may override.
        activate(component);
    }

    @SuppressWarnings("hiding")
    @Override
    public final State getState(Component component) {
        // A component that was never set reads as ACTIVE.
        return mChannelStates.getOrDefault(component, State.ACTIVE);
    }

    @SuppressWarnings("hiding")
    @Override
    public StopModeLock getStopModeLock(Component component, String name) {
        return null;
    }

    @SuppressWarnings("hiding")
    @Override
    public final void addPowerStateListener(Component component, IPowerStateListener listener) {
        // The current value is sent only when addListener reports true. Cluster listeners get the
        // cluster set and the others get the component state; a RemoteException on this first call
        // unregisters the listener.
        if (mChannelListeners.addListener(component, listener)) {
            if (component == Component.VEHICLE_CLUSTERS) {
                try {
                    listener.onVehicleClusterStateChange(mActiveClusters);
                } catch (RemoteException ex) {
                    mChannelListeners.removeListener(listener);
                }
            } else {
                try {
                    // Storing the default makes a later ACTIVE for this component count as no
                    // change, so a listener that was already told ACTIVE is not told again.
                    mChannelStates.put(component, mChannelStates.getOrDefault(component, State.ACTIVE));
                    listener.onPowerStateChange(component, mChannelStates.get(component));
                } catch (RemoteException ex) {
                    mChannelListeners.removeListener(listener);
                }
            }
        }
    }

    @Override
    public final void removePowerStateListener(IPowerStateListener listener) {
        mChannelListeners.removeListener(listener);
    }

    @Override
    public void activateClusterWakeLock(Set<Integer> clusters, int lockTimeOut, Set<String> releaseEvents) {
        // override if necessary
    }
    
    @Override
    public void releaseClusterWakeLock(String releaseEvent) {
        // override if necessary
    }

    // ============================================================================================= 

    // ====== PROTECTED METHODS ====================================================================
    protected final void setAndNotifyComponentState(Component component, State state) {
        Log.d(LOG_TAG, "setAndNotifyConnectorState; " + component + " - " + state);
        // put returns the previous value. A null state is stored but neither logged nor sent, and
        // an unchanged state notifies nobody.
        State old = mChannelStates.put(component, state);
        if (state != old && state != null) {
            addLogEvent(component, state);
            Iterator<IPowerStateListener> iterator = mChannelListeners.getIterator(component);
            while (iterator.hasNext()) {
                IPowerStateListener listener = iterator.next();
                try {
                    listener.onPowerStateChange(component, state);
                } catch (RemoteException ex) {
                    // Listeners that fail with RemoteException are removed through the iterator
                    // during the loop.
                    iterator.remove();
                }
            }
        }
    }

    final void removeStopModeLock(StopModeLock lock) {
        Log.d(LOG_TAG, "removeStopModeLock; " + lock);
        // Called from StopModeLock.release; the hook then runs from the handler rather than inside
        // release.
        mHandler.post(() -> {
            onRemoveStopModeLock(lock);
        });
    }

    protected void onRemoveStopModeLock(StopModeLock lock) {
        
    }

    // ====== PRIVATE METHODS ======================================================================
    private void addLogEvent(Component comp, State state) {
        if (Log.isDebug()) {
            if (comp == Component.SYSTEM) {
                mLogEvents.add(comp + " - " + state + " - " + sSimpleDateFormat.format(new Date(System.currentTimeMillis())) + " | ");
            }
            // Only SYSTEM changes are stored, one per call, so dropping the oldest once the size
            // passes 10 keeps the last 10. Every change of any component still logs the stored
            // list plus the current VEHICLE_COMM state.
            if (mLogEvents.size() > 10) {
                mLogEvents.remove(0);
            }
            StringBuilder sb = new StringBuilder();
            for (String s : mLogEvents) {
                sb.append(s);
            }
            sb.append(Component.VEHICLE_COMM).append(" - ").append(mChannelStates.get(Component.VEHICLE_COMM));
            Log.d(Logger.POWER_STATE_LOG, sb.toString());
        }
    }

    protected final void setAndNotifyClusterState(Set<Integer> activeClusters) {
        Log.d(LOG_TAG, "setAndNotifyClusterState; " + activeClusters);
        // Collections.unmodifiableSet gives a read-only view of the caller's set, not a copy, so
        // later changes to that set show through. Every call notifies, even when the set has not
        // changed.
        mActiveClusters = Collections.unmodifiableSet(activeClusters);

        Iterator<IPowerStateListener> iterator = mChannelListeners.getIterator(Component.VEHICLE_CLUSTERS);
        while (iterator.hasNext()) {
            IPowerStateListener listener = iterator.next();
            try {
                listener.onVehicleClusterStateChange(mActiveClusters);
            } catch (RemoteException ex) {
                iterator.remove();
            }
        }
    }
    
}
