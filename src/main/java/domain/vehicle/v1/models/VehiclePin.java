package domain.vehicle.v1.models;

public class VehiclePin {

    private String mVehiclePin;
    private String mUserLogin;

    public String getVehiclePin() {
        return mVehiclePin;
    }

    public String getUserLogin() {
        return mUserLogin;
    }
}
