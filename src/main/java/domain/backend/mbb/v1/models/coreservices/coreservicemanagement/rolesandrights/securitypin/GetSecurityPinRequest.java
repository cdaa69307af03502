package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.securitypin;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;

public class GetSecurityPinRequest extends SynchronousRequest {

    public GetSecurityPinRequest() {
        super("securityPin_v1_0_0", "GET", "securityPin_v1_0_0");
    }
}
