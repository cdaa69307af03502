/*
 * Wraps an ITokenHandler so that the token result and error callbacks reach it as ProxyMsg objects
 * handed to callInterfaceImpl. TokenServiceProxy creates one around each handler a caller passes
 * in, and the service implementation calls this wrapper, not the caller's object. No descriptor is
 * given to InterfaceProxy.
 */
package coreservices.token;

import mitetec.os.InterfaceProxy;

public class TokenHandlerProxy extends InterfaceProxy<ITokenHandler> implements ITokenHandler {

    public TokenHandlerProxy(ITokenHandler implementation) {
        super(implementation, null);
    }

    public void handleToken(final Token token) {
        ProxyMsg proxyMsg = new ProxyMsg(this) {
            @Override
            public Void callImplementation() {
                mImplementation.handleToken(token);
                return null;
            }
        };
        callInterfaceImpl(proxyMsg);
    }

    public void handleError(final String scope, final String diagnosisAddress, final int errorCode) {
        ProxyMsg proxyMsg = new ProxyMsg(this) {
            @Override
            public Void callImplementation() {
                mImplementation.handleError(scope, diagnosisAddress, errorCode);
                return null;
            }
        };
        callInterfaceImpl(proxyMsg);
    }
}
