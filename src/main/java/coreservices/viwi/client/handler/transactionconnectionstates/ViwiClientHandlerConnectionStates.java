/*
 * Turns connection-state data from the CSM_CONNECTION_STATE ViWi resource into a
 * TransactionConnectionStates model and publishes it on the local pub/sub
 * TRANSACTION_CONNECTION_STATES topic. The public constructor registers that one resource with the
 * base handler and takes its service client from the inherited client map. Pub/sub subscribe and
 * unsubscribe requests go to that client. Incoming data is added as root objects from the client's
 * cache, and once the base class reports the model complete, all root objects are converted and
 * published together. Deletes, responses and publish requests only log a warning.
 */
package coreservices.viwi.client.handler.transactionconnectionstates;

import coreservices.viwi.client.ViwiRequestMethod;
import coreservices.viwi.client.ViwiServiceClient;
import coreservices.viwi.client.handler.ViwiClientHandler;

import domain.vehicle.v2.converters.transactionconnectionstates.TransactionConnectionStatesConverter;
import domain.vehicle.v2.models.PubSubMsgModel;
import domain.vehicle.v2.models.transactionconnectionstates.TransactionConnectionStates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import mitetec.os.Bundle;
import mitetec.util.Log;

import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;

import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.models.ViwiObject;
import viwi.servicemanagement.v3_0_0.models.ConnectionStateObject;

/*
 * Handlers abstract each ViWi Client for Java convenience.
 */
public class ViwiClientHandlerConnectionStates
        extends ViwiClientHandler<ViwiObject> {
    private final static String LOG_TAG = ViwiClientHandlerConnectionStates.class.getSimpleName();

    private final TransactionConnectionStatesConverter mTransactionConnectionStatesConverter = new TransactionConnectionStatesConverter();
    private ViwiServiceClient mViwiServiceClient;

    /**
     * Registers just CSM_CONNECTION_STATE with the base handler, then takes that resource's client
     * from the inherited map, so the lookup has to follow the this(...) call.
     */
    public ViwiClientHandlerConnectionStates() {
        this(Arrays.asList(ViwiResource.CSM_CONNECTION_STATE));
        mViwiServiceClient = mViwiServiceClientMap.get(ViwiResource.CSM_CONNECTION_STATE);
    }

    protected ViwiClientHandlerConnectionStates(final Collection<ViwiResource> resources) {
        super(resources);
    }

    @Override
    protected void handleViwiDataReceived(final ViwiResource resource, final Set<String> uuids) {
        // Only the root resource adds objects: each uuid is read from the client's cache and added
        // as a root object, so three uuids add three objects. A null client or cache skips the
        // additions but still reaches the completeness check below.
        if (isRootLevelResource(resource)) {
            if (mViwiServiceClient != null && mViwiServiceClient.getCache() != null) {
                for (String uuid : uuids) {
                    addRootObject(mViwiServiceClient.getCache().getViwiData(resource, uuid));
                }
            } else {
                Log.w(LOG_TAG, "Service Client or cache is null");
            }
        }

        // Publishing waits until the base class reports the model complete, then sends a snapshot
        // built from every root object gathered so far, not only those in this call.
        if (isModelComplete()) {
            // Convert from ViWi model to VDL model
            final TransactionConnectionStates transactionConnectionStates = mTransactionConnectionStatesConverter.convertFromViwiModelCollection(convertViwiObjectsToConnectionStateObjects(getAllRootObjects()));

            // Notify local pub/sub
            notifyPubSub(SystemPubSubTopic.CoreServiceManagemenet.TRANSACTION_CONNECTION_STATES, transactionConnectionStates, null);
        }
    }

    @Override
    protected void handleViwiDataDeleted(final ViwiResource resource, final Set<String> uuids) {
        Log.w(LOG_TAG, "Delete is not supported in " + getClass());
    }

    @Override
    protected void handleViwiResponse(final ViwiRequestMethod method, final ViwiResource resource, final int tId, final Set<? extends ViwiObject> data, final int httpCode) {
        Log.w(LOG_TAG, "Response is not supported in " + getClass());
    }

    @Override
    protected void handlePubSubPublish(final PubSubTopic topic, final int tId, final PubSubMsgModel model, final Bundle metaData) {
        Log.w(LOG_TAG, "Publish is not supported in " + getClass());
    }

    @Override
    protected void handlePubSubSubscribe(final PubSubTopic topic, final int tId, final Bundle metaData) {
        // Each key in the client map is subscribed through the one client picked in the
        // constructor, with this handler as listener.
        mViwiServiceClientMap.keySet().forEach(viwiResource -> mViwiServiceClient.doSubscribe(viwiResource, null, ViwiClientHandlerConnectionStates.this));
    }

    @Override
    protected void handlePubSubUnSubscribe(final PubSubTopic topic, final int tId, final Bundle metaData) {
        mViwiServiceClientMap.keySet().forEach(viwiResource -> mViwiServiceClient.doUnSubscribe(viwiResource, null, ViwiClientHandlerConnectionStates.this));
    }

    private boolean isRootLevelResource(final ViwiResource resource) {
        return resource == ViwiResource.CSM_CONNECTION_STATE;
    }

    /**
     * Keeps only ConnectionStateObject instances, in input order; other types and null entries
     * fail instanceof and are dropped, and an empty input yields an empty list.
     */
    private Collection<ConnectionStateObject> convertViwiObjectsToConnectionStateObjects(final Collection<ViwiObject> viwiObjects) {
        final List<ConnectionStateObject> connectionStatesObjects = new ArrayList<>();

        for (final ViwiObject viwiObject : viwiObjects) {
            if (viwiObject instanceof ConnectionStateObject) {
                connectionStatesObjects.add((ConnectionStateObject) viwiObject);
            }
        }

        return connectionStatesObjects;
    }
}
