package domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism;

import domain.backend.mbb.v1.models.ModelObject;
import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class Internal extends ModelObject {
    private AbstractJob mAbstractJob;

    public AbstractJob getAbstractJob() {
        return mAbstractJob;
    }
}
