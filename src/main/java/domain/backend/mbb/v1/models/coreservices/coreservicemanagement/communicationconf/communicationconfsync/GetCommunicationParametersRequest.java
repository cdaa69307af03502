package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconfsync;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;

public class GetCommunicationParametersRequest extends SynchronousRequest {

    public GetCommunicationParametersRequest() {
        super("communicationConfSync_v1_0_0", "GET", "communicationConfSync_v1_0_0");
    }
}
