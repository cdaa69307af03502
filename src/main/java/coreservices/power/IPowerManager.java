/*
 * Interface for a power manager: it queries and drives a power State for each Component, hands out
 * stop-mode locks and registers state listeners. It also declares cluster wake locks that are held
 * until a timeout or named release events.
 */
package coreservices.power;

import java.util.Set;

import mitetec.os.IInterface;

public interface IPowerManager extends IInterface<IPowerManager> {
    String DESCRIPTOR = "coreservices.power.IPowerManager";

    enum Component {
        SYSTEM,
        VEHICLE_COMM,
        SYSTEM_COMM,
        VEHICLE_CLUSTERS;
    }

    enum State {
        ACTIVE,
        ABOUT_TO_PAUSE,
        PAUSED,
        ABOUT_TO_STOP,
        STOPPED;
    }

    State getState(Component component);
    StopModeLock getStopModeLock(Component component, String reason);
    void activate(Component component, int duration);
    void activate(Component component);
    void addPowerStateListener(Component component, IPowerStateListener powerStateListener);
    void removePowerStateListener(IPowerStateListener powerStateListener);
    void activateClusterWakeLock(Set<Integer> clusters, int lockTimeOut, Set<java.lang.String> releaseEvents);
    void releaseClusterWakeLock(java.lang.String releaseEvent);
}
