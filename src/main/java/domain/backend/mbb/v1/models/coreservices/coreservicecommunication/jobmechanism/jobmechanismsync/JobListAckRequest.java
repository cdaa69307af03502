package domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.jobmechanismsync;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.joblistacknowledge.JobListAcknowledgeType;
import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;

public class JobListAckRequest extends SynchronousRequest {
    private JobListAcknowledgeType mJobListAcknowledge;

    public JobListAckRequest() {
        super("jobMechanismSync_v1_0_0", "PUT", "jobMechanismSync_v1_0_0");
    }

    public void setJobListAcknowledge(JobListAcknowledgeType jobListAcknowledge) {
        mJobListAcknowledge = jobListAcknowledge;
    }
}
