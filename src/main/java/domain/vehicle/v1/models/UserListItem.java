package domain.vehicle.v1.models;

public class UserListItem {

    private short mPos;
    private String mUserName;
    private short mUserType;
    private short mUserLoginState;

    public UserListItem() {
    }

    public UserListItem(short pos, String userName, short userType, short userLoginState) {
        mPos = pos;
        mUserName = userName;
        mUserType = userType;
        mUserLoginState = userLoginState;
    }

    public String getUserName() {
        return mUserName;
    }

    public short getUserType() {
        return mUserType;
    }

    public short getUserLoginState() {
        return mUserLoginState;
    }
}
