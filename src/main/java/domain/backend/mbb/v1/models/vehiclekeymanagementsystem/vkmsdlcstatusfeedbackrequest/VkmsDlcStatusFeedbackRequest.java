package domain.backend.mbb.v1.models.vehiclekeymanagementsystem.vkmsdlcstatusfeedbackrequest;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;

public class VkmsDlcStatusFeedbackRequest extends SynchronousRequest {
    private VkmsDlcStatusFeedbackRequestType mVkmsDlcStatusFeedbackRequest;

    public VkmsDlcStatusFeedbackRequest() {
        super("vkmsDlcStatusFeedbackRequest_v1_0_0", "POST", "vkmsDlcStatusFeedbackRequest_v1_0_0");
    }

    public void setVkmsDlcStatusFeedbackRequest(VkmsDlcStatusFeedbackRequestType vkmsDlcStatusFeedbackRequest) {
        mVkmsDlcStatusFeedbackRequest = vkmsDlcStatusFeedbackRequest;
    }
}
