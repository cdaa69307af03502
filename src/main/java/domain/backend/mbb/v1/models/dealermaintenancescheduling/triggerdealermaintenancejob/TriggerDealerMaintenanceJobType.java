package domain.backend.mbb.v1.models.dealermaintenancescheduling.triggerdealermaintenancejob;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class TriggerDealerMaintenanceJobType extends AbstractJob {
}
