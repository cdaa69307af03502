package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype;

import domain.backend.mbb.v1.models.ModelObject;

import java.util.ArrayList;
import java.util.List;

public class DependentServiceIDType extends ModelObject {
    private List<String> mDepID = new ArrayList<>();

    public List<String> getDepID() {
        return mDepID;
    }

    public boolean hasDepID() {
        return null != mDepID && !mDepID.isEmpty();
    }
}
