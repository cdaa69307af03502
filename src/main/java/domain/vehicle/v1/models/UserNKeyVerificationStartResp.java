package domain.vehicle.v1.models;

public class UserNKeyVerificationStartResp {

    private short mErrorCode;
    private int mNumberOfRequiredKeys;
    private int mTimeoutPerKey;

    public void setErrorCode(short errorCode) {
        mErrorCode = errorCode;
    }

    public void setNumberOfRequiredKeys(int numberOfRequiredKeys) {
        mNumberOfRequiredKeys = numberOfRequiredKeys;
    }

    public void setTimeoutPerKey(int timeoutPerKey) {
        mTimeoutPerKey = timeoutPerKey;
    }
}
