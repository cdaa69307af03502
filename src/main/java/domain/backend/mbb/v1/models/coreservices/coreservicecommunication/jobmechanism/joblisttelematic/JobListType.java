package domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.joblisttelematic;

import domain.backend.mbb.v1.models.ModelObject;

import java.util.ArrayList;
import java.util.List;

public class JobListType extends ModelObject {
    private Long mJobListId;
    private List<Job> mJob = new ArrayList<>();
    private Boolean mAdditionalJobsPending;

    public long getJobListId() {
        return null != mJobListId ? mJobListId : 0L;
    }

    public List<Job> getJob() {
        return mJob;
    }

    public boolean hasJob() {
        return null != mJob && !mJob.isEmpty();
    }

    public boolean getAdditionalJobsPending() {
        return null != mAdditionalJobsPending && mAdditionalJobsPending;
    }

    public boolean hasAdditionalJobsPending() {
        return null != mAdditionalJobsPending;
    }
}
