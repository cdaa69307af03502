/*
 * Relays charging process information from a ViWi service to the CHARGING_PROCESS_INFORMATION
 * pub/sub topic, using value indication data as its dependency. It follows the same flow as the
 * charging plug handler: root records are collected, a 5-second timer waits for dependent data,
 * and the model is published when it is complete or the timer expires. Here conversion takes the
 * first matching root object whatever the count, and deletes and pub/sub publishes are ignored
 * without logging.
 */
package coreservices.viwi.client.handler.remotebatterychargemanagement;

import coreservices.viwi.client.ViwiRequestMethod;
import coreservices.viwi.client.ViwiServiceClient;
import coreservices.viwi.client.handler.ViwiClientHandler;

import domain.vehicle.v2.converters.remotebatterymanagement.ChargingProcessInformationConverter;
import domain.vehicle.v2.models.PubSubMsgModel;
import domain.vehicle.v2.models.remotebatterycharging.chargingmanagementcore.ChargingProcessInformationBuilder;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import mitetec.os.Bundle;
import mitetec.util.Log;

import pubsub.PubSubTopic;

import viwi.chargingmanagement.core.v0_1_0.models.ChargingProcessInformationObject;
import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.models.ViwiObject;

public class ViwiClientHandlerChargingProcessInformation extends ViwiClientHandler<ViwiObject> {

    private static final String LOG_TAG = ViwiClientHandlerChargingProcessInformation.class.getSimpleName();
    private static final int COMPLETE_VIWI_OBJECT_TIMEOUT_IN_SEC = 5;
    /**
     * Looked up once under the charging process information key and used for both subscribed
     * resources.
     */
    private final ViwiServiceClient mViwiServiceClient;
    private final ChargingProcessInformationConverter mChargingProcessInformationConverter = new ChargingProcessInformationConverter();

    public ViwiClientHandlerChargingProcessInformation() {
        // Only the first resource acts as a root; value indication updates only feed the
        // completeness check.
        super(Arrays.asList(
                ViwiResource.RBC_CHARGING_PROCESS_INFORMATION,
                ViwiResource.RBC_VALUE_INDICATION
        ));
        mViwiServiceClient = mViwiServiceClientMap.get(ViwiResource.RBC_CHARGING_PROCESS_INFORMATION);
    }

    @Override
    protected void handleViwiDataReceived(final ViwiResource resource, Set<String> uuids) {
        // When new root level data is available, build root objects, start timer to wait and fetch complete data
        if (isRootLevelResource(resource)) {
            for (String uuid : uuids) {
                // Each new uuid's cached record is stored as a root object.
                addRootObject(mViwiServiceClient.getCache().getViwiData(resource, uuid));
            }
            // Starts the wait for dependent value indication data.
            startTimeoutTask(COMPLETE_VIWI_OBJECT_TIMEOUT_IN_SEC);
        }

        // Check if received data is part of root object and if model is complete, then notify pubsub topic
        // Or if timeout is triggered, then notify pubsub topic
        if (isRootObjectDependency(uuids) && isModelComplete()
                || isTimeOutExpired()) {
            // Stopping the timer keeps onTimeoutExpired from publishing the same data again.
            stopTimeoutTask();
            notifyPubSubChargingProcessInformation();
        }
    }

    @Override
    protected void onTimeoutExpired() {
        // Publishes whatever has been collected when the timer fires, complete or not.
        notifyPubSubChargingProcessInformation();
    }

    private void notifyPubSubChargingProcessInformation() {
        PubSubMsgModel chargingProcessInformations = convertToPubSubMsgModel(getAllRootObjects());
        if (chargingProcessInformations == null) {
            // Substitutes an empty model, so the topic always receives a message even with no
            // convertible data.
            chargingProcessInformations = ChargingProcessInformationBuilder.aChargingProcessInformation().build();
        }
        Log.d(LOG_TAG, "Sending charging process information to pubsub: " + chargingProcessInformations);
        notifyPubSub(PubSubTopic.BatteryChargeManagement.Vehicle.CHARGING_PROCESS_INFORMATION, chargingProcessInformations, null);
    }

    /**
     * Deletions are ignored.
     */
    @Override
    protected void handleViwiDataDeleted(ViwiResource resource, Set<String> uuid) {
    }

    @Override
    protected void handleViwiResponse(ViwiRequestMethod method, ViwiResource resource, int tId, Set<? extends ViwiObject> data, int httpCode) {
        // A 404 on subscribe still produces a published, empty message.
        if (ViwiRequestMethod.SUBSCRIBE.equals(method) && httpCode == 404) {
            notifyPubSubChargingProcessInformation();
        }
    }

    /**
     * Publish requests from pub/sub are ignored.
     */
    @Override
    protected void handlePubSubPublish(PubSubTopic topic, int tId, PubSubMsgModel msg, Bundle metaData) {

    }

    @Override
    protected void handlePubSubSubscribe(PubSubTopic topic, int tId, Bundle metaData) {
        mViwiServiceClient.doSubscribe(ViwiResource.RBC_CHARGING_PROCESS_INFORMATION, null, this);
        mViwiServiceClient.doSubscribe(ViwiResource.RBC_VALUE_INDICATION, null, this);
    }

    @Override
    protected void handlePubSubUnSubscribe(PubSubTopic topic, int tId, Bundle metaData) {
        // Unsubscribes in the same order as subscribing.
        mViwiServiceClient.doUnSubscribe(ViwiResource.RBC_CHARGING_PROCESS_INFORMATION, null, this);
        mViwiServiceClient.doUnSubscribe(ViwiResource.RBC_VALUE_INDICATION, null, this);
    }

    /**
     * Returns the first ChargingProcessInformationObject in the collection's iteration order, so
     * with several roots the others are ignored; it returns null when none match or the collection
     * is empty.
     */
    private PubSubMsgModel convertToPubSubMsgModel(Collection<ViwiObject> rootViwiObjects) {
        for (ViwiObject rootObject : rootViwiObjects) {
            if (rootObject instanceof ChargingProcessInformationObject) {
                return mChargingProcessInformationConverter.convertFromViwiModel((ChargingProcessInformationObject) rootObject);
            }
        }
        return null;
    }

    private boolean isRootLevelResource(ViwiResource resource) {
        // Calling equals on the constant makes a null resource return false.
        return ViwiResource.RBC_CHARGING_PROCESS_INFORMATION.equals(resource);
    }
}
