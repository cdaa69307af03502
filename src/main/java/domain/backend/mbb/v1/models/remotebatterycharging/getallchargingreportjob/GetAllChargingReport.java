package domain.backend.mbb.v1.models.remotebatterycharging.getallchargingreportjob;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class GetAllChargingReport extends AbstractJob {
}
