package domain.backend.mbb.v1.models.remotepretripclimatisation.stopwindowheatingjob;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class StopWindowHeating extends AbstractJob {
}
