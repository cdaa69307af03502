package domain.vehicle.v1.models;

public class UserLoginWithPasswordResp {

    private short mErrorCode;
    private int mUserCarId;
    private String mSsoId;

    public UserLoginWithPasswordResp() {
    }

    public UserLoginWithPasswordResp(short errorCode, int userCarId, String ssoId) {
        mErrorCode = errorCode;
        mUserCarId = userCarId;
        mSsoId = ssoId;
    }

    public void setErrorCode(short errorCode) {
        mErrorCode = errorCode;
    }
}
