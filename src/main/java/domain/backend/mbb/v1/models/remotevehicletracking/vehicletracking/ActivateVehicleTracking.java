package domain.backend.mbb.v1.models.remotevehicletracking.vehicletracking;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class ActivateVehicleTracking extends AbstractJob {
}
