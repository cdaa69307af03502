package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.fpinchallenge;

import domain.backend.mbb.v1.models.ModelObject;

public class FpinChallenge extends ModelObject {
    private String mChallenge;

    public String getChallenge() {
        return mChallenge;
    }
}
