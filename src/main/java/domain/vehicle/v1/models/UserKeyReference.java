package domain.vehicle.v1.models;

public class UserKeyReference {

    private int mUserCarId;
    private short mKeyType;
    private byte[] mKeyReference;

    public void setUserCarId(int userCarId) {
        mUserCarId = userCarId;
    }

    public void setKeyType(short keyType) {
        mKeyType = keyType;
    }

    public void setKeyReference(byte[] keyReference) {
        mKeyReference = keyReference;
    }
}
