package domain.vehicle.v2.converters.remoteprofileandtimer;

import domain.vehicle.v2.models.remoteprofileandtimer.HvChargingProfile;

import viwi.chargingmanagement.extended.v0_2_0.models.ChargingProfileObject;

/**
 * Maps a charging profile; the vehicle profile id is the ViWi id.
 */
public class ChargingProfileConverter {

    public ChargingProfileObject convertFromPubSubModel(HvChargingProfile profile) {
        if (profile == null) {
            return null;
        }
        ChargingProfileObject object = new ChargingProfileObject();
        object.setId(profile.getVehicleProfileId());
        return object;
    }
}
