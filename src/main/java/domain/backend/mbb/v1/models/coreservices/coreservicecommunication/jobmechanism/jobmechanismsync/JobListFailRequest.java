package domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.jobmechanismsync;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;

public class JobListFailRequest extends SynchronousRequest {

    public JobListFailRequest() {
        super("jobMechanismSync_v1_0_0", "PUT", "jobMechanismSync_v1_0_0");
    }
}
