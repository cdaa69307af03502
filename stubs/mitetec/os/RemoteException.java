// Stand-in for the platform's mitetec.os.RemoteException: the target of a binder call is gone (unchecked here).
package mitetec.os;

public class RemoteException extends RuntimeException {

    public RemoteException(String message) {
        super(message);
    }
}
