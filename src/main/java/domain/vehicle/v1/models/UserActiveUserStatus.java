package domain.vehicle.v1.models;

public class UserActiveUserStatus {

    private int mActiveUserCarId;

    public int getActiveUserCarId() {
        return mActiveUserCarId;
    }
}
