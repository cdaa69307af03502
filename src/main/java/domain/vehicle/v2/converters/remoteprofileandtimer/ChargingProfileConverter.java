package domain.vehicle.v2.converters.remoteprofileandtimer;

import domain.vehicle.v2.models.remoteprofileandtimer.HvChargingProfile;

import java.util.ArrayList;
import java.util.List;

import viwi.chargingmanagement.extended.v0_2_0.models.ChargingProfileObject;
import viwi.chargingmanagement.extended.v0_2_0.models.ChargingTimerObject;
import viwi.chargingmanagement.extended.v0_2_0.models.PreferredChargingTimeObject;
import viwi.common.v1_0.models.ViwiObject;
import viwi.common.v1_0.models.ViwiReference;

/**
 * Maps a charging profile; the vehicle profile id is the ViWi id, its charging timers and preferred charging times
 * are the ids of the ViWi elements that it references.
 */
public class ChargingProfileConverter {

    public ChargingProfileObject convertFromPubSubModel(HvChargingProfile profile) {
        if (profile == null) {
            return null;
        }
        ChargingProfileObject object = new ChargingProfileObject();
        object.setId(profile.getVehicleProfileId());
        object.setName(profile.getName());
        object.setChargingTimer(references(object, profile.getChargingTimers(), ChargingTimerObject.class));
        object.setPreferredChargingTime(references(object, profile.getPreferredChargingTimes(),
                PreferredChargingTimeObject.class));
        return object;
    }

    public HvChargingProfile convertFromViwiModel(ChargingProfileObject object) {
        return new HvChargingProfile(object.getId(), object.getName(), ids(object.getChargingTimer()),
                ids(object.getPreferredChargingTime()));
    }

    private static <T extends ViwiObject> List<ViwiReference<T>> references(ViwiObject parent, List<String> ids,
            Class<T> dataClass) {
        List<ViwiReference<T>> references = new ArrayList<>();
        if (ids != null) {
            for (String id : ids) {
                ViwiReference<T> reference = new ViwiReference<>(parent, null, dataClass);
                reference.setId(id);
                references.add(reference);
            }
        }
        return references;
    }

    private static List<String> ids(List<? extends ViwiReference<?>> references) {
        if (references == null) {
            return null;
        }
        List<String> ids = new ArrayList<>();
        for (ViwiReference<?> reference : references) {
            ids.add(reference.getId());
        }
        return ids;
    }
}
