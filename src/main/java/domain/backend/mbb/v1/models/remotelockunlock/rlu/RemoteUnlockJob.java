package domain.backend.mbb.v1.models.remotelockunlock.rlu;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class RemoteUnlockJob extends AbstractJob {
}
