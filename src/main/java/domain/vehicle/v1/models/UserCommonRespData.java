package domain.vehicle.v1.models;

public class UserCommonRespData {

    private int mUserCarId;
    private short mErrorCode;

    public UserCommonRespData() {
    }

    public UserCommonRespData(int userCarId, short errorCode) {
        mUserCarId = userCarId;
        mErrorCode = errorCode;
    }

    public void setUserCarId(int userCarId) {
        mUserCarId = userCarId;
    }

    public void setErrorCode(short errorCode) {
        mErrorCode = errorCode;
    }
}
