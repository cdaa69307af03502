package domain.backend.mbb.v1.models.remotebatterycharging.stopbatterychargingjob;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class StopBatteryCharging extends AbstractJob {
}
