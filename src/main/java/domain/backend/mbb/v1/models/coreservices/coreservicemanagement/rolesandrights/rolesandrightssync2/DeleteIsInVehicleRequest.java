package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.rolesandrightssync2;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;

public class DeleteIsInVehicleRequest extends SynchronousRequest {

    public DeleteIsInVehicleRequest() {
        super("rolesAndRightsSync2_v1_0_0", "DELETE", "rolesAndRightsSync2_v1_0_0");
    }
}
