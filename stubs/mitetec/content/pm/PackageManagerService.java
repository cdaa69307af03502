// Stand-in for the platform's package manager service: registers "packageManager", reports boot completed
// once it has been started (the start-up starts it after the core services) and returns the autostart
// services listed in <config folder>/AutostartServices.txt, one "package.Class[:instance] [version]" a
// line ('#' starts a comment; a missing file means none).
package mitetec.content.pm;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import mitetec.app.Service;
import mitetec.content.ComponentName;
import mitetec.content.Intent;
import mitetec.os.Environment;
import mitetec.os.IBinder;
import mitetec.os.InterfaceProxy;
import mitetec.os.RemoteException;
import mitetec.os.ServiceManager;
import mitetec.util.Log;

public class PackageManagerService extends Service implements IPackageManager {
    private static final String LOG_TAG = "PackageManagerService";

    private static final String AUTOSTART_FILE_NAME = "AutostartServices.txt";

    private static class PackageManagerProxy extends InterfaceProxy<IPackageManager> implements IPackageManager {
        PackageManagerProxy(IPackageManager impl) {
            super(impl, DESCRIPTOR);
        }

        @Override
        public ComponentName[] getAutostartServices() {
            ProxyMsg<ComponentName[]> msg = new ProxyMsg<ComponentName[]>(this) {
                @Override
                public ComponentName[] callImplementation() {
                    return mImplementation.getAutostartServices();
                }
            };
            return callInterfaceImplSync(msg, "getAutostartServices");
        }

        @Override
        public void addListener(IPackageManagerListener listener) {
            final IPackageManagerListener proxy = new PackageManagerListenerProxy(listener);
            ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
                @Override
                public Void callImplementation() {
                    mImplementation.addListener(proxy);
                    return null;
                }
            };
            callInterfaceImpl(msg);
        }
    }

    private static class PackageManagerListenerProxy extends InterfaceProxy<IPackageManagerListener>
            implements IPackageManagerListener {
        PackageManagerListenerProxy(IPackageManagerListener impl) {
            super(impl, null);
        }

        @Override
        public void onBootCompleted() {
            ProxyMsg<Void> msg = new ProxyMsg<Void>(this) {
                @Override
                public Void callImplementation() {
                    mImplementation.onBootCompleted();
                    return null;
                }
            };
            callInterfaceImpl(msg);
        }
    }

    private IBinder mBinder;
    private final List<IPackageManagerListener> mListeners = new ArrayList<>();
    private ComponentName[] mAutostartServices = new ComponentName[0];
    private boolean mBootCompleted;

    @Override
    public void onCreate() {
        mBinder = new PackageManagerProxy(this).asBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mAutostartServices = readAutostartServices();
        ServiceManager.addService("packageManager", mBinder);
        mBootCompleted = true;
        Log.i(LOG_TAG, "Boot completed");
        for (IPackageManagerListener listener : mListeners) {
            notifyBootCompleted(listener);
        }
        return 0;
    }

    @Override
    public void onDestroy() {
        ServiceManager.removeService("packageManager");
    }

    @Override
    public ComponentName[] getAutostartServices() {
        return mAutostartServices.clone();
    }

    @Override
    public void addListener(IPackageManagerListener listener) {
        mListeners.add(listener);
        if (mBootCompleted) {
            notifyBootCompleted(listener);
        }
    }

    private void notifyBootCompleted(IPackageManagerListener listener) {
        try {
            listener.onBootCompleted();
        } catch (RemoteException ex) {
            mListeners.remove(listener);
        }
    }

    private static ComponentName[] readAutostartServices() {
        File file = new File(Environment.getConfigDirectory(), AUTOSTART_FILE_NAME);
        List<ComponentName> services = new ArrayList<>();
        if (!file.exists()) {
            Log.i(LOG_TAG, "No " + file.getPath() + ": no autostart services");
            return new ComponentName[0];
        }
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                line = line.replaceAll("#.*", "").trim();
                if (line.isEmpty()) {
                    continue;
                }
                String[] fields = line.split("\\s+");
                String name = fields[0];
                String instance = "";
                int colon = name.indexOf(':');
                if (colon >= 0) {
                    instance = name.substring(colon + 1);
                    name = name.substring(0, colon);
                }
                int dot = name.lastIndexOf('.');
                services.add(new ComponentName(name.substring(0, dot), name.substring(dot + 1), instance,
                        (fields.length > 1) ? fields[1] : ""));
            }
        } catch (IOException | StringIndexOutOfBoundsException ex) {
            Log.e(LOG_TAG, "Cannot read " + file.getPath(), ex);
        }
        Log.i(LOG_TAG, "Autostart services: " + services);
        return services.toArray(new ComponentName[0]);
    }
}
