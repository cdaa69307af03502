/*
 * Relays charging plug data from a ViWi service to the CHARGING_PLUG_A pub/sub topic. A pub/sub
 * subscribe causes ViWi subscriptions to the charging plug and switch control resources. Each
 * arriving charging plug record is stored as a root object, and a 5-second timer starts. The
 * handler publishes once data for a root object's dependency leaves the model complete, or once
 * the timer expires. When there is not exactly one convertible root object, an empty ChargingPlug
 * is published instead, and delete and publish requests are only logged as errors.
 */
package coreservices.viwi.client.handler.remotebatterychargemanagement;

import coreservices.viwi.client.ViwiRequestMethod;
import coreservices.viwi.client.ViwiServiceClient;
import coreservices.viwi.client.handler.ViwiClientHandler;

import domain.vehicle.v2.converters.remotebatterymanagement.ChargingPlugConverter;
import domain.vehicle.v2.models.PubSubMsgModel;
import domain.vehicle.v2.models.remotebatterycharging.chargingmanagementcore.ChargingPlug;
import domain.vehicle.v2.models.remotebatterycharging.chargingmanagementcore.ChargingPlugBuilder;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import mitetec.os.Bundle;
import mitetec.util.Log;

import pubsub.PubSubTopic;

import viwi.chargingmanagement.core.v0_1_0.models.ChargingPlugObject;
import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.models.ViwiObject;

public class ViwiClientHandlerChargingPlug extends ViwiClientHandler<ViwiObject> {

    private static final String LOG_TAG = ViwiClientHandlerChargingPlug.class.getSimpleName();
    /**
     * Seconds to wait after root data arrives for its dependent switch control data before
     * publishing whatever is present.
     */
    private static final int COMPLETE_VIWI_OBJECT_TIMEOUT_IN_SEC = 5;
    /**
     * Assigned only in the public constructor, where it is looked up under the charging plug key;
     * the same client then serves both resources.
     */
    private ViwiServiceClient mViwiServiceClient;
    private ChargingPlugConverter chargingPlugConverter   = new ChargingPlugConverter();

    public ViwiClientHandlerChargingPlug() {
        // Registers both resources with the base handler, but only the charging plug is treated as
        // a root; switch control data only counts toward completeness.
        this(Arrays.asList(ViwiResource.RBC_CHARGING_PLUG, ViwiResource.RBC_SWITCH_CONTROL));
        mViwiServiceClient = mViwiServiceClientMap.get(ViwiResource.RBC_CHARGING_PLUG);
    }

    protected ViwiClientHandlerChargingPlug(Collection<ViwiResource> resources) {
        super(resources);
    }

    @Override
    protected void handleViwiDataReceived(final ViwiResource resource, Set<String> uuids) {
        // When new root level data is available, build root objects, start timer to wait and fetch complete data
        if (isRootLevelResource(resource)) {
            // Each uuid is read from the client's cache and kept as a root object for later
            // conversion.
            for (String uuid : uuids) {
                addRootObject(mViwiServiceClient.getCache().getViwiData(resource, uuid));
            }
            // Gives dependent switch control data time to arrive before a possibly incomplete
            // model is published.
            startTimeoutTask(COMPLETE_VIWI_OBJECT_TIMEOUT_IN_SEC);
        }

        // Check if received data is part of root object and if model is complete, then notify pubsub topic
        // Or if timeout is triggered, then notify pubsub topic
        if (isRootObjectDependency(uuids) && isModelComplete()
                || isTimeOutExpired()) {
            // Stopped first so that the timer does not fire later and publish the same model a
            // second time.
            stopTimeoutTask();
            notifyPubSubChargingPlug();
        }
    }

    @Override
    protected void onTimeoutExpired() {
        Log.d(LOG_TAG, "onTimeoutExpired() executed");
        notifyPubSubChargingPlug();
    }

    @Override
    protected void handleViwiDataDeleted(ViwiResource resource,  Set<String> uuid) {
        Log.e(LOG_TAG, "DELETE is not allowed on ChargingPlug");
    }

    @Override
    protected void handleViwiResponse(ViwiRequestMethod method, ViwiResource resource, int tId, Set<? extends ViwiObject> data, int httpCode) {
        // A 404 on subscribe means the resource was not found, so an empty plug is still published
        // and subscribers get an answer.
        if (ViwiRequestMethod.SUBSCRIBE.equals(method) && httpCode == 404) {
            notifyPubSubChargingPlug();
        }
    }

    @Override
    protected void handlePubSubPublish(PubSubTopic topic, int tId,  PubSubMsgModel msg, Bundle metaData) {
        Log.e(LOG_TAG, "Publishing is not allowed on ChargingPlug");
    }

    @Override
    protected void handlePubSubSubscribe(PubSubTopic topic, int tId, Bundle metaData) {
        // One pub/sub subscription fans out to two ViWi subscriptions, with this handler as the
        // callback for both.
        mViwiServiceClient.doSubscribe(ViwiResource.RBC_CHARGING_PLUG, null, this);
        mViwiServiceClient.doSubscribe(ViwiResource.RBC_SWITCH_CONTROL, null, this);
    }

    @Override
    protected void handlePubSubUnSubscribe(PubSubTopic topic, int tId, Bundle metaData) {
        // Unsubscribes in the reverse order of subscribing.
        mViwiServiceClient.doUnSubscribe(ViwiResource.RBC_SWITCH_CONTROL, null, this);
        mViwiServiceClient.doUnSubscribe(ViwiResource.RBC_CHARGING_PLUG, null, this);
    }

    /**
     * Never publishes null: a failed conversion is replaced by a ChargingPlug built with no fields
     * set.
     */
    private void notifyPubSubChargingPlug() {
        ChargingPlug chargingPlug = convertToPubSubMsgModel();
        if(chargingPlug == null){
            // No data available for ChargingPlug resource, prepare empty PubSubMsg
            chargingPlug = ChargingPlugBuilder.aChargingPlug().build();
            Log.d(LOG_TAG, "Prepared empty ChargingPlug");
        }
        Log.d(LOG_TAG, "Sending Charging plug to pubsub: " + chargingPlug);
        notifyPubSub(PubSubTopic.BatteryChargeManagement.Vehicle.CHARGING_PLUG_A, chargingPlug, null);
    }

    private ChargingPlug convertToPubSubMsgModel() {
        Collection<ViwiObject> rootObjects = getAllRootObjects();
        ChargingPlug chargingPlug = null;
        // Exactly one root is required; for example, two stored plugs log "2 root objects found
        // for ChargingPlug" and return null, which leads to an empty message.
        if (rootObjects != null && rootObjects.size() > 0) {
            if (rootObjects.size() == 1) {
                for (ViwiObject rootObject : rootObjects) {
                    // If the single root is not a ChargingPlugObject, the result stays null.
                    if (rootObject instanceof ChargingPlugObject) {
                        chargingPlug = chargingPlugConverter.convertFromViwiModel((ChargingPlugObject) rootObject);
                        break;
                    }
                }
            } else {
                Log.w(LOG_TAG, rootObjects.size() + " root objects found for ChargingPlug");
            }
        } else {
            Log.w(LOG_TAG, "No root objects found for ChargingPlug");
        }
        return chargingPlug;
    }

    private boolean isRootLevelResource(ViwiResource resource) {
        return resource == ViwiResource.RBC_CHARGING_PLUG;
    }

}
