package domain.backend.mbb.v1.models.honkandflash.honkandflash;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class ActivateHonkAndFlash extends AbstractJob {
}
