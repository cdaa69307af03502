package domain.vehicle.v1.models;

public class UserLoginWithPasswordReq {

    private String mUserLoginName;
    private String mUserPassword;

    public String getUserLoginName() {
        return mUserLoginName;
    }

    public String getUserPassword() {
        return mUserPassword;
    }
}
