package coreservices.viwi.client.handler.ecucapability;

import coreservices.viwi.client.ViwiRequestMethod;
import coreservices.viwi.client.ViwiServiceClient;
import coreservices.viwi.client.handler.ViwiClientHandler;

import domain.vehicle.v2.converters.ecucapability.EcuCapabilityConverter;
import domain.vehicle.v2.models.PubSubMsgModel;
import domain.vehicle.v2.models.ecucapability.EcuCapability;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import mitetec.os.Bundle;
import mitetec.util.Log;

import pubsub.PubSubTopic;

import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.models.ViwiObject;

public class ViwiClientHandlerCapabilitiesManagement extends ViwiClientHandler<ViwiObject> {
    private static final String LOG_TAG = ViwiClientHandlerCapabilitiesManagement.class.getSimpleName();
    private ViwiServiceClient mViwiServiceClient;

    /**
     * Keyed by tId. A model waits here from the publish until its GET response turns it into a
     * POST.
     */
    private Map<Integer, EcuCapability> pendingCapabilityObjectsToPublish = new HashMap<>(1);
    private final EcuCapabilityConverter mEcuCapabiliyConverter = new EcuCapabilityConverter();

    public ViwiClientHandlerCapabilitiesManagement() {
        this(Arrays.asList( ViwiResource.CSM_ECU_CAPABILITY));
        // Only the no-argument constructor sets the client.
        mViwiServiceClient = mViwiServiceClientMap.get(ViwiResource.CSM_ECU_CAPABILITY);
    }

    protected ViwiClientHandlerCapabilitiesManagement(Collection<ViwiResource> resources) {
        super(resources);
    }

    @Override
    protected void handleViwiDataReceived(ViwiResource resource, Set<String> uuids) { //Subscription for Publish function disabled (cannot subscribe)
        Log.e(LOG_TAG, "Subscription is not supported for EcuCapabilities");
    }

    @Override
    protected void handleViwiDataDeleted(ViwiResource resource, Set<String> uuids) { //Delete operation for Publish function disabled (cannot delete)
        Log.e(LOG_TAG, "Delete operation is not supported for EcuCapabilities");
    }

    @Override
    protected void handleViwiResponse(ViwiRequestMethod method, ViwiResource resource, int tId, Set<? extends ViwiObject> data, int httpCode) {
        /*
        Handles the response of a previous GET request. The notification to PubSub interfaces regarding
        the result will wait for a POST request to finish, or just the ongoing GET request result:
        - If the GET was initiated for publish function, the POST request result will be used and the PubSub notified.
        - If the GET was not initiated from a publish function, this means that we were already in the process of performing
        a POST/PUT request and the result of the latter will be notified instead.
         */
        EcuCapability ecuCapabilityToPublish = pendingCapabilityObjectsToPublish.get(tId); //valid model to be published not empty
        if(ecuCapabilityToPublish != null) {
            // With no existing object of that host name the uuid is null, and the POST goes out
            // with a null id.
            String uuid = retrieveUuidOfMatchingViwiObject(data, ecuCapabilityToPublish.getHostName());
            ViwiObject viwiObject = mEcuCapabiliyConverter.convertFromPubSubModel(ecuCapabilityToPublish);

            if (viwiObject != null) {
                viwiObject.setId(uuid);
                mViwiServiceClient.doRequest(
                        ViwiRequestMethod.POST,
                        ViwiResource.CSM_ECU_CAPABILITY,
                        tId,
                        Collections.singleton(viwiObject),
                        null,
                        this);
                // The POST reuses the GET's tId. With the entry removed, its response takes the
                // else branch and reports the result.
                pendingCapabilityObjectsToPublish.remove(tId);
            }
        } else { //notify as completed the GET request which was not initiated from a publish model
            // Success is always reported as true; only the http code varies.
            notifyPubSubResult(tId, true, httpCode);
        }
    }

    @Override
    protected void handlePubSubPublish(PubSubTopic topic, int tId, PubSubMsgModel model, Bundle metaData) {
        if(model instanceof EcuCapability) {
            // The result is held back until the GET and POST round trip ends. Models of other
            // types are ignored without any result.
            sendDelayedPubSubResult(tId);
            EcuCapability ecuCapabilityModel = (EcuCapability) model;
            // A second publish under the same tId replaces the waiting model.
            pendingCapabilityObjectsToPublish.put(tId, ecuCapabilityModel);
            mViwiServiceClient.doRequest(
                    ViwiRequestMethod.GET,
                    ViwiResource.CSM_ECU_CAPABILITY,
                    tId,
                    null,
                    null,
                    this);
        }
    }

    /**
     * Exact name match; the first match wins, and null means no match.
     */
    private String retrieveUuidOfMatchingViwiObject(Collection<? extends ViwiObject> viwiData, String name) {
        for (ViwiObject viwiObject : viwiData) {
            if (viwiObject.getName().equals(name)) {
                return viwiObject.getId();
            }
        }
        return null;
    }

    @Override
    protected void handlePubSubSubscribe(PubSubTopic topic, int tId, Bundle metaData) {
        Log.e(LOG_TAG, "Subscription is not supported for EcuCapabilities");
    }

    @Override
    protected void handlePubSubUnSubscribe(PubSubTopic topic, int tId, Bundle metaData) {
        Log.e(LOG_TAG, "Subscription is not supported for EcuCapabilities");
    }
}
