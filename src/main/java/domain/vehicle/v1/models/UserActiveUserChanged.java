package domain.vehicle.v1.models;

public class UserActiveUserChanged {

    private int mActiveUserCarId;
    private short mErrorCode;

    public void setActiveUserCarId(int activeUserCarId) {
        mActiveUserCarId = activeUserCarId;
    }

    public void setErrorCode(short errorCode) {
        mErrorCode = errorCode;
    }
}
