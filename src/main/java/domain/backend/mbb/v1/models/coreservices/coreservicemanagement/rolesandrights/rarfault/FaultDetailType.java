package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.rarfault;

import domain.backend.mbb.v1.models.ModelObject;

public class FaultDetailType extends ModelObject {
    private String mErrorCode;

    public String getErrorCode() {
        return mErrorCode;
    }

    public boolean hasErrorCode() {
        return null != mErrorCode;
    }
}
