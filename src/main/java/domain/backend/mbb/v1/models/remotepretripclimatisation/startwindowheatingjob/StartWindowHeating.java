package domain.backend.mbb.v1.models.remotepretripclimatisation.startwindowheatingjob;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class StartWindowHeating extends AbstractJob {
}
