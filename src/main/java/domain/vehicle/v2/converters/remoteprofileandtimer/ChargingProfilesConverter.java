package domain.vehicle.v2.converters.remoteprofileandtimer;

import domain.vehicle.v2.models.PubSubMsgModel;
import domain.vehicle.v2.models.remoteprofileandtimer.HvChargingProfile;
import domain.vehicle.v2.models.remoteprofileandtimer.HvChargingProfiles;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import viwi.chargingmanagement.extended.v0_2_0.models.ChargingProfileObject;

public class ChargingProfilesConverter {

    private ChargingProfileConverter mChargingProfileConverter = new ChargingProfileConverter();

    public PubSubMsgModel convertFromViwiModelCollection(Collection<ChargingProfileObject> objects) {
        List<HvChargingProfile> profiles = new ArrayList<>();
        if (objects != null) {
            for (ChargingProfileObject object : objects) {
                profiles.add(mChargingProfileConverter.convertFromViwiModel(object));
            }
        }
        return new HvChargingProfiles(profiles);
    }
}
