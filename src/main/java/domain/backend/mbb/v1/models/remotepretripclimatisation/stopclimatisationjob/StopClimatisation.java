package domain.backend.mbb.v1.models.remotepretripclimatisation.stopclimatisationjob;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class StopClimatisation extends AbstractJob {
}
