package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.clientcertjobs;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class ReInitiateActivationJob extends AbstractJob {
}
