package domain.backend.mbb.v1.models.remotebatterycharging.getbatterystatereportjob;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class GetBatteryStateReport extends AbstractJob {
}
