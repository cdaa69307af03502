package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.securitypinvalidation;

import domain.backend.mbb.v1.models.ModelObject;

public class SecurityPinValidationType extends ModelObject {
    private String mSecurityPinHash;

    public void setSecurityPinHash(String securityPinHash) {
        mSecurityPinHash = securityPinHash;
    }
}
