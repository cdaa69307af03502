package domain.backend.mbb.v1.models.vehiclekeymanagementsystem.vkmsdlcrequest;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;

public class VkmsDlcRequest extends SynchronousRequest {
    private VkmsDlcRequestType mVkmsDlcRequest;

    public VkmsDlcRequest() {
        super("vkmsDlcRequest_v1_0_0", "POST", "vkmsDlcResponse_v1_0_0");
    }

    public void setVkmsDlcRequest(VkmsDlcRequestType vkmsDlcRequest) {
        mVkmsDlcRequest = vkmsDlcRequest;
    }
}
