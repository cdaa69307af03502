/*
 * Turns access token requests from pubsub into viwi GET requests on the access token resource and
 * publishes the answers back to pubsub. handlePubSubPublish stores each request under its
 * transaction id and sends the GET. handleViwiResponse later looks up the request by that same id,
 * publishes the result and drops the entry, so a request must be published before its response can
 * be matched. Subscribe, unsubscribe, data received and delete only log an error.
 */
package coreservices.viwi.client.handler.tokenmanagement;

import coreservices.viwi.client.ViwiRequestMethod;
import coreservices.viwi.client.ViwiServiceClient;
import coreservices.viwi.client.handler.ViwiClientHandler;

import domain.vehicle.v2.models.PubSubMsgModel;
import domain.vehicle.v2.models.tokenamanagement.ViwiAccessToken;
import domain.vehicle.v2.models.tokenamanagement.ViwiAccessTokenRequest;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mitetec.os.Bundle;
import mitetec.util.Log;

import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;

import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.models.ViwiObject;
import viwi.tokenmanagement.v1_0.models.AccessTokenObject;

public class ViwiClientHandlerTokenManagement extends ViwiClientHandler<AccessTokenObject> {

    private static final String LOG_TAG = ViwiClientHandlerTokenManagement.class.getSimpleName();

    private ViwiServiceClient mViwiServiceClient;

    /**
     * Requests waiting for their viwi response, keyed by transaction id. An entry lives from
     * handlePubSubPublish until handleViwiResponse runs with the same id.
     */
    private final Map<Integer, ViwiAccessTokenRequest> mPendingAccessTokensToPublish = new HashMap<>();

    public ViwiClientHandlerTokenManagement() {
        this(Arrays.asList(ViwiResource.CSM_ACCESS_TOKEN));
        // Runs after the protected constructor has called super, so the inherited map is read only
        // for the one resource registered here.
        mViwiServiceClient = mViwiServiceClientMap.get(ViwiResource.CSM_ACCESS_TOKEN);
    }

    protected ViwiClientHandlerTokenManagement(Collection<ViwiResource> resources) {
        super(resources);
    }

    @Override
    protected void handleViwiDataReceived(ViwiResource resource, Set<String> uuids) {
        // Not supported
        Log.e(LOG_TAG, "Subscription is not supported for TokenManagement");
    }

    @Override
    protected void handleViwiDataDeleted(ViwiResource resource, Set<String> uuids) {
        // Not supported
        Log.e(LOG_TAG, "Delete operation is not supported for TokenManagement");
    }

    @Override
    protected void handleViwiResponse(ViwiRequestMethod method, ViwiResource resource, int tId, Set<? extends ViwiObject> data, int httpCode) {
        // Publish requests to PubSub
        ViwiAccessTokenRequest accessTokenRequest = mPendingAccessTokensToPublish.get(tId);
        // A response whose id has no pending request is ignored entirely.
        if (accessTokenRequest != null) {
            // An empty reply still produces one message with an empty token and the HTTP code, so
            // a 404 reaches the requester.
            if (data.isEmpty()) {
                notifyPubSub(SystemPubSubTopic.TokenManagement.VIWI_ACCESS_TOKEN,
                        new ViwiAccessToken(accessTokenRequest.getOperationId(), "", httpCode), null);
            }
            for (ViwiObject viwiObject : data) {
                if (viwiObject instanceof AccessTokenObject) {
                    AccessTokenObject accessTokenObject = (AccessTokenObject) viwiObject;
                    ViwiAccessToken viwiAccessToken = null;
                    // The token is passed on only when the object's name equals the requested
                    // operation id. Any other object yields an empty token. A reply with two
                    // AccessTokenObjects therefore publishes two messages for one request.
                    if (accessTokenObject.getName().equals(accessTokenRequest.getOperationId())) {
                        viwiAccessToken = new ViwiAccessToken(accessTokenRequest.getOperationId(),
                                accessTokenObject.getToken(),httpCode);
                    } else {
                        viwiAccessToken = new ViwiAccessToken(accessTokenRequest.getOperationId(),"",httpCode);
                    }
                    notifyPubSub(SystemPubSubTopic.TokenManagement.VIWI_ACCESS_TOKEN, viwiAccessToken, null);
                }
            }
            // The entry is removed only after all messages are sent, so a later response with the
            // same id is ignored.
            mPendingAccessTokensToPublish.remove(tId);
        }
    }

    @Override
    protected void handlePubSubPublish(PubSubTopic topic, int tId, PubSubMsgModel model, Bundle metaData) {
        // Publish AccessToken request to ViWi
        Map<String, String> parameterMap = new ConcurrentHashMap<>();
        // Any other topic or model type sends no request and stores nothing.
        if (topic.equals(SystemPubSubTopic.TokenManagement.VIWI_ACCESS_TOKEN_REQUEST)
                && model instanceof ViwiAccessTokenRequest) {
            // The operation id becomes the "name" query parameter. The GET reuses the pubsub
            // transaction id, which is how handleViwiResponse finds this request again.
            ViwiAccessTokenRequest accessTokenRequest = (ViwiAccessTokenRequest) model;
            // Keep the request until its response arrives.
            mPendingAccessTokensToPublish.put(tId, accessTokenRequest);

            // Define parameters
            parameterMap.put("name", accessTokenRequest.getOperationId());
            // Do GET request to get Access Token
            mViwiServiceClient.doRequest(ViwiRequestMethod.GET, ViwiResource.CSM_ACCESS_TOKEN, tId,
                    null, null, null, parameterMap);
        }
    }

    @Override
    protected void handlePubSubSubscribe(PubSubTopic topic, int tId, Bundle metaData) {
        // Not supported
        Log.e(LOG_TAG, "Subscription is not supported for TokenManagement");
    }

    @Override
    protected void handlePubSubUnSubscribe(PubSubTopic topic, int tId, Bundle metaData) {
        // Not supported
        Log.e(LOG_TAG, "Unsubscription is not supported for TokenManagement");
    }
}
