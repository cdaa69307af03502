package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.privilegedusers;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;

public class ReadingVehicleUserListRequest extends SynchronousRequest {

    public ReadingVehicleUserListRequest() {
        super("privilegedUsers_v1_0_0", "GET", "privilegedUsers_v1_0_0");
    }
}
