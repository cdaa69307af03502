package domain.backend.mbb.v1.models.remotepretripclimatisation.startclimatisationjob;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class StartClimatisation extends AbstractJob {
}
