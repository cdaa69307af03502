// Stand-in for the platform's mitetec.os.IInterface: base of every service and listener interface.
package mitetec.os;

public interface IInterface<T> {

    /**
     * A binder for this object; binders of the same innermost implementation are equal.
     */
    default IBinder asBinder() {
        Binder binder = new Binder();
        binder.attachInterface(this, null);
        return binder;
    }

    /**
     * The object that finally implements the interface (proxies return the object they wrap).
     */
    @SuppressWarnings("unchecked")
    default T getImplementation() {
        return (T) this;
    }
}
