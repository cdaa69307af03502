package coreservices.authentication;

import coreservices.token.IAuthenticationHandler;
import coreservices.token.ITokenService;

import mitetec.os.ServiceManager;

/**
 * Requests user authentication from the token service.
 */
public class UserAuthentication {
    /**
     * The token service is looked up once, when this object is constructed, not on each request.
     */
    private final ITokenService mTokenService = (ITokenService) ServiceManager.getSystemService(
            "tokenService").queryInterface("coreservices.token.ITokenService");

    /**
     * Requests authentication of a user.
     * 
     * @param userName the user name.
     * @param password the password.
     * @param userAuthenticationResultListener receives the authentication result.
     */
    public void requestUserAuthentication(String userName, String password,
            final UserAuthenticationResultListener userAuthenticationResultListener) {
        // Both outcomes are passed straight to the given listener; the user name and password are
        // forwarded unchanged.
        mTokenService.requestUserAuthentication(userName,password,
                new IAuthenticationHandler() {
                    
                    @Override
                    public void handleAuthenticationResp(String portalUserId, String MBBuserID) {
                        userAuthenticationResultListener.onSuccess(portalUserId, MBBuserID);
                    }
                    
                    @Override
                    public void handleError(String nonce, int errorCode) {                        
                        // The token service reports no message text, so msg is always null on this
                        // path.
                        userAuthenticationResultListener.onError(nonce, errorCode,null);
                    }
                });
    }
}
