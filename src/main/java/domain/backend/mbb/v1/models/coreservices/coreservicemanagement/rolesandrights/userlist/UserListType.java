package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.userlist;

import domain.backend.mbb.v1.models.ModelObject;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.userdata.UserType;

import java.util.ArrayList;
import java.util.List;

public class UserListType extends ModelObject {
    private List<UserType> mUser = new ArrayList<>();

    public List<UserType> getUser() {
        return mUser;
    }
}
