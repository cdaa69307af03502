package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.rarfault;

import domain.backend.mbb.v1.models.ModelObject;

public class SecurityPinValidationFailureType extends ModelObject {
    private Integer mRemainingTries;
    private Long mSpinLockedWaitingTimeInSeconds;

    public int getRemainingTries() {
        return null != mRemainingTries ? mRemainingTries : 0;
    }

    public long getSpinLockedWaitingTimeInSeconds() {
        return null != mSpinLockedWaitingTimeInSeconds ? mSpinLockedWaitingTimeInSeconds : 0L;
    }
}
