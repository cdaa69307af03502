package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.privilegedusers;

import domain.backend.mbb.v1.models.ModelObject;

import java.util.ArrayList;
import java.util.List;

public class VehicleUsers extends ModelObject {
    private List<ReadableName> mReadableName = new ArrayList<>();

    public List<ReadableName> getReadableName() {
        return mReadableName;
    }
}
