package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype;

import domain.backend.mbb.v1.models.ModelObject;

public class AuthenticationType extends ModelObject {
    private String mScope;
    private AuthLevelType mAuthLevel;

    public String getScope() {
        return mScope;
    }

    public AuthLevelType getAuthLevel() {
        return mAuthLevel;
    }

    public boolean hasAuthLevel() {
        return null != mAuthLevel;
    }
}
