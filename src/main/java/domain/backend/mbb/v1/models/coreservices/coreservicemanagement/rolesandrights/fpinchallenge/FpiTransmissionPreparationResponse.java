package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.fpinchallenge;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousResponse;

public class FpiTransmissionPreparationResponse extends SynchronousResponse {
    private FpinChallenge mFpinChallenge;

    public FpinChallenge getFpinChallenge() {
        return mFpinChallenge;
    }

    public boolean hasFpinChallenge() {
        return null != mFpinChallenge;
    }
}
