package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconfsync;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconf.SetCommunicationParametersErrorType;

public class SetCommunicationParametersErrorRequest extends SynchronousRequest {
    private SetCommunicationParametersErrorType mSetCommunicationParametersError;

    public SetCommunicationParametersErrorRequest() {
        super("communicationConfSync_v1_0_0", "POST", "communicationConfSync_v1_0_0");
    }

    public void setSetCommunicationParametersError(SetCommunicationParametersErrorType setCommunicationParametersError) {
        mSetCommunicationParametersError = setCommunicationParametersError;
    }
}
