// Stand-in for the platform's mitetec.content.pm.IPackageManagerListener: told when boot has completed.
package mitetec.content.pm;

import mitetec.os.IInterface;

public interface IPackageManagerListener extends IInterface<IPackageManagerListener> {

    void onBootCompleted();
}
