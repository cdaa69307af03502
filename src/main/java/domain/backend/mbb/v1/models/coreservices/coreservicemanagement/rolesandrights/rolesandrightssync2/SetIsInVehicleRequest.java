package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.rolesandrightssync2;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;

public class SetIsInVehicleRequest extends SynchronousRequest {

    public SetIsInVehicleRequest() {
        super("rolesAndRightsSync2_v1_0_0", "PUT", "rolesAndRightsSync2_v1_0_0");
    }
}
