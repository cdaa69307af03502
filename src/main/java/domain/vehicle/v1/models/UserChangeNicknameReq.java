package domain.vehicle.v1.models;

public class UserChangeNicknameReq {

    private int mUserCarId;
    private String mNickName;

    public int getUserCarId() {
        return mUserCarId;
    }

    public String getNickName() {
        return mNickName;
    }
}
