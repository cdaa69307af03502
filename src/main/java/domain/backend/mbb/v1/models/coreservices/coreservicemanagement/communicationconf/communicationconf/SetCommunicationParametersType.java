package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconf;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class SetCommunicationParametersType extends AbstractJob {
}
