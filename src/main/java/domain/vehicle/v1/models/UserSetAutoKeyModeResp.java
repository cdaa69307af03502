package domain.vehicle.v1.models;

public class UserSetAutoKeyModeResp {

    private short mMode;
    private short mErrorCode;

    public UserSetAutoKeyModeResp() {
    }

    public UserSetAutoKeyModeResp(short mode, short errorCode) {
        mMode = mode;
        mErrorCode = errorCode;
    }
}
