// Stand-in for the platform's mitetec.os.InterfaceBinderException: a service interface is missing or a
// synchronous call to it failed (unchecked).
package mitetec.os;

public class InterfaceBinderException extends RuntimeException {

    public InterfaceBinderException(String message) {
        super(message);
    }

    public InterfaceBinderException(String message, Throwable cause) {
        super(message, cause);
    }
}
