package domain.backend.mbb.v1.models.remotebatterycharging.chargingmodeselectionjob;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class ChargingModeSelectionJobType extends AbstractJob {
}
