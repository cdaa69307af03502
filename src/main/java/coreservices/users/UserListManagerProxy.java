/*
 * Forwards each IUserListManager call to a wrapped implementation by packaging it as a ProxyMsg
 * whose callImplementation() invokes the same method on mImplementation, then handing that message
 * to the InterfaceProxy base. Adding and removing listeners use callInterfaceImpl and return
 * nothing. Every query uses callInterfaceImplSync with a label naming the method, and casts the
 * Object it returns back to the interface's return type.
 */
package coreservices.users;

import mitetec.os.InterfaceProxy;
import mitetec.os.RemoteException;

public class UserListManagerProxy extends InterfaceProxy<IUserListManager> implements IUserListManager {

    protected final static String LOG_TAG = IUserListManager.class.getSimpleName();

    public UserListManagerProxy(IUserListManager impl) {
        // The implementation and the fully qualified interface name go to the base class, which
        // supplies the mImplementation used by the messages below.
        super(impl, "coreservices.users.IUserListManager");
    }

    @Override
    public void addUserListListener(IUserListListener userlistListener) {
        // The listener is wrapped in a UserListListenerProxy before registration, so the
        // implementation is given the proxy and not the caller's object.
        final UserListListenerProxy proxy = new UserListListenerProxy(userlistListener);
        ProxyMsg msg = new ProxyMsg(this) {
            @Override
            public Void callImplementation() {
                mImplementation.addUserListListener(proxy);
                return null;
            }
        };
        // A RemoteException from this call is not caught here and reaches the caller, unlike in
        // removeUserListListener.
        callInterfaceImpl(msg);
    }

    @Override
    public void removeUserListListener(IUserListListener userlistListener) {
        final IUserListListener listener = userlistListener;
        ProxyMsg msg = new ProxyMsg(this) {

            @Override
            public Void callImplementation() {
                mImplementation.removeUserListListener(listener);
                return null;
            }
        };
        // A RemoteException during removal is swallowed, so the caller never sees a failure to
        // unregister.
        try {
            callInterfaceImpl(msg);
        } catch (RemoteException ee) {
            // Nothing to do here
        }
    }

    @Override
    public UserData[] getUserList() {
        ProxyMsg msg = new ProxyMsg(this) {

            @Override
            public UserData[] callImplementation() {
                return mImplementation.getUserList();
            }
        };
        // The label identifies the call to callInterfaceImplSync, and its Object result is cast
        // back to the array type.
        return (UserData[])callInterfaceImplSync(msg,"getUserList");
    }

    @Override
    public int getActiveVehicleId() {
        ProxyMsg msg = new ProxyMsg(this) {
            @Override
            public Integer callImplementation() {
                return mImplementation.getActiveVehicleId();
            }
        };
        // The result arrives boxed as an Integer and is unboxed here, so a null result would throw
        // NullPointerException.
        return ((Integer) callInterfaceImplSync(msg, "getActiveVehicleId")).intValue();
    }

    @Override
    public String getActiveUserMbbId() {
        ProxyMsg msg = new ProxyMsg(this) {

            @Override
            public String callImplementation() {
                return mImplementation.getActiveUserMbbId();
            }
        };
        return (String) callInterfaceImplSync(msg, "getActiveUserMbbId");
    }

    @Override
    public UserData getUser(int carUserId) {
        // The parameter is copied into a final local so that the anonymous ProxyMsg can capture
        // it.
        final int carId = carUserId;
        ProxyMsg msg = new ProxyMsg(this) {

            @Override
            public UserData callImplementation() {
                return mImplementation.getUser(carId);
            }
        };
        // The labels "getUser(carId)" and "getUser(mbbId)" tell the two getUser overloads apart in
        // the call to callInterfaceImplSync.
        return (UserData)callInterfaceImplSync(msg,"getUser(carId)");
    }

    @Override
    public UserData getUser(String mbbUserId) {
        final String mbbId = mbbUserId;
        ProxyMsg msg = new ProxyMsg(this) {

            @Override
            public UserData callImplementation() {
                return mImplementation.getUser(mbbId);
            }
        };
        return (UserData)callInterfaceImplSync(msg,"getUser(mbbId)");
    }

    @Override
    public UserData getActiveUser() {
        ProxyMsg msg = new ProxyMsg(this) {

            @Override
            public UserData callImplementation() {
                return mImplementation.getActiveUser();
            }
        };
        return (UserData)callInterfaceImplSync(msg, "getActiveUser");
    }

    @Override
    public UserData getAnonymousUser() {
        ProxyMsg msg = new ProxyMsg(this) {

            @Override
            public UserData callImplementation() {
                return mImplementation.getAnonymousUser();
            }
        };
        return (UserData)callInterfaceImplSync(msg, "getAnonymousUser");
    }

    private static final String CAR_ID = "carId";
}
