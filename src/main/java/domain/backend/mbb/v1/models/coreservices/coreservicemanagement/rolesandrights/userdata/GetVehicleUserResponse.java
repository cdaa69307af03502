package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.userdata;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousResponse;

public class GetVehicleUserResponse extends SynchronousResponse {
    private UserType mUser;

    public UserType getUser() {
        return mUser;
    }
}
