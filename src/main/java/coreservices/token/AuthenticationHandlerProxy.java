/*
 * Wraps an IAuthenticationHandler so that both callbacks reach it as ProxyMsg objects passed to
 * callInterfaceImpl rather than as direct calls. These are the success response with portal and
 * MBB user ids, and the error with a user id and code. No descriptor is given to InterfaceProxy.
 * TokenServiceProxy creates one of these around each handler given to requestUserAuthentication.
 */
package coreservices.token;

import mitetec.os.InterfaceProxy;

public class AuthenticationHandlerProxy extends InterfaceProxy<IAuthenticationHandler> implements IAuthenticationHandler {

    public AuthenticationHandlerProxy(IAuthenticationHandler implementation) {
        super(implementation, null);
    }

    @Override
    public void handleAuthenticationResp(final String portalUserId, final String mbbUserId) {
        ProxyMsg proxyMsg = new ProxyMsg(this) {
            @Override
            public Void callImplementation() {
                mImplementation.handleAuthenticationResp(portalUserId, mbbUserId);
                return null;
            }
        };
        callInterfaceImpl(proxyMsg);
    }

    @Override
    public void handleError(final String userId, final int errCode) {
        ProxyMsg proxyMsg = new ProxyMsg(this) {
            @Override
            public Void callImplementation() {
                mImplementation.handleError(userId, errCode);
                return null;
            }
        };
        callInterfaceImpl(proxyMsg);
    }
}
