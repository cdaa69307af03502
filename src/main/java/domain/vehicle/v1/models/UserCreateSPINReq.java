package domain.vehicle.v1.models;

public class UserCreateSPINReq {

    private int mUserCarId;

    public int getUserCarId() {
        return mUserCarId;
    }
}
