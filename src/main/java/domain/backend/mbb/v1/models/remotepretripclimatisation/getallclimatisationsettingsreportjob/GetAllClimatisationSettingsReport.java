package domain.backend.mbb.v1.models.remotepretripclimatisation.getallclimatisationsettingsreportjob;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class GetAllClimatisationSettingsReport extends AbstractJob {
}
