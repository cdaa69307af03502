package domain.vehicle.v1.models;

public class UserAddOfflineUserReq {

    private String mData;

    public String getData() {
        return mData;
    }
}
