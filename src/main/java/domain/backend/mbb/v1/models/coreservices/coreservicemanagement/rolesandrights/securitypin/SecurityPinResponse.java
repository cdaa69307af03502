package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.securitypin;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousResponse;

public class SecurityPinResponse extends SynchronousResponse {
    private SecurityPinType mSecurityPin;

    public SecurityPinType getSecurityPin() {
        return mSecurityPin;
    }
}
