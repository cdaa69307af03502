package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.localservicestatelistrequest;

import domain.backend.mbb.v1.models.ModelObject;

public class GroupType extends ModelObject {
    private String mName;
    private Boolean mEnabled;

    public void setName(String name) {
        mName = name;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
