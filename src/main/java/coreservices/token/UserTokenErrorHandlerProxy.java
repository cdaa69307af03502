/*
 * Forwards token-invalid callbacks to a wrapped handler through InterfaceProxy: the call is
 * packaged as a ProxyMsg whose callImplementation invokes the wrapped implementation, and the
 * message is handed to callInterfaceImpl.
 */
package coreservices.token;

import mitetec.os.InterfaceProxy;

public class UserTokenErrorHandlerProxy extends InterfaceProxy<IUserTokenErrorHandler> implements IUserTokenErrorHandler  {

   public UserTokenErrorHandlerProxy(IUserTokenErrorHandler impl) {
        super(impl, null);
    }
    @Override
    public void onTokenInvalid(final String id) {
        InterfaceProxy.ProxyMsg<Void> msg = new InterfaceProxy.ProxyMsg<Void>(this) {
            @Override
            public Void callImplementation() {
                mImplementation.onTokenInvalid(id);
                return null;
            }
        };
        callInterfaceImpl(msg);
    }
}
