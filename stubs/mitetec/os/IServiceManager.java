// Stand-in for the platform's mitetec.os.IServiceManager: the "serviceManager" interface that starts and
// stops services by the ComponentName of an Intent.
package mitetec.os;

import mitetec.content.Intent;

public interface IServiceManager extends IInterface<IServiceManager> {

    String DESCRIPTOR = "mitetec.os.IServiceManager";

    void startSystemService(Intent intent);

    void stopSystemService(Intent intent);

    void startService(Intent intent);

    void stopService(Intent intent);
}
