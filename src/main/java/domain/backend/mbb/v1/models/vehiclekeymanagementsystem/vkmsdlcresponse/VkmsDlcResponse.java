package domain.backend.mbb.v1.models.vehiclekeymanagementsystem.vkmsdlcresponse;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousResponse;

public class VkmsDlcResponse extends SynchronousResponse {
    private VkmsDlcResponseType mVkmsDlcResponse;

    public VkmsDlcResponseType getVkmsDlcResponse() {
        return mVkmsDlcResponse;
    }
}
