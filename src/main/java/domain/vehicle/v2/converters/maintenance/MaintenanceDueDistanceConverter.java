package domain.vehicle.v2.converters.maintenance;

import domain.vehicle.v2.models.maintenance.MaintenanceDueDistance;

import viwi.common.v1_0.models.ViwiReference;
import viwi.maintenance.v1_0_0.models.ServiceObject;
import viwi.maintenance.v1_0_0.models.ValueIndicationObject;

/**
 * Maps the due-in-distance value indication of a ViWi maintenance service.
 */
public class MaintenanceDueDistanceConverter {

    public MaintenanceDueDistance convertFromViwiModel(ServiceObject service) {
        ViwiReference<ValueIndicationObject> indication = (service != null) ? service.getDueInDistance() : null;
        Double value = ((indication != null) && (indication.getData() != null))
                ? indication.getData().getCurrentValue() : null;
        return new MaintenanceDueDistance(value);
    }
}
