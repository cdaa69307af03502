package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype;

import domain.backend.mbb.v1.models.ModelObject;

import java.util.ArrayList;
import java.util.List;

public class PrivacyGroupsType extends ModelObject {
    private List<PrivacyGroupType> mPrivacyGroup = new ArrayList<>();

    public List<PrivacyGroupType> getPrivacyGroup() {
        return mPrivacyGroup;
    }
}
