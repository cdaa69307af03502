package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.rarfault;

import domain.backend.mbb.v1.models.ModelObject;

public class FaultType extends ModelObject {
    private FaultDetailType mDetail;
    private SecurityPinValidationFailureType mSecurityPinValidationFailure;

    public FaultDetailType getDetail() {
        return mDetail;
    }

    public boolean hasDetail() {
        return null != mDetail;
    }

    public SecurityPinValidationFailureType getSecurityPinValidationFailure() {
        return mSecurityPinValidationFailure;
    }

    public boolean hasSecurityPinValidationFailure() {
        return null != mSecurityPinValidationFailure;
    }
}
