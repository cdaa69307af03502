package domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.jobmechanismsync;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;

public class JobListRequest extends SynchronousRequest {

    public JobListRequest() {
        super("jobMechanismSync_v1_0_0", "GET", "jobMechanismSync_v1_0_0");
    }
}
