/*
 * Serves the access-token resource of the token management service over the Viwi request
 * interface, backed by a process-wide static map of token descriptors keyed by UUID.
 * setNewAccessTokenObject adds entries to that map, and deleteUnusedTokenFromTokenMap prunes them.
 * doGet and doSubscribe answer for one token or for all tokens. Each token value is fetched
 * asynchronously through the token service by an ITokenHandler that getHandlerAndSendTokens
 * builds, and that handler delivers the result either to a request handler or to a data listener.
 * After a handler's first reply, later token updates are parked in mTokenHandlerTokenMap for
 * sendOnDataChangeMessage to forward.
 */
package coreservices.viwi;

import coreservices.token.ITokenHandler;
import coreservices.token.ITokenService;
import coreservices.token.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import mitetec.os.ServiceManager;
import mitetec.util.Log;

import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.jsonconverter.ViwiObjectJsonConverter;
import viwi.common.v1_0.models.ResponseObject;
import viwi.common.v1_0.models.ServiceObject;
import viwi.common.v1_0.models.StatusState;
import viwi.common.v1_0.models.ViwiObject;
import viwi.servicemanagement.v1_0.models.OperationObject;
import viwi.tokenmanagement.v1_0.TokenManagement;
import viwi.tokenmanagement.v1_0.jsonconverter.AccessTokenObjectJsonConverter;
import viwi.tokenmanagement.v1_0.models.AccessTokenObject;

/**
 * The token and auth-type maps are static and shared by every instance, while subscription state,
 * pending updates and the change snapshot belong to each instance.
 */
public class ViwiServiceTokenManagement extends ViwiUrlData {

    private static final String LOG_TAG = ViwiServiceTokenManagement.class.getSimpleName();

    private final ViwiServiceUtil mViwiServiceUtil = new ViwiServiceUtil();
    private final ViwiObjectJsonConverter mViwiObjectJsonConverter = new ViwiObjectJsonConverter();

    private final AccessTokenObjectJsonConverter
            mAccessTokenObjectJsonConverter = new AccessTokenObjectJsonConverter();

    /**
     * Collector for the current all-tokens reply; each handler keeps the reference it had when it
     * was created, so reassigning this field starts a new collection without touching older
     * handlers.
     */
    private List<AccessTokenObject> mAccessTokenObjectList;
    /**
     * Token updates that arrive after a handler's first reply, keyed by token UUID; handlers write
     * them and sendOnDataChangeMessage sends each one once and then removes it.
     */
    private final Map<String, AccessTokenObject> mTokenHandlerTokenMap = new HashMap<>();
    private final ITokenService mTokenService;
    /**
     * Token descriptors keyed by the UUID from getAccessTokenUuid; the size of this map decides
     * when an all-tokens list is complete.
     */
    private static final Map<String, AccessTokenObject> sTokenMap = new ConcurrentHashMap<>();
    /**
     * Auth type per token UUID, recorded on creation and passed to the token service on every
     * fetch and unsubscribe for that token.
     */
    private static final Map<String, ITokenService.AuthType> sAuthTypeMap = new ConcurrentHashMap<>();
    /**
     * Handler returned for a single-token subscription; doUnsubscribe needs this same handler to
     * unsubscribe from the token service.
     */
    private ITokenHandler mSubTokenHandler = null;
    /**
     * Element of the latest subscribe call, or empty for an all-tokens subscription; an empty
     * value sends sendOnDataChangeMessage down the list path.
     */
    private final AtomicReference<String> mSubscriptionUuid = new AtomicReference<>("");
    private final AtomicReference<String> mSubscriptionEvent = new AtomicReference<>("");

    /**
     * Snapshot of sTokenMap that isTokenMapChanged compares against; an empty snapshot counts as
     * changed.
     */
    private Map<String, AccessTokenObject> mSaveTokenMap = new HashMap<>();

    /**
     * Type-5 namespace under the root UUID and service id, so token UUIDs depend only on scope and
     * diagnosis address and stay stable across restarts.
     */
    private static final UUID NAMESPACE_TOKEN_MANAGEMENT = ViwiUUIDType5.nameUUIDFromNamespaceAndString(
        ViwiConsts.ROOT_UUID,
        TokenManagement.getInstance().getServiceId());

    private static final String TOKEN_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_ACCESS_TOKEN);

    /**
     * Built once when the class loads, and returned as is by getServiceObject and doGet.
     */
    private static ServiceObject sServiceObject = constructServiceObject();

    public ViwiServiceTokenManagement() {
        // The token service must be resolved here, because every fetch and unsubscribe in this
        // class goes through mTokenService.
        mTokenService = (ITokenService) ServiceManager.getSystemService("tokenService")
                .queryInterface("coreservices.token.ITokenService");
        updateServiceObject();
    }

    @Override
    protected void doGet(String pathInfo, String element, Map<String, String[]> parameterMap, ViwiRequestResultHandler requestResultHandler) {
        // Any path that contains the access-token resource id is treated as a token request; every
        // other path gets the resource listing in the else branch.
        if (pathInfo.contains(TokenManagement.Resources.RESOURCE_ACCESS_TOKENS.getResourceId())) {
            if (null != element && !element.isEmpty()) {
                AccessTokenObject tokenXObject = sTokenMap.get(element);
                if (null != tokenXObject) {
                    // A single token is replied to directly with automatic refresh off, so the
                    // handler answers once.
                    getHandlerAndSendTokens(tokenXObject, true, false, requestResultHandler, null, null, null);
                } else {
                    mViwiServiceUtil.setResponseErrorMessage(404, "Element (UUID) not found", requestResultHandler);
                }
            } else {
                /* no uuid provided */
                mAccessTokenObjectList = new ArrayList();
                // The list created just above must exist before any handler is built, since each
                // handler captures it; with no tokens the empty list is returned right away,
                // because no handler would ever complete it.
                if (sTokenMap.isEmpty()) {
                    /*Return empty list*/
                    requestResultHandler.set(mAccessTokenObjectList);
                } else {
                    for (Map.Entry<String, AccessTokenObject> entry : sTokenMap.entrySet()) {
                        AccessTokenObject tokenXObject = entry.getValue();
                        if (null != tokenXObject) {
                            // Each handler adds its token to the shared list when its fetch
                            // finishes, and only the handler that brings the list up to
                            // sTokenMap's size sends it; for example, with three tokens the third
                            // arrival sends all three.
                            getHandlerAndSendTokens(tokenXObject, false, false, requestResultHandler, null, null, null);
                        }
                    }
                }
            }
        } else {
            ResponseObject responseObject = new ResponseObject();
            List<HashMap<String, Object>> dataResponseJsonList = new ArrayList<>();

            Map<String, String> resourceMap = new HashMap<>();
            // The listing has exactly one entry, the access-token resource and its path.
            resourceMap.put(TokenManagement.Resources.RESOURCE_ACCESS_TOKENS.getResourceId(), TOKEN_URI);

            for (Map.Entry<String, String> entry : resourceMap.entrySet()) {
                ViwiObject viwiObject = new ViwiObject();
                // The id is derived from the path with every slash removed, so /a/b/ becomes ab,
                // plus the resource id, which keeps it the same on every call.
                viwiObject.setId(mViwiServiceUtil.generateUuid(entry.getValue().replaceAll("/",""),entry.getKey()));
                viwiObject.setName(entry.getKey());
                viwiObject.setUri(entry.getValue());

                Map<String, Object> jasonMap = (Map<String, Object>) mViwiObjectJsonConverter.toJsonMap(viwiObject);
                dataResponseJsonList.add((HashMap<String, Object>) jasonMap);
            }

            responseObject.setData(dataResponseJsonList);
            responseObject.setStatus(StatusState.OK);
            // The service object is attached only when the Viwi version is not 1.6.0 and the path
            // is exactly the service root, /serviceId.
            if(!"1.6.0".contentEquals(getCurrentViwiVersion())
                    && pathInfo.contentEquals("/"+TokenManagement.getInstance().getServiceId())) {
                responseObject.setService(sServiceObject);
            }
            requestResultHandler.set(responseObject);
        }

    }

    @Override
    protected void doPost(String pathInfo, String element, Map<String, String[]> parameterMap, Object jsonPayload, ViwiRequestResultHandler requestResultHandler) {
        // Writes are rejected with 404 under Viwi 1.6.0 and with 403 under any other version;
        // doPut and doDelete use the same rule.
        int status = 404;
        if(!"1.6.0".equals(getCurrentViwiVersion())) {
            status = 403;
        }
        mViwiServiceUtil.setResponseErrorMessage(status, "POST is not allowed on this service", requestResultHandler);
        Log.d(LOG_TAG, "doPost is not supported yet");
    }

    @Override
    protected void doPut(String pathInfo, String element, Map<String, String[]> parameterMap, Object jsonPayload, ViwiRequestResultHandler requestResultHandler) {
        int status = 404;
        if(!"1.6.0".equals(getCurrentViwiVersion())) {
            status = 403;
        }
        mViwiServiceUtil.setResponseErrorMessage(status, "PUT is not allowed on this service", requestResultHandler);
        Log.d(LOG_TAG, "doPut is not supported yet");
    }

    @Override
    protected void doDelete(String pathInfo, String element, Map<String, String[]> parameterMap, ViwiRequestResultHandler requestResultHandler) {
        int status = 404;
        if(!"1.6.0".equals(getCurrentViwiVersion())) {
            status = 403;
        }
        mViwiServiceUtil.setResponseErrorMessage(status, "DELETE is not allowed on this service", requestResultHandler);
        Log.d(LOG_TAG, "doDelete is not supported yet");
    }

    @Override
    protected void doSubscribe(String eventUrl, String element, Map<String, String[]> parameterMap, ViwiRequestResultHandler requestResultHandler) {
        // Null is stored as an empty string so that later isEmpty checks on the subscription UUID
        // never see null.
        mSubscriptionUuid.set(null != element ? element : "");
        mSubscriptionEvent.set(eventUrl);
        if (null != element && !element.isEmpty()) {
            AccessTokenObject tokenXObject = sTokenMap.get(mSubscriptionUuid.get());
            // The single-token case fetches with automatic refresh on and keeps the returned
            // handler; the first token goes to the request handler, and later refreshes reach
            // sendOnDataChangeMessage through mTokenHandlerTokenMap.
            if (null != tokenXObject) {
                /* Subscribe a specific token: return token and subscribe token updates */
                mSubTokenHandler = getHandlerAndSendTokens(tokenXObject, true, true, requestResultHandler, eventUrl, parameterMap, null);
            } else {
                mViwiServiceUtil.setResponseEventErrorMessage(404, "Subscription uri invalid", requestResultHandler);
            }
        } else {
            /* Subscribe all tokens: return token list and subscribe token updates */
            mAccessTokenObjectList = new ArrayList();
            if (sTokenMap.isEmpty()) {
                /*Return empty list*/
                requestResultHandler.set(mAccessTokenObjectList);
            } else {
                // Taking the snapshot here makes the first change check compare against the set
                // that was just sent, so an unchanged map does not trigger a second full list.
                mSaveTokenMap = new HashMap<>(sTokenMap); /* Save current map for SendOnDataChangeMessage */
                for (Map.Entry<String, AccessTokenObject> entry : sTokenMap.entrySet()) {
                    AccessTokenObject tokenXObject = entry.getValue();
                    if (null != tokenXObject) {
                        // Automatic refresh is off for list subscriptions; changes in the set of
                        // tokens are detected by isTokenMapChanged instead.
                        getHandlerAndSendTokens(tokenXObject, false, false, requestResultHandler, eventUrl, parameterMap, null);
                    }
                }
            }
        }
    }

    @Override
    protected void doUnsubscribe(String eventUrl, String element, Map<String, String[]> parameterMap) {
        Log.d(LOG_TAG, "doUnsubscribe " + eventUrl + " " + element);
        /*Unsubscribe token updates for the subscribed token*/
        AccessTokenObject tokenXObject = sTokenMap.get(mSubscriptionUuid.get());
        // Both the stored subscription UUID and the saved handler are needed, because the token
        // service matches an unsubscribe on scope, address, auth type and handler, as subscribed.
        if (null != tokenXObject && null != mSubTokenHandler) {
            String uuid = tokenXObject.getId();
            String scope = tokenXObject.getName();
            String diagnosisAddress = tokenXObject.getServiceHostSystem();
            Log.d(LOG_TAG, "UnsubscribeFromTokenUpdates: " + scope + " " + diagnosisAddress);
            mTokenService.unsubscribeFromTokenUpdates(scope, diagnosisAddress, sAuthTypeMap.get(uuid), mSubTokenHandler);
        }
        // Clearing the UUID makes later change messages follow the all-tokens path.
        mSubscriptionUuid.set("");
    }

    @Override
    protected synchronized void sendOnDataChangeMessage(String eventUrl, Map<String, String[]> parameterMap, Boolean periodicFlag, ViwiDataListener dataListener) {
        // Without a listener nothing can be sent, and the pending updates in mTokenHandlerTokenMap
        // stay in place.
        if (dataListener == null) {
            Log.d(LOG_TAG, "SendOnDataChangeMessage (" + eventUrl + "): No dataListener");
            return;
        }

        // The fields filter is only logged; it does not narrow the payload.
        String fieldsFilterElements = mViwiServiceUtil.getFieldFromEventUrl(eventUrl);
        Log.d(LOG_TAG, "SendOnDataChangeMessage (" + eventUrl + ") fields elemnts: " + fieldsFilterElements);

        // Periodic delivery is not supported, so interval and update-limit subscriptions get a 404
        // websocket error.
        if (periodicFlag) {
            mViwiServiceUtil.setWebsocketEventErrorMessage(404, "Interval or updatelimit are not supported", eventUrl, parameterMap, dataListener);
        } else if (eventUrl.contains(TokenManagement.Resources.RESOURCE_ACCESS_TOKENS.getResourceId())) {
            if (mSubscriptionUuid.get().isEmpty()) {
                /* Subscription for tokens without uuid */
                if (isTokenMapChanged()) {
                    // A changed map is answered by fetching every token again into a fresh list;
                    // the handlers get the data listener, so the complete list is fired as an
                    // event rather than set on a request.
                    mAccessTokenObjectList = new ArrayList<>();
                    for (Map.Entry<String, AccessTokenObject> entry : sTokenMap.entrySet()) {
                        AccessTokenObject tokenXObject = entry.getValue();
                        if (null != tokenXObject) {
                            getHandlerAndSendTokens(tokenXObject, false, false, null, eventUrl, parameterMap, dataListener);
                        }
                    }
                }
            } else {
                /* Subscription for a single token (with uiid) */
                if (!sTokenMap.containsKey(mSubscriptionUuid.get())) {
                    /* Token has been removed, return http 410 for single token websocket subscriptions */
                    mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
                } else {
                    // Null means no handler has posted an update since the last send, so nothing
                    // is fired.
                    AccessTokenObject accessTokenFromHandler = mTokenHandlerTokenMap.get(mSubscriptionUuid.get());
                    if (null != accessTokenFromHandler) {
                        /*
                        * Send the next token for the handler (Token Update) as AccessTokenObject
                        * -> new instance with Uuid, Scope, Uri and new Token!
                         */
                        AccessTokenObject sendAccessToken = new AccessTokenObject();
                        // Only id, name, uri and token are copied, so the service host system is
                        // left out of the event.
                        sendAccessToken.setId(accessTokenFromHandler.getId());
                        sendAccessToken.setName(accessTokenFromHandler.getName());
                        sendAccessToken.setUri(accessTokenFromHandler.getUri());
                        sendAccessToken.setToken(accessTokenFromHandler.getToken());

                        dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, sendAccessToken);
                        // Removing the entry after firing keeps the same update from being sent
                        // again on the next timer call.
                        mTokenHandlerTokenMap.remove(mSubscriptionUuid.get());
                    }
                }
            }
        }
    }

    /*
    Compare actual tokenMap with saved map
    Return: true = Tokens changed
     */
    private boolean isTokenMapChanged() {
        // Reports whether the set of token keys differs from mSaveTokenMap, and updates the
        // snapshot whenever it does.
        boolean result = false;
        Log.d(LOG_TAG, "Check, if TokenMap was changed (Saved TokenMap size = " + mSaveTokenMap.size() + ")");
        if (mSaveTokenMap.isEmpty()) {
            /*Initial call: Send full response */
            result = true;
        } else if (mSaveTokenMap.size() != sTokenMap.size()) {
            Log.d(LOG_TAG, "TokenMap size was changed: Saved Token count " + mSaveTokenMap.size() + " / Current Token count " + sTokenMap.size());
            result = true;
        } else {
            /*Compare Maps: if a key not exists (removed) -> changed*/
            for (String tokenUuid : mSaveTokenMap.keySet()) {
                if (!sTokenMap.containsKey(tokenUuid)) {
                    Log.d(LOG_TAG, "Token " + tokenUuid + " was removed");
                    result = true;
                    break;
                }
            }
        }
        // Updating the snapshot only on change lets repeated calls report each change once.
        if (result) {
            /*update saved map */
            mSaveTokenMap = new HashMap<>(sTokenMap);
        } else {
            Log.d(LOG_TAG, "No changes in TokenMap");
        }
        return result;
    }

    public AccessTokenObject getAccessTokenObject(String uuid) {
        AccessTokenObject accessToken = null;
        // A null uuid returns null instead of querying the map.
        if (uuid != null) {
            accessToken = sTokenMap.get(uuid);
        }
        return accessToken;
    }

    /**
     * Creates or replaces the descriptor for a scope and diagnosis address; the same pair, in any
     * letter case, maps to the same UUID, so a repeat call overwrites the earlier entry.
     */
    public AccessTokenObject setNewAccessTokenObject(String scope, String diagnosisAddress, ITokenService.AuthType authType) {
        String uuid = getAccessTokenUuid(scope, diagnosisAddress);
        // A missing auth type defaults to DEVICE, so later fetches always pass a recorded type for
        // this UUID.
        if (null == authType) {
            authType = ITokenService.AuthType.DEVICE;
        }
        sAuthTypeMap.put(uuid, authType);

        AccessTokenObject accessToken = new AccessTokenObject();
        accessToken.setId(uuid);
        accessToken.setName(scope);
        // The token uri is the resource path with the UUID appended directly.
        accessToken.setUri(TOKEN_URI + accessToken.getId());
        accessToken.setServiceHostSystem(diagnosisAddress);

        /*Add uuid property in map*/
        sTokenMap.put(accessToken.getId(), accessToken);
        Log.d(LOG_TAG, "Create Token Obj: uuid = " + uuid + " scope = " + scope + " , DA = " + diagnosisAddress);
        return accessToken;
    }

    /*
        Starts the update limit timer to check for changes
    */
    public void startUpdateTimerAndSendOnDataChangeMsg() {
        // Calls the same startUpdateLimitTimer that handlers call for pending updates, which lets
        // callers outside this class trigger a change check.
        Log.d(LOG_TAG, "notifyTokenListChanged");
        startUpdateLimitTimer();
    }

    /**
     * Builds a one-use result handler for one token, starts the fetch with it, and returns it for
     * later unsubscribing. Exactly one target is used, in this order of priority: the
     * pending-update map after the first reply, then the data listener, then the request handler.
     */
    private ITokenHandler getHandlerAndSendTokens(AccessTokenObject tokenXObject, final boolean sendSingleToken, boolean automaticRefresh, final ViwiRequestResultHandler requestResultHandler, final String eventUrl, final Map<String, String[]> parameterMap, final ViwiDataListener dataListener) {

        ITokenHandler tokenHandler = new ITokenHandler() {
            private String mTokenContent;
            private final AccessTokenObject mTokenXObject = tokenXObject;
            private final boolean mSendSingleToken = sendSingleToken;
            private final ViwiRequestResultHandler mRequestResultHandler = requestResultHandler;
            private final String mEventUrl = eventUrl;
            private final Map<String, String[]> mParameterMap = parameterMap;
            private final ViwiDataListener mDataListener = dataListener;
            // Captures the collector list current at creation, so handlers from one request all
            // fill the same list.
            private final List<AccessTokenObject> mResultList = mAccessTokenObjectList;
            // Stays false until the first reply through the request handler, and is never set on
            // the data-listener path.
            private boolean mNextSendOnChangeNotification = false;

            @Override
            public void handleToken(Token token) {
                if (null != token) {
                    Log.d(LOG_TAG, "TokenHandler[" + this.hashCode() + "] gets token:Scope = " + mTokenXObject.getName() + " , DA = " + mTokenXObject.getServiceHostSystem() + " , Event = " + mSubscriptionEvent);
                    mTokenContent = token.getContent();
                    Log.d(LOG_TAG, "Token received");
                } else {
                    Log.w(LOG_TAG, "TokenHandler[" + this.hashCode() + "] gets NULL:Scope = " + mTokenXObject.getName() + " , DA = " + mTokenXObject.getServiceHostSystem() + " , Event = " + mSubscriptionEvent);
                    // A null token still produces a reply, with empty token content, so a pending
                    // list can complete.
                    mTokenContent = "";
                }
                setResults(mTokenContent);
            }

            @Override
            public void handleError(String scope, String diagnosisAddress, int httpStatus) {
                Log.e(LOG_TAG, "TokenHandler[" + this.hashCode() + "] HttpError " + httpStatus + ": Scope = " + mTokenXObject.getName() + " , DA = " + mTokenXObject.getServiceHostSystem() + " , Event = " + mSubscriptionEvent);
                // Errors also reply with an empty token, which counts toward list completion just
                // as a real token does.
                setResults("");
            }

            // Builds a fresh descriptor copy carrying the token content, without the service host
            // system, and routes it to the target chosen when the handler was made.
            private void setResults(String tokenContent) {
                AccessTokenObject accessToken = new AccessTokenObject();
                accessToken.setId(mTokenXObject.getId());
                accessToken.setName(mTokenXObject.getName());
                accessToken.setUri(mTokenXObject.getUri());
                accessToken.setToken(tokenContent);

                Log.d(LOG_TAG, "TokenHandler[" + this.hashCode() + "] NextSendOnChangeNotification = " + mNextSendOnChangeNotification);
                // Later callbacks, such as refreshes after automatic refresh was requested, are
                // parked by UUID, overwriting any earlier unsent update, and then the timer is
                // started.
                if (mNextSendOnChangeNotification) {
                    mTokenHandlerTokenMap.put(accessToken.getId(), accessToken);
                    /* Start update limit timer and send OnDataChangeMessage */
                    startUpdateLimitTimer();
                } else if (null != mDataListener) {
                    /* Called from SendOnDataChangeMessage */
                    Log.d(LOG_TAG, "TokenHandler[" + this.hashCode() + "] DataListener found");
                    if (mSendSingleToken) {
                        Log.d(LOG_TAG, "TokenHandler[" + this.hashCode() + "] send single token object: Uuid = " + accessToken.getId());
                        mDataListener.fireOnDataChangeEvent(mEventUrl, mParameterMap, accessToken);
                    } else {
                        if (null == mResultList) {
                            Log.w(LOG_TAG, "TokenHandler[" + this.hashCode() + "] No AccessTokenObjectList");
                        } else {
                            /*Stored list*/
                            if (!mResultList.contains(accessToken)) {
                                Log.d(LOG_TAG, "TokenHandler[" + this.hashCode() + "] add token object: Uuid = " + accessToken.getId());
                                mResultList.add(accessToken);
                            }
                            /* send only if the result list finished (contains all new token) */
                            if (mResultList.size() == sTokenMap.size()) {
                                // Completion is measured against sTokenMap's size at callback
                                // time, so tokens added or removed during the fetch change when
                                // the list is sent.
                                Log.d(LOG_TAG, "TokenHandler[" + this.hashCode() + "] send token object list: Count = " + mResultList.size());
                                mDataListener.fireOnDataChangeEvent(mEventUrl, mParameterMap, mResultList);
                            }
                        }
                    }
                } else if (null != mRequestResultHandler) {
                    Log.d(LOG_TAG, "TokenHandler[" + this.hashCode() + "] RequestResultHandler found");
                    if (mSendSingleToken) {
                        Log.d(LOG_TAG, "TokenHandler[" + this.hashCode() + "] send single token object: Uuid = " + accessToken.getId());
                        // After the first direct reply, any later token for this handler is routed
                        // through mTokenHandlerTokenMap.
                        mRequestResultHandler.set(accessToken);
                        /* All following calls for this handler should be returned with SendOnDataChangeMessage */
                        mNextSendOnChangeNotification = true;
                    } else {
                        if (!mResultList.contains(accessToken)) {
                            Log.d(LOG_TAG, "TokenHandler[" + this.hashCode() + "] add token object: Uuid = " + accessToken.getId());
                            mResultList.add(accessToken);
                        }
                        /*send only if the result list is finished (contains all new token) */
                        if (mResultList.size() == sTokenMap.size()) {
                            // Only the handler whose token completes the list replies, and only
                            // that handler switches to change notifications.
                            Log.d(LOG_TAG, "TokenHandler[" + this.hashCode() + "] send token object list: Count = " + mResultList.size());
                            mRequestResultHandler.set(mResultList);
                            /* All following calls for this handler should be returned with SendOnDataChangeMessage */
                            mNextSendOnChangeNotification = true;
                        }
                    }
                }
            }
        };

        String uuid = tokenXObject.getId();
        String scope = tokenXObject.getName();
        String diagnosisAddress = tokenXObject.getServiceHostSystem();
        Log.d(LOG_TAG, "getAccessToken: " + scope + " , " + diagnosisAddress + " , " + automaticRefresh);
        // The auth type recorded for this UUID is passed along; the token service delivers the
        // result later through tokenHandler's handleToken or handleError.
        mTokenService.getAccessToken(scope, diagnosisAddress, sAuthTypeMap.get(uuid), automaticRefresh, tokenHandler);
        return tokenHandler;
    }

    /**
     * Null parts are replaced by empty strings with a warning, so the UUID can always be derived.
     */
    public String getAccessTokenUuid(String scope, String diagnosisAddress) {
        if (null == scope) {
            Log.w(LOG_TAG, "AccessTokenUuid Warning: Scope is null");
            scope = "";
        }
        if (null == diagnosisAddress) {
            Log.w(LOG_TAG, "AccessTokenUuid Warning: DiagnosisAddress is null");
            diagnosisAddress = "";
        }

        // Both parts are lowercased and concatenated before hashing; for example, scope Nav with
        // address AB hashes the name navab, as does NAV with ab.
        return ViwiUUIDType5.nameUUIDFromNamespaceAndString(NAMESPACE_TOKEN_MANAGEMENT, scope.toLowerCase() + diagnosisAddress.toLowerCase()).toString();
    }

    /**
     * Keeps only the tokens referenced by the given operations; an empty operation map removes
     * every token, and a null map changes nothing.
     */
    public void deleteUnusedTokenFromTokenMap(Map<String, OperationObject> operationMap) {
        if (null == operationMap) {
            return;
        }
        // Collects the UUIDs of the tokens referenced by the operations.
        List<String> serviceTokenUuidList = new ArrayList<>();

        /*Create a list of all used tokens in the operation map*/
        for (Map.Entry<String, OperationObject> entry : operationMap.entrySet()) {
            OperationObject operation = entry.getValue();
            if (null != operation) {
                Object operationTokenObject = operation.getAccessToken();
                // Only HashMap payloads are read; other token representations are skipped, and
                // their tokens are treated as unused.
                if (operationTokenObject instanceof HashMap) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> tokenMap = (Map<String, Object>) operationTokenObject;
                    if (!tokenMap.isEmpty()) {
                        Object serviceToken = mAccessTokenObjectJsonConverter.fromJsonMap(tokenMap);
                        if (serviceToken instanceof AccessTokenObject) {
                            String Uuid;
                            AccessTokenObject accessTokenObject = (AccessTokenObject) serviceToken;
                            Uuid = accessTokenObject.getId();
                            // Each UUID is listed once, even when several operations share a
                            // token.
                            if (!serviceTokenUuidList.contains(Uuid)) {
                                serviceTokenUuidList.add(accessTokenObject.getId());
                            }
                        }
                    }
                }
            }
        }
        /*Delete all unused tokens from token map*/
        Iterator<String> tokenIterator = sTokenMap.keySet().iterator();
        // Removing through the key-set iterator removes the entry from the concurrent map itself.
        while (tokenIterator.hasNext()) {
            String tokenUuid = tokenIterator.next();
            if (!serviceTokenUuidList.contains(tokenUuid)) {
                Log.d(LOG_TAG, "Token is not used in operationList and is removed: " + tokenUuid);
                tokenIterator.remove();
            }
        }
    }

    @Override
    public ServiceObject getServiceObject() {
        return sServiceObject;
    }

    @Override
    public List<String> getResourceList() {
        // Returns a new single-element list, the access-token resource id, on each call.
        return new ArrayList<String>() {
            {
                add(TokenManagement.Resources.RESOURCE_ACCESS_TOKENS.getResourceId());
            }
        };
    }

    private static ServiceObject constructServiceObject() {
        ServiceObject serviceObject = constructCommonServiceObject(TokenManagement.getInstance().getServiceId());
        // Lists only the version reported by TokenManagement.
        serviceObject.setVersions(new String[]{TokenManagement.getInstance().getServiceVersion()});
        return serviceObject;
    }

}
