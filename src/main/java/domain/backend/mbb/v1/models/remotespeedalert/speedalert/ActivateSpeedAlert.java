package domain.backend.mbb.v1.models.remotespeedalert.speedalert;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class ActivateSpeedAlert extends AbstractJob {
}
