package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.userlist;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousResponse;

public class GetVehicleUserListResponse extends SynchronousResponse {
    private UserListType mUserList;

    public UserListType getUserList() {
        return mUserList;
    }
}
