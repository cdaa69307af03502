/*
 * A named lock tied to a component and to the service that issued it. release() hands the lock
 * back through the service's removeStopModeLock, which posts the removal to the service's handler.
 * The constructor is package-private, so only classes in this package create locks.
 */
package coreservices.power;

public class StopModeLock {

    private final String mName;

    private final PowerManagerService mService;

    private final IPowerManager.Component mComponent;

    StopModeLock(IPowerManager.Component component, String name, PowerManagerService service) {
        mName = name;
        mService = service;
        mComponent = component;
    }

    @SuppressWarnings("hiding")
    public void release() {
        mService.removeStopModeLock(this);
    }

    @SuppressWarnings("hiding")
    public String getName() {
        return mName;
    }

    @SuppressWarnings("hiding")
    public IPowerManager.Component getComponent() {
        return mComponent;
    }
    
    @Override
    public String toString() {
        return mComponent + " name: " + mName;    }
}
