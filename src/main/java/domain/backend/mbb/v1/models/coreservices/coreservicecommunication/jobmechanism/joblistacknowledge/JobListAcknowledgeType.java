package domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.joblistacknowledge;

import domain.backend.mbb.v1.models.ModelObject;

public class JobListAcknowledgeType extends ModelObject {
    private Long mJobListId;

    public void setJobListId(long jobListId) {
        mJobListId = jobListId;
    }
}
