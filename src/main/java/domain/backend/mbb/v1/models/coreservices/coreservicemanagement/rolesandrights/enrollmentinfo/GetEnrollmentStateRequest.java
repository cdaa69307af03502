package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.enrollmentinfo;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;

public class GetEnrollmentStateRequest extends SynchronousRequest {

    public GetEnrollmentStateRequest() {
        super("enrollmentInfo_v1_0_0", "GET", "enrollmentInfo_v1_0_0");
    }
}
