package domain.vehicle.v1.models;

public class UserGetSPINStatusResp {

    private int mUserCarId;
    private short mSpinStatus;

    public void setUserCarId(int userCarId) {
        mUserCarId = userCarId;
    }

    public void setSpinStatus(short spinStatus) {
        mSpinStatus = spinStatus;
    }
}
