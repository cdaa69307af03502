package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.localservicestatelistrequest;

import domain.backend.mbb.v1.models.ModelObject;

public class LocalServiceStateListRequestType extends ModelObject {
    private LocalServiceStateListType mLocalServiceStateList;
    private VehicleLocalGroupStateListType mVehicleLocalGroupStateList;

    public void setLocalServiceStateList(LocalServiceStateListType localServiceStateList) {
        mLocalServiceStateList = localServiceStateList;
    }

    public void setVehicleLocalGroupStateList(VehicleLocalGroupStateListType vehicleLocalGroupStateList) {
        mVehicleLocalGroupStateList = vehicleLocalGroupStateList;
    }
}
