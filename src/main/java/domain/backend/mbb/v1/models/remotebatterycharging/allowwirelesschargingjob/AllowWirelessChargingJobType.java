package domain.backend.mbb.v1.models.remotebatterycharging.allowwirelesschargingjob;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class AllowWirelessChargingJobType extends AbstractJob {
}
