package domain.vehicle.v1.models;

public class UserChangeSPINReq {

    private int mUserCarId;

    public int getUserCarId() {
        return mUserCarId;
    }
}
