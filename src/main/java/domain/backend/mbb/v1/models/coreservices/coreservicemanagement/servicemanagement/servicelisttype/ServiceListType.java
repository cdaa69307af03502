package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype;

import domain.backend.mbb.v1.models.ModelObject;

import java.util.ArrayList;
import java.util.List;

public class ServiceListType extends ModelObject {
    private String mId;
    private FleetModeType mFleetMode;
    private List<BrokerType> mBroker = new ArrayList<>();
    private List<ServiceType> mService = new ArrayList<>();

    public String getId() {
        return mId;
    }

    public FleetModeType getFleetMode() {
        return mFleetMode;
    }

    public List<BrokerType> getBroker() {
        return mBroker;
    }

    public List<ServiceType> getService() {
        return mService;
    }

    public void setService(List<ServiceType> service) {
        mService = service;
    }
}
