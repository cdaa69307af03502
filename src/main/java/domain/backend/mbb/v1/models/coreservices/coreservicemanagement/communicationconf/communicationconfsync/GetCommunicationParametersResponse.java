package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconfsync;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousResponse;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconf.CommunicationParametersType;

public class GetCommunicationParametersResponse extends SynchronousResponse {
    private CommunicationParametersType mCommunicationParameters;

    public CommunicationParametersType getCommunicationParameters() {
        return mCommunicationParameters;
    }
}
