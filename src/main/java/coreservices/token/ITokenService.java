package coreservices.token;

import mitetec.os.IInterface;

public interface ITokenService extends IInterface<ITokenService> {

    /**
     * TokenServiceProxy passes this descriptor, while the callback proxies it creates pass null.
     * When called through the proxy, unsubscribeFromTokenUpdates receives a newly created
     * TokenHandlerProxy, not the wrapper created when the handler subscribed.
     */
    public static final String DESCRIPTOR = "coreservices.token.ITokenService";

    /**
     * Nothing in this interface applies these defaults. Callers pass their own ttlExpiry to the
     * per-user getAccessToken.
     */
    int DEFAULT_TTL_ACCESS_TOKEN_REQUEST = 60;
    int DEFAULT_MAX_RETRIES = 3;
    String SCOPE_OPENID = "openid";
    String SCOPE_BADGE = "badge";
    String SCOPE_REQUEST_AGT_USER = "requestAGTUser";
    String SCOPE_REQUEST_AGT_CLIENT = "requestAGTClient";
    String SCOPE_REQUEST_AUTHORIZATION_CODE = "requestAuthCode";
    String SCOPE_REQUEST_EXCHANGE_USER_LOGIN = "tokenExchangeUserLogin";
    String SCOPE_REQUEST_EXCHANGE_USER_PROFILE = "tokenExchangeUserProfile";
    String SCOPE_REQUEST_EXCHANGE_BADGE_PROFILE = "tokenExchangeBadgeProfile";
    String SCOPE_REQUEST_ROPC_LOGIN = "userLogin";
    String SCOPE_REQUEST_PROFILE_INTEGRITY_CHECK = "checkProfileIntegrity";

    /**
     * Every getAccessToken overload except the two-argument one takes one of these as authLevel.
     * The per-user overload puts the handler before ttlExpiry, while the others take it last.
     */
    enum AuthType {
        DEVICE,
        USER
    }

    /**
     * This method will return the currently active access token.
     *
     * @param scope   Scope for the access token
    */
    void getAccessToken(String scope, ITokenHandler handler);

    /**
     * This method will return the currently active access token.
     *
     * @param scope   Scope for the access token
     * @param authLevel  The level of authentication required for the token. Available values are stored in enum AuthType
     * @param automaticRefresh  Automatic refresh flag
     */
    void getAccessToken(String scope, AuthType authLevel, boolean automaticRefresh, ITokenHandler handler);

    /**
     * This method will return the access token for a specific diagnosisAddress.
     *
     * @param scope   Scope for the access token
     * @param diagAddress DiagAddress of the service for which the token is required.
     * @param authLevel  The level of authentication required for the token. Available values are stored in enum AuthType
     * @param automaticRefresh  Automatic refresh flag
     */
    void getAccessToken(String scope, String diagAddress, AuthType authLevel, boolean automaticRefresh, ITokenHandler handler);

    /**
     * This method will return the token requested by the caller for a given user.
     *
     * @param scope   Scope for the access token. String variable which represents the scope for which the token is required.
     * @param authLevel  The level of authentication required for the token. Available values are stored in enum AuthType.
     * @param mbbUserId UserId for which the associated access token is to be fetched.
     * @param ttlExpiry TTL expiry of the request.
     */
    void getAccessToken(String scope, AuthType authLevel, String mbbUserId, ITokenHandler handler, long ttlExpiry);

    /**
     * This method is to be called to delete an expired/artificially expired access token.
     *
     * @param token  The access token
     */
    void deleteToken(Token token);

    /**
     * This method is to be called to delete an invalid user access token.
     *
     * @param userId  MBB Id of the user
     * @param errCode Error code
     */
    void deleteUserToken(String userId, int errCode);

    /**
     * This method is to be called to request user authentication explicitly.
     *
     * @param portalId  Portal User name of the user
     * @param password  Portal Password of the user
     */
    void requestUserAuthentication(String portalId, String password, IAuthenticationHandler handler);

    /**
     * This method is to be called to register a handler for any user token
     * error handling
     *
     * @param handler  Any object which implements IUserTokenErrorHandler
     */
    void registerUserTokenErrorHandler(IUserTokenErrorHandler handler);

    /**
     * This method should be called to unregister the ITokenHandler for updates
     *
     * @param scope   Scope for the access token
     * @param diagAddress DiagAddress of the service for which the token is required.
     * @param authLevel  This value sets the type of token being requested for; Can be from Enum AuthType
     * @param handler  The provided ITokenHandler which should not receive events anymore
     */
    void unsubscribeFromTokenUpdates(String scope, String diagAddress, AuthType authLevel, ITokenHandler handler);

    /**
     * Sets the scope for an operation of a service.
     *
     * @param serviceId  ipd service id
     * @param operationName operation name
     * @param scope required scope
     */
    void setScopeForOperation(String serviceId, String operationName, String scope);
}
