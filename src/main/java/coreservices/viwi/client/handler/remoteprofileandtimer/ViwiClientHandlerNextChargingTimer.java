package coreservices.viwi.client.handler.remoteprofileandtimer;

import coreservices.viwi.client.ViwiRequestMethod;
import coreservices.viwi.client.ViwiServiceClient;
import coreservices.viwi.client.handler.ViwiClientHandler;

import domain.vehicle.v2.converters.remoteprofileandtimer.NextChargingTimerConverter;
import domain.vehicle.v2.models.PubSubMsgModel;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import mitetec.os.Bundle;
import mitetec.util.Log;

import pubsub.PubSubTopic;

import viwi.chargingmanagement.extended.v0_2_0.models.NextChargingTimerObject;
import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.models.ViwiObject;
import viwi.common.v1_0.models.ViwiReference;

/**
 * Gathers NextChargingTimerObject roots from viwi and publishes one of them on
 * HV_NEXT_CHARGING_TIMER once its direct references are complete, or when the timeout ends.
 */
public class ViwiClientHandlerNextChargingTimer extends ViwiClientHandler<NextChargingTimerObject> {
    private static final String LOG_TAG = ViwiClientHandlerNextChargingTimer.class.getSimpleName();
    /**
     * The timeout in seconds, how long the system waits for a complete viwi object. During this time,
     * the object can still be updated from viwi. After that time, the object is published to pubsub,
     * even if it might be incomplete.
     */
    private static final int COMPLETE_VIWI_OBJECT_TIMEOUT_IN_SEC = 5;
    private ViwiServiceClient mViwiServiceClient;
    private NextChargingTimerConverter mNextChargingTimerConverter = new NextChargingTimerConverter();

    public ViwiClientHandlerNextChargingTimer() {
        // The referenced child resources are registered as well, so their updates also reach
        // handleViwiDataReceived. The one client looked up for RPT_NEXT_CHARGING_TIMER carries the
        // subscriptions for all four resources.
        this(Arrays.asList(ViwiResource.RPT_NEXT_CHARGING_TIMER, ViwiResource.RPT_VALUE_INDICATION, ViwiResource.RPT_CHARGING_TIMER, ViwiResource.RPT_SWITCH_CONTROL));
        mViwiServiceClient = mViwiServiceClientMap.get(ViwiResource.RPT_NEXT_CHARGING_TIMER);
    }

    /**
     * Only the public constructor assigns mViwiServiceClient; this one leaves it unset.
     */
    protected ViwiClientHandlerNextChargingTimer(Collection<ViwiResource> resources) {
        super(resources);
    }

    /**
     * Notifies PubSub with new NextChargingTimer data whenever all direct child references
     * are complete, or the timeout has expired.
     *
     * @param uuids the UUID's of the new resources
     */
    @Override
    protected void handleViwiDataReceived(ViwiResource resource, Set<String> uuids) {

        // An empty UUID set is neither logged nor published.
        if (!uuids.isEmpty()) {
            Log.d(LOG_TAG, "Received " + resource + " with UUIDs=" + uuids);
            if (resource == ViwiResource.RPT_NEXT_CHARGING_TIMER) {
                //Extract NextChargingTimerObject from cache and add to rootObjects
                NextChargingTimerObject nextChargingTimer;
                // Every received timer object becomes a root object, but later only the first one
                // the iterator yields is published.
                for (String uuid : uuids) {
                    nextChargingTimer = (NextChargingTimerObject) mViwiServiceClient.getCache().getViwiData(resource, uuid);
                    Log.d(LOG_TAG, "Received NextChargingTimerObject from viwi: " + nextChargingTimer);
                    addRootObject(nextChargingTimer);
                }
                // The timeout is started on each arrival of timer objects. If the references are
                // still incomplete after 5 s, onTimeoutExpired publishes whatever has been
                // collected.
                startTimeoutTask(COMPLETE_VIWI_OBJECT_TIMEOUT_IN_SEC);
            }
            // Updates of the child resources also pass this check, so a late child can complete an
            // object that arrived earlier.
            if (isRootObjectDependency(uuids)) {
                // At least one root object is expected here; with several, only the first is
                // checked and published.
                NextChargingTimerObject nextChargingTimer = getAllRootObjects().iterator().next();
                // The isTimeOutExpired check covers data that arrives after the timeout has
                // already fired.
                if (areDirectChildReferencesComplete(nextChargingTimer) || isTimeOutExpired()) {
                    //Notify PubSub if timer expired or all direct Viwi Reference are complete
                    stopTimeoutTask();
                    notifyPubSubNextChargingTimer(nextChargingTimer);
                }

            }
        }
    }

    /**
     * notify pubSub after time was expired
     */
    @Override
    protected void onTimeoutExpired() {
        notifyPubSubNextChargingTimer();
    }

    /**
     * Publishes the first root object, or null when none has arrived yet, for example after a 404
     * on subscribe or a timeout with no data.
     */
    private void notifyPubSubNextChargingTimer() {
        NextChargingTimerObject nextChargingTimer = null;
        Iterator<NextChargingTimerObject> nextChargingTimerObjectIterator = getAllRootObjects().iterator();
        if (nextChargingTimerObjectIterator.hasNext()) {
            nextChargingTimer = nextChargingTimerObjectIterator.next();
        }
        notifyPubSubNextChargingTimer(nextChargingTimer);
    }

    //Notify Pubsub to publish the topic
    private void notifyPubSubNextChargingTimer(NextChargingTimerObject nextChargingTimer) {
        //Convert nextChargingTimerModel to pubSubModel, and notify Pubsub
        PubSubMsgModel nextChargingTimerPub = mNextChargingTimerConverter.convertFromViwiModel(nextChargingTimer);
        Log.d(LOG_TAG, "Sending Next charging timer to pubsub: " + nextChargingTimerPub);
        // No metadata is sent with the publication.
        notifyPubSub(PubSubTopic.RemoteProfileAndTimer.Vehicle.HV_NEXT_CHARGING_TIMER, nextChargingTimerPub, null);
    }

    @Override
    protected void handleViwiDataDeleted(ViwiResource resource, Set<String> uuids) {
        Log.d(LOG_TAG, "handleViwiDataDeleted not supported yet.");
    }

    /**
     * Handle responses. Only a 404 response to a subscribe request is handled.
     *
     * @param method Request method for which this is the response
     * @param resource the ViwiResource that the response was sent back by
     * @param tId ViwiRequestMethod the ViwiRequestMethod transaction ID association with this response
     * @param httpCode HTTP server response code
     */
    @Override
    protected void handleViwiResponse(ViwiRequestMethod method, ViwiResource resource, int tId, Set<? extends ViwiObject> data, int httpCode) {
        // A 404 on subscribing to any of the four resources triggers publication, because the
        // resource is not checked. All other methods and codes are ignored.
        if (ViwiRequestMethod.SUBSCRIBE.equals(method) && httpCode == 404) {
            // If no NextChargingTimerObject exists in viwi, then notify pubsub
            // with the empty NextChargingTimerObject
            notifyPubSubNextChargingTimer();
        }
    }

    @Override
    protected void handlePubSubPublish(PubSubTopic topic, int tId, PubSubMsgModel model, Bundle metaData) {
        Log.d(LOG_TAG, "handlePubSubPublish not supported yet.");
    }

    /**
     * Subscribe to the possible object references to next charging time
     * @param topic The topic that was subscribed to.
     * @param tId The id that has to be matched with the response.
     * @param metaData Optional metadata of the subscribe request.
     */
    @Override
    protected void handlePubSubSubscribe(PubSubTopic topic, int tId, Bundle metaData) {
        mViwiServiceClient.doSubscribe(ViwiResource.RPT_NEXT_CHARGING_TIMER, null, this);
        mViwiServiceClient.doSubscribe(ViwiResource.RPT_CHARGING_TIMER,null,this);
        mViwiServiceClient.doSubscribe(ViwiResource.RPT_VALUE_INDICATION,null,this);
        mViwiServiceClient.doSubscribe(ViwiResource.RPT_SWITCH_CONTROL, null, this);
    }

    /**
     * Unsubscribe from the possible object references to next charging time
     * @param topic The topic that was unsubscribed from.
     * @param tId The id that has to be matched with the response.
     * @param metaData Optional metadata of the unsubscribe request.
     */
    @Override
    protected void handlePubSubUnSubscribe(PubSubTopic topic, int tId, Bundle metaData) {
        // Resources are unsubscribed in the reverse order of subscription.
        mViwiServiceClient.doUnSubscribe(ViwiResource.RPT_SWITCH_CONTROL, null, this);
        mViwiServiceClient.doUnSubscribe(ViwiResource.RPT_VALUE_INDICATION, null, this);
        mViwiServiceClient.doUnSubscribe(ViwiResource.RPT_CHARGING_TIMER, null, this);
        mViwiServiceClient.doUnSubscribe(ViwiResource.RPT_NEXT_CHARGING_TIMER, null, this);
    }

    /**
     * check if all object referenced have been received.
     *
     * @param chargingTimerObj the timer with the references
     * @return true if all references have been resolved
     */
    private boolean areDirectChildReferencesComplete(NextChargingTimerObject chargingTimerObj) {
        // A null object counts as incomplete, so only the timeout can publish it.
        if (chargingTimerObj == null) {
            return false;
        }

        Set<ViwiReference> viwiRefs = chargingTimerObj.getViwiReferences();
        // An object with no references counts as complete and is published immediately.
        for (ViwiReference ref : viwiRefs) {
            if (!ref.isComplete()) {
                return false;
            }
        }
        return true;
    }
}
