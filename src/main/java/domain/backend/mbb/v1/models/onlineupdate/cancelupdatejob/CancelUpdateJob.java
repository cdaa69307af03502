package domain.backend.mbb.v1.models.onlineupdate.cancelupdatejob;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class CancelUpdateJob extends AbstractJob {
}
