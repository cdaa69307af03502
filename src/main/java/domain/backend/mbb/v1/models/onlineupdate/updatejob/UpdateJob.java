package domain.backend.mbb.v1.models.onlineupdate.updatejob;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class UpdateJob extends AbstractJob {
}
