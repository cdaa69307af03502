package domain.vehicle.v1.models;

public class UserAssignKeyToUserReq {

    private int mUserCarId;
    private byte[] mKeyReference;

    public int getUserCarId() {
        return mUserCarId;
    }

    public byte[] getKeyReference() {
        return mKeyReference;
    }
}
