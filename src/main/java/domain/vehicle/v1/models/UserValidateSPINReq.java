package domain.vehicle.v1.models;

public class UserValidateSPINReq {

    private int mUserCarId;
    private String mSPIN;

    public int getUserCarId() {
        return mUserCarId;
    }

    public String getSPIN() {
        return mSPIN;
    }
}
