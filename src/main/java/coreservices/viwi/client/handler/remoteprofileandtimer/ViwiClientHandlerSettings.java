package coreservices.viwi.client.handler.remoteprofileandtimer;

import coreservices.viwi.client.ViwiRequestMethod;
import coreservices.viwi.client.ViwiServiceClient;
import coreservices.viwi.client.handler.ViwiClientHandler;

import domain.vehicle.v2.converters.remoteprofileandtimer.SettingsConverter;
import domain.vehicle.v2.models.PubSubMsgModel;
import domain.vehicle.v2.models.remoteprofileandtimer.Settings;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import mitetec.os.Bundle;
import mitetec.util.Log;

import pubsub.PubSubTopic;

import viwi.chargingmanagement.extended.v0_2_0.models.SettingObject;
import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.models.ViwiObject;

/**
 * Publishes the first SettingObject from viwi as Settings on the SETTINGS topic once the model is
 * complete or the timeout ends. An empty Settings is sent when no object exists.
 */
public class ViwiClientHandlerSettings extends ViwiClientHandler<SettingObject> {
    private static final String LOG_TAG = ViwiClientHandlerSettings.class.getSimpleName();
    /**
     * The timeout in seconds, how long the system waits for a complete viwi object. During this time,
     * the object can still be updated from viwi. After that time, the object is published to pubsub,
     * even if it might be incomplete.
     */
    private static final int COMPLETE_VIWI_OBJECT_TIMEOUT_IN_SEC = 5;
    private ViwiServiceClient mViwiServiceClient;
    private SettingsConverter mSettingsConverter = new SettingsConverter();

    public ViwiClientHandlerSettings() {
        // Only RPT_SETTING is registered, so the model has no child resources to wait for.
        this(Arrays.asList(ViwiResource.RPT_SETTING));
        mViwiServiceClient = mViwiServiceClientMap.get(ViwiResource.RPT_SETTING);
    }

    protected ViwiClientHandlerSettings(Collection<ViwiResource> resources) {
        super(resources);
    }

    /**
     * Notifies PubSub with new Settings data whenever the model is complete,
     * or the timeout has expired.
     *
     * @param uuids the UUID's of the new resources
     */
    @Override
    protected void handleViwiDataReceived(ViwiResource resource, Set<String> uuids) {
        if (!uuids.isEmpty()) {
            Log.d(LOG_TAG, "Received " + resource + " with UUIDs=" + uuids);
            if (resource == ViwiResource.RPT_SETTING) {
                //Extract SettingsObject from cache and add to rootObjects

                SettingObject viwiData = null;
                // Null cache entries are skipped. viwiData keeps the result for the last UUID, so
                // the null check below refers only to that entry.
                for(String uuid : uuids) {
                    viwiData = (SettingObject) mViwiServiceClient.getCache().getViwiData(resource, uuid);
                    if(viwiData != null) {
                        addRootObject(viwiData);
                    }
                }
                // The timeout is started before the completeness check. If the model is already
                // complete, it is stopped again right away.
                startTimeoutTask(COMPLETE_VIWI_OBJECT_TIMEOUT_IN_SEC);
                // && binds tighter than ||, so this reads (viwiData != null && dependency &&
                // complete) || expired. An expired timeout alone causes publication, even when no
                // data was found.
                if (viwiData != null && isRootObjectDependency(uuids) && isModelComplete() || isTimeOutExpired()) {
                    //Notify PubSub if timer expired or the model is complete
                    stopTimeoutTask();
                    notifyPubSubSettings();
                }
            }
        }
    }

    /**
     * notify pubSub after time was expired
     */
    @Override
    protected void onTimeoutExpired() {
        notifyPubSubSettings();
    }

    private void notifyPubSubSettings() {
        Settings settings = null;

        // Only the first root object is converted. With none, a new Settings is sent, so
        // subscribers never receive null.
        Iterator<SettingObject> settingsObjectIterator = getAllRootObjects().iterator();
        if (settingsObjectIterator.hasNext()) {
            settings = mSettingsConverter.convertFromViwiModel(settingsObjectIterator.next());
        } else {
            settings = new Settings();
        }
        Log.d(LOG_TAG, "Sending settings to pubsub: " + settings);
        notifyPubSub(PubSubTopic.RemoteProfileAndTimer.Vehicle.SETTINGS, settings, null);
    }

    // Handle data deletion.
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
        // A 404 on subscribe publishes the current root object if one exists, otherwise empty
        // settings. Other responses are ignored.
        if (ViwiRequestMethod.SUBSCRIBE.equals(method) && httpCode == 404) {
            // If no SettingsObject exists in viwi, then notify pubsub
            // with empty settings
            notifyPubSubSettings();
        }
    }

    // Handle publish to Viwi
    @Override
    protected void handlePubSubPublish(PubSubTopic topic, int tId, PubSubMsgModel model, Bundle metaData) {
        Log.d(LOG_TAG, "handlePubSubPublish not supported yet.");
    }

    /**
     * Subscribe to the settings resource
     * @param topic The topic that was subscribed to.
     * @param tId The id that has to be matched with the response.
     * @param metaData Optional metadata of the subscribe request.
     */
    @Override
    protected void handlePubSubSubscribe(PubSubTopic topic, int tId, Bundle metaData) {
        mViwiServiceClient.doSubscribe(ViwiResource.RPT_SETTING, null, this);
    }

    /**
     * Unsubscribe from the settings resource
     * @param topic The topic that was unsubscribed from.
     * @param tId The id that has to be matched with the response.
     * @param metaData Optional metadata of the unsubscribe request.
     */
    @Override
    protected void handlePubSubUnSubscribe(PubSubTopic topic, int tId, Bundle metaData) {
        mViwiServiceClient.doUnSubscribe(ViwiResource.RPT_SETTING, null, this);
    }

}
