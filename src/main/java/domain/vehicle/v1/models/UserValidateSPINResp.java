package domain.vehicle.v1.models;

public class UserValidateSPINResp {

    private int mUserCarId;
    private int mErrorCode;
    private int mAuthLevel;
    private long mSpinLockedWaitingTimeInSeconds;

    public UserValidateSPINResp() {
    }

    public UserValidateSPINResp(int userCarId, int errorCode, int authLevel, long spinLockedWaitingTimeInSeconds) {
        mUserCarId = userCarId;
        mErrorCode = errorCode;
        mAuthLevel = authLevel;
        mSpinLockedWaitingTimeInSeconds = spinLockedWaitingTimeInSeconds;
    }

    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    public void setSpinLockedWaitingTimeInSeconds(long spinLockedWaitingTimeInSeconds) {
        mSpinLockedWaitingTimeInSeconds = spinLockedWaitingTimeInSeconds;
    }
}
