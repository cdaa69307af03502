package domain.vehicle.v2.models.remoteprofileandtimer;

import domain.vehicle.v2.models.PubSubMsgModel;

public class HvChargingProfile extends PubSubMsgModel {

    private String mVehicleProfileId;

    public HvChargingProfile() {
    }

    public HvChargingProfile(String vehicleProfileId) {
        mVehicleProfileId = vehicleProfileId;
    }

    public String getVehicleProfileId() {
        return mVehicleProfileId;
    }
}
