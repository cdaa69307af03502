package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.privilegedusers;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousResponse;

public class NominateThePrimaryUserResponse extends SynchronousResponse {
    private VehicleUsers mVehicleUsers;

    public VehicleUsers getVehicleUsers() {
        return mVehicleUsers;
    }
}
