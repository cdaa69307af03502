package domain.backend.mbb.v1.models.remotebatterycharging.setbatterychargingsettingsjob;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class SetBatteryChargingSettings extends AbstractJob {
}
