package domain.backend.mbb.v1.models.remotepretripclimatisation.resetremotepretripclimatodefaultjob;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class ResetRemotePreTripClimaToDefault extends AbstractJob {
}
