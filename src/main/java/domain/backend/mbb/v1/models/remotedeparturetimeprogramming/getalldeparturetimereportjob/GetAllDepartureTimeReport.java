package domain.backend.mbb.v1.models.remotedeparturetimeprogramming.getalldeparturetimereportjob;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class GetAllDepartureTimeReport extends AbstractJob {
}
