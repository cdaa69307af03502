package domain.backend.mbb.v1.models.vehiclekeymanagementsystem.vkmsdlcchallengerequest;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;

public class VkmsDlcChallengeRequest extends SynchronousRequest {
    private VkmsDlcChallengeRequestType mVkmsDlcChallengeRequest;

    public VkmsDlcChallengeRequest() {
        super("vkmsDlcChallengeRequest_v1_0_0", "POST", "vkmsDlcChallengeResponse_v1_0_0");
    }

    public void setVkmsDlcChallengeRequest(VkmsDlcChallengeRequestType vkmsDlcChallengeRequest) {
        mVkmsDlcChallengeRequest = vkmsDlcChallengeRequest;
    }
}
