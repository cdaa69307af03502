package domain.backend.mbb.v1.models.remotevehicledisabling.vehicledisabling;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class ActivateVehicleDisabling extends AbstractJob {
}
