package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.securitypinkey;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;

public class RegisterSPINKeyRequest extends SynchronousRequest {
    private SecurityPinKeyType mSecurityPinKey;

    public RegisterSPINKeyRequest() {
        super("securityPinKey_v1_0_0", "POST", "securityPinKey_v1_0_0");
    }

    public void setSecurityPinKey(SecurityPinKeyType securityPinKey) {
        mSecurityPinKey = securityPinKey;
    }
}
