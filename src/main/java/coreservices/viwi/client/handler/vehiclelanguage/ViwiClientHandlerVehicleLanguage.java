/*
 * Reads the vehicle language state from the CSM_VEHICLE_LANGUAGE ViWi resource, converts it to a
 * VehicleLanguage model and publishes it on the local pub/sub VEHICLE_LANGUAGE topic. The resource
 * is treated as a singleton, so each data notification publishes at most one object taken from the
 * service client's cache. Pub/sub subscribe and unsubscribe requests are passed to the client
 * picked in the constructor for every key in the inherited client map, publish requests throw, and
 * deletes and responses are ignored.
 */
package coreservices.viwi.client.handler.vehiclelanguage;

import coreservices.viwi.client.ViwiRequestMethod;
import coreservices.viwi.client.ViwiServiceClient;
import coreservices.viwi.client.handler.ViwiClientHandler;

import domain.vehicle.v2.converters.vehiclelanguage.VehicleLanguageConverter;
import domain.vehicle.v2.models.PubSubMsgModel;
import domain.vehicle.v2.models.vehiclelanguage.VehicleLanguage;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import mitetec.os.Bundle;
import mitetec.util.Log;

import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;

import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.models.ViwiObject;
import viwi.vehiclelanguage.v0_1_0.models.StateObject;

public class ViwiClientHandlerVehicleLanguage extends ViwiClientHandler<ViwiObject> {
    private final static String LOG_TAG = ViwiClientHandlerVehicleLanguage.class.getSimpleName();

    private final VehicleLanguageConverter mVehicleLanguageConverter = new VehicleLanguageConverter();
    private ViwiServiceClient mViwiServiceClient;

    public ViwiClientHandlerVehicleLanguage() {
        this(Arrays.asList(ViwiResource.CSM_VEHICLE_LANGUAGE));

        mViwiServiceClient = mViwiServiceClientMap.get(ViwiResource.CSM_VEHICLE_LANGUAGE);
    }

    protected ViwiClientHandlerVehicleLanguage(final Collection<ViwiResource> resources) {
        super(resources);
    }

    @Override
    protected void handleViwiDataReceived(final ViwiResource resource, final Set<String> uuids) {
        Log.d(LOG_TAG, "handleViwiDataReceived - Number of objects: " + String.valueOf(uuids.size()));

        // An empty set or a non-root resource publishes nothing. Otherwise the loop always breaks
        // after one pass, so only the first uuid the set yields is used, and which object wins
        // among several depends on the set's iteration order.
        if (!uuids.isEmpty() && isRootLevelResource(resource)) {
            // Consider as singleton, take any resource
            for (final String uuid : uuids) {
                final ViwiObject stateObject = mViwiServiceClient.getCache().getViwiData(resource, uuid);
                // A cached entry that is not a StateObject, null included, is logged as an error
                // and nothing is published for this notification.
                if (stateObject instanceof StateObject) {
                    // Convert from ViWi model to VDL model
                    final VehicleLanguage vehicleLanguage = mVehicleLanguageConverter.convertFromViwiModel((StateObject) stateObject);

                    // Notify local pub/sub
                    notifyPubSub(SystemPubSubTopic.CoreServiceManagemenet.VEHICLE_LANGUAGE, vehicleLanguage, null);
                } else {
                    Log.e(LOG_TAG, "Invalid object retrieved for ViWi client!");
                }

                break;
            }
        }

        // Checked outside the root branch, so extra uuids are reported even for a non-root
        // resource; for example, two root uuids publish one object and log this warning.
        if (uuids.size() > 1) {
            Log.w(LOG_TAG, String.format("There are %d root objects in cache", uuids.size()));
        }
    }

    @Override
    protected void handleViwiDataDeleted(final ViwiResource resource, final Set<String> uuids) {
        // Not supported
    }

    @Override
    protected void handleViwiResponse(final ViwiRequestMethod method, final ViwiResource resource, final int tId, final Set<? extends ViwiObject> data, final int httpCode) {
        // Ignored
    }

    @Override
    protected void handlePubSubPublish(final PubSubTopic topic, final int tId, final PubSubMsgModel model, final Bundle metaData) {
        // Unlike delete and response, which do nothing, a publish request on this handler fails
        // with UnsupportedOperationException.
        throw new UnsupportedOperationException("Publish is not supported in " + getClass());
    }

    @Override
    protected void handlePubSubSubscribe(final PubSubTopic topic, final int tId, final Bundle metaData) {
        // The same client subscribes every key in the map, with this handler as listener; the
        // default constructor registers only CSM_VEHICLE_LANGUAGE.
        mViwiServiceClientMap.keySet().forEach(viwiResource -> mViwiServiceClient.doSubscribe(viwiResource, null, ViwiClientHandlerVehicleLanguage.this));
    }

    @Override
    protected void handlePubSubUnSubscribe(final PubSubTopic topic, final int tId, final Bundle metaData) {
        mViwiServiceClientMap.keySet().forEach(viwiResource -> mViwiServiceClient.doUnSubscribe(viwiResource, null, ViwiClientHandlerVehicleLanguage.this));
    }

    private boolean isRootLevelResource(final ViwiResource resource) {
        return resource == ViwiResource.CSM_VEHICLE_LANGUAGE;
    }
}
