package domain.backend.mbb.v1.models.remotepretripclimatisation.setclimatisationsettingsjob;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class SetClimatisationSettings extends AbstractJob {
}
