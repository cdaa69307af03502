package domain.backend.mbb.v1.models.vehiclehealthreport.vehiclehealthreport;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class ConfigureVehicleHealthReport extends AbstractJob {
}
