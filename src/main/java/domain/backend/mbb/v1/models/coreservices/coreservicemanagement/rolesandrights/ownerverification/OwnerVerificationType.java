package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.ownerverification;

import domain.backend.mbb.v1.models.ModelObject;

public class OwnerVerificationType extends ModelObject {
    private String mChallenge;
    private String mAuthenticationData;

    public void setChallenge(String challenge) {
        mChallenge = challenge;
    }

    public void setAuthenticationData(String authenticationData) {
        mAuthenticationData = authenticationData;
    }
}
