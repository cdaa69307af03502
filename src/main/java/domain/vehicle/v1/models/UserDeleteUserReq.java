package domain.vehicle.v1.models;

public class UserDeleteUserReq {

    private int mUserCarId;

    public int getUserCarId() {
        return mUserCarId;
    }
}
