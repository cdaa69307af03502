package domain.backend.mbb.v1.models.remotevehiclestatus.rvs;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class SendVehicleStatus extends AbstractJob {
}
