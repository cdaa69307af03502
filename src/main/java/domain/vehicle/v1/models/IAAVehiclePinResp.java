package domain.vehicle.v1.models;

public class IAAVehiclePinResp {

    private short mErrorCode;
    private UserPrimaryUserInfo mUserInfo;

    public IAAVehiclePinResp() {
    }

    public IAAVehiclePinResp(short errorCode, UserPrimaryUserInfo userInfo) {
        mErrorCode = errorCode;
        mUserInfo = userInfo;
    }
}
