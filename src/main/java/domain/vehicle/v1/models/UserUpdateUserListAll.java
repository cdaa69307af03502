package domain.vehicle.v1.models;

public class UserUpdateUserListAll {

    private UserElement[] mUserList;

    public UserElement[] getUserList() {
        return mUserList;
    }

    public void setUserList(UserElement[] userList) {
        mUserList = userList;
    }
}
