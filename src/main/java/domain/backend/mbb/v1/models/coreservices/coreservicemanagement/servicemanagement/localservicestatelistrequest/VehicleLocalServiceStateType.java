package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.localservicestatelistrequest;

import domain.backend.mbb.v1.models.ModelObject;

public class VehicleLocalServiceStateType extends ModelObject {
    private String mServiceId;
    private Boolean mVehicleLocalServiceEnabled;

    public void setServiceId(String serviceId) {
        mServiceId = serviceId;
    }

    public void setVehicleLocalServiceEnabled(boolean vehicleLocalServiceEnabled) {
        mVehicleLocalServiceEnabled = vehicleLocalServiceEnabled;
    }
}
