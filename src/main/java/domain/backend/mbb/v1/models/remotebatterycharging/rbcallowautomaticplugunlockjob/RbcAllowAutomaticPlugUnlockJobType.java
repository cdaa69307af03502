package domain.backend.mbb.v1.models.remotebatterycharging.rbcallowautomaticplugunlockjob;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class RbcAllowAutomaticPlugUnlockJobType extends AbstractJob {
}
