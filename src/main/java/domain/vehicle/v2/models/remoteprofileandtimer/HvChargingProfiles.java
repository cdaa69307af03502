package domain.vehicle.v2.models.remoteprofileandtimer;

import domain.vehicle.v2.models.PubSubMsgModel;
import java.util.List;

public class HvChargingProfiles extends PubSubMsgModel {

    private List<HvChargingProfile> mProfiles;

    public HvChargingProfiles() {
    }

    public HvChargingProfiles(List<HvChargingProfile> profiles) {
        mProfiles = profiles;
    }
}
