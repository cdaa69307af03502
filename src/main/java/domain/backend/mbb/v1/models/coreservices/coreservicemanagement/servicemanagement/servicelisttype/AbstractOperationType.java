package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype;

import domain.backend.mbb.v1.models.ModelObject;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.rolesandrightstypes.ExtAuthType;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractOperationType extends ModelObject {
    private String mId;
    private ExtAuthType mExtAuth;
    private List<AuthenticationType> mAuthentication = new ArrayList<>();

    public String getId() {
        return mId;
    }

    public ExtAuthType getExtAuth() {
        return mExtAuth;
    }

    public List<AuthenticationType> getAuthentication() {
        return mAuthentication;
    }

    public void setAuthentication(List<AuthenticationType> authentication) {
        mAuthentication = authentication;
    }
}
