package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicemanagementsync;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.localservicestatelistrequest.LocalServiceStateListRequestType;

public class LocalServiceStateListRequest extends SynchronousRequest {
    private LocalServiceStateListRequestType mLocalServiceStateListRequest;

    public LocalServiceStateListRequest() {
        super("serviceManagementSync_v1_0_0", "PUT", "serviceManagementSync_v1_0_0");
    }

    public void setLocalServiceStateListRequest(LocalServiceStateListRequestType localServiceStateListRequest) {
        mLocalServiceStateListRequest = localServiceStateListRequest;
    }
}
