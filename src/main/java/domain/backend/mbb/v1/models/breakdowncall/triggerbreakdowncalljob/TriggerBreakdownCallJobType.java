package domain.backend.mbb.v1.models.breakdowncall.triggerbreakdowncalljob;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class TriggerBreakdownCallJobType extends AbstractJob {
}
