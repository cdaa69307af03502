package domain.vehicle.v2.models.remoteprofileandtimer;

import domain.vehicle.v2.models.PubSubMsgModel;

import java.util.List;

public class HvChargingProfile extends PubSubMsgModel {

    private String mVehicleProfileId;
    private String mName;
    private List<String> mChargingTimers;
    private List<String> mPreferredChargingTimes;

    public HvChargingProfile() {
    }

    public HvChargingProfile(String vehicleProfileId, String name, List<String> chargingTimers,
            List<String> preferredChargingTimes) {
        mVehicleProfileId = vehicleProfileId;
        mName = name;
        mChargingTimers = chargingTimers;
        mPreferredChargingTimes = preferredChargingTimes;
    }

    public String getVehicleProfileId() {
        return mVehicleProfileId;
    }

    public String getName() {
        return mName;
    }

    public List<String> getChargingTimers() {
        return mChargingTimers;
    }

    public List<String> getPreferredChargingTimes() {
        return mPreferredChargingTimes;
    }
}
