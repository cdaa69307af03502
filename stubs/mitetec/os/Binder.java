// Stand-in for the platform's mitetec.os.Binder: holds one interface under its descriptor, in process.
package mitetec.os;

public class Binder implements IBinder {

    private IInterface mOwner;
    private String mDescriptor;

    public Binder() {
    }

    public void attachInterface(IInterface owner, String descriptor) {
        mOwner = owner;
        mDescriptor = descriptor;
    }

    @Override
    public IInterface queryInterface(String descriptor) {
        if (mOwner != null && (mDescriptor == null || mDescriptor.equals(descriptor))) {
            return mOwner;
        }
        return null;
    }

    @Override
    public String getInterfaceDescriptor() {
        return mDescriptor;
    }

    private Object getIdentity() {
        return (mOwner != null) ? mOwner.getImplementation() : this;
    }

    /**
     * Binders are equal when they stand for the same innermost implementation, so a listener can be
     * removed through its own binder after it was added through a proxy's binder.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof Binder && ((Binder) other).getIdentity() == getIdentity();
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(getIdentity());
    }
}
