package domain.backend.mbb.v1.models.vehiclekeymanagementsystem.vkmsdlcchallengeresponse;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousResponse;

public class VkmsDlcChallengeResponse extends SynchronousResponse {
    private VkmsDlcChallengeResponseType mVkmsDlcChallengeResponse;

    public VkmsDlcChallengeResponseType getVkmsDlcChallengeResponse() {
        return mVkmsDlcChallengeResponse;
    }
}
