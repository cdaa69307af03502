/*
 * Fronts an ITokenService implementation under its DESCRIPTOR. Each method packs its arguments
 * into a ProxyMsg whose callImplementation makes the same call on the wrapped implementation, then
 * passes the message to callInterfaceImpl. Callback arguments are wrapped first, so replies come
 * back through the wrappers. ITokenHandler goes into TokenHandlerProxy, IAuthenticationHandler
 * into AuthenticationHandlerProxy, and IUserTokenErrorHandler into UserTokenErrorHandlerProxy.
 * Parameters are final so that the anonymous ProxyMsg can capture them.
 */
package coreservices.token;

import mitetec.os.InterfaceProxy;

public class TokenServiceProxy extends InterfaceProxy<ITokenService> implements ITokenService {

    public TokenServiceProxy(ITokenService implementation) {
        super(implementation, ITokenService.DESCRIPTOR);
    }

    @Override
    public void getAccessToken(final String scope, final ITokenHandler callback) {
        // The wrapper is built on the caller's thread before the message is handed over, so the
        // implementation receives handlerProxy rather than callback.
        final ITokenHandler handlerProxy = new TokenHandlerProxy(callback);
        ProxyMsg proxyMsg = new ProxyMsg(this) {
            @Override
            public Void callImplementation() {
                mImplementation.getAccessToken(scope, handlerProxy);
                return null;
            }
        };
        callInterfaceImpl(proxyMsg);
    }

    @Override
    public void getAccessToken(final String scope, final AuthType authLevel, final boolean automaticRefresh, final ITokenHandler callback) {
        final ITokenHandler handlerProxy = new TokenHandlerProxy(callback);
        ProxyMsg proxyMsg = new ProxyMsg(this) {
            @Override
            public Void callImplementation() {
                mImplementation.getAccessToken(scope, authLevel, automaticRefresh, handlerProxy);
                return null;
            }
        };
        callInterfaceImpl(proxyMsg);
    }

    @Override
    public void getAccessToken(final String scope, final String diagAddress, final AuthType authLevel, final boolean automaticRefresh, final ITokenHandler callback) {
        final ITokenHandler handlerProxy = new TokenHandlerProxy(callback);
        ProxyMsg proxyMsg = new ProxyMsg(this) {
            @Override
            public Void callImplementation() {
                mImplementation.getAccessToken(scope, diagAddress, authLevel, automaticRefresh, handlerProxy);
                return null;
            }
        };
        callInterfaceImpl(proxyMsg);
    }

    @Override
    public void getAccessToken(final String scope, final AuthType authLevel, final String mbbUserId, final ITokenHandler callback, final long ttlExpiry) {
        // Argument order differs from the other overloads: the handler comes before ttlExpiry, and
        // both are forwarded unchanged.
        final ITokenHandler handlerProxy = new TokenHandlerProxy(callback);
        ProxyMsg proxyMsg = new ProxyMsg(this) {
            @Override
            public Void callImplementation() {
                mImplementation.getAccessToken(scope, authLevel, mbbUserId, handlerProxy, ttlExpiry);
                return null;
            }
        };
        callInterfaceImpl(proxyMsg);
    }

    @Override
    public void deleteToken(final Token token) {
        // The token itself is passed through; nothing is wrapped because it is data, not a
        // callback.
        ProxyMsg proxyMsg = new ProxyMsg(this) {
            @Override
            public Void callImplementation() {
                mImplementation.deleteToken(token);
                return null;
            }
        };
        callInterfaceImpl(proxyMsg);
    }

    @Override
    public void deleteUserToken(final String mbbUserId, final int errCode) {
        // The user id and error code are forwarded unchanged, with no callback to wrap.
        ProxyMsg proxyMsg = new ProxyMsg(this) {
            @Override
            public Void callImplementation() {
                mImplementation.deleteUserToken(mbbUserId, errCode);
                return null;
            }
        };
        callInterfaceImpl(proxyMsg);

    }

    @Override
    public void requestUserAuthentication(final String userId, final String password, final IAuthenticationHandler callback) {
        // Credentials are forwarded as received; only the handler is wrapped, so the
        // authentication result arrives through AuthenticationHandlerProxy.
        final IAuthenticationHandler proxy = new AuthenticationHandlerProxy(callback);

        ProxyMsg proxyMsg = new ProxyMsg(this) {
            @Override
            public Void callImplementation() {
                mImplementation.requestUserAuthentication(userId, password, proxy);
                return null;
            }
        };
        callInterfaceImpl(proxyMsg);
    }

    @Override
    public void registerUserTokenErrorHandler(final IUserTokenErrorHandler callback) {
        // The callback is wrapped in UserTokenErrorHandlerProxy, so what the implementation
        // registers is the wrapper, not the caller's object.
        final IUserTokenErrorHandler proxy = new UserTokenErrorHandlerProxy(callback);

        ProxyMsg proxyMsg = new ProxyMsg(this) {
            @Override
            public Void callImplementation() {
                mImplementation.registerUserTokenErrorHandler(proxy);
                return null;
            }
        };
        callInterfaceImpl(proxyMsg);
    }

    @Override
    public void unsubscribeFromTokenUpdates(final String scope, final String diagAddress, final AuthType authLevel, final ITokenHandler callback) {
        // The callback is wrapped in a fresh TokenHandlerProxy here as well, and that wrapper is
        // what the implementation receives.
        final ITokenHandler handlerProxy = new TokenHandlerProxy(callback);

        ProxyMsg proxyMsg = new ProxyMsg(this) {
            @Override
            public Void callImplementation() {
                mImplementation.unsubscribeFromTokenUpdates(scope, diagAddress, authLevel, handlerProxy);
                return null;
            }
        };
        callInterfaceImpl(proxyMsg);
    }

    @Override
    public void setScopeForOperation(final String serviceId, final String operation, final String scope) {
        // All three strings go through unchanged; no callback is involved, so nothing is wrapped.
        ProxyMsg proxyMsg = new ProxyMsg(this) {
            @Override
            public Void callImplementation() {
                mImplementation.setScopeForOperation(serviceId, operation, scope);
                return null;
            }
        };
        callInterfaceImpl(proxyMsg);
    }


}
