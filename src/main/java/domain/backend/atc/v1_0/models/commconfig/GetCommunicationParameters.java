package domain.backend.atc.v1_0.models.commconfig;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;

public class GetCommunicationParameters extends SynchronousRequest {

    public GetCommunicationParameters() {
        super("communicationConfSync_v1_0_0", "GET", "communicationConfSync_v1_0_0");
    }
}
