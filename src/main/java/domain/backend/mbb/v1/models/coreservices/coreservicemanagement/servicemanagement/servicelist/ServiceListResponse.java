package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelist;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousResponse;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.ServiceListCollectionType;

public class ServiceListResponse extends SynchronousResponse {
    private ServiceListCollectionType mServiceListCollection;

    public ServiceListCollectionType getServiceListCollection() {
        return mServiceListCollection;
    }
}
