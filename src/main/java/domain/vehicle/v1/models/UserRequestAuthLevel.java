package domain.vehicle.v1.models;

public class UserRequestAuthLevel {

    private int mUserCarId;
    private short mAuthLevel;

    public int getUserCarId() {
        return mUserCarId;
    }

    public short getAuthLevel() {
        return mAuthLevel;
    }
}
