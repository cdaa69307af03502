package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype;

import domain.backend.mbb.v1.models.ModelObject;

import java.util.ArrayList;
import java.util.List;

public class ServiceListCollectionType extends ModelObject {
    private List<ServiceListType> mServiceList = new ArrayList<>();

    public List<ServiceListType> getServiceList() {
        return mServiceList;
    }
}
