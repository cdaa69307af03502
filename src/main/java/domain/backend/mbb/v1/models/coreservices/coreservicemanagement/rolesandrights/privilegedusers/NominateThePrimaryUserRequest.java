package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.privilegedusers;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;

public class NominateThePrimaryUserRequest extends SynchronousRequest {

    public NominateThePrimaryUserRequest() {
        super("privilegedUsers_v1_0_0", "POST", "privilegedUsers_v1_0_0");
    }
}
