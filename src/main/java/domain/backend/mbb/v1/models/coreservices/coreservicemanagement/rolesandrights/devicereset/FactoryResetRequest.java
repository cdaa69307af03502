package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.devicereset;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;

public class FactoryResetRequest extends SynchronousRequest {

    public FactoryResetRequest() {
        super("deviceReset_v1_0_0", "POST", "deviceReset_v1_0_0");
    }
}
