package domain.backend.mbb.v1.models.remotevehicletracking.vehicletracking;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class DeactivateVehicleTracking extends AbstractJob {
}
