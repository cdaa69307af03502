package coreservices.token;

import coreservices.pubsub.Channel;
import coreservices.pubsub.MessageListener;
import coreservices.pubsub.MessageObservable;
import coreservices.pubsub.MessageObserver;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.PublicationReport;
import coreservices.pubsub.SystemPubSubId;
import coreservices.users.IUserListManager;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mitetec.app.Service;
import mitetec.content.SharedPreferences;
import mitetec.os.Bundle;
import mitetec.os.Handler;
import mitetec.os.Looper;
import mitetec.os.ServiceManager;
import mitetec.os.SystemClock;
import mitetec.util.Log;

import org.eclipse.jetty.util.ajax.JSON;

/**
 * The token service ("tokenService"): gets access tokens from the backend's identity provider and keeps them per
 * auth type, scope, diagnosis address and user.
 * <p>
 * Every request goes out on the cloud channel as a form (application/x-www-form-urlencoded, POST) and is answered by a
 * JSON token response {access_token, expires_in[, refresh_token][, id_token]} on the response id named in the metadata:
 * <ul>
 * <li>device token: TOKEN_REQUEST grant_type=client_credentials, scope[, audience = diagnosis address];</li>
 * <li>user token: TOKEN_REQUEST grant_type=refresh_token, refresh_token (the user's), scope[, audience];</li>
 * <li>user profile token (scopes openid/badge): ACCESS_GRANT_TOKEN_USER_REQUEST refresh_token, whose access_token (the
 * access grant token) is exchanged by USER_PROFILE_/BADGE_PROFILE_TOKEN_EXCHANGE_REQUEST;</li>
 * <li>authentication: ACCESS_GRANT_TOKEN_CLIENT_REQUEST, then USER_LOGIN_REQUEST (grant_type=password with the access
 * grant token as client assertion; the id_token's "sub" is the portal user id), then
 * USER_LOGIN_TOKEN_EXCHANGE_REQUEST for the id_token (refresh_token of the user; the id_token's "sub" is the MBB id);</li>
 * <li>deleted user tokens: TOKEN_REVOCATION_REQUEST token, token_type_hint=refresh_token.</li>
 * </ul>
 * The identity provider operations carry a device token of the scope that {@link #setScopeForOperation} gave them.
 */
public class TokenService extends Service implements ITokenService {

    private static final String LOG_TAG = "TokenService";

    private static final String PREFS_NAME = "TokenService";
    private static final String PREF_REFRESH_TOKEN = "refreshToken.";
    private static final String PREF_REFRESH_TOKEN_TIME = "refreshTokenTime.";

    private static final String OP_REQUEST_AGT_CLIENT = SCOPE_REQUEST_AGT_CLIENT;
    private static final String OP_REQUEST_AGT_USER = SCOPE_REQUEST_AGT_USER;
    private static final String OP_TOKEN_EXCHANGE_USER_LOGIN = SCOPE_REQUEST_EXCHANGE_USER_LOGIN;
    private static final String OP_TOKEN_EXCHANGE_USER_PROFILE = SCOPE_REQUEST_EXCHANGE_USER_PROFILE;
    private static final String OP_TOKEN_EXCHANGE_BADGE_PROFILE = SCOPE_REQUEST_EXCHANGE_BADGE_PROFILE;
    private static final String OP_USER_LOGIN = SCOPE_REQUEST_ROPC_LOGIN;

    private static final String GRANT_TOKEN_EXCHANGE = "urn:ietf:params:oauth:grant-type:token-exchange";
    private static final String TOKEN_TYPE_ID_TOKEN = "urn:ietf:params:oauth:token-type:id_token";
    private static final String TOKEN_TYPE_JWT = "urn:ietf:params:oauth:token-type:jwt";
    private static final String CLIENT_ASSERTION_TYPE_JWT = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";

    private static final long EXPIRATION_BUFFER_MS = 60 * 1000;
    private static final long MIN_REFRESH_DELAY_MS = 1000;

    private static final int WRONG_PASSWORD_OR_NAME = 907;
    private static final int ACCOUNT_INCOMPLETELY_ENROLLED = 906;

    /**
     * Result of one request to the identity provider: the JSON response, or null and the error code.
     */
    private interface RequestCallback {
        void onResult(Map<String, Object> response, int errorCode);
    }

    /**
     * The token kept for one auth type, scope, diagnosis address and user, with the handlers waiting for it.
     */
    private final class TokenEntry {
        final String mScope;
        final String mDiagAddress;
        final AuthType mAuthType;
        final String mUserId;
        Token mToken;
        long mValidUntil;
        boolean mRequestPending;
        final List<ITokenHandler> mWaitingHandlers = new ArrayList<>();
        final List<ITokenHandler> mRefreshHandlers = new ArrayList<>();
        final Runnable mRefreshRunnable = () -> refreshToken(this);

        TokenEntry(String scope, String diagAddress, AuthType authType, String userId) {
            mScope = scope;
            mDiagAddress = diagAddress;
            mAuthType = authType;
            mUserId = userId;
        }
    }

    private Handler mHandler;
    private Messenger mMessenger;
    private boolean mSubscribed = false;
    private SharedPreferences mPreferences;

    private final Map<String, TokenEntry> mTokens = new HashMap<>();
    private final Map<String, RefreshToken> mRefreshTokens = new HashMap<>();
    private final Map<String, String> mOperationScopes = new HashMap<>();
    private final Map<Integer, RequestCallback> mPendingRequests = new HashMap<>();
    private final List<IUserTokenErrorHandler> mUserTokenErrorHandlers = new ArrayList<>();

    private final MessageListener mResponseListener = new MessageListener() {
        @Override
        @SuppressWarnings("unchecked")
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
            int publicationId = (null != metaData) ? metaData.getInt("#Meta#PublicationId", -1) : -1;
            RequestCallback callback = mPendingRequests.remove(publicationId);
            if (null == callback) {
                Log.w(LOG_TAG, "Response " + id + " for unknown publication " + publicationId);
            } else if (message instanceof Map) {
                callback.onResult((Map<String, Object>) message, 0);
            } else {
                Log.e(LOG_TAG, "Response " + id + " carries no token response");
                callback.onResult(null, ITokenHandler.INTERNAL_ERROR);
            }
        }
    };

    private final MessageObserver mRequestObserver = new MessageObserver() {
        @Override
        public void onError(int id, PublicationReport report) {
            RequestCallback callback = mPendingRequests.remove(id);
            if (null != callback) {
                int errorCode = (null != report && report.hasErrorCode()) ? report.getErrorCode() : ITokenHandler.INTERNAL_ERROR;
                Log.w(LOG_TAG, "Request " + id + " failed: " + errorCode + " " + ((null != report) ? report.getDescription() : ""));
                callback.onResult(null, errorCode);
            }
        }
    };

    private final MessageObserver mRevocationObserver = new MessageObserver() {
        @Override
        public void onSuccess(int id, PublicationReport report) {
            Log.d(LOG_TAG, "Token revoked");
        }

        @Override
        public void onError(int id, PublicationReport report) {
            Log.w(LOG_TAG, "Token revocation failed: " + ((null != report) ? report.getDescription() : ""));
        }
    };

    @Override
    public void onCreate() {
        mHandler = new Handler(Looper.myLooper());
        mMessenger = new Messenger();
        mPreferences = getSharedPreferences(PREFS_NAME, 0);
        loadRefreshTokens();
        ServiceManager.addService("tokenService", new TokenServiceProxy(this).asBinder());
        Log.i(LOG_TAG, "onCreate finished");
    }

    @Override
    public void onDestroy() {
        ServiceManager.removeService("tokenService");
        for (TokenEntry entry : mTokens.values()) {
            mHandler.removeCallbacks(entry.mRefreshRunnable);
        }
        if (mSubscribed) {
            for (PubSubId responseId : getResponseIds()) {
                mMessenger.unsubscribe(Channel.CLOUD_CHANNEL, responseId, mResponseListener);
            }
            mSubscribed = false;
        }
    }

    @Override
    public void getAccessToken(String scope, ITokenHandler handler) {
        getAccessToken(scope, null, AuthType.DEVICE, false, handler);
    }

    @Override
    public void getAccessToken(String scope, AuthType authLevel, boolean automaticRefresh, ITokenHandler handler) {
        getAccessToken(scope, null, authLevel, automaticRefresh, handler);
    }

    @Override
    public void getAccessToken(String scope, String diagAddress, AuthType authLevel, boolean automaticRefresh, ITokenHandler handler) {
        AuthType authType = (null != authLevel) ? authLevel : AuthType.DEVICE;
        requestToken(scope, diagAddress, authType, getUserId(authType, null), automaticRefresh, handler, 0);
    }

    @Override
    public void getAccessToken(String scope, AuthType authLevel, String mbbUserId, ITokenHandler handler, long ttlExpiry) {
        AuthType authType = authLevel;
        if (null == authType) {
            // a scope without auth level (from the message metadata) is a user's profile scope or a device scope
            authType = (null != mbbUserId && isProfileScope(scope)) ? AuthType.USER : AuthType.DEVICE;
        }
        requestToken(scope, null, authType, getUserId(authType, mbbUserId), false, handler, ttlExpiry);
    }

    @Override
    public void deleteToken(Token token) {
        if (null == token) {
            return;
        }
        for (TokenEntry entry : new ArrayList<>(mTokens.values())) {
            if (null != entry.mToken && entry.mToken.getContent().equals(token.getContent())) {
                Log.d(LOG_TAG, "deleteToken: " + entry.mAuthType + " scope " + entry.mScope + " DA " + entry.mDiagAddress);
                entry.mToken = null;
                mHandler.removeCallbacks(entry.mRefreshRunnable);
                if (!entry.mRefreshHandlers.isEmpty() && !entry.mRequestPending) {
                    sendTokenRequest(entry, DEFAULT_TTL_ACCESS_TOKEN_REQUEST);
                }
            }
        }
    }

    @Override
    public void deleteUserToken(String userId, int errCode) {
        Log.i(LOG_TAG, "deleteUserToken: " + userId + " error " + errCode);
        RefreshToken refreshToken = removeUserTokens(userId);
        if (null != refreshToken) {
            Map<String, String> form = new LinkedHashMap<>();
            form.put("token", refreshToken.getContent());
            form.put("token_type_hint", "refresh_token");
            if (null != ServiceManager.getSystemService("messengerService")) {
                mMessenger.publish(Channel.CLOUD_CHANNEL, SystemPubSubId.Token.TOKEN_REVOCATION_REQUEST, encodeForm(form),
                        createMetaData(null, userId, null, DEFAULT_TTL_ACCESS_TOKEN_REQUEST), new MessageObservable(mRevocationObserver));
            }
        }
        notifyUserTokenInvalid(userId);
    }

    @Override
    public void requestUserAuthentication(final String portalId, final String password, final IAuthenticationHandler handler) {
        Log.i(LOG_TAG, "requestUserAuthentication");
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "client_credentials");
        sendOperationRequest(OP_REQUEST_AGT_CLIENT, SystemPubSubId.Token.ACCESS_GRANT_TOKEN_CLIENT_REQUEST,
                SystemPubSubId.Token.ACCESS_GRANT_TOKEN_CLIENT_RESPONSE, form, null, DEFAULT_TTL_ACCESS_TOKEN_REQUEST, (response, errorCode) -> {
                    String agt = getString(response, "access_token");
                    if (null == agt) {
                        Log.e(LOG_TAG, "No access grant token for the login: " + errorCode);
                        handler.handleError(portalId, IAuthenticationHandler.INTERNAL_ERROR);
                    } else {
                        sendUserLogin(portalId, password, agt, handler);
                    }
                });
    }

    @Override
    public void registerUserTokenErrorHandler(IUserTokenErrorHandler handler) {
        for (IUserTokenErrorHandler registered : mUserTokenErrorHandlers) {
            if (registered.getImplementation() == handler.getImplementation()) {
                return;
            }
        }
        mUserTokenErrorHandlers.add(handler);
    }

    @Override
    public void unsubscribeFromTokenUpdates(String scope, String diagAddress, AuthType authLevel, ITokenHandler handler) {
        AuthType authType = (null != authLevel) ? authLevel : AuthType.DEVICE;
        TokenEntry entry = mTokens.get(getKey(scope, diagAddress, authType, getUserId(authType, null)));
        if (null != entry) {
            removeHandler(entry.mRefreshHandlers, handler);
            if (entry.mRefreshHandlers.isEmpty()) {
                mHandler.removeCallbacks(entry.mRefreshRunnable);
            }
        }
    }

    @Override
    public void setScopeForOperation(String serviceId, String operationName, String scope) {
        Log.d(LOG_TAG, "setScopeForOperation: " + serviceId + " " + operationName + " -> " + scope);
        mOperationScopes.put(operationName, scope);
    }

    /**
     * Hands the kept token to the handler, or requests one if there is none or it expired.
     */
    private void requestToken(String scope, String diagAddress, AuthType authType, String userId, boolean automaticRefresh,
                              ITokenHandler handler, long ttlExpiry) {
        if (AuthType.USER == authType && null == userId) {
            Log.w(LOG_TAG, "No user for the user token of scope " + scope);
            handler.handleError(scope, diagAddress, ITokenHandler.INTERNAL_ERROR);
            return;
        }
        TokenEntry entry = getEntry(scope, diagAddress, authType, userId);
        if (automaticRefresh && !containsHandler(entry.mRefreshHandlers, handler)) {
            entry.mRefreshHandlers.add(handler);
            scheduleRefresh(entry);
        }
        if (null != entry.mToken && System.currentTimeMillis() < entry.mValidUntil) {
            handler.handleToken(entry.mToken);
            return;
        }
        entry.mToken = null;
        entry.mWaitingHandlers.add(handler);
        if (!entry.mRequestPending) {
            int ttlSec = DEFAULT_TTL_ACCESS_TOKEN_REQUEST;
            if (ttlExpiry > 0) {
                ttlSec = (int) Math.max(1, (ttlExpiry - SystemClock.uptimeMillis() + 999) / 1000);
            }
            sendTokenRequest(entry, ttlSec);
        }
    }

    private TokenEntry getEntry(String scope, String diagAddress, AuthType authType, String userId) {
        String key = getKey(scope, diagAddress, authType, userId);
        TokenEntry entry = mTokens.get(key);
        if (null == entry) {
            entry = new TokenEntry(scope, diagAddress, authType, userId);
            mTokens.put(key, entry);
        }
        return entry;
    }

    private void refreshToken(TokenEntry entry) {
        if (!entry.mRefreshHandlers.isEmpty() && !entry.mRequestPending) {
            Log.d(LOG_TAG, "Renewing " + entry.mAuthType + " token of scope " + entry.mScope + " DA " + entry.mDiagAddress);
            entry.mToken = null;
            sendTokenRequest(entry, DEFAULT_TTL_ACCESS_TOKEN_REQUEST);
        }
    }

    private void scheduleRefresh(TokenEntry entry) {
        mHandler.removeCallbacks(entry.mRefreshRunnable);
        if (null != entry.mToken && !entry.mRefreshHandlers.isEmpty()) {
            long delay = Math.max(MIN_REFRESH_DELAY_MS, entry.mValidUntil - System.currentTimeMillis());
            mHandler.postDelayed(entry.mRefreshRunnable, delay);
        }
    }

    private void sendTokenRequest(final TokenEntry entry, int ttlSec) {
        entry.mRequestPending = true;
        Map<String, String> form = new LinkedHashMap<>();
        if (AuthType.USER == entry.mAuthType) {
            RefreshToken refreshToken = mRefreshTokens.get(entry.mUserId);
            if (null == refreshToken) {
                Log.w(LOG_TAG, "No refresh token of user " + entry.mUserId);
                notifyUserTokenInvalid(entry.mUserId);
                onTokenError(entry, ITokenHandler.INTERNAL_ERROR);
                return;
            }
            if (isProfileScope(entry.mScope)) {
                sendProfileTokenRequest(entry, refreshToken, ttlSec);
                return;
            }
            form.put("grant_type", "refresh_token");
            form.put("refresh_token", refreshToken.getContent());
        } else {
            form.put("grant_type", "client_credentials");
        }
        form.put("scope", entry.mScope);
        if (null != entry.mDiagAddress && !entry.mDiagAddress.isEmpty()) {
            form.put("audience", entry.mDiagAddress);
        }
        Log.d(LOG_TAG, "Requesting " + entry.mAuthType + " token of scope " + entry.mScope + " DA " + entry.mDiagAddress);
        sendRequest(SystemPubSubId.Token.TOKEN_REQUEST, SystemPubSubId.Token.TOKEN_RESPONSE, form, entry.mUserId, null, ttlSec,
                (response, errorCode) -> {
                    String content = getString(response, "access_token");
                    if (null == content) {
                        if (AuthType.USER == entry.mAuthType && (400 == errorCode || 401 == errorCode)) {
                            removeUserTokens(entry.mUserId);
                            notifyUserTokenInvalid(entry.mUserId);
                        }
                        onTokenError(entry, (null != response) ? ITokenHandler.INTERNAL_ERROR : errorCode);
                        return;
                    }
                    String refreshContent = getString(response, "refresh_token");
                    if (AuthType.USER == entry.mAuthType && null != refreshContent) {
                        storeRefreshToken(entry.mUserId, new RefreshToken(refreshContent));
                    }
                    AccessToken token = new AccessToken(entry.mScope, entry.mDiagAddress, content, getLong(response, "expires_in"));
                    onTokenReceived(entry, token, token.getRefreshTime());
                });
    }

    /**
     * Gets the user's access grant token and exchanges it for an identity provider token of the profile scope.
     */
    private void sendProfileTokenRequest(final TokenEntry entry, RefreshToken refreshToken, final int ttlSec) {
        Log.d(LOG_TAG, "Requesting profile token of scope " + entry.mScope + " for user " + entry.mUserId);
        Map<String, String> form = new LinkedHashMap<>();
        form.put("refresh_token", refreshToken.getContent());
        sendOperationRequest(OP_REQUEST_AGT_USER, SystemPubSubId.Token.ACCESS_GRANT_TOKEN_USER_REQUEST,
                SystemPubSubId.Token.ACCESS_GRANT_TOKEN_USER_RESPONSE, form, entry.mUserId, ttlSec, (agtResponse, agtError) -> {
                    String agt = getString(agtResponse, "access_token");
                    if (null == agt) {
                        onTokenError(entry, (null != agtResponse) ? ITokenHandler.INTERNAL_ERROR : agtError);
                        return;
                    }
                    boolean badge = SCOPE_BADGE.equals(entry.mScope);
                    Map<String, String> exchange = new LinkedHashMap<>();
                    exchange.put("grant_type", GRANT_TOKEN_EXCHANGE);
                    exchange.put("subject_token", agt);
                    exchange.put("subject_token_type", TOKEN_TYPE_JWT);
                    exchange.put("scope", entry.mScope);
                    sendOperationRequest(badge ? OP_TOKEN_EXCHANGE_BADGE_PROFILE : OP_TOKEN_EXCHANGE_USER_PROFILE,
                            badge ? SystemPubSubId.Token.BADGE_PROFILE_TOKEN_EXCHANGE_REQUEST : SystemPubSubId.Token.USER_PROFILE_TOKEN_EXCHANGE_REQUEST,
                            badge ? SystemPubSubId.Token.BADGE_PROFILE_TOKEN_EXCHANGE_RESPONSE : SystemPubSubId.Token.USER_PROFILE_TOKEN_EXCHANGE_RESPONSE,
                            exchange, entry.mUserId, ttlSec, (response, errorCode) -> {
                                String content = getString(response, "access_token");
                                if (null == content) {
                                    onTokenError(entry, (null != response) ? ITokenHandler.INTERNAL_ERROR : errorCode);
                                } else {
                                    onTokenReceived(entry, new IdentityProviderAccessToken(content), getValidUntil(response));
                                }
                            });
                });
    }

    private void onTokenReceived(TokenEntry entry, Token token, long validUntil) {
        Log.d(LOG_TAG, "Received " + entry.mAuthType + " token of scope " + entry.mScope + " DA " + entry.mDiagAddress);
        entry.mRequestPending = false;
        entry.mToken = token;
        entry.mValidUntil = validUntil;
        scheduleRefresh(entry);
        for (ITokenHandler handler : takeHandlers(entry)) {
            handler.handleToken(token);
        }
    }

    private void onTokenError(TokenEntry entry, int errorCode) {
        Log.w(LOG_TAG, "No " + entry.mAuthType + " token of scope " + entry.mScope + " DA " + entry.mDiagAddress + ": " + errorCode);
        entry.mRequestPending = false;
        for (ITokenHandler handler : takeHandlers(entry)) {
            handler.handleError(entry.mScope, entry.mDiagAddress, errorCode);
        }
    }

    /**
     * Returns the waiting handlers and the ones subscribed to updates (each once) and clears the waiting ones.
     */
    private List<ITokenHandler> takeHandlers(TokenEntry entry) {
        List<ITokenHandler> handlers = new ArrayList<>(entry.mWaitingHandlers);
        entry.mWaitingHandlers.clear();
        for (ITokenHandler handler : entry.mRefreshHandlers) {
            if (!containsHandler(handlers, handler)) {
                handlers.add(handler);
            }
        }
        return handlers;
    }

    private void sendUserLogin(final String portalId, String password, String agt, final IAuthenticationHandler handler) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "password");
        form.put("username", portalId);
        form.put("password", password);
        form.put("scope", SCOPE_OPENID);
        form.put("client_assertion_type", CLIENT_ASSERTION_TYPE_JWT);
        form.put("client_assertion", agt);
        sendOperationRequest(OP_USER_LOGIN, SystemPubSubId.Token.USER_LOGIN_REQUEST, SystemPubSubId.Token.USER_LOGIN_RESPONSE,
                form, null, DEFAULT_TTL_ACCESS_TOKEN_REQUEST, (response, errorCode) -> {
                    if (null == response) {
                        Log.w(LOG_TAG, "User login failed: " + errorCode);
                        handler.handleError(portalId, (400 == errorCode || 401 == errorCode)
                                ? WRONG_PASSWORD_OR_NAME : IAuthenticationHandler.INTERNAL_ERROR);
                        return;
                    }
                    String idToken = getString(response, "id_token");
                    String portalUserId = getSubject(idToken);
                    if (null == portalUserId) {
                        Log.e(LOG_TAG, "User login response without identity");
                        handler.handleError(portalId, IAuthenticationHandler.INTERNAL_ERROR);
                        return;
                    }
                    sendLoginTokenExchange(portalId, portalUserId, idToken, response, handler);
                });
    }

    private void sendLoginTokenExchange(final String portalId, final String portalUserId, String idToken,
                                        final Map<String, Object> loginResponse, final IAuthenticationHandler handler) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", GRANT_TOKEN_EXCHANGE);
        form.put("subject_token", idToken);
        form.put("subject_token_type", TOKEN_TYPE_ID_TOKEN);
        sendOperationRequest(OP_TOKEN_EXCHANGE_USER_LOGIN, SystemPubSubId.Token.USER_LOGIN_TOKEN_EXCHANGE_REQUEST,
                SystemPubSubId.Token.USER_LOGIN_TOKEN_EXCHANGE_RESPONSE, form, null, DEFAULT_TTL_ACCESS_TOKEN_REQUEST, (response, errorCode) -> {
                    if (null == response) {
                        Log.w(LOG_TAG, "Login token exchange failed: " + errorCode);
                        handler.handleError(portalId, (errorCode >= 400 && errorCode < 500)
                                ? ACCOUNT_INCOMPLETELY_ENROLLED : IAuthenticationHandler.INTERNAL_ERROR);
                        return;
                    }
                    String mbbUserId = getSubject(getString(response, "id_token"));
                    String refreshContent = getString(response, "refresh_token");
                    if (null == mbbUserId || null == refreshContent) {
                        Log.e(LOG_TAG, "Login token exchange response without user or refresh token");
                        handler.handleError(portalId, IAuthenticationHandler.INTERNAL_ERROR);
                        return;
                    }
                    removeUserTokens(mbbUserId);
                    storeRefreshToken(mbbUserId, new RefreshToken(refreshContent));
                    // the login's identity provider token serves the user's profile scope
                    String idpContent = getString(loginResponse, "access_token");
                    if (null != idpContent) {
                        TokenEntry entry = getEntry(SCOPE_OPENID, null, AuthType.USER, mbbUserId);
                        entry.mToken = new IdentityProviderAccessToken(idpContent);
                        entry.mValidUntil = getValidUntil(loginResponse);
                    }
                    Log.i(LOG_TAG, "User authenticated: " + portalUserId + " MBB id " + mbbUserId);
                    handler.handleAuthenticationResp(portalUserId, mbbUserId);
                });
    }

    /**
     * Sends a request of an identity provider operation with a device token of the operation's scope, if it has one.
     */
    private void sendOperationRequest(String operation, final PubSubId requestId, final PubSubId responseId,
                                      final Map<String, String> form, final String userId, final int ttlSec,
                                      final RequestCallback callback) {
        String scope = mOperationScopes.get(operation);
        if (null == scope) {
            sendRequest(requestId, responseId, form, userId, null, ttlSec, callback);
            return;
        }
        requestToken(scope, null, AuthType.DEVICE, null, false, new ITokenHandler() {
            @Override
            public void handleToken(Token token) {
                sendRequest(requestId, responseId, form, userId, token, ttlSec, callback);
            }

            @Override
            public void handleError(String tokenScope, String diagAddress, int errorCode) {
                callback.onResult(null, errorCode);
            }
        }, 0);
    }

    private void sendRequest(PubSubId requestId, PubSubId responseId, Map<String, String> form, String userId, Token bearer,
                             int ttlSec, RequestCallback callback) {
        if (null == ServiceManager.getSystemService("messengerService")) {
            Log.e(LOG_TAG, "messengerService is not available for " + requestId);
            callback.onResult(null, ITokenHandler.INTERNAL_ERROR);
            return;
        }
        if (!mSubscribed) {
            for (PubSubId id : getResponseIds()) {
                mMessenger.subscribe(Channel.CLOUD_CHANNEL, id, mResponseListener);
            }
            mSubscribed = true;
        }
        MessageObservable observable = new MessageObservable(mRequestObserver);
        mPendingRequests.put(observable.getId(), callback);
        mMessenger.publish(Channel.CLOUD_CHANNEL, requestId, encodeForm(form), createMetaData(responseId, userId, bearer, ttlSec), observable);
    }

    private static Bundle createMetaData(PubSubId responseId, String userId, Token bearer, int ttlSec) {
        Bundle metaData = new Bundle();
        metaData.putString("#Meta#RequestMethod", "POST");
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("Accept", "application/json");
        metaData.putObject("#Meta#RequestHeaders", headers);
        if (null != responseId) {
            metaData.putString("#Meta#ResponsePubSubId", responseId.toString());
        }
        if (null != userId) {
            metaData.putString("#Meta#UserMbbId", userId);
        }
        if (null != bearer) {
            metaData.putObject("#Meta#RequestToken", bearer);
        }
        metaData.putInt("#Meta#TimeToLiveSeconds", ttlSec);
        metaData.putInt("#Meta#MaxRetries", DEFAULT_MAX_RETRIES);
        return metaData;
    }

    private static PubSubId[] getResponseIds() {
        return new PubSubId[]{
            SystemPubSubId.Token.TOKEN_RESPONSE,
            SystemPubSubId.Token.ACCESS_GRANT_TOKEN_CLIENT_RESPONSE,
            SystemPubSubId.Token.ACCESS_GRANT_TOKEN_USER_RESPONSE,
            SystemPubSubId.Token.USER_LOGIN_RESPONSE,
            SystemPubSubId.Token.USER_LOGIN_TOKEN_EXCHANGE_RESPONSE,
            SystemPubSubId.Token.USER_PROFILE_TOKEN_EXCHANGE_RESPONSE,
            SystemPubSubId.Token.BADGE_PROFILE_TOKEN_EXCHANGE_RESPONSE
        };
    }

    /**
     * Forgets the tokens of a user and returns the user's refresh token.
     */
    private RefreshToken removeUserTokens(String userId) {
        Iterator<TokenEntry> iterator = mTokens.values().iterator();
        while (iterator.hasNext()) {
            TokenEntry entry = iterator.next();
            if (null != userId && userId.equals(entry.mUserId)) {
                mHandler.removeCallbacks(entry.mRefreshRunnable);
                entry.mToken = null;
                if (!entry.mRequestPending) {
                    iterator.remove();
                }
            }
        }
        RefreshToken refreshToken = mRefreshTokens.remove(userId);
        if (null != refreshToken) {
            mPreferences.edit().remove(PREF_REFRESH_TOKEN + userId).remove(PREF_REFRESH_TOKEN_TIME + userId).commit();
        }
        return refreshToken;
    }

    private void storeRefreshToken(String userId, RefreshToken refreshToken) {
        mRefreshTokens.put(userId, refreshToken);
        mPreferences.edit()
                .putString(PREF_REFRESH_TOKEN + userId, refreshToken.getContent())
                .putLong(PREF_REFRESH_TOKEN_TIME + userId, refreshToken.getCreationTime())
                .commit();
    }

    private void loadRefreshTokens() {
        for (String key : mPreferences.getAll().keySet()) {
            if (key.startsWith(PREF_REFRESH_TOKEN)) {
                String userId = key.substring(PREF_REFRESH_TOKEN.length());
                mRefreshTokens.put(userId, new RefreshToken(mPreferences.getLong(PREF_REFRESH_TOKEN_TIME + userId, 0),
                        mPreferences.getString(key, null)));
            }
        }
        Log.d(LOG_TAG, "Loaded refresh tokens of " + mRefreshTokens.size() + " users");
    }

    private void notifyUserTokenInvalid(String userId) {
        for (IUserTokenErrorHandler handler : mUserTokenErrorHandlers) {
            handler.onTokenInvalid(userId);
        }
    }

    /**
     * The user of a token: the given one for user tokens, else the active user; none for device tokens.
     */
    private String getUserId(AuthType authType, String mbbUserId) {
        if (AuthType.USER != authType) {
            return null;
        }
        if (null != mbbUserId) {
            return mbbUserId;
        }
        IUserListManager userListManager = (IUserListManager) ServiceManager.getSystemServiceInterface("userListService");
        return (null != userListManager) ? userListManager.getActiveUserMbbId() : null;
    }

    private static boolean isProfileScope(String scope) {
        return SCOPE_OPENID.equals(scope) || SCOPE_BADGE.equals(scope);
    }

    private static String getKey(String scope, String diagAddress, AuthType authType, String userId) {
        return authType + "|" + scope + "|" + ((null != diagAddress) ? diagAddress : "") + "|" + ((null != userId) ? userId : "");
    }

    private static boolean containsHandler(List<ITokenHandler> handlers, ITokenHandler handler) {
        for (ITokenHandler registered : handlers) {
            if (registered.getImplementation() == handler.getImplementation()) {
                return true;
            }
        }
        return false;
    }

    private static void removeHandler(List<ITokenHandler> handlers, ITokenHandler handler) {
        Iterator<ITokenHandler> iterator = handlers.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getImplementation() == handler.getImplementation()) {
                iterator.remove();
            }
        }
    }

    private static byte[] encodeForm(Map<String, String> form) {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(field.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(null != field.getValue() ? field.getValue() : "", StandardCharsets.UTF_8));
        }
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String getString(Map<String, Object> response, String key) {
        Object value = (null != response) ? response.get(key) : null;
        return (null != value) ? value.toString() : null;
    }

    private static long getLong(Map<String, Object> response, String key) {
        Object value = response.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return (null != value) ? Long.parseLong(value.toString()) : 0;
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private static long getValidUntil(Map<String, Object> response) {
        return System.currentTimeMillis() + getLong(response, "expires_in") * 1000 - EXPIRATION_BUFFER_MS;
    }

    /**
     * Returns the subject ("sub" claim) of a JSON web token.
     */
    @SuppressWarnings("unchecked")
    private static String getSubject(String jwt) {
        String[] parts = (null != jwt) ? jwt.split("\\.") : new String[0];
        if (parts.length < 2) {
            return null;
        }
        try {
            Object claims = JSON.parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            return (claims instanceof Map) ? getString((Map<String, Object>) claims, "sub") : null;
        } catch (IllegalArgumentException | IllegalStateException ex) {
            Log.w(LOG_TAG, "Invalid token claims: " + ex.getMessage());
            return null;
        }
    }
}
