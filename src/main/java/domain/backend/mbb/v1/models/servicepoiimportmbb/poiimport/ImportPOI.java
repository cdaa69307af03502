package domain.backend.mbb.v1.models.servicepoiimportmbb.poiimport;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class ImportPOI extends AbstractJob {
}
