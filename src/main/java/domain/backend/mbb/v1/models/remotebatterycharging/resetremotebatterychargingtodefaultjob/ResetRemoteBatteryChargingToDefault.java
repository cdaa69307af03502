package domain.backend.mbb.v1.models.remotebatterycharging.resetremotebatterychargingtodefaultjob;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class ResetRemoteBatteryChargingToDefault extends AbstractJob {
}
