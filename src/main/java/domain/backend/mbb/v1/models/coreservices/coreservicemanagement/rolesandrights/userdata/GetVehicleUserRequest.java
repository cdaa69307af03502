package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.userdata;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;

public class GetVehicleUserRequest extends SynchronousRequest {

    public GetVehicleUserRequest() {
        super("userData_v1_0_0", "GET", "userData_v1_0_0");
    }
}
