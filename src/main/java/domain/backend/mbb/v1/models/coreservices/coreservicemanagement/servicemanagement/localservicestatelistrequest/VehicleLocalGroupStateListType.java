package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.localservicestatelistrequest;

import domain.backend.mbb.v1.models.ModelObject;

import java.util.ArrayList;
import java.util.List;

public class VehicleLocalGroupStateListType extends ModelObject {
    private List<GroupType> mGroup = new ArrayList<>();

    public void setGroup(List<GroupType> group) {
        mGroup = group;
    }
}
