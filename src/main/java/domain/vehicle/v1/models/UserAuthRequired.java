package domain.vehicle.v1.models;

public class UserAuthRequired {

    private int mUserCarId;
    private short mErrorCode;

    public void setUserCarId(int userCarId) {
        mUserCarId = userCarId;
    }

    public void setErrorCode(short errorCode) {
        mErrorCode = errorCode;
    }
}
