// Stand-in for the platform's mitetec.os.ServiceManager: the in-process registry of service binders by
// name, and the "serviceManager" that creates services by ComponentName, one HandlerThread per
// "processName" extra, and runs their lifecycle methods there.
package mitetec.os;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mitetec.app.Service;
import mitetec.content.ComponentName;
import mitetec.content.Intent;
import mitetec.util.Log;

public class ServiceManager implements IServiceManager {
    private static final String LOG_TAG = "ServiceManager";

    private static final String SERVICE_MANAGER = "serviceManager";

    // Registered binders by name; a name may be registered with a null binder.
    private static final Map<String, IBinder> sServices = new HashMap<>();

    private final Map<String, HandlerThread> mProcesses = new HashMap<>();
    private final Map<String, Service> mRunning = new HashMap<>();
    private final Map<String, Handler> mRunningHandlers = new HashMap<>();
    private int mPendingStarts;
    private int mPendingStops;
    private int mStartId;

    public ServiceManager() {
    }

    // ====== STATIC REGISTRY =====================================================================

    public static void addService(String name, IBinder binder) {
        synchronized (sServices) {
            sServices.put(name, binder);
            sServices.notifyAll();
        }
        Log.d(LOG_TAG, "addService " + name + (binder == null ? " (no binder)" : ""));
    }

    public static void removeService(String name) {
        synchronized (sServices) {
            sServices.remove(name);
            sServices.notifyAll();
        }
        Log.d(LOG_TAG, "removeService " + name);
    }

    /**
     * @return the binder registered under name, or null
     */
    public static IBinder getSystemService(String name) {
        synchronized (sServices) {
            return sServices.get(name);
        }
    }

    /**
     * @return the interface registered under name, or null
     */
    public static IInterface getSystemServiceInterface(String name) {
        IBinder binder = getSystemService(name);
        return (binder != null) ? binder.queryInterface(binder.getInterfaceDescriptor()) : null;
    }

    /**
     * @return the interface registered under name
     * @throws InterfaceBinderException if there is none
     */
    @SuppressWarnings("unchecked")
    public static <T extends IInterface> T getSystemServiceInterfaceEx(String name) {
        IInterface iface = getSystemServiceInterface(name);
        if (iface == null) {
            throw new InterfaceBinderException("No interface registered as " + name);
        }
        return (T) iface;
    }

    public static void waitForSystemService(String name) throws InterruptedException {
        synchronized (sServices) {
            while (!sServices.containsKey(name)) {
                sServices.wait();
            }
        }
    }

    public static void waitForSystemServices(List<String> names) {
        try {
            synchronized (sServices) {
                while (!sServices.keySet().containsAll(names)) {
                    sServices.wait();
                }
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    public static void waitForSystemServiceShutdown(String name) throws InterruptedException {
        synchronized (sServices) {
            while (sServices.containsKey(name)) {
                sServices.wait();
            }
        }
    }

    // ====== SERVICE MANAGER INSTANCE ============================================================

    /**
     * Registers this manager as "serviceManager"; its calls run on the caller's thread.
     */
    public void start() {
        Binder binder = new Binder();
        binder.attachInterface(this, DESCRIPTOR);
        addService(SERVICE_MANAGER, binder);
    }

    /**
     * Waits until every requested service has run onCreate and onStartCommand.
     */
    public synchronized void waitOnAllServicesStarted() {
        while (mPendingStarts > 0 && waitForChange()) {
        }
    }

    /**
     * Waits until every service asked to stop has run onDestroy.
     */
    public synchronized void waitOnAllServicesClosed() {
        while (mPendingStops > 0 && waitForChange()) {
        }
    }

    /**
     * Unregisters the manager and ends the service threads.
     */
    public synchronized void shutdown() {
        removeService(SERVICE_MANAGER);
        for (HandlerThread thread : mProcesses.values()) {
            thread.quit();
        }
        mProcesses.clear();
        mRunning.clear();
        mRunningHandlers.clear();
    }

    @Override
    public void startSystemService(Intent intent) {
        start(intent);
    }

    @Override
    public void stopSystemService(Intent intent) {
        stop(intent);
    }

    @Override
    public void startService(Intent intent) {
        start(intent);
    }

    @Override
    public void stopService(Intent intent) {
        stop(intent);
    }

    private synchronized void start(final Intent intent) {
        final ComponentName component = intent.getComponent();
        final String id = getId(component);
        if (mRunningHandlers.containsKey(id)) {
            Log.w(LOG_TAG, id + " is already running");
            return;
        }
        String processName = intent.getStringExtra("processName");
        if (processName == null) {
            processName = id;
        }
        HandlerThread thread = mProcesses.get(processName);
        if (thread == null) {
            thread = new HandlerThread(processName);
            thread.start();
            mProcesses.put(processName, thread);
        }
        final Handler handler = new Handler(thread.getLooper());
        final int startId = ++mStartId;
        mRunningHandlers.put(id, handler);
        mPendingStarts++;
        Log.i(LOG_TAG, "Starting " + id + " in process " + processName);
        handler.post(() -> {
            try {
                Service service = create(component);
                if (service != null) {
                    synchronized (this) {
                        mRunning.put(id, service);
                    }
                    service.onCreate();
                    service.onStartCommand(intent, 0, startId);
                    Log.i(LOG_TAG, "Started " + id);
                } else {
                    synchronized (this) {
                        mRunningHandlers.remove(id);
                    }
                }
            } finally {
                synchronized (this) {
                    mPendingStarts--;
                    notifyAll();
                }
            }
        });
    }

    private synchronized void stop(Intent intent) {
        final String id = getId(intent.getComponent());
        Handler handler = mRunningHandlers.remove(id);
        if (handler == null) {
            Log.w(LOG_TAG, id + " is not running");
            return;
        }
        mPendingStops++;
        Log.i(LOG_TAG, "Stopping " + id);
        boolean posted = handler.post(() -> {
            try {
                Service service;
                synchronized (this) {
                    service = mRunning.remove(id);
                }
                if (service != null) {
                    service.onDestroy();
                    Log.i(LOG_TAG, "Stopped " + id);
                }
            } finally {
                synchronized (this) {
                    mPendingStops--;
                    notifyAll();
                }
            }
        });
        if (!posted) {
            mPendingStops--;
        }
    }

    private static Service create(ComponentName component) {
        String className = component.getPackageName() + "." + component.getClassName();
        try {
            return (Service) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException | LinkageError ex) {
            Log.e(LOG_TAG, "Cannot create service " + className, ex);
            return null;
        }
    }

    private static String getId(ComponentName component) {
        String id = component.getPackageName() + "." + component.getClassName();
        if (component.getServiceName() != null && !component.getServiceName().isEmpty()) {
            id += ":" + component.getServiceName();
        }
        return id;
    }

    private boolean waitForChange() {
        try {
            wait();
            return true;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
