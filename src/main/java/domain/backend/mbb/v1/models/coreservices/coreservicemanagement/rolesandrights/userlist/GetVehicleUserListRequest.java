package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.userlist;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;

public class GetVehicleUserListRequest extends SynchronousRequest {

    public GetVehicleUserListRequest() {
        super("userList_v1_0_0", "GET", "userList_v1_0_0");
    }
}
