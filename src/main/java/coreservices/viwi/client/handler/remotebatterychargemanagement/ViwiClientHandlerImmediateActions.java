/*
 * Bridges charging "immediate action" data between a Viwi service and a pubsub topic in both
 * directions. Viwi data for the root immediate-action resource is read from the client cache and
 * kept as root objects. Once its dependencies are complete, or a timeout expires, the data is
 * converted and published on the IMMEDIATE_ACTIONS topic. A pubsub publish goes the other way:
 * each requested value is compared with the server state held in the root objects, and only
 * differing switch and value controls are POSTed. A per-transaction counter of outstanding
 * requests decides when a success result can be reported back to pubsub.
 */
package coreservices.viwi.client.handler.remotebatterychargemanagement;

import coreservices.viwi.HttpStatusCodeHandlerViwi;
import coreservices.viwi.client.ViwiRequestMethod;
import coreservices.viwi.client.ViwiServiceClient;
import coreservices.viwi.client.handler.ViwiClientHandler;

import domain.vehicle.v2.converters.remotebatterymanagement.ImmediateActionsConverter;
import domain.vehicle.v2.models.PubSubMsgModel;
import domain.vehicle.v2.models.remotebatterycharging.chargingmanagementcore.ImmediateActions;
import domain.vehicle.v2.models.remotebatterycharging.chargingmanagementcore.ImmediateActionsBuilder;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import mitetec.os.Bundle;
import mitetec.util.Log;

import pubsub.PubSubTopic;

import viwi.chargingmanagement.core.v0_1_0.models.ImmediateActionObject;
import viwi.chargingmanagement.core.v0_1_0.models.SwitchControlObject;
import viwi.chargingmanagement.core.v0_1_0.models.ValueControlObject;
import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.models.ViwiObject;
import viwi.common.v1_0.models.ViwiReference;

/**
 * This handler is responsible for retrieving Immediate Action data and all its
 * dependencies and converting it to immediate action pubsub
 */
public class ViwiClientHandlerImmediateActions extends ViwiClientHandler<ViwiObject> {
    private static final String LOG_TAG = ViwiClientHandlerImmediateActions.class.getSimpleName();

    /**
     * Passed to startTimeoutTask whenever root data arrives; when it runs out, onTimeoutExpired
     * publishes whatever root data has been gathered so far.
     */
    private static final int COMPLETE_VIWI_OBJECT_TIMEOUT_IN_SEC = 5;

    /**
     * Keyed by transaction id, this holds publish requests that arrived before any root data was
     * cached and now wait for their GET response; handleViwiResponse removes the entry on a
     * non-error response.
     */
    private final Map<Integer, ImmediateActions> mPendingImmediateActionsToPublish = new HashMap<>();

    private final ViwiServiceClient mViwiServiceClient;
    private final ImmediateActionsConverter mImmediateActionsConverter;
    /**
     * Outstanding request count per transaction id; it is incremented before each GET or POST and
     * decremented on every response, and a missing key means nothing is outstanding.
     */
    private final Map<Integer, Integer> mPendingRequestForTransactionId;

    public ViwiClientHandlerImmediateActions() {
        super(Arrays.asList(ViwiResource.RBC_IMMEDIATE_ACTION, ViwiResource.RBC_SWITCH_CONTROL, ViwiResource.RBC_VALUE_CONTROL));

        mImmediateActionsConverter = new ImmediateActionsConverter();
        mPendingRequestForTransactionId = new HashMap<>();

        // Read after super so the inherited map is filled; this one client also serves the
        // switch-control and value-control requests.
        mViwiServiceClient = mViwiServiceClientMap.get(ViwiResource.RBC_IMMEDIATE_ACTION);
    }

    /**
     * Root-resource uuids are looked up in the cache and added as root objects, and the timeout is
     * restarted; child-resource updates only trigger publishing once the model is complete or the
     * timeout has passed.
     */
    @Override
    protected void handleViwiDataReceived(final ViwiResource resource, final Set<String> uuids) {
        if (isRootLevelResource(resource)) {
            for (String uuid : uuids) {
                addRootObject(mViwiServiceClient.getCache().getViwiData(resource, uuid));
            }
            startTimeoutTask(COMPLETE_VIWI_OBJECT_TIMEOUT_IN_SEC);
        }

        // && binds tighter than ||, so an expired timeout alone is enough to publish, even for an
        // incomplete model or unrelated uuids.
        if (isRootObjectDependency(uuids) && isModelComplete() || isTimeOutExpired()) {
            stopTimeoutTask();
            //This means that we received complete immediate action object
            notifyPubSubImmediateActions();
        }
    }

    /**
     * Publishes a possibly incomplete model, so subscribers still get data when some dependencies
     * never arrive.
     */
    @Override
    protected void onTimeoutExpired() {
        notifyPubSubImmediateActions();
    }

    /**
     * Deletions are not acted on here, so the root objects and the published model stay as they
     * were.
     */
    @Override
    protected void handleViwiDataDeleted(ViwiResource resource, Set<String> uuids) {
    }

    /**
     * Every response passes here, whether to a subscribe, to the GET issued for a waiting publish,
     * or to a control POST.
     */
    @Override
    protected void handleViwiResponse(ViwiRequestMethod method, ViwiResource resource, int tId, Set<? extends ViwiObject> data, int httpCode) {
        Log.w(LOG_TAG, "handleViwiResponse method=" + method + ", resource=" + resource + ", httpCode=" + httpCode + ", transactionId=" + tId);
        // The decrement runs before the branch so that error responses count too; for a
        // transaction that was never counted it yields -1, so isLastResponse stays false.
        boolean isLastResponse = decreasePendingRequestsAndCheckIfLastReponseIsProcessedForTransaction(tId);
        // A 404 to a subscribe is treated as normal: the current model is published, or an empty
        // one if no root data exists.
        if (ViwiRequestMethod.SUBSCRIBE.equals(method) && httpCode == 404) {
            //404 responses are fine in case of subscribe response
            //So this part is handled as correct one
            notifyPubSubImmediateActions();
            Log.w(LOG_TAG, "Viwi " + method + " request failed with httpCode= " + httpCode + " for resource=" + resource + ", transactionId=" + tId);
        } else if (HttpStatusCodeHandlerViwi.isClientSideError(httpCode)
                || HttpStatusCodeHandlerViwi.isServerSideError(httpCode)) {
            //If http code contains errors send status to pubsub, include http code
            notifyPubSubResult(tId, false, httpCode);
            // After a failure the counter is dropped, so later responses for the same transaction
            // decrement from nothing, get -1 and never report success.
            removePendingRequests(tId);
            Log.w(LOG_TAG, "Viwi " + method + " request failed with httpCode= " + httpCode + " for resource=" + resource + ", transactionId=" + tId);
        } else {
            //This means Viwi server responded OK
            ImmediateActions immediateActionsPubSub = mPendingImmediateActionsToPublish.remove(tId);
            if (immediateActionsPubSub != null) {
                if (data == null || data.isEmpty()) {
                    //This should not happen
                    Log.w(LOG_TAG, "No ViwiObjects received for transactionId=" + tId);
                    notifyPubSubResult(tId, false, httpCode);
                } else {
                    // The GET result stands in for the cached root objects when comparing
                    // requested values. Example: two controls differ, so the count becomes 2; the
                    // first POST response leaves 1 and the second reaches 0, which reports success
                    // below.
                    publishValueControlsAndSwitchControls(data, tId, immediateActionsPubSub);
                }
            } else {
                // Success goes out only on the response that brings the count to zero, so a
                // transaction with several POSTs reports once.
                if (isLastResponse) {
                    notifyPubSubResult(tId, true, httpCode);
                }
            }
        }
    }

    /**
     * Only ImmediateActions models are handled; other models are ignored.
     */
    @Override
    protected void handlePubSubPublish(PubSubTopic topic, int tId, PubSubMsgModel model, Bundle metaData) {
        if (model instanceof ImmediateActions) {
            //Received publish for immediate actions
            //Convert from pubsub model to viwi objects
            sendDelayedPubSubResult(tId);

            ImmediateActions immediateActionsPubSub = ((ImmediateActions) model);

            // With no cached root object there are no server ids or values to compare against, so
            // the request is parked and the root resource fetched first.
            if (getAllRootObjects().isEmpty()) {
                //No immediate action data yet, fetch it before publishing
                mPendingImmediateActionsToPublish.put(tId, immediateActionsPubSub);
                increasePendingRequests(tId);
                mViwiServiceClient.doRequest(ViwiRequestMethod.GET, ViwiResource.RBC_IMMEDIATE_ACTION, tId, null, null, this);
            } else {
                publishValueControlsAndSwitchControls(getAllRootObjects(), tId, immediateActionsPubSub);
            }
        }
    }

    /**
     * Subscriptions are made for all three resources, whatever the topic or transaction id; the
     * root uses null and the children empty sets.
     */
    @Override
    protected void handlePubSubSubscribe(PubSubTopic topic, int tId, Bundle metaData) {
        mViwiServiceClient.doSubscribe(ViwiResource.RBC_IMMEDIATE_ACTION, null, this);
        mViwiServiceClient.doSubscribe(ViwiResource.RBC_SWITCH_CONTROL, Collections.emptySet(), this);
        mViwiServiceClient.doSubscribe(ViwiResource.RBC_VALUE_CONTROL, Collections.emptySet(), this);
    }

    /**
     * Mirrors handlePubSubSubscribe for the same three resources and arguments.
     */
    @Override
    protected void handlePubSubUnSubscribe(PubSubTopic topic, int tId, Bundle metaData) {
        mViwiServiceClient.doUnSubscribe(ViwiResource.RBC_IMMEDIATE_ACTION, null, this);
        mViwiServiceClient.doUnSubscribe(ViwiResource.RBC_SWITCH_CONTROL, Collections.emptySet(), this);
        mViwiServiceClient.doUnSubscribe(ViwiResource.RBC_VALUE_CONTROL, Collections.emptySet(), this);
    }

    //----------------------------------------------------------------------------

    private PubSubMsgModel convertToPubSubMsgModel(Collection<ViwiObject> rootViwiObjects) {
        // Only the first ImmediateActionObject is converted and any others are ignored; with none,
        // null is returned.
        for (ViwiObject rootObject : rootViwiObjects) {
            if (rootObject instanceof ImmediateActionObject) {
                return mImmediateActionsConverter.convertFromViwiModel(((ImmediateActionObject) rootObject));
            }
        }
        return null;
    }

    private boolean isRootLevelResource(ViwiResource resource) {
        return ViwiResource.RBC_IMMEDIATE_ACTION.equals(resource);
    }

    /**
     * The count is raised once for each non-empty set, matching the single POST per set in
     * publishControls. Both increments come before either POST, so a response to the first cannot
     * bring the count to zero while the second is still to be sent.
     */
    private void publishValueControlsAndSwitchControls(Collection<? extends ViwiObject> toPublish, int tId, ImmediateActions immediateActionsPubSub) {
        for (ViwiObject viwiObjectFromCache : toPublish) {
            if (viwiObjectFromCache instanceof ImmediateActionObject) {
                ImmediateActionObject immediateActionFromCache = ((ImmediateActionObject) viwiObjectFromCache);

                Set<ViwiObject> switchControlsToPublish = switchControlsForPublish(immediateActionsPubSub, immediateActionFromCache);
                if (!switchControlsToPublish.isEmpty()) {
                    increasePendingRequests(tId);
                } else {
                    Log.d(LOG_TAG, "No SwitchControls to publish for transactionId=" + tId);
                }

                Set<ViwiObject> valueControlsToPublish = valueControlsForPublish(immediateActionsPubSub, immediateActionFromCache);
                if (!valueControlsToPublish.isEmpty()) {
                    increasePendingRequests(tId);
                } else {
                    Log.d(LOG_TAG, "No ValueControls to publish for transactionId=" + tId);
                }

                publishControls(ViwiResource.RBC_SWITCH_CONTROL, tId, switchControlsToPublish);
                publishControls(ViwiResource.RBC_VALUE_CONTROL, tId, valueControlsToPublish);
            }
        }
        // No entry means no POST was issued because every requested value already matched the
        // server, so success is reported at once.
        if (!mPendingRequestForTransactionId.containsKey(tId)) {
            //Nothing to publish, values already set on the server
            notifyPubSubResult(tId, true, HttpURLConnection.HTTP_OK);
        }
    }

    /**
     * An empty set sends nothing, which keeps this in step with the skipped increment in the
     * caller.
     */
    private void publishControls(ViwiResource viwiResource, int tId, Set<ViwiObject> data) {
        if (!data.isEmpty()) {
            Log.d(LOG_TAG, "Publish " + viwiResource.getResourceId() + ", transactionId=" + tId);
            mViwiServiceClient.doRequest(ViwiRequestMethod.POST, viwiResource, tId, data, null, this);
        }
    }

    private void notifyPubSubImmediateActions() {
        PubSubMsgModel pubSubMsgModel = convertToPubSubMsgModel(getAllRootObjects());
        // With no root object, an empty ImmediateActions model is published, so subscribers still
        // receive a message.
        if (pubSubMsgModel == null) {
            pubSubMsgModel = ImmediateActionsBuilder.anImmediateActions().build();
        }
        Log.d(LOG_TAG, "Sending immediate actions to pubsub topic=" + PubSubTopic.BatteryChargeManagement.Vehicle.IMMEDIATE_ACTIONS + ", model=" + pubSubMsgModel);
        notifyPubSub(PubSubTopic.BatteryChargeManagement.Vehicle.IMMEDIATE_ACTIONS, pubSubMsgModel, null);
    }

    /**
     * Time, range and state of charge are each mapped and compared with the server's value. The
     * server object's id is copied onto the new value so the POST targets the existing resource.
     */
    private Set<ViwiObject> valueControlsForPublish(ImmediateActions immediateActions, ImmediateActionObject immediateActionObject) {
        Set<ViwiObject> valueControlObjects = new HashSet<>();

        ValueControlObject timeForPublish = mImmediateActionsConverter.mapTime(immediateActions.getImmediateActionTimeMin());
        ViwiReference<ValueControlObject> timeFromParent = immediateActionObject.getImmediateActionTime();
        if (shouldValueControlBePublished(timeForPublish, timeFromParent)) {
            timeForPublish.setId(timeFromParent.getId());
            valueControlObjects.add(timeForPublish);
        }

        ValueControlObject rangeForPublish = mImmediateActionsConverter.mapRange(immediateActions.getImmediateActionRangeKm());
        ViwiReference<ValueControlObject> rangeFromParent = immediateActionObject.getImmediateActionRange();
        if (shouldValueControlBePublished(rangeForPublish, rangeFromParent)) {
            rangeForPublish.setId(rangeFromParent.getId());
            valueControlObjects.add(rangeForPublish);
        }

        ValueControlObject socForPublish = mImmediateActionsConverter.mapSoc(immediateActions.getImmediateActionSoc());
        ViwiReference<ValueControlObject> socFromParent = immediateActionObject.getImmediateActionSoc();
        if (shouldValueControlBePublished(socForPublish, socFromParent)) {
            socForPublish.setId(socFromParent.getId());
            valueControlObjects.add(socForPublish);
        }

        return valueControlObjects;
    }

    /**
     * A null mapped value or a missing reference means the target control cannot be identified, so
     * nothing is published for it.
     */
    private boolean shouldValueControlBePublished(ValueControlObject valueControlForPublish, ViwiReference<ValueControlObject> referenceFromParent) {
        if (valueControlForPublish == null || referenceFromParent == null) {
            //This should not happen, this means there is problem with data
            //Or valueControlObject is not present we can't rely on strings from pubsub to find it
            return false;
        }
        //Skip to publish if value is already set on the server
        ValueControlObject parentValueControl = referenceFromParent.getData();
        // Publishes when the server has no data yet or its current value differs. Example:
        // requested SOC 80 against a server value of 80 is skipped, but against 60 it is posted.
        return parentValueControl == null || !valueControlForPublish.getCurrentValue().equals(parentValueControl.getCurrentValue());
    }

    /**
     * Gives at most one switch control, the start/stop one, or an empty set when it is unchanged
     * or cannot be matched.
     */
    private Set<ViwiObject> switchControlsForPublish(ImmediateActions immediateActions, ImmediateActionObject immediateActionObject) {
        Set<ViwiObject> switchControlObjects = null;

        SwitchControlObject startStopChargingForPublish = mImmediateActionsConverter.mapStartStopCharging(immediateActions.getStartStopCharging(), immediateActions.getRestrictionReason());
        ViwiReference<SwitchControlObject> startStopChargingFromParent = immediateActionObject.getStartStopCharging();
        if (shouldSwitchControlBePublished(startStopChargingForPublish, startStopChargingFromParent)) {
            startStopChargingForPublish.setId(startStopChargingFromParent.getId());
            // The restriction reason is needed only for the mapping and is cleared so the POST
            // carries just the id and switch value.
            startStopChargingForPublish.setRestrictionReason(null);
            switchControlObjects = Collections.singleton(startStopChargingForPublish);
        } else {
            switchControlObjects = Collections.emptySet();
        }
        return switchControlObjects;
    }

    private boolean shouldSwitchControlBePublished(SwitchControlObject switchControlForPublish, ViwiReference<SwitchControlObject> switchControlFromParent) {
        if (switchControlForPublish == null || switchControlFromParent == null) {
            //This should not happen, this means there is problem with data
            //Or switchControlObject is not present we can't rely on strings from pubsub to find it
            return false;
        }
        //Skip to publish if value is already set on the server
        SwitchControlObject switchControlDataFromParent = switchControlFromParent.getData();
        // Publishes when the server has no data for this control yet or the requested switch value
        // differs from the stored one.
        return switchControlDataFromParent == null || switchControlForPublish.getSwitchValue() != switchControlDataFromParent.getSwitchValue();
    }

    /**
     * A first request for a transaction creates the entry with 1; later ones add to it.
     */
    private void increasePendingRequests(Integer tId) {
        Integer numberOfPendingrequestes = mPendingRequestForTransactionId.get(tId);
        if (numberOfPendingrequestes == null) {
            mPendingRequestForTransactionId.put(tId, 1);
        } else {
            mPendingRequestForTransactionId.put(tId, numberOfPendingrequestes + 1);
        }
    }

    /**
     * An unknown transaction gives -1 without creating an entry, so stray responses never look
     * like the last one.
     */
    private int decreasePendingRequests(Integer tId) {
        Integer numberOfPendingrequestes = mPendingRequestForTransactionId.get(tId);
        if (numberOfPendingrequestes == null) {
            numberOfPendingrequestes = -1;
        } else {
            numberOfPendingrequestes--;
            mPendingRequestForTransactionId.put(tId, numberOfPendingrequestes);
        }
        return numberOfPendingrequestes;
    }

    /**
     * A count of zero marks the last response; the entry is removed then, so finished transactions
     * do not stay in the map.
     */
    private boolean decreasePendingRequestsAndCheckIfLastReponseIsProcessedForTransaction(int tId) {
        Integer numberOfPendingRequestsForTransaction = decreasePendingRequests(tId);
        boolean isLastResponse = numberOfPendingRequestsForTransaction == 0;
        if (isLastResponse) {
            removePendingRequests(tId);
        }
        return isLastResponse;
    }

    /**
     * Called on zero count or on error, after which later responses for this transaction are
     * treated as uncounted.
     */
    private void removePendingRequests(Integer tId) {
        mPendingRequestForTransactionId.remove(tId);
    }
}
