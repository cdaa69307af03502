package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.fpinchallenge;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;

public class FpiTransmissionPreparationRequest extends SynchronousRequest {

    public FpiTransmissionPreparationRequest() {
        super("fpinChallenge_v1_0_0", "GET", "fpinChallenge_v1_0_0");
    }
}
