package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.securitypinvalidation;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;

public class CheckSecurityPinRequest extends SynchronousRequest {
    private SecurityPinValidationType mSecurityPinValidation;

    public CheckSecurityPinRequest() {
        super("securityPinValidation_v1_0_0", "POST", "securityPinValidation_v1_0_0");
    }

    public void setSecurityPinValidation(SecurityPinValidationType securityPinValidation) {
        mSecurityPinValidation = securityPinValidation;
    }
}
