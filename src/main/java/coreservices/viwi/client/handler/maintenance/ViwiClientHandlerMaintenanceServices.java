/*
 * Turns maintenance service data received over ViWi into vehicle-health pub/sub notifications.
 * Notifications on the services resource add objects from the client cache as root objects. Once
 * the inherited completeness check passes, every ServiceObject root is converted to due-distance
 * and due-time models and published on the inspection or oil topics according to its service type.
 * Any subscribe or unsubscribe call acts on both maintenance resources, while deletes, responses
 * and publish requests are only logged.
 */
package coreservices.viwi.client.handler.maintenance;

import coreservices.viwi.client.ViwiRequestMethod;
import coreservices.viwi.client.ViwiServiceClient;
import coreservices.viwi.client.handler.ViwiClientHandler;

import domain.vehicle.v2.converters.maintenance.MaintenanceDueDistanceConverter;
import domain.vehicle.v2.converters.maintenance.MaintenanceDueTimeConverter;
import domain.vehicle.v2.models.PubSubMsgModel;
import domain.vehicle.v2.models.maintenance.MaintenanceDueDistance;
import domain.vehicle.v2.models.maintenance.MaintenanceDueTime;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import mitetec.os.Bundle;
import mitetec.util.Log;

import pubsub.PubSubTopic;

import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.models.ViwiObject;
import viwi.common.v1_0.models.ViwiReference;
import viwi.maintenance.v1_0_0.models.ServiceObject;
import viwi.maintenance.v1_0_0.models.ServiceType;
import viwi.maintenance.v1_0_0.models.ValueIndicationObject;

public class ViwiClientHandlerMaintenanceServices extends ViwiClientHandler<ViwiObject>
{

    private static final String LOG_TAG = ViwiClientHandlerMaintenanceServices.class.getSimpleName();
    /**
     * Set only by the public constructor; the protected constructor leaves it null, and the
     * subscribe and unsubscribe handlers use it without a check.
     */
    private ViwiServiceClient mViwiServiceClient;
    private MaintenanceDueDistanceConverter dueDistanceConverter = new MaintenanceDueDistanceConverter();
    private MaintenanceDueTimeConverter dueTimeConverter = new MaintenanceDueTimeConverter();

    public ViwiClientHandlerMaintenanceServices()
    {
        // Both resources are registered with the base class, but only the services resource's
        // client is kept, and that one client is used for both subscriptions.
        this(Arrays.asList(
                ViwiResource.CSM_MAINTENANCE_SERVICES,
                ViwiResource.CSM_MAINTENANCE_VALUES_INDICATIONS));

        mViwiServiceClient = mViwiServiceClientMap.get(ViwiResource.CSM_MAINTENANCE_SERVICES);
    }

    /**
     * Lets a caller register its own resource set; it does not look up mViwiServiceClient.
     */
    protected ViwiClientHandlerMaintenanceServices(Collection<ViwiResource> resources)
    {
        super(resources);
    }

    @Override
    protected void handleViwiDataReceived(ViwiResource resource, Set<String> uuids)
    {
        // Only services-resource notifications add roots, so a value-indications notification goes
        // straight to the completeness check and can re-publish roots already held.
        if (isRootLevelResource(resource))
        {
            // If the client or its cache is missing, these uuids are dropped with a warning, but
            // the completeness check below still runs.
            if(mViwiServiceClient != null && mViwiServiceClient.getCache() != null){
                for (String uuid : uuids)
                {
                    addRootObject(mViwiServiceClient.getCache().getViwiData(resource, uuid));
                }
            } else {
                Log.w(LOG_TAG, "Service Client or cache is null" );
            }
        }

        // When complete, all roots are published again on every notification, not just the ones
        // named in uuids.
        if (isModelComplete())
        {
            Collection<ViwiObject> allRootObjects = getAllRootObjects();
            // The handler is generic over ViwiObject, so service objects are picked out by an instance check
            for (ViwiObject root : allRootObjects)
            {
                if (root instanceof ServiceObject)
                {
                    ServiceObject serviceObject = (ServiceObject) root;
                    // Both conversions run before the type and restriction checks, so they also
                    // run for objects that are then not published.
                    MaintenanceDueDistance maintenanceDueDistance = dueDistanceConverter.convertFromViwiModel(serviceObject);
                    MaintenanceDueTime maintenanceDueTime = dueTimeConverter.convertFromViwiModel(serviceObject);
                    ServiceType serviceType = serviceObject.getServiceType();
                    // Publishing needs a non-null type and both due-in references carrying data
                    // with no restriction reason; failing either leads to the else branch.
                    if (serviceType != null && restrictionReasonValid(serviceObject))
                    {
                        switch (serviceType)
                        {
                            case inspection:
                                notifyPubSubTopics(maintenanceDueDistance, maintenanceDueTime, PubSubTopic.VehicleHealthReport.Vehicle.INSPECTION_DUE_IN_DISTANCE, PubSubTopic.VehicleHealthReport.Vehicle.INSPECTION_DUE_IN_TIME);
                                break;
                            case oil:
                                notifyPubSubTopics(maintenanceDueDistance, maintenanceDueTime, PubSubTopic.VehicleHealthReport.Vehicle.OIL_DUE_IN_DISTANCE, PubSubTopic.VehicleHealthReport.Vehicle.OIL_DUE_IN_TIME);
                                break;
                            // Any type other than inspection or oil publishes nothing for this
                            // object.
                            default:
                                Log.e(LOG_TAG, "PubSub not notified because of incorrect service type: " + serviceObject.getServiceType());
                        }
                    }
                    else
                    {
                        Log.e(LOG_TAG, "PubSub not notified because service type is null");
                    }
                }
            }
        }
    }

    /**
     * Both sides must pass. For example, a due-in-distance carrying a restriction reason blocks
     * the time topic as well for that object.
     */
    private boolean restrictionReasonValid(ServiceObject serviceObject)
    {
        return restrictionReasonValid(serviceObject.getDueInDistance()) && restrictionReasonValid(serviceObject.getDueInTime());
    }

    /**
     * A null reference, null data or a non-null restriction reason each count as invalid.
     */
    private boolean restrictionReasonValid(ViwiReference<ValueIndicationObject> valueIndicationObject)
    {
        return valueIndicationObject != null && valueIndicationObject.getData() != null && valueIndicationObject.getData().getRestrictionReason() == null;
    }

    /**
     * Sends the distance model, then the time model, each with null metadata, so each matching
     * object yields two notifications.
     */
    private void notifyPubSubTopics(MaintenanceDueDistance maintenanceDueDistance, MaintenanceDueTime maintenanceDueTime, PubSubTopic pubSubTopicDistance, PubSubTopic pubSubTopicTime)
    {
        notifyPubSub(pubSubTopicDistance, maintenanceDueDistance, null);
        notifyPubSub(pubSubTopicTime, maintenanceDueTime, null);
        Log.d(LOG_TAG, "Notify PubSub on topic " + pubSubTopicDistance + " with: " + maintenanceDueDistance + "Notify PubSub on topic " + pubSubTopicTime + " with: " + maintenanceDueTime);
    }

    @Override
    protected void handleViwiDataDeleted(ViwiResource resource, Set<String> uuids)
    {
        Log.e(LOG_TAG, "Data Delated not supported.");
    }

    @Override
    protected void handleViwiResponse(ViwiRequestMethod method, ViwiResource resource, int tId, Set<? extends ViwiObject> data, int httpCode)
    {
        Log.e(LOG_TAG, "Publishing is not allowed on Maintenance");
    }

    @Override
    protected void handlePubSubPublish(PubSubTopic topic, int tId, PubSubMsgModel model, Bundle metaData)
    {
        Log.e(LOG_TAG, "Publishing is not allowed on Maintenance");
    }

    @Override
    protected void handlePubSubSubscribe(PubSubTopic topic, int tId, Bundle metaData)
    {
        // The topic argument is not consulted: any subscription registers this handler on both
        // resources.
        mViwiServiceClient.doSubscribe(ViwiResource.CSM_MAINTENANCE_SERVICES, null, this);
        mViwiServiceClient.doSubscribe(ViwiResource.CSM_MAINTENANCE_VALUES_INDICATIONS, null, this);
    }

    @Override
    protected void handlePubSubUnSubscribe(PubSubTopic topic, int tId, Bundle metaData)
    {
        mViwiServiceClient.doUnSubscribe(ViwiResource.CSM_MAINTENANCE_SERVICES, null, this);
        mViwiServiceClient.doUnSubscribe(ViwiResource.CSM_MAINTENANCE_VALUES_INDICATIONS, null, this);
    }

    /**
     * The values-indications resource is not root level, so its notifications never add roots.
     */
    private boolean isRootLevelResource(ViwiResource resource)
    {
        return resource == ViwiResource.CSM_MAINTENANCE_SERVICES;
    }
}
