// Stand-in for the platform's mitetec.content.pm.IPackageManager: the "packageManager" interface.
package mitetec.content.pm;

import mitetec.content.ComponentName;
import mitetec.os.IInterface;

public interface IPackageManager extends IInterface<IPackageManager> {

    String DESCRIPTOR = "mitetec.content.pm.IPackageManager";

    ComponentName[] getAutostartServices();

    void addListener(IPackageManagerListener listener);
}
