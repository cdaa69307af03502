/*
 * Relays user list events to a wrapped IUserListListener through InterfaceProxy. Each of the four
 * callbacks builds a ProxyMsg whose callImplementation forwards the same UserData to the matching
 * method of mImplementation and returns null. The message is then handed to callInterfaceImpl, so
 * these methods never call the listener directly.
 */
package coreservices.users;

import mitetec.os.InterfaceProxy;

public class UserListListenerProxy extends InterfaceProxy<IUserListListener> implements IUserListListener {

    public UserListListenerProxy(IUserListListener impl) {
        super(impl, null);
    }

    @Override
    public void onUserChanged(final UserData user) {
        // The parameter is final so the anonymous message class can capture it. It is passed
        // through unchanged.
        InterfaceProxy.ProxyMsg<Void> msg = new InterfaceProxy.ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                mImplementation.onUserChanged(user);
                // A Void message carries no result, so null is the only value it can return.
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @Override
    public void onActiveUserChanged(final UserData user) {
        InterfaceProxy.ProxyMsg<Void> msg = new InterfaceProxy.ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                mImplementation.onActiveUserChanged(user);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @Override
    public void onUserAdded(final UserData user) {
        InterfaceProxy.ProxyMsg<Void> msg = new InterfaceProxy.ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                mImplementation.onUserAdded(user);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @Override
    public void onUserDeleted(final UserData user) {
        InterfaceProxy.ProxyMsg<Void> msg = new InterfaceProxy.ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                mImplementation.onUserDeleted(user);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }
}
