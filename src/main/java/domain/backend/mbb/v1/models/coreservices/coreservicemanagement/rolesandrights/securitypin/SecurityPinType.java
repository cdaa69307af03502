package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.securitypin;

import domain.backend.mbb.v1.models.ModelObject;

public class SecurityPinType extends ModelObject {
    private String mSpin;
    private String mInitializationVector;

    public String getSpin() {
        return mSpin;
    }

    public String getInitializationVector() {
        return mInitializationVector;
    }
}
