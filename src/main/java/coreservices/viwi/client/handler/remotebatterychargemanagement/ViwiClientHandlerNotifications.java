/*
 * Forwards vehicle charging notifications from the ViWi notification resource to the PubSub
 * notifications topic and accepts no writes. Any received or deleted notification data rereads the
 * whole cached collection, keeps the NotificationObject instances, converts them and publishes the
 * result. PubSub publishes and ViWi responses are only logged as errors. PubSub subscribe and
 * unsubscribe map directly onto the one ViWi resource.
 */
package coreservices.viwi.client.handler.remotebatterychargemanagement;

import coreservices.viwi.client.ViwiRequestMethod;
import coreservices.viwi.client.ViwiServiceClient;
import coreservices.viwi.client.handler.ViwiClientHandler;

import domain.vehicle.v2.converters.remotebatterymanagement.NotificationConverter;
import domain.vehicle.v2.models.PubSubMsgModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import mitetec.os.Bundle;
import mitetec.util.Log;

import pubsub.PubSubTopic;

import viwi.chargingmanagement.core.v0_1_0.models.NotificationObject;
import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.models.ViwiObject;

/**
 * This handler handles all the communication between PubSub and the ViWi service for the Notifications topics
 */

public class ViwiClientHandlerNotifications extends ViwiClientHandler<ViwiObject> {

    private static final String LOG_TAG = ViwiClientHandlerNotifications.class.getSimpleName();

    private ViwiServiceClient mViwiServiceClient;

    private NotificationConverter mNotificationConverter = new NotificationConverter();

    public ViwiClientHandlerNotifications() {
        super(Arrays.asList(ViwiResource.RBC_NOTIFICATION));

        // The client for the notification resource comes from the base class map filled by the
        // super call above.
        mViwiServiceClient = mViwiServiceClientMap.get(ViwiResource.RBC_NOTIFICATION);

        Log.d(LOG_TAG, "ViwiClientHandlerNotifications has been initialized.");

    }

    /**
     * The uuids are ignored; every change republishes the full cached set.
     */
    @Override
    protected void handleViwiDataReceived(ViwiResource resource, Set<String> uuids) {

        handleViwiDataChanged(resource);

    }

    /**
     * Rebuilding from the cache after a delete means removed notifications are dropped from the
     * published collection.
     */
    @Override
    protected void handleViwiDataDeleted(ViwiResource resource, Set<String> uuids) {

        handleViwiDataChanged(resource);


    }

    /**
     * ViWi responses are not acted on and log the same message as a publish attempt.
     */
    @Override
    protected void handleViwiResponse(ViwiRequestMethod method, ViwiResource resource, int tId, Set<? extends ViwiObject> data, int httpCode) {

        Log.e(LOG_TAG, "Publishing is not allowed on Notifications.");

    }

    @Override
    protected void handlePubSubPublish(PubSubTopic topic, int tId, PubSubMsgModel model, Bundle metaData) {

        Log.e(LOG_TAG, "Publishing is not allowed on Notifications.");
    }

    @Override
    protected void handlePubSubSubscribe(PubSubTopic topic, int tId, Bundle metaData) {

        mViwiServiceClient.doSubscribe(ViwiResource.RBC_NOTIFICATION, null, this);

    }

    @Override
    protected void handlePubSubUnSubscribe(PubSubTopic topic, int tId, Bundle metaData) {

        mViwiServiceClient.doUnSubscribe(ViwiResource.RBC_NOTIFICATION, null, this);

    }

    private PubSubMsgModel convertToPubSubMsgModel(Collection<ViwiObject> allRootObjects) {

        return mNotificationConverter.convertFromViwiModelCollection(selectNotificationObjects(allRootObjects));
    }

    /**
     * Objects of any other type are skipped; an empty list is still converted and published.
     */
    private Collection<NotificationObject> selectNotificationObjects(Collection<ViwiObject> viwiObjects) {

        Collection<NotificationObject> notificationObjects = new ArrayList<NotificationObject>();

        for (ViwiObject viwiObject : viwiObjects) {

            if (viwiObject instanceof NotificationObject) {

                notificationObjects.add((NotificationObject) viwiObject);
            }

        }

        return notificationObjects;

    }

    private void handleViwiDataChanged(ViwiResource resource) {

        // Ignores any resource other than the notification resource.
        if (ViwiResource.RBC_NOTIFICATION.equals(resource)) {

            Collection<ViwiObject> notificationObjects = mViwiServiceClient.getCache().getViwiData(resource);

            PubSubMsgModel notifications = convertToPubSubMsgModel(notificationObjects);

            notifyPubSub(PubSubTopic.BatteryChargeManagement.Vehicle.NOTIFICATIONS, notifications, null);
        }
    }

}
