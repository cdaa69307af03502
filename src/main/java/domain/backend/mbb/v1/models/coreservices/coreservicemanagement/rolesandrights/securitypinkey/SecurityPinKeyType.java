package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.securitypinkey;

import domain.backend.mbb.v1.models.ModelObject;

public class SecurityPinKeyType extends ModelObject {
    private String mKey;

    public void setKey(String key) {
        mKey = key;
    }
}
