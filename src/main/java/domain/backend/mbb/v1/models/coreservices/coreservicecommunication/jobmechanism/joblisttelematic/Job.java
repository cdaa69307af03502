package domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.joblisttelematic;

import domain.backend.mbb.v1.models.ModelObject;
import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class Job extends ModelObject {
    private Long mId;
    private AbstractJob mDefaultChoice;

    public long getId() {
        return null != mId ? mId : 0L;
    }

    public boolean hasId() {
        return null != mId;
    }

    public AbstractJob getDefaultChoice() {
        return mDefaultChoice;
    }
}
