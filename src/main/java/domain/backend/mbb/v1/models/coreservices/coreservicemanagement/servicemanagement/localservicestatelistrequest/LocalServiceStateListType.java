package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.localservicestatelistrequest;

import domain.backend.mbb.v1.models.ModelObject;

import java.util.ArrayList;
import java.util.List;

public class LocalServiceStateListType extends ModelObject {
    private List<VehicleLocalServiceStateType> mVehicleLocalServiceState = new ArrayList<>();

    public void setVehicleLocalServiceState(List<VehicleLocalServiceStateType> vehicleLocalServiceState) {
        mVehicleLocalServiceState = vehicleLocalServiceState;
    }
}
