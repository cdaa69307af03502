// Stand-in for the platform's mitetec.app.Service: base of every service the ServiceManager creates; the
// lifecycle methods run on the service's thread and do nothing by default.
package mitetec.app;

import mitetec.content.Context;
import mitetec.content.Intent;
import mitetec.content.SharedPreferences;
import mitetec.os.IBinder;

public class Service extends Context {

    public Service() {
    }

    public void onCreate() {
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        return 0;
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public boolean onUnbind(Intent intent) {
        return false;
    }

    public void onDestroy() {
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return ContextImpl.getSharedPreferences(name);
    }
}
