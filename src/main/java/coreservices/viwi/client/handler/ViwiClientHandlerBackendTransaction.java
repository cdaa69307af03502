/*
 * Mirrors backend transaction data from a ViWi service-management service onto one PubSub topic. A
 * PubSub subscribe makes a single client subscribe to four ViWi resources. Each data arrival adds
 * transaction-type objects as root objects. Once the model is complete, with references the
 * subscribe name filter excludes dropped first, the roots are converted into a
 * BackendTransactionList keyed by transaction id and published. Deletions republish what remains,
 * and PubSub publishing is refused with an error log.
 */
package coreservices.viwi.client.handler;

import coreservices.viwi.client.ViwiRequestMethod;
import coreservices.viwi.client.ViwiServiceClient;
import coreservices.viwi.client.filter.ViwiSubscribeFilter;

import domain.vehicle.v2.converters.BackendTransactionConverter;
import domain.vehicle.v2.models.PubSubMsgModel;
import domain.vehicle.v2.models.backendtransactionlist.BackendTransaction;
import domain.vehicle.v2.models.backendtransactionlist.BackendTransactionList;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mitetec.os.Bundle;
import mitetec.util.Log;

import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;

import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.models.ViwiObject;
import viwi.common.v1_0.models.ViwiReference;
import viwi.servicemanagement.v3_0_0.ServiceManagement;
import viwi.servicemanagement.v3_0_0.models.TransactionTypeObject;

/**
 * This class is used as a callback for operations from ViwiServiceClient
 *
 */

public class ViwiClientHandlerBackendTransaction extends ViwiClientHandler<ViwiObject> {

    private static final String LOG_TAG = ViwiClientHandlerBackendTransaction.class.getSimpleName();
    private final BackendTransactionConverter mBackendTransactionConverter = new BackendTransactionConverter();
    /**
     * Client for CSM_TRANSACTION_TYPE; it serves cache reads and subscribe/unsubscribe calls for
     * every resource of this handler. Only the no-argument constructor assigns it, so the list
     * constructor leaves it null.
     */
    private ViwiServiceClient mViwiServiceClient;

    public ViwiClientHandlerBackendTransaction() {
        this(Arrays.asList(ViwiResource.CSM_TRANSACTION_TYPE, ViwiResource.CSM_MQTT_OPERATION_TYPE, ViwiResource.CSM_HTTP_OPERATION_TYPE,
                ViwiResource.CSM_TRANSACTION_ACTIVATION_TYPE));

        // Looked up only after the delegating constructor has run, because the inherited map is
        // keyed by resource and built from that resource list.
        mViwiServiceClient = mViwiServiceClientMap.get(ViwiResource.CSM_TRANSACTION_TYPE);
        mReferenceFilterExcludedResources.add(ViwiResource.CSM_CONNECTION_STATE);
    }

    public ViwiClientHandlerBackendTransaction(List<ViwiResource> resources) {
        super(resources);
    }

    @Override
    protected void handleViwiDataReceived(ViwiResource resource, Set<String> uuids) {
        // An empty uuid set is ignored entirely, so it neither adds roots nor triggers a publish.
        if (!uuids.isEmpty()) {
            // Only transaction-type objects become roots. Data for the operation and activation
            // resources skips this step and can only trigger the publish check below.
            if(isRootLevelResource(resource)){
                for(String uuid :uuids){
                    addRootObject(mViwiServiceClient.getCache().getViwiData(resource, uuid));
                }
            }
            // Because && short-circuits, the completeness check runs only when
            // isRootObjectDependency passes. That check also prunes entries from the
            // incomplete-reference map.
            if(isRootObjectDependency(uuids) && isModelCompleteWithOutConnectionState()){
                PubSubMsgModel backendTransactionList = convertToPubSubMsgModel(getAllRootObjects());
                notifyPubSub(SystemPubSubTopic.CoreServiceManagemenet.BACKEND_TRANSACTION_LIST, backendTransactionList, null);
            }
        }
    }

    /**
     * Pruning must run before the superclass check so that references excluded by the subscribe
     * filter cannot keep the model incomplete.
     */
    protected final boolean isModelCompleteWithOutConnectionState() {
        removeIncompleteResourcesNotInFilter();
        return super.isModelComplete();
    }

    private void removeIncompleteResourcesNotInFilter(){
        Map<String,ViwiReference> incompleteRefs = getIncompleteReferences();
        Iterator<Map.Entry<String, ViwiReference>> incompleteRefsIterator = incompleteRefs.entrySet().iterator();
        while(incompleteRefsIterator.hasNext()){
            ViwiReference ref = incompleteRefsIterator.next().getValue();
            if(ref!=null) {
                ViwiResource viwiResource = ref.getViwiResource();
                // A reference with no resource gets one from its URI. A URI containing the HTTP
                // operation types id maps to CSM_HTTP_OPERATION_TYPE; otherwise one containing the
                // MQTT id maps to CSM_MQTT_OPERATION_TYPE. Any other URI keeps UNDEFINED_RESOURCE
                // for the filter lookup.
                if (viwiResource == ViwiResource.UNDEFINED_RESOURCE) {
                    String uri = ref.getUri();
                    /*
                        Obtain the resource from the uri when it is missing from the viwi reference
                    */
                    if (uri.contains(ServiceManagement.Resources.HTTP_OPERATION_TYPES.getResourceId())) {
                        viwiResource = ViwiResource.CSM_HTTP_OPERATION_TYPE;
                    } else if (uri.contains(ServiceManagement.Resources.MQTT_OPERATION_TYPES.getResourceId())) {
                        viwiResource = ViwiResource.CSM_MQTT_OPERATION_TYPE;
                    }
                }
                Map<String, Set<String>> filterMap = ViwiSubscribeFilter.INSTANCE.getSubscribeFilterMap(viwiResource);

                // A reference is dropped only when its resource has a filter whose non-empty
                // "name" set lacks the reference name. Example: with filter {"name": {"A","B"}}, a
                // reference named "C" is removed and one named "A" stays. A missing filter, an
                // empty filter or a missing "name" key keeps every reference.
                if (filterMap != null && !filterMap.isEmpty()) {
                    boolean isViwiRefInFilter = false;
                    Set<String> nameValues = filterMap.get("name");
                    if (nameValues != null && !nameValues.isEmpty()) {
                        isViwiRefInFilter = nameValues.contains(ref.getName());
                        if (!isViwiRefInFilter) {
                            // Removing through the iterator avoids a
                            // ConcurrentModificationException while the entry set is being walked.
                            incompleteRefsIterator.remove();
                            Log.d(LOG_TAG, "Removed ViwiReference=" + ref + " as not included in filter " + filterMap);
                        }
                    }
                }
            }
        }
    }

    /**
     * Objects that are not TransactionTypeObject instances are skipped. Conversions that return
     * null or carry a null id are logged and left out. A later object with an already used
     * transaction id replaces the earlier entry.
     */
    private PubSubMsgModel convertToPubSubMsgModel(Collection<ViwiObject> rootObjects) {
        BackendTransactionList backendTransactionList = new BackendTransactionList();
        Map<String, BackendTransaction> backendTransactions = backendTransactionList.getBackendTransactions();
        for (ViwiObject rootObject : rootObjects) {
            if (rootObject instanceof TransactionTypeObject) {
                BackendTransaction backendTransaction = mBackendTransactionConverter.convertFromViwiModel((TransactionTypeObject) rootObject);

                if (backendTransaction == null) {
                    Log.w(LOG_TAG, String.format("BackendTransaction is null. Could not convert: {name:%s}, {uri:%s}, {id:%s}",
                            rootObject.getName(), rootObject.getUri(), rootObject.getId()));
                } else if (backendTransaction.getTransactionId() == null) {
                    Log.w(LOG_TAG, String.format("BackendTransactionId is null. Could not convert: {name:%s}, {uri:%s}, {id:%s}",
                            rootObject.getName(), rootObject.getUri(), rootObject.getId()));
                } else {
                    backendTransactions.put(backendTransaction.getTransactionId(), backendTransaction);
                }
            }
        }
        return backendTransactionList;
    }

    private boolean isRootLevelResource(ViwiResource resource){
        return resource == ViwiResource.CSM_TRANSACTION_TYPE;
    }

    @Override
    protected void handleViwiDataDeleted(ViwiResource resource, Set<String> uuids) {
        // No root objects are removed here; when the model is complete, whatever getAllRootObjects
        // returns is republished, even if the uuid set is empty.
        if (isModelCompleteWithOutConnectionState()) {
            PubSubMsgModel backendTransactionList = convertToPubSubMsgModel(getAllRootObjects());
            Log.d(LOG_TAG, "Data for resource " + resource + " deleted. Notify PubSub with Remaining Objects. UUIDs: " + getAllRootUuids());
            notifyPubSub(SystemPubSubTopic.CoreServiceManagemenet.BACKEND_TRANSACTION_LIST, backendTransactionList, null);
        }
    }

    /**
     * Responses to requests are ignored; this handler only reacts to subscription data and
     * deletions.
     */
    @Override
    protected void handleViwiResponse(ViwiRequestMethod method, ViwiResource resource, int tId, Set<? extends ViwiObject> data,
                            int httpCode) {

    }

    @Override
    protected void handlePubSubPublish(PubSubTopic topic, int tId, PubSubMsgModel model, Bundle metaData) {
        Log.e(LOG_TAG, "Publishing is not allowed on VTTL");
    }

    @Override
    protected void handlePubSubSubscribe(PubSubTopic topic, int tId, Bundle metaData) {
        // Each PubSub subscribe, whatever its topic, subscribes all four resources with a null
        // second argument through the transaction-type client.
        mViwiServiceClient.doSubscribe(ViwiResource.CSM_TRANSACTION_TYPE, null, this);
        mViwiServiceClient.doSubscribe(ViwiResource.CSM_HTTP_OPERATION_TYPE, null, this);
        mViwiServiceClient.doSubscribe(ViwiResource.CSM_MQTT_OPERATION_TYPE, null, this);
        mViwiServiceClient.doSubscribe(ViwiResource.CSM_TRANSACTION_ACTIVATION_TYPE, null, this);
    }

    @Override
    protected void handlePubSubUnSubscribe(PubSubTopic topic, int tId, Bundle metaData) {
        // Unsubscribes each resource key of the inherited map through the transaction-type client,
        // not through that resource's own map entry.
        mViwiServiceClientMap.keySet().forEach(viwiResource -> {
            mViwiServiceClient.doUnSubscribe(viwiResource, null, ViwiClientHandlerBackendTransaction.this);
        });
    }
}
