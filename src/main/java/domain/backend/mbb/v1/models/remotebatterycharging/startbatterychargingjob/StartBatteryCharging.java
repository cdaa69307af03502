package domain.backend.mbb.v1.models.remotebatterycharging.startbatterychargingjob;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class StartBatteryCharging extends AbstractJob {
}
