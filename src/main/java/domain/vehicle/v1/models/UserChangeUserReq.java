package domain.vehicle.v1.models;

public class UserChangeUserReq {

    private int mTargetUserCarId;

    public int getTargetUserCarId() {
        return mTargetUserCarId;
    }
}
